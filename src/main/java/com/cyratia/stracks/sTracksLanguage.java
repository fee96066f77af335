/*
 * Sets every user-visible text the app shows to either German or English, chosen by the language
 * name given to language_init. language_init stores that name, runs german() or english() to fill
 * data_label slots 0 through 74 and the string_* fields, and then fills the track label defaults
 * and the view, button, action and sound title arrays. Several of those arrays copy string_*
 * fields, so the per-language method must run before them. init_popup_menu is called last, after
 * every text has been set. The class declares no fields; it only assigns ones it inherits.
 */
package com.cyratia.stracks;

import com.cyratia.share.compat.HtmlCompat;

public abstract class sTracksLanguage extends sTracksTrack {
	
	/**
	 * Builds the label for an averaged value. The value is appended to the entity prefix and " -
	 * ", the whole text is passed to HtmlCompat.fromHtml, and toString() turns the result into a
	 * plain String. For example, avg("Speed") hands "&Oslash; - Speed" to fromHtml. Both languages
	 * use it for average speed, heart rate, power and cadence.
	 */
	String avg( String value ) {
	  	// &Oslash; is the html entity for a capital O with stroke
		return HtmlCompat.fromHtml("&Oslash; - " + value).toString();
	}

	/**
	 * Assigns English text to data_label slots 0 through 74 and to the string_* fields. It only
	 * writes and never reads these fields. Each multi-part message is reset before it is built, so
	 * calling it twice, or after german(), gives the same result.
	 */
	void english() {
		// Each index from 0 to 74 is assigned exactly once. The statement order, which jumps for
		// instance from 22 to 46..53 and back to 23, therefore has no effect; only the index
		// matters, and german() uses the same indices.
		data_label[0] 			= "None";
		data_label[1] 			= "Distance";
		data_label[2] 			= "Total Time";
		data_label[3] 			= "Breaks";
		data_label[4]			= "Time of Day";
		data_label[5]			= "Date";
		data_label[6] 			= "Speed";
		// Averaged entries go through avg(), so they carry the entity-derived marker. The
		// neighbouring maximum and minimum labels are plain literals.
		data_label[7] 		= avg("Speed");
		data_label[8] 		= "Max Speed";
		data_label[9] 			= "Altitude";
		data_label[10] 			= "Ascent";
		data_label[11] 			= "Descent";
		data_label[12] 			= "Slope";
		data_label[13] 		= "Max Slope";
		data_label[14] 		= "Min Slope";
		data_label[15] 			= "Latitude";
		data_label[16] 			= "Longitude";
		data_label[17] 			= "Accuracy";
		data_label[18] 			= "Air Pressure";
		data_label[19]		= "Pressure NN";
		data_label[20] 		= "Heading";
		data_label[21] 		= "Compass";
		data_label[22] 	= "Heart Rate";
		// Indices 46 to 53 hold the HRV entries. They are listed next to heart rate, but the index
		// alone decides where each label is used.
		data_label[46]	= "HRV RR-Interval";
		data_label[47] 		= "HRV SDNN";
		data_label[48] 		= "HRV RMSSD";
		data_label[49] 	= "HRV LN(RMSSD)";
		data_label[50] 		= "HRV PNN50";
		data_label[51] 		= "HRV Score";
		data_label[52]		= "HRV Time Interval";
		data_label[53]		= "HRV Artefacts";
		data_label[23]	= "Min Heart Rate";
		data_label[24]	= "Max Heart Rate";
		data_label[25] 		= avg("Heart Rate");
		data_label[44] 		= "Heart Rate %";
		data_label[26] 			= "Battery";
		data_label[27]		= "Home Distance";
		data_label[28]		= "Alt Difference";
		data_label[29]			= "Torque";
		data_label[30]			= "Power";
		data_label[31] 		= avg("Power");
		data_label[32] 		= "Max Power";
		data_label[61]	= "Wheel Speed";
		data_label[62]		= "Wheel Distance";
		data_label[33]			= "Cadence";
		data_label[34] 		= avg("Cadence");
		data_label[35] 		= "Max Cadence";
		data_label[36] 		= "Lap Time";
		data_label[37]		= "Lap Distance";
		data_label[38] 		= "Lap Ascent";
		data_label[39] 		= "Lap Speed";
		data_label[40] 		= "Lap Heart Rate";
		data_label[41] 		= "Lap Power";
		data_label[42] 	= "Lap Cadence";
		// Indices 54 to 60 are the "Crs" group. german() fills the same slots with labels that
		// begin with "Route".
		data_label[54]		= "Crs Total Distance";
		data_label[55]		= "Crs Remaining Distance";
		data_label[56]		= "Crs Total Time";
		data_label[57]		= "Crs Remaining Time";
		data_label[58] 		= "Crs Total Ascent";
		data_label[59]		= "Crs Remaining Ascent";
		data_label[60] 	= "Crs Dist To Course";
		data_label[63]		= "GPS Altitude";
		data_label[64]		= "GPS Ascent";
		data_label[65]		= "GPS Points";
		data_label[66]		= "GPS Speed";
		data_label[68]		= "SRTM3 Altitude";
		data_label[69]		= "SRTM3 Ascent";
		data_label[70]		= "SRTM3 Distance";
		data_label[71]		= "Baro Altitude";
		data_label[72]		= "Baro Ascent";
		data_label[73]	= "Calibrations";
		data_label[67]		= "GPS Position";
		data_label[74]		= "User Idle Time";
		// Indices 43 and 45 come last in the source. As with every slot here, their position in
		// the method does not matter.
		data_label[43]		= "WEB Extra";	
		data_label[45] 			= "Temperature";
		
		// From here on the named text fields are set. language_init later copies some of them
		// (string_data, string_map, string_heartrate, string_lap, string_ascent_limit and others)
		// into view, action and sound titles, so changing a value here also changes those titles.
		string_language 			= "Language";
		string_voice_output 		= "Voice Output";
		string_units 				= "Units";
		string_metric_system 		= "Metric System";
		string_imperial_system 		= "Imperial System";
		string_appearance 			= "Appearance";
		string_all_sensors			= "All Sensors";
		string_dialogs 				= "Dialogs";
		string_disconnect 			= "Disconnect";
		string_disconnect_devices 	= "disconnect devices";
		string_menu 				= "Menu";
		string_ok 					= "OK";
		string_off 					= "off";
		string_cancel 				= "Cancel";
		string_continue				= "Continue";
		string_connection_settings 	= "Connection Settings";
		string_default 				= "Default";
		string_default_values 		= "Default Values";
		string_options 				= "Options";
		string_apply 				= "Apply";
		string_discard 				= "Discard";
		string_yes 					= "Yes";
		string_no 					= "No";
		string_none 				= "None";
		string_clear 				= "Clear";
		string_exit 				= "Exit";
		string_display 					= "Display";
		string_lock_display 		= "Lock Display";
		// This is the only English hint for unlocking, and it is a single line; the German text
		// splits the same hint with "\n".
		string_lock_display_text 	= "Press Volume-Down to unlock.";
		string_standby 				= "Standby";
		string_finish 				= "Finish";
		string_done 				= "Done";
		string_help 				= "Help";
		string_help_pages 			= "Help Pages";
		string_about 				= "About sTracks";
		string_uninstall 			= "Uninstall";
		string_rain					= "Rain";
		string_reset				= "Reset";
		string_reset_config			= "Reset Config";
		string_call					= "Call";
		string_update 				= "Update";
		string_download 			= "Download";
		string_choose 				= "Choose";
		string_current_version 		= "Current Version";
		string_new_version 			= "New Version";			
		string_available_versions	= "Available Versions";
		string_available 			= "available";
		string_not_available 		= "not available";
		string_notice 				= "Notice";
		string_never_remind_again 	= "never remind again";
		string_only_full 			= "only available in full version (sTracks-Pro).";
		string_web_page 			= "Web Page";
		string_settings				= "Settings";
		string_layout_settings 		= "Layout Settings";
		string_all_settings 		= "All Settings";
		string_acoustic_signals 	= "Acoustic Signals";
		string_signals_enabled		= "Signals enabled";
		string_notification_sound 	= "Notification Sound";
		string_default_notification = "Default Notification";
		string_silent 				= "Silent";
		string_search 				= "Search";
		string_screen_off 			= "Screen Off";
		string_text_font 			= "Text Font";
		string_data_pages 			= "Data Pages";
		string_data_layout 			= "Data Layout";
		string_recording 			= "Recording";
		string_recording_without_gps= "Recording without GPS";
		string_track_points			= "Track Points";
		string_gps_points			= "GPS Positions";
		string_second_clock 		= "1-sec Intervals";
		string_expert_settings 		= "Expert Settings";
		string_server_settings 		= "Server Settings";
		string_buttons 				= "Buttons/Shortcuts";
		string_login 				= "Login";
		string_logout 				= "Logout";
		string_not_logged_in 		= "not logged in.";
		string_logged_in_as 		= "logged in as";
		string_expired 				= "expired";
		string_user_data 			= "User Data";
		string_user_name 			= "User Name";
		string_unknown_user 		= "Unknown User";
		string_please_give_user_name= "Please give a user name.";
		string_password 			= "Password";
		string_password_sent 		= "Password has been sent.";
		string_change_password 		= "Change Password";
		string_current_password 	= "Current Password";
		string_new_password 		= "New Password";
		string_repeat				= "Repeat";
		string_set_password 		= "Choose Password";
		string_data 				= "Data";
		string_data_view			= "Data View";
		string_data_views			= "Data Views";
		string_configuration 		= "Configuration";
		string_configure_finished	= "Configuration finished.";
		string_configure_page 		= "Configure Page";
		string_data_margins 		= "Data Margins";
		string_data_radius 			= "Corner Radius";
		string_sat_view 			= "Sat View";
		string_map 					= "Map";
		string_map_view 			= "Map View";
		string_map_options			= "Map Options";
		string_map_type 			= "Map Type";
		string_offline_mode			= "Offline Mode";
		string_line_width 			= "Line Width";
		string_point_size 			= "Point Size";
		string_profile_view 		= "Profile View";
		string_check_updates 		= "Check for updates";
		string_request 				= "Request";
		string_use_srtm3 			= "Use Elevation Data";
		string_use_barometer 		= "Use Barometer";
		string_use_gps 				= "Use GPS";
		string_use_external_sd 		= "External SD-Card";
		string_satellites 			= "Satellites";
		string_satellite_view 		= "Satellite View";
		string_phone_call 			= "Phone Call";
		string_data_field 			= "Data Field";
		string_data_fields 			= "Data Fields";
		string_field 				= "Field";
		string_fields 				= "Fields";
		string_break 				= "Break";
		string_heartrate 			= "Heart Rate";
		string_hrate_sensor 		= "Heart Rate Sensor";
		string_power 				= "Power";
		string_power_sensor 		= "Power Sensor";
		string_cadence 				= "Cadence"; // also RPM
		string_minimum 				= "Minimum";
		string_maximum 				= "Maximum";
		string_average 				= "Average";
		string_color 				= "Color";
		string_colors 				= "Colors";
		string_color_edit 			= "Color Edit";
		string_blue 				= "blue";
		string_dark_blue 			= "dark blue";		
		string_green 				= "green";
		string_dark_green 			= "dark green";
		string_red 					= "red";
		string_dark_red 			= "dark red";
		string_grey 				= "grey";
		string_dark_grey 			= "dark grey";
		string_white 				= "white";
		string_black 				= "black";
		string_left 				= "Left";
		string_middle 				= "Middle";
		string_right 				= "Right";
		string_volume 				= "Volume";
		string_long_click 			= "Long Click";
		string_next_page 			= "Next Page";
		string_previous_page		= "Previous Page";		
		string_lock_view 			= "Lock View";
		string_unlock_view 			= "Unlock";
		string_smoothing 			= "Smoothing";
		string_course 				= "Course";
		string_courses 				= "Courses";
		string_course_found 		= "Course Found";
		string_course_lost 			= "Course Lost";
		string_load_course 			= "Load Course";
		string_load_track 			= "Load Track";
		string_press_start 			= "Touch START to resume.";
		string_general 				= "General";
		string_gps 					= "GPS";
		string_gps_signal_available = "GPS-Signal available";
		string_gps_signal_lost 		= "GPS-Signal lost";
		string_gps_not_available	= "No GPS-Signal available";
		string_wait_gps_signal 		= "Wait for GPS-Signal";
		string_current_position 	= "Current Position";
		string_home_position 		= "Home Position";
		string_no_position 			= "no position";
		string_no_gps 				= "No GPS";
		string_no_gps_signal 		= "No GPS Signal";
		// The "\n" inside the literal puts the request to activate GPS on its own line wherever
		// the message is shown.
		string_gps_activate 		= "GPS is currently disabled.\nPlease activate it.";
		string_waypoint 			= "Waypoint";
		string_waypoints 			= "Waypoints";
		string_srtm3_points 		= "SRTM3 Points";
		string_places 				= "Places";
		string_define_waypoint 		= "Define Waypoint";
		string_store_as_waypoint 	= "store as Waypoint";
		string_temperature 			= "Temperature";
		string_tracks 				= "Tracks";
		string_laps 				= "Laps";
		string_lap 					= "Lap";
		string_time 				= "Time";
		string_time_interval 		= "Time Interval";
		string_distance 			= "Distance";
		string_total_distance 		= "Total Distance";
		string_dist_last_point 		= "Distance to Last Point";
		string_profile 				= "Profile";
		string_speed 				= "Speed";
		string_elevation 			= "Elevation";
		string_elevation_profile 	= "Elevation Profile";
		string_elevation_data 		= "Elevation Data";
		string_new_waypoint 		= "New Waypoint";
		string_altitude 			= "Altitude";
		string_altitude_computation	= "Altitude Computation";
		string_ascent 				= "Ascent";
		string_total_ascent			= "Total Ascent";
		string_ascent_filter 		= "Ascent Filter";
		string_distance_interval	= "Distance Interval";
		string_ascent_interval 		= "Ascent Interval";
		string_ascent_limit 		= "Ascent Limit";
		string_address 				= "Address";
		string_address_search 		= "Address Search";
		string_street 				= "Street";
		string_city 				= "City";
		string_calibration 			= "Calibration";
		string_adjust_altitude 		= "Adjust Altitude";
		string_current_altitude 	= "Current Altitude";
		string_no_gps_msg 			= "Recording starts when GPS is available.";
		string_finish_track 		= "Finish Track";
		string_finish_current_recording = "Please finish current recording.";
		string_discard_track 		= "Discard Track";
		string_resume_track 		= "Resume Track";
		string_resume_current_track = "Resume current Track";
		string_begin_new_track 		= "Begin new Track";
		string_resume_recording 	= "Resume Recording";
		string_start_recording 		= "Start Recording";
		string_recording_starts 	= "Recording starts";
		string_stop_recording 		= "Stop Recording";
		string_start_when_moving 	= "Start Track when moving";
		string_close_app 			= "Close App";
		string_close_app_after_start= "Close app after start";
		string_movement_detected 	= "Movement Detected";		
		string_upload 				= "Upload";
		string_upload_track			= "upload track";
		string_exit_stracks 		= "Exit sTracks";
		string_finish_and_exit 		= "Finish Track and Exit";
		string_exit_sure 			= "Are you sure you want to exit ?";
		string_finish_app 			= "You want to finish the app ?";
		string_reset_sure 			= "Are you sure you want to reset all settings ?";
		string_reset_all 			= "reset all settings";
		string_restart 				= "Restart";
		string_restart_bt_service 	= "restart BT service";
		string_clear_history 		= "clear history";
		string_restart_required 	= "Restart required";
		string_changes_take_effect 	= "Changes only take effect after a restart.";
		// The field is first set to an empty string and then extended with +=. Without that reset,
		// a second call to english(), or a call after german(), would append the new sentence to
		// the old text instead of replacing it.
		string_recording_continues	= "";
		string_recording_continues	+= "Recording of current track continues."; 
		// Same reset-then-append pattern. The three pieces are joined with no added separator, so
		// each piece carries its own trailing space. The result reads "Recording of current track
		// continues. Location data will be collected in background."
		string_recording_continues1 = "";
		string_recording_continues1	+= "Recording of current track continues. "; 
		string_recording_continues1	+= "Location data will be collected ";
		string_recording_continues1	+= "in background.";
		// Four pieces are concatenated as written, so the spacing between them comes only from the
		// spaces inside each literal.
		string_recording_stopped	= "";
		string_recording_stopped 	+= "Recording has been stopped. ";
		string_recording_stopped 	+= "If sTracks is closed now it  ";
		string_recording_stopped 	+= "must be re-started manually ";
		string_recording_stopped 	+= "to continue the track.";
		string_current_recording 	= "Active recording.";
		string_no_current_recording = "No active recording.";
		string_internal_error 		= "Internal Error";
		string_timeout 				= "Timeout";
		string_brightness 			= "Brightness";
		string_sensors 				= "Sensors";
		string_birth_date 			= "Birth Date";
		string_body_height 			= "Body Height";
		string_body_weight 			= "Body Weight";
		string_max_heartrate 		= "Max Heartrate";
		string_hrate_limit 			= "HR Limit";
		string_description 			= "Description";
		string_permissions 			= "Permissions";
	}
	
