/*
 * Shows and manages recorded tracks, or courses when the track folder is named Courses, in four
 * views: the local folder, the sTracks server list, the Strava activity list and a Trash folder.
 * The user's choice of track or course goes back to the calling activity through setResult.
 * current_dir selects the view, and refresh_track_list0 rebuilds the parallel lists file_list,
 * name_list and track_status that TrackListAdapter draws. It does this first with quick size
 * lines, then, after any server lists are fetched on a worker thread, with detailed lines read
 * from each .trk info line. Row menus open dialogs that load, show details, edit labels, upload,
 * export to FIT or GPX, download and delete, while FIT and GPX files are imported by converting
 * them into a temporary .trk that the edit dialog then names. Network and file work runs on
 * MyThread workers, and every view change they make is posted through handler to the UI thread.
 */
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
import android.location.Location;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.LinearLayout;
import com.cyratia.gpx.FitReader;
import com.cyratia.gpx.GpxReader;
import com.cyratia.gpx.GpxWriter;
import com.cyratia.gpx.TrackPoint;
import com.cyratia.gpx.TrkReader;
import com.cyratia.gpx.TrkWriter;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.system.MyThread;
import com.cyratia.gpx.FitWriter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.AdapterView;
import com.cyratia.stracks.R;
import com.cyratia.share.activity.WebViewActivity;
import com.cyratia.share.compat.PackageCompat;
import java.io.FileWriter;
import java.util.Timer;
import java.util.TimerTask;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import com.cyratia.share.network.LedaSocket;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.graphics.Typeface;
import android.os.Environment;
import android.widget.ImageButton;
import com.cyratia.widgets.IntegerPicker;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Date;
import java.util.GregorianCalendar;
import android.view.LayoutInflater;
import com.cyratia.share.compat.HtmlCompat;
import java.util.List;

/**
 * Extends the shared compat Activity. Whatever the user picks is handed back as a RESULT_OK intent
 * whose extras tell the caller what to do next, such as load a track or course, play a file, open
 * a GPS or OSM file, or go to the login screen.
 */
public class TrackListActivity extends Activity {

    /**
     * Keys of intent extras exchanged with the calling activity. onCreate and the result builders
     * use string literals with the same values instead of these constants, so changing a value
     * here means changing those literals too.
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
    /**
     * Unlike the other keys this value has no extra_ prefix. The same key is also put into the
     * intent for FilePickerActivity in import_tracks_activity.
     */
    public static final String EXTRA_SD_EXTERNAL_PATH = "sd_external_path";

    // menu item indices
    private static final int TRACK_MENU_LOAD_COURSE_ITEM = 0;
    /**
     * Positions in track_file_menu_items. handle_context_menu_selection switches on the same
     * literal numbers, so reordering a menu array means changing that switch as well.
     */
    private static final int TRACK_MENU_LOAD_TRACK_ITEM = 1;
    private static final int TRACK_MENU_DETAILS_ITEM = 2;
    private static final int TRACK_MENU_EDIT_ITEM = 3;
    private static final int TRACK_MENU_UPLOAD_ITEM = 4;
    private static final int TRACK_MENU_EXPORT_ITEM = 5;
    private static final int TRACK_MENU_DELETE_ITEM = 6;
    private static final int TRACK_MENU_PLAY_ITEM = 7;
    private static final int TRACK_MENU_OPEN_ITEM = 8;

    /**
     * Course menu positions are offset by 10 because handle_context_menu_selection adds 10 to the
     * selected position in course_mode. For example, "Details" at position 1 of
     * course_file_menu_items arrives as case 11.
     */
    private static final int COURSE_MENU_LOAD_COURSE_ITEM = 10;
    private static final int COURSE_MENU_DETAILS_ITEM = 11;
    private static final int COURSE_MENU_EDIT_ITEM = 12;
    private static final int COURSE_MENU_UPLOAD_ITEM = 13;
    private static final int COURSE_MENU_EXPORT_ITEM = 14;
    private static final int COURSE_MENU_DELETE_ITEM = 15;
    private static final int COURSE_MENU_OPEN_ITEM = 16;

    /**
     * Positions in server_file_menu_items. strava_file_menu_items has the same order, and
     * handle_context_menu_selection uses cases 0 to 2 for both account views.
     */
    private static final int SERVER_MENU_DETAILS_ITEM = 0;
    private static final int SERVER_MENU_DOWNLOAD_ITEM = 1;
    private static final int SERVER_MENU_DELETE_ITEM = 2;

    /**
     * Positions in trash_file_menu_items, matched by the literal cases in the trash branch of
     * handle_context_menu_selection.
     */
    private static final int TRASH_MENU_DETAILS_ITEM = 0;
    private static final int TRASH_MENU_RESTORE_ITEM = 1;
    private static final int TRASH_MENU_DELETE_ITEM = 2;
    private static final int TRASH_MENU_OPEN_ITEM = 3;


    /**
     * Request codes for startActivityForResult. import_tracks_activity starts the picker with 1
     * and exportToFile starts the document creator with 2, and onActivityResult tests the same
     * literals.
     */
    private final int REQUEST_PICK_FILE = 1;
    private final int REQUEST_EXPORT_FILE = 2;

    /**
     * Local aliases for the two MyProgressDialog styles: the spinner is used when no byte count is
     * known, and the horizontal bar for uploads, downloads and exports.
     */
    private final int MYPROGRESS_STYLE_SPINNER = MyProgressDialog.PROGRESS_STYLE_SPINNER;
    private final int MYPROGRESS_STYLE_HORIZONTAL = MyProgressDialog.PROGRESS_STYLE_HORIZONTAL;

    /**
     * Factors for imperial display: 1 m is 3.280839895 ft and 1 km is 0.621371192 mi, so 1000 m of
     * ascent shows as 3281 ft. track_line repeats these literals instead of reading these fields.
     */
    private final double FT_PER_METER = 3.280839895;
    private final double MILES_PER_KM = 0.621371192;

    /**
     * Both fields refer to this activity once onCreate has run. They let anonymous listeners and
     * worker threads reach the activity without the TrackListActivity.this form.
     */
    Activity activity;
    Context context;
    sTracksClient stracks_client;
    GoogleFitClient googleFitClient;

    /**
     * The private preferences file sTracksPrefsFile, read in onCreate. Refreshed Strava tokens,
     * the three label lists and the last import directory are written back to it with commit.
     */
    SharedPreferences config;
    /**
     * The application package name, which is also passed as the FileProvider authority in
     * openFile, send_track_by_email and shareFile.
     */
    String pkg_name;
    /**
     * Created in onCreate on the UI thread. Every toast, dialog, title change and adapter
     * notification requested from worker threads is posted through it, so it must exist before any
     * of those helpers is called.
     */
    Handler handler;
    /**
     * Opened in onCreate on log/tracklist_log.txt. It stays null if opening fails, and log then
     * writes only to Logcat.
     */
    BufferedWriter log_writer;

    /**
     * Optional path from the caller, forwarded unchanged to the file picker so it can offer that
     * storage location.
     */
    File sd_external;

    File gpx_dir;
    File log_dir;
    File track_dir, course_dir;
    File export_dir;
    File trash_dir;
    File tmp_dir;
    File new_file;
    /**
     * current_dir is always compared by reference with track_dir, server_dir, strava_dir and
     * trash_dir. It must therefore be assigned one of those exact File objects, never a new File
     * with the same path.
     */
    File current_dir;
    File strava_dir;

    // --- Server ---
    int port;        // server port
    String host;     // server address

    // --- sTracks Server ---
    File stracks_dir;
    /**
     * server_dir and the other view folders are created in onCreate as children of track_dir.
     * stracks_dir is the parent of track_dir, under which the Courses, gpx, export, log and tmp
     * folders are placed.
     */
    File server_dir;
    /**
     * Loaded from preferences. stracks_login_check treats the account as logged in only when both
     * stracks_user and this password are non-empty.
     */
    String stracks_password;

    /**
     * The order of each menu array must match the switch in handle_context_menu_selection.
     * onCreate swaps in the _d arrays when language is Deutsch, and in developer mode it appends
     * Playback as index 7, which is case 7 of that switch.
     */
    String[] track_file_menu_items = {"Load Course", "Load Track", "Details", "Edit", "Upload", "Export", "Delete"};
    String[] track_file_menu_items_d = {"Route laden", "Track laden", "Details", "Bearbeiten", "Hochladen", "Exportieren", "Löschen"};

    String[] course_file_menu_items = {"Load Course", "Details", "Edit", "Upload", "Export", "Delete"};
    String[] course_file_menu_items_d = {"Route laden", "Details", "Bearbeiten", "Hochladen", "Exportieren", "Löschen"};

    /**
     * Shown only when the clicked row is a directory equal to trash_dir. No other directory gets a
     * menu, so a click on another directory builds the list adapter from a null array.
     */
    String[] trash_dir_menu_items = {"Restore All", "Empty Trash"};
    String[] trash_dir_menu_items_d = {"Alle wiederherstellen", "Papierkorb leeren"};

    String[] trash_file_menu_items = {"Details", "Restore Track", "Delete Permanently"};
    String[] trash_file_menu_items_d = {"Details", "Wiederherstellen", "Permanent löschen"};

    /**
     * Used for the sTracks server view; strava_file_menu_items below has the same three entries
     * for the Strava view.
     */
    String[] server_file_menu_items = {"Details", "Download", "Delete"};
    String[] server_file_menu_items_d = {"Details", "Herunterladen", "Löschen"};

    String[] strava_file_menu_items = {"Details", "Download", "Delete"};
    String[] strava_file_menu_items_d = {"Details", "Herunterladen", "Löschen"};

    /**
     * Display text for each row, at the same index as the File in file_list.
     * TrackListAdapter.getView reads name_list.get(position), so both lists must change together
     * before the adapter is notified.
     */
    ArrayList<String> name_list;
    /**
     * Set in onCreate. All four compare names case-insensitively, and the _inv versions reverse
     * the order, which puts date-named tracks newest first.
     */
    Comparator<String> name_cmp;
    Comparator<String> name_cmp_inv;
    Comparator<File> file_cmp;
    Comparator<File> file_cmp_inv;

    /**
     * The same list object is passed to TrackListAdapter. It is cleared and refilled in place and
     * must never be replaced, or the adapter would keep drawing the old list.
     */
    ArrayList<File> file_list;
    /**
     * Parallel lists filled by stracks_track_list on a worker thread. Each File name is a
     * shortened, dash-separated form of the raw server line held at the same index in
     * server_name_list.
     */
    ArrayList<File> server_file_list;
    ArrayList<String> server_name_list;

    /**
     * Filled page by page by strava_track_page through handler posts. The raw lines in
     * strava_name_list also carry the id= and manual= markers that strava_track_id and
     * strava_manual search for.
     */
    ArrayList<File> strava_file_list;
    ArrayList<String> strava_name_list;

    Dialog track_dialog;
    TrackListAdapter track_list_adapter;

    /**
     * English defaults for all user-visible strings; onCreate overwrites most of them with German
     * text when language is Deutsch.
     */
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
    /**
     * Handed to stracks_client in onCreate as the connection timeout.
     */
    int timeout = 10000;  // connection timeout (msec)
    /**
     * Derived in onCreate as versionCode times 0.001, so version code 1234 becomes 1.234. It is
     * passed to the sTracksClient constructor.
     */
    float stracks_version = 0;
    /**
     * In the free version, refresh_track_list0 stops listing local tracks once this many have been
     * collected and shows a toast.
     */
    int tracks_num_limit = 10;
    /**
     * Strava state loaded from preferences in onCreate. strava_expires_at is in seconds, as its
     * formatting in the Strava update callback shows. strava_total_dist is stored in km after
     * strava_track_list scales the meter total by 0.001.
     */
    String stracks_user = "", strava_user = "";
    String strava_access_token = "", strava_refresh_token = "";
    long strava_expires_at = 0;
    int strava_total_trks = 0;
    float strava_total_dist = 0, strava_total_asc = 0;

    /**
     * File name of the track being recorded, or empty. That row gets its own colour, is excluded
     * from menus and filters, and is refreshed every second by the timer set up in onCreate.
     */
    String current_track = "";
    String language = "English";
    /**
     * 0 selects metric columns in track_line; any other value selects miles, feet and mph.
     */
    int unit_system = 0;
    int dialog_style = MyDialog.STYLE_HOLO_LIGHT;
    boolean show_help = true;

    /**
     * export_file is remembered so onActivityResult can copy it to the document the user created.
     * upload_file and import_file are set from extras only when the path names an existing regular
     * file.
     */
    File export_file, upload_file, import_file;
    String import_path = null;
    String upload_path;
    /**
     * Taken from the caller's extra. In onCreate, 1 uploads upload_file to sTracks and then
     * finishes, 2 uploads it to Strava, and 3 uploads it to sTracks and then continues with a
     * Strava upload. Any other value triggers no upload.
     */
    int upload_mask;
    /**
     * Pixels per dp, rounded: densityDpi 480 gives 480/160 + 0.5, which truncates to 3. Used as a
     * multiplier for paddings and margins.
     */
    int dip = 1;   // dip = dp in pixel

    /**
     * Set to true in onDestroy. refresh_track_list0 returns at once when it is set, so refreshes
     * posted by worker threads that outlive the activity do nothing.
     */
    boolean finished = false;
    Timer timer;
    /**
     * True when track_dir is named Courses. It switches menus, sort direction, name formatting,
     * the server calls used (course instead of track list, send and delete), and disables the
     * Strava features.
     */
    boolean course_mode = false;
    Display display;

    // --- UI definitions ---
    int display_width, display_height;  // size of usable screen
    /**
     * ARGB colours used for the header tabs and for rows, where TrackListAdapter picks a row
     * colour from its track_status value.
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
    /**
     * Local rows with status 1, 2 and 3 use these colours, which line up with the sTracks, Strava
     * and combined sync states computed in refresh_track_list0.
     */
    int tracks_synced_clr1 = 0xffa0b0ff;
    int tracks_synced_clr2 = 0xffffb080;
    int tracks_synced_clr3 = 0xffffffa7;
    int server_synced_clr = 0xff88ffa8;
    int strava_synced_clr = 0xff88ffa8;
    int tracks_cur_clr = 0xfff0c0ff;
    int tracks_new_clr = 0xffffffa0;

    /**
     * Headers 1 to 4 switch between the local, sTracks, Strava and Trash views. The footers carry
     * view-dependent actions, and title_help opens the help page; all share one touch listener set
     * up in onCreate.
     */
    TextView header1, header2, header3, header4, header_line, title_bar, title_help;
    TextView footer1, footer2, footer3;
    View cover_black;
    ListView list_view;

    String upload_name = "", upload_description = "";
    String track_labels1 = "", track_labels2 = "", track_labels3 = "";
    /**
     * Cleared while refresh_track_list0's background stage runs. The touch listener then ignores
     * every header, footer and help tap until the worker sets it back.
     */
    boolean buttons_enabled = true;
    /**
     * progress_drawable styles horizontal progress bars and progress_drawable_spinner styles the
     * spinner-style dialogs.
     */
    Drawable progress_drawable, progress_drawable_spinner;
    ProgressBar progress_spinner;

    // constants for track status
    private static final int TRACK_STATUS_UNSYNCED = 0;  // track not on server
    /**
     * The code assigns these states as literal numbers rather than through the constants. In the
     * local view the value is a sum, 1 for a same-named sTracks entry plus 2 for a Strava entry,
     * so 3 means the track is on both.
     */
    private static final int TRACK_STATUS_SYNCED1 = 1;   // track has same name and is equal
    private static final int TRACK_STATUS_SYNCED2 = 2;   // track with same name, but different file size
    private static final int TRACK_STATUS_SYNCED3 = 3;   // track with same name, but different date
    private static final int TRACK_STATUS_NEW = 4;       // track that will be added to sTracks
    private static final int TRACK_STATUS_UNKNOWN = 5;   // unknown status

    /**
     * One value per row of file_list, rebuilt in refresh_track_list0. Local rows start at 5 and
     * get 0 plus 1 for a neighbouring .stracks twin and 2 for a .strava twin, or 4 when the row is
     * new_file. Server and Strava rows get 1 when a local twin exists. TrackListAdapter maps the
     * value to a colour, and sync_dialog and upload_dialog_cb use it to pick what to transfer.
     */
    int[] track_status;
    /**
     * Checked after every point in import_gpx: point_handler returns its negation so reading
     * stops, and the partial .trk is then deleted.
     */
    boolean gpx_importing_canceled = false;
    /**
     * Running point count across all tracks of one export_fit(list, ...) call. It is reset at the
     * start so one progress bar covers every track.
     */
    int counter = 0;

    /**
     * onCreate sets garmin_connect_installed by asking the package manager for this package.
     * export_track_dialog then offers to open exported files in that app instead of a generic
     * viewer.
     */
    String garmin_connect_pkg = "com.garmin.android.apps.connectmobile";
    boolean garmin_connect_installed = true;

    /**
     * Totals for the title, reset and summed in refresh_track_list0 from the distance and ascent
     * columns of each row. In the Strava view, refresh_title replaces them with the account
     * totals.
     */
    float sum_dist = 0, sum_ascent = 0;
    /**
     * Routes Strava client messages to this activity's toast and dialog helpers. update stores
     * refreshed tokens in the fields and commits them to preferences, so the next onCreate starts
     * with the new tokens.
     */
    Strava strava = new Strava() {
        public void showToast(String text) { show_toast(text); }
        public void ack( String title, String message ) { acknowledge(title, message); }
        public void update(String access_token, String refresh_token, long expires_at, boolean watch ) {
            TrackListActivity.this.strava_access_token = access_token;
            TrackListActivity.this.strava_refresh_token = refresh_token;
            TrackListActivity.this.strava_expires_at = expires_at;

            // expires_at is in seconds and Date formatting needs milliseconds, hence the factor
            // 1000 below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss"); 
            show_toast_long("Strava Token Refresh\n" + sdf.format(expires_at * 1000 ));

            SharedPreferences.Editor editor = TrackListActivity.this.config.edit();
            editor.putString("strava_access_token", TrackListActivity.this.strava_access_token);
            editor.putString("strava_refresh_token", TrackListActivity.this.strava_refresh_token);
            editor.putLong("strava_expires_at", TrackListActivity.this.strava_expires_at);
            // commit writes synchronously, so the new tokens are on disk before the callback
            // returns.
            editor.commit();
        }
    };


    //--- Utility functions ---

    int DipToPixels( float dp ) {
        // densityDpi/160 is the dp scale factor, and adding 0.5 before the cast rounds to the
        // nearest pixel: at 420 dpi, 10 dp is 26.25 + 0.5, which truncates to 26.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float fpixels = metrics.densityDpi/160.f * dp;
        return (int)(fpixels+0.5);
    }

    String format( String format_string, Object ... format_args ) {
        // Locale.US keeps the decimal separator a dot. Values formatted here, such as the ascent=
        // and dist= entries written in track_edit_dialog, are later parsed back with
        // Float.parseFloat, which only accepts a dot.
        return String.format(Locale.US, format_string, format_args);
    }


    // used for debugging
    void log( String text )
    {
        // Every message goes to Logcat under the tag sTracks; the file copy is written only when
        // log_writer could be opened.
        Log.v("sTracks", text);
        if (log_writer == null)
            return;
        try {
            // An empty text writes just a line break, which the callers use as a separator. flush
            // after each call keeps the file complete even if the process ends abruptly.
            if (text.length() > 0)
                log_writer.write(text);
            log_writer.newLine();
            log_writer.flush();
        }
        catch (IOException e) {}
    }


    void vibrate( int msec )
    {
        // Uses the system vibrator service; msec is the duration in milliseconds.
        Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        v.vibrate(msec);    // (mSec)
    }


    // used for debugging
    int assertion( boolean condition, String message )
    {
        // The message is logged before the division below throws, so it is in the log file even
        // though the assertion ends the calling code.
        if (!condition)
            log("Assertion failed: " + message);
        // division by zero raises an exception on failure
        return 1 / (condition ? 1 : 0);
    }


    int getInfoInteger( String tag, String info ) {
        // Returns the integer after tag when info starts with it, otherwise 0. For example
        // ("time=", "time=3600") gives 3600, while a non-numeric tail throws NumberFormatException
        // to the caller.
        return (info.startsWith(tag)) ? Integer.parseInt(info.substring(tag.length())) : 0;
    }

    double getInfoFloat( String tag, String info ) {
        // Same pattern as getInfoInteger, but parses a float and widens it to double; a missing
        // tag gives 0.
        return (info.startsWith(tag)) ? Float.parseFloat(info.substring(tag.length())) : 0;
    }


    boolean substring_equal( String file_name, String track_name, int l1, int l2 )
    {
        // Both names lose their .trk, .stracks and .strava suffixes before the exact comparison,
        // so a local X.trk matches the server entries X, X.stracks and X.strava. That is how
        // refresh_track_list0 recognises synced twins.
        file_name = file_name.replace(".trk", "");
        file_name = file_name.replace(".stracks", "");
        file_name = file_name.replace(".strava", "");
        track_name = track_name.replace(".trk", "");
        track_name = track_name.replace(".stracks", "");
        track_name = track_name.replace(".strava", "");

        return file_name.equals(track_name);
    }


