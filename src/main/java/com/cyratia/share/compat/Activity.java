/*
 * A base Activity that adds two helpers: receiver registration that passes the exported flag on
 * newer platforms, and padding of a root view by the system bar heights when the app is laid out
 * edge to edge. Both adjustLayout overloads and adjustContentView end in the View version, which
 * does nothing below API 35.
 */
package com.cyratia.share.compat;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

/*
 * ------------------------------------------------------------------------------------------
 * Activity
 * ------------------------------------------------------------------------------------------
 */

public class Activity extends android.app.Activity {
	
	// ---------------------------------------------------------------------
	// registerReceiver
	// ---------------------------------------------------------------------
	
	@Override
	public Intent registerReceiver(BroadcastReceiver rec,IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O on, the receiver is registered with RECEIVER_EXPORTED, so broadcasts
			// from other apps can reach it.
			return super.registerReceiver(rec,filter,RECEIVER_EXPORTED);
		} else {
			return super.registerReceiver(rec,filter);
		}
	}

	/*
	 * ------------------------------------------------------------------------------------------
	 * adjustLayout
	 * ------------------------------------------------------------------------------------------
	 */

	public void adjustLayout(View rootView, int barcolor) {
		if (rootView == null)
			return;
		
		// Only apps targeting API 35 or higher on devices running API 35 or higher draw edge to edge,
		// so padding is needed only then; if the package lookup fails the padding is applied anyway.
		if (Build.VERSION.SDK_INT < 35)
			return;
		try {		// <= API 34
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(getPackageName(),0);
			if (ai.targetSdkVersion < 35)
				return;
		} catch (Exception e) {}
	
	// API 35
	
		Resources res = getResources();
	   	// The bar heights come from the platform's own dimension resources, looked up by name.
	   	// Padding the top and bottom keeps content clear of the status and navigation bars, while
	   	// barcolor fills the area behind them.
	   	int resID = res.getIdentifier("status_bar_height","dimen", "android");
	   	int statusBarHeight = res.getDimensionPixelSize(resID);
	   	resID = res.getIdentifier("navigation_bar_height","dimen","android");
	   	int navbarHeight = res.getDimensionPixelSize(resID);
	   	rootView.setPadding(0,statusBarHeight,0,navbarHeight);
	   	rootView.setBackgroundColor(barcolor);
	}
	
	public void adjustLayout(int rootID,int barcolor) {
		View rootview = findViewById(rootID);
		adjustLayout(rootview,barcolor);
	}
	
	public void adjustContentView(int barcolor) {
		// The first child of android.R.id.content is the view given to setContentView, so call
		// this after setContentView. If there is no child, the null check in adjustLayout returns
		// early.
		ViewGroup cv = (ViewGroup)findViewById(android.R.id.content);
		adjustLayout(cv.getChildAt(0),barcolor);
	}
	
}