	/**
	 * Assigns German text to the same data_label slots and string_* fields as english(). Neither
	 * method clears anything first, so a field assigned by only one of them keeps whatever value
	 * was there before the other runs.
	 */
	void german() {
		data_label[0] 			= "Leer";
		data_label[1] 			= "Distanz";
		data_label[2] 			= "Zeit";
		data_label[3] 			= "Pausen";
		data_label[4]			= "Uhrzeit";
		data_label[5]			= "Datum";
		data_label[6] 			= "Geschwindigkeit";
		// The German word goes through avg() as well, so the averaged labels get the same prefix
		// and " - " separator as in English.
		data_label[7] 		= avg("Geschwindigkeit");
		data_label[8] 		= "Max-Geschwindigkeit";
		data_label[9] 			= "Meereshöhe";
		data_label[10] 			= "Aufstieg";
		data_label[11] 			= "Abstieg";
		data_label[12] 			= "Steigung";
		data_label[13] 		= "Max-Steigung";
		data_label[14] 		= "Min-Steigung";
		data_label[15] 			= "Breitengrad";
		data_label[16] 			= "Längengrad";
		data_label[17] 			= "Genauigkeit";
		data_label[18] 			= "Luftdruck";
		data_label[19] 		= "Luftdruck NN";
		data_label[20] 		= "Richtung";
		data_label[21] 		= "Kompass";
		data_label[22] 	= "Herzfrequenz";
		// As in english(), the HRV slots 46 to 53 sit between heart rate and its minimum and
		// maximum. Only the index decides where each label appears.
		data_label[46]	= "HR RR-Interval";
		data_label[47] 		= "HRV SDNN";
		data_label[48] 		= "HRV RMSSD";
		data_label[49] 	= "HRV LN(RMSSD)";
		data_label[50] 		= "HRV PNN50";
		data_label[51] 		= "HRV Score";
		data_label[52]		= "HRV Zeitinterval";
		data_label[53]		= "HRV Artefakte";
		data_label[23]	= "Min-Herzfrequenz";
		data_label[24]	= "Max-Herzfrequenz";
		data_label[25] 		= avg("Herzfrequenz");
		data_label[44] 		= "Herzfrequenz %";
		data_label[26]			= "Akku";
		data_label[27]		= "Home-Distanz";
		data_label[28]		= "Höhenunterschied";
		data_label[29]			= "Drehmoment";
		data_label[30]			= "Leistung";
		data_label[31] 		= avg("Leistung");
		data_label[32] 		= "Max-Leistung";
		data_label[61]	= "Wheel-Speed";
		data_label[62]		= "Wheel-Distanz";
		data_label[33]			= "Trittfrequenz";
		data_label[34] 		= avg("Trittfrequenz");
		data_label[35] 		= "Max-Trittfrequenz";
		data_label[36] 		= "Lap-Zeit";
		data_label[37]		= "Lap-Distanz";
		data_label[38] 		= "Lap-Aufstieg";
		data_label[39] 		= "Lap-Geschwindikeit";
		data_label[40] 		= "Lap-Herzfrequenz";
		data_label[41] 		= "Lap-Leistung";
		data_label[42] 	= "Lap-Trittfreq";
		// These "Route" labels fill slots 54 to 60, the same slots english() fills with its "Crs"
		// labels.
		data_label[54]		= "Route Gesamt-Distanz";
		data_label[55]		= "Route Distanz bis Ziel";
		data_label[56]		= "Route Gesamt-Zeit";
		data_label[57]		= "Route Zeit bis Ziel";
		data_label[58] 		= "Route Gesamt-Aufstieg";
		data_label[59]		= "Route Aufstieg bis Ziel";
		data_label[60] 	= "Route Abweichung";
		data_label[63]		= "GPS Höhe";
		data_label[64]		= "GPS Aufstieg";
		data_label[65]		= "GPS Punkte";
		data_label[66]		= "GPS Speed";
		data_label[68]		= "SRTM3 Höhe";
		data_label[69]		= "SRTM3 Aufstieg";
		data_label[70]		= "SRTM3 Distanz";
		data_label[71]		= "Barometer Höhe";
		data_label[72]		= "Barometer Aufstieg";
		data_label[73]	= "Kalibrierungen";
		data_label[67]		= "GPS Position";
		data_label[74]		= "User Idle Time";
		data_label[43]		= "WEB Extra";	
		data_label[45] 			= "Temperatur";
		
		string_language 			= "Sprache";
		string_voice_output 		= "Sprachausgabe";
		string_units 				= "Einheiten";
		string_metric_system 		= "Metrisches System";
		string_imperial_system 		= "Imperiales System";
		string_appearance 			= "Erscheinungsbild";
		string_all_sensors			= "Alle Sensoren";
		string_dialogs 				= "Dialoge";		
		string_disconnect 			= "Trennen";
		string_disconnect_devices 	= "Devices trennen";
		string_menu 				= "Menü";
		string_ok 					= "OK";
		string_off 					= "aus";
		string_cancel 				= "Abbrechen";
		string_continue				= "Weiter";
		string_connection_settings 	= "Verbindungseinstellungen";
		string_default 				= "Standard";
		string_default_values 		= "Standardwerte";
		string_options 				= "Optionen";
		string_apply 				= "Übernehmen";
		string_discard 				= "Verwerfen";
		string_yes 					= "Ja";
		string_no 					= "Nein";
		string_none 				= "Leer";
		string_clear 				= "Löschen";
		string_exit 				= "Beenden";
		string_display 					= "Display";
		string_lock_display 		= "Display sperren";
		// The "\n" splits the unlock hint into two lines, unlike the single-line English text.
		string_lock_display_text 	= "Zum Entsperren:\nLautstärke-Minus drücken.";
		string_standby 				= "Standby";
		string_finish 				= "Beenden";
		string_done 				= "Fertig";
		string_help 				= "Hilfe";
		string_help_pages			= "Hilfeseiten";
		string_about 				= "Über sTracks";
		string_uninstall 			= "Deinstallieren";
		string_rain					= "Regen";
		string_reset				= "Zurücksetzen";
		// string_reset and string_reset_config get the same German word here, while english()
		// gives them different texts.
		string_reset_config			= "Zurücksetzen";
		string_call					= "Anrufen";
		string_update 				= "Aktualisierung";
		string_download 			= "Download";
		string_choose 				= "Auswahl";
		string_current_version 		= "Aktuelle Version";
		string_new_version 			= "Neue Version";			
		string_available_versions	= "Verfügbare Versionen";
		string_available 			= "verfügbar";
		string_not_available 		= "nicht verfügbar";
		string_notice 				= "Hinweis";
		string_never_remind_again 	= "nicht mehr erinnern";
		string_only_full 			= "nur in der Voll-Version (sTracks-Pro) verfügbar.";
		string_web_page 			= "Webseite";
		string_settings				= "Einstellungen";
		string_layout_settings 		= "Layout-Einstellungen";
		string_all_settings 		= "Alle Einstellungen";
		string_data_pages 			= "Datenseiten";
		string_data_layout 			= "Datenlayout";
		string_acoustic_signals 	= "Akustische Signale";
		string_signals_enabled 		= "Signale aktiviert";
		string_notification_sound 	= "Benachrichtigungston";
		string_default_notification = "Standard-Benachrichtigung ";
		string_silent 				= "Lautlos";
		string_search 				= "Suche";
		string_screen_off			= "Display aus";
		string_recording 			= "Aufzeichnung";
		string_recording_without_gps= "Aufzeichnung ohne GPS";
		string_track_points			= "Trackpunkte";
		string_gps_points 			= "GPS Positionen";
		string_second_clock 		= "Sekundentakt";
		string_expert_settings 		= "Experteneinstellungen";
		string_server_settings 		= "Servereinstellungen";
		string_buttons 				= "Buttons/Shortcuts";
		string_login 				= "Anmelden";
		string_logout 				= "Abmelden";
		string_not_logged_in 		= "nicht angemeldet.";
		string_logged_in_as 		= "angemeldet als";
		string_expired 				= "abgelaufen";
		string_user_data 			= "Benutzerdaten";
		string_user_name 			= "Benutzername";
		string_unknown_user 		= "Benutzer unbekannt";
		string_please_give_user_name= "Bitte Benutzernamen angeben.";
		string_password 			= "Passwort";
		string_password_sent 		= "Passwort gesendet.";
		string_change_password 		= "Passwort ändern";
		string_current_password 	= "Aktuelles Passwort";
		string_new_password 		= "Neues Passwort";
		string_repeat				= "Wiederholen";
		string_set_password 		= "Passwort wählen";
		string_data 				= "Daten";
		string_text_font 			= "Schriftart";
		string_data_view 			= "Datenseite";
		string_data_views 			= "Datenseiten";
		string_configuration 		= "Konfiguration";
		string_configure_finished	= "Konfiguration beendet.";
		string_configure_page 		= "Seite konfigurieren";
		string_data_margins 		= "Datenränder";
		string_data_radius 			= "Eckenradius";
		string_sat_view 			= "Sat-Seite";
		string_map 					= "Karte";
		string_map_view 			= "Kartenansicht";
		string_map_options			= "Karteneinstellungen";
		string_map_type 			= "Kartentyp";
		string_offline_mode			= "Offline Modus";
		string_line_width 			= "Linienbreite";
		string_point_size 			= "Punktgröße";
		string_profile_view			= "Profilseite";
		string_check_updates 		= "Auf Updates prüfen";
		string_request 				= "Anfordern";
		string_live_tracking 		= "Live Tracking";
		string_srtm3_points 		= "SRTM3 Punkte";
		string_use_srtm3 			= "Höhendaten verwenden";
		string_use_barometer 		= "Barometer verwenden";
		string_use_gps 				= "GPS verwenden";
		string_use_external_sd		= "Externe SD-Karte";
		string_satellites 			= "Satelliten";
		string_satellite_view 		= "Satellitenansicht";
		string_phone_call 			= "Anruf";
		string_data_field 			= "Datenfeld";
		string_data_fields 			= "Datenfelder";
		string_field 				= "Feld";
		string_fields 				= "Felder";
		string_break 				= "Pause";
		string_heartrate 			= "Herzfrequenz";
		string_hrate_sensor 		= "Herzfrequenzsensor";
		string_power 				= "Leistung";
		string_power_sensor 		= "Leistungssensor";
		string_cadence 				= "Trittfrequenz";
		string_minimum 				= "Minimum";
		string_maximum 				= "Maximum";
		string_average 				= "Durchschnitt";
		string_color 				= "Farbe";
		string_colors 				= "Farben";
		string_color_edit 			= "Farbeneditor";
		string_blue 				= "blau";
		string_dark_blue 			= "dunkelblau";
		string_green 				= "grün";
		string_dark_green 			= "dunkelgrün";
		string_red 					= "rot";
		string_dark_red 			= "dunkelrot";
		string_grey 				= "grau";
		string_dark_grey 			= "dunkelgrau";
		string_white 				= "weiss";
		string_black 				= "schwarz";
		string_left 				= "Links";
		string_middle 				= "Mitte";
		string_right 				= "Rechts";
		string_volume 				= "Lautstärke";
		string_long_click 			= "Langer Klick";
		string_next_page 			= "Seite vor";
		string_previous_page		= "Seite zurück";				
		string_lock_view 			= "Lock View";
		string_unlock_view 			= "Unlock";
		string_smoothing 			= "Glättung";
		string_course 				= "Route";
		string_courses				= "Routen";
		string_course_found 		= "Route gefunden";
		string_course_lost 			= "Route verloren";
		string_load_course 			= "Route laden";
		string_load_track 			= "Track laden";
		string_press_start 			= "Zum Fortsetzen START drücken.";
		string_general 				= "Allgemein";
		string_gps 					= "GPS";
		string_gps_signal_available = "GPS-Signal verfügbar";
		string_gps_signal_lost 		= "GPS-Signal verloren";
		string_gps_not_available	= "GPS-Signal nicht verfügbar";
		string_wait_gps_signal 		= "Warten auf GPS-Signal";
		string_current_position 	= "Aktuelle Position";
		string_home_position 		= "Home Position";
		string_no_position 			= "keine Position";
		string_no_gps 				= "Kein GPS";
		string_no_gps_signal 		= "Kein GPS-Signal";
		string_no_gps_msg 			= "Die Aufnahme startet sobald GPS verfügbar ist.";
		string_gps_activate 		= "GPS ist deaktiviert.\nBitte hier einschalten.";
		string_waypoint 			= "Waypoint";
		string_waypoints 			= "Waypoints";
		string_places 				= "Orte";
		string_define_waypoint 		= "Setze Waypoint";
		string_store_as_waypoint 	= "als Waypoint speichern";
		string_temperature 			= "Temperatur";
		string_tracks 				= "Tracks";
		string_laps 				= "Zwischenzeiten";
		string_lap 					= "Zwischenzeit";
		string_time 				= "Zeit";
		string_time_interval 		= "Zeitintervall";
		string_distance 			= "Distanz";
		// string_total_distance gets the same German text as string_distance. string_total_ascent
		// below likewise matches string_ascent.
		string_total_distance 		= "Distanz";
		string_dist_last_point 		= "Distanz zum letzten Punkt";
		string_profile 				= "Profil";
		string_speed 				= "Geschwindigkeit";
		string_elevation 			= "Höhe";
		string_elevation_profile 	= "Höhenprofil";
		string_elevation_data 		= "Höhendaten";
		string_new_waypoint 		= "Neuer Waypoint";
		string_altitude 			= "Höhe";
		string_altitude_computation	= "Höhenberechnung";
		string_ascent 				= "Aufstieg";
		string_total_ascent			= "Aufstieg";
		string_ascent_filter 		= "Aufstiegsfilter";
		string_distance_interval 	= "Distanzintervall";
		string_ascent_interval 		= "Aufstiegsintervall";
		string_ascent_limit 		= "Aufstiegslimit";
		string_address 				= "Adresse";
		string_address_search 		= "Adressensuche";
		string_street 				= "Straße";
		string_city 				= "Stadt";
		string_calibration 			= "Kalibrierung";
		string_adjust_altitude 		= "Aktuelle Höhe festlegen";
		string_current_altitude 	= "Aktuelle Höhe";
		string_finish_track 		= "Track beenden";
		string_finish_current_recording = "Bitte zuerst laufende Aufname beenden.";
		string_discard_track 		= "Track verwerfen";
		string_resume_track 		= "Track fortsetzen";
		string_resume_current_track = "Aktuellen Track fortsetzen";
		string_begin_new_track 		= "Starte neuen Track";
		string_resume_recording 	= "Aufzeichnung fortsetzen";
		string_start_recording 		= "Aufzeichnung starten";
		string_recording_starts 	= "Aufzeichnung startet";
		string_stop_recording 		= "Aufzeichnung stoppen";
		string_start_when_moving 	= "Aufzeichnung bei Bewegung automatisch starten";
		string_close_app 			= "App schließen";
		string_close_app_after_start= "App nach Start schließen";
		string_movement_detected 	= "Bewegung erkannt";
		string_upload 				= "Hochladen";
		string_upload_track 		= "Track hochladen";
		string_exit_stracks 		= "Exit sTracks";
		string_finish_and_exit		= "Beende Track und Programm";
		string_exit_sure 			= "Möchten Sie das Programm wirklich beenden ?";
		string_finish_app 			= "Die Anwendung beenden ?";
		string_reset_sure 			= "Möchten Sie wirklich alle Einstellungen zurücksetzen ?";
		string_reset_all 			= "Einstellungen zurücksetzen";
		string_restart 				= "Neustart";
		string_restart_bt_service 	= "BT-Service neu starten";
		string_clear_history 		= "Verlauf löschen";
		string_restart_required 	= "Neustart erforderlich";
		string_changes_take_effect 	= "Die Änderungen werden erst nach einem Neustart wirksam.";
		// Reset first so that repeated calls do not keep appending. The two pieces join to "Die
		// laufende Aufzeichnung wird im Hintergrund fortgesetzt."
		string_recording_continues	= "";
		string_recording_continues 	+= "Die laufende Aufzeichnung ";
		string_recording_continues 	+= "wird im Hintergrund fortgesetzt.";
		string_recording_continues1 = "";
		string_recording_continues1 	+= "Die laufende Aufzeichnung ";
		string_recording_continues1 	+= "wird fortgesetzt. Dazu werden ";
		string_recording_continues1 	+= "Standortdaten im Hintergrund erfasst. ";
		// Built from four pieces like the English version. Each piece supplies its own trailing
		// space, so the joined sentence keeps normal word spacing.
		string_recording_stopped	= "";
		string_recording_stopped 	+= "Die aktuelle Aufzeichnung wurde gestoppt. ";
		string_recording_stopped 	+= "Wenn die App jetzt beendet wird, muss sie ";
		string_recording_stopped 	+= "bei Fortsetzung der Tour manuell neu ";
		string_recording_stopped 	+= "gestartet werden.";
		string_current_recording 	= "Laufende Aufzeichnung.";
		string_no_current_recording = "Keine laufende Aufzeichnung.";
		string_internal_error 		= "Interner Fehler";
		string_timeout 				= "Ausschaltzeit";
		string_brightness 			= "Helligkeit";
		string_sensors 				= "Sensoren";
		string_birth_date 			= "Geburtsdatum";
		// The German labels for height, weight and maximum heart rate carry their units in
		// parentheses; the English labels do not.
		string_body_height 			= "Größe (cm)";
		string_body_weight 			= "Gewicht (kg)";
		string_max_heartrate 		= "Max-HF (bpm)";
		string_hrate_limit 			= "HF-Limit";
		string_description 			= "Beschreibung";
		string_permissions 			= "Berechtigungen";
	}
	