    long fileSize( File file )
    {
        try {
            // Counts bytes by reading the whole file in 1 KB chunks. Any IOException, including a
            // missing file, yields 0, which import_fit then uses as the progress maximum.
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
            return 0;
        }
    }

    void open_text_file( File file )
    {
        Bundle args = new Bundle();
        // FileViewerActivity receives the path under file_name, and update_interval 0 is passed
        // along with it.
        args.putString("file_name", file.getPath());
        args.putInt("update_interval", 0);

        Intent intent = new Intent(this, FileViewerActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    void openFile( File file, String mime_type, String package_name )
    {
        // The URI is built by the FileProvider whose authority is the package name. When no MIME
        // type is given, the content resolver is asked for one, and the resulting type is shown as
        // a toast.
        Uri uri = FileProvider.getUriForFile(this, pkg_name, file);
        if (mime_type == null) {
            ContentResolver cr = getContentResolver();
            mime_type = cr.getType(uri);
        }

        show_toast(mime_type);

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        // A non-null package_name restricts the view intent to that app; otherwise Android chooses
        // any viewer for the type.
        if (package_name != null)
            intent.setPackage(package_name);

        intent.setDataAndType(uri, mime_type);
        // The read grant lets the receiving app open the content URI without file permissions. If
        // no activity can handle the intent, the failure is reported with a toast instead of being
        // thrown.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(intent);
        } catch (Exception e) {
            show_toast("Cannot open this type of file.");
        }
    }

    int number_of_courses()
    {
        int num = 0;
        // Counts .trk files in course_dir. course_load_dialog and store_course_dialog use the
        // count to propose the next default name, such as Course-4 when three exist.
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
        // The message/rfc822 type makes the chooser offer mail apps; the track name serves as both
        // subject and body, and the file travels as a FileProvider stream.
        intent.setType("message/rfc822");

        Uri uri = FileProvider.getUriForFile( this, pkg_name, track_file );
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Sending Track"));
        }
    }

