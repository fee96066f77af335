/*
 * Asks the update server for its current version and offers to download and install the package.
 * updateRemoteVersion sends the app and build details as a query and stores the parsed answer;
 * getRemoteVersion and getRemoteBuildTime fetch once and reuse the result until set_host or
 * set_update_dir clears the fetched flag. update_dialog posts a dialog to the UI thread whose
 * Update button runs download_and_install on a new thread, which saves the package under folder,
 * marks the release notes in the preferences and hands the file to the installer through a
 * FileProvider URI. write_log and error_handler are empty hooks a subclass can override.
 */
package com.cyratia.share.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.network.HttpClient;

import java.io.File;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Checks the app's update server for a newer version and installs it.
 * The server answers http://host/update_dir/version.txt with two lines, the version and its build
 * time ("yyyy/MM/dd HH:mm:ss"); the package itself is http://host/update_dir/app_name.apk.
 */
public class SoftwareUpdate {
    Activity activity;
    File folder;
    String update_dir;
    String app_name;
    float version;
    String host = "";
    String svn_revision = "";
    String build_time = "";
    String prefs_name;
    String user_name = "";
    String args = "";
    /**
     * Set at the start of each fetch, so a failed fetch is not repeated by the getters; only
     * set_host and set_update_dir clear it.
     */
    boolean fetched;
    float remote_version;
    String remote_build_time = "";

    public SoftwareUpdate(Activity activity, File folder, String update_dir, String app_name, float version) {
        this.activity = activity;
        this.folder = folder;
        this.update_dir = update_dir;
        this.app_name = app_name;
        this.version = version;
    }

    public void write_log(String s) {}
    public void error_handler(String s) {}

    public void set_host(String host) { this.host = host; fetched = false; }
    public void set_update_dir(String dir) { update_dir = dir; fetched = false; }
    public void set_svn_revision(String rev) { svn_revision = rev; }
    public void set_build_time(String time) { build_time = time; }
    public void set_prefs_name(String name) { prefs_name = name; }
    public void set_user_name(String name) { user_name = name; }
    public void set_args(String a) { args = a; }
    /**
     * args is appended to the query as it is, without encoding.
     */
    public void add_args(String a) { args += a; }

    private String url(String file) {
        return "http://" + host + "/" + update_dir + "/" + file;
    }

    /**
     * A failed encoding sends the parameter empty instead of aborting the request.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Asks the server again; on failure the remote version is 0 and its build time "". A caller on
    // another thread waits for a fetch that is under way.
    public synchronized void updateRemoteVersion() {
        // Results are reset before the request so values from an earlier fetch never survive a
        // failed one.
        fetched = true;
        remote_version = 0;
        remote_build_time = "";
        // Locale.US keeps '.' in the version: 1.5 is sent as "ver=1.500". args follows user=
        // directly, so it needs its own leading '&' to form new parameters.
        String query = String.format(Locale.US, "?app=%s&ver=%.3f&rev=%s&build=%s&user=%s", enc(app_name), version,
                enc(svn_revision), enc(build_time), enc(user_name)) + args;
        HttpClient hc = new HttpClient(url("version.txt") + query, 5000);
        String[] lines = hc.getLines();
        if (lines == null) {
            write_log("update: " + hc.getError());
            return;
        }
        try {
            // The first line must parse as a number, else the version stays 0; the build time line
            // is optional.
            remote_version = Float.parseFloat(lines[0].trim());
            if (lines.length > 1) remote_build_time = lines[1].trim();
        } catch (NumberFormatException e) {
            write_log("update: " + e);
        }
    }

    /**
     * When nothing has been fetched yet the request runs on the calling thread; synchronized makes
     * a second caller wait for it.
     */
    public synchronized float getRemoteVersion() {
        if (!fetched) updateRemoteVersion();
        return remote_version;
    }

    public synchronized String getRemoteBuildTime() {
        if (!fetched) updateRemoteVersion();
        return remote_build_time;
    }

    /**
     * Offers to install the server's package: "new" tells of a newer version (new_version, or a
     * newer build when it is -1); otherwise the server's build is offered as it is.
     */
    public void update_dialog(final boolean is_new, final float new_version) {
        activity.runOnUiThread(new Runnable() { public void run() {
            MyDialog dialog = new MyDialog(activity, "Software Update");
            // A positive new_version is shown with three decimals; otherwise the app name and
            // server build time are shown, which fetches first if nothing has been fetched yet.
            String what = new_version > 0 ? String.format(Locale.US, "%s %.3f", app_name, new_version) : app_name + " " + getRemoteBuildTime();
            dialog.setMessage((is_new ? "A new version is available:\n" : "Install from the server:\n") + what);
            dialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) { download_and_install(); }
            });
            dialog.setNegativeButton("Cancel", null);
            dialog.show();
        }});
    }

    void download_and_install() {
        new Thread() { public void run() {
            // The download is saved as app_name.apk in folder, replacing any earlier one.
            File apk = new File(folder, app_name + ".apk");
            HttpClient hc = new HttpClient(url(app_name + ".apk"));
            if (!hc.getFile(apk)) {
                error_handler(hc.getError());
                return;
            }
            // commit writes synchronously, so the flag is stored before the installer starts.
            if (prefs_name != null) // the next start shows the release notes
                activity.getSharedPreferences(prefs_name, Context.MODE_PRIVATE).edit().putBoolean("release_notes", true).commit();
            // FileProvider needs a provider declared with the package name as its authority whose
            // paths cover folder.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }}.start();
    }
}
