package com.cyratia.activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyratia.stracks.R;

import com.cyratia.accounts.GoogleFitClient;
import com.cyratia.server.sTracksClient;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.network.LedaSocket;
import com.cyratia.share.system.MyThread;
import com.cyratia.stracks.sTracksRoot;
import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class TrackListActivity extends Activity
{
    boolean finished;

    Handler handler;
    BufferedWriter log_writer;
    int dialog_style;
    File export_file;

    boolean course_mode;
    int tracks_num_limit;

    int back_clr;
    TextView header1, header2, header3, header4;
    TextView footer1, footer2, footer3;

    File current_dir;
    File track_dir, server_dir, strava_dir;
    File trash_dir;
    ArrayList<File> file_list;
    int[] track_status;
    ArrayList<String> name_list;
    File new_file;

    ArrayList<File> server_file_list;
    ArrayList<String> server_name_list;

    ArrayList<File> strava_file_list;
    ArrayList<String> strava_name_list;

    sTracksClient stracks_client;
    String host;

    GoogleFitClient googleFitClient;
    String current_track;
    boolean buttons_enabled;
    float sum_dist, sum_ascent;

    String string_sync;
    String string_filter;
    String string_refresh;
    String string_restore;
    String string_delete_track;
    String string_delete_course;
    String string_delete_permanently;
    String string_empty_trash;
    String string_active_recording;

    String[] track_file_menu_items;
    String[] course_file_menu_items;
    String[] trash_dir_menu_items;
    String[] trash_file_menu_items;
    String[] server_file_menu_items;
    String[] strava_file_menu_items;

    TrackListAdapter track_list_adapter;

    Comparator<File> file_cmp;
    Comparator<File> file_cmp_inv;
    Comparator<String> name_cmp;

    @Override
    protected void onResume()
    {
        log("onResume");

        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        log("onDestroy");

        // Clearing all pending callbacks stops queued refreshes and title updates from running
        // after destruction.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        try {
            if (log_writer != null)
                log_writer.close();
        } catch (Exception ex) {
        }

        finished = true;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
    }

    void set_current(File new_dir, boolean refresh)
    {
        current_dir = new_dir;

        // current_dir is already switched when a login check fails, so the view stays on the new
        // directory without headers or a refresh.
        if (current_dir == server_dir && !stracks_login_check(true))
            return;

        if (current_dir == strava_dir && !strava_login_check(true))
            return;

        // Header and footer changes are posted through the handler because this method can run on
        // the worker thread.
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

                if (new_dir == trash_dir) {
                    header4.setBackgroundColor(Color.BLACK);
                    footer1.setVisibility(View.GONE);
                    footer2.setVisibility(View.GONE);
                    footer3.setVisibility(View.VISIBLE);
                    footer3.setText(string_empty_trash);
                }
            }
        });

        if (refresh)
            refresh_track_list(0, false);
    }


    protected void restore_directory(File dir)
    {
        // listFiles returns null when the directory cannot be read; both null and empty return
        // without doing anything.
        File list[] = dir.listFiles();
        if (list == null || list.length == 0)
            return;

        for (File file : list) {
            if (file.isFile() && !file.isHidden())
                move_file_to_dir(file, track_dir);
        }
    }

    void stracks_track_list()
    {
        if (!stracks_login_check(false))
            return;

        server_file_list.clear();
        server_name_list.clear();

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
                // Rounds to the nearest percent: 499 of 1000 gives 49.9 + 0.5, which is 50.
                int percent = (int)(100f*amount/max + 0.5);
                TrackListActivity.this.set_title(title + TrackListActivity.this.format("  %d %%", percent));
            }
        };

        stracks_client.set_socket(socket);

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

                // Course lines start with the name up to the first space; the name is cut to 16
                // characters and the rest of the line is appended again unchanged.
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
                    // Track names are the first 16 characters of the line with colons and spaces
                    // turned into hyphens, so for example "2020-05-01 10:30" becomes
                    // "2020-05-01-10-30".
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

        // In course mode files and display lines are sorted separately with different comparators;
        // they stay paired only while both orders agree.
        if (course_mode) {
            Collections.sort(server_file_list, file_cmp);
            Collections.sort(server_name_list, name_cmp);
        }
    }

    void refresh_track_list0(final int update_server_list, boolean scan_files)
    {
        // finished is set in onDestroy; refreshes already posted to the handler return here
        // instead of touching views of a destroyed activity.
        if (finished) {
            log("refresh_track_list: Activity finished.");
            return;
        }

        file_list.clear();

        sum_dist = 0;
        sum_ascent = 0;

        if (current_dir != track_dir || !scan_files)
            name_list.clear();

        if (current_dir == trash_dir) {
            File list[] = current_dir.listFiles();

            if (course_mode)
                Arrays.sort(list, file_cmp);
            else
                Arrays.sort(list, file_cmp_inv);

            // The trash view marks every entry with status 1; the array is sized to all directory
            // entries, hidden files and directories included, so it can be longer than file_list.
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
        Arrays.sort(list, file_cmp_inv);

        for (File file : list) {
            if (file.isHidden() || file.isDirectory())
                continue;

            track_list.add(file);

            // Without the full version the local list stops at tracks_num_limit files; since the
            // list is sorted newest-first by file_cmp_inv beforehand, the oldest files are the
            // ones dropped.
            if (!sTracksRoot.full_version && track_list.size() >= tracks_num_limit) {
                show_toast_long("Max Track Number: " + tracks_num_limit);
                break;
            }
        }

        int track_count = track_list.size();

        if (current_dir == server_dir)
            track_count = server_file_list.size();
        if (current_dir == strava_dir)
            track_count = strava_file_list.size();

        // Every slot starts at 5 and is overwritten for each displayed file, so a slot keeps 5
        // only when fewer files pass the filter than were counted.
        track_status = new int[track_count];

        for (int count = 0; count < track_count; count++)
            track_status[count] = 5;

        // The local view merges in placeholder files named after the server entries with a
        // ".stracks" or ".strava" suffix; they never end in ".trk", so they are skipped for
        // display and serve only as sort neighbours for the status check below.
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

        if (course_mode)
            Collections.sort(track_list, file_cmp);
        else
            Collections.sort(track_list, file_cmp_inv);

        // count indexes only the entries that pass the extension filter, while slot walks the
        // whole merged list, so track_status, file_list, name_list and the server name lists all
        // line up by count, not slot.
        int count = 0;
        for (int slot = 0; slot < track_list.size(); slot++) {
            File file = track_list.get(slot);
            String name = file.getName();

            // The local view shows only ".trk" files, and every other view shows only non-".trk"
            // entries, so the local and remote files shared in track_list do not leak into each
            // other's view.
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

                // With scan_files the names from the previous pass are kept and replaced in place,
                // so name_list must already hold one entry per displayed file; a shorter list is
                // logged and left unchanged.
                if (scan_files) {
                    if (count >= name_list.size())
                        log("TRACKLIST: count = " + count);
                    else
                        name_list.set(count, text);
                }
                else
                    name_list.add(text);
            }
            else if (current_dir == server_dir) {
                text = server_name_list.get(count);
                name_list.add(text);
            }
            else {
                text = strava_name_list.get(count);
                name_list.add(text);
            }

            // Distance and ascent totals come from the third and seventh whitespace-separated
            // fields of each line; lines that are too short or not numeric are skipped without
            // error.
            if (!course_mode) {
                String tokens[] = text.split("\\s+");

                try {
                    sum_dist += Float.parseFloat(tokens[2]);
                    sum_ascent += Float.parseFloat(tokens[6]);
                } catch (Exception ex) {
                }
            }

            track_status[count] = 0;

            // Status of a local track: 0 plain, 4 the newly added file, otherwise a sum of 1 when
            // a neighbouring sTracks entry shares its first 16 characters and 2 when a
            // neighbouring Strava entry does, so 3 means both.
            if (current_dir == track_dir) {
                if (new_file != null && new_file.getName().equals(name))
                    track_status[count] = 4;
                else {
                    // neighbouring server entries with the same name: +1 for sTracks, +2 for Strava
                    int step = course_mode ? -1 : 1;

                    // The two neighbours checked lie on the side the sort places server copies:
                    // after the local file for tracks (inc 1, 2), before it for courses (inc -1,
                    // -2), because the sort direction differs between the two modes.
                    for (int inc = step; inc <= step*2; inc += step) {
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
                // On a server or Strava list, an entry is marked 1 when the adjacent entry in sort
                // order matches it on the first 16 characters, so the neighbour is looked for on
                // the side opposite to the one used for local tracks.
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

        // update_server_list is a bit mask: 1 reloads the sTracks list, 2 the Strava list, 3 both.
        // A pass over the local directory without scan_files also starts the worker, which then
        // calls back with scan_files true to fill in the full track lines.
        if (update_server_list > 0 || (current_dir == track_dir && !scan_files)) {
            buttons_enabled = false;

            if (update_server_list > 0)
                show_progress_spinner(true);

            // The network fetch runs off the UI thread; buttons stay disabled until it finishes,
            // and the final refresh is posted back through the handler.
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
            // new_file is cleared only on a pass that starts no follow-up, so the status 4 mark
            // survives the quick first pass and the scanning second pass.
            refresh_title();
            new_file = null;
        }
    }

    void refresh_track_list(final int update_server_list, final boolean scan_files)
    {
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
        // The result is set before finishing so the caller receives RESULT_OK even when nothing
        // was chosen.
        setResult(RESULT_OK, new Intent());
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int code, int result_code, Intent intent)
    {
        if (result_code != RESULT_OK)
            return;

        // Request code 9100 resumes the Google Fit connection after the user resolved a sign-in
        // problem, 2 writes export_file to the chosen document, 1 handles a file picked for
        // import.
        if (code == 9100) {
            googleFitClient.connectAfterResolution();
        }
        else if (code == 2) {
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

                // The extension chooses the action: ".fit" and ".gpx" are imported, ".gps" and
                // ".osm" are returned to the caller, ".txt" is opened as text.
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

        if (file.getName().equals(current_track)) {
            acknowledge(name, string_active_recording);
            return;
        }

        final MyDialog dialog = new MyDialog(this, name);

        String menu[] = null;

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

                            // The menu entries from position 7 onward are drawn in red.
                            if (position >= 7)
                                view.setTextColor(0xffcc0000);

                            return view;
                        }
                    },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which)
                    {
                        handle_context_menu_selection(file, name, which, pos);
                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    public void handle_context_menu_selection(File file, String name, int pos0, int pos1)
    {
        if (file.getName().equals(current_track))
            return;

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

        // In course mode the menu has a different layout, so positions are shifted by 10 to reach
        // the course cases; pos keeps the unshifted list position for indexing track_status.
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
                // Bytes are converted to kilobytes of 1024 with rounding, so 1536 bytes shows as
                // 2.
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
                        // last_kb is read and written only inside the posted runnables, so it is
                        // touched on the handler's thread alone, and the progress bar is updated
                        // once per kilobyte.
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

        // Only the "trk" format is sent; courses and tracks go through different client calls.
        if (format.equals("trk")) {
            if (course_mode)
                stracks_client.send_crs(files);
            else
                stracks_client.send_trk(files);
        }
    }
}
