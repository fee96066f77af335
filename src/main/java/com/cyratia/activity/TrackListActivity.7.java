package com.cyratia.activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyratia.accounts.GoogleFitClient;
import com.cyratia.gpx.TrkReader;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.system.MyThread;
import com.cyratia.stracks.sTracksRoot;
import java.io.File;
import java.util.ArrayList;

public class TrackListActivity extends Activity {

    // UI objects
    //------------
    Context context;
    Activity activity;
    File sd_external;
    File export_dir, course_dir;
    Drawable progress_drawable;
    SharedPreferences config;

    // Google Fit
    //------------
    GoogleFitClient googleFitClient;

    // UI Strings
    //------------
    String string_ok, string_cancel;
    String string_load_track;
    String string_load_course;
    String string_store_course;
    String string_only_full;
    String string_export, string_open, string_store;
    String string_course;
    String string_reverse;
    String string_share;
    boolean course_mode = false;

    File export_file;

    String track_labels1, track_labels2, track_labels3;

    int dip;
    boolean garmin_connect_installed;
    String garmin_connect_pkg;

    private final int MYPROGRESS_STYLE_HORIZONTAL;

    // Google Fit Dialog
    // =================

    public void google_fit_dialog(final File file) {
        final String trk_name = track_name(file);
        TrkReader trk_reader = new TrkReader(file) {
            @Override
            public void file_error(String message, String title) {
                log(title);
            }
        };
        String line = trk_reader.readInfoLine();
        // With no info line there is nothing to upload, so the dialog is never shown.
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
            // Commas become dots so that values written with a decimal comma, such as "12,5",
            // still parse. Each field is a "key=value" pair separated by ';', and unknown keys are
            // ignored.
            line = s[n].trim().replace(",", ".");
            // A malformed value is only logged. Its field keeps the default 0 and the other fields
            // are still parsed.
            try {
                if (line.startsWith("start="))
                    start = Long.parseLong(line.substring("start=".length()));
                if (line.startsWith("end="))
                    end = Long.parseLong(line.substring("end=".length()));
                if (line.startsWith("dist="))
                    distance = Float.parseFloat(line.substring("dist=".length()));
                if (line.startsWith("ascent="))
                    ascent = Float.parseFloat(line.substring("ascent=".length()));
                // "time" is parsed with Integer.parseInt, so a fractional value such as
                // "time=12.5" fails and leaves time at 0.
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
        // The info line stores start and end in seconds; Google Fit takes milliseconds, so both
        // are scaled by 1000.
        final long start_time = start * 1000;
        final long end_time = end * 1000;
        final float dist = (float)distance;
        // Average speed is distance over moving time, not over start-to-end, so breaks do not
        // lower it. If no "time=" field was read, time stays 0 and the division gives Infinity or
        // NaN, which shows up in the dialog text and in the upload.
        final float spd = (float)(distance / time); // [m/s] Average
        // The displayed total time is wall-clock start to end and includes breaks. Example:
        // start=1000, end=8530 gives 7530 s, which is 2 h, 5 min, 30 s, shown as 02:05:30.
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
        // The return value is discarded; spacing in this method comes from the dip field.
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

        // This cast relies on addView to layout_g having already given view1 LinearLayout
        // parameters, so it must stay after addView.
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) view1.getLayoutParams();
        lp1.topMargin = 8*dip;
        view1.setLayoutParams(lp1);


        // Event Handlers

        dialog.setView(layout_g);
        dialog.setPositiveButton("Upload", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                // The session is inserted only after the client has connected, so the upload runs
                // inside the connect callback.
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
        final String trk_Name = track_name(file);
        final String title = string_load_course;
        final MyDialog dlg = new MyDialog(this);
        dlg.setTitle(title);
        dlg.setMessage(trk_Name);

        LinearLayout hbox = new LinearLayout(this);
        hbox.setPadding(10 * dip, 5 * dip, 10 * dip, 10 * dip);
        hbox.setOrientation(LinearLayout.VERTICAL);
        // The suggested name is numbered one past the current course count. An existing course
        // with that name is not checked for.
        final String name = string_course + "-" + (number_of_courses() + 1);
        final EditText edit = dlg.newEditText();
        TextView label = dlg.newTextView();
        label.setText(" ");
        label.setTextSize(20);
        edit.setText(name);
        edit.setTextSize(20);
        // In course mode the file already is a course, so no name is asked for and the file is
        // used as it is. Otherwise it is first copied into course_dir under the entered name.
        if (!course_mode) {
            LinearLayout hbox2 = new LinearLayout(this);
            hbox2.addView(label);
            hbox2.addView(edit);
            // Weight 1 lets the edit field take the remaining row width. The cast relies on hbox2
            // having assigned LinearLayout parameters in addView.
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
                // f starts as the chosen file and is replaced by the copy only when not in course
                // mode, so the result always names the file actually loaded.
                File f = file;
                if (!course_mode) {
                    String name = edit.getText().toString();
                    String course_name = name + ".trk";
                    f = new File(course_dir, course_name);
                    copy_trk_file(file, f, name);
                }
                dlg.dismiss();
                Intent intent = new Intent();
                intent.putExtra("extra_file_path", f.getAbsolutePath());
                // extra_course is 2 for a reversed course and 1 for a normal one.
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
        // The file is kept in a field so the result for request code 2 can find out what to write
        // into the document the user picks.
        this.export_file = export_file;
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(mime_type);
        intent.putExtra("android.intent.extra.TITLE", export_file.getName());
        intent.putExtra("android.provider.extra.INITIAL_URI", Environment.DIRECTORY_DOWNLOADS);
        // Devices without a document-creating activity throw here; the user gets a toast instead.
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
        // The base name is used only in the title of the full-version notice.
        String base_name = file.getName().replace(".trk", "").replace(".gpx", "");
        // Export is a full-version feature; other versions only see a notice.
        if (!sTracksRoot.full_version) {
            acknowledge("Export " + base_name, string_only_full);
            return;
        }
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
        // Share and FIT are preselected, so the handlers always see a checked id.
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
                // The checked ids are read on the UI thread before the worker thread starts, and
                // are captured as finals for it.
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
                // The progress dialog cannot be cancelled, because the export thread has no way to
                // stop early.
                progress.setCancelable(false);
                progress.setProgressNumberFormat("%d / %d");
                progress.setProgressDrawable(progress_drawable);
                progress.show();
                new MyThread() {
                    @Override
                    public void run() {
                        File out_file;
                        String mime_type;
                        // FIT has no dedicated mime type here, so it is sent as a generic binary
                        // stream.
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
                        // The pause keeps the finished progress bar visible briefly before it is
                        // closed.
                        sleep(1500);
                        dismiss_dialog(progress);
                        // The target action runs only after the export has written out_file.
                        switch (target) {
                            case 8001:
                                shareFile(out_file);
                                break;
                            case 8002:
                                exportToFile(out_file, mime_type);
                                break;
                            case 8003:
                                // With Garmin Connect installed the file is opened in that
                                // package. Otherwise it goes to any app that handles its mime
                                // type.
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
                copy_trk_file(file, f, name);
                Intent intent = new Intent();
                // Unlike the load dialogs, this passes only the bare file name, not an absolute
                // path.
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
                // A null dir means delete instead of move, so the same dialog serves both actions.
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
        // A single file goes to the one-file dialog, so the count appears in the title only for
        // two or more tracks.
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
                // Files are handled one by one. A failed delete or move does not stop the rest,
                // and the list is refreshed once at the end.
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
        // A stored import directory takes priority over the file argument.
        String import_dir = config.getString("import_tracks_directory", null);
        if (import_dir != null)
           file = new File(import_dir);
        Intent intent = new Intent(context, FilePickerActivity.class);
        // The external SD path is passed only when one exists.
        if (sd_external != null)
            intent.putExtra("sd_external_path", sd_external.getPath());
        intent.putExtra("file_path", file.getPath());
        ArrayList<String> file_extensions = new ArrayList<>();
        file_extensions.add(".fit");
        file_extensions.add(".gpx");
        file_extensions.add(".gps");
        intent.putExtra("file_extensions", file_extensions);
        // The picker result returns with request code 1.
        startActivityForResult(intent, 1);
    }


    // Removes a label from the selected label list and stores the list in the preferences

    void remove_label_dialog(final String label, final int label_no) {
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
                    // Labels are joined by '@'. Removing "@label" first handles middle or last
                    // entries, and "label@" handles the first entry. A label that is a substring
                    // of another label is also cut from it.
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
                // commit() writes synchronously, so the preferences are stored before the dialog
                // closes.
                ed.commit();
            }
        };
        d.setPositiveButton(string_ok, o);
        d.setNegativeButton(string_cancel, null);
        d.show();
    }

} // end class
