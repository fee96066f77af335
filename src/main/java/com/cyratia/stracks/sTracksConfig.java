/*
 * Builds the settings dialogs of the title and map menus on the inherited setting fields. Most
 * editors go through form_dialog, which shows one edit field per label and one check box per check
 * label and passes the trimmed texts and check states to a FormHandler on OK. list_dialog serves
 * single pickers and chains of pickers. Each handler assigns the fields, saves them with
 * write_config (or layout_save for button slots) and pushes the change into live objects such as
 * the map overlay or the ascent counter. The sensor and account dialogs keep their text views in
 * fields so posted status updates can refresh them.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyDialogBuilder;
import com.cyratia.share.dialog.MyPopupMenu;

import java.util.ArrayList;

//============================================================================================
/**
 * The settings dialogs of the menus. They edit the setting fields, save them with write_config or
 * layout_save, and apply a change as reset_config does.
 */
public abstract class sTracksConfig extends sTracksDialog
{
	/**
	 * Held while the ANT+ status dialog is open and set to null when it is dismissed.
	 */
	MyDialog sensor_dialog;
	/**
	 * The status dialog's text; update_sensor_text returns at once while it is null.
	 */
	TextView sensor_text;
	MyDialog accounts_dialog;
	/**
	 * Refreshed by update_strava_account and cleared when the accounts dialog closes, so later
	 * updates skip it.
	 */
	TextView strava_account_text;

	/** Receives the values of a form dialog when its OK button is pressed. */
	interface FormHandler { void apply(String[] values, boolean[] checks); }

