/*
 * Builds every modal dialog and toast of the activity layer, each on top of MyDialog or
 * MyProgressDialog. Each dialog reads the inherited recording state (started, running, track_name,
 * label lists, sensor fields) to fill its views. Its button listeners then write that state back
 * and hand the work on through startDataService, startGpsService, track_start or track_finish, and
 * persist settings with write_config. Entry points that may run off the UI thread post their work
 * through handler. Slow work (geocoding, tile counting and download, folder deletion, Bluetooth
 * restart) runs on MyThread and returns to the UI through handler.post or runOnUiThread.
 */
package com.cyratia.stracks;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Html;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyratia.share.bluetooth.BluetoothDialog;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.geo.WayPoint;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class sTracksDialog extends sTracksLanguage
{
	// Show Toast
	private void show_toast (final String text, final boolean show_long)
	{
		if (track_loading || text == null) return;
		final MyToast toast = new MyToast (context, text);
		toast.setTextColor (Color.WHITE);
		toast.setBackgroundColor (0xff808080);
		toast.setBorderColor (Color.WHITE);
		handler.post (new Runnable ()
		{
			public void run ()
			{
				if (show_long) toast.show_long ();
				else toast.show ();
			}
		});
	}

	@Override
	public void show_toast (String text)
	{
		show_toast (text, false);
	}

	@Override
	public void show_toast_long (String text)
	{
		show_toast (text, true);
	}

	@Override
	public void show_snack (String text)
	{
	}

	/**
	 * The timeout selects the buttons and the lifetime: 0 gives an OK button and no auto close, a
	 * positive value gives an OK button plus auto close, and a negative value gives no button and
	 * closes after its absolute value, e.g. -5000 closes after 5 s.
	 */
	public void acknowledge_dialog (final String message, final String title, long timeout)
	{
		MyDialog dialog = new MyDialog (this, title);
		TextView text_view = dialog.newTextView ();
		text_view.setText (message);
		dialog.setView (text_view);
		if (timeout >= 0) dialog.setPositiveButton ("OK", null);
		dialog.show ();
		if (timeout != 0)
		{
			// A fresh Timer is created per dialog and cancelled inside its own task, so its thread
			// ends after the single dismiss.
			Timer timer = new Timer ();
			timer.schedule (new TimerTask ()
			{
				public void run ()
				{
					dialog.dismiss ();
					timer.cancel ();
				}

			}, Math.abs (timeout));
		}
	}

	/**
	 * Posted through handler so background threads can raise the dialog; the timeout of 0 keeps it
	 * open until OK is pressed.
	 */
	@Override
	public void acknowledge (final String message)
	{
		handler.post (new Runnable ()
		{
			public void run ()
			{
				sTracksDialog.this.acknowledge_dialog (message, null, 0);
			}
		});
	}

	/**
	 * The title and message arrive in the opposite order to acknowledge_dialog's parameters and
	 * are swapped back inside the runnable.
	 */
	@Override
	public void acknowledge (final String title, final String message, final long timeout)
	{
		handler.post (new Runnable ()
		{
			public void run ()
			{
				sTracksDialog.this.acknowledge_dialog (message, title, timeout);
			}
		});
	}

	@Override
	public void acknowledge (String title, String message)
	{
		acknowledge (title, message, 0);
	}

	/**
	 * Shows a yes/no dialog whose buttons have no listeners, and returns false as soon as the
	 * dialog is shown.
	 */
	@Override
	public boolean confirm (String title, String message)
	{
		MyDialog dialog = new MyDialog (this, title);
		dialog.setMessage (message);
		dialog.setPositiveButton (string_yes, null);
		dialog.setNegativeButton (string_no, null);
		dialog.show ();
		return false;
	}

	/**
	 * Gives the user 15 s to cancel before the app closes itself. Cancelling or dismissing resets
	 * interaction_t to the current time, which restarts the inactivity measurement.
	 */
	public void interaction_timeout_dialog ()
	{
		log ("Interaction Timeout Dialog");
		MyDialog dialog = new MyDialog (this, "Interaction Timeout");
		int pad = DipToPixels (10);

		final TextView text_view = dialog.newTextView ();
		text_view.setTextSize (19);
		text_view.setPadding (pad, pad, pad, pad/2);
		text_view.setText ("Finish sTracks in 15 sec.");
		dialog.setView (text_view);

		// Counts down 15000 ms in 1000 ms ticks, so the text shows whole seconds from 14 down to 0
		// along with the recording status.
		final CountDownTimer count_down = new CountDownTimer (15000, 1000)
		{
			@Override
			public void onTick (long millisUntilFinished)
			{
				String msg = "Die App schließt in " + millisUntilFinished/1000 + " sec.\n";
				if (running) msg += "\n" + string_recording_continues;
				else
				{
					// When recording has started but is not running, the stopped notice is shown,
					// which matches the service stop in onFinish.
					if (started) msg += "\n" + string_recording_stopped;
				}
				text_view.setText (msg);
			}

			@Override
			public void onFinish ()
			{
				log ("FINISH (Interaction Timeout)");
				// The data service is stopped only for a paused recording; a running recording
				// keeps its service alive after the task is removed.
				if (started && !running) stopDataService ();
				setResult (RESULT_OK);
				finishAndRemoveTask ();
			}
		};

		dialog.setPositiveButton ("Cancel", new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				count_down.cancel ();
				interaction_t = getCurrentTime ();
			}
		});
		// Back or outside taps count as a cancel too, so the countdown cannot keep running after
		// the dialog is gone.
		dialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
		{
			@Override
			public void onCancel (DialogInterface dialog)
			{
				count_down.cancel ();
				interaction_t = getCurrentTime ();
			}
		});
		dialog.show ();
		count_down.start ();
	}

	/**
	 * Adds a title button that opens the given HTML help page, but only when show_help_buttons is
	 * set; otherwise the dialog has no help button.
	 */
	public void helpButtonHTML (MyDialog dialog, final String html_file)
	{
		if (!show_help_buttons) return;
		dialog.setTitleButton (R.drawable.help48, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				sTracksDialog.this.start_help_web_view (html_file);
			}
		});
	}

	public void ant_not_available_dialog ()
	{
		MyDialog dialog = new MyDialog (this, "ANT+ not available");
		TextView text_view = dialog.newTextView ();
		text_view.setText (Html.fromHtml ("ANT+ is not supported by your phone directly. You can try to use an ANT+ USB stick. Visit <a href=\"http:thisisant.com\">thisisant.com</a> for details."));
		text_view.setMovementMethod (LinkMovementMethod.getInstance ());
		text_view.setTextSize (18);
		text_view.setPadding (25, 15, 25, 15);
		dialog.setView (text_view);
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
			}
		});
		dialog.show ();
	}

	/**
	 * Optionally forgets every remembered ANT device before asking the data service to restart
	 * scanning.
	 */
	public void ant_reset_dialog ()
	{
		MyDialog dialog = new MyDialog (this, "ANT+  Reset");
		dialog.setMessage ("Restart Scanning");
		final CheckBox disconnect_box = dialog.newCheckBox ();
		disconnect_box.setTextSize (18);
		disconnect_box.setText (" disconnect devices");
		disconnect_box.setChecked (false);
		dialog.setView (disconnect_box);
		setLeftMargin (disconnect_box, 10);
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				// Clears both the connect and device names for all four sensor kinds, then passes
				// "disconnect" so the service also drops the current links.
				if (disconnect_box.isChecked ())
				{
					ant_hrate_connect_name = "";
					ant_power_connect_name = "";
					ant_cadence_connect_name = "";
					ant_temp_connect_name = "";
					ant_hrate_device_name = "";
					ant_power_device_name = "";
					ant_cadence_device_name = "";
					ant_temp_device_name = "";
					startDataService ("ant_restart", "disconnect");
				}
				else
				{
					startDataService ("ant_restart", "");
				}
			}
		});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
			}
		});
		dialog.show ();
	}

	/**
	 * Reports a newly connected ANT device; the Settings button jumps straight into the sensor
	 * configuration dialog.
	 */
	public void ant_new_device_dialog (String title, String device_name)
	{
		MyDialog dialog = new MyDialog (this, title);
		dialog.setMessage ("Connected to " + device_name);
		dialog.setPositiveButton ("Continue", new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
			}
		});
		dialog.setNegativeButton ("Settings", new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				config_sensor_dialog ();
			}
		});
		dialog.show ();
	}

	/**
	 * The file is deleted only after confirmation, and the passed view is invalidated from the
	 * listener so a list drawn from the folder refreshes.
	 */
	public void delete_file_dialog (String message, final File file, final View view)
	{
		MyDialog dialog = new MyDialog (this, message);
		dialog.setMessage (file.getName ());
		dialog.setPositiveButton ("Yes", new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				file.delete ();
				view.postInvalidate ();
			}
		});
		dialog.setNegativeButton ("No", new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
			}
		});
		dialog.show ();
	}

	/**
	 * The title comes from view_name, so page must be a valid index into that array.
	 */
	public void layout_reset_dialog (final int page)
	{
		String title = view_name[page];
		MyDialog dialog = new MyDialog (this, title);
		if (language.equals ("Deutsch")) dialog.setMessage ("Layout auf Standardfelder zurücksetzen ?");
		else dialog.setMessage ("Reset layout to default fields ?");
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				layout_reset_page (page);
				layout_finish_config (true);
			}
		});
		if (developer_mode)
		{
			// In developer mode a second reset button resets the page as a normal user would get
			// it by clearing developer_mode for the duration of layout_reset_page and restoring it
			// afterwards.
			dialog.setNegativeButton (string_default, new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int which_button)
				{
					developer_mode = false;
					layout_reset_page (page);
					developer_mode = true;
					layout_finish_config (true);
				}
			});
		}
		else
		{
			dialog.setNegativeButton (string_cancel, null);
		}
		dialog.show ();
	}


	private void remove_label_dialog (final String label, final int list_no)
	{
		MyDialog dialog = new MyDialog (this, label);
		if (list_no == 1) dialog.setMessage ("Remove from Label List 1 ?");
		if (list_no == 2) dialog.setMessage ("Remove from Label List 2 ?");
		DialogInterface.OnClickListener remove_listener = new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				if (list_no == 1)
				{
					track_labels1 = track_labels1.replace ("@" + label, "");
					track_labels1 = track_labels1.replace (label + "@", "");
				}
				if (list_no == 2)
				{
					track_labels2 = track_labels2.replace ("@" + label, "");
					track_labels2 = track_labels2.replace (label + "@", "");
				}
				write_config ();
			}
		};
		dialog.setPositiveButton (string_ok, remove_listener);
		dialog.setNegativeButton (string_cancel, null);
		dialog.show ();
	}

	/**
	 * Splits the chosen '@'-separated label list into the items; a tap copies the label into the
	 * edit field, a long press opens the removal dialog for that label.
	 */
	private void select_label_dialog (final EditText edit, final int list_no)
	{
		final String[] labels = (list_no == 1 ? track_labels1 : track_labels2).split ("@");
		MyDialog dialog = new MyDialog (this, "Label " + list_no);
		final ListView list_view = dialog.setItems (labels, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which)
			{
				edit.setText (labels[which]);
				dialog.dismiss ();
			}
		});
		dialog.setOnShowListener (new DialogInterface.OnShowListener ()
		{
			public void onShow (DialogInterface di)
			{
				// The long-click listener is attached in onShow, on the ListView returned by
				// setItems.
				list_view.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener ()
				{
					@Override
					public boolean onItemLongClick (AdapterView<?> parent, View view, int which, long id)
					{
						remove_label_dialog (labels[which], list_no);
						dialog.dismiss ();
						return true;
					}
				});
			}
		});
		dialog.show ();
	}

	/**
	 * Offers two ascent totals, GPS and SRTM3, plus a third barometer entry only when a barometer
	 * exists and its altitude is in use; the list index is passed directly to totalAsc.getAscent.
	 */
	private void select_ascent_dialog (final EditText edit)
	{
		final String[] labels;
		String label0 = format ("%4.0f m  (GPS)", totalAsc.getAscent (0));
		String label1 = format ("%4.0f m  (SRTM3)", totalAsc.getAscent (1));
		if (barometer != null && use_barometer_altitude)
		{
			labels = new String[3];
			String label2 = format ("%4.0f m  (Barometer)", totalAsc.getAscent (2));
			labels[2] = label2;
		}
		else
		{
			labels = new String[2];
		}
		labels[0] = label0;
		labels[1] = label1;

		MyDialog dialog = new MyDialog (this, string_ascent);
		final ListView list_view = dialog.setItems (labels, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which)
			{
				switch (which)
				{
					case 0:
					{
						// The list items use "%4.0f m" for display, while the edit field receives
						// the bare rounded number so it can be parsed again.
						edit.setText (format ("%.0f", totalAsc.getAscent (0)));
						break;
					}
					case 1:
					{
						edit.setText (format ("%.0f", totalAsc.getAscent (1)));
						break;
					}
					case 2:
					{
						edit.setText (format ("%.0f", totalAsc.getAscent (2)));
						break;
					}
				}
			}
		});
		dialog.setOnShowListener (new DialogInterface.OnShowListener ()
		{
			public void onShow (DialogInterface di)
			{
				list_view.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener ()
				{
					@Override
					public boolean onItemLongClick (AdapterView<?> parent, View view, int which, long id)
					{
						remove_label_dialog (labels[which], 1);
						dialog.dismiss ();
						return true;
					}
				});
			}
		});
		dialog.show ();
	}

	/**
	 * Discarding clears stop_loc before track_finish and then deletes the track file that
	 * trk_writer was writing.
	 */
	public void track_discard_dialog ()
	{
		MyDialog dialog = new MyDialog (this, string_discard_track);
		dialog.setMessage (track_name);
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				stop_loc = null;
				track_finish (0, null, null);
				trk_writer.get_file ().delete ();
			}
		});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
			}
		});
		dialog.show ();
	}
	
	/**
	 * Stops the running flag first and parks stop_loc in a local; it is restored only if the
	 * short-track dialog is cancelled.
	 */
	public void track_finish_dialog ()
	{
		running = false;
		final Location stop_loc_save = stop_loc;
		stop_loc = null;
		
		// Tracks with fewer than 10 points get a plain confirmation, and OK finishes the track and
		// deletes its file instead of keeping it.
		if (num_points < 10)
		{
			MyDialog dialog = new MyDialog (this, string_finish_track);
			dialog.setMessage (track_name);
			dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int which_button)
				{
					track_finish (0, null, null);
					trk_writer.get_file ().delete ();
				}
			});
			dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int which_button)
				{
					stop_loc = stop_loc_save;
				}
			});
			dialog.show ();
		}
		else
		{
			MyDialog dialog = new MyDialog (this, string_finish_track);
			View view = dialog.setView (R.layout.dialog_track_finish);

			TextView title = view.findViewById (R.id.upload_title);
			title.setText (string_upload);
			final EditText edit_name = view.findViewById (R.id.name_edit);
			edit_name.setText (track_name);

			title = view.findViewById (R.id.description_title);
			title.setText (string_description);
			final EditText edit_description = view.findViewById (R.id.description_edit);
			edit_description.requestFocus ();

			final EditText edit_label1 = view.findViewById (R.id.label1_edit);
			// Prefills the first label with the head of the label list, the text before the first
			// '@' or the whole string when there is no '@'.
			int indx = track_labels1.indexOf ("@");
			if (indx == -1) indx = track_labels1.length ();
			String label1 = track_labels1.substring (0, indx);
			edit_label1.setText (label1);
			edit_label1.setSelection (label1.length ());
			ImageButton label_button1 = view.findViewById (R.id.label1_button);
			label_button1.setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View view)
				{
					select_label_dialog (edit_label1, 1);
				}
			});
			final EditText edit_label2 = view.findViewById (R.id.label2_edit);
			edit_label2.setText ("");
			edit_label2.setSelection (0);
			ImageButton label_button2 = view.findViewById (R.id.label2_button);
			label_button2.setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View view)
				{
					select_label_dialog (edit_label2, 2);
				}
			});

			final CheckBox cb1 = dialog.findCheckBox (R.id.upload_checkbox1);
			cb1.setText ("  sTracks (" + stracks_user_name + ")");
			cb1.setChecked (false);
			final CheckBox cb2 = dialog.findCheckBox (R.id.upload_checkbox2);
			if (strava_user_name.equals ("")) cb2.setText ("  Strava");
			else cb2.setText ("  Strava  (" + strava_user_name + ")");
			cb2.setChecked (false);

			// The first upload box is hidden when no user name is stored; the second is hidden
			// only when a user name exists and the access token is empty.
			if (stracks_user_name.equals ("")) cb1.setVisibility (View.GONE);
			else if (strava_access_token.equals ("")) cb2.setVisibility (View.GONE);

			dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int which_button)
				{
					// Upload targets form a bit mask: 0x01 for the first box, 0x02 for the second,
					// so both checked gives 3 and none gives 0.
					int upload = 0;
					if (cb1.isChecked ()) upload += 0x01;
					if (cb2.isChecked ()) upload += 0x02;
					String labels = "";

					String label1 = edit_label1.getText ().toString ().trim ();
					// A label not already at the head moves there: with list "Tour@Work" and label
					// "Work", "@Work" is removed to give "Tour" and the label is prepended to give
					// "Work@Tour". An empty list just becomes the label.
					if (!label1.equals ("") && track_labels1.indexOf (label1) != 0)
					{
						track_labels1 = track_labels1.replace ("@" + label1, "");
						if (track_labels1.equals ("")) track_labels1 = label1;
						else track_labels1 = label1 + "@" + track_labels1;
					}
					// The literal text "null" is treated as no label and is left out of the labels
					// passed to track_finish.
					if (label1.equals ("null")) label1 = "";
					else labels = label1;

					String label2 = edit_label2.getText ().toString ().trim ();
					if (!label2.equals ("") && track_labels2.indexOf (label2) != 0)
					{
						track_labels2 = track_labels2.replace ("@" + label2, "");
						if (track_labels2.equals ("")) track_labels2 = label2;
						else track_labels2 = label2 + "@" + track_labels2;
					}
					if (label2.equals ("null")) label2 = "";
					// Both labels are joined as "label1@label2"; when only the second one is set
					// it stands alone.
					if (!label2.equals (""))
					{
						if (label1.equals ("")) labels = label2;
						else labels += "@" + label2;
					}

					String name = edit_name.getText ().toString ().trim ();
					String description = edit_description.getText ().toString ().trim ();
					// Name and description travel as one string joined by ':'. The labels were
					// already changed in memory, so write_config follows to persist them.
					track_finish (upload, labels, name + ":" + description);
					write_config ();
					dialog.dismiss ();
				}
			});
			dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int which_button)
				{
					// Cancelling the full form does not return to recording; it opens the discard
					// confirmation instead.
					track_discard_dialog ();
					dialog.dismiss ();
				}
			});
			dialog.show_fullscreen ();
		}
	}

	/**
	 * Loading is refused while a recording is started, and the user is told to finish the current
	 * track first.
	 */
	public void track_resume_dialog (final String fname)
	{
		if (started)
		{
			acknowledge (string_finish_current_recording, track_name);
			return;
		}
		String name = new File (fname).getName ().replace (".trk", "");

		MyDialog dialog = new MyDialog (this, string_load_track);
		dialog.setMessage (name);
		final CheckBox box = dialog.newCheckBox ();
		box.setText (" " + string_resume_track);
		box.setChecked (false);
		dialog.setView (box);
		dialog.setViewPadding (5, 5, 5, 10);
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				track_load_trk (new File (fname));
			}
		});
		dialog.setNegativeButton (string_cancel, null);
		dialog.show ();
	}

	/**
	 * Playback feeds recorded positions as mock locations, so the mock-location app op must be
	 * allowed for this package; any exception during the check counts as not allowed.
	 */
	public void play_track_dialog (final String fname)
	{
		try
		{
			AppOpsManager opsManager = (AppOpsManager) getSystemService (Context.APP_OPS_SERVICE);
			if (opsManager.checkOp (AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid (), this.getPackageName ()) != AppOpsManager.MODE_ALLOWED)
			{
				acknowledge ("Track Playback", "Mock Locations have to be enabled for this App in the developper settings.");
				return;
			}
		}
		catch (Exception e)
		{
			acknowledge ("Track Playback", "Mock Locations have to be enabled for this App in the developper settings.");
			return;
		}
		String name = new File (fname).getName ().replace (".trk", "");
		MyDialog dialog = new MyDialog (this, "Playback");
		dialog.setMessage (name);

		// Each option row is a horizontal LinearLayout of a label half the screen wide and an
		// input, with the row height set to one eleventh of the screen width.
		LinearLayout line1 = new LinearLayout (this);
		TextView skip_label = dialog.newTextView ();
		skip_label.setWidth ((int) (screen_width / 2f));
		skip_label.setHeight ((int) (screen_width / 11f));
		skip_label.setTextSize (18);
		skip_label.setPadding (DipToPixels (10), 0, 0, 0);
		skip_label.setText ("Skip Breaks");
		final CheckBox skip_box = dialog.newCheckBox ();
		skip_box.setPadding (DipToPixels (10), 0, 0, 0);
		skip_box.setChecked (true);
		line1.addView (skip_label);
		line1.addView (skip_box);

		LinearLayout line2 = new LinearLayout (this);
		TextView speed_label = dialog.newTextView ();
		speed_label.setWidth ((int) (screen_width / 2f));
		speed_label.setHeight ((int) (screen_width / 11f));
		speed_label.setTextSize (18);
		speed_label.setPadding (DipToPixels (10), 0, 0, 0);
		speed_label.setText ("Speed Factor");
		final EditText speed_edit = dialog.newEditText ();
		speed_edit.setWidth ((int) (screen_width / 3.5f));
		speed_edit.setText ("1");
		speed_edit.setSelection (1);
		line2.addView (speed_label);
		line2.addView (speed_edit);

		LinearLayout line3 = new LinearLayout (this);
		TextView start_label = dialog.newTextView ();
		start_label.setWidth ((int) (screen_width / 2f));
		start_label.setHeight ((int) (screen_width / 11f));
		start_label.setTextSize (18);
		start_label.setPadding (DipToPixels (10), 0, 0, 0);
		start_label.setText ("Start Distance");
		final EditText start_edit = dialog.newEditText ();
		start_edit.setWidth ((int) (screen_width / 3.5f));
		start_edit.setText ("0");
		start_edit.setSelection (1);
		line3.addView (start_label);
		line3.addView (start_edit);

		LinearLayout line4 = new LinearLayout (this);
		TextView accuracy_label = dialog.newTextView ();
		accuracy_label.setWidth ((int) (screen_width / 2f));
		accuracy_label.setHeight ((int) (screen_width / 11f));
		accuracy_label.setTextSize (18);
		accuracy_label.setPadding (DipToPixels (10), 0, 0, 0);
		accuracy_label.setText ("GPS Accuracy");
		final EditText accuracy_edit = dialog.newEditText ();
		accuracy_edit.setWidth ((int) (screen_width / 3.5f));
		accuracy_edit.setText ("5.0");
		accuracy_edit.setSelection (1);
		line4.addView (accuracy_label);
		line4.addView (accuracy_edit);

		dialog.addView (line1);
		dialog.addView (line2);
		dialog.addView (line3);
		dialog.addView (line4);

		dialog.setPositiveButton ("Play", new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				// Unparseable inputs fall back to speed 1, accuracy 5.0 and start distance 0
				// before the values are sent to the GPS service as a "play" command.
				float play_speed = parseFloat (speed_edit.getText (), 1);
				float play_accuracy = parseFloat (accuracy_edit.getText (), 5.0f);
				int start_distance = parseInt (start_edit.getText (), 0);
				boolean skip_breaks = skip_box.isChecked ();
				log ("play: file = " + fname + "  speed = " + play_speed);
				startGpsService ("play", fname, skip_breaks, play_speed, start_distance, play_accuracy);
			}
		});
		dialog.setNegativeButton (string_cancel, null);
		dialog.show ();
	}

	/**
	 * Computes the finished lap's values before lap_start is called. Speed in km/h comes from
	 * metres and milliseconds: 10000 m in 1200000 ms gives 3600 * 10000 / 1200000 = 30 km/h. The
	 * speed stays 0 when no time has elapsed.
	 */
	public void lap_dialog (int lap_sound, int sound_volume)
	{
		String message;
		long diff_time = total_time - lap_time;
		double diff_dist = total_dist - lap_dist;
		total_ascent ();
		double diff_asc = lap_ascent;
		total_descent ();
		double diff_desc = lap_descent;
		double sum_hr = sum_hrate, diff_hr = lap_sum_hrate;
		double sum_pwr = sum_power, diff_pwr = lap_sum_power;
		double sum_cad = sum_cadence, diff_cad = lap_sum_cadence;

		double v = 0;
		if (diff_time > 0) v = (3600 * diff_dist) / diff_time;
		lap_start (lap_sound);

		// The time format depends on length: under 60000 ms as whole seconds, under 3600000 ms as
		// minutes and seconds, otherwise as hours, minutes and seconds.
		if (diff_time < 60000) message = "Zeit           " + format ("%d sec", diff_time / 1000);
		else if (diff_time < 3600000) message = "Zeit           " + time_to_ms (diff_time);
		else message = "Zeit           " + time_to_hms (diff_time);

		message += "\n";
		message += format ("Distanz    %.1f km", diff_dist / 1000);

		message += "\n";
		message += format ("Speed      %.1f km/h", v);

		String title = format ("Lap %d", num_laps);
		// The negative timeout shows the lap summary without an OK button and closes it after 5 s.
		acknowledge (title, message, -5000);
	}
	
	/**
	 * Sets up recording without GPS, using either the speed sensor or a fixed speed that starts at
	 * 25 km/h.
	 */
	public void indoor_track_dialog ()
	{
		String message = " " + string_recording_without_gps;
		indoor_speed = 25;

		MyDialog dialog = new MyDialog (this, "Indoor Recording");
		dialog.setMessage (message);
		helpButtonHTML (dialog, "indoor.html");

		final LinearLayout speed_line = new LinearLayout (this);
		speed_line.setOrientation (LinearLayout.HORIZONTAL);

		TextView speed_text = dialog.newTextView ();
		speed_text.setTextSize (18);
		speed_text.setText ("Speed   ");
		final EditText speed_edit = dialog.newEditText ();
		speed_edit.setTextSize (18);
		speed_edit.setKeyListener (new DigitsKeyListener ());
		String speed_str = format ("%.1f", indoor_speed);
		speed_edit.setText (speed_str);
		speed_edit.setSelection (speed_str.length ());
		TextView text_kmh = dialog.newTextView ();
		text_kmh.setTextSize (18);
		text_kmh.setText ("  km/h");
		speed_line.addView (speed_edit);
		setLeftMargin (speed_edit, 50);
		speed_line.addView (text_kmh);
		// The speed row starts hidden because the sensor option (id 1) is checked first; the radio
		// listener shows it only for the fixed-speed option.
		speed_line.setVisibility (LinearLayout.GONE);
		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) speed_edit.getLayoutParams ();
		layout.width = DipToPixels (100);

		final RadioButton button_sensor = dialog.newRadioButton ();
		button_sensor.setText ("   Speed Sensor");
		// The radio ids 1 and 2 are set by hand and compared directly in both listeners, so they
		// must stay in step.
		button_sensor.setId (1);
		final RadioButton button_fixed = dialog.newRadioButton ();
		button_fixed.setText ("   Fixed Speed");
		button_fixed.setId (2);

		final RadioGroup radio_grp = new RadioGroup (context);
		radio_grp.addView (button_sensor);
		radio_grp.addView (button_fixed);
		radio_grp.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener ()
		{
			@Override
			public void onCheckedChanged (RadioGroup group, int id)
			{
				if (id == 1) speed_line.setVisibility (LinearLayout.GONE);
				else
				{
					speed_line.setVisibility (LinearLayout.VISIBLE);
				}
			}
		});
		radio_grp.check (1);
		dialog.addView (radio_grp);
		dialog.addView (speed_line);

		dialog.setViewPadding (10, 10, 10, 10);
		dialog.setPositiveButton ("START", new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				// Disables GPS in the data service before the track starts. An indoor_speed of 0
				// selects the sensor, and an unparseable fixed speed keeps the previous value of
				// 25.
				startDataService ("gps", "disable");
				if (radio_grp.getCheckedRadioButtonId () == 1) indoor_speed = 0;
				else indoor_speed = parseFloat (speed_edit.getText (), indoor_speed);
				recording_mode = 1;
				barometer = null;
				show_alt_profile = 1;
				track_start ();
				dialog.dismiss ();
			}
		});
		dialog.setNegativeButton (string_cancel, null);
		dialog.show ();
	}

	/**
	 * Exit ends the track without upload, writes the config, stops the data service and removes
	 * the task; finished_by_user is set before finishAndRemoveTask.
	 */
	public void exit_dialog ()
	{
		MyDialog dialog = new MyDialog (this, string_exit_stracks);
		dialog.setMessage (string_finish_app);
		DialogInterface.OnClickListener exit_listener = new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				track_finish (0, null, null);
				dialog.dismiss ();
				recording_mode = 0;
                write_config (false);
				stopDataService ();
				setResult (RESULT_OK);
                finished_by_user = true;
				finishAndRemoveTask ();
			}
		};
		dialog.setPositiveButton (string_ok, exit_listener);
		dialog.setNegativeButton (string_cancel, null);
		dialog.show ();
	}

	public void lock_display_dialog ()
	{
		MyDialog dialog = new MyDialog (this, string_lock_display);
		dialog.setMessage (string_lock_display_text);
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				lockDisplay (true);
			}
		});
		dialog.setNegativeButton (string_cancel, null);
		dialog.show ();
	}

	/**
	 * Closes only the activity. The data service is stopped just for a paused recording, so a
	 * running recording keeps going in the background.
	 */
	public void standby_dialog ()
	{
		MyDialog dialog = new MyDialog (this, string_close_app);
		if (started)
		{
			if (running) dialog.setMessage (string_recording_continues1);
			else dialog.setMessage (string_recording_stopped);
		}
		else
		{
			dialog.setMessage (string_no_current_recording);
		}
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				if (started && !running) stopDataService ();
				setResult (RESULT_OK);
                finished_by_user = true;
				finishAndRemoveTask ();
			}
		});
		dialog.setNegativeButton (string_cancel, null);
		dialog.show ();
	}

	public void select_activity_dialog ()
	{
		String [] activities = {"Rennrad", "MTB", "Laufen", "Wandern", "Sonstiges"};
		MyDialog dialog = new MyDialog (this, "Select type of activity");
		int num = activities.length;
		int checked_id = 0;
		RadioGroup radio = new RadioGroup (context);
		for (int i=0; i<num; i++)
		{
			RadioButton button = new RadioButton (context);
			button.setText (activities[i]);
			radio.addView (button, i);
			if (i==0)
			{
				button.setChecked (true);
				checked_id = button.getId ();
			}
		}
		dialog.setView (radio);
		radio.check (checked_id);

		dialog.setPositiveButton ("ok", new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
			}
		});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
			}
		});
		dialog.show ();
	}

	/**
	 * The number is saved to the private preferences with a synchronous commit on both Call and
	 * Cancel, so the last typed number is offered next time.
	 */
	public void phone_dialog ()
	{
		SharedPreferences config = getSharedPreferences ("sTracksPrefsFile", Context.MODE_PRIVATE);
		String name = config.getString ("phone_number", "");
		MyDialog dialog = new MyDialog (this, string_phone_call);
		final EditText edit = dialog.newEditText ();
		edit.setInputType (InputType.TYPE_CLASS_PHONE);
		edit.setTextSize (32);
		edit.setText (name);
		dialog.setPositiveButton (string_call, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				String name = edit.getText ().toString ();
				SharedPreferences.Editor edit = config.edit ();
				edit.putString ("phone_number", name);
				edit.commit ();
				log ("dial: " + name);
				// ACTION_CALL dials directly without the dialer's confirmation, using a "tel:" URI
				// built from the raw text.
				Intent intent = new Intent (Intent.ACTION_CALL, Uri.parse ("tel:" + name));
				startActivity (intent);
				dialog.dismiss ();
			}
		});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				String name = edit.getText ().toString ();
				SharedPreferences.Editor edit = config.edit ();
				edit.putString ("phone_number", name);
				edit.commit ();
				dialog.dismiss ();
			}
		});
		dialog.show ();
	}

	/**
	 * Convenience overload that opens the editor with a WayPoint's name and location.
	 */
	public void waypoint_dialog (WayPoint w)
	{
		waypoint_dialog (w.getName (), w.getLocation ());
	}

	/**
	 * Edits or creates a waypoint; the name "Home" hides the name field, shows a different title,
	 * and on save updates home_loc instead of adding a map waypoint.
	 */
	public void waypoint_dialog (final String name, Location waypoint)
	{
		Location loc;
		final double lat = waypoint.getLatitude ();
		final double lng = waypoint.getLongitude ();
		String title = string_waypoint;
		if (name.equals ("Home")) title = "Home Position";
		MyDialog dialog = new MyDialog (this, title);
		// Auto dismiss is off, so the dialog stays open after a rejected save and every path
		// closes it explicitly.
		dialog.setAutoDismiss (false);
		View view = dialog.setView (R.layout.dialog_waypoint);
		wp_image_view = view.findViewById (R.id.image_view);
		// A photo is looked up as "<name>.jpg" in foto_folder; without one the default waypoint
		// icon is shown.
		File foto_file = new File (foto_folder, name + ".jpg");
		if (foto_file.isFile ())
		{
			String path = foto_file.getPath ();
			Bitmap bitmap = BitmapFactory.decodeFile (path);
			wp_image_view.setImageBitmap (bitmap);
		}
		else
		{
			wp_image_view.setImageResource (R.drawable.wpoint64);
		}

		TextView text_view = view.findViewById (R.id.title_address);
		text_view.setText (string_address);
		final TextView txt_addr = view.findViewById (R.id.text_address);

		final TextView name_label = view.findViewById (R.id.text_name);
		name_label.setText ("Name");
		final EditText edt_name = view.findViewById (R.id.edit_name);
		edt_name.setText (name);
		edt_name.setSelection (name.length ());
		edt_name.requestFocus ();
		if (name.equals ("Home"))
		{
			name_label.setVisibility (View.GONE);
			edt_name.setVisibility (View.GONE);
		}

		// loc decides only whether the coordinate fields are prefilled; the latitude and longitude
		// shown are always those read from waypoint.
		if (waypoint == null) loc = gps_loc;
		else loc = waypoint;

		text_view = view.findViewById (R.id.text_latitude);
		text_view.setText (data_label[15]);
		final EditText edt_lat = view.findViewById (R.id.edit_latitude);
		if (loc != null) edt_lat.setText (format ("%.6f", lat));

		text_view = view.findViewById (R.id.text_longitude);
		text_view.setText (data_label[16]);
		final EditText edt_lng = view.findViewById (R.id.edit_longitude);
		if (loc != null) edt_lng.setText (format ("%.6f", lng));

		text_view = view.findViewById (R.id.text_altitude);
		text_view.setText (data_label[9]);
		final EditText edt_alt = view.findViewById (R.id.edit_altitude);
		if (loc != null) edt_alt.setText (format ("%.2f", loc.getAltitude ()));

		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface di, int which_button)
			{
				String wp_name = edt_name.getText ().toString ();
				double x = parseFloat (edt_lng.getText ());
				double y = parseFloat (edt_lat.getText ());
				double z = parseFloat (edt_alt.getText ());
				// An altitude of zero or below, which includes an unparseable field, is rejected
				// with a toast and the dialog stays open.
				if (z <= 0)
				{
					show_toast ("Bitte eine Höhe angeben.");
					return;
				}
				Location wp_loc = new Location ("gps");
				wp_loc.setLatitude (y);
				wp_loc.setLongitude (x);
				wp_loc.setAltitude (z);
				// update_waypoint receives the typed name and location, and its returned WayPoint
				// supplies the name and location drawn on the map.
				WayPoint w = update_waypoint (wp_name, wp_loc);
				if (wp_name.equals ("Home"))
				{
					home_loc = wp_loc;
					map_overlay.setHome (home_loc);
				}
				else
				{
					map_overlay.addWayPoint (w.getName (), w.getLocation (), true);
				}
				map_view.postInvalidate ();
				dialog.dismiss ();
			}
		});
		dialog.setNeutralButton ("Foto", new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface di, int which_button)
			{
				log ("Start Camera");
				// The waypoint name is kept in current_waypoint because the camera writes to the
				// fixed file "waypoint.jpg" and the result arrives later with request code 9000.
				current_waypoint = edt_name.getText ().toString ();
				Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
				File img_file = new File (foto_folder, "waypoint.jpg");
				Uri img_uri = FileProvider.getUriForFile (context, pkg_name, img_file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, img_uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult (intent, 9000);
				dialog.dismiss ();
			}
		});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface di, int which_button)
			{
				dialog.dismiss ();
			}
		});
		dialog.show_fullscreen ();

		// The touch listener is set after show_fullscreen; it starts the camera only on ACTION_UP
		// and returns true to consume every touch on the image.
		wp_image_view.setOnTouchListener (new View.OnTouchListener ()
		{
			@Override
			public boolean onTouch (View v, MotionEvent event)
			{
				if (event.getAction () == MotionEvent.ACTION_UP)
				{
					log ("Start Camera");
					current_waypoint = edt_name.getText ().toString ();
					Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
					File img_file = new File (foto_folder, "waypoint.jpg");
					// Tapping the image uses the same FileProvider Uri with read permission as
					// the Foto button.
					Uri img_uri = FileProvider.getUriForFile (context, pkg_name, img_file);
					intent.putExtra (MediaStore.EXTRA_OUTPUT, img_uri);
					intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivityForResult (intent, 9000);
					dialog.dismiss ();
				}
				return true;
			}
		});

		txt_addr.setText ("");
		// Reverse geocoding blocks, so it runs on a worker thread and hands the first result back
		// through handler; on failure the address field simply stays empty.
		new MyThread ()
		{
			public void run ()
			{
				Geocoder geo = new Geocoder (context);
				try
				{
					List<Address> loc_list = geo.getFromLocation (lat, lng, 1);
					if (loc_list.size () > 0)
					{
						final Address addr = loc_list.get (0);
						handler.post (new Runnable ()
						{
							public void run ()
							{
								int num_lines = 1 + addr.getMaxAddressLineIndex ();
								String address = "";
								// A one-line address is split at commas into separate lines, so
								// "Main St 1, 12345 Town, Country" becomes three lines, while a
								// multi-line address is joined line by line.
								if (num_lines == 1)
								{
									String[] elems = addr.getAddressLine (0).split (",");
									for (int i = 0; i < elems.length; i++)
									{
										if (i > 0) address += "\n";
										address += elems[i].trim ();
									}
									txt_addr.setText (address);
								}
								else
								{
									for (int i = 0; i < num_lines; i++)
									{
										if (i > 0) address += "\n";
										address += addr.getAddressLine (i);
									}
									txt_addr.setText (address);
								}
							}
						});
					}
				}
				catch (Exception e)
				{
					e.printStackTrace ();
					return;
				}
			}
		}.start ();
	}

	/**
	 * First counts the missing tiles per zoom level behind a spinner, then offers one checkbox per
	 * level. The selected levels are downloaded on a worker thread while a progress dialog shows
	 * the current level.
	 */
	public void download_tiles_dialog ()
	{
		MyDialog dialog = new MyDialog (this, map_tile_source);
		int pad = DipToPixels (3);
		LinearLayout layout = new LinearLayout (this);
		layout.setOrientation (LinearLayout.VERTICAL);
		layout.setPadding (pad, pad, pad, pad);
		final TextView tv = dialog.newTextView ();
		tv.setPadding (2*pad, pad, 2*pad, pad);
		tv.setTextSize (19);
		tv.setText ("Download Tiles:  0");
		layout.addView (tv);
		dialog.setView (layout);
		// Zoom levels 0 through 18 are covered; cbox entries stay null for levels already
		// complete, so every loop checks for null.
		final int num_zoom_levels = 19;
		final CheckBox[] cbox = new CheckBox [num_zoom_levels];
		final long[] download = new long [num_zoom_levels];

		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface di, int which)
			{
				long num_tiles = 0;
				for (int zoom = 0; zoom <= 18; zoom++)
				{
					if (cbox[zoom] != null && cbox[zoom].isChecked ()) num_tiles += download[zoom];
				}
				// When nothing is selected the view pager is unlocked at once, because no worker
				// thread will do it.
				if (num_tiles == 0)
				{
					unlock_view_pager ();
					return;
				}

				progressBarDialog = new MyProgressDialog (sTracksDialog.this);
				progressBarDialog.setProgressStyle (MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
				progressBarDialog.setTitle (map_view.getTileSource ());
				progressBarDialog.setMessage ("Zoom Level");
				progressBarDialog.setProgressNumberFormat ("%d / %d Tiles");
				progressBarDialog.setProgress (0);
				progressBarDialog.setCancelable (false);
				// The cancel flag is atomic because the UI thread sets it while the worker thread
				// polls it between zoom levels; a level already in progress is not interrupted.
				final AtomicBoolean download_cancelled = new AtomicBoolean (false);
				progressBarDialog.setButton (DialogInterface.BUTTON_NEGATIVE, string_cancel, new DialogInterface.OnClickListener ()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						download_cancelled.set (true);
						unlock_view_pager ();
						dialog.dismiss ();
					}
				});

				new MyThread ()
				{
					public void run ()
					{
						runOnUiThread (new Runnable ()
						{
							public void run ()
							{
								progressBarDialog.show ();
							}
						});
						for (int zoom = 0; zoom <= 18 && !download_cancelled.get (); zoom++)
						{
							if (cbox[zoom] != null && cbox[zoom].isChecked ())
							{
								// The tile count is cast to int for the progress bar's maximum and
								// for downloadTiles.
								final int max = (int)download[zoom];
								final int level = zoom;
								runOnUiThread (new Runnable ()
								{
									public void run ()
									{
										progressBarDialog.setMax (max);
										progressBarDialog.setProgress (0);
										progressBarDialog.setMessage ("Zoom Level " + level);
									}
								});
								map_view.downloadTiles (zoom, max);
							}
						}
						// After the loop the worker waits a second, then unlocks the pager and
						// closes the progress dialog.
						sleep (1000);
						sTracksDialog.this.unlock_view_pager ();
						runOnUiThread (new Runnable ()
						{
							public void run ()
							{
								progressBarDialog.dismiss ();
							}
						});
					}
				}.start ();
				dialog.dismiss ();
			}
		});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				unlock_view_pager ();
				dialog.dismiss ();
			}
		});

		double[] lat = new double [2], lng = new double [2];
		map_view.windowCoords (lat, lng);
		String region = format ("Lat: %8.6f -- %8.6f\n", lat[0], lat[1]);
		region += format ("Lng: %8.6f -- %8.6f", lng[0], lng[1]);

		// The view pager stays locked from here until OK with a download finishes, OK with none
		// selected, or Cancel.
		lock_view_pager ();
		final MyProgressDialog spinner = new MyProgressDialog (this);
		spinner.setProgressStyle (MyProgressDialog.PROGRESS_STYLE_SPINNER);
		spinner.setTitle ("Preparing Download");
		spinner.setMessage (region);
		spinner.show ();

		final Typeface mono = Typeface.create (Typeface.MONOSPACE, Typeface.NORMAL);
		new MyThread ()
		{
			public void run ()
			{
				// first zoom level whose tiles are not all present yet
				int start_zoom = 0;
				for (int zoom = 0; zoom <= 18; zoom++)
				{
					// Levels are checked from 0 upward and stop at the first one where
					// numberOfTiles and numberOfExistingTiles for (0, zoom) differ. If levels 0 to
					// 3 agree, start_zoom becomes 4 and one disabled, checked box reads "Zoom 0-3:
					// complete".
					long max = map_view.numberOfTiles (0, zoom);
					long num = map_view.numberOfExistingTiles (0, zoom);
					if (max != num) break;
					start_zoom = zoom + 1;
				}
				if (start_zoom > 0)
				{
                    final String txt = format ("Zoom 0-%d: complete", start_zoom-1);
					runOnUiThread (new Runnable ()
					{
						public void run ()
						{
							CheckBox cb = dialog.newCheckBox ();
							cb.setText (" " + txt);
							cb.setTypeface (mono);
							cb.setTextSize (17);
							cb.setEnabled (false);
							cb.setChecked (true);
							layout.addView (cb);
						}
					});
				}

				for (int zoom = start_zoom; zoom <= 18; zoom++)
				{
					long max = map_view.numberOfTiles (zoom, zoom);
					long num = map_view.numberOfExistingTiles (zoom, zoom);
					// Each remaining level stores how many tiles are missing; this is the number
					// summed into "Selected Tiles" and downloaded.
					download[zoom] = max - num;
                    // With a "0-N: complete" line present the labels get one extra space, which
                    // keeps the monospaced columns of the two kinds of lines aligned.
                    String space = (start_zoom <= 10 ? "" : " ");
					final String txt = format ("Zoom  %s%2d: %d", space, zoom, download[zoom]);
					final CheckBox cb = dialog.newCheckBox ();
					cbox[zoom] = cb;
					runOnUiThread (new Runnable ()
					{
						public void run ()
						{
							cb.setText (" " + txt);
							cb.setTypeface (mono);
							cb.setTextSize (17);
							cb.setOnCheckedChangeListener (new CheckBox.OnCheckedChangeListener ()
							{
								@Override
								public void onCheckedChanged (CompoundButton compoundButton, boolean b)
								{
									// Each checkbox change re-sums the missing tiles of all
									// checked levels and shows the total in the header text.
									runOnUiThread (new Runnable ()
									{
										public void run ()
										{
											long num_tiles = 0;
											for (int zoom = 0; zoom <= 18; zoom++)
											{
												if (cbox[zoom] != null && cbox[zoom].isChecked ()) num_tiles += download[zoom];
											}
											String msg = format ("Selected Tiles:  %d", num_tiles);
											tv.setText (msg);
										}
									});
								}
							});
							layout.addView (cb);
						}
					});
				}

				// The dialog is shown only after the spinner closes, one second after the last
				// checkbox was queued on the UI thread.
				sleep (1000);
				runOnUiThread (new Runnable ()
				{
					public void run ()
					{
						spinner.dismiss ();
						dialog.show_fullscreen ();
					}
				});

			}
		}.start ();
	}


	/**
	 * Choosing a new track clears track_name before track_start; choosing resume keeps the current
	 * name.
	 */
	public void track_begin_dialog ()
	{
		MyDialog dialog = new MyDialog (this, string_start_recording);
		View view = dialog.setView (R.layout.track_begin);
		TextView txt1 = view.findViewById (R.id.text);
		txt1.setText (track_name);
		RadioGroup radio = view.findViewById (R.id.radio1);
		RadioButton button1 = view.findViewById (R.id.radio_button1);
		button1.setText ("  " + string_begin_new_track);
		RadioButton button2 = view.findViewById (R.id.radio_button2);
		button2.setText ("  " + string_resume_current_track);
		radio.check (R.id.radio_button1);
		
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				if (radio.getCheckedRadioButtonId () != R.id.radio_button2) track_name = "";
				track_start ();
				dialog.dismiss ();
			}
		});
		dialog.setNegativeButton (string_cancel, null);
		dialog.show ();
	}

	/**
	 * Needs a current location because the entered altitude is written into current_loc and can be
	 * stored as a waypoint at its position.
	 */
	public void calibration_dialog ()
	{
		if (current_loc == null)
		{
			acknowledge ("No Calibration", string_wait_gps_signal);
			return;
		}
		MyDialog dialog = new MyDialog (this, string_calibration);
		dialog.setMessage (string_adjust_altitude);
		dialog.setAnimationStyle (R.style.animation_slide_in_out_right);
		dialog.setAutoDismiss (false);
		helpButtonHTML (dialog, "calibration.html");

		View view = dialog.setView (R.layout.dialog_calibration);
		double alt = currentAltitude[0];
		TextView text_view = view.findViewById (R.id.text_altitude);
		text_view.setText (string_altitude + " (m)");
		final EditText edit_alt = view.findViewById (R.id.edit_altitude);
		String txt = "---";
		// -9999 marks an unknown altitude: it is shown as "---", which does not parse, so OK falls
		// back to -9999 and returns with the dialog still open because auto dismiss is off.
		if (alt != -9999) txt = format ("%.0f", alt);
		edit_alt.setText (txt);
		edit_alt.setSelection (txt.length ());

		final LinearLayout edit_line = view.findViewById (R.id.edit_line);
		edit_line.setVisibility (View.GONE);

		final EditText edit_name = view.findViewById (R.id.edit_name);
		// Suggests the next waypoint number, num_waypoints + 1, as the default name.
		String name = "Waypoint " + (num_waypoints+1);
		edit_name.setText (name);
		edit_name.setSelection (name.length ());

		final CheckBox cb = dialog.findCheckBox (R.id.checkbox_waypoint);
		cb.setText ("  " + string_store_as_waypoint);
		cb.setChecked (false);
		cb.setOnCheckedChangeListener (new CheckBox.OnCheckedChangeListener ()
		{
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked) edit_line.setVisibility (View.VISIBLE);
				else edit_line.setVisibility (View.GONE);
			}
		});

		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				String alt_str = edit_alt.getText ().toString ();
				double alt = parseFloat (alt_str, -9999);
				if (alt == -9999) return;
				String name = edit_name.getText ().toString ();
				current_loc.setAltitude (alt);

				if (cb.isChecked ())
				{
					Date current_time = new GregorianCalendar ().getTime ();
					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
					String today = formatter.format (current_time);
					formatter = new SimpleDateFormat ("HH:mm:ss");
					String now = formatter.format (current_time);
					double lng = current_loc.getLongitude ();
					double lat = current_loc.getLatitude ();
					WayPoint w = new WayPoint (name, today, now, lng, lat, alt);
					// The new waypoint is appended to waypoints at num_waypoints and written to
					// "<name>.wpt"; a failed write is only reported by a toast.
					waypoints[num_waypoints++] = w;
					File file = new File (waypoint_folder, name + ".wpt");
					if (!w.write (file)) show_toast (file.getName () + " not saved.");
				}

				// The barometer calibration is sent to the data service as text with one decimal,
				// whether or not a waypoint was stored.
				startDataService ("baro_calibrate", format ("%.1f", alt));
				dialog.dismiss ();
			}
		});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				dialog.dismiss ();
			}
		});
		dialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
		{
			public void onCancel (DialogInterface dialog)
			{
				dialog.dismiss ();
			}
		});
		dialog.show ();
	}

	public void uninstall_dialog ()
	{
		MyDialog dialog = new MyDialog (this, "Uninstall sTracks");
		dialog.setMessage ("Really uninstall ?");
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				Uri packageURI = Uri.parse ("package:" + pkg_name);
				Intent uninstallIntent = new Intent (Intent.ACTION_DELETE, packageURI);
				startActivity (uninstallIntent);
			}
		});
		dialog.setNegativeButton (string_cancel, null);
		dialog.show ();
	}

	/**
	 * Offers a crash report only when crash_file exists from an earlier run.
	 */
	public void crash_report_dialog ()
	{
		if (!crash_file.exists ()) return;
		MyDialog dialog = new MyDialog (this, "Fehlerbericht");
		String msg = "Beim letzten Start ist ein\n";
		msg += "interner Fehler aufgetreten.\n\n";
		msg += "Fehlerbericht senden ?\n";
		msg += "\n";
		dialog.setMessage (msg);
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				send_crash_report ();
			}
		});
		dialog.setNegativeButton (string_cancel, null);
		dialog.show ();
	}

	/**
	 * With auto start on, recording begins at once and a 6 s notice without buttons reports the
	 * detected distance; otherwise a sound plays and the user must confirm, resume or start
	 * depending on started.
	 */
	public void movement_dialog (int dist)
	{
		if (track_auto_start)
		{
			String msg = string_recording_starts + "\n(dist = " + dist + " m)\n";
			acknowledge (string_movement_detected, msg, -6000);
			track_start ();
			return;
		}
		play_sound (2);
		MyDialog dialog = new MyDialog (this, string_movement_detected);
		if (started) dialog.setMessage (string_resume_recording + " ?");
		else dialog.setMessage (string_start_recording + " ?");
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				track_start ();
			}
		});
		dialog.setNegativeButton (string_cancel, null);
		dialog.show ();
	}

	private TextToSpeech tts;

	/**
	 * Creates the speech engine and, once it initialises, sets the German locale and shows the
	 * default voice, the current voice and every voice whose name starts with "de".
	 */
	public void config_text_to_speech ()
	{
		tts = new TextToSpeech (this, new TextToSpeech.OnInitListener ()
		{
			@Override
			public void onInit (int status)
			{
				if (status == TextToSpeech.SUCCESS)
				{
					tts.setLanguage (Locale.GERMANY);
					Set<Voice> voices = tts.getVoices ();
					String msg = "";
					msg += tts.getDefaultVoice ().getName ();
					msg += "\n";
					msg += tts.getVoice ().getName ();
					msg += "\n";
					msg += "\n";
					for (Voice v : voices)
					{
						String name = v.getName ();
						if (name.startsWith ("de")) msg += name + "\n";
					}
					acknowledge ("Voices", msg);
				}
			}
		});
	}

	/**
	 * The item index selects the action directly, so the items array order must match the switch
	 * cases.
	 */
	public void developer_dialog ()
	{
		MyDialog dialog = new MyDialog (this, "Developer");
		String [] items =
		{
			"Server Settings", "Style Settings", "Expert Settings", "Splash Screen", "Crash", "Crash Report", "Activity Log", "Service Log", "Permissions", "Update",
		};
		dialog.setItems (items, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				switch (which_button)
				{
					case 0: config_server_dialog (); break;
					case 1: config_style_dialog (); break;
					case 2: config_expert_dialog (); break;
					case 3: startSplashAnimation (2000, null); dialog.dismiss (); break;
					case 4: produce_crash (); break;
					case 5: show_text_file (crash_file, true); break;
					case 6: show_text_file (log_file, true); break;
					case 7: show_text_file (service_log_file, true); break;
					case 8: permission_request_dialog (true); break;
					case 9:
					{
						// The update check runs on a worker thread, pointed at developer_host and
						// the "stracks_devel" directory before fetching the remote version.
						new MyThread ()
						{
							@Override
							public void run ()
							{
								prog_update.set_host (developer_host);
								prog_update.set_update_dir ("stracks_devel");
								prog_update.updateRemoteVersion ();
								prog_update.update_dialog (false, -1);
							}
						}.start ();
						dialog.dismiss ();
						break;
					}
				}
			}
		});

		dialog.show ();
	}

	/**
	 * Adds the directory itself, then recurses into each child, so the list holds every entry in
	 * pre-order.
	 */
	private void list_files (File dir, ArrayList<File> list)
	{
		list.add (dir);
		if (dir.isDirectory ())
		{
			for (File f : dir.listFiles ()) list_files (f, list);
		}
	}

	/**
	 * Counts the entry itself plus everything below it; a folder holding two files gives 3.
	 */
	private int count_files (File dir)
	{
		int num = 1;
		if (dir.isDirectory ())
		{
			for (File f : dir.listFiles ()) num += count_files (f);
		}
		return num;
	}

	/**
	 * Children are deleted before their directory, since a directory must be empty to delete; each
	 * entry adds one step, so the progress reaches the value from count_files.
	 */
	private void delete_files (File dir, MyProgressDialog dialog)
	{
		if (dir.isDirectory ())
		{
			for (File f : dir.listFiles ()) delete_files (f, dialog);
		}
		dir.delete ();
		dialog.incrementProgressBy (1);
	}

	/**
	 * The maximum starts at 0 and is set from count_files on the worker thread, which then
	 * deletes, waits one second and closes the dialog.
	 */
	public void delete_folder_dialog (final File dir)
	{
		final MyProgressDialog dialog = new MyProgressDialog (sTracksDialog.this);
		dialog.setProgressStyle (MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
		dialog.setTitle ("Delete Folder");
		dialog.setMessage (dir.getPath ());
		dialog.setProgress (0);
		dialog.setMax (0);
		dialog.show ();
		new MyThread ()
		{
			@Override
			public void run ()
			{
				int max = count_files (dir);
				dialog.setMax (max);
				delete_files (dir, dialog);
				sleep (1000);
				dialog.dismiss ();
			}
		}.start ();
	}

	/**
	 * Offers one gradient button per color set; each set is cloned, so replacing a zero first
	 * color with dark gray does not change the caller's array.
	 */
	void data_color_dialog (final int[][] colors)
	{
		final MyDialog dialog = new MyDialog (this);
		dialog.setTitle (string_color);
		int num = colors.length;
		int[] clrs;
		final Button[] buttons = new Button [num];
		for (int i = 0; i < num; i++)
		{
			clrs = colors[i].clone ();
			if (clrs[0] == 0) clrs[0] = 0xff303030;
			GradientDrawable drawable = new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM, clrs);
			drawable.setStroke (1, 0xffc0c0c0);
			int red = Color.red (clrs[1]);
			int green = Color.green (clrs[1]);
			int blue = Color.blue (clrs[1]);
			Button button = new Button (this);
			button.setBackground (drawable);
			// Text color follows the second color's brightness: an RGB sum above 0x258 (600) gets
			// black text. A light gray of 0xc0 per channel sums to 576 and keeps white text.
			if ((red + green + blue) > 0x258) button.setTextColor (Color.BLACK);
			else button.setTextColor (Color.WHITE);
			button.setTextSize (24);
			button.setText (format ("%d", i + 1));
			final int[] colors_clone = clrs;
			button.setOnClickListener (new View.OnClickListener ()
			{
				@Override
				public void onClick (View view)
				{
					view.setBackgroundColor (0xff707070);
					Button button = (Button)view;
					button.setTextColor (Color.WHITE);
					// The chosen color set is applied as the background of current_view's data
					// fields, with white passed as the text color.
					layout_set_data_bg_color (current_view, colors_clone, Color.WHITE);
					dialog.dismiss ();
				}
			});
			buttons[i] = button;
		}

		LinearLayout layout = new LinearLayout (this);
		layout.setOrientation (LinearLayout.VERTICAL);
		// Buttons are laid out two per pass for num/2 passes, each 70 dp high with equal weight.
		for (int i = 0; i < num/2; i++)
		{
			LinearLayout.LayoutParams p70 = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, DipToPixels (70));
			p70.weight = 1;
			layout.addView (buttons[2*i], p70);
			layout.addView (buttons[2*i+1], p70);
		}
		dialog.setView (layout);

		dialog.setPositiveButton ("Edit", new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				layout_color_edit ();
			}
		});
		dialog.show ();
	}

	void home_location_dialog ()
	{
		// The counter is post-incremented, so only the first call shows the dialog.
		if (home_loc_dialog_count++ > 0) return;
		MyDialog dialog = new MyDialog (this, "Home Position");
		if (language.equals ("Deutsch")) dialog.setMessage ("Es wird empfohlen, eine\nHome-Position für die\nBarometer-Kalibrierung\nfestzulegen.");
		else dialog.setMessage ("It is recommended to define a home position to be used for barometer calibration.");
		CheckBox check_box = dialog.newCheckBox ();
		check_box.setText ("  " + string_never_remind_again);
		check_box.setChecked (!home_loc_remind);
		check_box.setOnCheckedChangeListener (new CheckBox.OnCheckedChangeListener ()
		{
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
			{
				// The checkbox means "never remind", so the stored flag is its inverse and is
				// written at once.
				home_loc_remind = !isChecked;
				write_config ();
			}
		});
		dialog.setView (check_box);
		dialog.setViewPadding (5, 5, 5, 10);
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				new MyThread ()
				{
					@Override
					public void run ()
					{
						// Picking the home waypoint runs on a worker thread.
						pick_waypoint ("Home", false);
					}
				}.start ();
			}
		});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
			}
		});
		dialog.show ();
	}

	/**
	 * Warns only when power save mode is on; OK opens the battery saver settings.
	 */
	void initial_checks_dialog ()
	{
		PowerManager pwr_mgr = (PowerManager) getSystemService (POWER_SERVICE);
		if (pwr_mgr.isPowerSaveMode ())
		{
			MyDialog dialog = new MyDialog (this, "Energiesparmodus");
			String msg = "";
			msg += "Ein aktivierter Energiespar-\n";
			msg += "modus kann zu Problemen\n";
			msg += "bei der Datenaufzeichnung\n";
			msg += "führen. Bitte deaktivieren\n";
			msg += "Sie den Energiesparmodus\n";
			msg += "in den Systemeinstellungen.\n";
			dialog.setMessage (msg);
			dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int which_button)
				{
					Intent intent = new Intent (android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
					startActivity (intent);
				}
			});
			dialog.setNegativeButton (string_cancel, null);
			// Showing is posted through handler.
			handler.post (new Runnable ()
			{
				public void run ()
				{
					dialog.show ();
				}
			});
		}
	}
    /**
     * Geocodes a typed street and city and moves the map marker to the first match; the lookup
     * runs when the search button is pressed, and failures or no match leave the map unchanged.
     */
    public void address_dialog ()
    {
        MyDialog dialog = new MyDialog (this, string_address);
        View view = dialog.setView (R.layout.dialog_address);

        TextView text_view = view.findViewById (R.id.text_street);
        text_view.setText (string_street);
        final EditText edt_street = view.findViewById (R.id.edit_street);
        edt_street.setText ("Stilfser Joch");
        edt_street.setSelection (13);

        text_view = view.findViewById (R.id.text_city);
        text_view.setText (string_city);
        final EditText edt_city = view.findViewById (R.id.edit_city);
        edt_city.setText ("Stilfs, Italy");
        edt_city.setSelection (13);
		Geocoder geo = new Geocoder (this);

		dialog.setPositiveButton (string_search, new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which_button)
			{
				String street = edt_street.getText ().toString () + ",";
				// The street and city are joined with a comma into one query string.
				String address = street + edt_city.getText ().toString ();
				try
				{
					List<Address> loc_list = geo.getFromLocationName (address, 1);
					if (loc_list.size () > 0)
					{
						Address addr = loc_list.get (0);

						double lat = addr.getLatitude ();
						double lng = addr.getLongitude ();
						Location position = new Location ("gps");
						position.setLatitude (lat);
						position.setLongitude (lng);
						// The pager is unlocked around setPoint and locked again afterwards.
						unlock_view_pager ();
						map_overlay.setPoint (position, true);
						lock_view_pager ();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace ();
					return;
				}
			}
		});
		dialog.setNegativeButton (string_cancel, null);
		dialog.show ();
    }

	/**
	 * The seek bar works in tenths of a zoom level for smoother dragging; on release it rounds, so
	 * progress 137 gives (int)(13.7 + 0.5) = 14.
	 */
	public void map_zoom_dialog ()
	{
		MyDialog dialog = new MyDialog (this);
		final TextView zoom_text = dialog.newTextView ();
		int zoom = map_view.getZoomLevel ();
		int max_zoom = map_view.getMaxZoomLevel ();
		zoom_text.setTextSize (19);
		zoom_text.setText (format ("Zoom Level  %d", zoom));
		SeekBar zoom_bar = dialog.newSeekBar ();

		zoom_bar.setMax (10 * max_zoom);
		zoom_bar.setProgress (10 * zoom);
		zoom_bar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
		{
			@Override
			public void onStopTrackingTouch (SeekBar seekBar)
			{
				int zoom = (int) (seekBar.getProgress () / 10f + 0.5f);
				map_view.setZoom (zoom);
				dialog.dismiss ();
			}

			@Override
			public void onStartTrackingTouch (SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
			{
				zoom_text.setText (format ("Zoom Level  %.0f", progress / 10f));
			}
		});
		dialog.addView (zoom_text);
		dialog.addView (zoom_bar);
		setTopMargin (zoom_bar, DipToPixels (2));
		dialog.setViewPadding (10, 10, 10, 20);
		dialog.show ();
    }

    /**
     * The disclosure text is shown on a first install (version_code_old == 0) or when forced;
     * otherwise permissions are requested directly.
     */
    public void permission_request_dialog (boolean forced)
    {
        log ("Missing Permissions: show disclosure");

        MyDialog dialog = new MyDialog (this);
        dialog.setTitleTextSize (24);
        dialog.setMessageTextSize (17);
        dialog.setButtonTextSize (18);

        String title, msg;
        if (language.equals ("Deutsch"))
        {
            title = "Standortdaten";
            msg = "sTracks erfasst Standortdaten zur Aufzeichnung und Aus- wertung von Fahrradtouren. Die wesentliche Funktion der App ist die präzise Aufzeichnung der Touren (GPS Tracking) über lange Zeiträume.\n\n";
            msg += "Die Erfassung der Daten erfolgt zu diesem Zweck im Hintergrund, auch wenn die eigentliche App geschlossen ist.\n\n";
            msg += "Beim Beenden der laufenden Aufzeichnung und dem endgültigen Schließen der App wird auch die Erfassung der Standortdaten beendet.";
        }
        else
        {
            title = "Location Access";
            msg = "sTracks collects location data for the recording and evaluation of bike tours. ";
            msg += "The core function of the app is the precise capturing of these tours (gps tracking) over long periods of time.\n\n";
            msg += "To this purpose the capturing of location data continues in the background even when the main app has been closed. ";
            msg += "After the app is finally finished the recording of location data will be stopped as well.\n";
        }
        dialog.setTitle (title);
        TextView view = dialog.newTextView ();

        int pad = DipToPixels (10);
        view.setPadding (pad, pad, pad, pad);
        view.setText (msg);
        view.setTextSize (17);
        dialog.setView (view);

        // Both Continue and cancelling the dialog lead to the permission request.
        dialog.setPositiveButton ("Continue", new DialogInterface.OnClickListener () {
            public void onClick (DialogInterface dialog, int which_button) {
                permission_handler.request_permissions ();
            }
        });
        dialog.setOnCancelListener (new DialogInterface.OnCancelListener () {
            @Override
            public void onCancel (DialogInterface dialog) {
                permission_handler.request_permissions ();
            }
        });

        if (version_code_old == 0 || forced) dialog.show ();
        else permission_handler.request_permissions ();
    }

	public void bluetooth_dialog (final String bt_type, boolean scan)
	{
		// Binds the shared Bluetooth dialog to this activity: each callback turns a user action
		// into a data service command or a change of the per-type connection fields.
		bt_dialog = new BluetoothDialog (this)
		{
			@Override
			public void writeLog (String msg) { log (msg); }
			@Override
			public void showToast (String msg) {show_toast (msg); }

			@Override
			public void showHandler (String msg)
			{
				// Status text is forwarded to the data service only while the dialog's connect
				// state is 2.
				if (getConnectState () == 2)
				{
					startDataService ("bt_status", msg, "battery");
				}
			}

			@Override
			public void flagHandler (String type, String key, boolean flag)
			{
				// Only the "auto_connect" flag is handled; the type code selects which sensor's
				// setting is changed and saved.
				if (!key.equals ("auto_connect")) return;
				if (type.equals ("hrt")) bt_hrate_auto_connect = flag;
				if (type.equals ("pwr")) bt_power_auto_connect = flag;
				if (type.equals ("cad")) bt_cadence_auto_connect = flag;
				if (type.equals ("tmp")) bt_temp_auto_connect = flag;
				if (type.equals ("fit")) bt_fitness_auto_connect = flag;
				write_config ();
			}

			@Override
			public void connectHandler (String type, String name, String addr)
			{
				// A null address means there is nothing to connect, so no command is sent.
				if (addr == null) return;
				startDataService ("bt_connect", type, addr);
			}

			@Override
			public void longClickHandler (String type, String name, String addr)
			{
				if (addr != null) start_bluetooth_control (name, addr);
			}

			@Override
			public void titleClickHandler (String type, String name, String addr)
			{
				// For a power sensor in connect state 2, the title tap sends control code 0x0c and
				// shows a progress message first.
				if (type.equals ("pwr") && getConnectState () == 2)
				{
					setMessage ("Zero Offset  ...", 0xff333333);
					update ();
					startDataService ("bt_control", type, "0x0c");
				}
			}

			@Override
			public void disconnectHandler (String type, String addr)
			{
				// The service is told to disconnect before the stored address, names and state for
				// that type are cleared and saved.
				startDataService ("bt_disconnect", type, "");
				if (type.equals ("hrt"))
				{
					bt_hrate_connect_address = "";
					bt_hrate_connect_name = "";
					bt_hrate_device_name = "";
					bt_hrate_connect_state = 0;
				}
				if (type.equals ("pwr"))
				{
					bt_power_connect_address = "";
					bt_power_connect_name = "";
					bt_power_device_name = "";
					bt_power_connect_state = 0;
				}
				if (type.equals ("cad"))
				{
					bt_cadence_connect_address = "";
					bt_cadence_connect_name = "";
					bt_cadence_device_name = "";
					bt_cadence_connect_state = 0;
				}
				if (type.equals ("tmp"))
				{
					bt_temp_connect_address = "";
					bt_temp_connect_name = "";
					bt_temp_device_name = "";
					bt_temp_connect_state = 0;
				}
				if (type.equals ("fit"))
				{
					bt_fitness_connect_address = "";
					bt_fitness_connect_name = "";
					bt_fitness_device_name = "";
					bt_fitness_connect_state = 0;
				}
				write_config ();
			}
		};
		bt_dialog.setType (bt_type);
		bt_dialog.setInitialScan (scan);
		bt_dialog.setDeviceFile (bt_device_file);
		// Seeds the dialog from the stored values of the requested type; "all" matches none of
		// these branches and is set up below instead.
		if (bt_type.equals ("hrt"))
		{
			bt_dialog.setAutoConnect (bt_hrate_auto_connect);
			bt_dialog.setConnectName (bt_hrate_connect_name);
			bt_dialog.setConnectAddress (bt_hrate_connect_address);
			bt_dialog.setConnectState (bt_hrate_connect_state);
		}
		else if (bt_type.equals ("pwr"))
		{
			bt_dialog.setAutoConnect (bt_power_auto_connect);
			bt_dialog.setConnectAddress (bt_power_connect_address);
			bt_dialog.setConnectName (bt_power_connect_name);
			bt_dialog.setConnectState (bt_power_connect_state);
		}
		else if (bt_type.equals ("cad"))
		{
			bt_dialog.setAutoConnect (bt_cadence_auto_connect);
			bt_dialog.setConnectName (bt_cadence_connect_name);
			bt_dialog.setConnectAddress (bt_cadence_connect_address);
			bt_dialog.setConnectState (bt_cadence_connect_state);
		}
		else if (bt_type.equals ("tmp"))
		{
			bt_dialog.setAutoConnect (bt_temp_auto_connect);
			bt_dialog.setConnectName (bt_temp_connect_name);
			bt_dialog.setConnectAddress (bt_temp_connect_address);
			bt_dialog.setConnectState (bt_temp_connect_state);
		}
		else if (bt_type.equals ("fit"))
		{
			bt_dialog.setAutoConnect (bt_fitness_auto_connect);
			bt_dialog.setConnectName (bt_fitness_connect_name);
			bt_dialog.setConnectAddress (bt_fitness_connect_address);
			bt_dialog.setConnectState (bt_fitness_connect_state);
		}
		// "all" shows every device without the type filter and with auto connect off.
		if (bt_type.equals ("all"))
		{
			bt_dialog.setFilter (false);
			bt_dialog.setShowFilter (false);
			bt_dialog.setAutoConnect (false);
			bt_dialog.setShowAutoConnect (true);
		}
		else
		{
			bt_dialog.setFilter (true);
			bt_dialog.setShowFilter (true);
			bt_dialog.setShowAutoConnect (true);
		}
		bt_dialog.setLanguage (language);
		bt_dialog.setTitleIcon (R.drawable.bluetooth48);
		bt_dialog.setTitleButton (R.drawable.overflow_grey48);
		bt_dialog.setTitleIconPadding (DipToPixels (6));
		bt_dialog.setTitleProgress (R.layout.progress_spinner);
		bt_dialog.show ();
	}

	/**
	 * Auto dismiss is off so that, when a restart is chosen, the dialog stays open until the
	 * worker thread has switched Bluetooth off and on again.
	 */
	public void bluetooth_reset_dialog ()
	{
		String title = string_disconnect + " / Reset";
		final MyDialog dialog = new MyDialog (this, title);
		dialog.setAutoDismiss (false);
		final CheckBox disconnect_box = dialog.newCheckBox ();
		disconnect_box.setTextSize (18);
		disconnect_box.setText (" " + string_disconnect_devices);
		disconnect_box.setChecked (true);
		final CheckBox clear_box = dialog.newCheckBox ();
		clear_box.setTextSize (18);
		clear_box.setText (" " + string_clear_history);
		clear_box.setChecked (false);
		final CheckBox restart_box = dialog.newCheckBox ();
		restart_box.setTextSize (18);
		restart_box.setText (" " + string_restart_bt_service);
		restart_box.setChecked (false);
		String message;
		if (language.equals ("Deutsch"))
		{
			message = "Ein Neustart des Bluetooth\n";
			message += "Service kann möglicherweise\n";
			message += "Verbindungsprobleme beheben.";
		}
		else
		{
			message = "A restart of the Bluetooth\n";
			message += "service might fix connection\n";
			message += "or scanning problems.";
		}
		TextView text_view = dialog.newTextView ();
		text_view.setTextSize (17);
		text_view.setTextColor (0xff333333);
		text_view.setText (message);
		dialog.addView (disconnect_box);
		setLeftMargin (disconnect_box, 5);
		dialog.addView (clear_box);
		setLeftMargin (clear_box, 5);
		dialog.addView (restart_box);
		setLeftMargin (restart_box, 5);
		dialog.addView (text_view);
		setTopMargin (text_view, 5);
		dialog.setViewPadding (10, 10, 10, 10);

		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialog_dummy, int which_button)
			{
				// The actions run in a fixed order: clearing the device history, then
				// disconnecting, then the optional adapter restart.
				if (clear_box.isChecked ())
				{
					bt_device_file.delete ();
				}
				if (disconnect_box.isChecked ())
				{
					bluetooth_reset ();
				}
				if (!restart_box.isChecked ())
				{
					dialog.dismiss ();
					return;
				}
				new MyThread ()
				{
					@Override
					public void run ()
					{
						// Waits two seconds before disabling and between disable and enable, then
						// one more second before closing the dialog.
						show_toast ("Stopping Bluetooth");
						sleep (2000);
						btAdapter.disable ();
						sleep (2000);
						show_toast ("Resuming Bluetooth");
						btAdapter.enable ();
						sleep(1000);
						dialog.dismiss ();
					}
				}.start ();
			}
		});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialog_dummy, int which)
			{
				dialog.dismiss ();
			}
		});
		dialog.show ();
	}
}
