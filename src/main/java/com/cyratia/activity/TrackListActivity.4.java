package com.cyratia.activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.stracks.R;

import com.cyratia.accounts.GoogleFitClient;
import com.cyratia.accounts.Strava;
import com.cyratia.server.sTracksClient;
import com.cyratia.share.activity.WebViewActivity;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.compat.PackageCompat;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.stracks.sTracksRoot;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class TrackListActivity extends Activity {

Activity activity;
ListView list_view;
Context context;
Handler handler;
Display display; 
int display_width, display_height;
float font_scale;
SharedPreferences config;
GoogleFitClient googleFitClient;

BufferedWriter log_writer;
File log_dir;
File tmp_dir;
File track_dir;
File course_dir;
File gpx_dir;
File export_dir;
File stracks_dir;
File server_dir;
File strava_dir;
File trash_dir;
File sd_external;
File new_file;
File current_dir;

TrackListAdapter track_list_adapter;

Comparator<File> file_cmp, file_cmp_inv;
Comparator<String> name_cmp, name_cmp_inv;

TextView title_bar, title_help; 
TextView header_line;
TextView header1, header2, header3, header4;
TextView footer1, footer2, footer3;
View cover_black;
ProgressBar progress_spinner;

Drawable progress_drawable, progress_drawable_spinner;

ArrayList<File> file_list;
ArrayList<File> server_file_list;
ArrayList<File> strava_file_list;

ArrayList<String> name_list; 
ArrayList<String> server_name_list; 
ArrayList<String> strava_name_list; 

int dip;

Strava strava; 

float stracks_version;
sTracksClient stracks_client;
String pkg_name;
String host;
int port;
String stracks_user, stracks_password;
String strava_user, strava_access_token, strava_refresh_token;
long strava_expires_at; 
String current_track;

File upload_file;
int upload_mask;
String upload_path;
String upload_name;
String upload_description;
String import_path;
File import_file;

String[] track_file_menu_items, track_file_menu_items_d;
String[] course_file_menu_items, course_file_menu_items_d;
String[] trash_dir_menu_items, trash_dir_menu_items_d;
String[] trash_file_menu_items, trash_file_menu_items_d;
String[] server_file_menu_items, server_file_menu_items_d;
String[] strava_file_menu_items, strava_file_menu_items_d;

String string_import;
String string_import_course;
String string_import_track;
String string_course;
String string_courses;
String string_store_as;
String string_store_course;
String string_export;
String string_email_track;
String string_restore;
String string_reverse;
String string_delete;
String string_delete_track;
String string_delete_course;
String string_if;
String string_smaller_than;
String string_shorter_than;
String string_older_than;
String string_remove_all;
String string_yes;
String string_no;
String string_apply;
String string_cancel;
String string_continue;
String string_edit;
String string_load;
String string_download;
String string_upload;
String string_uploaded;
String string_filter_tracks;
String string_move_trash;
String string_move_all_trash;
String string_delete_permanently;
String string_delete_all_permanently;
String string_empty_trash;
String string_restore_all_tracks;
String string_nothing_to_do;
String string_ascent;
String string_description;
String string_distance;
String string_load_track;
String string_load_track_continue;
String string_load_course;
String string_load_course_as;
String string_resume_track;
String string_login_required;
String string_login_now;
String string_data_loading;
String string_active_recording;
String string_local_file;
String string_send;
String string_share;
String string_store;
String string_open;
String string_add;
String string_remove;
String string_only_full;

int timeout;
String language;
int unit_system;
int dialog_style;
boolean show_help;
boolean finished;
boolean course_mode;

int back_clr;
int tracks_label_clr;
int server_label_clr;
int strava_label_clr;
int trash_label_clr;
int inactive_label_clr;

String track_labels1, track_labels2, track_labels3;
boolean buttons_enabled;
String garmin_connect_pkg;
boolean garmin_connect_installed;

@Override 
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finished = false;
    pkg_name = getPackageName();
    setContentView(R.layout.track_list);
    if(Build.VERSION.SDK_INT >= 35) adjustLayout(R.id.main_layout, 0xFF222222);
    list_view = (ListView)findViewById(R.id.list);
    cover_black = (View)findViewById(R.id.cover_black);
    cover_black.setVisibility(View.GONE);
    int version_code = PackageCompat.getVersionCode(this);
    // Version code is read as thousandths, so version code 1234 gives 1.234f.
    stracks_version = (float)version_code * 0.001f;
    activity = this;
    context = this;
    handler = new Handler();
    font_scale = getResources().getConfiguration().fontScale;
    display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    display_width = size.x;
    display_height = size.y;
    // Density dpi divided by the 160 dpi baseline, rounded to the nearest integer; 480 dpi gives
    // 3, 240 dpi gives 2 (1.5 + 0.5 truncates to 2). This unit is used as the stroke width of the
    // title and help backgrounds.
    dip = (int)(context.getResources().getDisplayMetrics().densityDpi/160f + 0.5f);
    try {
        // Any exception from the lookup, including the package not being installed, leaves
        // garmin_connect_installed false.
        getPackageManager().getPackageInfo(garmin_connect_pkg, 0);
        garmin_connect_installed = true;
    }
    catch(Exception e) {garmin_connect_installed = false;}
    Intent caller_intent = getIntent();
    if(caller_intent.hasExtra("extra_server_host"))
        host = caller_intent.getStringExtra("extra_server_host");
    if(caller_intent.hasExtra("extra_server_port"))
        port = caller_intent.getIntExtra("extra_server_port", 0);
    config = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
    track_labels1 = config.getString("track_labels1", "");
    track_labels2 = config.getString("track_labels2", "");
    track_labels3= config.getString("track_labels3", "");
    stracks_user = config.getString("user", "");
    stracks_password = config.getString("password", "");
    strava_user = config.getString("strava_user", "");
    strava_access_token  = config.getString("strava_access_token",  "");
    // Each stored Strava token and the expiry are passed to the strava object as soon as they are
    // read, before course mode can clear the fields, so the object keeps the stored values even in
    // course mode.
    strava.setAccessToken(strava_access_token);
    strava_refresh_token = config.getString("strava_refresh_token", "");
    strava.setRefreshToken(strava_refresh_token);
    // Expiry defaults to 0 when nothing was stored.
    strava_expires_at = config.getLong("strava_expires_at", 0);
    strava.setExpiration(strava_expires_at);
    if(caller_intent.hasExtra("extra_language"))
        language = caller_intent.getStringExtra("extra_language");
    if(caller_intent.hasExtra("extra_unit_system"))
        unit_system = caller_intent.getIntExtra("extra_unit_system", 0);
    if(caller_intent.hasExtra("extra_dialog_style"))
        dialog_style = caller_intent.getIntExtra("extra_dialog_style", 0);
    if(caller_intent.hasExtra("extra_show_help"))
        show_help = caller_intent.getBooleanExtra("extra_show_help", true);
    if(caller_intent.hasExtra("extra_track_folder"))
        track_dir = new File(caller_intent.getStringExtra("extra_track_folder"));
    // The selected track is resolved against track_dir, so it only lands in the intended folder if
    // extra_track_folder came in the same intent.
    if(caller_intent.hasExtra("extra_selected_track")) {
        String selected_track = caller_intent.getStringExtra("extra_selected_track");
        new_file = new File(track_dir, selected_track);
    }
    if(caller_intent.hasExtra("extra_current_track"))
        current_track = caller_intent.getStringExtra("extra_current_track");
    else current_track = "";
    upload_file = null;    
    if(caller_intent.hasExtra("extra_file_path")) {
        upload_path = caller_intent.getStringExtra("extra_file_path");
        File f = new File(upload_path);
        // upload_file stays null unless the path names an existing regular file, so a missing or
        // directory path falls through to a plain list refresh.
        if(f.isFile()) upload_file = f;
    }
    if(caller_intent.hasExtra("extra_import_path")) {
        import_path = caller_intent.getStringExtra("extra_import_path");
        File f = new File(import_path);
        if(f.isFile()) import_file = f;
    }
    sd_external = null;
    if(caller_intent.hasExtra("sd_external_path"))
        sd_external = new File(caller_intent.getStringExtra("sd_external_path"));
    // Only the presence of an upload mask raises the black cover; its value picks the upload
    // target below.
    if(caller_intent.hasExtra("extra_upload_mask")) {
        upload_mask = caller_intent.getIntExtra("extra_upload_mask", 0);
        cover_black.setVisibility(View.VISIBLE);
    }
    // A track folder named exactly "Courses" switches to course mode and blanks the Strava
    // credentials in this activity, which also hides the Strava header button.
    if(track_dir.getName().equals("Courses")) {
        course_mode = true;
        strava_access_token = "";
        strava_refresh_token = "";
        strava_expires_at    = 0;
        strava_user          = "";
    }
    googleFitClient = new GoogleFitClient(this) {
        @Override public void toast(String msg) {show_toast(msg);}    
        @Override public void ack(String dial_title, String dial_message) {acknowledge(dial_title, dial_message);}
        @Override public void write_log(String log_str) {log(log_str);}
        // Always returns true, and the dialog is posted to the main handler so it can be shown
        // even when this callback runs on another thread.
        @Override public boolean duplicate_handler(final String activity_string, final long start_t, final long end_t) {
            final MyDialog dialog = new MyDialog(activity, activity_string);
            dialog.setMessage("Google Fit: Duplicate Activity.");
            dialog.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    googleFitClient.deleteSession(activity_string, start_t, end_t);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });
            handler.post(new Runnable() { 
                public void run() {
                    dialog.show();
                }
            });
            return true;
        }
    };
    // Case-insensitive name order; the _inv variants just swap the arguments to sort descending.
    file_cmp = new Comparator<File>() {
        @Override public int compare(File f1, File f2) {
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    };
    file_cmp_inv = new Comparator<File>() {
        @Override public int compare(File f1, File f2) {
            return f2.getName().compareToIgnoreCase(f1.getName());
        }
    };
    name_cmp = new Comparator<String>() {
        @Override public int compare(String s1, String s2) {
            return s1.compareToIgnoreCase(s2);
        }
    };
    name_cmp_inv = new Comparator<String>() {
        @Override public int compare(String s1, String s2) {
            return s2.compareToIgnoreCase(s1);
        }
    };    
    title_bar  = (TextView)findViewById(R.id.title);
    title_help = (TextView)findViewById(R.id.title_help);
    title_help.setVisibility(View.GONE);
    int threeColorsTILT[] = new int[] {0xFF555555, 0xFF000000, 0xFF666666}; 
    GradientDrawable title_bar_bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, threeColorsTILT);
    title_bar_bg.setStroke(dip, 0xFF000000);
    title_bar.setBackground(title_bar_bg);    
    GradientDrawable help_bg =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, threeColorsTILT);
    help_bg.setStroke(dip, 0xFF000000); 
    title_help.setBackground(help_bg);
    title_help.setTextColor(0xFFC0C0C0);
    int threeColorsTILTb[] = new int[] {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF}; 
    GradientDrawable help_bg_sel = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, threeColorsTILTb);
    help_bg_sel.setStroke(dip, 0xFF000000);
    float width = (float)display_width;
    // The shorter display side sets the header text size, so the header scales the same in
    // portrait and landscape.
    if(width > display_height) width = (float)display_height;
    header_line = (TextView)findViewById(R.id.header_line);
    // Text size is in raw pixels, one nineteenth of the shorter side: a 1080-pixel side gives
    // about 56.8 px.
    header_line.setTextSize(TypedValue.COMPLEX_UNIT_PX, width/19f); 
    // The header line is padded with spaces so that its columns line up with the list rows; course
    // mode below replaces words with strings of the same length to keep that alignment.
    String header_1 = language.equals("Deutsch")?
                                        "          Datum              Start           Distanz             Zeit               Aufstieg          Speed":
                                        "          Date                 Start          Distance            Time              Ascent          Speed"; 
    header_line.setText(header_1);    
    progress_spinner = (ProgressBar)findViewById(R.id.progress_spinner);
    progress_spinner.setVisibility(View.INVISIBLE); 
    header1 = (TextView)findViewById(R.id.header_button1);
    header2 = (TextView)findViewById(R.id.header_button2);
    header3 = (TextView)findViewById(R.id.header_button3);
    header4 = (TextView)findViewById(R.id.header_button4);
    footer1 = (TextView)findViewById(R.id.footer_button1);
    footer2 = (TextView)findViewById(R.id.footer_button2);
    footer3 = (TextView)findViewById(R.id.footer_button3);   
    progress_drawable = getDrawable(R.drawable.progress_red);
    progress_drawable_spinner = getDrawable(R.drawable.progress_spinner_blue);  
    header1.setText("Local"); 
    header1.setBackgroundColor(0xFF000000); 
    header1.setTextColor(tracks_label_clr);
    header2.setText("sTracks");
    header2.setBackgroundColor(back_clr); 
    // A header button with no account is hidden, not just greyed out, so it cannot be touched.
    if(stracks_user.equals("")) {header2.setTextColor(inactive_label_clr); header2.setVisibility(View.GONE);}
    else                  {header2.setTextColor(server_label_clr); header2.setVisibility(View.VISIBLE);}
    header3.setText("Strava"); 
    header3.setBackgroundColor(back_clr);
    if(strava_access_token.equals("")) {header3.setTextColor(inactive_label_clr); header3.setVisibility(View.GONE);}
    else                         {header3.setTextColor(strava_label_clr); header3.setVisibility(View.VISIBLE);}
    header4.setText("Trash"); 
    header4.setBackgroundColor(back_clr);
    header4.setTextColor(trash_label_clr);
    final Activity activity_save = activity; 
    final GradientDrawable help_bg_save = help_bg;
    final GradientDrawable help_bg_sel_save = help_bg_sel;
    View.OnTouchListener on_touch = new View.OnTouchListener() {
        @Override public boolean onTouch(View view, MotionEvent event) {
            final TextView tv = (TextView)view;
            // While buttons are disabled, touches are consumed and ignored.
            if(!buttons_enabled) return true;
            int id = tv.getId();
            // 0: help title, 1-4: header buttons, 5-7: footer buttons
            int which = 0; 
            if(tv.getId() == R.id.header_button1) which = 1;
            if(tv.getId() == R.id.header_button2) which = 2;
            if(tv.getId() == R.id.header_button3) which = 3;
            if(tv.getId() == R.id.header_button4) which = 4;
            if(tv.getId() == R.id.footer_button1) which = 5;
            if(tv.getId() == R.id.footer_button2) which = 6;
            if(tv.getId() == R.id.footer_button3) which = 7;
            int tmp_clr = Color.rgb(32, 32, 128);
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // Header buttons 1-4 and empty buttons get no flash; only the help title and
                // non-empty footer buttons show the pressed colours.
                if((which <= 4 && which != 0) || tv.getText().length() == 0) {}
                else {
                    if(tv.getId() != R.id.title_help) {
                        tv.setTextColor(0xFFFFFFFF); tv.setBackgroundColor(tmp_clr);
                    }
                    else {
                        tv.setTextColor(0xFF000000); tv.setBackground(help_bg_sel_save);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            if(tv.getId() != R.id.title_help) {
                                tv.setTextColor(0xFF000000); tv.setBackgroundColor(0xFFF0F0F0);
                            }
                            else {
                                tv.setTextColor(0xFFC0C0C0); tv.setBackground(help_bg_save);
                            } 
                        }
                    }, 75 * 10);
                }
                switch(which) {
                    case 0:
                        int help_width = display_width/4;
                        Intent caller_intent = new Intent(activity_save, WebViewActivity.class);
                        caller_intent.putExtra("url", "file:///android_asset/help/track_list.html");
                        caller_intent.putExtra("scale", help_width);
                        startActivity(caller_intent);
                        break;
                    case 1:
                        set_current(track_dir, true);
                        break;
                    case 2:
                        set_current(server_dir, true);
                        break;
                    case 3:
                        set_current(strava_dir, true);
                        break;
                    case 4:
                        set_current(trash_dir, true);
                        break;
                    case 5:
                        // Footer 1 syncs in the local and remote views; in trash or any other
                        // folder it restores instead.
                        if(current_dir == track_dir || current_dir == server_dir || current_dir == strava_dir)
                            sync_dialog();
                        else restore_directory_dialog(current_dir);
                        break;
                    case 6:
                        // Footer 2 filters local folders but reloads the list in the two remote
                        // views, using source code 1 for sTracks and 2 for Strava.
                        if(current_dir != server_dir && current_dir != strava_dir)
                            filter_directory_dialog(current_dir);
                        else if(current_dir == server_dir)
                            refresh_track_list(1, false);
                        else if(current_dir == strava_dir)
                            refresh_track_list(2, false);
                        break;
                    case 7:
                        // Footer 3 empties the trash in the trash view and closes the activity
                        // everywhere else.
                        if(current_dir == trash_dir) delete_directory_dialog(current_dir);
                        else                         finish();
                        break;                    
                }
            }
            // Every event is consumed, so the action fires on ACTION_DOWN and no click listener on
            // these views would ever run.
            return true;
        }
    };
    header1.setOnTouchListener(on_touch);
    header2.setOnTouchListener(on_touch);
    header3.setOnTouchListener(on_touch);
    header4.setOnTouchListener(on_touch);
    footer1.setOnTouchListener(on_touch);
    footer2.setOnTouchListener(on_touch);
    footer3.setOnTouchListener(on_touch);
    title_help.setOnTouchListener(on_touch);
    file_list = new ArrayList<File>();
    name_list = new ArrayList<String>();
    server_file_list = new ArrayList<File>();
    server_name_list = new ArrayList<String>();
    strava_file_list = new ArrayList<File>();
    strava_name_list = new ArrayList<String>();
    // The adapter is given file_list itself, so later changes to that list appear after
    // notifyDataSetChanged.
    track_list_adapter = new TrackListAdapter(this, file_list);
    list_view.setAdapter(track_list_adapter);
    if(!show_help) {title_help.setVisibility(View.GONE);}
    MyDialog.setStyle(dialog_style);
    MyDialog.setGlobalTitleButtonLeft(R.drawable.crankset48a);
    // All side folders are siblings of the track folder, under its parent.
    stracks_dir = track_dir.getParentFile();
    course_dir = new File(stracks_dir, "Courses");
    gpx_dir = new File(stracks_dir, "gpx");
    export_dir = new File(stracks_dir, "export");
    log_dir = new File(stracks_dir, "log");
    tmp_dir = new File(stracks_dir, "tmp");
    strava.setTmpDir(tmp_dir);
    File log_file = new File(log_dir, "tracklist_log.txt");
    // If the log file cannot be opened the exception is swallowed and log_writer stays null.
    try {log_writer = new BufferedWriter(new FileWriter(log_file, false));} catch(Exception ex) {}
    log("TrackListActivity");
    log("");
    log("stracks_user = " + stracks_user);
    log("strava_user  = " + strava_user);
    // Tokens are only logged as present or absent, never as their values.
    log("strava_access_token = " + (strava_access_token == null || strava_access_token.isEmpty() ? "" : "***"));
    log("strava_refresh_token = " + (strava_refresh_token == null || strava_refresh_token.isEmpty() ? "" : "***"));
    log("");
    log("track_dir = " + track_dir);
    log("current_track = " + current_track);
    log("");
    log("upload_path = " + upload_path); 
    if(upload_file != null) log("upload_file = " + upload_file.getPath());
    else                  log("upload_file = null");
    log("upload_mask = " + upload_mask);
    log("upload_name = " + upload_name);
    log("upload_description = " + upload_description);
    log("");
    log("import_path = " + import_path);
    if(import_file != null) log("import_file = " + import_file.getPath());
    else                    log("import_file = null"); 
    // The German strings and menu item arrays replace the current values only when the language is
    // "Deutsch".
    if(language.equals("Deutsch")) {   
        track_file_menu_items = track_file_menu_items_d;    
        course_file_menu_items = course_file_menu_items_d;      
        trash_dir_menu_items = trash_dir_menu_items_d;
        trash_file_menu_items = trash_file_menu_items_d; 
        server_file_menu_items = server_file_menu_items_d;
        strava_file_menu_items = strava_file_menu_items_d;
        string_apply = "Übernehmen";
        string_cancel = "Abbrechen";
        string_restore = "Wiederherstellen";
        string_reverse = "umdrehen";
        string_delete = "Löschen";
        string_delete_track = "Track löschen";
        string_delete_course = "Route löschen";
        string_continue = "Weiter";
        string_edit = "Bearbeiten";
        string_load = "Laden";
        string_download = "Herunterladen";      
        string_upload = "Hochladen";
        string_uploaded = "hochgeladen";
        string_if = ", wenn";
        string_smaller_than = " kleiner als";
        string_shorter_than = " kürzer als";
        string_older_than = " älter als";
        string_remove_all = " alle entfernen";
        string_yes = "Ja";
        string_no = "Nein";
        string_filter_tracks = "Tracks filtern";
        string_move_trash = "In den Papierkorb werfen";
        string_move_all_trash = "Alle Tracks in den Papierkorb verschieben";
        string_delete_permanently = "Permanent löschen";
        string_delete_all_permanently = "Alle Tracks permanent löschen";
        string_empty_trash = "Papierkorb leeren";
        string_restore_all_tracks = "Alle Tracks wiederherstellen.";
        string_nothing_to_do = "Nichts zu tun.";
        string_course = "Route";
        string_courses = "Routen";
        string_store_as = "speichern als";
        string_store_course = "Route speichern";
        string_export = "Exportieren";
        string_email_track = "per Email versenden";
        string_ascent = "Aufstieg";
        string_description = "Beschreibung";
        string_distance = "Distanz";
        string_load_track = "Track laden";
        string_load_track_continue = "Track laden & fortsetzen";
        string_load_course = "Route laden";
        string_load_course_as = "Route laden als";
        string_resume_track = "Track fortsetzen"; 
        string_login_required = "Anmeldung erforderlich";
        string_login_now      = "Anmelden";
        string_data_loading = "Lade Daten ... ";
        string_active_recording = "Laufende Aufzeichnung";
        string_import = "Importieren";
        string_import_course = "Route importieren";
        string_import_track = "Track importieren";
        string_local_file = "Lokale Datei";
        string_send = "Senden"; 
        string_share = "Teilen";
        string_store = "Speichern";
        string_open = "Öffnen";
        string_add = "Hinzufügen";
        string_remove = "Entfernen";
        string_only_full = "nur in sTracks Voll-Version verfügbar.";
    }
    // Course files have no start time, so the date column becomes a name column and the start
    // column is blanked.
    if(course_mode) {
        header_1 = header_line.getText().toString();
        header_1 = header_1.replace("Datum", "Name ");
        header_1 = header_1.replace("Date ", "Name ");
        // Five spaces in place of the five letters of "Start" keep the other columns where they
        // were.
        header_1 = header_1.replace("Start", "     "); 
        header_line.setText(header_1);
    }
    if(sTracksRoot.developer_mode) {
        // Developer mode adds one extra "Playback" item to the end of the track menu.
        int n = track_file_menu_items.length;
        String[] items = new String[n + 1];
        for(int i = 0; i < n; i++) items[i] = track_file_menu_items[i];
        items[n] = "Playback";
        track_file_menu_items = items;
    }
    // Trash, Strava and Server live inside the track folder, and they must be set before
    // set_current or any header touch uses them.
    trash_dir    = new File(track_dir, "Trash");
    strava_dir   = new File(track_dir, "Strava");
    server_dir   = new File(track_dir, "Server"); 
    stracks_client = new sTracksClient(this, null, stracks_version) {
        @Override public void write_log(String log_str) {log(log_str);}
        @Override public void acknowledge_dialog(String txt) {
            acknowledge("sTracks Login", txt);
        }
    };
    stracks_client.set_host(host);
    stracks_client.set_port(port);
    stracks_client.set_user(stracks_user);
    stracks_client.set_password(stracks_password);
    stracks_client.set_timeout(timeout);
    // The local folder is shown first, before any upload or list refresh starts.
    set_current(track_dir, false);
    // Upload mask 1 and 3 both go to sTracks with different flags, 2 goes to Strava; any other
    // mask uploads nothing and does not refresh either.
    if(upload_file != null) {
        if(upload_mask == 1) stracks_upload_progress(upload_file, false, true);
        if(upload_mask == 2) strava_upload_progress(upload_file, true);
        if(upload_mask == 3) stracks_upload_progress(upload_file, true, false);
    }
    else refresh_track_list(3, false);
    if(!current_track.equals("")) {
        // while a track is being recorded, refresh the first line of the local list every second
        TimerTask update_task = new TimerTask() {
            int count = 0;
            @Override public void run() {
                // The row update runs on the timer thread and only changes name_list; only the
                // adapter notification is posted to the main thread.
                if(current_dir != track_dir) return;
                // The first entry is taken to be the track being recorded; an empty list skips the
                // update.
                if(file_list.size() <= 0) return;
                File file = file_list.get(0);
                final String track_name = track_line(file, false);
                name_list.set(0, track_name);
                handler.post(new Runnable() {
                    @Override public void run() {
                        track_list_adapter.notifyDataSetChanged(); 
                    }
                });
            }
        };
        Timer timer = new Timer();
        // The first update comes after 5 s, then one every second. This timer is never cancelled.
        timer.schedule(update_task, 5000, 1000);
     }
    list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            File file = (File)list_view.getItemAtPosition(pos);
            context_menu_dialog(file, pos);
        }
    });
    // A long press opens the same menu as a tap, and returning true stops the tap from firing as
    // well.
    list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override 
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
            File file = (File)list_view.getItemAtPosition(pos);
            context_menu_dialog(file, pos); 
            return true;
        }
    }); 
    if(import_file != null) {
        // The import dialog is chosen by the file extension; the match is case-sensitive, and a
        // file that is neither .fit nor .gpx is ignored.
        if(import_file.getName().endsWith(".fit")) import_fit_dialog(import_file);
        if(import_file.getName().endsWith(".gpx")) import_gpx_dialog(import_file);
    }
}
// END onCreate()

} // END activity class
