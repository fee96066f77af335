/*
 * Wraps MyDialog as a confirmation whose button clicks are routed to positiveHandler and
 * negativeHandler, which subclasses override to act on the answer.
 */
package com.cyratia.share.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.cyratia.share.compat.HtmlCompat;

public class ConfirmDialog {

	MyDialog diag;

	public ConfirmDialog(Activity activity,String title,String msg,String yes_txt,String no_txt) {
		init(activity,title,msg,yes_txt,no_txt);
	}
	
	/**
	 * The button labels default to OK and Cancel.
	 */
	public ConfirmDialog(Activity activity,String title,String msg) {
		String yes = "OK";
		String no = "Cancel";
		init(activity,title,msg,yes,no);
	}

	/**
	 * Passes null as the negative label, so only one button is added.
	 */
	public ConfirmDialog(Activity activity,String title,String msg,String yes) {
		init(activity,title,msg,yes,null);
	}

	void init(Activity activity,String title,String msg,String yes,String no) {
		diag = new MyDialog(activity,title);
		// msg is run through HtmlCompat.fromHtml and handed over as a String.
		diag.setMessage(HtmlCompat.fromHtml(msg).toString());
		if (yes != null)
			diag.setPositiveButton(yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) { positiveHandler(); }
			});
		if (no != null)
			diag.setNegativeButton(no,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) { negativeHandler(); }
			});
	}
	
	public void show() {
		diag.show();
	}

	public void negativeHandler() { }

	public void positiveHandler() { }
	
}
