package com.cyratia.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.FileProvider;

import com.cyratia.accounts.GoogleFitClient;
import com.cyratia.accounts.Strava;
import com.cyratia.server.sTracksClient;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.stracks.sTracksRoot;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/**
 * Activity for browsing and managing recorded tracks and courses. It holds the local, server,
 * Strava and trash folders and the account state it needs to talk to the sTracks server and
 * Strava.
 */
public class TrackListActivity extends Activity {

    /**
     * Intent extra keys exchanged with the calling activity. The key strings are part of that
     * contract, so changing one breaks callers that still use the old text.
     */
    public static final String EXTRA_GOTO_TRACKS = "extra_goto_tracks";
    public static final String EXTRA_GOTO_COURSES = "extra_goto_courses";
    public static final String EXTRA_GPS_LOAD = "extra_gps_file";
    public static final String EXTRA_TRK_LOAD = "extra_resume";
    public static final String EXTRA_COURSE = "extra_course";
    public static final String EXTRA_FILE_PATH = "extra_file_path";
    public static final String EXTRA_IMPORT_PATH = "extra_import_path";
    public static final String EXTRA_TRACK_FOLDER = "extra_track_folder";
    public static final String EXTRA_SELECTED_TRACK = "extra_selected_track";
    public static final String EXTRA_CURRENT_TRACK = "extra_current_track";
    public static final String EXTRA_OSM_FILE = "extra_osm_file";
    public static final String EXTRA_TXT_FILE = "extra_txt_file";
    public static final String EXTRA_LOGIN = "extra_login";
    public static final String EXTRA_LANGUAGE = "extra_language";
    public static final String EXTRA_UNIT_SYSTEM = "extra_unit_system";
    public static final String EXTRA_DIALOG_STYLE = "extra_dialog_style";
    public static final String EXTRA_SHOW_HELP = "extra_show_help";
    public static final String EXTRA_UPLOAD_MASK = "extra_upload_mask";
    public static final String EXTRA_TRACK_LIST_UPLOAD = "extra_track_list_upload";
    public static final String EXTRA_PLAY = "extra_play";
    public static final String EXTRA_SERVER_HOST = "extra_server_host";
    public static final String EXTRA_SERVER_PORT = "extra_server_port";
    public static final String EXTRA_SD_EXTERNAL_PATH = "sd_external_path";

    // menu item indices
    private static final int TRACK_MENU_LOAD_COURSE_ITEM = 0;
    /**
     * Track menu indices run 0..8 and course menu indices 10..16, so one handler can tell a track
     * item from a course item by value alone.
     */
    private static final int TRACK_MENU_LOAD_TRACK_ITEM = 1;
    private static final int TRACK_MENU_DETAILS_ITEM = 2;
    private static final int TRACK_MENU_EDIT_ITEM = 3;
    private static final int TRACK_MENU_UPLOAD_ITEM = 4;
    private static final int TRACK_MENU_EXPORT_ITEM = 5;
    private static final int TRACK_MENU_DELETE_ITEM = 6;
    private static final int TRACK_MENU_PLAY_ITEM = 7;
    private static final int TRACK_MENU_OPEN_ITEM = 8;

    private static final int COURSE_MENU_LOAD_COURSE_ITEM = 10;
    private static final int COURSE_MENU_DETAILS_ITEM = 11;
    private static final int COURSE_MENU_EDIT_ITEM = 12;
    private static final int COURSE_MENU_UPLOAD_ITEM = 13;
    private static final int COURSE_MENU_EXPORT_ITEM = 14;
    private static final int COURSE_MENU_DELETE_ITEM = 15;
    private static final int COURSE_MENU_OPEN_ITEM = 16;

    /**
     * Server and trash indices restart at 0 and overlap the track indices, so they must only be
     * compared inside their own menu's handler.
     */
    private static final int SERVER_MENU_DETAILS_ITEM = 0;
    private static final int SERVER_MENU_DOWNLOAD_ITEM = 1;
    private static final int SERVER_MENU_DELETE_ITEM = 2;

    private static final int TRASH_MENU_DETAILS_ITEM = 0;
    private static final int TRASH_MENU_RESTORE_ITEM = 1;
    private static final int TRASH_MENU_DELETE_ITEM = 2;
    private static final int TRASH_MENU_OPEN_ITEM = 3;


