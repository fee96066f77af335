/*
 * Shows a toast-style window built in code, with an optional bold title above a message, and
 * closes it after a set time. onCreate builds the layout, fills it from the launching intent's
 * "title", "text" and "duration" extras, then starts a countdown whose finish ends the activity.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToastActivity extends Activity {
	String title=null;
	String text=null;
	/**
	 * onCreate always replaces this with the "duration" extra, which defaults to 3000 ms when
	 * absent.
	 */
	int duration=1000;
	
	LinearLayout layout;	
	TextView title_view;
	TextView message_view;
	Context context;
	 
    /**
     * Scales by density over the 160 dpi baseline, so 10 dip at 480 dpi gives 30 px.
     */
    int DipToPix(float dip) {
    	return (int) (dip * (getResources().getDisplayMetrics().densityDpi / 160f));
    }
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        // Window features must be requested before setContentView runs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        
      	layout = new LinearLayout(this);   
    	layout.setOrientation(LinearLayout.VERTICAL);
    	layout.setPadding(25,25,25,25);
    	
        title_view = new TextView(this);
        title_view.setTextSize(18.f);
        title_view.setTypeface(null,Typeface.BOLD);
        message_view = new TextView(this);
        message_view.setTextSize(18.f);
        
    	LinearLayout.LayoutParams params = 
		 	   new LinearLayout.LayoutParams(
		 			   ViewGroup.LayoutParams.MATCH_PARENT, 
		 			   ViewGroup.LayoutParams.WRAP_CONTENT);
    	
    	layout.addView(title_view,params);
    	layout.addView(message_view,params);
    	
    	setContentView(layout);
    	
    	Intent intent = getIntent();
    	title = intent.getStringExtra("title");
    	text = intent.getStringExtra("text");
    	duration = intent.getIntExtra("duration", 3000);
    	
		// GONE frees the title's space, so the message sits at the top.
		if ( title == null ) {
			title_view.setVisibility(View.GONE);
		}
		else {
			title_view.setText(title);	    			
		}
		message_view.setText(text);
    	
        // Only onFinish acts, calling finish() after duration milliseconds; the one-second ticks
        // do nothing.
        new CountDownTimer(duration, 1000) {
        	public void onTick(long millisUntilFinished) { } 
        	public void onFinish() { finish(); } 
        }.start();	
	}
}
