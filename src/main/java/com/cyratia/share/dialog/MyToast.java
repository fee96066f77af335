/*
 * Shows a styled Toast whose message, text, padding, background and vertical position are set
 * through setters and read when show or show_long calls create. create builds a fresh toast,
 * layout and TextView every time, so setters affect every later show but never a toast already on
 * screen. The background is either a drawable resource or a rounded two-colour gradient with a
 * border, depending on whether bg_res is set.
 */
package com.cyratia.share.dialog;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

// ---------------------------------------------------------------------
// MyToast
// ---------------------------------------------------------------------

public class MyToast {

	Context context;
	TextView tv;
	LinearLayout layout;
	
	int txt_size = 18;			// text size
	int txt_style = Typeface.NORMAL;
	int txt_clr = 0xFF000000;	// text color
	
	int bg_clr1 = 0xFFFFFFEE;	// background colors, corner and border
	int bg_clr2 = 0xFFFFFFEE;	// bg_clr2 != bg_clr1 produces gradient
	int bg_res  = 0;
	
	int corner_radius = 12;
	int border_width  = 1;
	int border_clr    = 0xFF333333;
	int padding = 5;
	
	String msg;
	/**
	 * The toast's distance from the top, as a fraction of the screen height.
	 */
	float offset_f = 0.65f;		// vertical offset

	// ---------------------------------------------------------------------
	// MyToast - Constructor
	// ---------------------------------------------------------------------
	
	public MyToast(Context context) {
		this.context = context;
		msg = "";
	}
	
	public MyToast(Context context,String msg) {
		this.context = context;
		this.msg = msg;
	}

	// ---------------------------------------------------------------------
	// DipToPixels
	// ---------------------------------------------------------------------
	
	int DipToPixels(float dipValue) {
		float density = context.getResources().getDisplayMetrics().densityDpi;
		return (int)(dipValue*((float)density/DisplayMetrics.DENSITY_DEFAULT)+0.5);
	}

	// ---------------------------------------------------------------------
	// create - Create the toast
	// ---------------------------------------------------------------------

	Toast create() {
		
		Toast toast = new Toast(context);
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
				
		layout = new LinearLayout(context);
		tv = new TextView(context);

		int d = DipToPixels(1);
		int px = padding*d;
		// d is pixels per dp and px is the padding in pixels. The text gets double padding left
		// and right and is shifted one dp down: padding 5 at 320 dpi gives d 2 and px 10, so the
		// sides are 20, the top 8 and the bottom 12.
		tv.setPadding(px*2,px-d,px*2,px+d);
		
		tv.setTextColor(txt_clr);
		// setTextSize with one argument uses sp units.
		tv.setTextSize(txt_size);
		tv.setTypeface(null,txt_style);
		tv.setText(msg);
		
		Drawable drawable = null;
		// A non-zero bg_res wins over the colour settings until setBackgroundColor or
		// setBackgroundColors resets it to 0.
		if (bg_res != 0)
			drawable = context.getDrawable(bg_res);
		else {
			int colors[] = new int[] {bg_clr1,bg_clr2};
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
			// The corner radius is given in dp, but setStroke takes border_width as raw pixels.
			gd.setCornerRadius(DipToPixels(corner_radius));
			gd.setStroke(border_width,border_clr);
			drawable = gd;
		}
		
		tv.setBackground(drawable);
		layout.addView(tv);
		tv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		toast.setView(layout);
		// Gravity TOP makes the y offset count from the top of the screen, so 0.65 on a 2000 pixel
		// screen places the toast 1300 pixels down.
		toast.setGravity(Gravity.TOP,0,(int)(offset_f*screenHeight));

		return toast;
	}

	// ---------------------------------------------------------------------
	// set.. - Setters for optional Params
	// ---------------------------------------------------------------------
	
	public void setText(String txt) {
		msg = txt;
	}
	
	public void setTextColor(int clr) {
		txt_clr = clr;
	}
	
	public void setTextSize(int size) {
		txt_size = size;
	}
	
	public void setTextStyle(int style) {
		txt_style = style;
	}
	
	public void setPadding(int pad) {
		padding = pad;
	}

// Background

	public void setBackground(int res) {
		bg_res = res;
	}
	
	public void setCornerRadius(int radius) {
		corner_radius = radius;
	}
	
	public void setBorderColor(int clr) {
		border_clr = clr;
	}

	public void setBorderWidth(int width) {
		border_width = width;
	}

	public void setBackgroundColor(int clr) {
		bg_clr1 = bg_clr2 = clr;
		bg_res = 0;
	}

	public void setBackgroundColors(int clr1,int clr2) {
		bg_clr1 = clr1;
		bg_clr2 = clr2;
		bg_res = 0;
	}

// Vertical offset

	public void setOffset(float offset) {
		offset_f = offset;
	}
	
	// ---------------------------------------------------------------------
	// show - Show the toast
	// ---------------------------------------------------------------------
	
	public void show() {

		Toast toast = create();
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	// ---------------------------------------------------------------------
	// show_long - Show the toast with long duration
	// ---------------------------------------------------------------------
	
	public void show_long() {

		Toast toast = create();
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
		
}