    private final int REQUEST_PICK_FILE = 1;
    private final int REQUEST_EXPORT_FILE = 2;

    private final int MYPROGRESS_STYLE_SPINNER = MyProgressDialog.PROGRESS_STYLE_SPINNER;
    private final int MYPROGRESS_STYLE_HORIZONTAL = MyProgressDialog.PROGRESS_STYLE_HORIZONTAL;

    /**
     * Unit conversion factors used when unit_system selects imperial display, for example 1000 m *
     * 3.2808 = 3280.8 ft.
     */
    private final double FT_PER_METER = 3.280839895;
    private final double MILES_PER_KM = 0.621371192;

    Activity activity;
    Context context;
    sTracksClient stracks_client;
    GoogleFitClient googleFitClient;

    SharedPreferences config;
    String pkg_name;
    Handler handler;
    BufferedWriter log_writer;

    File sd_external;

    File gpx_dir;
    File log_dir;
    File track_dir, course_dir;
    File export_dir;
    File trash_dir;
    File tmp_dir;
    File new_file;
    File current_dir;
    File strava_dir;

    // --- Server ---
    int port;        // server port
    String host;     // server address

    // --- sTracks Server ---
    File stracks_dir;
    File server_dir;
    String stracks_password;

    /**
     * Each English menu array has a German twin that must keep the same length and order, because
     * both are indexed by the same position.
     */
    String[] track_file_menu_items = {"Load Course", "Load Track", "Details", "Edit", "Upload", "Export", "Delete"};
    String[] track_file_menu_items_d = {"Route laden", "Track laden", "Details", "Bearbeiten", "Hochladen", "Exportieren", "Löschen"};

    String[] course_file_menu_items = {"Load Course", "Details", "Edit", "Upload", "Export", "Delete"};
    String[] course_file_menu_items_d = {"Route laden", "Details", "Bearbeiten", "Hochladen", "Exportieren", "Löschen"};

    String[] trash_dir_menu_items = {"Restore All", "Empty Trash"};
    String[] trash_dir_menu_items_d = {"Alle wiederherstellen", "Papierkorb leeren"};

    String[] trash_file_menu_items = {"Details", "Restore Track", "Delete Permanently"};
    String[] trash_file_menu_items_d = {"Details", "Wiederherstellen", "Permanent löschen"};

    String[] server_file_menu_items = {"Details", "Download", "Delete"};
    String[] server_file_menu_items_d = {"Details", "Herunterladen", "Löschen"};

    String[] strava_file_menu_items = {"Details", "Download", "Delete"};
    String[] strava_file_menu_items_d = {"Details", "Herunterladen", "Löschen"};

    ArrayList<String> name_list;
    Comparator<String> name_cmp;
    Comparator<String> name_cmp_inv;
    Comparator<File> file_cmp;
    Comparator<File> file_cmp_inv;

    ArrayList<File> file_list;
    ArrayList<File> server_file_list;
    ArrayList<String> server_name_list;

    ArrayList<File> strava_file_list;
    ArrayList<String> strava_name_list;

    Dialog track_dialog;
    TrackListAdapter track_list_adapter;

