/*
 * Implements the platform side of the main tracking activity: copying and importing files, saving
 * settings, opening the app's other screens, playing sounds and vibrating, and talking to the
 * background data and GPS services and to the sTracks server. The settings are fields that this
 * class does not declare. read_config fills them from the sTracksPrefsFile preferences,
 * write_config saves them back and also sends a semicolon-joined copy to DataService, and
 * reset_config restores defaults when version_code differs from version_code_old. Commands reach
 * DataService as Intents with cmd, param1 and param2 extras through startDataService. Server
 * transfers build an sTracksClient or LedaSocket and run the blocking connect and send on a
 * MyThread, reporting through toasts, the log or progress updates posted to handler.
 */
package com.cyratia.stracks;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

import androidx.core.content.FileProvider;

import com.cyratia.accounts.GMapTiles;
import com.cyratia.activity.BluetoothControlActivity;
import com.cyratia.activity.FilePickerActivity;
import com.cyratia.activity.TrackListActivity;
import com.cyratia.activity.WayPointListActivity;
import com.cyratia.activity.WayPointMapActivity;
import com.cyratia.server.sTracksClient;
import com.cyratia.service.DataService;
import com.cyratia.service.GpsService;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.activity.WebViewActivity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyDialogBuilder;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.geo.WayPoint;
import com.cyratia.share.network.LedaSocket;
import com.cyratia.share.system.MyThread;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract, so a concrete subclass must supply the remaining members before the activity can
 * exist; most methods here override sTracksRoot declarations and read or write its fields.
 */
public abstract class sTracksBasic extends sTracksRoot
{

    /**
     * Wall-clock milliseconds since the epoch, so the value jumps if the device clock is changed.
     */
    @Override
    long getCurrentTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds since activity_start_msec on the same wall clock: a start at 1,000,000 and a
     * current time of 1,065,000 give 65,000.
     */
    @Override
    long getElapsedTime()
    {
        return System.currentTimeMillis() - activity_start_msec;
    }

    /**
     * Parses decimal text as an int, and on malformed input shows a toast with the rejected text
     * and returns def_val. Integer.parseInt does not trim, so " 5" and "5.0" fall back too;
     * parseInt("12a", 7) toasts and returns 7. s must not be null, because toString runs outside
     * the try.
     */
    public int parseInt(CharSequence s, int def_val)
    {
        String s1 = s.toString();
        int n;
        try {
            n = Integer.parseInt(s1);
        } catch (NumberFormatException e) {
            n = def_val;
            show_toast("INVALID VALUE   '" + s1 + "'");
        }
        return n;
    }

    /**
     * Follows the same contract as parseInt, for floats. Float.parseFloat trims surrounding
     * whitespace and accepts exponent forms, so " 2.5" gives 2.5 and "1e3" gives 1000.0, while
     * "2,5" toasts and returns def_val.
     */
    public float parseFloat(CharSequence s, float def_val)
    {
        String s1 = s.toString();
        float x;
        try {
            x = Float.parseFloat(s1);
        } catch (NumberFormatException e) {
            x = def_val;
            show_toast("INVALID VALUE   '" + s1 + "'");
        }
        return x;
    }

    /**
     * The one-argument forms default to 0 and 0.0f, so a bad entry returns the same value as a
     * real zero and only the toast tells the two apart.
     */
    public int parseInt(CharSequence s)
    {
        return parseInt(s, 0);
    }

    /**
     * Float counterpart of the one-argument parseInt, with a default of 0.0f.
     */
    public float parseFloat(CharSequence s)
    {
        return parseFloat(s, 0.0f);
    }

    /**
     * Counts bytes by reading the whole file through a 1 KB buffer rather than asking the file
     * system, so the cost grows with file size. Any IOException, including a missing file, yields
     * 0, the same result as an empty file.
     */
    @Override
    public long fileSize(File f)
    {
        long size = 0;
        try {
            FileInputStream stream = new FileInputStream(f);
            byte[] buf = new byte[1024];
            int nread;
            while ((nread = stream.read(buf)) != -1)
                size += nread;
            stream.close();
        } catch (IOException ignored) {
            size = 0;
        }
        return size;
    }

    /**
     * Returns the text from a single read of at most 1024 bytes, decoded with the platform default
     * charset and trimmed. Longer content is cut at whatever that one read delivered, and a
     * missing, unreadable or empty file gives the empty string.
     */
    @Override
    public String readFile(File f)
    {
        byte[] buf = new byte[1024];
        int n = 0;
        try {
            FileInputStream stream = new FileInputStream(f);
            n = stream.read(buf);
            stream.close();
        } catch (IOException ignored) {
        }
        if (n > 0) {
            return new String(buf, 0, n).trim();
        } else {
            return "";
        }
    }

    /**
     * Copies stream into file, truncating any existing file, and closes both on success. The
     * result tells success apart from failure: null means the copy finished, otherwise it is the
     * exception's toString text, which exportPrefsFile and importPrefsFile show to the user.
     */
    @Override
    public String copyStreamToFile(InputStream stream, File file)
    {
        try {
            byte[] buf = new byte[1024];
            FileOutputStream out = new FileOutputStream(file);
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            stream.close();
            out.close();
            return null;
        } catch (IOException e) {
            return e.toString();
        }
    }

    /**
     * Opens src and delegates to copyStreamToFile, so it shares that null-or-error-text result; a
     * missing src returns the FileNotFoundException text without touching dst.
     */
    @Override
    public String copyFile(File src, File dst)
    {
        try {
            FileInputStream stream = new FileInputStream(src);
            return copyStreamToFile(stream, dst);
        } catch (IOException e) {
            return e.toString();
        }
    }

    /**
     * Keeps a device list file with one name|cls|addr line per device, keyed by the third field.
     * Existing lines are loaded, the new entry replaces any line with the same address, and the
     * whole file is rewritten. The order of the rewritten lines follows HashMap iteration, not
     * insertion. A missing file just produces a list holding the new device.
     */
    @Override
    public void bt_add_device(File file, String name, String cls, String addr)
    {
        Map<String, String> map = new HashMap<>();

        String line;
        try {
            BufferedReader input = new BufferedReader(new FileReader(file));
            while ((line = input.readLine()) != null) {
                // The pipe is escaped because split takes a regular expression, and a bare | would
                // match the empty string between characters.
                String[] fields = line.split("\\|");
                map.put(fields[2], line);
            }
            input.close();
        } catch (IOException ignored) {
        }

        line = name + "|" + cls + "|" + addr;
        // Keying by addr means re-adding a device under a new name, e.g. "HR|x|AA" after
        // "Old|x|AA", leaves one line for address AA.
        map.put(addr, line);

        try {
            // FileWriter truncates the file, so the map must already hold every line to keep
            // before this point.
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            for (String value : map.values()) {
                out.write(value);
                out.newLine();
            }
            out.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies only the plain files directly inside srcFolder into dstFolder, replacing files of the
     * same name; subfolders are skipped, not descended. Both folders must already exist or nothing
     * happens, and copy errors for single files are dropped.
     */
    @Override
    public void copyFilesFromFolder(File srcFolder, File dstFolder)
    {
        if (!srcFolder.isDirectory()) return;
        if (!dstFolder.isDirectory()) return;
        for (File src : srcFolder.listFiles()) {
            if (src.isDirectory()) continue;
            File dst = new File(dstFolder, src.getName());
            copyFile(src, dst);
        }
    }

    /**
     * Walks folder depth-first, recursing into subdirectories and passing each plain file to
     * delete. The directories themselves are walked but not passed to delete here, and the delete
     * results are not checked.
     */
    @Override
    void deleteFolder(File folder)
    {
        for (File file : folder.listFiles()) {
            if (file.isDirectory())
                deleteFolder(file);
            else
                file.delete();
        }
    }

    /**
     * Turns an incoming Uri into a local File. For a content URI the provider is asked for display
     * name and size, the bytes are copied into tmp_folder under that name, and that File is
     * returned even when opening the stream failed. Any other scheme is treated as a path and
     * decoded.
     */
    @Override
    File contentToFile(Uri uri)
    {
        log("contentToFile");

        File file;
        String fname;

        if (uri.getScheme().equals("content")) {
            ContentResolver resolver = sTracksBasic.this.getContentResolver();
            String mime = resolver.getType(uri);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            int name_idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int size_idx = cursor.getColumnIndex(OpenableColumns.SIZE);
            cursor.moveToFirst();
            // Only the last path segment of the display name is kept, so a name containing slashes
            // still lands directly in tmp_folder, replacing a file of the same name there.
            fname = new File(cursor.getString(name_idx)).getName();
            long size = cursor.getLong(size_idx);
            cursor.close();
            log("fname = " + fname);
            log("size =  " + size);
            log("mime =  " + mime);
            file = new File(tmp_folder, fname);
            try {
                InputStream stream = resolver.openInputStream(uri);
                copyStreamToFile(stream, file);
            } catch (Exception e) {
                show_toast("cannot open: " + uri.toString());
            }
        } else {
            // getEncodedPath keeps percent escapes, and Uri.decode resolves them, so an encoded
            // %20 becomes a space in the file name.
            String epath = uri.getEncodedPath();
            log("encoded path = " + epath);
            String path = Uri.decode(epath);
            log("decoded path = " + path);
            file = new File(path);
        }

        return file;
    }

    /**
     * Opens FilePickerActivity rooted at program_folder with one Load Track action; request code
     * 9009 identifies its result.
     */
    @Override
    public void exploreFolder(File folder)
    {
        Intent intent = new Intent(this, FilePickerActivity.class);
        File start_dir = program_folder;
        intent.putExtra("file_path", start_dir.getPath());
        intent.putExtra("select_name1", "Load Track");
        startActivityForResult(intent, 9009);
    }

    /**
     * Shares file through a FileProvider content URI whose authority is pkg_name, so a provider
     * with that authority must be declared for getUriForFile to succeed.
     * FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the URI without storage permission.
     */
    @Override
    public void shareFile(File file)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = FileProvider.getUriForFile(this, pkg_name, file);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share File"));
    }

    /**
     * Copies the app's preferences file into program_folder. Android keeps each preferences name
     * as that name plus .xml under shared_prefs, so sTracksPrefsFile.xml is the file behind
     * getSharedPreferences("sTracksPrefsFile") in read_config and write_config. Nothing happens
     * while that file does not exist, and a failed copy shows the error text as a long toast.
     */
    @Override
    public void exportPrefsFile()
    {
        File prefs_folder = new File("/data/data/" + pkg_name + "/shared_prefs");
        File pfile1 = new File(program_folder, "sTracksPrefsFile.xml");
        File pfile2 = new File(prefs_folder, "sTracksPrefsFile.xml");
        if (pfile2.exists()) {
            show_toast("Export Preferences");
            String err = copyFile(pfile2, pfile1);
            if (err != null) show_toast_long(err);
        }
    }

    /**
     * Restores an exported copy from program_folder, but only when the app has no preferences file
     * of its own, so existing settings are never replaced. The exported copy is deleted afterwards
     * whether or not the copy succeeded, so each export is imported at most once.
     * SharedPreferences keeps a loaded file in memory, so this must run before the first
     * getSharedPreferences call for that name to have effect.
     */
    @Override
    public void importPrefsFile()
    {
        File prefs_folder = new File("/data/data/" + pkg_name + "/shared_prefs");
        if (!prefs_folder.exists()) prefs_folder.mkdir();
        File pfile1 = new File(program_folder, "sTracksPrefsFile.xml");
        File pfile2 = new File(prefs_folder, "sTracksPrefsFile.xml");
        if (!pfile2.exists() && pfile1.exists()) {
            show_toast("Import Preferences");
            String err = copyFile(pfile1, pfile2);
            if (err != null) acknowledge("Import Prefs", err);
            pfile1.delete();
        }
    }

    /**
     * Launches the system create-document picker with the openable category and a suggested title.
     * It is started with startActivity, so the chosen document is never reported back to this
     * class.
     */
    void createFile(Uri pickerInitialUri)
    {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, "invoice.pdf");
        startActivity(intent);
    }

