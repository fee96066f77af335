package com.cyratia.share.app;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.cyratia.share.dialog.MyDialog;

import java.util.ArrayList;

/**
 * Keeps the runtime permissions that the activity needs, requests the missing ones and tells the
 * user about those that were denied.
 */
public class PermissionHandler {
	/**
	 * The activity's onRequestPermissionsResult receives this code.
	 */
	static final int REQUEST_CODE = 9101;
	Activity activity;
	String title;
	String language = "English";
	ArrayList<String> permissions = new ArrayList<>();

	public PermissionHandler(Activity activity,String title) {
		this.activity = activity;
		this.title = title;
	}

	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void showToast(String message) {}
	public void writeLog(String message) {}

	public void setLanguage(String language) {
		this.language = language;
	}

	// Android asks for fine location only together with coarse location.
	public void add(String permission) {
		permissions.add(permission);
		// Asking for fine location always adds coarse location too.
		if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public boolean hasPermission(String permission) {
		// checkSelfPermission exists only from Android 6 (API 23) on.
		return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private ArrayList<String> missing() {
		ArrayList<String> list = new ArrayList<>();
		for (String p : permissions)
			if (!hasPermission(p))
				list.add(p);
		return list;
	}

	// The number of permissions not granted yet.
	public int check_permissions() {
		int n = missing().size();
		writeLog("missing permissions: " + n);
		return n;
	}

	public void request_permissions() {
		ArrayList<String> list = missing();
		// When nothing is missing, no request is made and no result comes back.
		if (list.size() > 0)
			activity.requestPermissions(list.toArray(new String[0]),REQUEST_CODE);
	}

	/**
	 * True when every permission asked for was granted. Otherwise msg is shown; when a required
	 * permission is missing the dialog offers to ask again or to open the app's settings.
	 */
	public boolean handle_results(String msg,String[] permissions,int[] grantResults,boolean requiredMissing) {
		boolean granted = true;
		// An empty grantResults, as from a cancelled request, counts as granted.
		for (int r : grantResults)
			if (r != PackageManager.PERMISSION_GRANTED)
				granted = false;
		if (granted)
			return true;
		boolean de = language.equals("Deutsch");
		MyDialog dialog = new MyDialog(activity,title);
		dialog.setMessage(msg);
		if (requiredMissing) {
			dialog.setPositiveButton(de ? "Erneut fragen" : "Ask again",new DialogInterface.OnClickListener() {
				// This asks again only for the permissions still missing.
				public void onClick(DialogInterface d,int which) { request_permissions(); }
			});
			dialog.setNeutralButton(de ? "Einstellungen" : "Settings",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d,int which) {
					// Opens the system settings page for this app, where the user can grant
					// permissions by hand.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package",activity.getPackageName(),null));
					activity.startActivity(intent);
				}
			});
		}
		else
			dialog.setPositiveButton("OK",null);
		dialog.show();
		return false;
	}
}