    String string_sync = "Sync";
    String string_filter = "Filter";
    String string_import = "Import";
    String string_import_course = "Import Course";
    String string_import_track = "Import Track";
    String string_sync_tracks = "Sync Tracks";
    String string_course = "Course";
    String string_courses = "Courses";
    String string_store_as = "store as";
    String string_store_course = "store course";
    String string_export = "Export";
    String string_email_track = "send by email";
    String string_www = "Webseite";
    String string_refresh = "Refresh";
    String string_restore = "Restore";
    String string_reverse = "reverse";
    String string_delete = "Delete";
    String string_delete_track = "Delete Track";
    String string_delete_course = "Delete Course";
    String string_if = "  if";
    String string_smaller_than = " smaller than";
    String string_shorter_than = " shorter than";
    String string_older_than = " older than";
    String string_remove_all = " remove all";
    String string_yes = "Yes";
    String string_no = "No";
    String string_ok = "OK";
    String string_apply = "Apply";
    String string_cancel = "Cancel";
    String string_continue = "Continue";
    String string_edit = "Edit";
    String string_load = "Load";
    String string_download = "Download";
    String string_upload = "Upload";
    String string_uploaded = "uploaded";
    String string_filter_tracks = "Filter Tracks";
    String string_move_trash = "Move to Trash";
    String string_move_all_trash = "Move all tracks to Trash";
    String string_delete_permanently = "Delete permanently";
    String string_delete_all_permanently = "Delete all tracks permanently";
    String string_empty_trash = "Empty Trash";
    String string_restore_all_tracks = "Restore all tracks.";
    String string_nothing_to_do = "Nothing to do.";
    String string_ascent = "Ascent";
    String string_description = "Description";
    String string_distance = "Distance";
    String string_load_track = "load track";
    String string_load_track_continue = "load track & continue";
    String string_load_course = "Load Course";
    String string_load_course_as = "load Course as";
    String string_resume_track = "Resume Track";
    String string_login_required = "Login required";
    String string_login_now = "Login now";
    String string_data_loading = "Loading data ... ";
    String string_active_recording = "Active Recording";
    String string_local_file = "Local File";
    String string_send = "Send";
    String string_share = "Share";
    String string_store = "Store";
    String string_open = "Open";
    String string_add = "Add";
    String string_remove = "Remove";
    String string_only_full = "only available in sTracks full version.";

    float font_scale = 1.0f;
    int timeout = 10000;  // connection timeout (msec)
    float stracks_version = 0;
    int tracks_num_limit = 10;
    String stracks_user = "", strava_user = "";
    String strava_access_token = "", strava_refresh_token = "";
    long strava_expires_at = 0;
    int strava_total_trks = 0;
    float strava_total_dist = 0, strava_total_asc = 0;

    String current_track = "";
    String language = "English";
    int unit_system = 0;
    int dialog_style = MyDialog.STYLE_HOLO_LIGHT;
    boolean show_help = true;

    File export_file, upload_file, import_file;
    String import_path = null;
    String upload_path;
    int upload_mask;
    int dip = 1;   // dip = dp in pixel

    boolean finished = false;
    boolean course_mode = false;
    Display display;

    // --- UI definitions ---
    int display_width, display_height;  // size of usable screen
    /**
     * Colors are ARGB ints with the alpha byte set to ff, so every label and background is fully
     * opaque.
     */
    int back_clr = 0xff606060;
    int tracks_label_clr = 0xff88ffa8;
    int server_label_clr = 0xffa0b0ff;
    int strava_label_clr = 0xffffb080;
    int trash_label_clr = 0xffe0e0e0;
    int inactive_label_clr = 0xff909090;
    int tracks_clr = 0xffeeeeee;
    int server_clr = 0xffeeeeee;
    int strava_clr = 0xffeeeeee;
    int trash_clr = 0xffeeeeee;
    int tracks_synced_clr1 = 0xffa0b0ff;
    int tracks_synced_clr2 = 0xffffb080;
    int tracks_synced_clr3 = 0xffffffa7;
    int server_synced_clr = 0xff88ffa8;
    int strava_synced_clr = 0xff88ffa8;
    int tracks_cur_clr = 0xfff0c0ff;
    int tracks_new_clr = 0xffffffa0;

    TextView header1, header2, header3, header4, header_line, title_bar, title_help;
    TextView footer1, footer2, footer3;
    View cover_black;
    ListView list_view;

    String upload_name = "", upload_description = "";
    String track_labels1 = "", track_labels2 = "", track_labels3 = "";
    boolean buttons_enabled = true;
    Drawable progress_drawable, progress_drawable_spinner;
    ProgressBar progress_spinner;

    // constants for track status
    private static final int TRACK_STATUS_UNSYNCED = 0;  // track not on server
    private static final int TRACK_STATUS_SYNCED1 = 1;   // track has same name and is equal
    private static final int TRACK_STATUS_SYNCED2 = 2;   // track with same name, but different file size
    private static final int TRACK_STATUS_SYNCED3 = 3;   // track with same name, but different date
    private static final int TRACK_STATUS_NEW = 4;       // track that will be added to sTracks
    private static final int TRACK_STATUS_UNKNOWN = 5;   // unknown status

    int[] track_status;
    boolean gpx_importing_canceled = false;
    int counter = 0;

