/*
 * Shows a crash report screen built from intent extras and prepares an email intent for it.
 * onCreate builds the layout in code and formats a header from the package name, version code, SDK
 * level and device model. It colors the crash text as HTML for display and collects content URIs
 * for the crash file and the two log files, where they exist. The plain text, subject and URIs go
 * into one ACTION_SEND_MULTIPLE intent held in send_intent, which both the dialog's Submit button
 * and the on-screen Submit button launch.
 */
package com.cyratia.share.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyratia.share.compat.Activity;
import com.cyratia.share.compat.HtmlCompat;
import com.cyratia.share.compat.PackageCompat;
import com.cyratia.share.dialog.MyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class CrashReportActivity extends Activity
{
MyDialog dialog;
LinearLayout layout;
TextView tv;
TextView title;
ScrollView sv;
LinearLayout buttons;
Button but1, but2;

Intent send_intent;
File crash_file;

/**
 * When non-null, the on-screen Submit button pins send_intent to this component instead of letting
 * the system pick a handler.
 */
ComponentName emailComponentName;
ArrayList<Uri> uri_list;


void log (String msg) { Log.v ("sTracksLog", msg); }


/**
 * Turns a path into a content URI through FileProvider, using the package name as the authority.
 * The manifest's provider must declare that authority and the file must lie under one of its
 * configured paths, or getUriForFile throws IllegalArgumentException. A null path gives null.
 */
Uri getFileUri (String path) {
	if (path == null) return null;

	// File Provider: ------------------

  File file = new File (path);

  Uri uri = FileProvider.getUriForFile (this, getPackageName(), file);

  return uri;
}


@Override
protected void onCreate(Bundle savedInstanceState)
{
  super.onCreate(savedInstanceState);

  MyDialog.setStyle (MyDialog.STYLE_HOLO_LIGHT);

  log ("CrashReportDialog: onCreate");

  layout = new LinearLayout(this);
  layout.setOrientation (LinearLayout.VERTICAL);
  layout.setPadding (10, 10, 10, 10);
  layout.setBackgroundColor (Color.BLACK);

  title = new TextView (this);
  title.setTextSize (19);
  title.setTextColor (Color.WHITE);
  title.setBackgroundColor (0xff777777);
  title.setPadding (10, 10, 10, 10);
  layout.addView (title);

  sv = new ScrollView(this);

  tv = new TextView (this);
  tv.setTextSize (16);
  tv.setTextColor (Color.WHITE);
  tv.setTypeface (Typeface.MONOSPACE);
  sv.addView (tv);

  // Layout params exist only after addView, so the weight and margins are set after adding; weight
  // 1 lets the scroll view fill the height between the title and the button row.
  layout.addView (sv);
  ((LinearLayout.LayoutParams) sv.getLayoutParams()).weight = 1.0f;
  ((LinearLayout.LayoutParams) sv.getLayoutParams()).topMargin = 10;
  ((LinearLayout.LayoutParams) sv.getLayoutParams()).bottomMargin = 15;

  //buttons: "Cancel" and "Submit":
  buttons = new LinearLayout(this);

  final Button but1 = new Button (this);
  but1.setText ("Cancel");
  but1.setTextSize (18);
  but1.setOnClickListener (new View.OnClickListener() {
  @Override public void onClick (View v) { finish(); } });
  buttons.addView (but1);
  ((LinearLayout.LayoutParams) but1.getLayoutParams()).weight = 1.0f;

  final Button but2 = new Button (this);
  but2.setText ("Submit");
  but2.setTextSize (18);
  but2.setOnClickListener (new View.OnClickListener() {
  @Override public void onClick (View v) {
      // The on-screen Submit sends the report and closes this screen.
      if (emailComponentName != null) send_intent.setComponent (emailComponentName);

      startActivity (send_intent);
      finish();
    }});
  buttons.addView (but2);
  ((LinearLayout.LayoutParams) but2.getLayoutParams()).weight = 1.0f;

  layout.addView (buttons);

  setContentView (layout);
  adjustLayout (layout, 0xff222222);

  String app_name, version_name, appid;
  int version_code;

  appid = getPackageName();

  // Version codes of 1000 and above get three decimals and smaller ones two: 1234 becomes "1.234"
  // and 123 becomes "1.23". Locale.US keeps a dot as the decimal separator in every device locale.
  version_code = PackageCompat.getVersionCode (this);
  if (version_code >= 1000) version_name = String.format (Locale.US, "%.3f", version_code * 0.001f);
  else                      version_name = String.format (Locale.US, "%.2f", version_code * 0.01f);

  Intent intent = getIntent();
  app_name = intent.getStringExtra ("CrashAppName");
  String crash_text = intent.getStringExtra ("CrashText");
  String crash_path = intent.getStringExtra ("CrashPath");
  String log1_path  = intent.getStringExtra ("Log1Path");
  String log2_path  = intent.getStringExtra ("Log2Path");
  log ("crash_path: " + crash_path);
  log ("log1_path: " + log1_path);
  log ("log2_path: " + log2_path);

  String title_str = app_name + "-" + version_name + "\n" + appid + "\n"
      + "Android: SDK " + android.os.Build.VERSION.SDK_INT + "\n"
      + "Device:  " + android.os.Build.MODEL;

  // mail body: header followed by the trimmed crash lines
  String text = title_str + "\n\n";

  // Each trimmed line goes into the plain mail text and into the HTML view. Lines containing
  // "Exception" turn red; otherwise lines from com.cyratia packages turn yellow. A null CrashText
  // extra throws here.
  String[] lines = crash_text.split ("\n");
  String html = "";
  for (int i=0; i < lines.length; i++) {
    String line = lines[i].trim();
    text += line + "\n\n";
    String style;
    int offset = line.indexOf ("Exception");
    if (offset != -1) style = "<font color='red'>" + line + "</font>";
    else {
      int offset2 = line.indexOf ("com.cyratia");
      if (offset2 != -1)
           style = "<font color='yellow'>" + line + "</font>";
      else style = line;
    }
    html += style + "<br><br>";
  }

  title.setText (title_str);
  tv.setText (HtmlCompat.fromHtml (html));

  Uri crash_uri = null, log1_uri = null, log2_uri = null;
  // Each of the three path extras must be present, since new File(null) throws
  // NullPointerException; a file that does not exist just leaves its URI null, so it is left out
  // of uri_list.
  File crash_file = new File (crash_path);
  if (crash_file.exists()) {
    crash_uri = getFileUri (crash_path);
  }

  File log1_file = new File (log1_path);
  if (log1_file.exists()) {
    log1_uri = getFileUri (log1_path);
  }

  File log2_file = new File (log2_path);
  if (log2_file.exists()) {
    log2_uri = getFileUri (log2_path);
  }

  uri_list = new ArrayList<Uri>();
  if (crash_uri != null) uri_list.add (crash_uri);
  if (log1_uri != null) uri_list.add (log1_uri);
  if (log2_uri != null) uri_list.add (log2_uri);

  String subject = "Crash Report  " + app_name + " " + version_name;

  // ACTION_SEND_MULTIPLE attaches all existing report and log files
  send_intent = new Intent (Intent.ACTION_SEND_MULTIPLE);
  send_intent.setType ("text/plain");
  send_intent.putExtra (Intent.EXTRA_TEXT, text);
  send_intent.putExtra (Intent.EXTRA_SUBJECT, subject);
  send_intent.putParcelableArrayListExtra (Intent.EXTRA_STREAM, uri_list);

  String[] emailto = {"crash-reports@mail.example"};
  send_intent.putExtra (Intent.EXTRA_EMAIL, emailto);
  // NEW_TASK starts the receiving app in its own task, and the grant flags let it open the content
  // URIs passed in EXTRA_STREAM.
  send_intent.addFlags (
      Intent.FLAG_ACTIVITY_NEW_TASK |
      Intent.FLAG_ACTIVITY_SINGLE_TOP |
      Intent.FLAG_GRANT_READ_URI_PERMISSION |
      Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

  getPackageManager().queryIntentActivities (send_intent, 0).size();

  // Dialog asking the user to submit the crash report:
  dialog = new MyDialog (this, "sTracks: Internal Error");
  dialog.setMessage ("Please submit a crash report to crash-reports@mail.example.");
  // The dialog's Submit launches send_intent without the component override used by the on-screen
  // Submit button, and it leaves this activity open.
  dialog.setPositiveButton ("Submit",
      new DialogInterface.OnClickListener () {
      public void onClick (DialogInterface dialog, int id) { startActivity (send_intent); } });
  dialog.setNegativeButton ("Cancel",
      new DialogInterface.OnClickListener () {
      // Cancel makes the button row visible so the user can still submit or close from the screen.
      public void onClick (DialogInterface dialog, int id) { buttons.setVisibility (View.VISIBLE); } });
  dialog.show();
}

} // end class CrashReportActivity
