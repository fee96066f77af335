/*
 * Concrete client that only forwards the activity to GoogleFitClient0's constructor.
 */
package com.cyratia.accounts;

import android.app.Activity;

public class GoogleFitClient extends GoogleFitClient0
{
public GoogleFitClient(Activity activity)
	{
	super(activity);
	}
}