    boolean stracks_login_check( boolean display_dialog )
    {
        // Logged in means both user and password are non-empty; otherwise the optional dialog
        // explains where to log in.
        if (!stracks_user.equals("") && !stracks_password.equals("")) return true;

        if (display_dialog) {
            MyDialog dialog = new MyDialog( this, "sTracks" );
            dialog.setMessage(string_login_required + ":\nMENU  --->  Accounts");
            // Only the full version offers "Login now". It ends this activity with EXTRA_LOGIN set
            // to 1 so the caller opens the sTracks login.
            if (sTracksRoot.full_version) {
                dialog.setPositiveButton(string_login_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Intent intent = new Intent();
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
        // Strava features other than login are limited to the full version; the free version gets
        // a dialog naming the feature and false.
        if (!sTracksRoot.full_version) {
            acknowledge("Strava " + feature, string_only_full);
            return false;
        }
        return true;
    }

    boolean strava_login_check( boolean display_dialog )
    {
        // A non-empty access token counts as logged in. onCreate clears the token in course_mode,
        // so Strava checks fail there.
        if (!strava_access_token.equals("")) return true;

        if (display_dialog) {
            if (!strava_loading_check("Login")) return false;
            MyDialog dialog = new MyDialog( this, "Strava" );
            dialog.setMessage(string_login_required + ":\nMENU  --->  Accounts");
            dialog.setPositiveButton(string_login_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Intent intent = new Intent();
                    // EXTRA_LOGIN 2 asks the caller to open the Strava login, while sTracks uses
                    // 1.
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


    int strava_track_page( int page_number, int page_size ) {
        // Fetches one page of activity lines from Strava. Each line's first 16 characters, with
        // colons and spaces turned into dashes, become the File name, so a line starting
        // dddd-dd-dd dd:dd maps to dddd-dd-dd-dd-dd, the same form as local track names. The full
        // line is kept for display and id lookup.
        ArrayList<String> track_list = strava.getTrackList( page_number, page_size );
        final ArrayList<File> page_files = new ArrayList<File>();
        final ArrayList<String> page_names = new ArrayList<String>();
        for ( int i=0; i < track_list.size(); i++ ) {
            String track_name = track_list.get( i );
            if ( track_name.length() > 16 ) {
                track_name = track_name.substring( 0, 16 );
            }
            track_name = track_name.replaceAll( ":", "-" );
            track_name = track_name.replaceAll( " ", "-" );
            page_files.add( new File(track_dir, track_name) );
            page_names.add( track_list.get(i) );
        }
        // The lists are appended on the UI thread, after any earlier posted clear from the same
        // thread, because handler runs posts in order. The page size returned lets
        // strava_track_list detect the last page.
        handler.post( new Runnable() {
            public void run() {
                strava_file_list.addAll( page_files );
                strava_name_list.addAll( page_names );
            }
        });
        refresh_track_list( 0, true );
        return track_list.size();
    }


    /**
     * Runs on a worker thread started by refresh_track_list0. It loads the account totals for the
     * title, clears the lists through a post, then loads pages of 100 activities.
     */
    void strava_track_list() {

        // Strava Login first!
        if ( ! strava_login_check(false) ) {
            return;
        }

        set_title( "www.strava.com" );
        strava.loadAthleteTotals();
        strava_total_trks = strava.getTotalTracks();
        // The Strava distance total is in meters and is stored in km, so 1234567 m becomes about
        // 1234.6 km in the title.
        strava_total_dist = ( strava.getTotalDistance() * 0.001f );
        strava_total_asc  = strava.getTotalAscent();
        handler.post( new Runnable() {
            public void run() {
                strava_file_list.clear();
                strava_name_list.clear();
            }
        });
        // The first page is loaded synchronously on this worker. Header3 shows the running count
        // only while the Strava view is active.
        final int count1 = strava_track_page( 1, 100 );
        if ( current_dir == strava_dir ) {
            handler.post( new Runnable() {
                public void run() {
                    header3.setText( format( "%d", count1 ));
                }
            });
        }
        // When the first page already holds every activity, no further pages are requested.
        // Otherwise another worker continues so this call returns and the refresh can proceed.
        if ( count1 != strava_total_trks ) {
            new MyThread() {
                int count = count1;
                public void run() {
                    // Pages 2 to 20 of 100 entries each, so at most 2000 activities are listed. A
                    // page with fewer than 100 entries marks the end.
                    for ( int cnt=2; cnt <= 20; cnt++ ) {
                        final int count2 = strava_track_page( cnt, 100 );
                        count += count2;
                        if ( current_dir == strava_dir ) {
                           handler.post( new Runnable() {
                                public void run() {
                                    header3.setText( format( "%d", count ));
                                }
                            });
                        }
                        if ( count2 < 100 ) {
                            break;
                        }
                    }
                    // After loading, the header keeps the final count for 2 seconds before
                    // reverting to the label Strava.
                    sleep( 2000 );
                    handler.post( new Runnable() {
                        public void run() {
                            header3.setText( "Strava" );
                         }
                    });
                }
            }.start();
        }
    }


    String strava_upload_status( String id ) {
        // Asks Strava for the state of an upload. With no result, it returns the error text, or an
        // empty string when the error reads null, so the caller's polling loop simply shows
        // nothing.
        strava.checkUploadStatus( id );
        String  result = strava.getResult();
        if ( result == null ) {
            String err = strava.getError();
            if ( err.equals("null") ) {
                return "";
            }
            return err;
        }

        String strava_id = "";
        int i1=0, i2=0;
        String key;

        // Fields are cut out of the response text by plain string search: the text after "key": up
        // to the next comma, with quotes removed and trimmed. For
        // {"id":12,"error":null,"status":"Ready",...} this yields id 12, error null and status
        // Ready.
        key = "\"id\":";
        i1 = result.indexOf( key );
        if ( i1 != -1 ) {
            i1 += key.length();
            i2 = result.indexOf( ",", i1 );
            strava_id = result.substring( i1, i2 );
            strava_id = strava_id.replace( "\"", "" );
            strava_id = strava_id.trim();
        }
        String err = "null";
        key = "\"error\":";
        i1 = result.indexOf( key );
        if ( i1 != -1 ) {
            i1 += key.length();
            i2 = result.indexOf( ",", i1 );
            err = result.substring( i1, i2 );
            err = err.replace( "\"", "" );
            err = err.trim();
        }
        String status;
        status = "";
        key = "\"status\":";
        i1 = result.indexOf( key );
        if ( i1 != -1 ) {
            i1 += key.length();
            i2 = result.indexOf( ",", i1 );
            status = result.substring( i1, i2 );
            status = status.replace( "\"", "" );
            status = status.trim();
        }
        // Any error other than the literal null replaces the status, so the progress dialog shows
        // the Strava error message instead of a status line.
        if ( ! err.equals("null" ) ) {
            status = err;
        }
        return status;
    }


    String strava_upload( File track_file, String format, String track_name, String descript ) {

        // only gpx or fit allowed
        if ( format.equals("gpx") ) {
        }
        else if ( format.equals("fit") ) {
        }
        else {
            acknowledge( "Strava Upload", "Unsupported Format: " + format );
            return "0";
        }

        // Strava Login first!
        if ( ! strava_login_check(true) ) {
            return "0";
        }

        // Uploads with activity type ride. The response is parsed by the same substring search as
        // strava_upload_status, and the returned value is the upload id used for status polling.
        strava.uploadActivity( track_name, track_file, format, "ride", descript );
        String result = strava.getResult();
        if ( result == null ) {
            acknowledge( "Strava Error", strava.getError() );
            return "0";
        }
        int i1=0, i2=0;
        String key;
        key = "\"id\":";
        i1 = result.indexOf( key );
        String strava_id = "0";
        if ( i1 != -1 ) {
            i1 += key.length();
            i2 = result.indexOf( ",", i1 );
            strava_id = result.substring( i1, i2 );
            strava_id = strava_id.replace( "\"", "" );
            strava_id = strava_id.trim();
        }
        key = "\"error\":";
        String err = "";
        i1 = result.indexOf( key );
        if ( i1 != -1 ) {
            i1 += key.length();
            i2 = result.indexOf( ",", i1 );
            err = result.substring( i1, i2 );
            err = err.replace( "\"", "" );
            err = err.trim();
        }
        key = "\"status\":";
        String status = "";
        i1 = result.indexOf( key );
        if ( i1 != -1 ) {
            i1 += key.length();
            i2 = result.indexOf( ",", i1 );
            status = result.substring( i1, i2 );
            status = status.replace( "\"", "" );
            status = status.trim();
        }

        // Unless the parsed error text is exactly null, the raw response is shown to the user and
        // "0" is returned as failure.
        if ( ! err.equals("null") ) {
            acknowledge( track_name, result );
            return "0";
        }

        return strava_id;
    }


    boolean strava_download( String track_name, File fit_file ) {

        // Strava Login first!
        if ( ! strava_login_check(true) ) {
            return false;
        }

        // strava loading ?
        if ( ! strava_loading_check( "Download" ) ) {
            return false;
        }

        // get strava_id !
        String strava_id = strava_track_id( track_name );
        if ( strava_id == null ) {
            acknowledge( "Strava", "Track " + track_name + " not found." );
            return false;
        }
        // Activities found to carry manual=true are refused with a message before any download is
        // attempted.
        if ( strava_manual( track_name ) ) {
            acknowledge( "Strava", "Manual Activity." );
            return false;
        }
        // Success is judged only by an empty error string from the client after the download into
        // fit_file.
        strava.downloadActivity( strava_id, fit_file );
        if ( ! strava.getError().equals("") ) {
            acknowledge( "Strava Error", strava.getError() );
            return false;
        }

        return true;
    }


    String strava_track_id( String track_name ) {
        // Takes the first entry of strava_name_list that starts with track_name and returns
        // everything after its id= marker. If no entry matches, or the matching entry has no id=,
        // the user is told and null is returned.
        String strava_id = null;
        for ( int i=0; i < strava_name_list.size(); i++ ) {
            String strava_name = strava_name_list.get(i);
            if ( strava_name.startsWith(track_name) ) {
                int i1 = strava_name.indexOf("id=");
                if ( i1 != -1 ) {
                    i1 += 3;
                    strava_id = strava_name.substring( i1 );
                }
                break;
            }
        }
        if ( strava_id == null ) {
            acknowledge( track_name, "Cannot find Strava-Id." );
        }
        return strava_id;
    }


    boolean strava_manual( String track_name ) {
        // Walks strava_name_list until an entry starts with track_name and reports whether the
        // entry held in strava_name contains manual=true. It returns false when the list is empty.
        String strava_name = null;
        for ( int i=0; i < strava_name_list.size(); i++ ) {
            strava_name = strava_name_list.get(i);
            if ( strava_name.startsWith(track_name) ) {
                break;
            }
        }
        if ( strava_name == null ) {
            return false;
        }
        if ( strava_name.indexOf("manual=true") != -1 ) {
            return true;
        }
        return false;
    }


    void strava_delete( String track_name ) {

        // Strava Login first!
        if ( ! strava_login_check(true) ) {
            return;
        }

        // The spinner is shown before the network call. The worker turns it off and reloads the
        // Strava list with refresh flag 2 once deleteActivity returns.
        show_progress_spinner( true );

        String strava_id = strava_track_id( track_name );
        if ( strava_id == null ) {
            return;
        }
        new MyThread() {
            public void run() {
                strava.deleteActivity( strava_id );
                // A null result from the client counts as failure; the dialog is posted through
                // acknowledge because this runs on the worker thread.
                if ( strava.getResult() == null ) {
                    acknowledge( "Strava Delete", "Something went wrong." );
                }
                show_progress_spinner( false );
                refresh_track_list( 2, false );
            }
        }.start();

    }


    void show_toast( String msg ) {
        // The toast is created on the calling thread but shown through handler, so workers can
        // call this helper directly.
        final MyToast toast = new MyToast( context, msg );
        handler.post( new Runnable() {
            public void run() {
                toast.show();
            }
        });
    }



    void show_toast_long( String msg ) {
        // Same as show_toast, but with the longer display duration of MyToast.show_long.
        final MyToast toast = new MyToast( context, msg );
        handler.post( new Runnable() {
            public void run() {
                toast.show_long();
            }
        });
    }


    void dismiss_dialog( final MyDialog dialog ) {
        // Dismissal is posted so worker threads can close dialogs they did not create. Exceptions,
        // for example when the window is already gone, are logged instead of thrown.
        handler.post( new Runnable() {
            public void run() {
                if ( dialog.isShowing() ) {
                    try {
                        dialog.dismiss();
                    } catch ( Exception ex ) {
                        log( "dismiss: " + ex.toString() );
                    }
                }
            }
        });
    }


    void acknowledge( String title, String message ) {
        // The dialog is built immediately but shown through handler, so workers can call this
        // helper. Nothing is shown once the activity is finishing.
        final MyDialog diag = new MyDialog( this, title );
        diag.setMessage( message );
        diag.setPositiveButton( string_ok, null );
        if ( ! isFinishing() ) {
            handler.post( new Runnable()  {
                public void run() {
                    diag.show();
           }} );
        }
    }


    void set_title( String title ) {
        // The first up-arrow character is drawn 1.4 times larger. refresh_title uses it in the
        // ascent figure of the title.
        final Spannable span = new SpannableString( title );
        int i1 = title.indexOf("\u2191");
        if ( i1 != -1 ) {
            RelativeSizeSpan rss = new RelativeSizeSpan( 1.4f );
            span.setSpan( rss, i1, i1+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        handler.post( new Runnable() {
            public void run() {
                title_bar.setText( span );
            }});
    }


    void show_progress_spinner( final boolean onOff ) {
        // Also notifies the adapter, so rows changed by the worker that toggles the spinner are
        // redrawn at the same time.
        handler.post( new Runnable() {
            public void run() {
                track_list_adapter.notifyDataSetChanged();
                if ( onOff ) {
                    progress_spinner.setVisibility( View.VISIBLE );
                } else {
                    progress_spinner.setVisibility( View.INVISIBLE );
                }
            }
        });
    }


    void refresh_title() {
        // The count depends on the view: local and trash count file_list, sTracks counts its
        // server list, and Strava takes the account totals, which also replace the distance and
        // ascent sums.
        int num_trk=0;
        if ( current_dir == track_dir ) {
            num_trk = file_list.size();
        }
        else if ( current_dir == trash_dir ) {
            num_trk = file_list.size();
        }
        else if ( current_dir == server_dir ) {
            num_trk = server_file_list.size();
        }
        else if ( current_dir == strava_dir ) {
            num_trk     = strava_total_trks;
            sum_dist    = strava_total_dist;
            sum_ascent  = strava_total_asc;
        }
        String title;
        // In course_mode only the count appears, as "1  Course" or "N  Courses", with no totals.
        if ( course_mode ) {
            if ( num_trk == 1 ) {
                title = format("%d  ",num_trk) + string_course;
            } else {
                title = format("%d  ",num_trk) + string_courses;
            }
        }
        else {
            // The singular form Track is used only when both sums are zero. With 12 rows, 345.6 km
            // and 4321 m the title reads "12 Tracks" followed by 346 km and 4321 ↑m, each with its
            // own padding.
            if ( sum_dist == 0  && sum_ascent == 0 ) {
                title = "" + format( "%d Track", num_trk );
                if ( num_trk != 1 ) {
                    title += "s";
                }
            } else {
                title = "" + format( "%d Tracks", num_trk );
            }
            if ( sum_dist > 0 ) {
                title += format( "  %6.0f km", sum_dist );
            }
            if ( sum_ascent > 0 ) {
                title += format( "  %7.0f \u2191m", sum_ascent );
            }
        }
        // In the three list views each row index is checked against track_status. The sizes are
        // logged first, and assertion throws if file_list is longer than the status array.
        if ( current_dir == track_dir || current_dir == server_dir || current_dir == strava_dir ) {
            if ( file_list.size() != track_status.length ) {
                log( "file_list: size  = " + file_list.size() );
                log( "track_status: sz = " + track_status.length );
            }
            for ( int i=0; i < file_list.size(); i++ ) {
                assertion( i < track_status.length, "i < track_status.length" );
                int status = track_status[i];
            }
        }
        set_title( title );
    }


    void move_file_to_dir( File src_file, File dst_dir ) {
        // The file keeps its name in the destination folder; a file of the same name already there
        // is not looked for.
        File dst_file = new File( dst_dir, src_file.getName() );
        src_file.renameTo( dst_file );
    }


    void move_file( File src_file, File dst_dir, String dst_name ) {
        // Like move_file_to_dir, but the target takes dst_name instead of the source file's name.
        File dst_file = new File( dst_dir, dst_name );
        src_file.renameTo( dst_file );
    }


    void import_fit( final File fit_file, final File trk_file, final ProgressBar progress ) {
        // Converts a FIT file into a .trk by overriding FitReader callbacks, recomputing
        // cumulative distance and ascent from the locations.
        log( "import_fit" );
        log( "fit_file = " + fit_file.getPath() );
        log( "trk_file = " + trk_file.getPath() );
        log( "" );
        // The progress bar's maximum is the FIT file size in whole KB, and handle_trackpoint
        // advances it by 0.025 per record.
        final int kb = (int) ( fileSize( fit_file ) / 1024 );
        progress.setMax( kb );
        progress.setProgress( 0 );

        FitReader reader = new FitReader( fit_file.getPath() ) {
            TrkWriter trk_writer;     // output file
            final double ascent_eps = 3.0;
            double total_dist        = 0.0;
            double total_ascent      = 0.0;
            double ascent_last_alt   = 0.0;
            Location last_loc        = null;
            float last_kb            = 0.0f;

            public void handle_track_begin( int index, String time_string ) {
                //  start output

                trk_writer = new TrkWriter( trk_file );
                // The track header gets the first 10 characters of the FIT start time, the device
                // model and the first label of track_labels1, the text before its first @.
                String device_info = Build.MODEL;
                String track_info = track_labels1;
                int i1 = track_info.indexOf( "@" );
                if ( i1 != -1 ) {
                    track_info = track_info.substring( 0, i1 );
                }
                trk_writer.begin_track( time_string.substring( 0, 10 ), device_info, track_info );
            }

            public void handle_trackpoint( int index, Location loc, double dist, int hr, int cad ) {
                if ( progress != null  ) {
                    // A bar update is posted only when the value has grown by more than 1, so a
                    // long track posts about one update per 40 records instead of one per record.
                    float kb = 0.025f * index;
                    if ( kb > last_kb + 1.0f ) {
                        final float f = kb;
                        handler.post( new Runnable() {
                            public void run() {
                                progress.setProgress( (int) f );
                            }
                        });
                        last_kb = kb;
                    }
                }
                // check for null-locations:
                if ( loc == null ) {
                    // Records without a position are skipped until the first real location. After
                    // that they repeat the last location, adding zero distance.
                    if ( last_loc == null ) {
                        return;
                    }
                    // assume no movement:
                    loc = new Location( last_loc );
                }
                double alt =  loc.getAltitude();
                if ( last_loc == null ) {
                    ascent_last_alt = alt;
                }
                else {
                    // Ascent counts only once the altitude has moved more than 3 m from the last
                    // reference. For altitudes 100, 102, 104, 105 the reference stays at 100 until
                    // 104, which adds 4 and becomes the new reference; 105 then adds nothing.
                    total_dist += loc.distanceTo( last_loc );
                    double altdiff = alt - ascent_last_alt;
                    if ( Math.abs(altdiff) > ascent_eps ) {
                        if ( altdiff > 0 ) {
                            total_ascent += altdiff;
                        }
                        ascent_last_alt = alt;
                    }
                }
                TrackPoint trk_point = new TrackPoint( 0, loc, total_dist, total_ascent, hr, cad, 0 , 0 );
                trk_writer.add_point( trk_point );
                last_loc = loc;
            }

            public void handle_lap( int index ) {
                // A lap record before the track has begun is ignored because no writer exists yet.
                if ( trk_writer != null ) {
                    trk_writer.add_lap();
                }
            }

            public void handle_track_end() {
                // finish output:
                handler.post( new Runnable() {
                    public void run() {
                        progress.setProgress( kb );
                    }
                });
                // A finish_track result of 0 makes the importer delete the output file, so no
                // empty track is left in tmp.
                if ( trk_writer.finish_track() == 0 ) {
                    log( "trk_writer.finish_track == 0" );
                    trk_file.delete();
                }
            }
        };
        reader.read();

        // check error:
        String error = reader.get_error();
        // On a reader error the message is shown and no info line is created. The caller still
        // opens the edit dialog on whatever file exists.
        if ( error != null ) {
            acknowledge( "FIT Error", error );
            return;
        }
        TrkReader trk_reader = new TrkReader( trk_file );
        // createInfoLine writes the summary line that track_line, track_data_dialog and
        // track_edit_dialog read back later.
        trk_reader.createInfoLine();
    }


    public void import_fit_dialog( final File fit_file ) {
        // progress bar:
        String fit_name = fit_file.getName();
        // The FIT file name without .fit becomes the import name, and track_edit_dialog offers it
        // as the new track's name.
        final String trk_name = fit_name.replace( ".fit", "" );
        int pixel = DipToPixels(1);

        final MyDialog dialog = new MyDialog( TrackListActivity.this, "FIT Import" );
        dialog.setMessage( fit_name );
        final ProgressBar progress = dialog.newProgressBar();

        LinearLayout mll = new LinearLayout(TrackListActivity.this);
        mll.setOrientation(LinearLayout.VERTICAL);
        // Paddings are computed in pixels from DipToPixels(1), so the layout keeps its proportions
        // across screen densities.
        mll.setPadding( 10*pixel, 5*pixel, 10*pixel, 20*pixel );
        mll.addView( progress );
        dialog.setView( mll );
        dialog.show();

        new MyThread() {
            public void run() {
                // Every import goes to the same tmp/fit_import.trk. The edit dialog later renames
                // it into track_dir on confirm or deletes it on cancel, so only one import at a
                // time can be pending.
                final File trk_file = new File( tmp_dir, "fit_import.trk" );
                import_fit( fit_file, trk_file, progress );
                // The short pause keeps the full bar visible before the dialog closes; the editor
                // is then opened through handler because dialogs need the UI thread.
                sleep( 500 );
                dialog.dismiss();

                handler.post(new Runnable() {
                    public void run() {
                        track_edit_dialog( trk_file, trk_name );
                    }
                });

           }
        }.start();
    }


    void import_gpx( final File gpx_file, final File trk_file, final ProgressBar progress  ) {
        // Reads the GPX file twice: the first pass only counts points and gets a generic track
        // name, which sizes the progress bar and names the track header.
        log( "import_gpx: file = " + gpx_file.getName() );

        GpxReader reader1 = new GpxReader( gpx_file ) {
            public void write_log( String msg ) {
                log( msg );
            }
        };
        reader1.read();
        final int num_points = reader1.number_of_points();
        final String cname = reader1.generic_track_name();

        progress.setMax( num_points );
        progress.setProgress( 0 );

        final TrkWriter trk_writer1 = new TrkWriter( trk_file );

        String device_info = Build.MODEL;
        String track_info = cname;
        trk_writer1.begin_track( track_info, device_info );

        GpxReader reader2 = new GpxReader( gpx_file ) {
            // The GPX pass uses a 2 m threshold for ascent, tighter than the 3 m of the FIT
            // import, with the same reference-altitude method.
            final double ascent_eps = 2.0;
            double total_dist        = 0.0;
            double total_ascent      = 0.0;
            double ascent_last_alt   = 0.0;
            Location last_loc        = null;
            int    count             = 0;

            public void write_log( String msg ) {
                log( msg );
            }

            public boolean point_handler( int index, final Location loc, int hr, int cad ) {
                count += 1;
                // Unlike the FIT import, a progress update is posted for every point.
                if ( progress != null  ) {
                    handler.post( new Runnable() {
                        public void run() {
                            progress.setProgress( count );
                        }
                   });
                }
                if ( last_loc != null ) {
                    total_dist += loc.distanceTo( last_loc );
                }
                double alt = loc.getAltitude();
                if ( last_loc == null ) {
                    ascent_last_alt = alt;
                }
                else {
                    double altdiff = alt - ascent_last_alt;
                    if ( Math.abs(altdiff) > ascent_eps ) {
                        if ( altdiff > 0 ) {
                            total_ascent += altdiff;
                        }
                        ascent_last_alt = alt;
                    }
                }
                TrackPoint trk_point = new TrackPoint( 0, loc, total_dist, total_ascent, hr, cad, 0 , 0 );
                trk_writer1.add_point( trk_point );
                last_loc = loc;
                // Returning false stops the reader, which is how gpx_importing_canceled aborts a
                // long import between points.
                return ! gpx_importing_canceled;
            }

            public void track_handler() {
                log( "import_gpx: " + count + " points." );
                handler.post( new Runnable() {
                    public void run() {
                        progress.setProgress( num_points );
                    }
                });

            }
        };
        reader2.read();
        // A cancelled import or an empty written track deletes the output file, so no half-written
        // .trk remains.
        if ( gpx_importing_canceled || trk_writer1.finish_track() == 0  ) {
            trk_file.delete();
        }

        // create info:
        else {
            TrkReader trk_reader = new TrkReader( trk_file ) {
                public void file_error( String time_string, String error_message ) {
                    log( error_message );
                }
            };
            trk_reader.createInfoLine();
        }
    }


    public void import_gpx_dialog( final File gpx_file ) {
        // progress bar:
        String gpx_name = gpx_file.getName();
        // Only the .gpx suffix is stripped for the proposed name; the converted track shares the
        // tmp file name used by FIT imports.
        final String trk_name = gpx_name.replace(".gpx","");
        int pixel = DipToPixels(1);
        final MyDialog dialog = new MyDialog( TrackListActivity.this, "GPX Import" );
        dialog.setMessage( gpx_name );
        final ProgressBar progress = dialog.newProgressBar();

        LinearLayout mll = new LinearLayout(TrackListActivity.this);
        mll.setOrientation(LinearLayout.VERTICAL);
        mll.setPadding( 10*pixel, 5*pixel, 10*pixel, 20*pixel );
        mll.addView( progress );
        dialog.setView( mll );
        dialog.show();

        new MyThread() {
            public void run() {
                // The same temporary file as the FIT import, handed to track_edit_dialog as an
                // import, which renames or deletes it.
                final File trk_file = new File( tmp_dir, "fit_import.trk" );
                import_gpx( gpx_file, trk_file, progress );
                sleep( 500 );
                dialog.dismiss();

                // edit track
                handler.post(new Runnable() {
                    public void run() {
                        track_edit_dialog( trk_file, trk_name );
                    }
                });

            }
        }.start();
    }


    void export_gpx( File trk_file, File gpx_file, MyProgressDialog progress, final String final_msg ) {

        // progress bar:
        log( "export_gpx: " + trk_file.getName() );
        // The GPX track name is the .trk file name without its suffix.
        String track_name = trk_file.getName();
        track_name = track_name.replace( ".trk", "" );
        TrkReader reader = new TrkReader( trk_file ) {
            public void file_error( String time_string, String error_message ) {
                log( error_message );
            }
        };
        // A first reader only counts points to set the progress maximum; the second reader below
        // streams them into the GPX writer.
        final int num_points = reader.number_of_points();
        if ( progress != null ) {
            final MyProgressDialog dialog = progress;
            handler.post( new Runnable() {
                public void run() {
                    dialog.setMax( num_points );
                }
            });
        }

        // The whole track is written as one lap: begin_lap here, finish_lap when the reader
        // reports the track end.
        final GpxWriter gpx_writer = new GpxWriter( gpx_file );
        gpx_writer.begin_track( track_name );
        gpx_writer.begin_lap();

        TrkReader reader2 = new TrkReader( trk_file ) {
            int count = 0;
            int last_count = 0;
            public void file_error( String time_string, String error_message ) {
                log( error_message );
            }
            public boolean handle_trackpoint( int index,
                       Location loc, double distance_from_last,
                       double cumulative_distance, double cumulative_ascent, int hr,
                       int cad, int velo, int force ) {
                count += 1;
                // The bar is updated every 100 points to limit the number of posts to the UI
                // thread.
                if ( progress != null & count % 100 == 0 ) {
                    last_count = count;
                    handler.post( new Runnable() {
                        public void run() {
                            progress.setProgress( count );
                        }
                    });
                }
                double lon = loc.getLongitude();
                double lat = loc.getLatitude();
                double alt = loc.getAltitude();
                long time  = loc.getTime();
                // Each point carries time, position, altitude, cumulative distance, heart rate and
                // cadence; the other .trk fields are not passed to the GPX writer.
                gpx_writer.add_point( time, lon, lat, alt, cumulative_distance, hr, cad );
                return true;
            }
            public void handle_track_end() {
                log( "import_gpx: " + count + " points." );
                gpx_writer.finish_lap();
                gpx_writer.finish_track();
                if ( progress != null ) {
                    handler.post( new Runnable() {
                        public void run() {
                            progress.setProgress( num_points );
                        }
                    });
                }
            }
        };
        reader2.read();
        if ( progress != null ) {
            final MyProgressDialog dialog = progress;
            handler.post( new Runnable() {
                public void run() {
                    dialog.setProgress( num_points );
                    // With a final_msg the bar is emptied and its number text cleared, so a
                    // following phase, such as the Strava status polling, starts from a blank bar
                    // under the new message.
                    if ( final_msg != null ) {
                        dialog.setProgressNumberFormat( "" );
                        dialog.setMessage( final_msg );
                        dialog.setProgress( 0 );
                    }
                }
            });
        }
    }


    void export_fit( File trk_file, File fit_file, MyProgressDialog progress, String final_msg ) {

        // A single track is wrapped in a one-element list so both cases share the multi-track
        // writer.
        log( "export_fit: " + trk_file.getName().replace( ".trk", "" ) );
        ArrayList<File> trklist = new ArrayList<File>();
        trklist.add( trk_file );
        export_fit( trklist, fit_file, progress, final_msg );
    }


// FIT
	void export_fit(final ArrayList<File>condition, File fit, final MyProgressDialog progress, final String final_msg) {
// The point counts of all tracks are summed first, so one progress maximum covers the whole batch
// and counter can advance across track boundaries.
log("export_fit: tracks = " + condition.size());
		int num_points = 0;
		for (int i = 0; i < condition.size(); i++ ) {
			File file = condition.get(i);
			num_points += new TrkReader(file).number_of_points();
		}
		final int num_points2 = num_points;

		final FitWriter fit_writer = new FitWriter(fit);
		counter = 0;

		if (progress != null) {
			handler.post(new Runnable() {
				public void run() { progress.setMax(num_points2); }
			});
		}
		for (int i = 0; i < condition.size(); i++ ) {
			File file = condition.get(i);
			// Each .trk file becomes its own track in the same FIT file, named after the file
			// without .trk.
			fit_writer.begin_track(file.getName().replace(".trk", ""));
			new TrkReader(file) {
				int count = 0;
				public void file_error(String path, String msg){
					TrackListActivity.this.log(msg);
				}
				// Pauses become FIT break records at the reported time, and laps become lap
				// records, keeping the .trk segment structure.
				public void handle_break(int h, long time){
					fit_writer.add_break(time);
				}
				public boolean handle_trackpoint(int skipCount, Location location, double distance_in_Track, double distance, double altitude2, 
					int heartbeat, int cadence, int power, int temperature){		
					count++;
					counter++;
					// Progress is posted every 100 points of the running total across all tracks,
					// not per track.
					if ((progress != null) && ((counter % 100) == 0)) {
						handler.post(new Runnable() {
							public void run() { progress.setProgress(counter); }
						});
					}					
					long time = location.getTime();
					double lon = location.getLongitude();
					double lat = location.getLatitude();
					double altitude = location.getAltitude();
					// Values are narrowed to float and int for the FIT writer; the parameter names
					// of this callback are used as they stand.
					fit_writer.add_point(time, lon, lat, (float) altitude, (float) distance_in_Track, (float) distance, (int) altitude2, 
						heartbeat, cadence, power, temperature);
					return true;
				}
				public void handle_lap(int h){
					fit_writer.add_lap();
				}
				public void handle_track_end(){
					TrackListActivity.this.log("export_fit: " + count + " points.");
					fit_writer.finish_track();
				}
			}.read();
		}
		// The writer is closed only after the last track, since every track shares one output
		// file.
		fit_writer.close();
		if (progress != null) {
			handler.post(new Runnable() {
				public void run() {
					progress.setProgress(num_points2);
					if (final_msg != null) {
						progress.setProgressNumberFormat("");
						progress.setMessage(final_msg);
						progress.setProgress(0);
					}
				}
			});
		}
	}


/**
 * Order matters throughout onCreate: intent extras and preferences must be read before the UI is
 * configured, the folders derived from track_dir must exist before stracks_client and set_current
 * use them, and the first refresh or upload starts only once the lists and the adapter exist.
 */
@Override 
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finished = false;
    pkg_name = getPackageName();
    setContentView(R.layout.track_list);
    // On API level 35 and above, the base class's adjustLayout is applied to main_layout with a
    // dark colour.
    if(Build.VERSION.SDK_INT >= 35) adjustLayout(R.id.main_layout, 0xFF222222);
    list_view = (ListView)findViewById(R.id.list);
    cover_black = (View)findViewById(R.id.cover_black);
    // The black cover stays hidden unless the caller asked for an upload with EXTRA_UPLOAD_MASK,
    // in which case it is shown further down.
    cover_black.setVisibility(View.GONE);
    int version_code = PackageCompat.getVersionCode(this);
    // For example, version code 1234 gives 1.234, which sTracksClient receives as the app version.
    stracks_version = (float)version_code * 0.001f;
    activity = this;
    context = this;
    // Created here on the main thread, so its posts run on the UI thread; every helper that
    // touches views from workers depends on it.
    handler = new Handler();
    font_scale = getResources().getConfiguration().fontScale;
    display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    display_width = size.x;
    display_height = size.y;
    // Rounded pixels per dp: 2.625 at 420 dpi becomes 3.
    dip = (int)(context.getResources().getDisplayMetrics().densityDpi/160f + 0.5f);
    try {
        // getPackageInfo throws when the package is absent, which the catch turns into
        // garmin_connect_installed = false.
        getPackageManager().getPackageInfo(garmin_connect_pkg, 0);
        garmin_connect_installed = true;
    }
    catch(Exception e) {garmin_connect_installed = false;}
    Intent caller_intent = getIntent();
    // Extras are read with literal keys equal to the EXTRA_* values. Each one is optional and
    // keeps the field's default when absent.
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
    // Stored tokens and their expiry are handed to the Strava client before any Strava call, so a
    // saved login works without logging in again.
    strava.setAccessToken(strava_access_token);
    strava_refresh_token = config.getString("strava_refresh_token", "");
    strava.setRefreshToken(strava_refresh_token);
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
    // track_dir must be supplied: its name and parent are used further down without a null check
    // to derive every other folder.
    if(caller_intent.hasExtra("extra_track_folder"))
        track_dir = new File(caller_intent.getStringExtra("extra_track_folder"));
    if(caller_intent.hasExtra("extra_selected_track")) {
        String selected_track = caller_intent.getStringExtra("extra_selected_track");
        // The selected track is resolved in track_dir and gets status 4 on the next refresh, which
        // TrackListAdapter draws in tracks_new_clr.
        new_file = new File(track_dir, selected_track);
    }
    if(caller_intent.hasExtra("extra_current_track"))
        current_track = caller_intent.getStringExtra("extra_current_track");
    else current_track = "";
    upload_file = null;    
    if(caller_intent.hasExtra("extra_file_path")) {
        upload_path = caller_intent.getStringExtra("extra_file_path");
        File f = new File(upload_path);
        // upload_file is set only for an existing regular file; otherwise the upload branch later
        // in onCreate is skipped and the normal refresh runs.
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
    if(caller_intent.hasExtra("extra_upload_mask")) {
        upload_mask = caller_intent.getIntExtra("extra_upload_mask", 0);
        cover_black.setVisibility(View.VISIBLE);
    }
    // In course_mode the Strava credentials are blanked only in memory, so the Strava tab, upload
    // option and sync stay hidden without touching the stored login.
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
        // When Google Fit reports a duplicate session, the user can remove the existing session.
        // The dialog is shown through handler, and the method returns true.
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
    // Only file names are compared, ignoring case. For date-formatted names, ascending order is
    // oldest first and the inverse is newest first.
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
    // Text size follows the shorter screen side, so the header has the same size in portrait and
    // landscape: 1080 px gives about 56.8 px.
    float width = (float)display_width;
    if(width > display_height) width = (float)display_height;
    header_line = (TextView)findViewById(R.id.header_line);
    header_line.setTextSize(TypedValue.COMPLEX_UNIT_PX, width/19f); 
    // The header labels are padded with spaces to sit above the columns that track_line produces;
    // course_mode later replaces Date and Start by Name and blanks.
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
    // The sTracks and Strava tabs are hidden entirely when no account is set up, so only Local and
    // Trash remain.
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
            // While a background refresh runs, every touch is swallowed without action.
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
            // Actions fire on ACTION_DOWN. Header tabs and views with empty text get no flash,
            // while footers and the help title turn highlighted for 750 ms and then go back to
            // fixed colours.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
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
                // 0 opens the help page at a quarter of the screen width, 1 to 4 switch views with
                // a refresh, and 5 to 7 run the footer action that matches the current view's
                // footer labels.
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
                        // Footer 1 shows Sync in the three list views and is hidden in Trash,
                        // where this branch would restore the folder.
                        if(current_dir == track_dir || current_dir == server_dir || current_dir == strava_dir)
                            sync_dialog();
                        else restore_directory_dialog(current_dir);
                        break;
                    // Footer 2 filters the local and trash folders, and in the server views
                    // reloads their list: refresh flag 1 for sTracks, 2 for Strava.
                    case 6:
                        if(current_dir != server_dir && current_dir != strava_dir)
                            filter_directory_dialog(current_dir);
                        else if(current_dir == server_dir)
                            refresh_track_list(1, false);
                        else if(current_dir == strava_dir)
                            refresh_track_list(2, false);
                        break;
                    // Footer 3 reads Empty Trash in the trash view and Exit elsewhere, matching
                    // the texts set by set_current.
                    case 7:
                        if(current_dir == trash_dir) delete_directory_dialog(current_dir);
                        else                         finish();
                        break;                    
                }
            }
            // Returning true consumes every touch event, so these views never receive click
            // callbacks.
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
    // The lists must exist before the adapter, which keeps a reference to file_list itself.
    file_list = new ArrayList<File>();
    name_list = new ArrayList<String>();
    server_file_list = new ArrayList<File>();
    server_name_list = new ArrayList<String>();
    strava_file_list = new ArrayList<File>();
    strava_name_list = new ArrayList<String>();
    track_list_adapter = new TrackListAdapter(this, file_list);
    list_view.setAdapter(track_list_adapter);
    if(!show_help) {title_help.setVisibility(View.GONE);}
    MyDialog.setStyle(dialog_style);
    MyDialog.setGlobalTitleButtonLeft(R.drawable.crankset48a);
    // Courses, gpx, export, log and tmp are siblings of track_dir under its parent folder, so they
    // are shared by the track and course lists.
    stracks_dir = track_dir.getParentFile();
    course_dir = new File(stracks_dir, "Courses");
    gpx_dir = new File(stracks_dir, "gpx");
    export_dir = new File(stracks_dir, "export");
    log_dir = new File(stracks_dir, "log");
    tmp_dir = new File(stracks_dir, "tmp");
    strava.setTmpDir(tmp_dir);
    File log_file = new File(log_dir, "tracklist_log.txt");
    // The log file is overwritten on each start. If it cannot be opened, log_writer stays null and
    // logging goes only to Logcat.
    try {log_writer = new BufferedWriter(new FileWriter(log_file, false));} catch(Exception ex) {}
    log("TrackListActivity");
    log("");
    log("stracks_user = " + stracks_user);
    log("strava_user  = " + strava_user);
    // Only whether a token is present is logged, never its value.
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
    // German swaps whole menu arrays and strings; every other language value keeps the English
    // defaults.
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
    if(course_mode) {
        // Course rows start with a name instead of date and time, so the header's first columns
        // are relabelled to match.
        header_1 = header_line.getText().toString();
        header_1 = header_1.replace("Datum", "Name ");
        header_1 = header_1.replace("Date ", "Name ");
        header_1 = header_1.replace("Start", "     "); 
        header_line.setText(header_1);
    }
    // Appends Playback as the last track menu entry, index 7, which handle_context_menu_selection
    // answers by returning the file with EXTRA_PLAY.
    if(sTracksRoot.developer_mode) {
        int n = track_file_menu_items.length;
        String[] items = new String[n + 1];
        for(int i = 0; i < n; i++) items[i] = track_file_menu_items[i];
        items[n] = "Playback";
        track_file_menu_items = items;
    }
    // Trash, Strava and Server sit inside track_dir. refresh_track_list0 skips directories when it
    // lists track_dir, so they never appear as tracks.
    trash_dir    = new File(track_dir, "Trash");
    strava_dir   = new File(track_dir, "Strava");
    server_dir   = new File(track_dir, "Server"); 
    stracks_client = new sTracksClient(this, null, stracks_version) {
        // Client log lines go to this activity's log, and its messages appear in an "sTracks
        // Login" dialog.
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
    // No refresh here, because the branch below starts either an upload or the first full refresh.
    set_current(track_dir, false);
    if(upload_file != null) {
        // The upload flows replace the initial refresh. The plain case loads both server lists
        // with flags 1 and 2 combined as 3, then runs the detailed pass.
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
                // Only the local view is updated, and row 0 is assumed to be the recording, since
                // local tracks are sorted newest first.
                if(current_dir != track_dir) return;
                if(file_list.size() <= 0) return;
                File file = file_list.get(0);
                // details is forced off for the current track inside track_line, so row 0 shows
                // its growing size in KB.
                final String track_name = track_line(file, false);
                name_list.set(0, track_name);
                handler.post(new Runnable() {
                    @Override public void run() {
                        track_list_adapter.notifyDataSetChanged(); 
                    }
                });
            }
        };
        timer = new Timer();
        // The first update comes after 5 s, then one every second. This timer is cancelled in onDestroy.
        timer.schedule(update_task, 5000, 1000);
     }
    list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        // A short tap and a long press both open the same row menu.
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            File file = (File)list_view.getItemAtPosition(pos);
            context_menu_dialog(file, pos);
        }
    });
    list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override 
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
            File file = (File)list_view.getItemAtPosition(pos);
            context_menu_dialog(file, pos); 
            return true;
        }
    }); 
    // An import requested by the caller starts right after the list setup; only .fit and .gpx are
    // handled here.
    if(import_file != null) {
        if(import_file.getName().endsWith(".fit")) import_fit_dialog(import_file);
        if(import_file.getName().endsWith(".gpx")) import_gpx_dialog(import_file);
    }
}

