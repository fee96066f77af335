package com.cyratia.stracks;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyratia.share.dialog.MyDialog;

import java.util.ArrayList;

/**
 * Listens to one data field of a page. While the page is being configured a tap lets the user
 * choose what the field shows; the field is active (highlighted, not recoloured by the page) while
 * it is touched. Outside configuring a double tap runs the "Page (double)" button action.
 */
class DataFieldListener implements View.OnTouchListener
{
	final sTracksLayout act;
	final int page;
	final int field;
	final GestureDetector detector;
	/**
	 * Set on ACTION_DOWN while configuring and cleared by release; it is read through is_active.
	 */
	boolean active = false;

	DataFieldListener(sTracksLayout act, int page, int field, View data_view)
	{
		this.act = act;
		this.page = page;
		this.field = field;
		detector = new GestureDetector(act, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// 10 is the "Page (double)" slot of the button settings.
				if (!DataFieldListener.this.act.layout_configuring) DataFieldListener.this.act.call_button_action(10);
				return true;
			}
		});
		// The listener attaches itself to the view, so the caller need not keep it.
		data_view.setOnTouchListener(this);
	}

	boolean is_active()
	{
		return active;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
		if (!act.layout_configuring) {
			// The detector sees events only outside configuring, so a double tap does nothing
			// while configuring.
			detector.onTouchEvent(e);
			return false; // the pager still gets its swipes
		}
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				active = true;
				v.setBackgroundColor(Color.YELLOW);
				break;
			case MotionEvent.ACTION_UP:
				// The highlight stays until the dialog is dismissed, and release clears it there.
				select_data();
				break;
			case MotionEvent.ACTION_CANCEL:
				release();
				break;
		}
		// Consuming every event while configuring keeps the field's ACTION_UP and CANCEL coming
		// here.
		return true;
	}

	void release()
	{
		active = false;
		act.layout_set_data_bg_color(page, null, field);
	}

	// Offers every data item by its label; the one picked is shown in the field.
	void select_data()
	{
		final ArrayList<String> labels = new ArrayList<>();
		final ArrayList<Integer> items = new ArrayList<>();
		// Data items with a null label are left out. items maps a list position back to the data
		// index, e.g. labels at 0 and 2 give items [0, 2].
		for (int i = 0; i < act.data_label.length; i++)
			if (act.data_label[i] != null) {
				labels.add(act.data_label[i]);
				items.add(i);
			}
		MyDialog dialog = new MyDialog(act, act.string_data_field);
		dialog.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				// which is the list position, so it is mapped through items.
				act.data_select[page][field] = items.get(which);
				act.update_view();
				di.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			// Runs on every dismissal, whether an item was picked or not, so the highlight is
			// always cleared.
			public void onDismiss(DialogInterface di) { release(); }
		});
		dialog.show();
	}
}
