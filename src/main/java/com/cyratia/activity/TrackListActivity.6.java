package com.cyratia.activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyratia.stracks.R;
import com.cyratia.gpx.TrkReader;
import com.cyratia.server.sTracksClient;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.network.LedaSocket;
import com.cyratia.share.system.MyThread;
import java.io.File;
import java.util.ArrayList;

/**
 * Track list screen that moves tracks to and from sTracks and Strava. Network work runs on
 * MyThread workers, and dialog updates are posted through handler so they run on the UI thread.
 */
public class TrackListActivity extends Activity
{
  ArrayList<File> file_list;
  Handler handler;
  Drawable progress_drawable;
  Drawable progress_drawable_spinner;
  sTracksClient stracks_client;
  File tmp_dir, track_dir;
  private final int MYPROGRESS_STYLE_SPINNER;
  private final int MYPROGRESS_STYLE_HORIZONTAL;

  String string_delete_track;
  String string_ok, string_cancel, string_upload, string_uploaded;
  String stracks_user, strava_user, strava_access_token, current_track, language;
  int unit_system, dip;
  boolean course_mode;


  //##### sTracks 

  public boolean stracks_download(File file, String name, String format, MyProgressDialog progress)
  {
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
          // Integer division: a total under 1024 bytes gives a max of 0 kb, and 2500 bytes gives
          // 2.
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
          // Posts to the UI only when the whole-kilobyte count changes, so a large download does
          // not queue a Runnable for every socket read.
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

    // The client keeps whichever socket was set last, so a caller's progress hooks apply only to
    // this connect and receive.
    stracks_client.set_socket(socket);
    if (stracks_client.connect() != 0)
    {
      log(stracks_client.get_error());
      return false;
    }
    // In course mode the file is fetched as a course, otherwise as a track. The format argument is
    // only logged.
    if (course_mode) 
      return stracks_client.receive_course(file, name);
    return  stracks_client.receive_trk(file, name);
  }

  //##### delete sTracks & Strava
  
