package com.cyratia.activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratia.stracks.R;
import com.cyratia.gpx.TrkReader;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.compat.HtmlCompat;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.system.MyThread;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// ---------------------------------------------------------------------------------------------------------------------
public class TrackListActivity extends Activity
// ---------------------------------------------------------------------------------------------------------------------
{
   Activity activity;
   Context context;
   File current_dir;
   int display_height;
   int display_width;
   ArrayList<File> file_list;
   Handler handler;
   ArrayList<String> name_list;
   Drawable progress_drawable_spinner;
   File server_dir;
   File strava_dir;
   File tmp_dir;
   File track_dir;
   int[] track_status;
   File trash_dir;
   private final int MYPROGRESS_STYLE_SPINNER;
   String string_ok;
   String string_cancel;
   String string_continue;
   String string_edit;
   String string_download;
   String string_upload;
   String string_nothing_to_do;
   String string_data_loading;
   String string_active_recording;
   String stracks_user;
   String strava_access_token;
   String current_track;
   int tracks_clr;
   int server_clr;
   int strava_clr;
   int trash_clr;
   int tracks_synced_clr1;
   int tracks_synced_clr2;
   int tracks_synced_clr3;
   int server_synced_clr;
   int strava_synced_clr;
   int tracks_cur_clr;
   int tracks_new_clr;

   // ---------------------------------------------------------------------------------------------------------------------
   public void track_data_dialog(File file, String name)
   // ---------------------------------------------------------------------------------------------------------------------
   {
      final String server_name = name;
      final boolean download = (file == null);
      boolean is_active_track = false;
      if (download) {
         // Spaces and colons in the server name become dashes, so the temporary file name has
         // neither. For example, "2020 10:05" becomes "2020-10-05.trk" in tmp_dir.
         name = name.replaceAll(":", "-").replaceAll(" ", "-");
         file = new File(tmp_dir, name + ".trk");
      } else
         is_active_track = file.getName().equals(current_track);
      final File target_file = file;

      final String title = track_name(file);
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
      // Auto-dismiss is off, so every button handler has to call dialog.dismiss() itself. A
      // handler that returns early, like the download button's, leaves the dialog open.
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
            // For a server track the file must first be downloaded into tmp_dir, on this worker
            // thread. If the download fails, the message is shown for 2 seconds and the spinner is
            // then dismissed. Nothing further is read.
            if (download) {
               boolean ok = false;
               if (current_dir == strava_dir) {
                  String strava_id = strava_track_id(server_name);
                  spinner.setMessage(HtmlCompat.fromHtml("<big><b>Lade Daten</b><br>id = " + strava_id + "</big>"));
                  ok = strava_download(server_name, target_file);
               } else {
                  ok = stracks_download(target_file, server_name, "trk", null);
               }
               if (!ok) {
                  // UI changes go through handler because this code runs on the MyThread worker,
                  // not the UI thread.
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
            // Labels are stored as one string separated by "@". Each piece fills the next slot of
            // label_elements. Slots with no piece stay null and are printed as "null".
            if (labels != null) {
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

            // The info line is a ";"-separated list of key=value fields, as in
            // "dist=12500;time=3600". Unknown keys are ignored. Fields that are missing keep their
            // zero default.
            if (txt != null) {
               String txts[] = txt.split(";");
               for (int ii = 0; ii < txts.length; ii++) {
                  txt = txts[ii].trim();
                  // Commas become dots so that values written with a decimal comma, such as
                  // "12,5", still parse as 12.5.
                  txt = txt.replace(",", ".");
                  // The try sits inside the loop, so a bad number only loses that one field. It is
                  // logged, and the other fields are still parsed.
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
            // A track without a laps field, or with laps=0, is shown as one lap.
            if (laps == 0) laps = 1;
            // The zero check avoids dividing by zero. The result is dist per second of time.
            // Multiplied by 3.6 below, metres per second become km/h: 36000 over 3600 gives 10,
            // shown as 36.0 km/h.
            double avgspd = (dtime > 0) ? dist / dtime : 0;

            String name = title;
            if (desc != null) {
               // The description has the form "name:text". The last colon splits it, so the name
               // itself may contain colons. Without any colon, the track title is kept and the
               // whole description is used as text.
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
            // start and end are in seconds, while Date expects milliseconds.
            Date date = new Date(start * 1000);
            txt += "Datum:    " + new SimpleDateFormat("yyyy-MM-dd").format(date) + "\n";
            txt += "Start:    " + new SimpleDateFormat("HH:mm:ss").format(date) + "\n";
            date = new Date(end * 1000);
            txt += "Ende:     " + new SimpleDateFormat("HH:mm:ss").format(date) + "\n";
            // This splits seconds into hours, minutes and seconds. For example, 3725 gives
            // 01:02:05. Breaks are split the same way below.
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
            if (misc != null)
               txt = txt + misc + "\n";
            final String txt1 = txt.substring(0, txt.length());
            handler.post(new Runnable() { public void run() { tv.setText(txt1); }});
            // The spinner stays visible for another 1.5 seconds after the text is posted, and is
            // then dismissed.
            sleep(1500);

            dismiss_dialog(spinner);
         }
      }.start();

      if (!is_active_track) {
         if (download) {
            dialog.setNegativeButton(string_download, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface d, int i) {
                  // The text view stays empty until the worker has posted its result. So the
                  // download button does nothing while loading is still in progress.
                  if (tv.getText().toString().equals("")) return;
                  // The temporary download is moved into track_dir, and the list is then refreshed
                  // to show it.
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
      // Cancelling a download dialog deletes the temporary file, so tmp_dir keeps nothing that was
      // not taken over.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override public void onCancel(DialogInterface dialogInterface) {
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
      // The title depends on the current directory. The server and Strava directories override the
      // upload title.
      String title = (current_dir == track_dir) ? (server + " Upload") : "Sync";
      if (current_dir == server_dir) title = "sTracks Download";
      if (current_dir == strava_dir) title = "Strava Download";
      final MyDialog dialog = new MyDialog(this, title);
      dialog.setTitle(title);

      final int count = sync_files.size();
      // If the list is empty, only a message is shown and nothing is synced.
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
         // Only the first entry is checked at the start. The user has to tick further entries.
         cb[ii].setChecked(ii == 0);
         ll.addView(cb[ii]);

         // Adjust CheckBox layout
         LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams)cb[ii].getLayoutParams();
         // The layout params exist only after addView, so the margins are set after adding the
         // box.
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
            // Confirming with nothing selected does nothing.
            if (selected_sync_files.size() == 0) return;
            if (current_dir == track_dir) {
               if (server.equals("sTracks")) stracks_upload_progress(selected_sync_files, false, false);
               // Only the first selected file is uploaded to Strava, as type "fit", with an empty
               // description.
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
      // Nothing happens unless at least one account is set: either a sTracks user or a Strava
      // token.
      int servers = 0;
      if (!stracks_user.equals("")) servers++;
      if (!strava_access_token.equals("")) servers++;
      if (servers == 0) return;

      final ArrayList<File> sync_files1 = new ArrayList<File>();
      final ArrayList<File> sync_files2 = new ArrayList<File>();
      for (int ii = 0; ii < file_list.size(); ii++) {
         File file = file_list.get(ii);
         if (current_dir == track_dir) {
            // In track_dir, status 3 keeps a track out of both lists. Status 1 keeps it out of the
            // sTracks list and status 2 out of the Strava list. In other directories, only status
            // 1 is skipped.
            if (track_status[ii] != 3) {
               if (track_status[ii] != 1)
                  sync_files1.add(file);
               if (track_status[ii] != 2)
                  sync_files2.add(file);
            }
         } else {
            if (track_status[ii] != 1)
               sync_files1.add(file);
         }
      }
      // Outside track_dir the list is used for downloading, and the server choice below is
      // skipped.
      if (current_dir != track_dir) {     // Download-Dialog !!!
         sync_tracks_dialog(sync_files1, "");
         return;
      }
      // A list for a service without an account is emptied, so that service is never offered.
      if (stracks_user.equals("")) sync_files1.clear();
      if (strava_access_token.equals("")) sync_files2.clear();

      final int sn1 = sync_files1.size();
      final int sn2 = sync_files2.size();
      // If both services have tracks, the user picks one of them first. If only one has tracks,
      // its dialog opens directly. If neither has any, nothing is shown.
      if (sn1 > 0 && sn2 > 0) {
         dialog = new MyDialog(this, string_upload);
         // The plural "s" is added unless the count is 1, for example "sTracks  (2 Tracks)".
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
      log("WebView url = " + url);
      // The URL is handed to whatever app handles ACTION_VIEW for it.
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setData(Uri.parse(url));
      startActivity(intent);
   }


   // ---------------------------------------------------------------------------------------------------------------------
   private class TrackListAdapter extends ArrayAdapter<File>
   // ---------------------------------------------------------------------------------------------------------------------
   {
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
         // Positions outside the list return the view as it is, without filling it in.
         if (position >= file_list.size()) return v;

         TextView tv = (TextView)v.findViewById(R.id.track_list_text);
         tv.setSingleLine(true);

         File file = file_list.get(position);
         String title = name_list.get(position);
         int color = Color.WHITE;
         // The trash colour takes priority, then the active recording, then the colour for the
         // track's status. Any other status stays white.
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
         // The smaller display side is used, so the size is the same in portrait and landscape.
         if (width > height) width = height;
         float tsize = width / 16.0f;
         tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
         int km_pos = title.indexOf(" km");
         if (km_pos == -1) km_pos = title.indexOf(" mi");
         if (km_pos == -1) km_pos = title.indexOf(" kb");
         // If the title contains " km", " mi" or " kb", the text size is scaled so that the title
         // up to that unit fills 95% of the width. For example, with a width of 1080 and a
         // measured width of 900, the size 67.5 becomes 67.5 * 0.95 * 1080 / 900 = 76.95.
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
// ---------------------------------------------------------------------------------------------------------------------