    /**
     * Converts density-independent units to pixels with a factor of densityDpi / 160, rounding by
     * adding 0.5 before truncation. At 480 dpi, 10 dip gives 30.5, returned as 30, and 10.2 dip
     * gives 31.1, returned as 31.
     */
    @Override
    public int DipToPixels(float dipValue)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dpi = metrics.densityDpi;
        float m = ((float)dpi) / 160.0f;
        return (int)(0.5 + m * dipValue);
    }

    /**
     * Inverse of DipToPixels with the same rounding: at 480 dpi, 31 px gives 31 / 3 + 0.5 ≈ 10.83,
     * returned as 10. At 160 dpi pixels and dip are equal.
     */
    @Override
    public int PixelsToDip(float pixelValue)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dpi = metrics.densityDpi;
        float m = ((float)dpi) / 160.0f;
        return (int)(0.5 + (pixelValue / m));
    }

    /**
     * Records the lock in display_locked and switches viewPager off or on with setEnabled. The
     * toast confirms the state on every call, even when it did not change.
     */
    @Override
    public void lockDisplay(boolean lock)
    {
        display_locked = lock;
        if (display_locked) {
            viewPager.setEnabled(false);
            show_toast("Display locked.");

        } else {
            viewPager.setEnabled(true);
            show_toast("Display unlocked.");
        }
    }

    /**
     * Stores one location fix and the values derived from it; nothing is computed here.
     * currentAltitude holds three sources side by side, with index 1 for the barometer and index 2
     * for SRTM3. gps_count rises by one per call.
     */
    @Override
    public void set_location(Location loc,
                             double gps_alt,
                             double barometer_altitude,
                             double srtm3_altitude,
                             double srtm3_distance,
                             double home_distance,
                             double last_dist,
                             double current_speed,
                             double current_heading)
    {
        gps_loc = loc;
        gps_count++;
        currentAltitude[0] = gps_alt;               // gps_altitude
        currentAltitude[1] = barometer_altitude;
        currentAltitude[2] = srtm3_altitude;
        this.srtm3_distance = srtm3_distance;
        this.home_distance = home_distance;
        this.current_speed = current_speed;
        this.current_heading = current_heading;
        // current_dist takes last_dist; it is the only parameter stored under another name.
        current_dist = last_dist;
    }

    /**
     * Formats with the class's format helper, then logs through log(String), so formatted lines
     * also reach the log file.
     */
    @Override
    public void log(String format, Object... args)
    {
        log(format(format, args));
    }

    /**
     * Sends each line to logcat under the sTracks tag and, while log_writer is open, appends it to
     * the log file. Null or empty input becomes a single space, so log("") writes an almost blank
     * separator line to both. Each line is flushed at once so the file stays current if the
     * process dies, and write errors are dropped.
     */
    @Override
    public void log(String s)
    {
        if (s == null || s.equals("")) s = " ";

        Log.v("sTracks", s);

        if (log_writer == null) return;
        try {
            if (s.length() > 0)
                log_writer.write(s);
            log_writer.newLine();
            log_writer.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * Logs "caption: path", writing the word null when path is missing instead of failing.
     */
    @Override
    public void log_file_path(String caption, File path)
    {
        String p = (path == null) ? "null" : path.getPath();
        log(caption + ": " + p);
    }

    /**
     * Shows the splash image, its shadow and a progress bar. For a positive duration it spins the
     * image once while the bar fills, and onFinish is posted 500 ms after the spin ends. duration
     * is in milliseconds and is also the bar's maximum, so progress values are elapsed
     * milliseconds.
     */
    @Override
    public void startSplashAnimation(final int duration, final Runnable onFinish)
    {
        splash_button0.setVisibility(View.GONE);
        splash_button1.setVisibility(View.GONE);
        splash_button2.setVisibility(View.GONE);
        splash_image_view.setVisibility(View.VISIBLE);
        splash_image_view_shadow.setVisibility(View.VISIBLE);
        splash_anim_progress.setVisibility(View.VISIBLE);
        splash_progress_text.setVisibility(View.VISIBLE);
        splash_layout.setVisibility(View.VISIBLE);

        // The image is half the screen tall and as wide, plus half of a 15% band in height. At a
        // screen height of 2000 px: dh = 300, w = 1000 and h = 1150.
        int dh = (int)(0.15f * screen_height);
        int h = screen_height / 2;
        int w = h;

        h = h + dh / 2;

        splash_image_view.getLayoutParams().width  = w;
        splash_image_view.getLayoutParams().height = h;

        splash_image_view_shadow.getLayoutParams().width  = w;
        splash_image_view_shadow.getLayoutParams().height = h;

        // border is 12% of the width on each side, and sf is one 256th of the width left between
        // the borders. For w = 1000: border = 120, border2 = 240 and sf = 760 / 256 ≈ 2.97.
        int border = (int)(0.12f * w);
        int border2 = 2 * border;


        float sf = (w - border2) / 256.0f;

        // Shifts the picture half an sf unit left and one unit down while the padding per axis
        // still adds up to border2. With border 120 and sf ≈ 2.97: lf = 118 and tf = 122, giving
        // left, top, right and bottom padding of 118, 122, 122 and 118.
        int lf = (int)(border - 0.5 * sf);
        int tf = (int)(border + sf);

        splash_image_view.setPadding(lf, tf, border2 - lf, border2 - tf);

        // Only the shadow's top padding includes dh. In the 2000 px example it is 420, against 122
        // for the image, so the shadow's content box starts lower.
        splash_image_view_shadow.setPadding(border, border + dh, border, border);


        // With a zero duration nothing spins, but onFinish still follows after the same 500 ms
        // delay.
        if (duration == 0) {
            if (onFinish != null)
                handler.postDelayed(onFinish, 500);
            return;
        }

        // Cleared before the spin. Setting it to true, as check_for_updates does for a developer
        // update, ends the spin on a later frame.
        splash_anim_stopped = false;
        Animation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // Once stopped, the first frame with a time above zero detaches the animation and
                // sets the bar to its maximum, so the bar reads complete.
                if (splash_anim_stopped && interpolatedTime > 0) {
                    splash_image_view.clearAnimation();
                    splash_anim_progress.setProgress(duration);
                    return;
                }
                // Progress follows elapsed time directly: with duration 3000 and interpolatedTime
                // 0.5 the bar shows 1500 of 3000.
                int a = (int)(interpolatedTime * duration);
                splash_anim_progress.setProgress(a);
            }
        };

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                splash_anim_running = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // splash_anim_running goes back to false before onFinish is queued, so code run
                // from onFinish sees the spin as over.
                splash_anim_running = false;
                if (onFinish != null)
                    handler.postDelayed(onFinish, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The spin waits 500 ms, runs once at constant speed for duration ms, and does not keep
        // its final rotation.
        anim.setStartOffset(500);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(duration);
        anim.setRepeatCount(0);
        anim.setFillAfter(false);

        splash_anim_progress.setMax(duration);
        splash_anim_progress.setProgress(0);
        // setAnimation leaves the start time at its default, so the spin begins when the view next
        // draws rather than at this call.
        splash_image_view.setAnimation(anim);
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds, dropping the sub-second rest:
     * 3,725,999 ms gives 3725 s, so h = 1, m = 2, s = 5, shown as 01:02:05. Hours are not capped
     * at 24.
     */
    @Override
    String time_to_hms(long msec) {
        int t = (int)(msec / 1000);
        int h = t / 3600;
        int m = (t - h * 3600) / 60;
        int s = t - h * 3600 - m * 60;
        return format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Minutes are not folded into hours, so 3,725,000 ms gives 62:05.
     */
    @Override
    String time_to_ms(long msec) {
        int t = (int)(msec / 1000);
        int m = t / 60;
        int s = t - m * 60;
        return format("%02d:%02d", m, s);
    }

    /**
     * Drops seconds without rounding: 3,725,000 ms gives 01:02, and 59,999 ms gives 00:00.
     */
    @Override
    String time_to_hm(long msec)
    {
        int t = (int)(msec / 1000);
        int h = t / 3600;
        int m = (t - h * 3600) / 60;
        return format("%02d:%02d", h, m);
    }

    /**
     * Forgets the home point in memory and deletes Home.wpt; read_waypoints sets home_loc from a
     * waypoint named Home, so leaving that file would restore home on the next read.
     * home_loc_remind goes back to true, as in reset_config.
     */
    @Override
    public void reset_home_position()
    {
        log("");
        log("reset home position");
        home_loc = null;
        home_loc_remind = true;
        File hfile = new File(waypoint_folder, "Home.wpt");
        if (hfile.exists()) {
            hfile.delete();
        }
    }

    /**
     * Restores all 16 sound slots, the volume, the ascent limits and both notify intervals from
     * their defaults, then saves with write_config, which also pushes them to DataService.
     * ascent_limit gets a clone, so later edits to the live array leave ascent_limit_def
     * unchanged.
     */
    @Override
    public void reset_acoustic_signals()
    {
        log("");
        log("reset acoustic signals");
        for (int i = 0; i < 16; i++) {
            sound_name[i] = sound_name_def[i];
            sound_uri[i] = sound_uri_def[i];
        }

        acoustic_signals_volume = acoustic_signals_volume_def;
        ascent_limit = ascent_limit_def.clone();
        ascent_notify_interval = ascent_notify_interval_def;
        distance_notify_interval = distance_notify_interval_def;
        write_config();
    }

    // Hands the map settings to the map overlay.
    void set_map_overlay_config()
    {
        // Nothing is pushed while map_overlay is null; reset_config calls this right after
        // restoring the map fields.
        if (map_overlay != null) {
            map_overlay.set_node_width(map_point_width);
            map_overlay.set_track_width(map_track_width);
            map_overlay.set_course_width(map_course_width);
            map_overlay.set_show_waypoints(map_show_waypoints);
            map_overlay.set_course_color(map_course_color);
            map_overlay.set_track_color(map_track_color);
            map_overlay.set_srtm3_points(map_srtm3_points);
            map_overlay.set_calibration_points(map_calibration_points);
        }
    }

    /**
     * Restores defaults for most settings and saves them; read_config calls it with
     * version_code_old when the version changed. The hosts return to the first entry of each list,
     * and the update checker is pointed at the developer or normal host to match developer_mode.
     * Login data, Strava and map tokens and Bluetooth pairings are left as they are. write_config
     * at the end also stores the current version_code.
     */
    @Override
    public void reset_config(int old_code)
    {
        log("");
        log("reset config: old_code = " + old_code);
        server_host = server_host_list[0];
        xserver_host = xserver_host_list[0];
        developer_host = developer_host_list[0];
        if (prog_update != null)
            if (developer_mode)
                prog_update.set_host(developer_host);
            else
                prog_update.set_host(server_host);
        permissions_remind = true;
        use_srtm3_altitude = true;
        use_barometer_altitude = true;
        home_loc_remind = true;
        show_help_buttons = true;
        live_tracking = true;
        bt_hrate_auto_connect = true;
        bt_power_auto_connect = true;
        bt_cadence_auto_connect = true;
        bt_temp_auto_connect = true;
        bt_fitness_auto_connect = true;
        display_timeout = display_timeout_def;
        display_brightness = display_brightness_def;
        accuracy_filter = accuracy_filter_def;
        ascent_eps = ascent_eps_def;
        break_limit = break_limit_def;
        point_mindist = point_mindist_def;
        track_simplify_eps = track_simplify_eps_def;
        track_simplify_bound = track_simplify_bound_def;
        track_auto_start = track_auto_start_def;
        track_auto_standby = track_auto_standby_def;
        srtm3_calibration_dist = srtm3_calibration_dist_def;
        dialog_style = dialog_style_def;
        menu_style = menu_style_def;
        dialog_style = dialog_style_def;
        // Static setStyle calls hand the restored dialog style to both dialog classes.
        MyDialog.setStyle(dialog_style);
        MyDialogBuilder.setStyle(dialog_style);
        menu_style = menu_style_def;

        // The language goes through language_init rather than a plain assignment, as in
        // read_config. Next, unit_system is derived from country_code: 1 for US in any letter
        // case, 0 otherwise.
        language_init(language_def);

        // unit_system
        unit_system = (country_code.equalsIgnoreCase("US")) ? 1 : 0;

        map_tile_source = map_tile_source_def;
        map_external_sd = false;
        map_show_waypoints = map_show_waypoints_def;
        map_calibration_points = map_calibration_points_def;
        map_srtm3_points = map_srtm3_points_def;
        map_track_width = map_track_width_def;
        map_course_width = map_course_width_def;
        map_point_width = map_point_width_def;
        map_track_color = map_track_color_def;
        map_course_color = map_course_color_def;
        set_map_overlay_config();

        // Extra resets depend on the old code: any stored code up to 1780 also resets layout page
        // 2 and the sound settings. An old_code of 0 meets this test as well, so it runs both
        // blocks and reset_acoustic_signals twice, saving each time.
        if (old_code <= 1780) {
            layout_reset_page(2);
            reset_acoustic_signals();
        }

        // A code of 0 also resets the auto-lap mode, time and distance and the three track label
        // sets.
        if (old_code == 0) {
            lap_auto_mode = 0;
            lap_auto_time = 60;
            lap_auto_dist = 10;
            track_labels1 = track_labels1_def;
            track_labels2 = track_labels2_def;
            track_labels3 = track_labels3_def;
            reset_acoustic_signals();
        }

        write_config();
    }

    /**
     * This form saves and also updates DataService; write_config(false) saves without sending the
     * service a new configuration.
     */
    @Override
    public void write_config()
    {
        write_config(true);   // update service
    }

    /**
     * Saves every setting to sTracksPrefsFile. When write_to_service is true, it first sends
     * DataService a flat list of the settings the service uses. The keys and types written here
     * must match what read_config reads back; a getter of a different type on an existing key
     * throws ClassCastException.
     */
    @Override
    public void write_config(boolean write_to_service)
    {
        log("");
        log("write_config");

        if (write_to_service) {
            log("update service configuration");
            // Builds key=value pairs joined by semicolons, the first without a leading separator,
            // as in language=…;server_host=…. Booleans go through %b as true or false.
            String cfg = "";

            cfg += format("language=%s", language);
            cfg += format(";server_host=%s", server_host);
            cfg += format(";xserver_host=%s", xserver_host);
            cfg += format(";use_srtm3_altitude=%b", use_srtm3_altitude);
            cfg += format(";use_barometer_altitude=%b", use_barometer_altitude);
            cfg += format(";accuracy_filter=%f", accuracy_filter);
            cfg += format(";ascent_eps=%f", ascent_eps);
            cfg += format(";srtm3_calibration_dist=%f", srtm3_calibration_dist);
            cfg += format(";point_mindist=%f", point_mindist);
            cfg += format(";break_limit=%d", break_limit);
            cfg += format(";acoustic_signals_volume=%d", acoustic_signals_volume);
            cfg += format(";user=%s", stracks_user_name);
            cfg += format(";live_tracking=%b", live_tracking);

            // One entry per sound slot, sound_uri0 through sound_uri15.
            for (int i = 0; i < 16; i++)
                cfg += format(";sound_uri%d=%s", i, sound_uri[i]);

            cfg += format(";user_hrate_limit=%d", user_hrate_limit);
            // The three ascent limits share one key, separated by spaces, as in ascent_limits=10
            // 20 30, while the preferences store them as ascent_limit0 to ascent_limit2.
            cfg += format(";ascent_limits=%d %d %d", ascent_limit[0], ascent_limit[1], ascent_limit[2]);
            cfg += format(";ascent_notify_interval=%d", ascent_notify_interval);
            cfg += format(";distance_notify_interval=%d", distance_notify_interval);

            cfg += format(";bt_hrate_auto_connect=%b", bt_hrate_auto_connect);
            cfg += format(";bt_power_auto_connect=%b", bt_power_auto_connect);
            cfg += format(";bt_cadence_auto_connect=%b", bt_cadence_auto_connect);
            cfg += format(";bt_temp_auto_connect=%b", bt_temp_auto_connect);
            cfg += format(";bt_fitness_auto_connect=%b", bt_fitness_auto_connect);

            // Goes through startDataService, so nothing is sent while permissions are missing, and
            // from API 26 the service is started in the foreground.
            startDataService("update_config", cfg);
        }

        // A private preferences file; read_config reads the same name, and exportPrefsFile and
        // importPrefsFile copy its XML file.
        SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
        Editor pref_editor = prefs.edit();

        pref_editor.putString("server_host", server_host);
        pref_editor.putString("developer_host", developer_host);
        pref_editor.putString("xserver_host", xserver_host);
        pref_editor.putString("user", stracks_user_name);
        // A non-empty user name is also given to the update checker, as read_config does.
        if (prog_update != null && !stracks_user_name.equals(""))
            prog_update.set_user_name(stracks_user_name);
        // The password and Strava tokens are stored as they are in the app-private preferences;
        // the log only ever shows dashes for them.
        pref_editor.putString("password", stracks_user_pwd);
        pref_editor.putString("strava_access_token", strava_access_token);
        pref_editor.putString("strava_refresh_token", strava_refresh_token);
        pref_editor.putLong("strava_expires_at", strava_expires_at);
        pref_editor.putString("strava_user", strava_user_name);

        // Three map session slots, 0 to 2, matching read_config's loop and the index of
        // gmap_update_session_token.
        for (int i = 0; i < 3; i++) {
            pref_editor.putString("gmap_session_token" + i, gmap_session_token[i]);
            pref_editor.putLong("gmap_session_expiry" + i, gmap_session_expiry[i]);
        }

        pref_editor.putLong("build_time", build_time);
        pref_editor.putInt("version_code", version_code);
        pref_editor.putFloat("accuracy_filter", accuracy_filter);
        pref_editor.putFloat("ascent_eps", ascent_eps);
        pref_editor.putLong("break_limit", break_limit);
        pref_editor.putFloat("point_mindist", point_mindist);
        pref_editor.putFloat("track_simplify_eps", track_simplify_eps);
        pref_editor.putInt("track_simplify_bound", track_simplify_bound);
        pref_editor.putLong("display_timeout", display_timeout);
        pref_editor.putInt("interaction_timeout", interaction_timeout);
        pref_editor.putInt("display_brightness", display_brightness);
        pref_editor.putBoolean("track_auto_start", track_auto_start);
        pref_editor.putFloat("srtm3_calibration_dist", srtm3_calibration_dist);

        pref_editor.putString("language", language);
        pref_editor.putInt("dialog_style", dialog_style);
        pref_editor.putInt("menu_style", menu_style);
        pref_editor.putInt("unit_system", unit_system);
        pref_editor.putBoolean("use_barometer_altitude", use_barometer_altitude);
        pref_editor.putBoolean("use_srtm3_altitude", use_srtm3_altitude);
        pref_editor.putBoolean("live_tracking", live_tracking);
        pref_editor.putBoolean("show_help_buttons", show_help_buttons);

        pref_editor.putString("map_tile_source", map_tile_source);
        pref_editor.putBoolean("map_show_waypoints", map_show_waypoints);
        pref_editor.putBoolean("map_srtm3_points", map_srtm3_points);
        pref_editor.putBoolean("map_calibration_points", map_calibration_points);
        pref_editor.putInt("map_track_width", map_track_width);
        pref_editor.putInt("map_point_width", map_point_width);
        pref_editor.putInt("map_track_color", map_track_color);
        pref_editor.putInt("map_course_width", map_course_width);
        pref_editor.putInt("map_course_color", map_course_color);
        pref_editor.putBoolean("map_external_sd", map_external_sd);

        pref_editor.putInt("acoustic_signals_volume", acoustic_signals_volume);

        for (int i = 0; i < 16; i++) {
            pref_editor.putString("sound_name" + i, sound_name[i]);
            pref_editor.putString("sound_uri" + i, sound_uri[i]);
        }

        for (int i = 0; i < 3; i++) {
            pref_editor.putInt("ascent_limit" + i, ascent_limit[i]);
        }
        pref_editor.putInt("ascent_notify_interval", ascent_notify_interval);
        pref_editor.putInt("distance_notify_interval", distance_notify_interval);

        pref_editor.putInt("lap_auto_mode", lap_auto_mode);
        pref_editor.putInt("lap_auto_time", lap_auto_time);
        pref_editor.putInt("lap_auto_dist", lap_auto_dist);

        pref_editor.putString("track_labels1", track_labels1);
        pref_editor.putString("track_labels2", track_labels2);
        pref_editor.putString("track_labels3", track_labels3);

        pref_editor.putBoolean("home_loc_remind", home_loc_remind);
        pref_editor.putBoolean("permissions_remind", permissions_remind);

        pref_editor.putString("bt_hrate_connect_name", bt_hrate_connect_name);
        pref_editor.putString("bt_hrate_connect_address", bt_hrate_connect_address);
        pref_editor.putBoolean("bt_hrate_auto_connect", bt_hrate_auto_connect);

        pref_editor.putString("bt_power_connect_name", bt_power_connect_name);
        pref_editor.putString("bt_power_connect_address", bt_power_connect_address);
        pref_editor.putBoolean("bt_power_auto_connect", bt_power_auto_connect);

        pref_editor.putString("bt_cadence_connect_name", bt_cadence_connect_name);
        pref_editor.putString("bt_cadence_connect_address", bt_cadence_connect_address);
        pref_editor.putBoolean("bt_cadence_auto_connect", bt_cadence_auto_connect);

        pref_editor.putString("bt_temp_connect_name", bt_temp_connect_name);
        pref_editor.putString("bt_temp_connect_address", bt_temp_connect_address);
        pref_editor.putBoolean("bt_temp_auto_connect", bt_temp_auto_connect);

        pref_editor.putString("bt_fitness_connect_name", bt_fitness_connect_name);
        pref_editor.putString("bt_fitness_connect_address", bt_fitness_connect_address);
        pref_editor.putBoolean("bt_fitness_auto_connect", bt_fitness_auto_connect);

        pref_editor.putString("ant_hrate_connect_name", ant_hrate_connect_name);
        pref_editor.putString("ant_power_connect_name", ant_power_connect_name);
        pref_editor.putString("ant_cadence_connect_name", ant_cadence_connect_name);
        pref_editor.putString("ant_temp_connect_name", ant_temp_connect_name);

        pref_editor.putString("extra_url", extra_url);

        pref_editor.putLong("user_birth_date", user_birth_date);
        pref_editor.putFloat("user_body_height", user_body_height);
        pref_editor.putFloat("user_body_weight", user_body_weight);
        pref_editor.putInt("user_hrate_max", user_hrate_max);
        pref_editor.putInt("user_hrate_limit", user_hrate_limit);
        pref_editor.putInt("hrv_recording_interval", hrv_recording_interval);

        // apply queues the disk write and returns at once, whereas read_config uses a synchronous
        // commit for its one-shot flag.
        pref_editor.apply();
    }

    /**
     * Loads every setting from sTracksPrefsFile into the fields, logging each value with secrets
     * shown as dashes. Missing keys fall back to the matching _def constants or to literal values;
     * srtm3_calibration_dist and the three lap_auto settings fall back to the field's current
     * value instead. Some values are passed on at once: hosts and user name to the update checker,
     * tokens to the Strava client, and the dialog style to the dialog classes.
     */
    @Override
    public void read_config()
    {
        int i;

        log("");
        log("read_config");
        SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile",  Context.MODE_PRIVATE);

        // release_notes is a one-shot flag, read and then cleared with a synchronous commit, so a
        // true value is seen by only one read_config even if the process ends right after.
        open_release_notes = prefs.getBoolean("release_notes", false);
        log("open_release_notes = " + open_release_notes);

        Editor pref_editor = prefs.edit();
        pref_editor.putBoolean("release_notes", false);
        pref_editor.commit();   // set immediate  (no waiting)

        server_host = prefs.getString("server_host", server_host_list[0]);
        log("server_host = " + server_host);

        developer_host = prefs.getString("developer_host", developer_host_list[0]);
        log("developer_host = " + developer_host);

        if (prog_update != null)
            if (developer_mode)
                prog_update.set_host(developer_host);
            else
                prog_update.set_host(server_host);

        xserver_host = prefs.getString("xserver_host", xserver_host_list[0]);
        // unknown hosts fall back to the first list entry
        int ix = 0;
        // For a list A, B, C and a stored B, ix becomes 1. The loop keeps the last match, so
        // duplicate entries resolve to the later index.
        for (int k = 0; k < xserver_host_list.length; k++)
            if (xserver_host_list[k].equals(xserver_host)) ix = k;
        xserver_host = xserver_host_list[ix];
        log("xserver_host = " + xserver_host);

        stracks_user_name = prefs.getString("user", "");
        log("stracks_user_name = " + stracks_user_name);

        // language_init runs only when the stored language differs from the current one, so an
        // unchanged language is not set up again.
        String lang = prefs.getString("language", language_def);
        if (!lang.equals(language)) language_init(lang);
        log("language = " + language);

        if (prog_update != null && !stracks_user_name.equals(""))
            prog_update.set_user_name(stracks_user_name);

        stracks_user_pwd  = prefs.getString("password", "");
        log("password = --------");

        log("");
        strava_user_name = prefs.getString("strava_user", "");
        log("strava_user = " + strava_user_name);

        strava_access_token = prefs.getString("strava_access_token", "");
        log("strava_access_token = --------");

        strava_refresh_token = prefs.getString("strava_refresh_token", "");
        log("strava_refresh_token = --------");

        strava_expires_at = prefs.getLong("strava_expires_at", 0);
        log("strava_expires_at = " + time_format(strava_expires_at));

        // Without a refresh token the Strava login counts as absent. Name, access token and expiry
        // are cleared together before they reach the strava client, so it never gets a partial
        // set.
        if ( strava_refresh_token.equals("")) {
            strava_user_name = "";
            strava_access_token = "";
            strava_refresh_token = "";
            strava_expires_at = 0;
        }

        strava.setAccessToken(strava_access_token);
        strava.setRefreshToken(strava_refresh_token);
        strava.setExpiration(strava_expires_at);

        // Expiry is kept in seconds; gmap_update_session_token multiplies it by 1000 before
        // comparing with the clock.
        for (i = 0; i < 3; i++) {
            gmap_session_token[i] = prefs.getString("gmap_session_token" + i, "");
            log("gmap_session_token" + i + " = --------");
            gmap_session_expiry[i] = prefs.getLong("gmap_session_expiry" + i, 0);
            log("gmap_session_expiry" + i + " = " + gmap_session_expiry[i]);
        }

        log("");
        log("version_code_old = " + version_code_old);

        log("build_time = " + time_format(prefs.getLong("build_time", 0)));

        accuracy_filter = prefs.getFloat("accuracy_filter", accuracy_filter_def);
        log("accuracy_filter = " + accuracy_filter);

        ascent_eps = prefs.getFloat("ascent_eps", ascent_eps_def);
        log("ascent_eps = " + ascent_eps);

        point_mindist = prefs.getFloat("point_mindist", point_mindist_def);
        log("point_mindist = " + point_mindist);

        break_limit = prefs.getLong("break_limit", break_limit_def);
        log("break_limit = " + break_limit);

        track_simplify_eps = prefs.getFloat("track_simplify_eps", track_simplify_eps_def);
        log("track_simplify_eps = " + track_simplify_eps);

        track_simplify_bound = prefs.getInt("track_simplify_bound", track_simplify_bound_def);
        log("track_simplify_bound = " + track_simplify_bound);

        display_timeout = prefs.getLong("display_timeout", display_timeout_def);
        log("display_timeout = " + display_timeout);
        interaction_timeout = prefs.getInt("interaction_timeout", 0);
        log("interaction_timeout = " + interaction_timeout);

        display_brightness = prefs.getInt("display_brightness", display_brightness_def);
        log("display_brightness = " + display_brightness);

        track_auto_start = prefs.getBoolean("track_auto_start", track_auto_start_def);
        log("track_auto_start = " + track_auto_start);

        // Unlike its neighbours, this falls back to the field's current value, not a _def
        // constant.
        srtm3_calibration_dist = prefs.getFloat("srtm3_calibration_dist", srtm3_calibration_dist);
        log("srtm3_calibration_dist = " + srtm3_calibration_dist);

        dialog_style = prefs.getInt("dialog_style", dialog_style_def);
        MyDialog.setStyle(dialog_style);
        MyDialogBuilder.setStyle(dialog_style);
        log("dialog_style = " + dialog_style);

        menu_style = prefs.getInt("menu_style", menu_style_def);
        log("menu_style = " + menu_style);

        unit_system = prefs.getInt("unit_system", 0);
        log("unit_system = " + unit_system);

        use_barometer_altitude = prefs.getBoolean("use_barometer_altitude", true);
        log("use_barometer_altitude = " + use_barometer_altitude);

        use_srtm3_altitude = prefs.getBoolean("use_srtm3_altitude", true);
        log("use_srtm3_altitude = " + use_srtm3_altitude);

        live_tracking = prefs.getBoolean("live_tracking", true);
        log("live_tracking = " + live_tracking);

        show_help_buttons = prefs.getBoolean("show_help_buttons", true);
        log("show_help_buttons = " + show_help_buttons);

        map_tile_source = prefs.getString("map_tile_source", map_tile_source_def);
        log("map_tile_source = " + map_tile_source);

        map_show_waypoints = prefs.getBoolean("map_show_waypoints", map_show_waypoints_def);
        log("map_show_waypoints = " + map_show_waypoints);

        map_srtm3_points = prefs.getBoolean("map_srtm3_points", map_srtm3_points_def);
        log("map_srtm3_points = " + map_srtm3_points);

        map_calibration_points = prefs.getBoolean("map_calibration_points", map_calibration_points_def);
        log("map_calibration_points = " + map_calibration_points);

        map_track_width = prefs.getInt("map_track_width", map_track_width_def);
        log("map_track_width = " + map_track_width);

        map_point_width = prefs.getInt("map_point_width", map_point_width_def);
        log("map_point_width = " + map_point_width);

        map_track_color = prefs.getInt("map_track_color", map_track_color_def);
        log("map_track_color = " + map_track_color);

        map_course_width = prefs.getInt("map_course_width", map_course_width_def);
        log("map_course_width = " + map_course_width);

        map_course_color = prefs.getInt("map_course_color", map_course_color_def);
        log("map_course_color = " + map_course_color);

        map_external_sd = prefs.getBoolean("map_external_sd", false);
        log("map_external_sd = " + map_external_sd);

        log("");
        acoustic_signals_volume = prefs.getInt("acoustic_signals_volume", acoustic_signals_volume_def);
        log("acoustic_signals_volume = " + acoustic_signals_volume);

        for (i = 0; i < 16; i++) {
            sound_name[i] = prefs.getString("sound_name" + i, sound_name_def[i]);
            sound_uri[i] = prefs.getString("sound_uri" + i, sound_uri_def[i]);
            log(format("%2d %s  %s/%s", i, sound_title[i], sound_name[i], sound_uri[i]));
        }

        log("");
        for (i = 0; i < 3; i++) {
            ascent_limit[i] = prefs.getInt("ascent_limit" + i, ascent_limit_def[i]);
            log("ascent_limit" + i + " = " + ascent_limit[i]);
        }

        ascent_notify_interval = prefs.getInt("ascent_notify_interval", ascent_notify_interval_def);
        log("ascent_notify_interval = " + ascent_notify_interval);

        distance_notify_interval = prefs.getInt("distance_notify_interval", distance_notify_interval_def);
        log("distance_notify_interval = " + distance_notify_interval);

        log("");
        // Slot 0 is forced to the ECG sound whenever it is not silent, so that slot only ever
        // holds silent or ecg after a read.
        if (!sound_uri[0].equals("silent")) {
            sound_name[0] = "ECG";
            sound_uri[0] = "ecg";
        }

        // The defaults here are the fields' current values, so when a key is missing the value the
        // field held before read_config stays.
        lap_auto_mode = prefs.getInt("lap_auto_mode", lap_auto_mode);
        log("lap_auto_mode = " + lap_auto_mode);

        lap_auto_time = prefs.getInt("lap_auto_time", lap_auto_time);
        log("lap_auto_time = " + lap_auto_time);

        lap_auto_dist = prefs.getInt("lap_auto_dist", lap_auto_dist);
        log("lap_auto_dist = " + lap_auto_dist);

        track_labels1 = prefs.getString("track_labels1", track_labels1_def);
        log("track_labels1 = " + track_labels1);

        track_labels2 = prefs.getString("track_labels2", track_labels2_def);
        log("track_labels2 = " + track_labels2);

        track_labels3 = prefs.getString("track_labels3", track_labels3_def);
        log("track_labels3 = " + track_labels3);

        home_loc_remind = prefs.getBoolean("home_loc_remind", true);
        log("home_loc_remind = " + home_loc_remind);

        permissions_remind = prefs.getBoolean("permissions_remind", true);
        log("permissions_remind = " + permissions_remind);

        bt_hrate_auto_connect = prefs.getBoolean("bt_hrate_auto_connect", true);
        log("bt_hrate_auto_connect = " + bt_hrate_auto_connect);

        bt_power_auto_connect = prefs.getBoolean("bt_power_auto_connect", true);
        log("bt_power_auto_connect = " + bt_power_auto_connect);

        bt_cadence_auto_connect = prefs.getBoolean("bt_cadence_auto_connect", true);
        log("bt_cadence_auto_connect = " + bt_cadence_auto_connect);

        bt_temp_auto_connect = prefs.getBoolean("bt_temp_auto_connect", true);
        log("bt_temp_auto_connect = " + bt_temp_auto_connect);

        bt_fitness_auto_connect = prefs.getBoolean("bt_fitness_auto_connect", true);
        log("bt_fitness_auto_connect = " + bt_fitness_auto_connect);

        bt_hrate_connect_name = prefs.getString("bt_hrate_connect_name", "");
        log("bt_hrate_connect_name = " + bt_hrate_connect_name);
        bt_power_connect_name = prefs.getString("bt_power_connect_name", "");
        log("bt_power_connect_name = " + bt_power_connect_name);
        bt_cadence_connect_name = prefs.getString("bt_cadence_connect_name", "");
        log("bt_cadence_connect_name = " + bt_cadence_connect_name);
        bt_temp_connect_name = prefs.getString("bt_temp_connect_name", "");
        log("bt_temp_connect_name = " + bt_temp_connect_name);
        bt_fitness_connect_name = prefs.getString("bt_fitness_connect_name", "");
        log("bt_fitness_connect_name = " + bt_fitness_connect_name);

        bt_hrate_connect_address = prefs.getString("bt_hrate_connect_address", "");
        log("bt_hrate_connect_address = " + bt_hrate_connect_address);
        bt_power_connect_address = prefs.getString("bt_power_connect_address", "");
        log("bt_power_connect_address = " + bt_power_connect_address);
        bt_cadence_connect_address = prefs.getString("bt_cadence_connect_address", "");
        log("bt_cadence_connect_address = " + bt_cadence_connect_address);
        bt_temp_connect_address = prefs.getString("bt_temp_connect_address", "");
        log("bt_temp_connect_address = " + bt_temp_connect_address);
        bt_fitness_connect_address = prefs.getString("bt_fitness_connect_address", "");
        log("bt_fitness_connect_address = " + bt_fitness_connect_address);

        ant_hrate_connect_name = prefs.getString("ant_hrate_connect_name", "");
        log("ant_hrate_connect_name  = " + ant_hrate_connect_name);
        ant_power_connect_name = prefs.getString("ant_power_connect_name", "");
        log("ant_power_connect_name  = " + ant_power_connect_name);
        ant_cadence_connect_name = prefs.getString("ant_cadence_connect_name", "");
        log("ant_cadence_connect_name  = " + ant_cadence_connect_name);
        ant_temp_connect_name = prefs.getString("ant_temp_connect_name", "");
        log("ant_temp_connect_name  = " + ant_temp_connect_name);

        extra_url = prefs.getString("extra_url", "");
        log("extra_url  = " + extra_url);

        // Fixed defaults for the body and heart-rate settings: height 180, weight 70, maximum 180,
        // limit 160, recording interval 120.
        user_birth_date = prefs.getLong("user_birth_date", 0);
        log("user_birth_date = %d", user_birth_date);
        user_body_height = prefs.getFloat("user_body_height", 180);
        log("user_body_height = %.2f", user_body_height);
        user_body_weight = prefs.getFloat("user_body_weight", 70);
        log("user_body_weight = %.2f", user_body_weight);
        user_hrate_max = prefs.getInt("user_hrate_max", 180);
        log("user_hrate_max = %d", user_hrate_max);
        user_hrate_limit = prefs.getInt("user_hrate_limit", 160);
        log("user_hrate_limit = %d", user_hrate_limit);
        hrv_recording_interval = prefs.getInt("hrv_recording_interval", 120);
        log("hrv_recording_interval = %d", hrv_recording_interval);

        // A version change sets software_update and passes the previous code to reset_config, so
        // defaults replace many of the values just loaded.
        if (version_code != version_code_old) {
            software_update = true;
            log("software_update: reset_config");
            reset_config(version_code_old);
        }

        log("");
    }
    
    /**
     * Starts FileViewerActivity with the path in file_name and a menu icon resource in menu_image;
     * no result is expected.
     */
    @Override
    public void show_text_file(File file, boolean allow_edit)
    {
        log("");
        log("Start FileViewer: " + file.getPath());
        Bundle extras = new Bundle();
        extras.putString("file_name", file.getPath());
        extras.putInt("menu_image", R.drawable.action_menu_white48);
        Intent intent = new Intent(this, FileViewerActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Writes text to t.txt in tmp_folder with the default charset and opens it in the viewer. The
     * file is reused, so each call replaces the previous text; a write error is ignored and the
     * viewer opens whatever the file then holds.
     */
    @Override
    public void show_text(String text)
    {
        File tmp_file = new File(tmp_folder, "t.txt");
        try {
            FileOutputStream out = new FileOutputStream(tmp_file);
            out.write(text.getBytes());
            out.close();
        } catch (IOException ignored) {
        }
        show_text_file(tmp_file, false);
    }

    /**
     * In the array form each element is written followed by a newline, so n elements give n lines,
     * the last one also ending in a newline.
     */
    @Override
    public void show_text(String text[])
    {
        File tmp_file = new File(tmp_folder, "t.txt");
        try {
            FileOutputStream out = new FileOutputStream(tmp_file);
            for (int i = 0; i < text.length; i++) {
                out.write(text[i].getBytes());
                out.write('\n');
            }
            out.close();
        } catch (IOException ignored) {
        }
        show_text_file(tmp_file, false);
    }

    /**
     * Starts WayPointListActivity with the server host, port 9667, the waypoint folder and login
     * data; 9004 identifies its result. Port 9667 is the one every sTracksClient in this class
     * uses.
     */
    @Override
    public void start_waypoint_list()
    {
        log("Start Waypoint List");
        Intent intent = new Intent(context, WayPointListActivity.class);
        String file_path = waypoint_folder.getPath();
        intent.putExtra("extra_server_host", server_host);
        intent.putExtra("extra_server_port", 9667);
        intent.putExtra("extra_file_path", file_path);
        intent.putExtra("extra_user_name", stracks_user_name);
        intent.putExtra("extra_password", stracks_user_pwd);
        intent.putExtra("extra_language", language);
        intent.putExtra("extra_dialog_style", dialog_style);
        startActivityForResult(intent, 9004);
    }

    /**
     * Opens the track list over track_folder with one track file to upload, passing upload_mask on
     * unchanged. It is launched without a request code, so no result comes back here.
     */
    @Override
    public void track_list_upload(int upload_mask, File load_trk_file)
    {
        log(format("Start Track List: Upload (mask = %d)", upload_mask));
        Intent intent = new Intent(this, TrackListActivity.class);
        intent.putExtra("extra_server_host", server_host);
        intent.putExtra("extra_server_port", 9667);
        intent.putExtra("extra_track_folder", track_folder.getPath());
        intent.putExtra("extra_file_path", load_trk_file.getPath());
        if (external_sd_root != null)
            intent.putExtra("sd_external_path", external_sd_root.getPath());
        intent.putExtra("extra_language", language);
        intent.putExtra("extra_unit_system", unit_system);
        intent.putExtra("extra_dialog_style", dialog_style);
        intent.putExtra("extra_upload_mask", upload_mask);
        startActivity(intent);
    }

    /**
     * Imports go into course_folder, not track_folder. The result returns under 9002, the same
     * code as track_list_start.
     */
    @Override
    public void track_list_import(File import_path)
    {
        log("Track List Import: " + import_path.getPath());
        Intent intent = new Intent(this, TrackListActivity.class);
        intent.putExtra("extra_server_host", server_host);
        intent.putExtra("extra_server_port", 9667);
        intent.putExtra("extra_track_folder", course_folder.getPath());
        intent.putExtra("extra_import_path", import_path.getPath());
        if (external_sd_root != null)
            intent.putExtra("sd_external_path", external_sd_root.getPath());
        intent.putExtra("extra_language", language);
        intent.putExtra("extra_unit_system", unit_system);
        intent.putExtra("extra_dialog_style", dialog_style);
        startActivityForResult(intent, 9002);
    }

    /**
     * Full track list over track_folder, with a result under 9002.
     */
    @Override
    public void track_list_start()
    {
        log("Start Track List");
        Intent intent = new Intent(this, TrackListActivity.class);
        intent.putExtra("extra_server_host", server_host);
        intent.putExtra("extra_server_port", 9667);
        intent.putExtra("extra_track_folder", track_folder.getPath());
        if (external_sd_root != null)
            intent.putExtra("sd_external_path", external_sd_root.getPath());
        intent.putExtra("extra_language", language);
        intent.putExtra("extra_unit_system", unit_system);
        intent.putExtra("extra_dialog_style", dialog_style);
        intent.putExtra("extra_show_help", show_help_buttons);
        // trk_writer is only touched while a recording is running, when its file name goes out as
        // extra_current_track.
        if (started) intent.putExtra("extra_current_track", trk_writer.get_file().getName());
        startActivityForResult(intent, 9002);
    }

    /**
     * Course list over course_folder, optionally preselecting sel_trk, with a result under 9008.
     */
    @Override
    public void start_course_list(String sel_trk)
    {
        log("Start Course List");
        Intent intent = new Intent(this, TrackListActivity.class);
        if (sel_trk != null)
            intent.putExtra("extra_selected_track", sel_trk);
        intent.putExtra("extra_server_host", server_host);
        intent.putExtra("extra_server_port", 9667);
        intent.putExtra("extra_track_folder", course_folder.getPath());
        if (external_sd_root != null)
            intent.putExtra("sd_external_path", external_sd_root.getPath());
        intent.putExtra("extra_language", language);
        intent.putExtra("extra_unit_system", unit_system);
        intent.putExtra("extra_dialog_style", dialog_style);
        intent.putExtra("extra_show_help", show_help_buttons);
        startActivityForResult(intent, 9008);
    }

    /**
     * Starts BluetoothControlActivity for one device, given by the DEVICE_NAME and DEVICE_ADDRESS
     * extras.
     */
    @Override
    public void start_bluetooth_control(String dev_name, String dev_addr) {
        log("Start Bluetooth Control");
        Intent intent = new Intent(this, BluetoothControlActivity.class);
        intent.putExtra("DEVICE_NAME", dev_name);
        intent.putExtra("DEVICE_ADDRESS", dev_addr);
        startActivity(intent);
    }

    /**
     * Asks DataService to disconnect every device, then clears the address, names, state and
     * battery text of all five Bluetooth sensor kinds and saves, which also sends the cleared
     * values to the service. The ANT names are not cleared here.
     */
    @Override
    void bluetooth_reset() {
        startDataService("bt_disconnect", "all", "");
        bt_hrate_connect_address = "";
        bt_hrate_connect_name = "";
        bt_hrate_device_name = "";
        bt_hrate_connect_state = 0;
        bt_hrate_battery_level = "";
        bt_power_connect_address = "";
        bt_power_connect_name = "";
        bt_power_device_name = "";
        bt_power_connect_state = 0;
        bt_power_battery_level = "";
        bt_cadence_connect_address = "";
        bt_cadence_connect_name = "";
        bt_cadence_device_name = "";
        bt_cadence_connect_state = 0;
        bt_cadence_battery_level = "";
        bt_temp_connect_address = "";
        bt_temp_connect_name = "";
        bt_temp_device_name = "";
        bt_temp_connect_state = 0;
        bt_temp_battery_level = "";
        bt_fitness_connect_address = "";
        bt_fitness_connect_name = "";
        bt_fitness_device_name = "";
        bt_fitness_connect_state = 0;
        bt_fitness_battery_level = "";
        write_config();
    }

    /**
     * Hands the URL to an external app through ACTION_VIEW, whereas start_web_view keeps the page
     * inside the app.
     */
    @Override
    public void open_web_page(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse(url);
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * Shows url in WebViewActivity with a scale of a quarter of screen_width, e.g. 270 for a 1080
     * px wide screen.
     */
    @Override
    public void start_web_view(String url)
    {
        log("Start WebView");
        log("url = " + url);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("scale", screen_width / 4);
        startActivity(intent);
    }

    /**
     * Opens Strava's authorization page in Chrome. The code returned by the redirect arrives later
     * through hendleActivityIntent, which passes it to strava.login.
     */
    @Override
    public void strava_login()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // A new random state for each sign-in; only a redirect that brings it back is taken.
        String state = Long.toHexString(new SecureRandom().nextLong());
        // The state is saved with commit, not apply, so it is on disk before the browser opens and
        // hendleActivityIntent can compare it when the redirect arrives.
        getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit().putString("strava_state", state).commit();

        // Requests activity read and write scopes and carries the saved state as the state
        // parameter. The intent is then bound to the Chrome package; if Chrome is missing,
        // startActivity throws and the toast reports it.
        String urlString = "https://www.strava.com/oauth/authorize"
                + "?client_id=YOUR_STRAVA_CLIENT_ID&response_type=code"
                + "&redirect_uri=http://oauth-redirect.example/android/stracks/strava_redirect.html"
                + "&state=" + state + "&approval_prompt=auto"
                + "&scope=activity:write,activity:read";

        Uri data = Uri.parse(urlString);
        intent.setData(data);
        intent.setPackage("com.android.chrome");

        try {
            startActivity(intent);
        } catch (Exception e) {
            show_toast("Google Chrome not available.");
        }
    }

    /**
     * Help pages come from the app's bundled assets under help/ and open in the in-app web view.
     */
    @Override
    public void start_help_web_view(String page)
    {
        start_web_view("file:///android_asset/help/" + page);
    }

    /**
     * Takes new Strava tokens, looks up the athlete for a display name and saves everything.
     * expires_at is in seconds and is turned into milliseconds only for the log text, e.g. 3600 s
     * becomes 3,600,000 ms. The token fields are set before the empty check, so an empty access
     * token clears the one in memory without saving or contacting Strava.
     */
    @Override
    public void strava_update(final String access_token, final String refresh_token, long expires_at, boolean show)
    {
        String date, time;
        long msec = expires_at * 1000;
        SimpleDateFormat sdate = new SimpleDateFormat("HH:mm:ss");
        time = sdate.format(msec);
        sdate = new SimpleDateFormat("yyyy-MM-dd");
        date = sdate.format(msec);

        strava_access_token = access_token;
        strava_refresh_token = refresh_token;
        strava_expires_at = expires_at;

        if (strava_access_token.equals("")) return;

        String[] athlete = {"", "", ""};
        // The lookup fills the array in place. A null result means failure and its error text is
        // shown; on success the first two entries, joined by a space, become strava_user_name.
        strava.getCurrentAthlete(athlete);
        if (strava.getResult() == null) {
            acknowledge("Strava Error", strava.getError());
        } else {
            strava_user_name = athlete[0] + " " + athlete[1];
            update_strava_account();
            log("");
            log("strava_update");
            log("user_name:     " + strava_user_name);
            log("access_token:  --------");
            log("refresh_token: --------");
            log("expires at:    " + date + " " + time);
            log("");
            write_config();
            // strava_silent suppresses the confirmation toast for one update and is reset here.
            if (strava_silent) { strava_silent = false; return; }
            show_toast("Strava Token  " + time);
        }
    }

    /**
     * Gives the map view a session token for slot index. The stored token is reused while valid;
     * otherwise a new one is loaded through GMapTiles. The new token is saved at once for that
     * slot only. On failure the error is logged and the map view is not updated.
     */
    @Override
    public void gmap_update_session_token(int index)
    {
        long tnow = System.currentTimeMillis();     // UTC
        long expires_at = 1000 * gmap_session_expiry[index];

        SimpleDateFormat sdate = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        String expires_at_str = sdate.format(expires_at);
        String style = gmap_session_type[index];

        // Expiry is kept in seconds but compared in milliseconds: an expiry of 1,000 s counts as
        // valid while the clock reads under 1,000,000 ms.
        if (tnow < expires_at) {
            map_view.setGMapSessionToken(index, gmap_session_token[index]);
            log("GMap Token: " + style);
            log("Valid until " + expires_at_str);
            log("");
            return;
        }

        // writeLog is overridden so the loader's messages go to this activity's log.
        GMapTiles gmap = new GMapTiles(gmap_api_key) {
            @Override
            public void writeLog(String s) {
                sTracksBasic.this.log(s);
            }
        };

        // todo: Andere Sprache ?
        if (gmap.loadSessionToken(style, "de", "DE")) {
            gmap_session_token[index] = gmap.getSessionToken();
            gmap_session_expiry[index] = gmap.getExpiration();

            // store session token
            SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile",  Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor pref_editor = prefs.edit();
            pref_editor.putString("gmap_session_token" + index, gmap_session_token[index]);
            pref_editor.putLong("gmap_session_expiry" + index, gmap_session_expiry[index]);
            pref_editor.apply();

            // Recomputes the expiry from the new seconds value for the log line.
            expires_at = 1000 * gmap_session_expiry[index];
            expires_at_str = sdate.format(expires_at);
            log("GMap Token: " + style + "\n" + expires_at_str);

            map_view.setGMapSessionToken(index, gmap_session_token[index]);

        } else
            log("Error: " + gmap.getError());
    }

    /**
     * Plays the sound set for slot ix at the global acoustic_signals_volume. A slot set to tts
     * becomes a speech request built from the slot's title with spaces turned into colons, so the
     * title "Lap Time" gives "tts:Lap:Time".
     */
    @Override
    void play_sound(int ix)
    {
        String signal = sound_uri[ix];
        if (signal.equals("tts")) {
            signal = "tts:" + sound_title[ix].replace(" ", ":");
        }
        play_sound(signal, acoustic_signals_volume);
    }

    /**
     * Forwards a named sound to DataService, which plays it. Nothing is sent when the global
     * volume is zero or less, whatever volume is passed, or when the sound is silent or empty.
     */
    @Override
    void play_sound(String sound, int volume)
    {
        if (acoustic_signals_volume <= 0) return;

        if (sound.equals("silent") || sound.equals(""))
            return;

        startDataService("sound", sound, "" + volume);
    }

    /**
     * Plays a sound in this process through RingtoneManager instead of through DataService.
     * Built-in names map to raw resources of this package, default maps to the system notification
     * sound, and any other value is parsed as a URI, such as the content URIs that
     * getNotificationSounds lists. The volume and silent checks match play_sound.
     */
    @Override
    void play_ringtone(String ringtone)
    {
        if (acoustic_signals_volume <= 0) return;

        if (ringtone.equals("silent") || ringtone.equals("")) return;

        if (ringtone.equals("beep"))
            ringtone = "android.resource://" + pkg_name + "/raw/beep1000";
        else if (ringtone.equals("ecg"))
            ringtone = "android.resource://" + pkg_name + "/raw/ecg3500";
        else if (ringtone.equals("soft_bell"))
            ringtone = "android.resource://" + pkg_name + "/raw/soft_bell";
        else if (ringtone.equals("cowbell"))
            ringtone = "android.resource://" + pkg_name + "/raw/cowbell";
        else if (ringtone.equals("hawkcall"))
            ringtone = "android.resource://" + pkg_name + "/raw/hawkcall";
        else if (ringtone.equals("jodel"))
            if (ringtone.equals("jodel"))
                ringtone = "android.resource://" + pkg_name + "/raw/jodel";

        // Only the exact word default selects the system notification URI; everything else is
        // parsed as given.
        Uri notification = (ringtone.equals("default")) ? Settings.System.DEFAULT_NOTIFICATION_URI :
                Uri.parse(ringtone);
        Ringtone sinfo = RingtoneManager.getRingtone(this, notification);
        sinfo.play();
    }

    /**
     * Plays a raw resource once and releases the player when it completes. A positive volume sets
     * both channels, while zero or less keeps the player's default level.
     */
    @Override
    void play_media(int ref_id, final int msec, final float volume)
    {
        if (acoustic_signals_volume <= 0) return;

        // MediaPlayer.create returns a player for the resource that is already prepared.
        final MediaPlayer player = MediaPlayer.create(this, ref_id);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The listener stops and releases the player, so each call owns one player only for the
        // length of the clip.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.release();
            }
        });
        try {
            player.prepare();
        } catch (Exception e) {
            log("MediaPlayer: " + e.toString());
        }
        if (volume > 0.0f) player.setVolume(volume, volume);
        // A positive msec plays only the tail: it seeks to the duration minus (700 + msec). A 2000
        // ms clip with msec 500 starts at 800 and plays the last 1200 ms; a clip shorter than 700
        // + msec starts at 0.
        if (msec > 0) {
            int p = player.getDuration() - (700 + msec);
            if (p < 0) p = 0;
            player.seekTo(p);
        }
        player.start();
    }

    /**
     * Plays the beep resource, cut to its last dtmsec + 700 ms as in play_media, at the player's
     * default volume.
     */
    @Override
    void beep(final int dtmsec)
    {
        play_media(R.raw.beep1, dtmsec, -1);
    }

    /**
     * Vibrates once for msec milliseconds: from API 26 through VibrationEffect at default
     * amplitude, before that through the older vibrate(long).
     */
    @Override
    void vibrate(int msec)
    {
        final Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(msec, VibrationEffect.DEFAULT_AMPLITUDE));
        } else
            vibrator.vibrate(msec);
    }

    /**
     * A short 50 ms vibration.
     */
    @Override
    void vibrate()
    {
        vibrate(50);
    }

    /**
     * Opens WayPointMapActivity for the waypoint wpt_name with the map, SRTM3 and login settings
     * it needs; the result returns under 9003.
     */
    @Override
    void pick_waypoint(String wpt_name, boolean add_new)
    {
        Location loc;
        if (current_loc != null)
            loc = current_loc;
        else
            loc = last_known_loc;

        // Home opens one zoom level closer (16) than other waypoints (15).
        int zoom_level = wpt_name.equals("Home") ? 16 : 15;

        String srtm3_path = srtm3_folder.getPath();
        String maps_path = maps_folder.getPath();

        // Tiles come from the external SD folder only when that option is on and the folder is
        // known.
        if (map_external_sd && maps_folder_external != null)
            maps_path = maps_folder_external.getPath();

        Bundle extras;
        extras = new Bundle();
        extras.putBoolean("waypoint_developer_mode", developer_mode);
        extras.putString("waypoint_language", language);
        // The SRTM3 download address is xserver_host followed by a fixed path.
        extras.putString("waypoint_srtm3_url", xserver_host + "/local/data/SRTM3/all");
        extras.putString("waypoint_srtm3_path", srtm3_path);
        extras.putString("waypoint_maps_path", maps_path);
        extras.putString("waypoint_name", wpt_name);
        extras.putString("waypoint_user", stracks_user_name);
        extras.putString("waypoint_password", stracks_user_pwd);
        extras.putBoolean("waypoint_new", add_new);
        extras.putInt("waypoint_zoom", zoom_level);
        extras.putString("waypoint_xserver_host", xserver_host);

        // The current fix is preferred, then last_known_loc. With neither, no coordinates are sent
        // and the activity gets only the other extras.
        if (loc != null) {
            double gps_lon = loc.getLongitude();
            double gps_lat = loc.getLatitude();
            double gps_alt = loc.getAltitude();
            extras.putDouble("waypoint_latitude", gps_lat);
            extras.putDouble("waypoint_longitude", gps_lon);
            extras.putDouble("waypoint_altitude", gps_alt);
        }

        if (home_loc != null) {
            double home_lon = home_loc.getLongitude();
            double home_lat = home_loc.getLatitude();
            double home_alt = home_loc.getAltitude();
            extras.putDouble("waypoint_home_latitude", home_lat);
            extras.putDouble("waypoint_home_longitude", home_lon);
            extras.putDouble("waypoint_home_altitude", home_alt);
        }

        Intent intent = new Intent(this, WayPointMapActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, 9003);
    }

    /**
     * Reloads every .wpt file in waypoint_folder into the waypoints array and, when add_to_map is
     * set, onto the map overlay. num_waypoints becomes the file count; array slots beyond it keep
     * old entries and are not used.
     */
    @Override
    void read_waypoints(boolean add_to_map)
    {
        log("read_waypoints");

        File[] wp_files = waypoint_folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".wpt");
            }
        });

        // listFiles returns null when the folder is missing or unreadable; the method then stops
        // before touching the loaded waypoints or the overlay.
        if (wp_files == null) { show_toast("wp_files: null"); return; }

        int n = wp_files.length;
        // The array grows with 256 spare slots, so 300 files with a 256-slot array give 556 slots;
        // it never shrinks.
        if (n > waypoints.length) waypoints = new WayPoint[n + 256];

        // Overlay waypoints are cleared even when add_to_map is false, so a reload without it
        // leaves the map with no waypoints.
        if (map_overlay != null)
            map_overlay.clear_wpoints();

        for (int i = 0; i < n; i++) {
            WayPoint wpoint = new WayPoint();
            wpoint.read(wp_files[i]);
            // A waypoint named Home also sets home_loc and the overlay's home marker; with several
            // such files the last one read wins.
            if (wpoint.getName().equals("Home")) {
                log("Home Waypoint found");
                home_loc = new Location("gps");
                home_loc.setLongitude(wpoint.getLongitude());
                home_loc.setLatitude(wpoint.getLatitude());
                home_loc.setAltitude(wpoint.getAltitude());
                if (map_view != null) {
                    map_overlay.setHome(home_loc);
                    map_view.postInvalidate();
                }


            }
            if (add_to_map && map_overlay != null)
                map_overlay.addWayPoint(wpoint.getName(), wpoint.getLocation(), false);

            waypoints[i] = wpoint;
        }

        num_waypoints = n;
        log("num_waypoints = " + num_waypoints);
    }

    /**
     * Scans the loaded waypoints linearly by Location.distanceTo, which measures in metres; on a
     * tie the earlier entry wins. Returns null only when no waypoints are loaded, and some
     * waypoint otherwise.
     */
    @Override
    public WayPoint find_closest_waypoint(Location act_loc, double radius)
    {
        log("find closest waypoint");
        if ( num_waypoints == 0 ) return null;

        int ix = 0;
        double d = Double.MAX_VALUE;
        for ( int i = 0; i < num_waypoints; i++ ) {
            double dk = act_loc.distanceTo(waypoints[i].getLocation());
            if ( dk < d ) {
                d = dk;
                ix = i;
            }
        }

        return waypoints[ix];
    }

    /**
     * The numeric forms format the value with %d or %f and send it through the String form.
     */
    @Override
    public void updateDataServiceConfig(String par, int val)
    {
        String sval = format("%d", val);
        updateDataServiceConfig(par, sval);
    }

    @Override
    public void updateDataServiceConfig(String par, double val)
    {
        String sval = format("%f", val);
        updateDataServiceConfig(par, sval);
    }

    /**
     * Booleans go as the words true or false, matching the %b values in write_config's full
     * update.
     */
    @Override
    public void updateDataServiceConfig(String par, boolean val)
    {
        String sval = "false";
        if (val) sval = "true";
        updateDataServiceConfig(par, sval);
    }

    /**
     * Sends one key in param1 and its value in param2 as an update_config command, whereas
     * write_config sends the whole list in param1 alone. This form uses plain startService and has
     * no missing_permissions check.
     */
    @Override
    public void updateDataServiceConfig(String par, String val)
    {
        Intent dataServiceIntent = new Intent(context, DataService.class);
        dataServiceIntent.putExtra("cmd", "update_config");
        dataServiceIntent.putExtra("param1", par);
        dataServiceIntent.putExtra("param2", val);
        startService(dataServiceIntent);
    }

    /**
     * Sends command cmd to DataService as an Intent with cmd, param1 and param2 extras; null
     * parameters are left out rather than sent empty. Nothing is sent while any permission is
     * missing. An exception from starting the service is logged, not thrown.
     */
    @Override
    public void startDataService(String cmd, String param1, String param2)
    {
        if (missing_permissions > 0) return;

        Intent dataServiceIntent = new Intent(context, DataService.class);
        dataServiceIntent.putExtra("cmd", cmd);
        if (param1 != null)
            dataServiceIntent.putExtra("param1", param1);
        if (param2 != null)
            dataServiceIntent.putExtra("param2", param2);

        try {
            // From API 26 a background app may not use startService, so startForegroundService is
            // used, and the service must then call startForeground soon after starting.
            if (android.os.Build.VERSION.SDK_INT < 26) {
                startService(dataServiceIntent);
            } else {
                startForegroundService(dataServiceIntent);
            }
        } catch (Exception e) {
            log("ERROR: CANNOT START SERVICE");
            log(e.toString());
        }
    }

    /**
     * Two-argument form with no param2.
     */
    @Override
    public void startDataService(String cmd, String param1)
    {
        startDataService(cmd, param1, null);
    }

    /**
     * Delayed form: a new thread waits delay_msec, then sends cmd with param1 only. The caller
     * returns at once.
     */
    @Override
    public void startDataService(final String cmd, final String param1, final int delay_msec)
    {
        MyThread thread = new MyThread() {
            @Override
            public void run() {
                sleep(delay_msec);
                startDataService(cmd, param1);
            }
        };
        thread.start();
    }

    /**
     * Reports whether DataService is among the running services, matched by class name. Newer
     * Android versions list only the caller's own services in getRunningServices, which covers
     * this check. Services whose names start with com.dsi.ant are logged along the way; the scan
     * stops at the DataService match, so entries after it are not logged.
     */
    @Override
    public boolean checkDataService()
    {
        log("");
        log("checkDataService");
        String service = DataService.class.getName();
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serList = manager.getRunningServices(Integer.MAX_VALUE);
        log("services: " + serList.size());

        boolean service_running = false;

        for (ActivityManager.RunningServiceInfo ser : serList) {
            if (ser.service.getClassName().startsWith("com.dsi.ant"))
                log(ser.service.getClassName());
            if (service.equals(ser.service.getClassName())) {
                service_running = true;
                break;
            }
        }

        log("service_running = " + service_running);

        return service_running;
    }

    /**
     * Sends exit only while the service runs, because startDataService would otherwise start the
     * service just to deliver the command.
     */
    @Override
    public void stopDataService()
    {
        if (checkDataService())
            startDataService("exit", "");
        return;
    }

    /**
     * Starts GpsService with a command and its options. Two extras use other names than the
     * parameters: goto_active_point goes as skip and mindist as start; file, speed and accuracy
     * keep their names.
     */
    @Override
    public void startGpsService(String cmd, String file, boolean goto_active_point, float speed, int mindist, float accuracy)
    {
        Intent gpsServiceIntent = new Intent(context, GpsService.class);
        gpsServiceIntent.putExtra("cmd", cmd);
        gpsServiceIntent.putExtra("skip", goto_active_point);
        gpsServiceIntent.putExtra("file", file);
        gpsServiceIntent.putExtra("speed", speed);
        gpsServiceIntent.putExtra("start", mindist);
        gpsServiceIntent.putExtra("accuracy", accuracy);
        startService(gpsServiceIntent);
    }

    /**
     * Stops GpsService directly instead of sending it a command.
     */
    @Override
    public void stopGpsService()
    {
        Intent gpsServiceIntent = new Intent(context, GpsService.class);
        stopService(gpsServiceIntent);
    }
    
    /**
     * Appends a constant salt to pw, digests the result with MessageDigest and returns the digest
     * as hex, two %02x digits per byte. If the digest cannot be made, the exception is logged and
     * the empty string is returned. The log shows only dashes.
     */
    @Override
    public String hash_password(String pw)
    {
        String pw_plus = pw + "<password-salt>";
        String pw_crypt = "";
        try {
            MessageDigest dig = MessageDigest.getInstance("SHA256");
            dig.update(pw_plus.getBytes());
            byte[] d = dig.digest();
            for (int i = 0; i < d.length; i++) 
                pw_crypt += format("%02x", d[i]);
        } catch (Exception e) {
            log("encrypt exception: " + e.toString());
        }
        log("password: --------");
        log("hash: --------");
        log("");
        return pw_crypt;
    }

    /**
     * Connects to the server on port 9667 under the user name with the password no_check, then
     * sends the Strava access token, all on a background thread. A failed connect ends the thread
     * without any message. The token is read when the thread runs, not when this method is called.
     */
    @Override
    public void send_strava_token()
    {
        sTracksClient stracks = new sTracksClient(this, null, client_version);
        stracks.set_host(server_host);
        stracks.set_port(9667);
        stracks.set_timeout(server_timeout);
        stracks.set_user(stracks_user_name);
        stracks.set_password("no_check");

        final sTracksClient client = stracks;
        MyThread login_thread = new MyThread() {
            @Override
            public void run() {
                int err = client.connect();
                if (err != 0) return;
                client.send_strava_token(strava_access_token);
            }
        };
        login_thread.start();
    }

    /**
     * Uploads crash_file on a background thread, but only when a user name is set and the file
     * exists; a toast announces the attempt.
     */
    @Override
    public void send_crash_report()
    {
        if (stracks_user_name.equals("")) return;

        if (!crash_file.exists()) return;

        show_toast("Sending Crash Report");

        sTracksClient stracks = new sTracksClient(this, null, client_version) {
            @Override
            public void write_log(String s) {
                sTracksBasic.this.log(s);
            }
        };
        stracks.set_host(server_host);
        stracks.set_port(9667);
        stracks.set_timeout(server_timeout);
        stracks.set_user(stracks_user_name);

        stracks.set_password("no_check");

        final sTracksClient client = stracks;
        MyThread login_thread = new MyThread() {
            @Override
            public void run() {
                int err = client.connect();
                if (err != 0) return;
                boolean ok = client.send_crash_report(crash_file);
                // On success the report is renamed to crash_file_save, so the exists check skips
                // it next time; after a failed upload it stays in place for a later call.
                if (ok) crash_file.renameTo(crash_file_save);
            }
        };
        login_thread.start();
    }

    /**
     * Uploads the service, main and track list logs from log_folder under the given name, with the
     * password no_check and only when a user name is set. Failures to connect or send are reported
     * by toast.
     */
    @Override
    public void send_log_files(String name)
    {
        if (stracks_user_name.equals("")) return;

        final File files[] = new File[] {
                new File(log_folder, "service_log.txt"),
                new File(log_folder, "logfile.txt"),
                new File(log_folder, "tracklist_log.txt"),
        };

        sTracksClient stracks = new sTracksClient(this, null, client_version) {
            @Override
            public void write_log(String s) {
                sTracksBasic.this.log("sTracksClient: " + s);
            }
        };
        stracks.set_host(server_host);
        stracks.set_port(9667);
        stracks.set_timeout(server_timeout);
        stracks.set_user(stracks_user_name);

        stracks.set_password("no_check");

        final String fname = name;
        final sTracksClient client = stracks;
        MyThread thread = new MyThread() {
            @Override
            public void run() {
                int err = client.connect();
                if (err != 0) { show_toast("connect failed"); return; }
                // The first two files are always sent. The third goes only when it exists, by
                // passing a count of 3 instead of 2, which works because it is last in the array.
                int num_files = files[2].exists() ? 3 : 2;
                boolean ok = client.send_files(files, num_files, fname);
                if (!ok) show_toast("sending log files failed");
            }
        };
        thread.start();
    }

    /**
     * Uploads one waypoint file with the real password, unlike the token, crash and log uploads,
     * which send no_check; a user name is required.
     */
    @Override
    public void send_waypoint(File file)
    {
        if (stracks_user_name.equals("")) return;

        show_toast("send " + file.getPath());
        sTracksClient stracks = new sTracksClient(this, null, client_version);
        stracks.set_host(server_host);
        stracks.set_port(9667);
        stracks.set_timeout(server_timeout);
        stracks.set_user(stracks_user_name);
        stracks.set_password(stracks_user_pwd);

        final File pfile = file;
        final sTracksClient client = stracks;
        MyThread thread = new MyThread() {
            @Override
            public void run() {
                int err = client.connect();
                if (err != 0) { show_toast("connect failed"); return; }
                boolean ok = client.send_wpt(pfile);
                if (!ok) show_toast("sending waypoint failed");
            }
        };
        thread.start();
    }

    /**
     * Creates a waypoint at loc named name and stamped with the current local date and time, saves
     * it as name.wpt in waypoint_folder, replacing any file of that name, and uploads it in the
     * background when a user name is set. The WayPoint is returned at once in every case, before
     * any upload ends.
     */
    @Override
    public WayPoint update_waypoint(String name, Location loc)
    {
        Date sysdate = new GregorianCalendar().getTime();
        String date = new SimpleDateFormat("yyyy-MM-dd").format(sysdate);
        String time = new SimpleDateFormat("HH:mm:ss").format(sysdate);
        double lon = loc.getLongitude();
        double lat = loc.getLatitude();
        double alt = loc.getAltitude();

        WayPoint wp = new WayPoint(name, date, time, lon, lat, alt);

        final File file = new File(waypoint_folder, name + ".wpt");
        // A failed save shows a toast and skips the upload.
        if (!wp.write(file)) { show_toast(file.getName() + " not saved."); return wp; }


        if (stracks_user_name.equals("")) return wp;

        sTracksClient stracks = new sTracksClient(this, null, client_version);
        stracks.set_host(server_host);
        stracks.set_port(9667);
        stracks.set_timeout(server_timeout);
        stracks.set_user(stracks_user_name);
        stracks.set_password(stracks_user_pwd);

        final sTracksClient client = stracks;
        MyThread thread = new MyThread() {
            @Override
            public void run() {
                int err = client.connect();
                if (err != 0) { show_toast("Upload Waypoint: " + client.get_error()); return; }
                boolean ok = client.send_wpt(file);
                if (!ok) show_toast("Upload Waypoint: " + client.get_error());
                else
                    show_toast(file.getName() + " uploaded.");
            }
        };
        thread.start();

        return wp;
    }

    /**
     * Uploads a track file while a modal horizontal progress dialog counts kilobytes. The socket
     * callbacks post their dialog updates through handler. The worker connects, sends, waits 2.5 s
     * so the final progress stays visible, then closes the dialog whether or not the upload
     * worked.
     */
    @Override
    public void stracks_upload(File trk_file)
    {
        log("stracks_upload: " + trk_file.getName());
        final String fname = trk_file.getName();

        Drawable drawable = getDrawable(R.drawable.progress_red);
        final MyProgressDialog dialog = new MyProgressDialog(this);
        dialog.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
        dialog.setTitle("sTracks Upload");
        dialog.setMessage(fname);
        dialog.setCancelable(false);
        dialog.setProgressDrawable(drawable);
        dialog.show();

        LedaSocket socket = new LedaSocket()
        {
            // The last kilobyte count shown, used to skip updates that would not move the bar.
            int last_kb = 0;

            @Override
            public void progress_init(int nbytes)
            {
                // Byte totals become whole kilobytes, so 250,000 bytes gives a maximum of 244.
                final int kb_max = nbytes / 1024;
                log("total bytes: " + nbytes);
                handler.post(new Runnable() { public void run() {
                    dialog.setMax(kb_max);
                    dialog.setProgress(0);
                }});
            }

            @Override
            public void progress(int nbytes, int max_bytes)
            {
                final int kb = nbytes / 1024;
                // Posts only when the whole-kilobyte value changes: 1,100 and 2,000 bytes both
                // give 1, so only the first of them posts.
                if (kb == last_kb) return;
                handler.post(new Runnable() { public void run() {
                    dialog.setProgress(kb);
                }});
                last_kb = kb;
            }
        };


        sTracksClient client = new sTracksClient(this, socket, client_version) {
            @Override
            public void write_log(String s) {
                sTracksBasic.this.log("sTracksClient: " + s);
            }

            // Login messages from the client appear in an acknowledge dialog titled sTracks Login.
            @Override
            public void acknowledge_dialog(String s) {
                acknowledge("sTracks Login", s);
            }
        };

        client.set_host(server_host);
        client.set_port(9667);
        client.set_timeout(server_timeout);
        client.set_user(stracks_user_name);
        client.set_password(stracks_user_pwd);

        final sTracksClient mclient = client;
        final File ufile = trk_file;
        MyThread utrk_thread = new MyThread() {
            @Override
            public void run() {
                int err = mclient.connect();
                if (err != 0) {
                    show_toast(mclient.get_error());
                } else {
                    mclient.send_trk(ufile);
                }

                // This wait and the dismiss also run after a failed connect, whose error text has
                // already been shown as a toast.
                sleep(2500);
                dialog.dismiss();
            }
        };
        utrk_thread.start();
    }

    /**
     * Shows a spinner, sends DataService the crash command after 2 s, closes the spinner, and 1 s
     * later finishes this task and removes it from recent tasks.
     */
    @Override
    public void produce_crash()
    {
        final MyProgressDialog dialog = new MyProgressDialog(this);
        dialog.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_SPINNER);
        dialog.setProgressDrawable(getDrawable(R.drawable.progress_spinner_blue));
        dialog.setMessage("Program Crash ...");
        dialog.show();

        MyThread thread = new MyThread() {
            @Override
            public void run() {
                sleep(2000);
                startDataService("crash", "");
                dialog.dismiss();
                sleep(1000);
                finishAndRemoveTask();
            }
        };

        thread.start();
    }

    /**
     * Opens an email chooser, adding recipient, subject, text and attachment each only when
     * non-null. The message/rfc822 type limits the chooser to apps that handle email. An
     * attachment is shared through the pkg_name FileProvider with a read grant, as in shareFile.
     */
    @Override
    public void send_mail(String to, String subject, String text, File attach)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        if (to != null) intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] { to } );
        if (subject != null) intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                subject);
        if (text != null) intent.putExtra(android.content.Intent.EXTRA_TEXT,
                text);
        intent.setType("message/rfc822");
        if (attach != null) {
            intent.putExtra(android.content.Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(this, pkg_name, attach));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Saves bitmap as a JPEG at quality 95 into file, or with a null bitmap sends file as it is,
     * then pushes it to server_host port 8888 over a LedaSocket. The exchange is header, reply ok,
     * 1 s pause, file, reply ok, 1 s pause, disconnect. A failed connect returns false, and so
     * does any reply other than ok, after logging it and disconnecting. It blocks and sleeps on
     * my_thread, so it has to run on that worker.
     */
    @Override
    public boolean send_bitmap(final MyThread my_thread,
                               final Bitmap bitmap,
                               final File file,
                               final MyProgressDialog progress_diag)
    {
        log("send_bitmap: name = " + file.getName());

        GregorianCalendar date = new GregorianCalendar();
        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String sdate = form.format(date.getTime());

        if (bitmap != null) {
            try {
                // A failure while compressing or writing is ignored, and the file is then sent
                // with whatever it holds.
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                show_toast("Bitmap: " + file.getPath());
                out.close();
            } catch (Exception e) {
            }
        } else {
            show_toast("JPG-File: " + file.getPath());
        }

        log("send: " + file.getPath());
        log("size =  " + (int)file.length());

        LedaSocket socket = new LedaSocket()
        {
            int last_kb = 0;

            @Override
            public void progress_init(int nbytes)
            {
                final int kb_max = nbytes / 1024;
                log("total bytes: " + nbytes);
                handler.post(new Runnable() { public void run() {
                    progress_diag.setMax(kb_max);
                }});
            }

            @Override
            public void progress(final int nbytes, final int max_bytes)
            {
                final int kb = nbytes / 1024;
                final int kb_max = max_bytes / 1024;
                if (kb == last_kb) return;
                handler.post(new Runnable() { public void run() {
                    log(format("%3d / %d kb", kb, kb_max));
                    progress_diag.setProgress(kb);
                }});
                last_kb = kb;
            }
        };

        // Sets a 5 s timeout on the socket before connecting.
        socket.setTimeout(5000);
        if (!socket.connect(server_host, 8888)) {
            log("send_bitmap: connect failed");
            return false;
        }

        // The header holds the user name, client_version with two decimals, the word bmp and a
        // local time stamp in yyyy-MM-dd-HH-mm-ss form, separated by spaces.
        String s = format("%s %.2f bmp %s", stracks_user_name, client_version, sdate);

        socket.sendString(s);

        s = socket.receiveString();
        if (!s.equals("ok")) {
            log("send_bitmap: " + s);
            socket.disconnect();
            return false;
        }

        my_thread.sleep(1000);
        socket.sendFile(file);

        log("send_bitmap finished");

        s = socket.receiveString();
        if (!s.equals("ok")) {
            log("send_bitmap: " + s);
            socket.disconnect();
            return false;
        }

        my_thread.sleep(1000);
        socket.disconnect();

        return true;
    }

    /**
     * recreate destroys this activity and builds a new instance, which runs the lifecycle from
     * onCreate again.
     */
    @Override
    void restart() {
        recreate();
    }

    /**
     * Appends sound choices to the two lists in parallel, so a title and its URI share an index.
     * Ten built-in entries come first in a fixed order, starting with silent and tts, followed by
     * the system notification sounds. Returns the size of the title list, which includes any
     * entries the caller's list already held.
     */
    @Override
    public int getNotificationSounds(ArrayList<String> notify_titles,
                                     ArrayList<String> notify_uris)
    {
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        notify_titles.add(string_silent);
        notify_uris.add("silent");
        notify_titles.add(string_voice_output);
        notify_uris.add("tts");
        notify_titles.add("Beep");
        notify_uris.add("beep");
        notify_titles.add("ECG");
        notify_uris.add("ecg");
        notify_titles.add("Theetone");
        notify_uris.add("theetone");
        notify_titles.add("Arcturus");
        notify_uris.add("arcturus");
        notify_titles.add("Soft Bell");
        notify_uris.add("soft_bell");
        notify_titles.add("Kuhglocken");
        notify_uris.add("cowbell");
        notify_titles.add("Adlerschrei");
        notify_uris.add("hawkcall");
        notify_titles.add("Jodeln");
        notify_uris.add("jodel");
        Cursor cursor = manager.getCursor();
        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            String id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            notify_titles.add(title);
            // A system URI that does not already contain /id gets the row id appended, so a base
            // of x/media with id 27 becomes x/media/27 and each entry names a single sound.
            if (!(uri.indexOf("/" + id) != -1)) uri = uri + "/" + id;
            notify_uris.add(uri);
        }
        return notify_titles.size();
    }

    /**
     * Opens the system picker for notification sounds with title as its heading. It preselects the
     * current default notification sound and offers a default entry but no silent one; request
     * code 0 identifies the result.
     */
    @Override
    void select_sound(String title)
    {
        Uri notify_uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, notify_uri);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        startActivityForResult(i, 0);
    }

    /**
     * Asks the system to uninstall this package through ACTION_DELETE, and the user confirms in
     * the system's own dialog.
     */
    @Override
    void uninstall_app()
    {
        Uri packageURI = Uri.parse("package:" + pkg_name);
        Intent uninstallIntent =
                new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
    }

    /**
     * Asks the update server for the latest version and build time and logs both sides. The ANT+
     * plugin version, when available, and meta_data go along as extra arguments. With
     * check_updates off nothing further happens. Returns true only when the update dialog was
     * opened.
     */
    @Override
    boolean check_for_updates()
    {
        float remote_version;
        String remote_build_time;

        log("");
        log("check_for_updates");

        // The arguments are rebuilt on every call; set_args("") drops the previous ones before
        // add_args appends.
        prog_update.set_args("");

        if (ant_available && antplus_plugins_version != null)
            prog_update.add_args("&ant=" + antplus_plugins_version);

        prog_update.add_args("&msg=" + meta_data);

        remote_version = prog_update.getRemoteVersion();
        remote_build_time = prog_update.getRemoteBuildTime();
        log("client_version = " + client_version);
        log("remote_version = " + remote_version);
        log("");
        log("local_build_time  = " + build_string);
        log("remote_build_time = " + remote_build_time);
        log("");

        if (!check_updates) {
            log("No Software Update (play version)");
            log("");
            return false;
        }

        // In developer mode build times are compared as strings, so their format must sort
        // lexicographically in time order; a newer one also stops the splash spin before the
        // dialog. Otherwise remote_version must be strictly greater than client_version.
        if (developer_mode) {
            if (remote_build_time.compareTo(build_string) > 0) {
                log("developer update");
                splash_anim_stopped = true;
                prog_update.update_dialog(true, -1);
                return true;
            }
        } else {
            if (remote_version > client_version) {
                log("update");
                prog_update.update_dialog(true, remote_version);
                return true;
            }
        }

        return false;
    }

    /**
     * Handles an incoming intent whose data URI is either a Strava OAuth redirect or a file to
     * open. Returns false at once when there is no URI; otherwise the work runs on a background
     * thread and true is returned before it finishes.
     */
    @Override
    boolean hendleActivityIntent(Intent intent)
    {
        log("hendleActivityIntent");

        final Uri data_uri = intent.getData();
        final String action = intent.getAction();

        if (data_uri == null) {
            log("data_uri = null");
            log("");
            return false;
        }

        MyThread thread = new MyThread() {
            @Override
            public void run() {
                String uri_s1 = data_uri.toString();
                // The decoded string is used for logging, prefix matching and extracting the code,
                // while the state comes from the undecoded Uri's query parameter.
                String uri_s = URLDecoder.decode(uri_s1);
                String mime = getContentResolver().getType(data_uri);
                String scheme = data_uri.getScheme();

                log("intent action: " + action);
                log("intent uri:    " + uri_s);
                log("intent scheme: " + scheme);
                log("intent mime:   " + mime);
                log("");


                // A redirect counts only if the state saved by strava_login is non-empty and
                // equals the URI's state parameter. The saved state is then removed at once, so
                // the same redirect cannot be used twice.
                if (uri_s.startsWith("oauth://stracks/strava")) {

                    SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
                    String state = prefs.getString("strava_state", "");
                    if (state.equals("") || !state.equals(data_uri.getQueryParameter("state"))) {
                        show_toast("Strava: sign-in not started here.");
                        return;
                    }
                    prefs.edit().remove("strava_state").commit();

                    // The code runs from just after code= to the next & or the end of the string:
                    // for …?state=s&code=abc&scope=x it is abc.
                    int ix1 = uri_s.indexOf("code=");
                    if (ix1 == -1) {
                        show_toast("Strava: no code received.");
                        return;
                    }
                    int ix2 = uri_s.indexOf("&", ix1);
                    if (ix2 == -1) ix2 = uri_s.length();
                    String code = uri_s.substring(ix1 + 5, ix2);

                    show_toast(code);

                    strava.login(code);

                } else {
                    // Other URIs become local files through contentToFile; .gps files load
                    // directly as a track, and anything else goes to the track list for import
                    // into course_folder.
                    File file = contentToFile(data_uri);
                    if (file == null) return;
                    String fpath = file.getPath();

                    log("intent path: " + fpath);

                    if (fpath.endsWith(".gps")) {
                        track_load_gps(file, null, false);
                    } else
                        track_list_import(file);
                }
            }
        };
        thread.start();
        return true;
    }

    /**
     * Returns false for every file and password.
     */
    @Override
    public boolean check_password(String file, String pwd)
    {
        return false;
    }
}