// END onCreate()


    @Override
    protected void onResume()
    {
        // Only logs the resume; no list refresh happens here.
        log("onResume");

        super.onResume();
    }


    @Override
    public void onDestroy()
    {
        log("onDestroy");

        // Pending posts are removed so no queued refresh, toast or dialog runs against the
        // destroyed activity.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        if (timer != null)
            timer.cancel();

        try {
            if (log_writer != null)
                log_writer.close();
        } catch (Exception ex) {
        }

        // finished catches refreshes that worker threads post after this point, since
        // refresh_track_list0 checks it first.
        finished = true;
        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration config)
    {
        // Configuration changes are passed straight to the base class.
        super.onConfigurationChanged(config);
    }


    void set_current(File new_dir, boolean refresh)
    {
        // The view is switched before the login check. Server views without a login show the login
        // dialog and return without restyling or refreshing.
        current_dir = new_dir;

        if (current_dir == server_dir && !stracks_login_check(true))
            return;

        if (current_dir == strava_dir && !strava_login_check(true))
            return;

        // Tab and footer styling is posted so this method can also be called off the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                header1.setBackgroundColor(back_clr);
                header2.setBackgroundColor(back_clr);
                header3.setBackgroundColor(back_clr);
                header4.setBackgroundColor(back_clr);

                if (new_dir == track_dir) {
                    header1.setBackgroundColor(Color.BLACK);
                    footer1.setText(string_sync);
                    footer2.setText(string_filter);
                    footer3.setText("Exit");
                    footer1.setVisibility(View.VISIBLE);
                    footer2.setVisibility(View.VISIBLE);
                    footer3.setVisibility(View.VISIBLE);
                }

                if (new_dir == server_dir) {
                    header2.setBackgroundColor(Color.BLACK);
                    footer1.setText(string_sync);
                    footer2.setText(string_refresh);
                    footer3.setText("Exit");
                    footer1.setVisibility(View.VISIBLE);
                    footer2.setVisibility(View.VISIBLE);
                    footer3.setVisibility(View.VISIBLE);
                }

                if (new_dir == strava_dir) {
                    header3.setBackgroundColor(Color.BLACK);
                    footer1.setText(string_sync);
                    footer2.setText(string_refresh);
                    footer3.setText("Exit");
                    footer1.setVisibility(View.VISIBLE);
                    footer2.setVisibility(View.VISIBLE);
                    footer3.setVisibility(View.VISIBLE);
                }

                // The trash view keeps only footer 3, relabelled Empty Trash; the touch listener
                // then runs delete_directory_dialog.
                if (new_dir == trash_dir) {
                    header4.setBackgroundColor(Color.BLACK);
                    footer1.setVisibility(View.GONE);
                    footer2.setVisibility(View.GONE);
                    footer3.setVisibility(View.VISIBLE);
                    footer3.setText(string_empty_trash);
                }
            }
        });

        // Flag 0 refreshes from the already loaded server lists without fetching them again.
        if (refresh)
            refresh_track_list(0, false);
    }



    protected void restore_directory(File dir)
    {
        // A null listing, such as a missing folder, or an empty folder returns at once.
        File list[] = dir.listFiles();
        if (list == null || list.length == 0)
            return;

        for (File file : list) {
            // Hidden files and subfolders stay where they are; every other file goes back to
            // track_dir under its own name.
            if (file.isFile() && !file.isHidden())
                move_file_to_dir(file, track_dir);
        }
    }


    void stracks_track_list()
    {
        // Runs on refresh_track_list0's worker thread. Without a complete login it returns
        // silently, leaving the previous server lists untouched.
        if (!stracks_login_check(false))
            return;

        server_file_list.clear();
        server_name_list.clear();

        // The title shows the host, then the transfer size in KB, then percent. For example, 512
        // of 2048 bytes gives (int)(25 + 0.5), that is 25 %.
        String title = host + " ";
        set_title(title);

        LedaSocket socket = new LedaSocket() {
            @Override
            public void progress_init(int max)
            {
                TrackListActivity.this.set_title(title + TrackListActivity.this.format("  %d kb", max/1000));
            }

            @Override
            public void progress(int amount, int max)
            {
                int percent = (int)(100f*amount/max + 0.5);
                TrackListActivity.this.set_title(title + TrackListActivity.this.format("  %d %%", percent));
            }
        };

        stracks_client.set_socket(socket);

        // A failed connection is only logged and leaves the lists empty, because they were already
        // cleared above.
        if (stracks_client.connect() != 0) {
            log(stracks_client.get_error());
        }
        else {
            ArrayList<String> list;

            if (course_mode)
                list = stracks_client.get_course_list(true);
            else
                list = stracks_client.get_track_list(true);

            for (int count = 0; count < list.size(); count++) {
                String line = list.get(count);
                String name;

                // Course lines keep the text after the first space for display, while the name
                // before it, cut to 16 characters, becomes the File name.
                if (course_mode) {
                    int idx = line.indexOf(" ");
                    if (idx != -1)
                        name = line.substring(0, idx);
                    else
                        name = line;

                    line = (name.length() > 16 ? name.substring(0, 16) : name)
                            + (idx != -1 ? line.substring(idx) : "");
                }
                else {
                    // Track lines map to the local file name form: a line beginning dddd-dd-dd
                    // dd:dd becomes the name dddd-dd-dd-dd-dd, which substring_equal can match
                    // against the local dddd-dd-dd-dd-dd.trk.
                    name = line.length() > 16 ? line.substring(0, 16) : line;
                    name = name.replaceAll(":", "-");
                    name = name.replaceAll(" ", "-");
                }
                name = name.trim();

                File file = new File(server_dir, name);
                server_file_list.add(file);
                server_name_list.add(line);
            }
        }

        // Only course lists are sorted here, both lists with the same order, so names and files
        // stay at matching indexes.
        if (course_mode) {
            Collections.sort(server_file_list, file_cmp);
            Collections.sort(server_name_list, name_cmp);
        }
    }


    void refresh_track_list0(final int update_server_list, boolean scan_files)
    {
        // Runs on the UI thread via refresh_track_list. Posts queued by workers after onDestroy
        // stop here.
        if (finished) {
            log("refresh_track_list: Activity finished.");
            return;
        }

        file_list.clear();

        sum_dist = 0;
        sum_ascent = 0;

        // The detailed second pass of the local view keeps name_list and overwrites its lines by
        // index; every other call rebuilds it from empty.
        if (current_dir != track_dir || !scan_files)
            name_list.clear();

        if (current_dir == trash_dir) {
            // Trash rows are plain listings: ascending for courses, newest first for tracks. Every
            // row gets status 1, which the adapter ignores in this view.
            File list[] = current_dir.listFiles();

            if (course_mode)
                Arrays.sort(list, file_cmp);
            else
                Arrays.sort(list, file_cmp_inv);

            track_status = new int[list.length];

            int count = 0;
            for (File file : list) {
                if (file.isHidden() || file.isDirectory())
                    continue;

                file_list.add(file);
                name_list.add(track_line(file, true));

                track_status[count++] = 1;
            }

            track_list_adapter.notifyDataSetChanged();
            refresh_title();
            return;
        }

        ArrayList<File> track_list = new ArrayList<File>();

        File list[] = track_dir.listFiles();
        // Local files are always collected newest first and then merged and resorted below.
        Arrays.sort(list, file_cmp_inv);

        for (File file : list) {
            if (file.isHidden() || file.isDirectory())
                continue;

            track_list.add(file);

            // The free version lists at most tracks_num_limit local tracks and shows a toast when
            // the limit is reached.
            if (!sTracksRoot.full_version && track_list.size() >= tracks_num_limit) {
                show_toast_long("Max Track Number: " + tracks_num_limit);
                break;
            }
        }

        int track_count = track_list.size();

        // track_status is sized for the rows that will be shown: local files, or the entries of
        // the server list being viewed.
        if (current_dir == server_dir)
            track_count = server_file_list.size();
        if (current_dir == strava_dir)
            track_count = strava_file_list.size();

        track_status = new int[track_count];

        // Every slot starts at 5, the unknown state, until the loop below assigns it.
        for (int count = 0; count < track_count; count++)
            track_status[count] = 5;

        // In the local view each server entry is added as a placeholder file ending in .stracks or
        // .strava. After the shared sort a local X.trk lands next to its twins, so syncing can be
        // detected by looking only at neighbours.
        if (current_dir == track_dir) {
            for (int count = 0; count < server_file_list.size(); count++) {
                String name = server_file_list.get(count).getName();
                File file = new File(server_dir, name + ".stracks");
                track_list.add(file);
            }

            for (int count = 0; count < strava_file_list.size(); count++) {
                String name = strava_file_list.get(count).getName();
                File file = new File(strava_dir, name + ".strava");
                track_list.add(file);
            }
        }

        if (current_dir == server_dir)
            track_list.addAll(server_file_list);

        if (current_dir == strava_dir)
            track_list.addAll(strava_file_list);

        // After sorting, track files and placeholders are interleaved. Descending order puts X.trk
        // before X.strava before X.stracks, since t is after s and v after c.
        if (course_mode)
            Collections.sort(track_list, file_cmp);
        else
            Collections.sort(track_list, file_cmp_inv);

        int count = 0;
        // slot indexes the merged, sorted list, while count indexes the rows actually shown,
        // including track_status and name_list.
        for (int slot = 0; slot < track_list.size(); slot++) {
            File file = track_list.get(slot);
            String name = file.getName();

            // The local view shows only .trk files, and the server views show only entries without
            // .trk, the local files serving just as neighbours for comparison.
            if (current_dir == track_dir) {
                if (!name.endsWith(".trk"))
                    continue;
            }
            else {
                if (name.endsWith(".trk"))
                    continue;
            }

            file_list.add(file);

            String text;

            if (current_dir == track_dir) {
                text = track_line(file, scan_files);

                if (scan_files) {
                    // If the list grew since the quick pass, extra rows in the detailed pass are
                    // only logged, so they are not shown until the next full refresh.
                    if (count >= name_list.size())
                        log("TRACKLIST: count = " + count);
                    else
                        name_list.set(count, text);
                }
                else
                    name_list.add(text);
            }
            else if (current_dir == server_dir) {
                // Server rows read their display text by row index from the parallel name list of
                // that view.
                text = server_name_list.get(count);
                name_list.add(text);
            }
            else {
                text = strava_name_list.get(count);
                name_list.add(text);
            }

            if (!course_mode) {
                // Detailed lines split into date, time, distance, km, h:mm, h, ascent and m.
                // Tokens 2 and 6 are therefore distance and ascent, and rows that do not parse are
                // skipped.
                String tokens[] = text.split("\\s+");

                try {
                    sum_dist += Float.parseFloat(tokens[2]);
                    sum_ascent += Float.parseFloat(tokens[6]);
                } catch (Exception ex) {
                }
            }

            track_status[count] = 0;

            if (current_dir == track_dir) {
                // The track just selected, imported or downloaded is marked new with status 4,
                // which takes precedence over the sync state.
                if (new_file != null && new_file.getName().equals(name))
                    track_status[count] = 4;
                else {
                    // neighbouring server entries with the same name: +1 for sTracks, +2 for Strava
                    int step = course_mode ? -1 : 1;

                    // Looks at the next two entries in sort order. With X.trk, X.strava,
                    // X.stracks, the .strava twin adds 2 and the .stracks twin adds 1, giving 3.
                    // Courses sort ascending, so the loop looks backwards instead.
                    for (int inc = step; Math.abs(inc) <= 2; inc += step) {
                        if (slot + inc < 0 || slot + inc >= track_list.size())
                            continue;

                        File other = track_list.get(slot + inc);
                        String other_name = other.getName();

                        if (substring_equal(name, other_name, 0, 16)) {
                            if (other_name.endsWith(".stracks"))
                                track_status[count] += 1;

                            if (other_name.endsWith(".strava"))
                                track_status[count] += 2;
                        }
                    }
                }
            }
            else {
                // A server entry X sorts just after its local X.trk in descending order, so the
                // previous slot is checked (the next one for ascending courses). A match gives
                // status 1.
                int step = course_mode ? 1 : -1;
                int other_slot = slot + step;

                if (other_slot >= 0 && other_slot < track_list.size()) {
                    name = track_list.get(other_slot).getName();
                    if (substring_equal(file.getName(), name, 0, 16))
                        track_status[count] = 1;
                }
            }

            count++;
        }

        track_list_adapter.notifyDataSetChanged();

        // A background stage runs when server lists must be fetched, or after the quick local
        // pass. Its worker fetches sTracks for bit 1 and Strava for bit 2, then posts the detailed
        // pass with scan_files true.
        if (update_server_list > 0 || (current_dir == track_dir && !scan_files)) {
            buttons_enabled = false;

            if (update_server_list > 0)
                show_progress_spinner(true);

            new MyThread() {
                @Override
                public void run()
                {
                    if ((update_server_list & 1) > 0)
                        stracks_track_list();

                    if ((update_server_list & 2) > 0)
                        strava_track_list();

                    show_progress_spinner(false);
                    refresh_track_list(0, true);

                    buttons_enabled = true;
                }
            }.start();
        }
        else {
            // Only the final pass sets the title and clears new_file, so the new-track highlight
            // survives the quick pass and is drawn in the detailed one.
            refresh_title();
            new_file = null;
        }
    }


    void refresh_track_list(final int update_server_list, final boolean scan_files)
    {
        // Always posted, so workers may call it, and consecutive refreshes run one after another
        // on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                refresh_track_list0(update_server_list, scan_files);
            }
        });
    }


    @Override
    public void onBackPressed()
    {
        // RESULT_OK with an empty intent tells the caller nothing was chosen.
        setResult(RESULT_OK, new Intent());
        finish();
        super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int code, int result_code, Intent intent)
    {
        // Cancelled results are ignored for every request code.
        if (result_code != RESULT_OK)
            return;

        // Request code 9100 is passed to the Google Fit client's connectAfterResolution.
        if (code == 9100) {
            googleFitClient.connectAfterResolution();
        }
        else if (code == 2) {
            // Request code 2 is the document created by exportToFile: export_file is copied into
            // the chosen URI, and any failure is silently dropped.
            if (intent != null) {
                Uri uri = intent.getData();

                try {
                    ContentResolver resolver = getContentResolver();
                    OutputStream out = resolver.openOutputStream(uri);
                    writeFileToStream(export_file, out);
                    out.close();
                } catch (Exception ex) {
                }
            }
        }

        else if (code == 1) {
            // Request code 1 is the file picker: the chosen folder is remembered for the next
            // import, and the file is handled by its extension.
            if (intent.hasExtra("dir_path")) {
                String dir_path = intent.getStringExtra("dir_path");

                SharedPreferences settings = getSharedPreferences("sTracksPrefsFile", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("import_tracks_directory", dir_path);
                editor.commit();
            }

            if (intent.hasExtra("file_path")) {
                String file_path = intent.getStringExtra("file_path");
                File file = new File(file_path);

                if (file_path.endsWith(".fit"))
                    import_fit_dialog(file);
                else if (file_path.endsWith(".gpx"))
                    import_gpx_dialog(file);
                else if (file_path.endsWith(".gps")) {
                    Intent intent2 = new Intent();
                    intent2.putExtra("extra_file_path", file_path);
                    intent2.putExtra("extra_gps_file", 1);
                    setResult(TrackListActivity.RESULT_OK, intent2);
                    finish();
                }
                else if (file_path.endsWith(".osm")) {
                    Intent intent2 = new Intent();
                    intent2.putExtra("extra_file_path", file_path);
                    intent2.putExtra("extra_osm_file", 1);
                    setResult(TrackListActivity.RESULT_OK, intent2);
                    finish();
                }
                else if (file_path.endsWith(".txt"))
                    open_text_file(file);
            }
        }
    }


    void context_menu_dialog(final File file, final int pos)
    {
        final String name = track_name(file);

        // The recording in progress gets only an information dialog, never a menu.
        if (file.getName().equals(current_track)) {
            acknowledge(name, string_active_recording);
            return;
        }

        final MyDialog dialog = new MyDialog(this, name);

        String menu[] = null;

        // Directories get a menu only when they are the trash folder; files get the menu of the
        // current view, or the course or track menu locally.
        if (file.isDirectory()) {
            if (file.equals(trash_dir))
                menu = trash_dir_menu_items;
        }
        else {
            if (current_dir == trash_dir)
                menu = trash_file_menu_items;
            else if (current_dir == server_dir)
                menu = server_file_menu_items;
            else if (current_dir == strava_dir)
                menu = strava_file_menu_items;
            else
                menu = course_mode ? course_file_menu_items : track_file_menu_items;
        }

        dialog.addListView(new ArrayAdapter<CharSequence>(this, R.layout.config_menu_item, menu) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent)
                        {
                            TextView view = (TextView)super.getView(position, convertView, parent);

                            view.setTextSize(20f);

                            if (dialog_style == MyDialog.STYLE_TRADITIONAL) {
                                view.setBackgroundColor(Color.BLACK);
                                view.setTextColor(0xffdddddd);
                            }
                            else if (dialog_style == MyDialog.STYLE_HOLO_LIGHT || dialog_style == MyDialog.STYLE_MATERIAL_LIGHT) {
                                view.setTextColor(0xff555555);
                            }
                            else
                                view.setTextColor(Color.LTGRAY);

                            // Entries from position 7 on are drawn red, which affects only the
                            // developer-mode Playback entry.
                            if (position >= 7)
                                view.setTextColor(0xffcc0000);

                            return view;
                        }
                    },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which)
                    {
                        // The selected position goes to the handler along with the row position,
                        // so server lookups such as track_status use the row, not the menu index.
                        handle_context_menu_selection(file, name, which, pos);
                        dialog.dismiss();
                    }
                });

        dialog.show();
    }


    public void handle_context_menu_selection(File file, String name, int pos0, int pos1)
    {
        // Repeats the recording check because this public method can be called directly, not only
        // from the menu.
        if (file.getName().equals(current_track))
            return;

        // Handles the trash folder's own menu, then refreshes the list.
        if (file.isDirectory() && file.equals(trash_dir)) {
            switch (pos0) {
                case 1:
                    restore_directory_dialog(file);
                    break;

                case 2:
                    delete_directory_dialog(file);
                    break;
            }

            refresh_track_list(0, false);
            return;
        }

        // In the trash view, items are details, restore to track_dir, permanent delete (a null
        // folder means delete), or open as text.
        if (current_dir == trash_dir) {
            switch (pos0) {
                case 0:
                    track_data_dialog(file, "");
                    break;

                case 1:
                    move_file_dialog(file, track_dir, string_restore);
                    break;

                case 2:
                    move_file_dialog(file, null, string_delete_permanently);
                    break;

                case 3:
                    open_text_file(file);
                    break;
            }

            refresh_track_list(0, false);
            return;
        }

        // Details for server entries pass a null file, so track_data_dialog downloads a temporary
        // copy by name.
        if (current_dir == server_dir) {
            switch (pos0) {
                case 0:
                    track_data_dialog(null, name);
                    break;

                case 1:
                    ArrayList<File> list = new ArrayList<File>();
                    list.add(file);
                    download_dialog(list, "sTracks");
                    break;

                case 2:
                    server_delete_dialog(file, "sTracks");
                    break;
            }

            return;
        }

        if (current_dir == strava_dir) {
            switch (pos0) {
                case 0:
                    track_data_dialog(null, name);
                    break;

                case 1:
                    ArrayList<File> list = new ArrayList<File>();
                    list.add(file);
                    download_dialog(list, "Strava");
                    break;

                case 2:
                    server_delete_dialog(file, "Strava");
                    break;
            }

            return;
        }

        // pos keeps the row index for the track_status lookup before course_mode adds 10 to the
        // menu index.
        int pos = pos1;
        if (course_mode) {
            pos0 += 10;
            pos1 += 10;
        }

        switch (pos0) {
            case 0:
            case 10:
                course_load_dialog(file);
                break;

            case 1:
                track_load_dialog(file);
                break;

            case 2:
            case 11:
                track_data_dialog(file, "");
                break;

            case 3:
            case 12:
                track_edit_dialog(file, null);
                break;

            case 4:
            case 13:
                // The row's sync status is passed so upload_dialog_cb can disable the Strava
                // option for tracks already there (status 2 or 3).
                upload_dialog_cb(file, track_status[pos]);
                break;

            case 5:
            case 14:
                export_track_dialog(file);
                break;

            case 6:
                move_file_dialog(file, trash_dir, string_delete_track);
                break;

            case 15:
                move_file_dialog(file, trash_dir, string_delete_course);
                break;

            case 7:
                // Returns the file to the caller for playback, with EXTRA_PLAY set as the string
                // "1".
                Intent intent = new Intent();
                intent.putExtra("extra_file_path", file.getAbsolutePath());
                intent.putExtra("extra_play", "1");
                setResult(TrackListActivity.RESULT_OK, intent);
                finish();
                break;

            case 16:
            case 8:
                open_text_file(file);
                break;
        }
    }


    public void stracks_upload(final File[] files, String format, final MyProgressDialog progress)
    {
        // An empty selection does nothing. The method runs on a worker thread started by
        // stracks_upload_progress and shows its progress in the dialog passed in.
        if (files.length == 0)
            return;

        log("stracks_upload: format = " + format);

        if (!stracks_login_check(true))
            return;

        LedaSocket socket = new LedaSocket() {
            int last_kb = 0;

            @Override
            public void progress_init(int total)
            {
                // Byte counts are shown as rounded KB: 10000 bytes is 9.77 + 0.5, which truncates
                // to 10.
                final int kb_max = (int)(total/1024f + 0.5f);
                TrackListActivity.this.log("total bytes: " + total);

                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        progress.setMax(kb_max);
                        progress.setProgress(0);
                    }
                });
            }

            @Override
            public void progress(int amount, int max)
            {
                final int kb = (int)(amount/1024f + 0.5f);

                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Only changed values reach the bar, and last_kb is updated on the UI
                        // thread inside the post.
                        if (kb != last_kb) {
                            progress.setProgress(kb);
                            last_kb = kb;
                        }
                    }
                });
            }
        };

        stracks_client.set_socket(socket);

        if (stracks_client.connect() != 0) {
            log(stracks_client.get_error());
            return;
        }

        // Only the trk format is sent: send_crs in course_mode and send_trk otherwise; other
        // formats connect and send nothing.
        if (format.equals("trk")) {
            if (course_mode)
                stracks_client.send_crs(files);
            else
                stracks_client.send_trk(files);
        }
    }



  //##### sTracks 

  public boolean stracks_download(File file, String name, String format, MyProgressDialog progress)
  {
    // Returns true only when the client reports a successful receive into file; a failed
    // connection is logged and returns false.
    log("stracks_download: file = " + file);
    log("stracts_download: name = " + name);
    log("stracks_download: format = " + format);
    log("");
    LedaSocket socket = new LedaSocket();
    if (progress != null)
    {

      handler.post(new Runnable()
      {
        public void run()
        { 
          // With a progress dialog, a socket subclass is installed that shows truncated KB: 1500
          // bytes count as 1. Updates are posted only when the KB value changes.
          progress.setProgressNumberFormat("%d / %d kb");
          progress.setProgress(0);
        }
      });

      // override LedaSocket methods

      socket = new LedaSocket()
      {
        int last_kb = 0;
        public void progress_init(int total)
        {
          final int kb_max = total / 1024;
          TrackListActivity.this.log("total bytes: " + total);
          handler.post(new Runnable()
          {
            public void run()
            {
              progress.setMax(kb_max);
              progress.setProgress(0);
            }
          });
        }

        public void progress(int bytes, int max)
        {
          final int kb = bytes / 1024;
          if (kb == last_kb) return;
          handler.post(new Runnable()
          {
            public void run()
            { 
              progress.setProgress(kb);
            }
          });
          last_kb = kb;
        }
      };
    }

    stracks_client.set_socket(socket);
    if (stracks_client.connect() != 0)
    {
      log(stracks_client.get_error());
      return false;
    }
    // Courses are received with receive_course, tracks with receive_trk. The format argument is
    // only logged.
    if (course_mode) 
      return stracks_client.receive_course(file, name);
    return  stracks_client.receive_trk(file, name);
  }

  //##### delete sTracks & Strava
  
  public void server_delete_dialog(File file, String account)
  {
    // Strava activities are refused up front with a message, so the dialog below handles only
    // sTracks entries.
    final String title = string_delete_track;
    if (account.equals("Strava"))
    {
      String msg = language.equals("Deutsch") ? 
        "Activities k\u00f6nnen nur auf der Strava Webseite gel\u00f6scht werden." :
        "Activities can only be delete on Strava web page.";
      acknowledge(title, msg);
      return;
    }

    // The server entry's name is turned back into its date and time form with track_name, which is
    // what delete_track receives.
    final String name = track_name(file);
    MyDialog dialog = new MyDialog(this, title);
    dialog.setMessage(name);
    dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        if (account.equals("Strava"))
        {
          strava_delete(name);
          return;
        }
        // The delete runs on a worker. Success reloads the sTracks list with flag 1, whose worker
        // turns the spinner off; a name the server does not know is reported and the spinner
        // turned off directly.
        new MyThread() {
          public void run()
          {
            show_progress_spinner(true);
            stracks_client.set_socket(new LedaSocket());
            if (stracks_client.connect() != 0)
            {
              TrackListActivity.this.log(stracks_client.get_error());
              return;
            }

            // Courses are deleted with the literal suffix " xx:xx" appended to their name, tracks
            // by name alone.
            boolean ok = course_mode ? stracks_client.delete_course(name + " xx:xx") : stracks_client.delete_track(name);

            if (ok)
              refresh_track_list(1, false);
            else
            { 
              acknowledge("Track not found", name);
              show_progress_spinner(false);
            }
          }
        }.start(); 
      }
    });
    dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      { 
        refresh_track_list(0, false); 
      }
    });
    dialog.show();
  }

  //##### track & line

  String track_name(File file) 
  {
    // Courses show their file name without .trk. Track names must start with the pattern
    // dddd-dd-dd-dd-dd and become dddd-dd-dd dd:dd; shorter or differently formatted names give an
    // empty string.
    String name = file.getName();
    if (course_mode) 
      return name.replace(".trk", "");
    if (name.length() < 16) return "";
    String date_time = name.substring(0, 16);
    if (!date_time.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d")) return "";
    char[] dt = date_time.toCharArray();
    dt[10] = ' ';
    dt[13] = ':';
    return new String(dt, 0, 16);
  }

  String track_line(File file, boolean details)
  {
    String name = file.getName();
    // The recording in progress always gets the quick size line, since its info line is not final
    // yet.
    if (name.equals(current_track)) details = false;
    if (course_mode) 
    {
      // Course names are cut or padded to 16 characters so the following columns line up with the
      // header.
      name = name.replace(".trk", "");
      if (name.length() > 16) name = name.substring(0, 16);
      name = format("%-16s", name);
    }
    else if (name.length() > 16)
    {
      // Track names longer than 16 characters become the first 16 with a space after the date and
      // colons in the time, matching the header's Date and Start columns.
      char[] cc = name.toCharArray();
      cc[10] = ' ';
      cc[16] = ':';
      cc[13] = ':';
      name = new String(cc, 0, 16); 
    }
    // Folders show only their name, without size or statistics.
    if (!file.isFile()) return name;   // directory

    if (!details)
    {
      // Quick line with the file size: 150 KB shows as "150.0 kb" and 12.3 KB as "12.30 kb", so
      // the column width stays the same.
      float kb = file.length() / 1024f;
      if (kb >= 100f)
        name += format(" %5.1f kb", kb);
      else
        name += format(" %5.2f kb", kb);
      return name;
    }
    TrkReader reader = new TrkReader(file)
    {
      @Override
      public void file_error(String name, String msg)
      { TrackListActivity.this.log(msg); }
    };

    String labels = reader.readLabels();
    if (labels != null)
      labels.replaceAll("@", "/");

    String info = reader.readInfoLine();
    long start_milli = 0, end_milli = 0;
    double 
      dist = 0,               // [m]
      ascent = 0;             // [m]
    int time = 0;             // [s]
    float 
      maxspeed = 0,           // [m/s]
      avghrate = 0,           // [/min]
      maxhrate = 0,           // [/min]
      avgpower = 0,           // [W]
      maxpower = 0,           // [W]
      avgcadence = 0,         // [/min]
      maxcadence = 0,         // [/min]
      mintemp = 0,            // [C°]
      maxtemp = 0;            // [C°]
    int points = 0;           // [Points]
    int breaks = 0;           // [#]
    int laps = 0;           // [#]

    if (info != null)  
    {
      // The info line holds key=value entries separated by semicolons. Commas are turned into dots
      // before parsing, and a malformed value is logged and leaves its field at 0.
      String[] values = info.split(";");
      for (int i = 0; i < values.length; i++)
      {
        String value = values[i].trim().replace(",", ".");
        try 
        {
          if (value.startsWith("start="))       start_milli = Long.parseLong(value.substring(6));
          if (value.startsWith("end="))         end_milli = Long.parseLong(value.substring(4));
          if (value.startsWith("dist="))        dist = Float.parseFloat(value.substring(5));
          if (value.startsWith("ascent="))      ascent = Float.parseFloat(value.substring(7));
          if (value.startsWith("time="))        time = Integer.parseInt(value.substring(5));
          if (value.startsWith("breaks="))      breaks = Integer.parseInt(value.substring(7));
          if (value.startsWith("maxspeed="))    maxspeed = Float.parseFloat(value.substring(9));
          if (value.startsWith("avghrate="))    avghrate = Float.parseFloat(value.substring(9));
          if (value.startsWith("maxhrate="))    maxhrate = Float.parseFloat(value.substring(9));
          if (value.startsWith("avgpower="))    avgpower = Float.parseFloat(value.substring(9));
          if (value.startsWith("maxpower="))    maxpower = Float.parseFloat(value.substring(9));
          if (value.startsWith("avgcadence="))  avgcadence = Float.parseFloat(value.substring(11));
          if (value.startsWith("maxcadence="))  maxcadence = Float.parseFloat(value.substring(11));
          if (value.startsWith("mintemp="))     mintemp = Float.parseFloat(value.substring(8));
          if (value.startsWith("maxtemp="))     maxtemp = Float.parseFloat(value.substring(8));
          if (value.startsWith("points="))      points = Integer.parseInt(value.substring(7));
          if (value.startsWith("laps="))        laps = Integer.parseInt(value.substring(5));
        }
        catch (NumberFormatException e)
        {
          log(e.toString());
        }
      }
    }
    // Elapsed time is shown as hours and minutes, rounded to the minute: 3690 s is 1 h, 1 min and
    // 30 s, which rounds up to "1:02 h".
    int h = time / 3600;
    int min = (time - 3600 * h) / 60;
    int sec = time - 3600 * h - 60 * min;
    if (sec >= 30) min++;

    // Average speed in m/s is distance over moving time: 36000 m in 3600 s is 10 m/s, shown as
    // 36.0 km/h.
    double speed = dist / time;            // average speed

    // The column order (distance, time, ascent, speed) fixes the token positions that
    // refresh_track_list0 sums, so changing this format means changing those indexes as well.
    if (unit_system == 0)                  // metric units
    {
      name += format(" %5.1f km", dist / 1000); 
      name += format(" %2d:%02d h", h, min);
      name += format("  %4.0f m", ascent); 
      name += format("  %4.1f km/h", speed * 3.6f); 
    }
    else                                  // english units
    {
      name += format(" %5.1f mi", dist * 0.621371192 / 1000); 
      name += format(" %2d:%02d h", h, min);
      name += format("  %4.0f ft", ascent * 3.280839895); 
      name += format("  %4.1f mph", speed * 3.6f * 0.621371192); 
    }
    return name;
  }

  //##### upload

  public void stracks_upload_progress(ArrayList<File> list, boolean strava, boolean finish)
  {
    // The files are copied into an array for stracks_upload. The dialog message is the track name
    // for one file and "N Tracks" otherwise.
    final File[] files = new File[list.size()];
    int n = 0;
    for (int i = 0; i < list.size(); i++)
    {
      files[n] = list.get(i);
      n++;          // 0, 1, 2, ...
    }
    String message = (n == 1) ? track_name(files[0]) : format("%d Tracks", n); 

    final MyProgressDialog progress_dialog = new MyProgressDialog(this);
    progress_dialog.setProgressStyle(MYPROGRESS_STYLE_HORIZONTAL);
    progress_dialog.setTitle("sTracks Upload");
    progress_dialog.setMessage(message);
    // The upload dialog cannot be cancelled; it closes 2.5 s after stracks_upload returns.
    progress_dialog.setCancelable(false);
    progress_dialog.setProgressDrawable(progress_drawable);
    progress_dialog.show();

    new MyThread()
    {
      public void run()
      {
        stracks_upload(files, "trk", progress_dialog);
        sleep(2500);
        dismiss_dialog(progress_dialog);
        // In the finish flow, started from onCreate's upload_mask 1, the activity closes a second
        // after the upload.
        if (finish)
        {
          sleep(1000);
          TrackListActivity.this.finish();
          return;
        }
        // Otherwise the sTracks list is reloaded. When Strava was also requested, only the first
        // file is uploaded there, with finish true, so the activity closes after that upload.
        refresh_track_list(1, false);                 // update server list
        if (strava) 
          handler.post(new Runnable()
          {
            public void run()
            {
              strava_upload_progress(files[0], true);     // => sets progress_dialog and refresh_track_list(,)
            }
          });
      }
    }.start();
  }

  public void stracks_upload_progress(File file, boolean strava, boolean finish)
  {
    ArrayList<File> list = new ArrayList<File>();
    list.add(file);
    // Wraps the single file in a list for the list version.
    stracks_upload_progress(list, strava, finish);
  }

  public void strava_upload_dialog(final File file, final boolean finish)
  {
    // Login and full version are checked before any dialog, so the free version only sees the
    // full-version notice.
    if (!strava_login_check(true)) return;
    if (!strava_loading_check("Upload")) return;

    String file_name = track_name(file);
    String name_value = file_name;
    String descr_value = new TrkReader(file)
    { 
      @Override
      public void file_error(String name, String msg)
      { TrackListActivity.this.log(msg); }
    }.readDescription();

    // The stored description has the form name:text. Splitting at the first colon fills the name
    // and description fields; without a colon the track name is proposed and the whole text is the
    // description.
    if (descr_value != null)
    {
      int i = descr_value.indexOf(":");
      if (i != -1)
      {
        name_value = descr_value.substring(0, i);
        descr_value = descr_value.substring(i+1);
      }
    }

    MyDialog dialog = new MyDialog(this, "Strava Upload");
    View view = dialog.setView(R.layout.dialog_strava_upload);

    TextView track_text = (TextView) view.findViewById(R.id.track_text);
    track_text.setText(file_name);

    final EditText name_edit = (EditText) view.findViewById(R.id.name_edit);
    name_edit.setText(name_value);
    name_edit.setSelection(name_value.length());     // cursor at the end
    name_edit.requestFocus();                        // cursor ready for edit

    final EditText descr_edit = (EditText) view.findViewById(R.id.description_edit);
    descr_edit.setText(descr_value);

    final RadioGroup grp = (RadioGroup) view.findViewById(R.id.format_group);
    final RadioButton but1 = (RadioButton) view.findViewById(R.id.format_but1);
    dialog.setButtonDrawable(but1);
    but1.setText("  FIT");
    // Fixed ids 1000 and 1001 let the OK handler map the checked button to fit or gpx; FIT is
    // preselected.
    but1.setId(1000);
    final RadioButton but2 = (RadioButton) view.findViewById(R.id.format_but2);
    dialog.setButtonDrawable(but2);
    but2.setText("  GPX");
    but2.setId(1001);
    grp.check(1000);

    dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        String format = grp.getCheckedRadioButtonId() == 1000 ? "fit" : "gpx";
        String name = name_edit.getText().toString().trim();
        String descr = descr_edit.getText().toString().trim();
        strava_upload_progress(file, name, descr, format, finish);
      }
    });
    dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      { 
        // In the upload-and-exit flow, cancelling also closes the activity.
        if (finish) finish();
      }
    });
    dialog.show();
  }

  public void strava_upload_progress(File file, boolean finish)     // mit Descr
  {
    // The upload name and description come from the stored "name:text" description split at the
    // first colon; the format is always FIT.
    String name = track_name(file);
    String descr = new TrkReader(file).readDescription();   // "Name: " + description
    if (descr != null)
    {
      int i = descr.indexOf(":");
      if (i != -1)
      { 
        name = descr.substring(0, i);
        descr = descr.substring(i+1);
      }
    }
    strava_upload_progress(file, name, descr, "fit", finish);
  }

  public void strava_upload_progress(final File file, final String name, final String description, 
      final String format, final boolean finish)
  {
    // Requires the full version and a readable regular file before any dialog appears.
    if (!strava_loading_check("Upload")) return;
    if (!file.isFile() || !file.canRead()) 
    {
      acknowledge("Cannot Open File", file.getName());
      return;
    }
    final String title = track_name(file);
    final String message = "Creating " + format + "-File";
    final MyProgressDialog progress_dialog = new MyProgressDialog(this);
    progress_dialog.setProgressStyle(MYPROGRESS_STYLE_HORIZONTAL);
    progress_dialog.setTitle(title);
    progress_dialog.setMessage(message);
    progress_dialog.setCancelable(true);
    progress_dialog.setProgressDrawable(progress_drawable);
    progress_dialog.show();

    new MyThread()
    {
      public void run()
      {
        File temp_file;
        // The track is first converted into tmp/strava.fit or tmp/strava.gpx. Each upload
        // overwrites the same file, and the export leaves the status message showing in the
        // dialog.
        if (format.equals("fit"))
        {
          temp_file = new File(tmp_dir, "strava.fit");
          export_fit(file, temp_file, progress_dialog, "Strava Upload Status ...");
        }
        else
        {
          temp_file = new File(tmp_dir, "strava.gpx");
          export_gpx(file, temp_file, progress_dialog, "Strava Upload Status ...");
        }
        String upload_id = strava_upload(temp_file, format, name, description);
        // "0" is the failure value from strava_upload, and the dialog is closed with a toast.
        if (upload_id.equals("0"))
        {
          dismiss_dialog(progress_dialog);
          show_toast("Strava: Upload failed.");
          return;
        }

        // poll the upload status up to 10 times

        handler.post(new Runnable()
        {
          public void run()
          { 
            progress_dialog.setMessage("Strava Upload Status ...");
            progress_dialog.setMax(100);
            progress_dialog.setProgressNumberFormat("%3d %%");
            progress_dialog.setProgress(10);
          }
        });
        // The status is polled up to 10 times, one second apart, while the bar moves from 10 to
        // 100 %. A status starting "Your activity is ready" fills the bar, and setting i to 101
        // ends the loop after a 1.5 s pause.
        for (int i = 10; i <= 100; i += 10) 
        {
          String status = strava_upload_status(upload_id);
          final int progress = i;
          final String message = status;
          handler.post(new Runnable()
          {
            public void run()
            { 
              progress_dialog.setMessage("Strava Upload Status\n" + message);
              progress_dialog.setProgress(progress);
            }
          });
          if (status.startsWith("Your activity is ready")) 
          {
            handler.post(new Runnable()
            {
              public void run()
              { 
                progress_dialog.setProgress(100);
              }
            });
            sleep(1500);
            i = 101;
          }
          sleep(1000);
        }
        // The Strava list is reloaded with flag 2 so the new activity and the row's sync colour
        // show up.
        refresh_track_list(2, false);
        dismiss_dialog(progress_dialog);
        if (finish)
        {
          sleep(1000);
          TrackListActivity.this.finish();
        }
      }
    }.start();
  }

  public void upload_dialog_radio(final File file)
  {
    String file_name = track_name(file);

    MyDialog dialog = new MyDialog(this, string_upload);
    dialog.setMessage(file_name);
    final RadioGroup grp = new RadioGroup(this);

    // Button ids 9000 and 9001 select the upload target in the OK handler; the sTracks button
    // exists only with a stored sTracks user.
    RadioButton but1 = dialog.newRadioButton();
    if (strava_access_token.equals(""))
      but1.setText(" Strava");
    else
      but1.setText(" Strava (" + strava_user + ")");
    but1.setId(9000);
    grp.addView(but1);

    if (!stracks_user.equals(""))
    {
      RadioButton but2 = dialog.newRadioButton();
      if (stracks_user.equals("")) but2.setText(" sTracks");
      else but2.setText(" sTracks (" + stracks_user + ")");
      but2.setId(9001);
      grp.addView(but2);
    }

    grp.check(9000);

    LinearLayout layout = new LinearLayout(this);
    layout.setPadding(8*dip, 10*dip, 10*dip, 10*dip);   
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(grp);

    dialog.setView(layout);
    dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        // The checked button's id decides the target: 9000 opens the Strava upload dialog and 9001
        // starts the sTracks upload.
        int id = grp.getCheckedRadioButtonId();
        if (id == 9000)
          strava_upload_dialog(file, false);
        if (id == 9001)
          stracks_upload_progress(file, false, false);
        if (id == 9002)
          google_fit_dialog(file);
      }
    });
    dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface d, int which){}
    });
    dialog.show();
  }

  public void upload_dialog_cb(final File file, int upload_rsp)
  {
    String file_name = track_name(file);

    MyDialog dialog = new MyDialog(this, string_upload);
    dialog.setMessage(file_name);
    final CheckBox cb1 = dialog.newCheckBox();
    final CheckBox cb2 = dialog.newCheckBox();

    LinearLayout layout = new LinearLayout(this);
    layout.setPadding(8*dip, 10*dip, 10*dip, 10*dip);   
    layout.setOrientation(LinearLayout.VERTICAL);

    // The sTracks box is added only with a stored user, so without one it can never be checked.
    if (!stracks_user.equals(""))
    {
      cb1.setText(" sTracks (" + stracks_user + ")");
      layout.addView(cb1);
    }

    // Strava is offered for tracks, not courses, when a token exists or no sTracks account is set
    // up. Tracks with status 2 or 3 are already on Strava, so the box is disabled and unchecked.
    if (!course_mode && (!strava_access_token.equals("") || stracks_user.equals("")))
    {
      cb2.setText(" Strava (" + strava_user + ")");
      if (upload_rsp == 2 || upload_rsp == 3)
      {
        cb2.setChecked(false);
        cb2.setEnabled(false);                     // disabled => grey
        cb2.setText(" Strava (" + string_uploaded + ")");   
      }
      else
        cb2.setChecked(true);

      layout.addView(cb2);
    }    
    dialog.setView(layout);
    dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        // With sTracks checked, the Strava choice is passed along, so the Strava upload starts
        // after the sTracks upload finishes; only Strava opens its dialog directly.
        if (cb1.isChecked())
        {
          stracks_upload_progress(file, cb2.isChecked(), false);
          return;
        }
        if (cb2.isChecked())
        {
          strava_upload_dialog(file, false);
          return;
        }
      }
    });
    dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface d, int which) {}
    });
    dialog.show();
  }

  //##### download

  public void download_dialog(final ArrayList<File> file_list, final String account)
  {
    // Strava downloads show a spinner and sTracks downloads a KB bar; Strava additionally requires
    // the full version.
    final MyProgressDialog progress_dialog = new MyProgressDialog(this);

    if (account.equals("Strava"))
    {
      if (!strava_loading_check("Download")) return;
      progress_dialog.setProgressStyle(MYPROGRESS_STYLE_SPINNER);
      progress_dialog.setProgressDrawable(progress_drawable_spinner);
    }
    else
    {
      progress_dialog.setProgressStyle(MYPROGRESS_STYLE_HORIZONTAL);
      progress_dialog.setProgressDrawable(progress_drawable);
    }

    progress_dialog.setCancelable(true);
    progress_dialog.setTitle(account + " Download");
    progress_dialog.setMessage("Track");
    progress_dialog.setProgressNumberFormat("0 / 0 kb");
    progress_dialog.show();

    new MyThread()
    {
      public void run()
      {
        int t = file_list.size();
        int k = 0;
        for (int i = 0; i < file_list.size(); i++)
        { 
          k++;
          File file = file_list.get(i);
          String name = track_name(file);
          // Server entries have no extension, so .trk is appended and the download lands directly
          // in track_dir.
          String trk_name = file.getName() + ".trk";
          final File trk_file = new File(track_dir, trk_name);           // uses .trk as extension

          TrackListActivity.this.log("track_receive: file = " + name);
          final int position = k;
          final String track = name; 
          handler.post(new Runnable()
          {
            public void run()
            { 
              String message = track;
              // With several files the message reads "k/t name", for example "2/5   name".
              if (t > 1) message = format("%d/%d   %s", position, t, track);
              progress_dialog.setMessage(message);
              progress_dialog.setProgress(0);
            }   
          });

          if (account.equals("sTracks"))
          {
            stracks_download(trk_file, name, "trk", progress_dialog);
          }
          else if (account.equals("Strava"))
          {
            strava_download(name, trk_file);
          }
          // A 2 s pause separates files; the list is refreshed once after the last one.
          sleep(2000);
        }
        dismiss_dialog(progress_dialog);
        refresh_track_list(0, false);
      }      
    }.start();
  }


    // Google Fit Dialog
    // =================

    public void google_fit_dialog(final File file) {
        // Reads the track's info line for the Google Fit summary; without an info line a toast is
        // shown and nothing else happens.
        final String trk_name = track_name(file);
        TrkReader trk_reader = new TrkReader(file) {
            @Override
            public void file_error(String message, String title) {
                log(title);
            }
        };
        String line = trk_reader.readInfoLine();
        if (line == null) {
            show_toast("No Track Data");
            return;
        }
        String[] s = line.split(";");
        long start = 0, end = 0, time = 0;
        double distance = 0;
        double ascent = 0;
        double max_speed = 0, avg_hrate = 0, max_hrate = 0, avg_power = 0, max_power = 0, avg_cadence = 0, max_cadence = 0;
        double min_temp = 0, max_temp = 0;
        int points = 0, laps = 0, breaks = 0;
        for (int n = 0; n < s.length; n++) {
            line = s[n].trim().replace(",", ".");
            try {
                if (line.startsWith("start="))
                    start = Long.parseLong(line.substring("start=".length()));
                if (line.startsWith("end="))
                    end = Long.parseLong(line.substring("end=".length()));
                if (line.startsWith("dist="))
                    distance = Float.parseFloat(line.substring("dist=".length()));
                if (line.startsWith("ascent="))
                    ascent = Float.parseFloat(line.substring("ascent=".length()));
                if (line.startsWith("time="))
                    time = Integer.parseInt(line.substring("time=".length()));
                if (line.startsWith("breaks="))
                    breaks = Integer.parseInt(line.substring("breaks=".length()));
                if (line.startsWith("maxspeed="))
                    max_speed = Float.parseFloat(line.substring("maxspeed=".length()));
                if (line.startsWith("avghrate="))
                    avg_hrate = Float.parseFloat(line.substring("avghrate=".length()));
                if (line.startsWith("maxhrate="))
                    max_hrate = Float.parseFloat(line.substring("maxhrate=".length()));
                if (line.startsWith("avgpower="))
                    avg_power = Float.parseFloat(line.substring("avgpower=".length()));
                if (line.startsWith("maxpower="))
                    max_power = Float.parseFloat(line.substring("maxpower=".length()));
                if (line.startsWith("avgcadence="))
                    avg_cadence = Float.parseFloat(line.substring("avgcadence=".length()));
                if (line.startsWith("maxcadence="))
                    max_cadence = Float.parseFloat(line.substring("maxcadence=".length()));
                if (line.startsWith("mintemp="))
                    min_temp = Float.parseFloat(line.substring("mintemp=".length()));
                if (line.startsWith("maxtemp="))
                    max_temp = Float.parseFloat(line.substring("maxtemp=".length()));
                if (line.startsWith("points="))
                    points = Integer.parseInt(line.substring("points=".length()));
                if (line.startsWith("laps="))
                    laps = Integer.parseInt(line.substring("laps=".length()));
            }
            catch (NumberFormatException e) {
                log(e.toString());
            }
        }
        // Start and end are stored in seconds and converted to milliseconds for the session.
        // Average speed is distance over moving time in m/s.
        final long start_time = start * 1000;
        final long end_time = end * 1000;
        final float dist = (float)distance;
        final float spd = (float)(distance / time); // [m/s] Average
        // Total time is the wall-clock span from start to end: 3725 s shows as 01:02:05.
        int total = (int)(end - start);
        int hours = total / 3600;
        total -= hours * 3600;
        int minutes = total / 60;
        total -= minutes * 60;
        final int seconds = total;

        // Google Fit Dialog

        MyDialog dialog = new MyDialog(this, "Google Fit");
        dialog.setMessage("Upload Bike Fitness Data" + "\n" + trk_name);


        String text;
        text = "" + format("Total Time: %02d:%02d:%02d", hours, minutes, seconds);
        text += "\n";
        text += format("Total Dist: %5.2f km", dist/1000);
        text += "\n";
        text += format("Avg. Speed: %5.2f km/h", 3.6f*spd);

        // Body

        TextView view1 = dialog.newBoxTextView(0xffd0d0d0);
        view1.setTypeface(Typeface.MONOSPACE);
        view1.setPadding(5*dip, 5*dip, 5*dip, 5*dip);
        view1.setTextSize(18);
        view1.setText(text);

        text = "Note that Google Fit support is experimental and that Google Fit (in its current version) seems not ";
        text += "to be able to deal with the full ";
        text += "set of track data.";
        TextView view2 = dialog.newTextView();
        DipToPixels(10);
        view2.setPadding(0, 10 * dip, 10 * dip, 0);                        // left, top, right, bottom
        view2.setTextColor(0xff707070);
        view2.setTextSize(19);
        view2.setText(text);


        LinearLayout layout_g = new LinearLayout(this);
        layout_g.setOrientation(LinearLayout.VERTICAL);
        layout_g.setPadding(10 * dip, 0, 10 * dip, 10 * dip);                        // left, top, right, bottom
        layout_g.addView(view1);
        layout_g.addView(view2);

        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) view1.getLayoutParams();
        lp1.topMargin = 8*dip;
        view1.setLayoutParams(lp1);


        // Event Handlers

        dialog.setView(layout_g);
        dialog.setPositiveButton("Upload", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                // Upload first connects the Google Fit client and inserts the biking session only
                // in the connect callback.
                googleFitClient.connect(new Runnable() {
                    @Override
                    public void run() {
                        googleFitClient.insertBikingSession(trk_name, start_time, end_time, dist, spd);
                    }
                });
            }
        });
        dialog.setNegativeButton("Cancel", null);

        dialog.show();                                                             // go !!
    }


    // Load Track Dialog :  'track_load_dialog()'
    // ==================

    public void track_load_dialog(final File file) {
        // Returns the file path with EXTRA_TRK_LOAD set to 0 and closes this activity.
        final String trk_Name = track_name(file);
        MyDialog dlg = new MyDialog(this, trk_Name);
        dlg.setMessage(string_load_track);
        dlg.setPositiveButton(string_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface d, int which){
                Intent intent = new Intent();
                intent.putExtra("extra_file_path", file.getAbsolutePath());
                intent.putExtra("extra_resume", 0);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        dlg.setNegativeButton(string_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dlg, int which){
                // canceled -> nothing happens
            }
        });
        dlg.show();
    }


    // Load as Course Dialog :  'course_load_dialog()'
    // =====================

    public void course_load_dialog(final File file) {
        // The default course name is Course followed by the number of existing courses plus one,
        // such as Course-4.
        final String trk_Name = track_name(file);
        final String title = string_load_course;
        final MyDialog dlg = new MyDialog(this);
        dlg.setTitle(title);
        dlg.setMessage(trk_Name);

        LinearLayout hbox = new LinearLayout(this);
        hbox.setPadding(10 * dip, 5 * dip, 10 * dip, 10 * dip);
        hbox.setOrientation(LinearLayout.VERTICAL);
        final String name = string_course + "-" + (number_of_courses() + 1);
        final EditText edit = dlg.newEditText();
        TextView label = dlg.newTextView();
        label.setText(" ");
        label.setTextSize(20);
        edit.setText(name);
        edit.setTextSize(20);
        // Only tracks need a name field, since they are copied into the Courses folder first;
        // courses are loaded as they are.
        if (!course_mode) {
            LinearLayout hbox2 = new LinearLayout(this);
            hbox2.addView(label);
            hbox2.addView(edit);
            // A layout weight of 1 lets the text field fill the rest of the row.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edit.getLayoutParams();
            params.weight = 1;
            hbox.addView(hbox2);
        }
        final CheckBox checkbox = dlg.newCheckBox();
        checkbox.setText("  " + string_reverse);
        checkbox.setChecked(false);
        hbox.addView(checkbox);
        dlg.setView(hbox);

        // Event Handler Positive Button

        dlg.setPositiveButton(string_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface d, int which){
                File f = file;
                // A track is copied into course_dir under the chosen name, with its first line
                // replaced by "T" plus the name; the caller then receives that copy's path.
                if (!course_mode) {
                    String name = edit.getText().toString();
                    String course_name = name + ".trk";
                    f = new File(course_dir, course_name);
                    copy_trk_file(file, f, name);
                }
                dlg.dismiss();
                Intent intent = new Intent();
                intent.putExtra("extra_file_path", f.getAbsolutePath());
                // EXTRA_COURSE is 2 when the reverse box is checked and 1 otherwise.
                if (checkbox.isChecked())
                    intent.putExtra("extra_course", 2);
                else
                    intent.putExtra("extra_course", 1);
                log("EXTRA_COURSE: " + f.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Event Handler Negative Button

        dlg.setNegativeButton(string_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface d, int which){
                dlg.dismiss();
            }
        });

        // Display Dialog

        dlg.show();
    }


    // Export to a user selected document (result handled with request code 2)
    // ==================================

    void exportToFile(File export_file, String mime_type) {
        // export_file is kept so the document result with request code 2 in onActivityResult can
        // copy it. A missing document creator is reported with a toast.
        this.export_file = export_file;
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(mime_type);
        intent.putExtra("android.intent.extra.TITLE", export_file.getName());
        intent.putExtra("android.provider.extra.INITIAL_URI", Environment.DIRECTORY_DOWNLOADS);
        try {
            startActivityForResult(intent, 2);
        }
        catch (Exception e) {
            show_toast("No Activity (ACTION_CREATE_DOCUMENT)");
        }
    }


    // Export Track Dialog :  'export_track_dialog()'
    // ===================

    public void export_track_dialog(final File file) {
        // Export is limited to the full version.
        String base_name = file.getName().replace(".trk", "").replace(".gpx", "");
        if (!sTracksRoot.full_version) {
            acknowledge("Export " + base_name, string_only_full);
            return;
        }
        // Output files go into export_dir under the track's name with .gpx or .fit; earlier
        // exports of the same track are overwritten.
        final String gpx_name = file.getName().replace(".trk", ".gpx");
        final File gpx_file = new File(export_dir, gpx_name);
        final String fit_name = file.getName().replace(".trk", ".fit");
        final File fit_file = new File(export_dir, fit_name);
        final String trk_Name = track_name(file);
        final MyDialog dlg = new MyDialog(this, trk_Name);

        TextView title = dlg.newTextView();
        title.setPadding(0, 0, 5 * dip, 5 * dip);
        title.setTextSize(20);
        title.setText(string_export);

        // Target: 8001 = share, 8002 = store, 8003 = open (Garmin Connect if installed)

        final RadioGroup target_group = new RadioGroup(this);
        RadioButton share_button = dlg.newRadioButton();
        share_button.setText(" " + string_share);
        share_button.setId(8001);
        target_group.addView(share_button);
        RadioButton store_button = dlg.newRadioButton();
        store_button.setText(" " + string_store);
        store_button.setId(8002);
        target_group.addView(store_button);
        RadioButton open_button = dlg.newRadioButton();
        open_button.setId(8003);
        target_group.addView(open_button);
        if (garmin_connect_installed)
            open_button.setText(" Garmin Connect");
        else
            open_button.setText(" " + string_open);
        target_group.check(8001);

        TextView format_label = dlg.newTextView();
        format_label.setPadding(0, 10 * dip, 5 * dip, 5 * dip);
        format_label.setTextSize(19);
        format_label.setText("Format");

        // Format: 9001 = FIT, 9002 = GPX

        final RadioGroup format_group = new RadioGroup(this);
        RadioButton fit_button = dlg.newRadioButton();
        fit_button.setText(" FIT");
        fit_button.setId(9001);
        format_group.addView(fit_button);
        RadioButton gpx_button = dlg.newRadioButton();
        gpx_button.setText(" GPX");
        gpx_button.setId(9002);
        format_group.addView(gpx_button);
        format_group.check(9001);

        LinearLayout vbox = new LinearLayout(this);
        vbox.setPadding(8 * dip, 10 * dip, 0, 8 * dip);
        vbox.setOrientation(LinearLayout.VERTICAL);
        vbox.addView(target_group);
        vbox.addView(format_label);
        vbox.addView(format_group);
        dlg.setView(vbox);

        final MyProgressDialog progress = new MyProgressDialog(this);

        // Event Handler Positive Button

        dlg.setPositiveButton(string_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface d, int which){
                // Targets 8001 to 8003 and formats 9001 and 9002 are read when OK is pressed,
                // before the export thread starts.
                final int target = target_group.getCheckedRadioButtonId();
                final int format = format_group.getCheckedRadioButtonId();
                progress.setProgressStyle(MYPROGRESS_STYLE_HORIZONTAL);
                if (format == 9001) {
                    progress.setTitle("FIT Export");
                    progress.setMessage(fit_name);
                }
                else {
                    progress.setTitle("GPX Export");
                    progress.setMessage(gpx_name);
                }
                progress.setCancelable(false);
                progress.setProgressNumberFormat("%d / %d");
                progress.setProgressDrawable(progress_drawable);
                progress.show();
                new MyThread() {
                    @Override
                    public void run() {
                        File out_file;
                        String mime_type;
                        // FIT files are shared as application/octet-stream and GPX as
                        // application/gpx+xml; the type also decides which apps openFile offers.
                        if (format == 9001) {
                            export_fit(file, fit_file, progress, null);
                            out_file = fit_file;
                            mime_type = "application/octet-stream";
                        }
                        else {
                            export_gpx(file, gpx_file, progress, null);
                            out_file = gpx_file;
                            mime_type = "application/gpx+xml";
                        }
                        refresh_track_list(0, false);
                        dlg.dismiss();
                        // The export dialog is closed and the progress stays visible for 1.5 s
                        // before the chosen target action runs.
                        sleep(1500);
                        dismiss_dialog(progress);
                        switch (target) {
                            case 8001:
                                shareFile(out_file);
                                break;
                            case 8002:
                                exportToFile(out_file, mime_type);
                                break;
                            case 8003:
                                // If the app named in garmin_connect_pkg is installed, the file
                                // opens directly in it; otherwise any viewer for the type is
                                // offered.
                                if (garmin_connect_installed) {
                                    openFile(out_file, mime_type, garmin_connect_pkg);
                                    break;
                                }
                                openFile(out_file, mime_type, null);
                                break;
                            default:
                                break;
                        }
                    }
                }.start();
            }
        });

        // Event Handler Negative Button

        dlg.setNegativeButton(string_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface d, int which){
                refresh_track_list(0, false);
                dlg.dismiss();
            }
        });

        // Display Dialog

        dlg.show();
    }


    // Store as Course Dialog :  'store_course_dialog()'
    // ======================

    public void store_course_dialog(final File file) {
        final String trk_Name = track_name(file);
        final MyDialog dlg = new MyDialog(this, trk_Name);
        dlg.setMessage(string_store_course);

        // The proposed name is the next free course number, with the cursor placed at its end.
        final String name = string_course + "-" + (number_of_courses() + 1);
        int padding = DipToPixels(6);
        int top_min = 0;
        int bottom_max = 0;

        // Title

        TextView label = dlg.newTextView();
        label.setTextSize(19);
        label.setText("Name");
        label.setPadding(0, top_min, padding, bottom_max);

        // EditText

        final EditText edit = dlg.newEditText();
        edit.setTextSize(19);
        edit.setText(name);
        edit.setSelection(name.length());

        LinearLayout hbox2 = new LinearLayout(this);
        hbox2.setPadding(padding, padding, 2 * padding, 2 * padding);
        hbox2.addView(edit);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edit.getLayoutParams();
        params.weight = 1;

        dlg.setView(hbox2);

        // Event Handler Positive Button

        dlg.setPositiveButton(string_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface d, int which){
                String name = edit.getText().toString();
                String course_name = name + ".trk";
                File f = new File(course_dir, course_name);
                // The track is copied into course_dir, and the caller gets the bare course file
                // name together with EXTRA_GOTO_COURSES to switch to courses.
                copy_trk_file(file, f, name);
                Intent intent = new Intent();
                intent.putExtra("extra_file_path", course_name);
                intent.putExtra("extra_goto_courses", 0);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Event Handler Negative Button

        dlg.setNegativeButton(string_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface d, int which){
                refresh_track_list(0, false);
            }
        });

        // Display Dialog

        dlg.show();
    }


    // Move File Dialog  'Move File'
    // ================

    public void move_file_dialog(final File file, final File dir, String title1) {
        MyDialog dlg = new MyDialog(this, title1);
        dlg.setMessage(track_name(file));
        dlg.setPositiveButton(string_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface d, int which){
                // A null target folder means permanent deletion; any other folder receives the
                // file by rename. Both buttons refresh the list.
                if (dir == null) {
                    file.delete();
                }
                else
                    move_file_to_dir(file, dir);
                refresh_track_list(0, false);
            }
        });
        dlg.setNegativeButton(string_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface d, int which){
                refresh_track_list(0, false);
            }
        });
        dlg.show();
    }


    // Move Files Dialog  'Move Files'
    // =================

    public void move_files_dialog(final ArrayList<File> file_list, final File dir, String title1) {
        final int count = file_list.size();
        // A single file uses the one-file dialog; more files are listed one per line under a title
        // with the count.
        if (count == 1) {
            move_file_dialog(file_list.get(0), dir, title1);
            return;
        }
        String[] list = new String[count];
        String message = "";
        for (int n = 0; n < count; n++) {
            list[n] = track_name(file_list.get(n));
            if (n > 0)
                message += "\n";
            message += list[n];
        }
        if (count > 1)
            title1 += format("  (%d Tracks)", count);
        MyDialog dlg = new MyDialog(this, title1);
        dlg.setMessage(message);
        dlg.setPositiveButton(string_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface d, int which){
                // Every listed file is deleted or moved once OK is pressed, then the list is
                // refreshed once.
                for (int i = 0; i < count; i++) {
                    File file = file_list.get(i);
                    if (dir == null) {
                        file.delete();
                    }
                    else
                        move_file_to_dir(file, dir);
                }
                refresh_track_list(0, false);
            }
        });
        dlg.setNegativeButton(string_cancel, null);
        dlg.show();
    }


    // Import and Export
    // =================

    public void import_tracks_activity(File file) {
        // The picker starts in the last folder used for imports, saved by onActivityResult, and
        // falls back to the given file otherwise.
        String import_dir = config.getString("import_tracks_directory", null);
        if (import_dir != null)
           file = new File(import_dir);
        Intent intent = new Intent(context, FilePickerActivity.class);
        if (sd_external != null)
            intent.putExtra("sd_external_path", sd_external.getPath());
        intent.putExtra("file_path", file.getPath());
        ArrayList<String> file_extensions = new ArrayList<>();
        file_extensions.add(".fit");
        file_extensions.add(".gpx");
        file_extensions.add(".gps");
        // Only .fit, .gpx and .gps are offered, and the result returns with request code 1.
        intent.putExtra("file_extensions", file_extensions);
        startActivityForResult(intent, 1);
    }


    // Removes a label from the selected label list and stores the list in the preferences

    void remove_label_dialog(final String label, final int label_no) {
        // Label lists are stored as labels joined by @. Removing "@label" and then "label@"
        // handles a label in the middle or at the end, and one at the front: from a@b@c, removing
        // b leaves a@c and removing a leaves b@c.
        MyDialog d = new MyDialog(this);
        String check_label = "Label:  " + label;
        d.setTitle(check_label);
        String lab = "Label-List" + label_no + " ?";
        d.setMessage("Remove from " + lab);
        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor ed = config.edit();
                switch (label_no) {
                    case 1:  track_labels1 = track_labels1.replace("@" + label, "");
                             track_labels1 = track_labels1.replace(label + "@", "");
                             ed.putString("track_labels1", track_labels1);
                             show_toast(track_labels1); break;
                    case 2:  track_labels2 = track_labels2.replace("@" + label, "");
                             track_labels2 = track_labels2.replace(label + "@", "");
                             ed.putString("track_labels2", track_labels2);
                             show_toast(track_labels2); break;
                    case 3:  track_labels3 = track_labels3.replace("@" + label, "");
                             track_labels3 = track_labels3.replace(label + "@", "");
                             ed.putString("track_labels3", track_labels3);
                             show_toast(track_labels3); break;
                }
                // The changed list is committed right away and shown as a toast.
                ed.commit();
            }
        };
        d.setPositiveButton(string_ok, o);
        d.setNegativeButton(string_cancel, null);
        d.show();
    }


	void select_label_dialog (String title, EditText edit, int label_index) {
		String label_list = "";
		switch (label_index) {
			case 1: label_list = track_labels1; break;
			case 2: label_list = track_labels2; break;
			case 3: label_list = track_labels3; break;
		}
		// The chosen list is split at @ into the items shown.
		String[] labels = label_list.split("@");
		MyDialog dialog = new MyDialog(this,title);
		dialog.setTitle(title);
		ListView lv = dialog.setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// A tap copies the label into the edit field and closes the picker.
				edit.setText(labels[which]);
				refresh_track_list(0,false);
				dialog.dismiss();
			}
		});
		final int label_index_fin = label_index;		// as an "effectively final" variable
		// The long-press listener is attached when the dialog shows, because the list view only
		// exists then; a long press offers removing that label from the stored list.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						remove_label_dialog(labels[position], label_index_fin);
						dialog.dismiss();
						return true;
					}});
			}});
		dialog.show();
	}


	public void track_edit_dialog (File file, String label) {

		// A non-null label marks an import: the name is taken from it, cut before any opening
		// parenthesis, and the dialog works on a temporary .trk.
		String import_name = label;
		if (import_name != null) {
			int index = import_name.indexOf("(");
			if (index != -1) {
				import_name = import_name.substring(0,index).trim();
			}
		}

		String name = import_name;
		if (name == null) {
			name = track_name(file);
		}
		String[] labels = {"", "", ""};
		String info = "";
		TrkReader reader = new TrkReader(file) {
			@Override
			public void file_error (String msg, String path) {
				log(path);
			}
		};
		// The label line holds up to three labels joined by @, filling the three edit fields in
		// order.
		String label_line = reader.readLabels();
		if (label_line != null) {
			String[] lab = label_line.split("@");
			for (int i=0; i<lab.length; i++) {
				labels[i] = lab[i];
			}
		}
		String info_line = reader.readInfoLine();
		String description = reader.readDescription();
		String real_name = name;
		if (description != null) {
			// The description is split at its last colon into name and text; without a colon the
			// track name stays and the text is the whole description.
			int index = description.lastIndexOf(":");
			if (index != -1) {
				real_name = description.substring(0,index);
				description = description.substring(index+1);
			}
		}
		float ascent = 0;
		float dist = 0;
		if (info_line != null) {
			// ascent= and dist= are taken out for editing, while every other info entry is kept
			// unchanged, with its semicolon, and written back later.
			String[] lines = info_line.split(";");
			for (int i=0; i<lines.length; i++) {
				String text = lines[i].trim().replace(",",".");
				if (text.startsWith("ascent="))
					ascent = Float.parseFloat(text.substring(7));
				else if (text.startsWith("dist="))
					dist = Float.parseFloat(text.substring(5));
				else
					info += lines[i] + ";";
			}
		}
		// Imports are titled Import Track or Import Course instead of the track name.
		String title = name;
		if (import_name != null) {
			if (course_mode)
				title = string_import_course;
			else
				title = string_import_track;
		}
		MyDialog dialog = new MyDialog(this,title);
		View view = dialog.setView(R.layout.dialog_track_edit);
		TextView label1_title = view.findViewById(R.id.label1_title);
		label1_title.setFocusableInTouchMode(true);
		label1_title.requestFocus();
		final EditText label1_edit = view.findViewById(R.id.label1_edit);
		label1_edit.setText(labels[0]);
		final ImageButton label1_button = view.findViewById(R.id.label1_button);
		label1_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_label_dialog("Label 1", label1_edit, 1);
			}
		});

		final EditText label2_edit = view.findViewById(R.id.label2_edit);
		label2_edit.setText(labels[1]);
		final ImageButton label2_button = view.findViewById(R.id.label2_button);
		label2_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_label_dialog("Label 2", label2_edit, 2);
			}
		});

		final EditText label3_edit = view.findViewById(R.id.label3_edit);
		label3_edit.setText(labels[2]);
		final ImageButton label3_button = view.findViewById(R.id.label3_button);
		label3_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_label_dialog("Label 3", label3_edit, 3);
			}
		});

		TextView dist_title = view.findViewById(R.id.dist_title);
		dist_title.setText(string_distance);
		final EditText dist_edit = view.findViewById(R.id.dist_edit);
		// Distance is edited in km with one decimal: 12345 m appears as 12.3.
		dist_edit.setText (format("%.1f", (double) dist/1000.0));
		TextView ascent_title = view.findViewById(R.id.ascent_title);
		ascent_title.setText(string_ascent);
		final EditText ascent_edit = view.findViewById(R.id.ascent_edit);
		ascent_edit.setText(format("%.0f", (double) ascent));
		TextView description_title = view.findViewById(R.id.description_title);
		description_title.setText(string_description);
		final EditText description_edit = view.findViewById(R.id.description_edit);
		description_edit.setText(description);
		TextView name_title = view.findViewById(R.id.name_title);
		name_title.setText("Name");
		final EditText name_edit = view.findViewById(R.id.name_edit);
		name_edit.setText(real_name);

		// Imports show only name, distance and ascent; labels and description stay hidden.
		if (import_name != null) {
			label1_title.setVisibility(View.GONE);
			description_title.setVisibility(View.GONE);
			label1_edit.setVisibility(View.GONE);
			label2_edit.setVisibility(View.GONE);
			label3_edit.setVisibility(View.GONE);
			description_edit.setVisibility(View.GONE);
			label1_button.setVisibility(View.GONE);
			label2_button.setVisibility(View.GONE);
			label3_button.setVisibility(View.GONE);
			name_edit.setSelection(real_name.length());
			name_edit.requestFocus();
		}

		String ok = string_ok;
		if (import_name != null)
			ok = string_import;

		final MyDialog final_dialog = dialog;
		final String info_line_fin = info;
		final String import_name_fin = import_name;
		dialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				float dist, ascent;
				try {
					// Input may use a comma or a dot. 12,5 becomes 12.5 km, then 12500 m.
					// Unparsable numbers show the parser's message and keep the dialog open.
					dist = Float.parseFloat(dist_edit.getText().toString().trim().replace(",","."))*1000.0f;
					ascent = Float.parseFloat(ascent_edit.getText().toString().trim().replace(",",".") );
				} catch (NumberFormatException e) {
					show_toast(e.getMessage());
					return;
				}
				String label1 = label1_edit.getText().toString().trim();
				// A field reading null is treated as empty, so a missing label never becomes the
				// text "null".
				if (label1.equals("null"))
					label1 = "";
				String label2 = label2_edit.getText().toString().trim();
				if (label2.equals("null"))
					label2 = "";
				String label3 = label3_edit.getText().toString().trim();
				if (label3.equals("null"))
					label3 = "";
				// Empty second or third labels are left out, so a track with only label1 stores
				// just that label.
				String label_line = label1;
				if (!label2.equals(""))
					label_line += "@" + label2;
				if (!label3.equals(""))
					label_line += "@" + label3;
				String name = name_edit.getText().toString().trim();
				String description = description_edit.getText().toString().trim();
				String name_line = description;
				// The description is stored as name:text when a name is given, and as the plain
				// text otherwise.
				if (!name.equals(""))
					name_line = name + ":" + description;

	TrkReader reader = new TrkReader(file) {
		@Override
		public void file_error (String msg, String path) {
			log(path);
		}
	};

	// The kept info entries come first, followed by the new ascent= and dist= values, and
	// addInfoLines writes labels, name line and info into the file.
	String info_lines = info_line_fin;
	info_lines += format("ascent=%.1f;",ascent);
	info_lines += format("dist=%.1f;",dist);
	reader.addInfoLines(label_line,name_line,info_lines);

	// Track has been edited; change global label lists
		if (!label1.equals("") && track_labels1.indexOf(label1) != 0) {
			// Each non-empty label moves to the front of its global list, so recent labels are
			// listed first: with a@b and label b, "@b" is removed and the list becomes b@a.
			track_labels1 = track_labels1.replace("@"+label1,"");
			if (track_labels1.equals(""))
				track_labels1 = label1;
			else
				track_labels1 = label1 + "@" + track_labels1;
		}
		if (!label2.equals("") && track_labels2.indexOf(label2) != 0) {
			track_labels2 = track_labels2.replace("@"+label2,"");
			if (track_labels2.equals(""))
				track_labels2 = label2;
			else
				track_labels2 = label2 + "@" + track_labels2;
		}
		if (!label3.equals("") && track_labels3.indexOf(label3) != 0) {
			track_labels3 = track_labels3.replace("@"+label3,"");
			if (track_labels3.equals(""))
				track_labels3 = label3;
			else
				track_labels3 = label3 + "@" + track_labels3;
		}
		SharedPreferences.Editor ed = config.edit();
		ed.putString("track_labels1", track_labels1);
		ed.putString("track_labels2", track_labels2);
		ed.putString("track_labels3", track_labels3);
		ed.commit();

	// An import is renamed into track_dir under the edited name with .trk and marked as new_file
	// for highlighting in the next refresh.
	if (import_name_fin != null) {
		File new_file = new File(track_dir,name+".trk");
		file.renameTo(new_file);
		TrackListActivity.this.new_file = new_file;
	}
	refresh_track_list(0,false);

	final_dialog.dismiss();

	}});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// Cancelling an import, by button or back key, deletes the temporary file and
				// clears new_file.
				if (import_name_fin != null) {
					file.delete();
					TrackListActivity.this.new_file = null;
				}
				refresh_track_list(0,false);
				final_dialog.dismiss();

			}});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				if (import_name_fin != null) {
					file.delete();
					TrackListActivity.this.new_file = null;
				}
				refresh_track_list(0,false);
				final_dialog.dismiss();
			}});
		// Imports use a normal dialog; editing an existing track opens full screen.
		if (import_name != null) {
			dialog.show();
		} else
			dialog.show_fullscreen();
	}


	public void filter_directory_dialog(File dir) {

		MyDialog dialog = new MyDialog(this,string_filter_tracks);
		View filter_view = dialog.setView(R.layout.dialog_track_filter);
		final TextView filter_text = filter_view.findViewById(R.id.filter_text);

		final CheckBox check_kb = filter_view.findViewById(R.id.checkbox_kb);
		dialog.setButtonDrawable(check_kb);
		check_kb.setChecked(false);
		// The size filter is hidden and unchecked, so only the distance and age filters and
		// remove-all can be used.
		check_kb.setVisibility(View.GONE);

		final CheckBox check_km = filter_view.findViewById(R.id.checkbox_km);
		dialog.setButtonDrawable(check_km);
		check_km.setChecked(true);

		final CheckBox check_mo = filter_view.findViewById(R.id.checkbox_mo);
		dialog.setButtonDrawable(check_mo);
		check_mo.setChecked(false);

		final CheckBox check_all = filter_view.findViewById(R.id.checkbox_all);
		dialog.setButtonDrawable(check_all);
		check_all.setText(string_remove_all);
		check_all.setTextSize(17.0f);
		check_all.setChecked(false);

		final IntegerPicker kb_picker = filter_view.findViewById(R.id.kb_picker);
		kb_picker.setLabel(string_smaller_than);
		kb_picker.setMinValue(1);
		kb_picker.setMaxValue(99);
		kb_picker.setValue(25);
		kb_picker.setUnit("kb");
		kb_picker.setVisibility(View.GONE);

		final IntegerPicker km_picker = filter_view.findViewById(R.id.km_picker);
		km_picker.setLabel(string_shorter_than);
		km_picker.setMinValue(1);
		km_picker.setMaxValue(99);
		km_picker.setValue(5);
		km_picker.setUnit("km");

		final IntegerPicker mo_picker = filter_view.findViewById(R.id.month_picker);
		mo_picker.setLabel(string_older_than);
		mo_picker.setMinValue(1);
		mo_picker.setMaxValue(90);
		mo_picker.setValue(30);
		// The age picker counts days, 1 to 90, with 30 preselected; OK converts it to
		// milliseconds.
		mo_picker.setUnit("T.");

		String title = string_filter_tracks;
		if (dir != track_dir)
			title += "  (" + dir.getName() + ")";
		dialog.setTitle(title);
		if (current_dir != trash_dir) {
			filter_text.setText("\n" + string_move_trash + string_if + "\n");
		} else {
			filter_text.setText("\n" + string_delete_permanently + string_if + "\n");
		}

 		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// Thresholds: 5 on the km picker means 5000 m, and 30 days means 30 × 86,400,000
				// ms, that is 2,592,000,000 ms.
				int min_size = 1024 * kb_picker.getValue();
				int min_dist = 1000 * km_picker.getValue();
				long min_age = 24 * 3600 * 1000L * mo_picker.getValue();		// ms
				ArrayList<File> files = new ArrayList<>();
				for (int i = 0; i < file_list.size(); i++) {
					File file = file_list.get(i);
					// Candidates come from the rows currently shown; the recording is never
					// included.
					if (!file.getName().equals(current_track)) {			// current track always excluded
						if (check_all.isChecked())
							files.add(file);
						else {
							if (check_kb.isChecked() && (file.length() < min_size))
								files.add(file);
							else {
								TrkReader reader = new TrkReader(file) {
									@Override
									public void file_error (String msg, String path) {
										log(path);
									}
								};
								// The distance and age filters read the whole track. Age is
								// measured from the first location's time to now.
								reader.read();
								if (check_km.isChecked() && (reader.getTotalDistance() < min_dist))
									files.add(file);
								else {
									if (check_mo.isChecked()) {
										Location loc = reader.getFirstLocation();
										Date date = new Date(loc.getTime());
										Date today = new GregorianCalendar().getTime();
										long diff = today.getTime() - date.getTime();
										if (diff > min_age)
											files.add(file);
									}
								}
							}
						}
					}
				}
				// Matches go to a confirmation dialog: move to trash from the normal view,
				// permanent delete inside the trash.
				if (files.size() > 0) {
					if (current_dir != trash_dir)
						move_files_dialog(files, trash_dir, string_delete);		// move to trash
					else
						move_files_dialog(files, null, string_delete_permanently);	// really delete
				}
				di.dismiss();
			}
		});
		dialog.setNegativeButton("Cancel",null);
		dialog.show();
	}


	public void restore_directory_dialog (File dir) {
		MyDialog dialog = new MyDialog(this);
		dialog.setTitle(dir.getName());
		dialog.setMessage(string_restore_all_tracks);
		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// Moves every visible file of the folder back to track_dir, then refreshes.
				restore_directory(dir);
				refresh_track_list(0,false);
			}});
		dialog.setNegativeButton(string_cancel, null);
		dialog.show();
	}


	public void delete_directory_dialog (File dir) {
		MyDialog dialog = new MyDialog(this);
		if (dir == trash_dir) {
			dialog.setTitle(string_empty_trash);
			dialog.setMessage(string_delete_all_permanently);
		} else {
			dialog.setTitle(dir.getName());
			dialog.setMessage(string_move_all_trash);
		}
		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// Only regular files are touched: in the trash they are deleted, elsewhere moved
				// to the trash.
				File[] files = dir.listFiles();
				for (File file : files) {
					if (file.isFile()) {
						if (dir == trash_dir) {
							file.delete();
						} else {
							move_file_to_dir(file, trash_dir);
						}
					}
				}
				refresh_track_list(0,false);
			}
		});
		dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
			}
		});
		dialog.show();
	}


	public void copy_trk_file (File in_file, File out_file, String relation_name) {
		try {
			// Copies line by line with a new first line "T" plus the name when one is given.
			// Errors are swallowed, so a failed copy leaves a missing or partial file without a
			// message.
			BufferedReader reader = new BufferedReader (new FileReader(in_file));
			BufferedWriter writer = new BufferedWriter (new FileWriter(out_file,false));
			String line1 = reader.readLine();
			String line = line1;
			if (relation_name != null)
				line = "T" + relation_name;
			writer.write(line);
			writer.newLine();
			while ((line = reader.readLine()) != null) {
				writer.write(line);
				writer.newLine();
			}
			reader.close();
			writer.close();
		} catch (Exception ex) {
		}
	}


	public void writeFileToStream (File in_file, OutputStream out) {
		// Copies in 1 KB chunks and closes only the input; the caller owns out and closes it, as
		// onActivityResult does.
		byte buf[] = new byte[1024];
		try {
			FileInputStream in = new FileInputStream(in_file);
			int len;
			while((len = in.read(buf)) != -1){
				out.write(buf, 0, len);
			}
			in.close();
		} catch(IOException e) {
		}
	}


	public void copyFile (File in_file, File out_file) {
		try {
			// Opens the destination as a new file and copies into it through writeFileToStream.
			OutputStream out = new FileOutputStream (out_file);
			writeFileToStream (in_file, out);
		} catch (Exception e) {
		}
	}


	public void shareFile (File file) {
		Intent share = new Intent(Intent.ACTION_SEND);

		// Shares through a FileProvider URI with a read grant, under the type text/plain, via a
		// chooser.
		Uri uri = FileProvider.getUriForFile(this, pkg_name, file);

		share.setType("text/plain");

		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		startActivity(Intent.createChooser(share, "Share File"));
	}


   // ---------------------------------------------------------------------------------------------------------------------
   public void track_data_dialog(File file, String name)
   // ---------------------------------------------------------------------------------------------------------------------
   {
      // A null file means a server entry. Its name, with colons and spaces turned into dashes,
      // names a temporary .trk in tmp_dir that is downloaded before display.
      final String server_name = name;
      final boolean download = (file == null);
      boolean is_active_track = false;
      if (download) {
         name = name.replaceAll(":", "-").replaceAll(" ", "-");
         file = new File(tmp_dir, name + ".trk");
      } else
         is_active_track = file.getName().equals(current_track);
      final File target_file = file;

      final String title = track_name(file);
      // The recording in progress only gets an information dialog.
      if (is_active_track) {
         acknowledge(title, string_active_recording);
         return;
      }

      final TrkReader trk_reader = new TrkReader(file) {
         public double tdist = 0;
         public void handle_track_end() {}
         public boolean handle_trackpoint(
            int n, Location loc, double tdist, double lat, double ele, int year, int month, int day, int tzoff
         ) {
            this.tdist = tdist;
            return true;
         }
      };
      trk_reader.read();

      final MyDialog dialog = new MyDialog(this, title);
      // Auto-dismiss is off, so the buttons below close the dialog themselves.
      dialog.setAutoDismiss(false);
      View dialog_view = dialog.setView(R.layout.dialog_track_data);
      final TextView tv = (TextView)dialog_view.findViewById(R.id.textview1);
      tv.setTypeface(Typeface.MONOSPACE);
      tv.setTextSize(17);

      final MyProgressDialog spinner = new MyProgressDialog(this);
      spinner.setProgressStyle(MYPROGRESS_STYLE_SPINNER);
      spinner.setProgressDrawable(progress_drawable_spinner);
      spinner.setMessage(HtmlCompat.fromHtml("<big>" + string_data_loading + "</big>"));
      spinner.show();

      // Download track from server
      new MyThread() {
         public void run() {
            // The worker downloads from Strava or sTracks according to the current view. On
            // failure the text reads "Download failed." and the spinner closes after 2 s.
            if (download) {
               boolean ok = false;
               if (current_dir == strava_dir) {
                  String strava_id = strava_track_id(server_name);
                  handler.post(new Runnable() { public void run() {
                     spinner.setMessage(HtmlCompat.fromHtml("<big><b>Lade Daten</b><br>id = " + strava_id + "</big>"));
                  }});
                  ok = strava_download(server_name, target_file);
               } else {
                  ok = stracks_download(target_file, server_name, "trk", null);
               }
               if (!ok) {
                  handler.post(new Runnable() { public void run() { tv.setText("Download failed."); }});
                  handler.postDelayed(new Runnable() { public void run() { dismiss_dialog(spinner); }}, 2000);
                  return;
               }
            }

            // Read Track
            TrkReader trk_reader = new TrkReader(target_file) {
               public void file_error(String err, String file) {
                  log(file);
               }
            };
            String labels = trk_reader.readLabels();
            String[] label_elements = new String[3];
            if (labels != null) {
               // Splits the label line at @ into at most three entries; missing labels stay null
               // and show as null in the text.
               int ii = 0;
               while (!labels.equals("")) {
                  int n = labels.indexOf("@");
                  if (n == -1) {
                     label_elements[ii] = labels;
                     labels = "";
                  } else {
                     label_elements[ii] = labels.substring(0, n);
                     labels = labels.substring(n + 1);
                  }
                  ii++;
               }
            }

            String desc = trk_reader.readDescription();
            String txt = trk_reader.readInfoLine();

            long start = 0, end = 0;
            float avgHrate = 0, maxHrate = 0, avgPower = 0, maxPower = 0, maxCadence = 0, avgCadence = 0;
            float minTemp = 0, maxTemp = 0;
            int points = 0, laps = 0, dtime = 0, breaks = 0;
            double dist = 0, ascent = 0, maxspd = 0;
            String misc = null;

            if (txt != null) {
               String txts[] = txt.split(";");
               for (int ii = 0; ii < txts.length; ii++) {
                  txt = txts[ii].trim();
                  txt = txt.replace(",", ".");
                  try {
                     if (txt.startsWith("start="))
                        start = Long.parseLong(txt.substring(6));
                     if (txt.startsWith("end="))
                        end = Long.parseLong(txt.substring(4));
                     if (txt.startsWith("dist="))
                        dist = Float.parseFloat(txt.substring(5));
                     if (txt.startsWith("ascent="))
                        ascent = Float.parseFloat(txt.substring(7));
                     if (txt.startsWith("time="))
                        dtime = Integer.parseInt(txt.substring(5));
                     if (txt.startsWith("breaks="))
                        breaks = Integer.parseInt(txt.substring(7));
                     if (txt.startsWith("maxspeed="))
                        maxspd = Float.parseFloat(txt.substring(9));
                     if (txt.startsWith("avghrate="))
                        avgHrate = Float.parseFloat(txt.substring(9));
                     if (txt.startsWith("maxhrate="))
                        maxHrate = Float.parseFloat(txt.substring(9));
                     if (txt.startsWith("avgpower="))
                        avgPower = Float.parseFloat(txt.substring(9));
                     if (txt.startsWith("maxpower="))
                        maxPower = Float.parseFloat(txt.substring(9));
                     if (txt.startsWith("avgcadence="))
                        avgCadence = Float.parseFloat(txt.substring(11));
                     if (txt.startsWith("maxcadence="))
                        maxCadence = Float.parseFloat(txt.substring(11));
                     if (txt.startsWith("mintemp="))
                        minTemp = Float.parseFloat(txt.substring(8));
                     if (txt.startsWith("maxtemp="))
                        maxTemp = Float.parseFloat(txt.substring(8));
                     if (txt.startsWith("points="))
                        points = Integer.parseInt(txt.substring(7));
                     if (txt.startsWith("laps="))
                        laps = Integer.parseInt(txt.substring(5));
                     if (txt.startsWith("misc="))
                        misc = txt.substring(5);
                  } catch (NumberFormatException ex) {
                     log(ex.toString());
                  }
               }
            }
            // At least one lap is shown. Average speed stays 0 when there is no moving time.
            if (laps == 0) laps = 1;
            double avgspd = (dtime > 0) ? dist / dtime : 0;

            String name = title;
            if (desc != null) {
               // The stored description is split at its last colon into name and text, as in
               // track_edit_dialog.
               int n = desc.lastIndexOf(":");
               if (n != -1) {
                  name = desc.substring(0, n);
                  desc = desc.substring(n + 1);
               }
            }

            txt = "Name:     " + name + "\n";
            txt += "Text:     " + desc + "\n";
            txt += "Label1:   " + label_elements[0] + "\n";
            txt += "Label2:   " + label_elements[1] + "\n";
            txt += "Label3:   " + label_elements[2] + "\n";
            // Start and end are stored in seconds and converted to milliseconds; dates and times
            // use the device's default time zone and locale.
            Date date = new Date(start * 1000);
            txt += "Datum:    " + new SimpleDateFormat("yyyy-MM-dd").format(date) + "\n";
            txt += "Start:    " + new SimpleDateFormat("HH:mm:ss").format(date) + "\n";
            date = new Date(end * 1000);
            txt += "Ende:     " + new SimpleDateFormat("HH:mm:ss").format(date) + "\n";
            // Durations are split into hours, minutes and seconds: 3725 s becomes 01:02:05. Breaks
            // are formatted the same way.
            int dhour = dtime / 3600; int dsec = dtime - dhour * 3600;
            int dmin = dsec / 60; dsec -= dmin * 60;
            txt += "Zeit:     " + format("%02d:%02d:%02d", dhour, dmin, dsec) + "\n";
            dhour = breaks / 3600; dsec = breaks - dhour * 3600;
            dmin = dsec / 60; dsec -= dmin * 60;
            txt += "Pausen:   " + format("%02d:%02d:%02d", dhour, dmin, dsec) + "\n";
            txt += "Distanz:  " + format("%.2f km", dist / 1000.) + "\n";
            txt += "Aufstieg: " + format("%.0f m", ascent) + "\n";
            txt += "Avg-Spd:  " + format("%4.1f km/h", avgspd * 3.6) + "\n";
            txt += "Max-Spd:  " + format("%4.1f km/h", maxspd * 3.6) + "\n";
            txt += "Avg-Hrt:  " + format("%3.0f bpm", avgHrate) + "\n";
            txt += "Max-Hrt:  " + format("%3.0f bpm", maxHrate) + "\n";
            txt += "Avg-Pwr:  " + format("%3.0f Watt", avgPower) + "\n";
            txt += "Max-Pwr:  " + format("%3.0f Watt", maxPower) + "\n";
            txt += "Avg-Cad:  " + format("%3.0f rpm", avgCadence) + "\n";
            txt += "Max-Cad:  " + format("%3.0f rpm", maxCadence) + "\n";
            txt += "Min-Tmp: " + format("%4.1f deg", minTemp) + "\n";
            txt += "Max-Tmp: " + format("%4.1f deg", maxTemp) + "\n";
            txt += "Laps:     " + format("%d", laps) + "\n";
            txt += "Punkte:   " + format("%d", points) + "\n";
            txt += "\n";
            // The misc entry, when present, is appended unchanged after the table.
            if (misc != null)
               txt = txt + misc + "\n";
            final String txt1 = txt.substring(0, txt.length());
            handler.post(new Runnable() { public void run() { tv.setText(txt1); }});
            // The text stays hidden behind the spinner for 1.5 s before it closes.
            sleep(1500);

            dismiss_dialog(spinner);
         }
      }.start();

      if (!is_active_track) {
         if (download) {
            dialog.setNegativeButton(string_download, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface d, int i) {
                  // Download is allowed only once the details have been filled in; it moves the
                  // temporary file into track_dir and refreshes.
                  if (tv.getText().toString().equals("")) return;
                  move_file_to_dir(target_file, track_dir);
                  refresh_track_list(0, false);
                  dialog.dismiss();
               }
            });
         } else {
            dialog.setNegativeButton(string_edit, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface d, int i) {
                  track_edit_dialog(target_file, null);
                  dialog.dismiss();
               }
            });
         }
      }
      dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) { dialog.dismiss(); }
      });
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override public void onCancel(DialogInterface dialogInterface) {
            // Cancelling a server preview deletes its temporary download.
            if (download)
               target_file.delete();
            dialog.dismiss();
         }
      });
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override public void onDismiss(DialogInterface dialogInterface) {}
      });

      dialog.show_fullscreen();
   }


   // ---------------------------------------------------------------------------------------------------------------------
   public void sync_tracks_dialog(final ArrayList<File> sync_files, final String server)
   // ---------------------------------------------------------------------------------------------------------------------
   {
      // The title names the direction: upload to the given server from the local view, download in
      // the server views.
      String title = (current_dir == track_dir) ? (server + " Upload") : "Sync";
      if (current_dir == server_dir) title = "sTracks Download";
      if (current_dir == strava_dir) title = "Strava Download";
      final MyDialog dialog = new MyDialog(this, title);
      dialog.setTitle(title);

      // An empty candidate list shows "Nothing to do." with a single Continue button.
      final int count = sync_files.size();
      if (count == 0) {
         dialog.setMessage(string_nothing_to_do);
         dialog.setPositiveButton(string_continue, null);
         dialog.show();
         return;
      }

      CheckBox cb[] = new CheckBox[count];
      LinearLayout ll = new LinearLayout(this);
      ll.setOrientation(LinearLayout.VERTICAL);
      for (int ii = 0; ii < count; ii++) {
         File file = sync_files.get(ii);
         cb[ii] = dialog.newCheckBox();
         cb[ii].setText("  " + track_name(file));
         // Only the first entry is pre-checked, so by default one track is transferred.
         cb[ii].setChecked(ii == 0);
         ll.addView(cb[ii]);

         // Adjust CheckBox layout
         LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams)cb[ii].getLayoutParams();
         layout_params.topMargin = DipToPixels(2);
         layout_params.leftMargin = DipToPixels(10);
      }
      dialog.setView(ll);

      dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface d, int i) {
            int n = sync_files.size();
            ArrayList<File> selected_sync_files = new ArrayList<File>();
            for (int ii = 0; ii < count; ii++)
               if (cb[ii].isChecked())
                  selected_sync_files.add(sync_files.get(ii));
            if (selected_sync_files.size() == 0) return;
            // Local view: sTracks gets every checked track, Strava only the first, as FIT with an
            // empty description. Server views download the checked entries.
            if (current_dir == track_dir) {
               if (server.equals("sTracks")) stracks_upload_progress(selected_sync_files, false, false);
               if (server.equals("Strava")) {
                  File file = selected_sync_files.get(0);
                  String name = track_name(file);
                  String desc = "";
                  String type = "fit";
                  strava_upload_progress(file, name, desc, type, false);
               }
            }
            if (current_dir == server_dir) download_dialog(selected_sync_files, "sTracks");
            if (current_dir == strava_dir) download_dialog(selected_sync_files, "Strava");
         }
      });
      dialog.setNegativeButton(string_cancel, null);
      dialog.show();
   }


   // ---------------------------------------------------------------------------------------------------------------------
   public void sync_dialog()
   // ---------------------------------------------------------------------------------------------------------------------
   {
      final MyDialog dialog;
      int servers = 0;
      // Without any account the sync button does nothing.
      if (!stracks_user.equals("")) servers++;
      if (!strava_access_token.equals("")) servers++;
      if (servers == 0) return;

      final ArrayList<File> sync_files1 = new ArrayList<File>();
      final ArrayList<File> sync_files2 = new ArrayList<File>();
      for (int ii = 0; ii < file_list.size(); ii++) {
         File file = file_list.get(ii);
         if (current_dir == track_dir) {
            // Local rows with status 3 are on both servers and skipped. Status 1 (sTracks only) is
            // a Strava candidate, 2 (Strava only) a sTracks candidate, and 0, 4 or 5 is a
            // candidate for both.
            if (track_status[ii] != 3) {
               if (track_status[ii] != 1)
                  sync_files1.add(file);
               if (track_status[ii] != 2)
                  sync_files2.add(file);
            }
         } else {
            // In the server views every row without a local twin, that is with status other than
            // 1, becomes a download candidate.
            if (track_status[ii] != 1)
               sync_files1.add(file);
         }
      }
      if (current_dir != track_dir) {     // Download-Dialog !!!
         sync_tracks_dialog(sync_files1, "");
         return;
      }
      // Accounts that are not set up lose their candidates, so the chooser appears only when both
      // servers have something to upload.
      if (stracks_user.equals("")) sync_files1.clear();
      if (strava_access_token.equals("")) sync_files2.clear();

      final int sn1 = sync_files1.size();
      final int sn2 = sync_files2.size();
      if (sn1 > 0 && sn2 > 0) {
         dialog = new MyDialog(this, string_upload);
         // Each entry shows the server and its track count, such as "sTracks  (3 Tracks)"; picking
         // one opens that server's selection.
         String msg[] = { format("sTracks  (%d Track", sn1) + (sn1 != 1 ? "s)" : ")") ,
                          format("Strava  (%d Track", sn2) + (sn2 == 1 ? ")" : "s)") };
         dialog.setItems(msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {
               if (i == 0) sync_tracks_dialog(sync_files1, "sTracks");
               if (i == 1) sync_tracks_dialog(sync_files2, "Strava");
               dialog.dismiss();
            }
         });
         dialog.show();
      } else if (sn1 > 0) {
         sync_tracks_dialog(sync_files1, "sTracks");
      } else if (sn2 > 0) {
         sync_tracks_dialog(sync_files2, "Strava");
      }
   }


   // ---------------------------------------------------------------------------------------------------------------------
   public void web_view(String url)
   // ---------------------------------------------------------------------------------------------------------------------
   {
      // Opens the URL in whichever app handles the view intent.
      log("WebView url = " + url);
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setData(Uri.parse(url));
      startActivity(intent);
   }


   // ---------------------------------------------------------------------------------------------------------------------
   private class TrackListAdapter extends ArrayAdapter<File>
   // ---------------------------------------------------------------------------------------------------------------------
   {
      /**
       * The same list object as the activity's file_list. Row text and status come from name_list
       * and track_status by position, so all three must have matching sizes whenever the adapter
       * is notified.
       */
      List<File> file_list;

      public TrackListAdapter(Context context, List<File> list) {
         super(context, R.layout.track_list_item, android.R.id.text1, list);
         this.file_list = list;
      }

      @Override public View getView(int position, View v, ViewGroup parent)
      {
         if (v == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.track_list_item, parent, false);
         }
         // Positions beyond the list, possible while a refresh is running, return the bare view
         // without text.
         if (position >= file_list.size()) return v;

         TextView tv = (TextView)v.findViewById(R.id.track_list_text);
         tv.setSingleLine(true);

         File file = file_list.get(position);
         String title = name_list.get(position);
         int color = Color.WHITE;
         // Colour precedence: trash rows use one colour, the recording its own, and the three list
         // views colour by track_status, with 5 drawn grey.
         if (current_dir == trash_dir)
            color = trash_clr;
         else if (current_dir == track_dir && file.getName().equals(current_track))
            color = tracks_cur_clr;
         else if (current_dir == track_dir || current_dir == server_dir || current_dir == strava_dir) {
            if (track_status[position] == 0)
               color = (current_dir == track_dir) ? tracks_clr : ((current_dir == server_dir) ? server_clr : strava_clr);
            else if (track_status[position] == 1)
               color = (current_dir == track_dir) ? tracks_synced_clr1 : ((current_dir == server_dir) ? server_synced_clr : strava_synced_clr);
            else if (track_status[position] == 2)
               color = tracks_synced_clr2;
            else if (track_status[position] == 3)
               color = tracks_synced_clr3;
            else if (track_status[position] == 4)
               color = tracks_new_clr;
            else if (track_status[position] == 5)
               color = Color.rgb(130, 130, 130);
         }

         // Scale + adjust text
         int width = display_width;
         int height = display_height;
         if (width > height) width = height;
         // The base size is the shorter screen side divided by 16. It is then rescaled so the text
         // up to and including the unit fits 95 % of that width: at 1080 px the base is 67.5 px,
         // and a measured 1300 px prefix gives 67.5 × 0.95 × 1080 / 1300, about 53.3 px.
         float tsize = width / 16.0f;
         tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
         int km_pos = title.indexOf(" km");
         if (km_pos == -1) km_pos = title.indexOf(" mi");
         if (km_pos == -1) km_pos = title.indexOf(" kb");
         if (km_pos != -1) {
            float slen = tv.getPaint().measureText(title.substring(0, km_pos + 3));
            tsize = tsize * 0.95f * width / slen;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
         }

         tv.setTextColor(color);
         tv.setText(title);

         return v;
      }
   }
}