	/**
	 * Switches all texts to one language. It saves the name, calls german() or english(),
	 * reassigns the track label defaults and fills the still-empty track label lists, then
	 * rebuilds the title arrays from the new strings and finally calls init_popup_menu. The arrays
	 * receive the current String values, so they follow a language change only when this method
	 * runs again, not when german() or english() is called alone.
	 */
	@Override
	public void language_init( String language ) {
		// Stored before the comparison below. The field therefore holds the requested name even
		// when that name is not "Deutsch" and English text is chosen.
		this.language = language;		
		// Default Labels | can be localized
		track_labels1_def = "Road@MTB@null";
		track_labels2_def = "Home@null";
		track_labels3_def = "Training@Marathon@null";
		// This is an exact, case-sensitive match. Only "Deutsch" selects German; any other value,
		// including an empty string, selects English. A null language throws NullPointerException
		// here, after this.language has already been set to null.
		if( language.equals("Deutsch") ) {
			german();
			// Runs after german() and replaces only the first default list, with four
			// '@'-separated entries instead of the three in English. The second and third defaults
			// stay the same in both languages.
			track_labels1_def = "Rennrad@MTB@Spinning@null";
		} else {
			english();
		}
		// Only an empty string counts as unset, so a non-empty list that is already stored
		// survives a language change. These fields must be non-null before the call because equals
		// is invoked on them.
		if( track_labels1.equals("") ) track_labels1 = track_labels1_def;	
		if( track_labels2.equals("") ) track_labels2 = track_labels2_def;
		if( track_labels3.equals("") ) track_labels3 = track_labels3_def;

		// Views 0 to 2 add a suffix to string_data, giving "Data-1" to "Data-3" in English and
		// "Daten-1" to "Daten-3" in German. Views 3 to 8 copy single localized fields.
		view_name[0] = string_data+"-1";
		view_name[1] = string_data+"-2";
		view_name[2] = string_data+"-3";
		view_name[3] = string_map;
		view_name[4] = string_satellites;
		view_name[5] = string_elevation_profile;
		view_name[6] = string_heartrate;
		view_name[7] = string_power;
		view_name[8] = string_speed;
	
		// Button names are fixed literals and are the same in every language. Indices 3 to 5
		// repeat the names of 0 to 2.
		button_name[0] = "LEFT";
		button_name[1] = "MIDDLE";
		button_name[2] = "RIGHT";
		button_name[3] = "LEFT";
		button_name[4] = "MIDDLE";
		button_name[5] = "RIGHT";
		button_name[6] = "Vol +";
		button_name[7] = "Vol -";
		button_name[8] = "Title (click)";
		button_name[9] = "Title (long)";
		button_name[10] = "Page (double)";

		// Action titles are assigned out of index order, but each index from 0 to 16 is set
		// exactly once. Titles taken from string_* fields follow the language; the quoted literals
		// stay English in both languages, for example "Lock Display" and "Configure Page".
		action_name[16] = string_none;
		action_name[1] = "EXIT/LAP";
		action_name[0] = "START/STOP";
		action_name[3] = string_tracks;
		action_name[4] = string_waypoints;
		action_name[5] = string_waypoint;
		action_name[6] = "HOME";
		action_name[8] = "WWW";
		action_name[7] = string_calibration;
		action_name[9] = "Lock Display";
		action_name[14] = string_next_page;
		action_name[15] = string_previous_page;
		action_name[2] = "MENU";
		action_name[10] = "Configure Page";
		action_name[11] = "Standby";
		action_name[12] = string_screen_off;
		action_name[13] = "Indoor";
		
		// Indices 0 to 15 are each set once, mostly from fields just filled by german() or
		// english(). This is why this block must come after that call.
		sound_title[0] 			= string_hrate_sensor;
		sound_title[1] 			= string_power_sensor;
		sound_title[2] 			= string_movement_detected;
		sound_title[3] 			= string_gps_signal_available;
		sound_title[4] 			= string_gps_signal_lost;
		// These two titles are fixed literals and do not change with the language.
		sound_title[5] 			= "Timer Start";
		sound_title[6] 			= "Timer Stop";
		sound_title[7] 			= string_lap;
		sound_title[8]			= string_hrate_limit;
		sound_title[9] 			= string_distance_interval;
		sound_title[10] 		= string_ascent_interval;
		// Indices 11 to 13 append a number to the localized limit text. Index 12 becomes "Ascent
		// Limit 2" in English and "Aufstiegslimit 2" in German.
		sound_title[11] 		= string_ascent_limit+" 1";
		sound_title[12] 		= string_ascent_limit+" 2";
		sound_title[13] 		= string_ascent_limit+" 3";
		sound_title[14] 		= string_course_found;
		sound_title[15] 		= string_course_lost;
		
		// Called last, once every text field and title array above holds the chosen language, so
		// anything it reads from them sees the new values.
		init_popup_menu();
	}
}
