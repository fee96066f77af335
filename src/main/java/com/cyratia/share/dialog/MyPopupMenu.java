/*
 * Builds a dropdown menu on a ListPopupWindow from items added one at a time. Each item has a
 * label, an optional icon, a text colour and a caller id, held in four parallel lists. finish,
 * which show calls, creates the adapter and popup once. At that point the item texts and the
 * popup's size, anchor, offsets, background and animation are fixed. Rows still read padding,
 * colours and text size whenever they are built. Selecting an item records it, dismisses the popup
 * if auto_dismiss is set and calls callMenuAction with the caller's id; any dismissal calls
 * dismissHandler. Static fields hold a shared default style that sets the theme and colours of
 * menus created afterwards.
 */
package com.cyratia.share.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyPopupMenu {
	
	public static int STYLE_TRADITIONAL    = 0;
	public static int STYLE_HOLO_DARK      = 1;
	public static int STYLE_HOLO_LIGHT     = 2;
	public static int STYLE_MATERIAL_DARK  = 3;
	public static int STYLE_MATERIAL_LIGHT = 4;

	/**
	 * Maps each STYLE_ constant, used as an index, to the theme applied to the menu's context.
	 * STYLE_TRADITIONAL maps to 0 rather than to a theme resource.
	 */
	public static int[] menu_styles = new int[] {
		STYLE_TRADITIONAL,
			android.R.style.Theme_Holo,
			android.R.style.Theme_Holo_Light,
			android.R.style.Theme_Material,
			android.R.style.Theme_Material_Light
	};
	
	/**
	 * Shared by every menu. Each menu copies it when constructed, so setStyle affects only menus
	 * created later.
	 */
	public static int def_style = STYLE_HOLO_LIGHT;		// default pop up menu style
	
	// ---------------------------------------------------------------------
	// setStyle - Set default menu style
	// ---------------------------------------------------------------------
	
	public static void setStyle(int id) {
		def_style = id;
	}
	
	// ---------------------------------------------------------------------
	// getStyle - Get default menu style
	// ---------------------------------------------------------------------
	
	public static int getStyle() {
		return def_style;
	}
	
	// ---------------------------------------------------------------------
	// getBackgroundColor - Get default background color
	// ---------------------------------------------------------------------
	
	public static int getBackgroundColor() {
		// Dark styles get a dark grey background and all others white; the colours are ARGB ints.
		if (def_style == STYLE_HOLO_DARK || def_style == STYLE_MATERIAL_DARK)
			return 0xFF333333;
		return 0xFFFFFFFF;
	}
	
	// ---------------------------------------------------------------------
	// getTextColor - Get default text color
	// ---------------------------------------------------------------------
	
	public static int getTextColor() {
		if (def_style == STYLE_HOLO_DARK || def_style == STYLE_MATERIAL_DARK)
			return 0xFFDDDDDD;
		return 0xFF000000;
	}
		
	/**
	 * Wrapped in the theme of the menu's style, so every view the menu creates uses that theme.
	 */
	Context  context;				// pop up menu context
	/**
	 * Created by the constructor on the Looper of its thread. It carries the row highlight reset
	 * back from the Timer thread.
	 */
	Handler  handler;
	
	int      width;					// pop up menu width
	int      height;				// pop up menu height
	int      h_offset;				// pop up menu horizontal offset
	int      v_offset;				// pop up menu vertical offset
	int      textSize;				// default text size
	
	List<CharSequence> name_list;	// menu item name list
	List<Integer> icon_list;		// menu item icon list
	List<Integer> id_list;			// menu id list
	List<Integer> clr_list;			// menu item color

// Last selected
	
	View selected_view;				// selected item view
	long selected_id;				// selected item ID
	
// Optional overrides
	
	int    style      = def_style;	// default menu style
	int    anim_style = 0;			// animation style
	int    bg_clr,txt_clr;			// default background and text colors
	int    padding;					// padding
	boolean auto_dismiss = true;	// auto dismiss ?
	Drawable bg_drawable = null;	// Drawable for background
		
// Traditional PopupMenu

	ArrayAdapter<CharSequence> adapter = null;
	CharSequence[] items = null;
	ListPopupWindow popup;
	View     anchor;				// anchor view
	
	// ---------------------------------------------------------------------
	// MyPopupMenu - Constructor
	// ---------------------------------------------------------------------
	
	public MyPopupMenu(Context context) {
		// new Handler() needs a Looper on the calling thread, so construct menus on the main
		// thread. The default colours also come from def_style here, so they follow the style
		// current at construction.
		this.context = new ContextThemeWrapper(context,menu_styles[style]);
		handler = new Handler();
		name_list = new ArrayList<>();
		icon_list = new ArrayList<>();
		id_list = new ArrayList<>();
		clr_list = new ArrayList<>();
		
		width = pix(200);					// default width
		height = ViewGroup.LayoutParams.WRAP_CONTENT;	// default height
		h_offset = v_offset = 0;			// default offset
		textSize = 18;						// default text size
		padding = pix(7);					// default padding
		bg_clr  = getBackgroundColor();		// get default background color
		txt_clr = getTextColor();			// get default text color
	}
	
	// ---------------------------------------------------------------------
	// pix - Convert dp units to pixels
	// ---------------------------------------------------------------------
	
	int pix(float dp) {
		float density = context.getResources().getDisplayMetrics().densityDpi;
		// Scales dp by densityDpi/160 and rounds: 200 dp at 480 dpi gives 600 pixels, and 7 dp at
		// 420 dpi gives 18.
		return (int)(dp*((float)density/DisplayMetrics.DENSITY_DEFAULT)+0.5);
	}
	
	// ---------------------------------------------------------------------
	// getSelectedXXX - Get selected ID and View
	// ---------------------------------------------------------------------
	
	public View getSelectedView() {
		return selected_view;
	}
	public long getSelectedItemId() {
		return selected_id;
	}
	
	// ---------------------------------------------------------------------
	// setXXX - Override default settings
	// ---------------------------------------------------------------------
	
	public void setTextSize(int sz) {
		textSize = sz;
	}
	public void setAutoDismiss(boolean mode) {
		auto_dismiss = mode;
	}
	public void setAnchorView(View v) {
		anchor = v;
	}
	public void setAnimationStyle(int s) {
		anim_style = s;
	}
	/**
	 * Offsets are raw pixels, unlike width, height and padding, which are given in dp.
	 */
	public void setHorizontalOffset(int off) {
		h_offset = off;
	}
	public void setVerticalOffset(int off) {
		v_offset = off;
	}
	public void setBackgroundDrawable(Drawable d) {
		bg_drawable = d;
	}
	public void setPadding(int dp) {
		padding = pix(dp);
	}
	public void setBackgroundColor(int color) {
		bg_clr = color;
	}
	public void setTextColor(int color) {
		txt_clr = color;
	}
	public void setWidth(int w) {
		width = pix(w);
	}
	public void setHeight(int h) {
		// 0 selects WRAP_CONTENT; any other value is taken as dp.
		height = h == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : pix(h);
	}
	
	// ---------------------------------------------------------------------
	// add - Add an item to the menu
	// ---------------------------------------------------------------------
	
	public void add(CharSequence name,int icon,int id) {
		name_list.add(name);
		icon_list.add(icon);
		id_list.add(id);
		// Every add appends to all four lists, so their indexes stay aligned. The colour stored is
		// the text colour current at the time of adding, so a later setTextColor does not recolour
		// items already added.
		clr_list.add(txt_clr);
	}
	
	/**
	 * Same as above, but with an explicit text colour per item, given before the id.
	 */
	public void add(CharSequence name,int icon,int clr,int id) {
		name_list.add(name);
		icon_list.add(icon);
		clr_list.add(clr);
		id_list.add(id);
	}
	
	// ---------------------------------------------------------------------
	// getSize, getName, getIcon, getId - Get menu params
	// ---------------------------------------------------------------------
	
	public int getSize() {
		return name_list.size();
	}
	
	public String getName(int i) {
		return name_list.get(i).toString();
	}
	
	public int getIcon(int i) {
		return icon_list.get(i);
	}
	
	public int getId(int i) {
		return id_list.get(i);
	}
	
	// ---------------------------------------------------------------------
	// finish - Complete the setup process
	// ---------------------------------------------------------------------
	
	public void finish() {
		// Runs only once: the item array and popup are built on the first call, so items added
		// afterwards never appear.
		if (adapter != null) return;
		
		int sz = getSize();
		items = name_list.toArray(new CharSequence[sz]);
		adapter = new ArrayAdapter<CharSequence>(context,0,items) {

			@Override
			public View getView(final int position,View convertView,ViewGroup parent) {
				LinearLayout layout = new LinearLayout(context);
				layout.setPadding(padding,padding,padding,padding);
				layout.setBackgroundColor(bg_clr);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				int icon_id = icon_list.get(position);
				int color   = clr_list.get(position);
				
				if (icon_id != 0) {
					ImageView img_v = new ImageView(context);
					img_v.setImageResource(icon_id);
					layout.addView(img_v);
					LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)img_v.getLayoutParams();
					// The ImageView is added before its params are read, so the LinearLayout has
					// already given it LinearLayout.LayoutParams to cast and set the margin on.
					p.rightMargin = pix(12);
				}
				
				final TextView tv = new TextView(context);
				// setTextSize with one argument takes sp, so textSize scales with the user's font
				// setting.
				tv.setTextSize(textSize);
				tv.setSingleLine(true);
				tv.setTextColor(color);
				tv.setText(items[position]);
				layout.addView(tv);
				tv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

                layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(final View v, MotionEvent event) {
                        // On press the row turns light grey with black text, and a one-shot Timer
                        // restores only the background colour a second later. Timer runs on its
                        // own thread, so the view change is posted through handler to the UI
                        // thread.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.    setBackgroundColor(0xFFDDDDDD);
                            tv.  setTextColor(0xFF000000);
							TimerTask task = new TimerTask() {
                                @Override public void run() {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            v.setBackgroundColor(bg_clr);
                                        }
									});
								}
							};
							new Timer().schedule(task,1000);            			// milliseconds
						}
                        // Returning false leaves the touch unconsumed, so the list still performs
                        // the item click.
                        return false;
                    }
                });

				return layout;
			}
		};
		
		popup = new ListPopupWindow(context) {  };
		popup.setAdapter(adapter);
		popup.setModal(true);
		
		popup.setWidth(width);
		popup.setHeight(height);
		popup.setAnchorView(anchor);
		popup.setHorizontalOffset(h_offset);
		popup.setVerticalOffset(v_offset);
		
		if (bg_drawable != null)
			popup.setBackgroundDrawable(bg_drawable);
        if (anim_style != 0)
			popup.setAnimationStyle(anim_style);
		
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av,View view,int position,long id) {
				// selected_id is the adapter row id, which for an ArrayAdapter is the position.
				// The caller's own id from id_list goes to callMenuAction instead.
				if (auto_dismiss)
					popup.dismiss();
				selected_id = id;
				selected_view = view;
				callMenuAction(view,position,id_list.get(position));
			}
		});
		
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() { dismissHandler(); }
		});
	}

	// ---------------------------------------------------------------------
	// show - Overrides for position and animation
	// ---------------------------------------------------------------------
	
	public void show(int x_off,int y_off,int anim) {
		// A zero argument keeps the configured value, so show cannot override an offset back to 0.
		// Non-zero overrides stay set on the popup for later shows.
		finish();
		if (x_off != 0)
			popup.setHorizontalOffset(x_off);
		if (y_off != 0)
			popup.setVerticalOffset(y_off);
		if (anim != 0)
			popup.setAnimationStyle(anim);
		popup.show();
	}
	
	public void show(int x_off,int y_off) {
		show(x_off,y_off,0);
	}
	
	public void show(int anim) {
		show(0,0,anim);
	}

	public void show() {
		show(0,0,0);
	}
	
	public void dismiss(int anim_style) {
		// Needs show or finish to have run first, since popup is created there.
		popup.setAnimationStyle(anim_style);
		popup.dismiss();
	}

	public void dismiss() {
		popup.dismiss();
	}
	
	// ---------------------------------------------------------------------
	// callMenuAction - Callback or override to handle selected menu entry
	// ---------------------------------------------------------------------
	
	public void callMenuAction(View view,int position,int id) {}
	
	// ---------------------------------------------------------------------
	// dismissHandler - Callback or override for dismiss()
	// ---------------------------------------------------------------------

    public void dismissHandler() { }
	
}