	// A dialog with one edit field per label and one check box per check label.
	MyDialog form_dialog(String title, String[] labels, String[] values, int input_type,
						 String[] check_labels, boolean[] checks, final FormHandler handler)
	{
		final MyDialog dialog = new MyDialog(this, title);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = DipToPixels(10);
		layout.setPadding(pad, pad, pad, pad);
		// labels and values are read by the same index, so values needs at least as many entries
		// as labels; the same holds for check_labels and checks.
		final EditText[] edits = new EditText[labels.length];
		for (int i = 0; i < labels.length; i++) {
			TextView tv = dialog.newTextView();
			tv.setText(labels[i]);
			layout.addView(tv);
			edits[i] = dialog.newEditText();
			// One input type serves every edit field of the dialog.
			edits[i].setInputType(input_type);
			edits[i].setText(values[i]);
			layout.addView(edits[i]);
		}
		final CheckBox[] boxes = new CheckBox[check_labels.length];
		for (int i = 0; i < check_labels.length; i++) {
			boxes[i] = dialog.newCheckBox();
			boxes[i].setText(check_labels[i]);
			boxes[i].setChecked(checks[i]);
			layout.addView(boxes[i]);
		}
		dialog.setView(layout);
		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				String[] v = new String[edits.length];
				// Values are trimmed, so " 12 " reaches the handler as "12".
				for (int i = 0; i < edits.length; i++) v[i] = edits[i].getText().toString().trim();
				boolean[] c = new boolean[boxes.length];
				for (int i = 0; i < boxes.length; i++) c[i] = boxes[i].isChecked();
				// A NumberFormatException from the handler becomes a toast. Fields parsed before
				// the bad value keep their new values, and the write_config after it is not
				// reached. In the display dialog, for example, a brightness of "abc" leaves the
				// new timeout set in memory but unsaved.
				try {
					handler.apply(v, c);
				} catch (NumberFormatException e) {
					show_toast(string_internal_error + ": " + e.getMessage());
				}
			}
		});
		// Cancel has no listener, so it only closes the dialog.
		dialog.setNegativeButton(string_cancel, null);
		dialog.show();
		return dialog;
	}

	MyDialog check_dialog(String title, String[] check_labels, boolean[] checks, FormHandler handler)
	{
		// With no labels no edit fields are made, which leaves only the check boxes.
		return form_dialog(title, new String[0], new String[0], InputType.TYPE_CLASS_TEXT, check_labels, checks, handler);
	}

	MyDialog number_dialog(String title, String[] labels, String[] values, FormHandler handler)
	{
		// Decimal and signed input is allowed, so "2.5" can reach a handler that uses
		// Integer.parseInt and end in the NumberFormatException toast.
		return form_dialog(title, labels, values, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
				new String[0], new boolean[0], handler);
	}

	// A list to choose one entry from; the dialog closes and the chosen index goes to the listener.
	void list_dialog(String title, String[] items, final DialogInterface.OnClickListener listener)
	{
		final MyDialog dialog = new MyDialog(this, title);
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				// The picker closes before the listener runs, so a listener can open the next
				// dialog of a chain.
				dialog.dismiss();
				listener.onClick(di, which);
			}
		});
		dialog.show();
	}

	//-----------------------------------------------------------------------------
	// Settings (title menu)
	//-----------------------------------------------------------------------------
	void config_dialog_menu()
	{
		final ArrayList<String> items = new ArrayList<>();
		items.add(string_general);
		items.add(string_display);
		items.add(string_altitude_computation);
		items.add(string_acoustic_signals);
		items.add(string_laps);
		items.add(string_user_data);
		items.add(string_buttons);
		items.add(string_map_options);
		items.add(string_sensors);
		items.add("Accounts");
		items.add(string_elevation_data);
		items.add(string_home_position);
		items.add("Export Settings");
		items.add("Import Settings");
		items.add(string_reset_config);
		items.add(string_uninstall);
		if (developer_mode) items.add(string_expert_settings);
		// The switch maps list positions to actions, so the items must stay in this order. The
		// expert entry is added last and only in developer mode, so case 16 is reachable only
		// then.
		list_dialog(string_settings, items.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				switch (which) {
					case 0: config_general_dialog(); break;
					case 1: config_display_dialog(); break;
					case 2: config_altitude_dialog(); break;
					case 3: config_sound_dialog(); break;
					case 4: config_lap_dialog(); break;
					case 5: config_user_dialog(); break;
					case 6: config_button_dialog(); break;
					case 7: config_map_dialog(); break;
					case 8: config_sensor_dialog(); break;
					case 9: config_accounts_dialog(); break;
					case 10: layout_srtm3_config(true); break;
					case 11: reset_home_position(); show_toast(string_home_position + ": " + string_reset); break;
					case 12: exportPrefsFile(); break;
					// read_config runs after the import so that the imported preferences reach the
					// setting fields.
					case 13: importPrefsFile(); read_config(); break;
					case 14: config_reset_dialog(); break;
					case 15: uninstall_dialog(); break;
					case 16: config_expert_dialog(); break;
				}
			}
		});
	}

	void config_general_dialog()
	{
		final String[] langs = {"English", "Deutsch"};
		check_dialog(string_general,
				new String[] {"Deutsch", string_imperial_system, string_live_tracking, string_help, string_start_when_moving},
				new boolean[] {language.equals("Deutsch"), unit_system == 1, live_tracking, show_help_buttons, track_auto_start},
				new FormHandler() {
			public void apply(String[] v, boolean[] c) {
				// One check box chooses between the two languages: checked is German, unchecked
				// English.
				String lang = c[0] ? langs[1] : langs[0];
				unit_system = c[1] ? 1 : 0;
				live_tracking = c[2];
				show_help_buttons = c[3];
				track_auto_start = c[4];
				// language_init runs only when the chosen language differs from the current one.
				if (!lang.equals(language)) language_init(lang);
				write_config();
				update_view();
			}
		});
	}

	void config_display_dialog()
	{
		number_dialog(string_display,
				new String[] {string_timeout + " (s, 0 = " + string_off + ")", string_brightness + " (1..255, -1 = " + string_default + ")",
						"Interaction Timeout (min, 0 = " + string_off + ")"},
				new String[] {"" + display_timeout / 1000, "" + display_brightness, "" + interaction_timeout},
				new FormHandler() {
			public void apply(String[] v, boolean[] c) {
				// The timeout is shown in seconds and stored in milliseconds: 30000 shows as "30",
				// and entering "45" stores 45000.
				display_timeout = Long.parseLong(v[0]) * 1000;
				display_brightness = Integer.parseInt(v[1]);
				interaction_timeout = Integer.parseInt(v[2]);
				// The brightness is applied at once, before it is saved.
				setDisplayBrightness(display_brightness);
				write_config();
			}
		});
	}

	void config_altitude_dialog()
	{
		check_dialog(string_altitude_computation,
				new String[] {string_use_barometer, string_use_srtm3},
				new boolean[] {use_barometer_altitude, use_srtm3_altitude},
				new FormHandler() {
			public void apply(String[] v, boolean[] c) {
				use_barometer_altitude = c[0];
				// With the barometer option on but barometer null, the profile falls back to 1 if
				// SRTM3 is on and to 0 otherwise.
				use_srtm3_altitude = c[1];
				// as activity_init: 2 barometer, 1 SRTM3, 0 GPS
				show_alt_profile = (barometer != null && use_barometer_altitude) ? 2 : use_srtm3_altitude ? 1 : 0;
				write_config();
			}
		});
	}

	void config_sound_dialog()
	{
		// One entry per signal, then volume, voice output and default values; with four signals,
		// positions 4, 5 and 6 are those three.
		String[] items = new String[sound_title.length + 3];
		for (int i = 0; i < sound_title.length; i++)
			items[i] = sound_title[i] + ":  " + sound_name[i];
		items[sound_title.length] = string_volume + ":  " + acoustic_signals_volume;
		items[sound_title.length + 1] = string_voice_output;
		items[sound_title.length + 2] = string_default_values;
		list_dialog(string_acoustic_signals, items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				if (which < sound_title.length) config_signal_dialog(which);
				else if (which == sound_title.length) config_volume_dialog();
				else if (which == sound_title.length + 1) config_text_to_speech();
				else reset_acoustic_signals();
			}
		});
	}

	// The sounds that a signal can make: the app's own, the voice and the phone's notification sounds.
	void config_signal_dialog(final int index)
	{
		final ArrayList<String> names = new ArrayList<>();
		final ArrayList<String> uris = new ArrayList<>();
		// Keys of the app's own sounds; "silent" and "tts" get translated labels, while the key
		// itself goes into uris.
		String[] own = {"silent", "tts", "beep", "ecg", "theetone", "arcturus", "soft_bell", "cowbell", "hawkcall", "jodel"};
		for (String s : own) {
			names.add(s.equals("silent") ? string_silent : s.equals("tts") ? string_voice_output : s);
			uris.add(s);
		}
		// The listener reads names and uris by the same index, so the two lists must stay parallel
		// after the notification sounds are added.
		getNotificationSounds(names, uris);
		list_dialog(sound_title[index], names.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				// The shown label is stored as the name and the key or URI as the sound; the
				// choice is played at once at the current volume.
				sound_name[index] = names.get(which);
				sound_uri[index] = uris.get(which);
				write_config();
				play_sound(sound_uri[index], acoustic_signals_volume);
			}
		});
	}

	void config_volume_dialog()
	{
		number_dialog(string_volume, new String[] {string_volume + " (0..100)", string_ascent_interval + " (m)", string_distance_interval + " (km)",
				string_ascent_limit + " 1 (m)", string_ascent_limit + " 2 (m)", string_ascent_limit + " 3 (m)"},
				new String[] {"" + acoustic_signals_volume, "" + ascent_notify_interval, "" + distance_notify_interval,
				"" + ascent_limit[0], "" + ascent_limit[1], "" + ascent_limit[2]},
				new FormHandler() {
			public void apply(String[] v, boolean[] c) {
				acoustic_signals_volume = Integer.parseInt(v[0]);
				ascent_notify_interval = Integer.parseInt(v[1]);
				distance_notify_interval = Integer.parseInt(v[2]);
				// The last three fields fill ascent_limit 0 to 2 in order.
				for (int i = 0; i < 3; i++) ascent_limit[i] = Integer.parseInt(v[3 + i]);
				write_config();
			}
		});
	}

	void config_lap_dialog()
	{
		final String[] modes = {string_off, string_time_interval, string_distance};
		list_dialog(string_laps, modes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, final int mode) {
				// The mode is assigned before the value dialog opens. It is saved at once for off,
				// and for the other modes only when OK is pressed in the value dialog.
				lap_auto_mode = mode;
				if (mode == 0) { write_config(); return; }
				// Mode 1 asks for minutes and stores them in lap_auto_time; mode 2 asks for
				// kilometres and stores them in lap_auto_dist.
				number_dialog(modes[mode], new String[] {mode == 1 ? string_time_interval + " (min)" : string_distance + " (km)"},
						new String[] {"" + (mode == 1 ? lap_auto_time : lap_auto_dist)}, new FormHandler() {
					public void apply(String[] v, boolean[] c) {
						if (mode == 1) lap_auto_time = Integer.parseInt(v[0]);
						else lap_auto_dist = Integer.parseInt(v[0]);
						write_config();
					}
				});
			}
		});
	}

	void config_user_dialog()
	{
		number_dialog(string_user_data,
				new String[] {string_birth_date + " (yyyymmdd)", string_body_height + " (cm)", string_body_weight + " (kg)",
						string_max_heartrate, string_hrate_limit, "HRV (s)"},
				new String[] {new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(user_birth_date),
						"" + user_body_height, "" + user_body_weight, "" + user_hrate_max, "" + user_hrate_limit, "" + hrv_recording_interval},
				new FormHandler() {
			public void apply(String[] v, boolean[] c) {
				// Parsing with a ParsePosition returns null instead of throwing, so an unreadable
				// date keeps the old birth date, while a date such as "19800115" replaces it.
				java.util.Date birth = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).parse(v[0], new java.text.ParsePosition(0));
				if (birth != null) user_birth_date = birth.getTime();
				user_body_height = Float.parseFloat(v[1]);
				user_body_weight = Float.parseFloat(v[2]);
				user_hrate_max = Integer.parseInt(v[3]);
				user_hrate_limit = Integer.parseInt(v[4]);
				hrv_recording_interval = Integer.parseInt(v[5]);
				write_config();
			}
		});
	}

	// Slots: 0-2 click, 3-5 long click of the three buttons, 6/7 title click/long, 8/9 volume keys.
	void config_button_dialog()
	{
		// Eleven slots; position 10, "Page (double)", is the action that a double tap on a data
		// field runs.
		final String[] slots = {string_left, string_middle, string_right, string_left + " (" + string_long_click + ")",
				string_middle + " (" + string_long_click + ")", string_right + " (" + string_long_click + ")",
				"Title (click)", "Title (long)", "Vol +", "Vol -", "Page (double)"};
		String[] items = new String[slots.length];
		// Each entry shows the slot and the name of its action, found by indexing action_name with
		// the action stored for that slot.
		for (int i = 0; i < slots.length; i++) items[i] = slots[i] + ":  " + action_name[button_action[i]];
		list_dialog(string_buttons, items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, final int slot) {
				list_dialog(slots[slot], action_name, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int action) {
						// Button slots are saved with layout_save, not write_config, and
						// update_buttons shows the change.
						button_action[slot] = action;
						layout_save();
						update_buttons();
					}
				});
			}
		});
	}

	void config_reset_dialog()
	{
		MyDialog dialog = new MyDialog(this, string_reset_config);
		dialog.setMessage(string_reset_sure);
		dialog.setPositiveButton(string_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				// Settings are reset first, then the page layout is reset and saved, and the pager
				// is rebuilt last, after the new layout is stored.
				reset_config(0);
				layout_reset();
				layout_save();
				reset_view_pager();
			}
		});
		dialog.setNegativeButton(string_no, null);
		dialog.show();
	}

	//-----------------------------------------------------------------------------
	// Map settings (map menu)
	//-----------------------------------------------------------------------------
	void config_map_dialog()
	{
		final String[] items = {string_map_options, string_line_width, string_colors, string_download};
		list_dialog(string_map_options, items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				if (which == 0) config_map_options_dialog();
				if (which == 1) config_map_width_dialog();
				if (which == 2) config_map_color_dialog();
				if (which == 3) download_tiles_dialog();
			}
		});
	}

	void config_map_options_dialog()
	{
		check_dialog(string_map_options,
				new String[] {string_waypoints, string_srtm3_points, string_calibration, string_use_external_sd},
				new boolean[] {map_show_waypoints, map_srtm3_points, map_calibration_points, map_external_sd},
				new FormHandler() {
			public void apply(String[] v, boolean[] c) {
				map_show_waypoints = c[0];
				map_srtm3_points = c[1];
				map_calibration_points = c[2];
				map_external_sd = c[3];
				apply_map_config();
			}
		});
	}

	void config_map_width_dialog()
	{
		number_dialog(string_line_width, new String[] {string_tracks, string_course, string_point_size},
				new String[] {"" + map_track_width, "" + map_course_width, "" + map_point_width},
				new FormHandler() {
			public void apply(String[] v, boolean[] c) {
				map_track_width = Integer.parseInt(v[0]);
				map_course_width = Integer.parseInt(v[1]);
				map_point_width = Integer.parseInt(v[2]);
				apply_map_config();
			}
		});
	}

	void config_map_color_dialog()
	{
		final String[] names = {string_red, string_blue, string_green, string_black, string_dark_red, string_dark_blue, string_dark_green, string_grey};
		// colors is parallel to names; the picked position selects the ARGB value.
		final int[] colors = {0xffdd0000, 0xff0000cc, 0xff00aa00, 0xff000000, 0xff880000, 0xff000066, 0xff005500, 0xff808080};
		list_dialog(string_tracks + " / " + string_course, new String[] {string_tracks, string_course}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, final int what) {
				list_dialog(string_color, names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						// what is the first choice: 0 sets the track colour, 1 the course colour.
						if (what == 0) map_track_color = colors[which];
						else map_course_color = colors[which];
						apply_map_config();
					}
				});
			}
		});
	}

	// As reset_config applies the map settings.
	void apply_map_config()
	{
		// The overlay gets the new values before the map is redrawn; postInvalidate may be called
		// from any thread.
		set_map_overlay_config();
		if (map_view != null) map_view.postInvalidate();
		write_config();
	}

	//-----------------------------------------------------------------------------
	// ANT+ sensors
	//-----------------------------------------------------------------------------
	@Override
	void config_sensor_dialog()
	{
		// Without ANT+ only the not-available dialog is shown, and neither sensor field is set.
		if (!ant_available) {
			ant_not_available_dialog();
			return;
		}
		sensor_dialog = new MyDialog(this, "ANT +");
		sensor_text = sensor_dialog.newTextView();
		int pad = DipToPixels(10);
		sensor_text.setPadding(pad, pad, pad, pad);
		sensor_dialog.setView(sensor_text);
		// The text is filled from the current state before the dialog is shown, and the ant_update
		// request goes to the data service once the dialog and its text view exist.
		update_sensor_text();
		sensor_dialog.setPositiveButton(string_ok, null);
		// Reset and Search open further dialogs; OK has no listener and only closes the dialog.
		sensor_dialog.setNeutralButton(string_reset, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) { ant_reset_dialog(); }
		});
		sensor_dialog.setNegativeButton(string_search, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) { ant_connect_menu(); }
		});
		sensor_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			// Clearing the field marks the status dialog as closed.
			public void onDismiss(DialogInterface di) { sensor_dialog = null; }
		});
		sensor_dialog.show();
		startDataService("ant_update", "");
	}

	String sensor_line(String title, int state, String name, String connect_state, String battery, ArrayList<String> devices)
	{
		String[] states = {string_not_available, string_search, string_available};
		// The state is clamped to 0..2 for its label, so a value below 0 reads as not available
		// and one above 2 as available. The device name and connect state are added only for
		// exactly 2.
		String s = title + ":  " + states[Math.max(0, Math.min(2, state))];
		if (state == 2) s += "  " + name + "  " + connect_state;
		if (battery != null && !battery.equals("")) s += "  " + battery;
		// While searching, the found devices follow on an indented line in the list's bracketed
		// form, such as "[a, b]".
		if (state == 1 && devices.size() > 0) s += "\n    " + devices;
		return s + "\n";
	}

	void update_sensor_text()
	{
		if (sensor_text == null) return;
		// The four lines are built on the calling thread and only setText is posted to the UI
		// thread, where the null check is made again.
		final String s = sensor_line(string_heartrate, ant_hrate_state, ant_hrate_device_name, ant_hrate_connect_state, ant_hrate_battery_level, ant_hrate_device_list)
				+ sensor_line(string_power, ant_power_state, ant_power_device_name, ant_power_connect_state, ant_power_battery_level, ant_power_device_list)
				+ sensor_line(string_cadence, ant_cadence_state, ant_cadence_device_name, ant_cadence_connect_state, ant_cadence_battery_level, ant_cadence_device_list)
				+ sensor_line(string_temperature, ant_temp_state, ant_temp_device_name, ant_temp_connect_state, ant_temp_battery_level, ant_temp_device_list);
		runOnUiThread(new Runnable() { public void run() { if (sensor_text != null) sensor_text.setText(s); } });
	}

	// Lists the devices found and connects the one picked; then the connected sensors, to
	// disconnect one, and with a power meter connected its calibration and auto zero.
	void ant_connect_menu()
	{
		final ArrayList<String> items = new ArrayList<>();
		// targets runs parallel to items: each entry holds the data-service command, the sensor
		// kind and the device, with nulls where a command takes none.
		final ArrayList<String[]> targets = new ArrayList<>();
		String[][] kinds = {{"hrate", string_heartrate}, {"power", string_power}, {"cadence", string_cadence}, {"temp", string_temperature}};
		ArrayList<?>[] lists = {ant_hrate_device_list, ant_power_device_list, ant_cadence_device_list, ant_temp_device_list};
		// Every found device of every kind becomes a connect entry.
		for (int k = 0; k < kinds.length; k++)
			for (Object dev : lists[k]) {
				items.add(kinds[k][1] + ":  " + dev);
				targets.add(new String[] {"ant_connect", kinds[k][0], dev.toString()});
			}
		int[] states = {ant_hrate_state, ant_power_state, ant_cadence_state, ant_temp_state};
		String[] names = {ant_hrate_device_name, ant_power_device_name, ant_cadence_device_name, ant_temp_device_name};
		// Only connected sensors, those with state 2, get a disconnect entry.
		for (int k = 0; k < kinds.length; k++)
			if (states[k] == 2) {
				items.add(string_disconnect + ":  " + kinds[k][1] + "  " + names[k]);
				targets.add(new String[] {"ant_disconnect", kinds[k][0], names[k]});
			}
		// Calibration and auto zero are offered only while a power meter is connected.
		if (ant_power_state == 2) {
			items.add(string_calibration);
			targets.add(new String[] {"ant_pwr_calibrate", null, null});
			items.add("Auto Zero");
			targets.add(new String[] {"ant_pwr_auto_zero", null, null});
		}
		// With nothing to list, a search is started with "all" instead of showing an empty dialog.
		if (items.isEmpty()) {
			startDataService("ant_start", "all");
			show_toast(string_search + " ...");
			return;
		}
		list_dialog("ANT +", items.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				startDataService(targets.get(which)[0], targets.get(which)[1], targets.get(which)[2]);
			}
		});
	}

	/**
	 * Each of the four sensor updates rebuilds the whole status text.
	 */
	void update_hr_sensor_dialog() { update_sensor_text(); }
	void update_pwr_sensor_dialog() { update_sensor_text(); }
	void update_cad_sensor_dialog() { update_sensor_text(); }
	void update_temp_sensor_dialog() { update_sensor_text(); }

	//-----------------------------------------------------------------------------
	// Accounts: track server and Strava
	//-----------------------------------------------------------------------------
	void config_accounts_dialog()
	{
		accounts_dialog = new MyDialog(this, "Accounts");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = DipToPixels(10);
		layout.setPadding(pad, pad, pad, pad);
		TextView stracks_text = accounts_dialog.newTextView();
		// The sTracks line is set once here; only the Strava line is refreshed while the dialog is
		// open.
		stracks_text.setText("sTracks:  " + (stracks_user_name.equals("") ? string_not_logged_in : string_logged_in_as + " " + stracks_user_name));
		layout.addView(stracks_text);
		strava_account_text = accounts_dialog.newTextView();
		layout.addView(strava_account_text);
		accounts_dialog.setView(layout);
		update_strava_account();
		accounts_dialog.setPositiveButton(string_ok, null);
		// The negative and neutral buttons open the sTracks and Strava menus, each as a further
		// dialog.
		accounts_dialog.setNegativeButton("sTracks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) { stracks_account_menu(); }
		});
		accounts_dialog.setNeutralButton("Strava", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) { strava_account_menu(); }
		});
		accounts_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface di) { strava_account_text = null; }
		});
		accounts_dialog.show();
	}

	void stracks_account_menu()
	{
		String[] items = {string_login, string_set_password, string_change_password, string_logout};
		list_dialog("sTracks", items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				if (which == 0) stracks_login_dialog(null);
				if (which == 1) stracks_first_passwd_dialog();
				if (which == 2) stracks_change_passwd_dialog();
				// Logout clears the stored name and password and saves them.
				if (which == 3) {
					stracks_user_name = "";
					stracks_user_pwd = "";
					write_config();
				}
			}
		});
	}

	void strava_account_menu()
	{
		String[] items = {string_login, "sTracks " + string_upload, string_logout};
		list_dialog("Strava", items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				if (which == 0) strava_login();
				if (which == 1) send_strava_token();
				// Logout ends the session through strava.logout, empties the stored tokens, expiry
				// and name, saves, and then refreshes the Strava line.
				if (which == 2) {
					strava.logout();
					strava_access_token = "";
					strava_refresh_token = "";
					strava_expires_at = 0;
					strava_user_name = "";
					write_config();
					update_strava_account();
				}
			}
		});
	}

	@Override
	void update_strava_account()
	{
		// An empty access token means not logged in.
		final String s = "Strava:  " + (strava_access_token.equals("") ? string_not_logged_in : string_logged_in_as + " " + strava_user_name);
		// Posted to the UI thread; it does nothing once the accounts dialog has cleared the text
		// view.
		runOnUiThread(new Runnable() { public void run() { if (strava_account_text != null) strava_account_text.setText(s); } });
	}

	// The demo password is a hidden value that this build does not hold.
	String br17()
	{
		return "";
	}

	//-----------------------------------------------------------------------------
	// Developer settings
	//-----------------------------------------------------------------------------
	@Override
	void config_server_dialog()
	{
		// lists is indexed by the first choice, so its order matches items: server, xserver,
		// developer.
		final String[][] lists = {server_host_list, xserver_host_list, developer_host_list};
		String[] items = {string_server_settings + ":  " + server_host, "xserver:  " + xserver_host, "developer:  " + developer_host};
		list_dialog(string_server_settings, items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, final int which) {
				list_dialog(string_server_settings, lists[which], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int k) {
						if (which == 0) server_host = server_host_list[k];
						if (which == 1) xserver_host = xserver_host_list[k];
						if (which == 2) developer_host = developer_host_list[k];
						// Only the update client switches host at once: to the developer host in
						// developer mode and to the server host otherwise. The toast tells the
						// user that the other changes take effect later.
						if (prog_update != null)
							prog_update.set_host(developer_mode ? developer_host : server_host);
						write_config();
						show_toast(string_changes_take_effect);
					}
				});
			}
		});
	}

	@Override
	void config_style_dialog()
	{
		final String[] styles = {"Traditional", "Holo Dark", "Holo Light", "Material Dark", "Material Light"};
		list_dialog(string_dialogs + " / " + string_menu, new String[] {string_dialogs, string_menu}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, final int what) {
				list_dialog(what == 0 ? string_dialogs : string_menu, styles, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int style) {
						// A dialog style goes to both MyDialog and MyDialogBuilder; a menu style
						// goes only to MyPopupMenu.
						if (what == 0) {
							dialog_style = style;
							MyDialog.setStyle(dialog_style);
							MyDialogBuilder.setStyle(dialog_style);
						} else {
							menu_style = style;
							MyPopupMenu.setStyle(menu_style);
						}
						write_config();
					}
				});
			}
		});
	}

	@Override
	void config_expert_dialog()
	{
		number_dialog(string_expert_settings,
				new String[] {"accuracy_filter (m)", "ascent_eps", "break_limit (ms)", "point_mindist (m)",
						"track_simplify_eps", "track_simplify_bound", "srtm3_calibration_dist (km)"},
				new String[] {"" + accuracy_filter, "" + ascent_eps, "" + break_limit, "" + point_mindist,
						"" + track_simplify_eps, "" + track_simplify_bound, "" + srtm3_calibration_dist},
				new FormHandler() {
			public void apply(String[] v, boolean[] c) {
				// All seven values are parsed before any live object is touched, so a bad value
				// leaves totalAsc and map_overlay unchanged.
				accuracy_filter = Float.parseFloat(v[0]);
				ascent_eps = Float.parseFloat(v[1]);
				break_limit = Long.parseLong(v[2]);
				point_mindist = Float.parseFloat(v[3]);
				track_simplify_eps = Float.parseFloat(v[4]);
				track_simplify_bound = Integer.parseInt(v[5]);
				srtm3_calibration_dist = Float.parseFloat(v[6]);
				// as activity_init and layout_init apply them
				if (totalAsc != null) {
					totalAsc.setAscentEps(ascent_eps);
					totalAsc.setMinDist(point_mindist);
				}
				// Either live object may still be null, so each one is updated only if it exists.
				if (map_overlay != null) {
					map_overlay.set_simplify_eps(track_simplify_eps);
					map_overlay.set_simplify_bound(track_simplify_bound);
				}
				write_config();
			}
		});
	}
}