  public void server_delete_dialog(File file, String account)
  {
    final String title = string_delete_track;
    if (account.equals("Strava"))
    {
      String msg = language.equals("Deutsch") ? 
        "Activities k\u00f6nnen nur auf der Strava Webseite gel\u00f6scht werden." :
        "Activities can only be delete on Strava web page.";
      acknowledge(title, msg);
      return;
    }

    final String name = track_name(file);
    MyDialog dialog = new MyDialog(this, title);
    dialog.setMessage(name);
    dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        // This branch is never reached, because the Strava account already returned above with a
        // notice. The check only repeats that rule.
        if (account.equals("Strava"))
        {
          strava_delete(name);
          return;
        }
        new MyThread() {
          public void run()
          {
            show_progress_spinner(true);
            stracks_client.set_socket(new LedaSocket());
            if (stracks_client.connect() != 0)
            {
              // When the connection fails the spinner shown above stays visible, since only the
              // not-found path hides it.
              TrackListActivity.this.log(stracks_client.get_error());
              return;
            }

            // A course is deleted by its name plus the fixed suffix " xx:xx", while a track uses
            // the plain name.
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
    String name = file.getName();
    if (course_mode) 
      return name.replace(".trk", "");
    // A track file name must start with 16 characters shaped like "2023-05-01-14-30". Any other
    // name yields an empty string.
    if (name.length() < 16) return "";
    String date_time = name.substring(0, 16);
    if (!date_time.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d")) return "";
    char[] dt = date_time.toCharArray();
    // For example, "2023-05-01-14-30..." becomes "2023-05-01 14:30". Index 10 is the date/time gap
    // and index 13 splits hour and minute.
    dt[10] = ' ';
    dt[13] = ':';
    return new String(dt, 0, 16);
  }

  String track_line(File file, boolean details)
  {
    String name = file.getName();
    // The current track always gets the short size-only line, even when details are requested.
    if (name.equals(current_track)) details = false;
    if (course_mode) 
    {
      name = name.replace(".trk", "");
      if (name.length() > 16) name = name.substring(0, 16);
      name = format("%-16s", name);
    }
    else if (name.length() > 16)
    {
      // Longer names are trimmed to 16 characters with the date gap and time separators replaced.
      // Index 16 lies past the trimmed length, so only indexes 10 and 13 show.
      char[] cc = name.toCharArray();
      cc[10] = ' ';
      cc[16] = ':';
      cc[13] = ':';
      name = new String(cc, 0, 16); 
    }
    // Directories return just the name, with no size or statistics.
    if (!file.isFile()) return name;   // directory

    if (!details)
    {
      float kb = file.length() / 1024f;
      // Files of 100 kb or more get one decimal and smaller ones get two, keeping the column near
      // the same width.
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

    // The info line is a list of "key=value" entries separated by ";". A comma decimal separator
    // is turned into a point before parsing.
    if (info != null)  
    {
      String[] values = info.split(";");
      for (int i = 0; i < values.length; i++)
      {
        String value = values[i].trim().replace(",", ".");
        // A malformed value is logged and skipped. The field keeps its default of 0 and the other
        // entries are still read.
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
    // For example, time = 5430 s gives h = 1, min = 30, sec = 30.
    int h = time / 3600;
    int min = (time - 3600 * h) / 60;
    int sec = time - 3600 * h - 60 * min;
    // The minute is rounded: 30 seconds or more adds one, so 1:30:30 shows as 1:31. At 59:30 this
    // gives min = 60 without carrying into the hour.
    if (sec >= 30) min++;

    // When time is 0 the division gives NaN or Infinity, which then appears in the speed column.
    double speed = dist / time;            // average speed

    if (unit_system == 0)                  // metric units
    {
      name += format(" %5.1f km", dist / 1000); 
      name += format(" %2d:%02d h", h, min);
      name += format("  %4.0f m", ascent); 
      // Distance is stored in metres and time in seconds. Multiplying m/s by 3.6 gives km/h.
      name += format("  %4.1f km/h", speed * 3.6f); 
    }
    else                                  // english units
    {
      // Metres are converted to miles via kilometres, using 0.621371192 mi per km. Ascent is
      // converted at 3.280839895 ft per m.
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
    // Copies the list into an array so the worker thread has a fixed set of files. n always ends
    // equal to list.size().
    final File[] files = new File[list.size()];
    int n = 0;
    for (int i = 0; i < list.size(); i++)
    {
      files[n] = list.get(i);
      n++;          // 0, 1, 2, ...
    }
    // An empty list would fail here at files[0].
    String message = (n == 1) ? track_name(files[0]) : format("%d Tracks", n); 

    final MyProgressDialog progress_dialog = new MyProgressDialog(this);
    progress_dialog.setProgressStyle(MYPROGRESS_STYLE_HORIZONTAL);
    progress_dialog.setTitle("sTracks Upload");
    progress_dialog.setMessage(message);
    progress_dialog.setCancelable(false);
    progress_dialog.setProgressDrawable(progress_drawable);
    progress_dialog.show();

    new MyThread()
    {
      public void run()
      {
        stracks_upload(files, "trk", progress_dialog);
        // The delays keep the finished progress bar visible before the dialog closes. When
        // finishing, the activity closes without refreshing the list.
        sleep(2500);
        dismiss_dialog(progress_dialog);
        if (finish)
        {
          sleep(1000);
          TrackListActivity.this.finish();
          return;
        }
        refresh_track_list(1, false);                 // update server list
        // Only the first file is passed on to Strava, even when several were uploaded to sTracks.
        if (strava) 
          strava_upload_progress(files[0], true);     // => sets progress_dialog and refresh_track_list(,)
      }
    }.start();
  }

  public void stracks_upload_progress(File file, boolean strava, boolean finish)
  {
    ArrayList<File> list = new ArrayList<File>();
    list.add(file);
    stracks_upload_progress(list, strava, finish);
  }

  public void strava_upload_dialog(final File file, final boolean finish)
  {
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

    // A description of the form "Name: text" supplies the default activity name. Text after the
    // first colon becomes the description, keeping any leading space.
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
    // The fixed ids 1000 and 1001 let the OK handler tell FIT from GPX. FIT is preselected.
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
        // Any selection other than 1000 is uploaded as GPX.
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
        if (finish) finish();
      }
    });
    dialog.show();
  }

  public void strava_upload_progress(File file, boolean finish)     // mit Descr
  {
    String name = track_name(file);
    // This variant skips the edit dialog and always uploads as FIT.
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
        // The export always goes to one fixed temp file per format, so concurrent uploads
        // overwrite each other's file.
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
        // The upload id "0" means the upload failed, and no status polling follows.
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
        // Polls the status up to 10 times about one second apart, moving the bar 10% each time.
        // Setting i to 101 ends the loop once Strava reports the activity ready.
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
        // The list is refreshed even when polling ran out before the activity was ready.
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

    RadioButton but1 = dialog.newRadioButton();
    // An empty access token means no Strava login, so the user name is left out.
    if (strava_access_token.equals(""))
      but1.setText(" Strava");
    else
      but1.setText(" Strava (" + strava_user + ")");
    but1.setId(9000);
    grp.addView(but1);

    // The sTracks option appears only for a logged-in user, so the empty-user text on the next
    // line never shows.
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
        int id = grp.getCheckedRadioButtonId();
        if (id == 9000)
          strava_upload_dialog(file, false);
        if (id == 9001)
          stracks_upload_progress(file, false, false);
        // No button with id 9002 is added, so this branch is not taken.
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

    if (!stracks_user.equals(""))
    {
      cb1.setText(" sTracks (" + stracks_user + ")");
      layout.addView(cb1);
    }

    // The Strava box is offered outside course mode, either when a token exists or when no sTracks
    // user is set.
    if (!course_mode && (!strava_access_token.equals("") || stracks_user.equals("")))
    {
      cb2.setText(" Strava (" + strava_user + ")");
      // An upload_rsp of 2 or 3 marks the track as already on Strava, so the box is shown disabled
      // and unchecked.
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
        // With sTracks ticked, the Strava choice is passed along and runs after the sTracks
        // upload. Otherwise Strava opens its own dialog.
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
          // The downloaded file is named after the list entry plus ".trk" and is placed in
          // track_dir.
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
              // For multi-file downloads the message gets a counter, for example "2/5   name".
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
          // The pause between files keeps each finished download visible. The download results are
          // ignored and the list refreshes either way.
          sleep(2000);
        }
        dismiss_dialog(progress_dialog);
        refresh_track_list(0, false);
      }      
    }.start();
  }

}
