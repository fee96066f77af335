package com.cyratia.share.dialog;

import android.app.Activity;

/**
 * The app's dialog: a MyDialogFragment made for an activity, with an optional title.
 */
public class MyDialog extends MyDialogFragment
{
    public MyDialog() // used by Android to re-create the fragment
    {
    }

    /**
     * Builds the dialog for activity with no title; the next constructor adds one.
     */
    public MyDialog(Activity activity)
    {
        super(activity);
    }

    public MyDialog(Activity activity, String title)
    {
        super(activity, title);
    }
}