    String garmin_connect_pkg = "com.garmin.android.apps.connectmobile";
    boolean garmin_connect_installed = true;

    float sum_dist = 0, sum_ascent = 0;
    /**
     * Strava callbacks route messages to this activity's toasts and dialogs and persist refreshed
     * tokens so the next start reuses them.
     */
    Strava strava = new Strava() {
        public void showToast(String text) { show_toast(text); }
        public void ack( String title, String message ) { acknowledge(title, message); }
        public void update(String access_token, String refresh_token, long expires_at, boolean watch ) {
            TrackListActivity.this.strava_access_token = access_token;
            TrackListActivity.this.strava_refresh_token = refresh_token;
            TrackListActivity.this.strava_expires_at = expires_at;

            // expires_at is in epoch seconds while SimpleDateFormat expects milliseconds, so it is
            // multiplied by 1000; 1700000000 s becomes 1700000000000 ms.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss"); 
            show_toast_long("Strava Token Refresh\n" + sdf.format(expires_at * 1000 ));

            // commit() writes synchronously, so the new tokens are stored before the method
            // returns and a quick restart still finds them.
            SharedPreferences.Editor editor = TrackListActivity.this.config.edit();
            editor.putString("strava_access_token", TrackListActivity.this.strava_access_token);
            editor.putString("strava_refresh_token", TrackListActivity.this.strava_refresh_token);
            editor.putLong("strava_expires_at", TrackListActivity.this.strava_expires_at);
            editor.commit();
        }
    };


    //--- Utility functions ---

    int DipToPixels( float dp ) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Android's baseline density is 160 dpi, so dp scales by densityDpi/160. At 480 dpi, 10 dp
        // gives 30.0 px; adding 0.5 before the int cast rounds to nearest, so 2.6 px becomes 3.
        float fpixels = metrics.densityDpi/160.f * dp;
        return (int)(fpixels+0.5);
    }

    String format( String format_string, Object ... format_args ) {
        // Locale.US keeps '.' as the decimal separator whatever the device language, so numbers in
        // files and logs parse back consistently.
        return String.format(Locale.US, format_string, format_args);
    }


    // used for debugging
    void log( String text )
    {
        // The text goes to logcat even when no log file is open.
        Log.v("sTracks", text);
        if (log_writer == null)
            return;
        try {
            // An empty string writes only a line break, which gives a blank line in the log file.
            if (text.length() > 0)
                log_writer.write(text);
            // Flushing after every line keeps the file complete if the process dies, at the cost
            // of one write per call.
            log_writer.newLine();
            log_writer.flush();
        }
        catch (IOException e) {}
    }


    void vibrate( int msec )
    {
        Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        v.vibrate(msec);    // (mSec)
    }


    // used for debugging
    int assertion( boolean condition, String message )
    {
        // The message is logged first because the division that follows throws ArithmeticException
        // and would stop before any logging.
        if (!condition)
            log("Assertion failed: " + message);
        // division by zero raises an exception on failure
        return 1 / (condition ? 1 : 0);
    }


    int getInfoInteger( String tag, String info ) {
        // Parses the number that follows a tag prefix: tag "asc=" with info "asc=250" yields 250.
        // Info without the prefix yields 0. A prefix followed by non-numeric text throws
        // NumberFormatException.
        return (info.startsWith(tag)) ? Integer.parseInt(info.substring(tag.length())) : 0;
    }

    double getInfoFloat( String tag, String info ) {
        // The value is parsed as float and then widened to double, so only float precision
        // survives; "dist=12.3" gives about 12.30000019.
        return (info.startsWith(tag)) ? Float.parseFloat(info.substring(tag.length())) : 0;
    }


    boolean substring_equal( String file_name, String track_name, int l1, int l2 )
    {
        // Each known extension is removed wherever it occurs, not only at the end. That lets
        // "Ride.trk" and "Ride.strava" compare equal, since both become "Ride".
        file_name = file_name.replace(".trk", "");
        file_name = file_name.replace(".stracks", "");
        file_name = file_name.replace(".strava", "");
        track_name = track_name.replace(".trk", "");
        track_name = track_name.replace(".stracks", "");
        track_name = track_name.replace(".strava", "");

        // The comparison is exact and case-sensitive after stripping; l1 and l2 do not affect the
        // result.
        return file_name.equals(track_name);
    }


    long fileSize( File file )
    {
        // Size is measured by reading the whole file, so the cost grows with file length.
        try {
            FileInputStream is = new FileInputStream(file);
            long size = 0;
            byte[] buffer = new byte[1024];
            while (true) {
                int len = is.read(buffer);
                if (len == -1) break;
                size += len;
            }
            is.close();
            return size;
        }
        catch (IOException e) {
            // A file that cannot be read reports 0, the same as an empty file.
            return 0;
        }
    }

    void open_text_file( File file )
    {
        Bundle args = new Bundle();
        args.putString("file_name", file.getPath());
        // An update_interval of 0 is passed to the viewer along with the path.
        args.putInt("update_interval", 0);

        Intent intent = new Intent(this, FileViewerActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    void openFile( File file, String mime_type, String package_name )
    {
        // The FileProvider authority is the package name, so the provider must be declared under
        // that authority and must cover the file's folder. Otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, pkg_name, file);
        // With no MIME type given, the provider's type for the URI is used. The result is shown in
        // a toast before the viewer starts.
        if (mime_type == null) {
            ContentResolver cr = getContentResolver();
            mime_type = cr.getType(uri);
        }

        show_toast(mime_type);

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        // A non-null package_name restricts the intent to that one app instead of letting the user
        // choose a viewer.
        if (package_name != null)
            intent.setPackage(package_name);

        intent.setDataAndType(uri, mime_type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // startActivity throws ActivityNotFoundException when no app handles the type; it is
        // caught so the user gets a toast instead of a crash.
        try {
            startActivity(intent);
        } catch (Exception e) {
            show_toast("Cannot open this type of file.");
        }
    }

    int number_of_courses()
    {
        int num = 0;
        // Only names ending in .trk are counted; other files in the course folder are ignored.
        for (File file : course_dir.listFiles()) {
            if (file.getName().endsWith(".trk"))
                ++num;
        }
        return num;
    }

    void send_track_by_email( String track_name, File track_file )
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, track_name);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, track_name);
        // The message/rfc822 type steers the chooser toward email apps.
        intent.setType("message/rfc822");

        // The track file is attached as a content URI through the same FileProvider authority as
        // in openFile.
        Uri uri = FileProvider.getUriForFile( this, pkg_name, track_file );
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Sending Track"));
        }
    }

    /**
     * Returns true when both the sTracks user and password are non-empty. Otherwise it may show a
     * login prompt and returns false.
     */
    boolean stracks_login_check( boolean display_dialog )
    {
        if (!stracks_user.equals("") && !stracks_password.equals("")) return true;

        if (display_dialog) {
            MyDialog dialog = new MyDialog( this, "sTracks" );
            dialog.setMessage(string_login_required + ":\nMENU  --->  Accounts");
            // Only the full version offers a "Login now" button; others see just OK.
            if (sTracksRoot.full_version) {
                dialog.setPositiveButton(string_login_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Intent intent = new Intent();
                        // EXTRA_LOGIN 1 asks the caller to open the sTracks login and 2 asks for
                        // Strava. The activity finishes so the caller can act on the result.
                        intent.putExtra(EXTRA_LOGIN, 1);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
            dialog.setNegativeButton(string_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {}
            });
            dialog.show();
        }
        return false;
    }

    boolean strava_loading_check( String feature )
    {
        // Strava features are limited to the full version; others get an explanatory dialog and
        // false.
        if (!sTracksRoot.full_version) {
            acknowledge("Strava " + feature, string_only_full);
            return false;
        }
        return true;
    }

    boolean strava_login_check( boolean display_dialog )
    {
        // A non-empty access token counts as logged in; its expiry is not checked here.
        if (!strava_access_token.equals("")) return true;

        if (display_dialog) {
            // In a non-full version the "only full version" dialog is shown instead of the login
            // prompt.
            if (!strava_loading_check("Login")) return false;
            MyDialog dialog = new MyDialog( this, "Strava" );
            dialog.setMessage(string_login_required + ":\nMENU  --->  Accounts");
            dialog.setPositiveButton(string_login_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_LOGIN, 2);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            dialog.setNegativeButton(string_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {}
            });
            dialog.show();
        }
        return false;
    }

}
