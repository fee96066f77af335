/*
 * Runs as a foreground Android service that records a ride. It gathers location updates, barometer
 * readings and ANT+/Bluetooth sensor data, and merges them once a second in update_location, which
 * a CountDownTimer drives. While a track is recording, update_location appends a text trackpoint
 * line to current_track.gps. Commands arrive as Intent extras (cmd, param1, param2) in
 * onStartCommand and move a track through begin, start, stop, resume and finish. Listener
 * callbacks, worker threads and the timer all share state through fields. Results leave as
 * broadcasts, the ongoing notification, sounds or speech, and optional live-tracking socket
 * messages; if current_track.gps already exists at creation, reload_gps replays it to rebuild the
 * totals before the track resumes.
 */
package com.cyratia.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.RemoteViews;

import com.cyratia.stracks.R;
import androidx.core.content.FileProvider;

import com.cyratia.ascent.TotalAscent;
import com.cyratia.gpx.GpsReader;
import com.cyratia.share.app.Assets;
import com.cyratia.share.bluetooth.Bluetooth;
import com.cyratia.share.compat.PackageCompat;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.geo.WayPoint;
import com.cyratia.share.geo.srtm3Matrix;
import com.cyratia.share.network.LedaSocket;
import com.cyratia.share.system.MyThread;
import com.cyratia.share1.ant.Ant;
import com.cyratia.stracks.sTracksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Almost all fields are package-private and mutable, and the timer tick, the location and sensor
 * listeners, the Bluetooth/ANT callbacks and short MyThread workers all read and write them. Only
 * a few logging blocks synchronize, so a new field that a worker thread touches gets no protection
 * from the class.
 */
public class DataService extends Service {

    /**
     * Holds the last level passed to onTrimMemory, so that each new level is logged only once when
     * it changes.
     */
    int trim_memory_level = 0;

    /**
     * These texts appear in notrack_notify and in the toast onCreate shows when the GPS provider
     * is off; read_config replaces all three with German texts when the language preference is
     * "Deutsch".
     */
    String string_gps_available = "GPS signal available.";
    String string_gps_waiting = "Waiting for GPS signal.";
    String string_gps_deactivated = "Location is disabled.\nPlease activate it.";

    /**
     * Comes from read_config (default "English") or from update_config_line; only the value
     * "Deutsch" is tested, to choose German speech and notification texts, and any other value
     * gives English.
     */
    String lang;

    // Preferences

    SharedPreferences prefs;

    /**
     * Defaults to the first entry of sTracksActivity.server_host_list and is replaced by the
     * stored "server_host" preference when one exists; live-tracking sockets connect to this host
     * on tracking_port.
     */
    String server_host = sTracksActivity.server_host_list[0];
    int server_port = 9667;

    /**
     * Port that both send_tracking_cmd and send_tracking_data connect to.
     */
    int tracking_port = 8888;
    
    /**
     * The one-second timer created at the end of onCreate; reload_gps and recompute_ascent clear
     * cdt_enabled while they replay the track file, so onTick skips its work instead of changing
     * totals that the replay is rebuilding.
     */
    CountDownTimer cdt = null;
    boolean cdt_enabled = true;

    // Media sound

    MediaPlayer mp;

    /**
     * Counts MediaPlayer sounds started but not yet complete; the completion listener restores the
     * saved media volume only when the count drops back to zero, so overlapping sounds do not
     * reset the volume while another one is still playing.
     */
    int sound_playing_count = 0;

    AudioManager am;
    /**
     * The stream volumes are the user's levels, read once in onCreate; play_sound and speak raise
     * STREAM_MUSIC for a moment and later restore it to stream_volume_media.
     */
    int stream_type_media = 0;
    int stream_volume_media = 0;
    int stream_type_notify = 0;
    int stream_volume_notify = 0;

    // Text to Speech

    TextToSpeech tts = null;

    // Location Manager

    LocationManager locationManager;
    /**
     * An instance of MyLocationListener, registered for GPS updates in onCreate and on the "gps
     * enable" command; reload_gps removes it when the replayed header says GPS was disabled, and
     * onDestroy removes it.
     */
    LocationListener locationListener;
    /**
     * Newest of the cached GPS and network positions at startup, or a fixed default; it seeds
     * current_loc, and update_location compares current_loc with it by reference to tell this seed
     * from a real position update.
     */
    Location last_known_loc;

    /**
     * With 1000 ms and 0 m, requestLocationUpdates limits updates by time only, never by distance
     * moved.
     */
    long locationMinTime = 1000;
    float locationMinDist = 0;

    // Satellite Status
    GnssStatus.Callback gnssStatusCallback;
    /**
     * Only one NMEA listener is set up in onCreate: nmea_msg_listener on API 24 and later,
     * nmea_listener through reflection below that; onDestroy removes whichever is non-null.
     */
    GpsStatus.Listener gpsStatusListener;
    GpsStatus.NmeaListener nmea_listener;
    OnNmeaMessageListener nmea_msg_listener;

    // other stuff

    Assets assets;

    /**
     * current_loc is the newest accepted or synthesized position and is consumed by the next timer
     * tick; current_speed and current_time are copied from it and from the wall clock in
     * update_location.
     */
    Location current_loc = null;
    float current_speed = 0;
    long  current_time = 0;
    Location last_loc = null;
    /**
     * last_loc is the position where distance was last counted, so stationary jitter does not add
     * up; last_dist holds the cumulative file distance at that point during the reload_gps replay.
     */
    float last_dist;

    /**
     * Smoothed direction of travel in degrees, kept within 0..360 by update_location.
     */
    float current_heading = 0;

    /**
     * Moving time in ms: the time since track_begin_time minus finished breaks, and minus the
     * running pause only once that pause has reached break_limit. Example: 600000 ms elapsed,
     * total_break 60000 and current_break 15000 with break_limit 10000 gives 600000-60000-15000 =
     * 525000. Negative results, such as when current_time is still before the begin time, are
     * clamped to 0.
     */
    long total_time() {
        long t = current_time - track_begin_time - total_break;
        if (current_break >= break_limit) t -= current_break;
        return t < 0 ? 0 : t;
    }

    /**
     * Counted track distance in metres; it grows only by steps that exceed the movement threshold
     * in update_location or reload_gps.
     */
    double total_dist = 0;

    /**
     * total_break adds up finished pauses in ms; current_break is the length in ms of the running
     * pause since the last counted point; a pause counts as a break only from break_limit ms on,
     * and read_config can change that limit.
     */
    long total_break = 0;
    long current_break = 0;
    long break_limit = 10000;

    /**
     * lap_time and lap_dist mark where the current lap began; lap_num counts completed laps.
     */
    int lap_num;
    long lap_time;
    double lap_dist;
    int lap_auto_time = 60;
    int lap_auto_dist = 10;
    /**
     * 0 turns automatic laps off, 1 starts a new lap every lap_auto_time minutes and 2 every
     * lap_auto_dist kilometres, as tested in update_location and reload_gps.
     */
    int lap_auto_mode = 0;

    // ANT+ Devices

    Ant ant;
    /**
     * Latest heart rate from ANT+ or Bluetooth, 0 when the Bluetooth sensor reports no data.
     */
    int current_hrate = 0;
    /**
     * update_wearable adds current_hrate to this sum on each call, and track_start resets it.
     */
    int sum_hrate = 0;
    int current_power = 0;
    /**
     * -1 means no reference yet: the Bluetooth power handler stores the first crank and wheel
     * counters as baselines and works with counts relative to them. The *_t fields keep the
     * sensor's last event time, and update_device resets all baselines to -1.
     */
    int start_crank_revolutions = -1;
    int current_crank_revolutions = 0;
    int current_crank_revolution_t = 0;
    long start_wheel_revolutions = -1;
    long current_wheel_revolutions = 0;
    int current_wheel_revolution_t = 0;

    /**
     * Previous cumulative torque from the Bluetooth power meter, -1 until the first sample after a
     * device update; only the difference between two samples is averaged.
     */
    int last_accumulated_torque = -1;
    float current_torque = 0;

    /**
     * Speed in m/s and cadence in rpm; the wheel speed comes from ANT+, the Bluetooth power meter
     * or the fixed indoor speed.
     */
    float current_wheel_speed = 0;
    float current_cadence = 0;

    /**
     * Wheel distance in metres; update_wheel_distance accepts only larger values, so it never
     * decreases while the service runs.
     */
    float current_wheel_dist = 0;

    float current_temperature = 0;

    /**
     * ant_restart_count is incremented and logged by each ant_restart_scanning call.
     */
    int ant_restart_timeout = -1;
    int ant_restart_count = 0;

    // Bluetooth Devices

    String bt_hrate_connect_address = "";
    String bt_hrate_connect_name = "";
    boolean bt_hrate_auto_connect = true;
    Bluetooth bt_hrt = null;

    /**
     * For each Bluetooth sensor type the stored address is connected in a worker thread at the end
     * of onCreate when it is non-empty; where a connect name is configured, it replaces the
     * device-reported name in messages; auto-connect flags are passed to the Bluetooth object.
     */
    String bt_power_connect_address = "";
    String bt_power_connect_name = "";
    boolean bt_power_auto_connect = true;
    Bluetooth bt_pwr = null;

    String bt_cadence_connect_address = "";
    boolean bt_cadence_auto_connect = true;
    Bluetooth bt_cad = null;

    String bt_temp_connect_address = "";
    boolean bt_temp_auto_connect = true;
    Bluetooth bt_tmp = null;

    String bt_fitness_connect_address = "";
    boolean bt_fitness_auto_connect = true;
    Bluetooth bt_fit = null;

    /**
     * Generic Bluetooth instance with auto-connect off; it connects only on a "bt_connect any"
     * command, writes the reported device details to the Bluetooth log and then disconnects
     * itself.
     */
    Bluetooth bt_any = null;

    // Ant+

    String ant_hrate_connect_name = "";
    /**
     * Each ANT name field holds an ANT device number as a decimal string; when the Ant scanner
     * reports a "device" whose number matches, the service connects to it, a successful connect
     * stores the number, and ant_disconnect or "ant_restart disconnect" clears it.
     */
    String ant_power_connect_name = "";
    String ant_cadence_connect_name = "";
    String ant_temp_connect_name = "";

    // Battery

    float battery_level = -1; // 0.0 - 1.0

    // Network

    boolean wifi_connected = false;
    boolean mobile_connected = false;
    /**
     * Set by the connectivity receiver as the OR of the Wi-Fi and cellular flags; it gates
     * live-tracking sends and SRTM3 auto download.
     */
    boolean network_connected = false;

    // Permission

    boolean location_permission = false;

    // Configuration

    float client_version;

    /**
     * Metres subtracted from the altitude of every non-mock location and of the cached GPS
     * position at startup; handleNmeaMessage replaces it with any non-zero geoid value found in
     * GGA sentences.
     */
    float geoid_correction = 48;

    /**
     * MyLocationListener drops positions whose horizontal accuracy in metres is larger than
     * accuracy_filter.
     */
    float accuracy_filter = 50;
    float ascent_eps = 1;
    /**
     * Minimum step in metres that counts as movement; update_location and the replays raise it to
     * the location accuracy when that is larger, and TotalAscent receives it as its minimum
     * distance.
     */
    float point_mindist = 5;

    /**
     * The first three entries are the configurable ascent milestones in metres; read_config and
     * update_config_line never touch the fourth, high entry, so the search loop in reload_gps and
     * the check in update_location stop at index 3 for any realistic ascent.
     */
    double[] total_ascent_limit = { 1000, 1500, 2000, 100000 };
    int total_ascent_limit_index = 0;
    /**
     * The next ascent in metres and the next distance in kilometres at which a spoken and written
     * message is given; each advances in steps of its interval after it triggers.
     */
    int total_ascent_notify_limit = 0;
    int total_ascent_notify_interval = 100;
    int total_distance_notify_limit = 0;
    int total_distance_notify_interval = 10;

    /**
     * Select the altitude source: barometer first when enabled, then SRTM3, then GPS; onCreate
     * clears use_barometer_altitude when the device has no pressure sensor.
     */
    boolean use_srtm3_altitude = true;
    boolean use_barometer_altitude = true;

    /**
     * Set by "start indoor" or by replaying a file whose header says GPS was disabled;
     * MyLocationListener then ignores locations and baro_altitude reports undefined.
     */
    boolean indoor_mode = false;
    /**
     * Simulated speed in m/s; when it is non-zero, each tick adds it to the wheel distance and
     * sensor-reported wheel data is ignored.
     */
    float indoor_fixed_speed = 0;

    // Barometer

    Sensor barometer = null;

    /**
     * Standard sea-level pressure in hPa, used only to turn a mock location's altitude into a
     * pressure.
     */
    float baro_std_nn = 1013.25f;
    /**
     * Sea-level reference pressure that baro_calibrate adjusts so that the current pressure maps
     * to a known altitude.
     */
    float baro_pressure_nn = 1013.25f;
    /**
     * Moving average of the pressure sensor in hPa, 0 until update_pressure has enough samples.
     */
    float baro_pressure = 0;
    /**
     * Pressure and barometric altitude at the first counted point of a recording, compared with
     * the final values in the track_finish summary.
     */
    float baro_pressure_start = 0;
    double baro_alt_start = 0;

    /**
     * Ring buffers for moving averages: 80 barometer, 7 power, 5 cadence and 5 torque samples;
     * each *_sum is the running sum of its buffer and each *_count the number of samples ever
     * added, so count modulo length gives the slot to overwrite next.
     */
    float[] baro_values = new float[80];
    float baro_sum = 0;
    int baro_count = 0;

    float[] power_values = new float[7];
    float power_sum = 0;
    int power_count = 0;

    float[] cadence_values = new float[5];
    float cadence_sum = 0;
    int cadence_count = 0;

    float[] torque_values = new float[5];
    float torque_sum = 0;
    int torque_count = 0;

    // Folders

    File stracks_folder = null;

    /**
     * Subfolders of the app's internal files directory, set up in onCreate.
     */
    File gps_folder  = null;
    File wp_folder   = null;
    File log_folder  = null;
    File tmp_folder  = null;
    /**
     * Local folder handed to srtm3Matrix for elevation data.
     */
    File srtm3_folder = null;

    // XServer

    String xserver_host_def = "xserver.geodata.example";
    String xserver_host = xserver_host_def;
    String srtm3_xs_path = "/local/data/SRTM3/all";

    /**
     * srtm3_matrix gives terrain altitude for a location; srtm3_closest is the grid point nearest
     * to the current location.
     */
    srtm3Matrix srtm3_matrix = null;
    Location srtm3_closest;
    /**
     * A grid point must be closer than this many metres before its SRTM3 altitude calibrates the
     * barometer again after the first calibration.
     */
    double srtm3_calibration_dist = 1.0;

    /**
     * Radius in metres within which a waypoint is accepted; find_waypoint fills wp_loc and
     * wp_name, and update_location calibrates the barometer to the waypoint altitude inside this
     * radius.
     */
    double wp_calibration_dist = 30.0;
    Location wp_loc;
    String wp_name;
    /**
     * Number of find_waypoint calls; update_location stops searching after five.
     */
    int wp_find_count;

    /**
     * Location of the waypoint named "Home", used for the home distance broadcast and as a
     * fallback startup location.
     */
    Location home_loc;
    WayPoint[] waypoints;

    /**
     * Altitude smoother for GPS locations; track_start clears it so that a new recording does not
     * mix old samples.
     */
    LocationBuffer location_buffer;

    // Current Files

    File current_gps_file = null;
    /**
     * The existence of current_track.gps marks a track in progress: notifications, the restart
     * check in onCreate and update_location all test it; track_finish renames it.
     */
    File current_crs_file = null;

    /**
     * Open only while recording; null means stopped, finished or not begun, and then
     * write_gps_line drops lines and update_location skips distance counting.
     */
    FileWriter gps_writer;

    /**
     * Each service start renames the previous log to service_log_save.txt and opens a fresh one.
     */
    File log_file;
    File log_file_save;
    FileWriter log_writer;

    File bt_log_file;
    File bt_log_file_save;
    FileWriter bt_log_writer;

    /**
     * track_name is the first 16 characters of track_name_long, which is the first line of the
     * track file.
     */
    String track_name = "";
    String track_name_long = "";
    /**
     * track_begin_time is the wall-clock start in ms; stop_time is when the track was last
     * stopped, and 0 means it is running.
     */
    long track_begin_time = 0;
    /**
     * While stop_time is non-zero and the track file exists, update_location adds each tick's
     * stopped time to total_break.
     */
    long stop_time = 0;
    /**
     * num_points counts data lines written since track_begin; num_sent_points is reset there as
     * well.
     */
    int num_points = 0;
    int num_sent_points = 0;
    /**
     * gps_count counts accepted locations, and baro_calibrate and update_location read it to
     * decide whether GPS data has arrived yet.
     */
    int gps_count = 0;
    /**
     * Consecutive invalid RMC sentences; the tenth one reports the signal as lost.
     */
    int gps_signal_lost_count = 0;
    /**
     * Counts the first SRTM3 lookups in update_location; it is pinned at 10 once altitude data
     * arrives or the tenth try fails, which ends the waiting.
     */
    int srtm3_update_count = 0;

    int last_calibration_point = 0;

    Notification.Builder notificationBuilder;
    NotificationManager notificationManager;
    Timer timer;
    int tick_count;

    /**
     * Channel 1 is silent and low importance and carries the ongoing notification under
     * NOTIFICATION_ID1, the id also passed to startForeground; channel 2 is high importance for
     * notifyPopup messages under NOTIFICATION_ID2.
     */
    final static String CHANNEL1_ID   = "sTracks_Channel_ID";
    final static String CHANNEL1_NAME = "sTracks Data Service";
    final static String CHANNEL2_ID   = "sTracks_Popup_Channel_ID";
    final static String CHANNEL2_NAME = "sTracks Popup Data Service";
    final static int NOTIFICATION_ID1 = 9661;
    final static int NOTIFICATION_ID2 = 9662;

    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, so the CPU keeps ticking
     * with the screen off.
     */
    PowerManager.WakeLock wake_lock;

    Bitmap icon;
    Bitmap gps_icon_off;
    Bitmap gps_icon_on;

    /**
     * TotalAscent tracks three channels: 0 from GPS altitude, 1 from SRTM3 and 2 from the
     * barometer.
     */
    TotalAscent totalAsc = new TotalAscent();
    /**
     * Picks the channel with the same priority as the altitude source flags: barometer, then
     * SRTM3, then GPS.
     */
    double totalAscent() { return use_barometer_altitude ? totalAsc.getAscent(2) :
                                  use_srtm3_altitude ? totalAsc.getAscent(1) : totalAsc.getAscent(0); }

    /**
     * These thresholds are read only to print them beside each ascent in the track_finish summary.
     */
    final static float GPS_EPS  = TotalAscent.ASCENT_EPS[0];
    final static float SRTM3_EPS = TotalAscent.ASCENT_EPS[1];
    final static float BARO_EPS = TotalAscent.ASCENT_EPS[2];

    /**
     * gps_enabled follows the "gps" command and is written into the track header; reload_gps reads
     * it back from there.
     */
    boolean gps_enabled = true;
    /**
     * Last reported signal state; update_gps_status acts only when a new state differs from it.
     */
    boolean gps_available = false;

    int num_satellites = 0;
    int used_satellites = 0;


    /**
     * True only after a tracking command was answered with "ok" or nothing; while it is false,
     * send_tracking_data sends trk_begin again instead of the point.
     */
    boolean connected = false;
    /**
     * calibration_loc is where the barometer was last calibrated, used to skip repeats within 3 m
     * and to stop one waypoint from calibrating twice.
     */
    Location calibration_loc = null;
    /**
     * calibration_count is 0 until the first calibration, and baro_altitude stays undefined until
     * then; calibration_delta adds up the corrections applied while recording.
     */
    int calibration_count = 0;
    double calibration_delta = 0;
    /**
     * Largest correction in metres a single calibration may apply during a recording.
     */
    final static int CALIBRATION_DELTA_MAX = 25;

    /**
     * Looks up the addNmeaListener overload that takes a GpsStatus.NmeaListener and invokes it;
     * any exception, such as a missing method, leaves the result false, which onCreate then logs.
     */
    boolean addNmeaListenerReflection(GpsStatus.NmeaListener listener) {
        boolean result = false;
        try {
            // OnNmeaMessageListener is only available since API level 24
            Method method = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
            // The boolean returned by the platform method says whether the listener was added.
            result = (boolean)method.invoke(locationManager, listener);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Removes the same legacy listener by reflection; any failure is ignored, since it runs only
     * during onDestroy.
     */
    void removeNmeaListenerReflection(GpsStatus.NmeaListener listener) {
        try {
            // OnNmeaMessageListener is only available since API level 24
            Method method = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
            method.invoke(locationManager, listener);
        } catch (Exception e) {
        }
    }


    /**
     * Wall-clock time in ms; track timestamps, location times set through setTime and sensor
     * update times all use it, so they can be subtracted from one another.
     */
    long get_current_time_millis() {
        Calendar cal = Calendar.getInstance();
        return (long)cal.getTimeInMillis();
    }

    Date get_current_time() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    /**
     * Format used in the restart header and the service_restart tracking command.
     */
    String current_date_and_time() {
        Date date = get_current_time();
        SimpleDateFormat fdatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return fdatetime.format(date);
    }

    /**
     * Formats with Locale.US so that decimals always use a dot in the track file, logs and
     * tracking messages, whatever the device language.
     */
    String format(String format, Object... args) {
        return String.format(java.util.Locale.US, format, args);
    }

    /**
     * Writes only to the Bluetooth log file.
     */
    void bt_log(String s) { writeLog(bt_log_writer, s); }

    /**
     * Writes to logcat and to the service log file.
     */
    void log(String s) { Log.v("sTrackService", s); writeLog(log_writer, s); }

    void log_title(String s) {
        Date date = get_current_time();
        SimpleDateFormat ftime = new SimpleDateFormat("HH:mm:ss");
        String time = ftime.format(date);
        log(time + " " + s);
    }

    /**
     * Writes the full stack trace to the log file only, not to logcat.
     */
    void log_exception(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.close();
        writeLog(log_writer, sw.toString());
    }


    /**
     * A null writer, when the log file could not be opened, turns logging into a no-op, and write
     * errors are ignored; the flush after each line keeps the log complete if the process is
     * killed.
     */
    void writeLog(FileWriter writer, String s) {
        if (writer == null) return;
        try {
            writer.write(s, 0, s.length());
            writer.write('\n');
            writer.flush();
        } catch (IOException e) {
        }
    }


    /**
     * Copies src to dst in 1 KB chunks; an IOException is logged and the copy ends.
     */
    public void copy_file(File src, File dst) {
        InputStream in;
        OutputStream out;

        try {
            // create InputStream and OutputStream
            in  = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // copy the bits from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            // close and flush streams
            in.close();
            out.close();

        } catch(IOException e) {
            log("copy_file: " + e.toString());
        }
    }


    /**
     * Releases the player and resets the pending-sound count; a player that has already finished
     * is left as it is.
     */
    void stop_sound() {

        if (mp == null) return;
        if (!mp.isPlaying()) return;

        mp.stop();
        mp.release();
        mp = null;
        sound_playing_count = 0;
    }

    /**
     * Sixteen per-event sound settings from preferences sound_uri0..15, default "silent". The code
     * uses 0 and 1 for sensor connects, 3/4 for GPS found or lost, 5/6 for break end and start, 7
     * lap, 8 heart rate limit, 9 distance, 10 ascent, 11-13 ascent milestones, 14/15 course found
     * or lost.
     */
    String[] sound_uri;

    /**
     * A negative index is ignored, so callers pass -1 for devices that should stay silent.
     */
    void play_sound(int index) {

        if (index < 0) return;

        log("");
        log_title("SOUND: " + sTracksActivity.sound_title[index]);
        play_sound(sound_uri[index]);
    }


	/**
	 * Turns a sound setting into sound: "tts:" text goes to speech, a built-in name plays a
	 * bundled asset, "default" plays the system notification sound, and any other text is parsed
	 * as a URI.
	 */
	void play_sound(String uri) {

	    int maxVolume = am.getStreamMaxVolume(stream_type_media);
        int v = acoustic_signals_volume;
        // Maps the 0..100 setting to a stream level along a square root. Example: setting 85 and a
        // maximum of 15 give sqrt(85)/10*15 = 13.8, truncated to 13; 100 gives the full maximum.
        int volume = (int) (Math.sqrt(v) / 10 * maxVolume);

        if (uri.startsWith("tts:")) log_title("play_sound");
        log("uri = " + uri);
        log("vol = " + volume + " / " + maxVolume);

        // A level of zero, "silent", an empty setting or a phone in silent ringer mode ends the
        // call before any player or volume change.
        if (volume == 0) return;
        if (uri.equals("silent")) return;
        if (uri.equals("")) return;

        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT)  {
            showToast("RingerMode: Silent");
            return;
        }

        // The text after "tts:" is split at its first colon into two utterances: "tts:Total
        // Ascent:300 Meters" speaks "Total Ascent" and then "300 Meters". Without a colon, the
        // second part is empty. A bare "tts" setting has no prefix, so callers that allow it
        // replace it with such text first.
        if (uri.startsWith("tts:") && uri.length() > 4) {

            String text = uri.substring(4);
            int index = text.indexOf(":");

            if (index == -1) {
                speak(text, "", volume);
            } else {
                String text1 = text.substring(0, index);
                String text2 = text.substring(index + 1);
                speak(text1, text2, volume);
            }
            return;
        }

        String mypackage = getPackageName();
        String asset = null;

        // Some bundled sounds are damped; the compound assignment truncates, so beep at level 13
        // plays at 6.
        if (uri.equals("beep")) {
            volume *= 0.5f;
            asset = "beep1000.mp3";
        } else if (uri.equals("ecg")) {
            volume *= 0.7f;
            asset = "ecg3500.mp3";
        } else if (uri.equals("theetone")) {
            volume *= 0.7f;
            asset = "theetone.mp3";
        } else if (uri.equals("soft_bell")) {
            volume *= 0.7f;
            asset = "soft_bell.mp3";
        } else if (uri.equals("jodel")) {
            asset = "jodel.mp3";
        } else if (uri.equals("hawkcall")) {
            asset = "hawkcall.mp3";
        } else if (uri.equals("cowbell")) {
            asset = "cowbell.mp3";
        } else if (uri.equals("arcturus")) {
            asset = "arcturus.ogg";
        }

        Uri sound_uri;

        // A bundled asset is copied to the tmp folder and opened through a FileProvider URI whose
        // authority is the package name, so MediaPlayer reads it as content.
        if (asset != null)  {
            File sound_file = new File(tmp_folder, asset);
            assets.copyFile("audio/" + asset, sound_file);
            sound_uri = FileProvider.getUriForFile(this, mypackage, sound_file);
        } else if (uri.equals("default")) {
            sound_uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        } else {
            sound_uri = Uri.parse(uri);
        }

        // The player is prepared synchronously; on failure a toast names the URI and the method
        // returns before the volume changes.
        mp = new MediaPlayer();
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(this, sound_uri);
            mp.prepare();
        } catch (Exception e) {
            log("MediaPlayer Exception");
            log(e.toString());
            showToast("Cannot play " + uri);
            return;
        }

        // The media volume is raised only after prepare succeeds, and the completion listener
        // below restores it.
        am.setStreamVolume(stream_type_media, volume, 0);

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // restore the media volume when the last sound has finished
                if (--sound_playing_count == 0)
                    am.setStreamVolume(stream_type_media, stream_volume_media, 0);
            }
        });

        // Counted before start so that the completion listener's decrement matches it.
        sound_playing_count++;
        mp.start();
    }


    /**
     * Vibrates for the given number of milliseconds.
     */
    void vibrate(int milliseconds) {

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }



    /**
     * Grey toast with white text and border, shown on the base context.
     */
    public void showToast(String msg) {
        MyToast mt = new MyToast(getBaseContext(), msg);
        mt.setTextColor(Color.WHITE);
        mt.setBackgroundColor(0xff777777);
        mt.setBorderColor(Color.WHITE);
        mt.show();
    }


    /**
     * Marker value for an unknown altitude or distance; always compare a value with it before
     * using it in arithmetic.
     */
    final static double DISTANCE_UNDEFINED = -9999;
    final static int    BT_CONNECT_LIMIT   = 5;


    /**
     * Sets the sea-level reference so that the current pressure reads as source_alt. It is skipped
     * when source_alt is undefined or accuracy is worse than 100 m, and when loc lies within 3 m
     * of the previous calibration point; the "User" command passes no location, so it is never
     * skipped for distance.
     */
    void  baro_calibrate(String calibration_source, double source_alt, Location loc, double dist, float accuracy) {

        double current_alt = baro_altitude();

        log("");
        log_title(format("CALIBRATION %d: %s", calibration_count + 1, calibration_source));
        log(format("current_alt = %.2f", current_alt));

        if ( source_alt == DISTANCE_UNDEFINED) {
            log(format("NO CALIBRATION(%s): alt = undefined", calibration_source));
            return;
        }

        if (accuracy > 100) {
            log(format("NO CALIBRATION(%s): acc = %.0f", calibration_source, accuracy));
            return;
        }

        if (calibration_loc != null && loc != null) {
            if (loc.distanceTo(calibration_loc) < 3) return; // don't calibrate same position repeatedly
        }

        // Correction needed to move the current barometric altitude onto the source altitude.
        double delta = source_alt - current_alt;

        // While recording, a large jump is clamped. Example: current 400 m and source 450 m give
        // delta 50, clamped to 25, so the target becomes 425 m.
        if (num_points > 0 && current_alt != DISTANCE_UNDEFINED ) {       // in case of resume we don't want to use the delta...
            if (Math.abs(delta) > CALIBRATION_DELTA_MAX) {
                log("delta = " + delta);
                log("|delta| > DELTA_MAX (" + CALIBRATION_DELTA_MAX + ")");
                delta = delta > 0 ? CALIBRATION_DELTA_MAX : -CALIBRATION_DELTA_MAX;
                source_alt = current_alt + delta;
            }
        }

        // Inverse barometric formula p0 = p / (1 - h/44330)^5.255. Example: 950 hPa at 500 m gives
        // 950 / 0.94213 ≈ 1008.4 hPa.
        baro_pressure_nn = (float)(baro_pressure / Math.pow(1.0 - source_alt / 44330.0, 5.255));

        calibration_count++;
        if (loc != null) calibration_loc = loc;

        synchronized (this) {
            log("method = " + calibration_source);
            log("gps_count  = " + gps_count);
            log("num_points = " + num_points);
            if (loc == null) {
                log("location  = null");
            } else {
                log(format("lngitude: %.6f ", loc.getLongitude()));
                log(format("latitude: %.6f ", loc.getLatitude()));
            }
            log(format("altitude:  %.1f", source_alt));
            log(format("accuracy:  %.1f", accuracy));
            log(format("distance:  %.1f", dist));
            log(format("pressure:  %.1f", baro_pressure));
            log(format("delta:     %.1f", delta));
            log(format("calibrate: %.1f ---> %.1f", current_alt, source_alt));
        }

        // A toast is shown for each non-GPS calibration, and for a GPS one only on the first
        // accepted location.
        if (! calibration_source.equals("GPS")|| gps_count == 1) {
            showToast(format("%s  %.1f m", calibration_source, baro_altitude()));
        }

        // During a recording, only non-GPS calibrations write a "#calibration" marker, add to
        // calibration_delta and rebuild the ascent from the track file.
        if (num_points > 0 && current_alt != DISTANCE_UNDEFINED ) {       // in case of resume we don't want to use the delta...
            if (! calibration_source.equals("GPS")) {
                write_gps_line(format("#calibration %.1f", delta));
                calibration_delta += delta;
                recompute_ascent();
            }
        }

    }


    /**
     * Barometric altitude in metres, undefined in indoor mode, before the pressure average exists
     * and before the first calibration. Example: 950 hPa against a reference of 1008.4 hPa gives
     * 44330 * (1 - 0.94213^0.19029) ≈ 500 m.
     */
    double baro_altitude() {

        if (indoor_mode) return DISTANCE_UNDEFINED;

        // Pressure is derived from mock altitudes, so the location's own altitude is returned
        // directly.
        if (mock_locations) {
            return current_loc != null ? current_loc.getAltitude() : DISTANCE_UNDEFINED;
        }

        if (baro_pressure == 0) return DISTANCE_UNDEFINED;
        if (calibration_count == 0) return DISTANCE_UNDEFINED;

        // barometric formula, exponent = 1 / 5.255
        return (1.0 - Math.pow(baro_pressure / baro_pressure_nn, 0.19029495718363465)) * 44330.0;
    }


    /**
     * Starts a new recording: it truncates the track file, writes the name, GPS flag and column
     * legend, resets totals, lap and notification limits, and tells the tracking server. Recording
     * of points begins only with a later "start" command, which calls track_start.
     */
    void track_begin(String name) {

        log_title("track_begin");

        track_name_long = name;
        // A name longer than 16 characters keeps its first 16 in track_name.
        if (name.length() > 16) {
            track_name = name.substring(0, 16);
        } else {
            track_name = name;
        }

        lap_num = 0;
        lap_time = get_current_time_millis();
        lap_dist = 0;
        num_points = 0;
        num_sent_points = 0;

        // An open writer from an earlier track is closed before the file is reopened without
        // append, which empties it.
        if (gps_writer != null) {
            try {
                gps_writer.close();
            } catch (IOException e) {
                log("track_begin: " + e.toString());
            }
        }
        gps_writer = null;
        try {
            gps_writer = new FileWriter(current_gps_file);
        } catch (IOException e) {
            log("track_begin: " + e.toString());
        }

        // The first line holds the full name; track_finish and reload_gps read it back from there.
        write_gps_line(track_name_long);
        if (gps_enabled) {
            write_gps_line("gps:enabled");
        } else {
            write_gps_line("gps:disabled");
        }
        write_gps_line("# t lon lat alt acc gps_alt srtm3_alt baro_alt dst spd prs hrt pwr cad tmp");

        // The begin time is taken after the header is written, and total_time measures from it.
        current_time = get_current_time_millis();
        track_begin_time = current_time;

        total_break = 0;
        current_break = 0;

        total_dist = 0;

        last_loc = null;

        // Ascent and notification limits restart from zero and from the first interval step.
        totalAsc.reset();
        total_ascent_limit_index = 0;
        total_ascent_notify_limit = total_ascent_notify_interval;
        total_distance_notify_limit = total_distance_notify_interval;

        send_tracking_cmd("trk_begin " + track_name_long);
    }


    /**
     * Reconnects to an existing recording after a service restart or a UI request: it rebroadcasts
     * the GPS, ANT and Bluetooth device states and reopens the track file for appending. It needs
     * bt_hrt, bt_pwr and bt_cad, which onCreate creates before it calls this.
     */
    void track_resume() {

        log_title("RESUME: " + track_name);
        log("");

        update_device_message("gps", "", gps_available ? "available" : "unavailable", "resume");

        if (ant != null) ant.updateStatus();

        // Only devices that already report a name are announced as available.
        if (! "".equals(bt_hrt.getDeviceName())) {
            update_device_message("bt_hrate", bt_hrt.getDeviceName(), "available", bt_hrt.getDeviceAddress());
        }

        if (! "".equals(bt_pwr.getDeviceName())) {
            update_device_message("bt_power", bt_pwr.getDeviceName(), "available", bt_pwr.getDeviceAddress());
        }

        if (! "".equals(bt_cad.getDeviceName())) {
            update_device_message("bt_cadence", bt_cad.getDeviceName(), "available", bt_cad.getDeviceAddress());
        }

        // Appending keeps every line already recorded; a writer that was open is closed first.
        if (gps_writer != null) {
            try {
                gps_writer.close();
            } catch (IOException e) {
                log("track_resume: " + e.toString());
            }
        }

        // append to existing file
        gps_writer = null;
        try {
            gps_writer =  new FileWriter(current_gps_file, true);
        } catch (IOException e) {
            log("track_resume: " + e.toString());
        }
    }


    /**
     * Begins or continues taking points: it opens the file for appending if needed, ends the
     * stopped period and clears buffers so that stale samples are not mixed in. Without a track
     * file it shows a toast and no points are written.
     */
    void track_start() {

        if (gps_writer == null) {
            if (! current_gps_file.exists()) {
                showToast("GPS FILE NOT EXISTING");
            } else {
                try {
                    gps_writer =  new FileWriter(current_gps_file, true);
                } catch (IOException e) {
                    log("ERROR start: " + e.toString());
                }
            }
        }

        // With stop_time at 0, update_location no longer adds stopped time to total_break.
        stop_time = 0;

        location_buffer.clear();
        srtm3_matrix.clearBuffer();

        // update_location returns early until the next location arrives.
        current_loc = null;

        // reload_gps reads the "#start" and "#stop" markers to rebuild the time spent stopped.
        write_gps_line("#start " + current_time);

        sum_hrate = 0;
        update_notification();
    }


    /**
     * Pauses recording: the "#stop" marker keeps the pause time for reload_gps, and closing the
     * writer makes update_location count each later tick as break while the file exists.
     */
    void track_stop() {

        stop_time = current_time;
        write_gps_line("#stop  " + stop_time);

        if (gps_writer != null) {
            try {
                gps_writer.close();
            } catch (Exception e) {
            }
        }
        gps_writer = null;
        update_notification();
    }


    /**
     * Logs a summary, renames the track file to "<name>.gps" in the gps folder, copies the service
     * log beside it, trims the folder and tells the tracking server. After it returns, the track
     * file no longer exists, so notifications fall back to the no-track view.
     */
    void track_finish() {

        long elapsed_time = total_time();
        long break_time   = break_time();

        // Change in pressure and barometric altitude since the first counted point, for the
        // summary.
        float delta_baro = baro_pressure - baro_pressure_start;
        double delta_alt  = baro_altitude() - baro_alt_start;

        log("");
        log_title(track_name_long);
        log("");
        log("GPS   Count   = " + gps_count);
        log("Point Number  = " + num_points);
        log("Total Time    = " + time_to_hms(elapsed_time));
        log("Break Time    = " + time_to_hms(break_time));
        log("Distance      = " + format("%.1f km", total_dist / 1000));
        log("");
        log(format("Ascent[GPS]  = %.1f m (%.2f)", totalAsc.getAscent(0), GPS_EPS));
        log(format("Ascent[SRTM3]= %.1f m (%.2f)", totalAsc.getAscent(1), SRTM3_EPS));
        log(format("Ascent[BARO] = %.1f m (%.2f)", totalAsc.getAscent(2), BARO_EPS));
        log("");
        log("Calibration Summary");
        log(format("calibration_count = %d", calibration_count));
        log(format("calibration_delta = %.1f m", calibration_delta));
        log(format("baro_diff = %.1f hPa / %.1f m", delta_baro, delta_alt));
        log("");

        if (gps_writer == null) {
            log("track_finsh: gps_writer = null");
        }


        // Without a track file, only the tracking command and the reset below run.
        if (current_gps_file.exists()) {

            // get filename of saved track

            String track_name = "track_save";

            // The saved name is the first line of the file, with "track_save" kept if reading
            // fails.
            try {
                FileReader fileReader = new FileReader(current_gps_file);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                track_name = bufferedReader.readLine();
            } catch (IOException e) {
                log(e.toString());
            }
            track_name = track_name.trim();

            // rename gps file

            File save_file = new File(gps_folder, track_name + ".gps");
            // Renaming removes current_track.gps, so update_notification and the onCreate restart
            // check treat the track as finished.
            current_gps_file.renameTo(save_file);

            // copy log file

            File save_log = new File(gps_folder, track_name + ".log");
            copy_file(log_file, save_log);

            // capped number of saved GPS files to 50

            File[] file_list = gps_folder.listFiles();

            // Sorted by name so that the first entries are the ones to delete.
            Arrays.sort(file_list, new Comparator<File>(){
                @Override public int compare(File f1, File f2) {
                    String s1 = f1.getName();
                    String s2 = f2.getName();
                    return s1.compareTo(s2);
                }
            });

            int maxListSize = 50;
            // The listing counts both .gps and .log files. Example: 53 files give count 3, so the
            // first three names are candidates for deletion.
            int count = file_list.length - maxListSize;
            for (int i = 0; i<count; i++) {
                String name = file_list[i].getName();
                // Names starting with current_track are skipped but still count toward the excess,
                // so fewer files than count may be deleted.
                if (! name.startsWith("current_track")) {
                    file_list[i].delete();
                }
            }
        }

        // Sent before the names are cleared, although the command itself does not include them.
        send_tracking_cmd("trk_finish");

        track_name_long = "";
        track_name = "";

        gps_writer = null;  // prevent writing after track finish

        update_wearable();
    }


    /**
     * Drops lines while nothing is recording; each line is flushed so that reload_gps can replay
     * the file after the process dies.
     */
    void write_gps_line(String line) {

        if (gps_writer == null) return;

        try {
            gps_writer.write(line, 0, line.length());
            gps_writer.write('\n');
            gps_writer.flush();
        } catch (IOException e) {
            log("write_gps_line: " + e.toString());
        }
    }


    /**
     * Writes one trackpoint line whose fields follow the column legend written by track_begin.
     */
    void write_data(long t, double lon, double lat,
                    double alt, float acc,
                    double gps_alt, double srtm3_alt, double baro_alt,
                    double dst, float spd, float prs,
                    int hrt, int pwr, float cad, float tmp) {

        try {
            // Time in ms, six-decimal coordinates, altitudes with one decimal, distance and speed
            // with two, then pressure, heart rate, power, cadence and temperature.
            String line = format("%d %.6f %.6f %.1f %.1f %.1f %.1f %.1f %.2f %.2f %.1f %d %d %.1f %.1f",
                    t, lon, lat, alt, acc, gps_alt, srtm3_alt, baro_alt, dst, spd, prs, hrt, pwr, cad, tmp);
            write_gps_line(line);
        } catch (Exception e) {
            log("write_data: " + e.toString());
        }
    }


    /**
     * tracking_name always follows user_name; an empty name turns off all tracking sends.
     */
    String tracking_name = "";
    /**
     * Sound level 0..100, capped at 100 where it is set; 0 silences sounds and also skips every
     * heart-rate, ascent and distance notice in update_location.
     */
    int acoustic_signals_volume = 85;
    /**
     * Connections per ANT sensor type since the last reset; only the first connect of the
     * heart-rate and power sensors plays a sound.
     */
    int ant_hrate_connect_count = 0;
    int ant_power_connect_count = 0;
    int ant_cadence_connect_count = 0;
    int ant_temp_connect_count = 0;

    /**
     * Time of the last data per ANT sensor, 0 until data arrives after a (re)start;
     * check_ant_timeout watches only sensors whose time is non-zero.
     */
    long hrate_last_update_time = 0;
    long power_last_update_time = 0;
    long cadence_last_update_time = 0;
    long temp_last_update_time = 0;

    /**
     * The alarm has hysteresis: reaching hrate_limit plays sound 8 once and raises the limit to
     * 1000; it is rearmed only at user limit minus 10. Example: with limit 170, a reading of 172
     * alarms, then nothing sounds again until the rate falls to 160 or below.
     */
    int user_hrate_limit = 180;
    int hrate_limit_low = user_hrate_limit - 10;
    int hrate_limit = user_hrate_limit;
    /**
     * Highest heart rate seen since the service started, -1 before any reading.
     */
    int hrate_max = -1;

    /**
     * Live tracking needs this flag, a non-empty tracking name and a network connection.
     */
    boolean live_tracking = false;
    String user_name = "";

    /**
     * Last position and time actually handed to send_tracking_data, used for the 30 m / 5 s rate
     * limit.
     */
    Location last_tracking_loc;
    long last_tracking_t;

    /**
     * Sends "<name> <version> <cmd>" to the tracking server on a worker thread and returns at
     * once; nothing is sent without a network, live tracking or a name.
     */
    void send_tracking_cmd(String cmd) {

        if (! network_connected) return;
        if (! live_tracking) return;
        if (tracking_name.equals("")) return;

        synchronized (this) {
            log_title("tracking: " + cmd);
        }

        // Cleared before the thread starts, so points are held back until this command has been
        // acknowledged.
        connected = false;

        MyThread thread = new MyThread() { public void run() {

            LedaSocket ls = new LedaSocket();
            int t1 = 5000;
            ls.setTimeout(t1);

            // A failed connect leaves connected false, so the next send_tracking_data call sends
            // trk_begin again.
            if (!ls.connect(server_host, tracking_port)) return;
            String command = format("%s %.2f %s", tracking_name, client_version, cmd);
            ls.sendString(command);

            String answer = ls.receiveString();
            // Both "ok" and an empty answer count as success.
            if (! answer.equals("ok") && ! answer.equals("")) {
                log("send_tracking_cmd: " + answer);
                ls.disconnect();
                return;
            }

            ls.disconnect();
            connected = true;
        }};

        thread.start();
    }


	/**
	 * Queues one point for the tracking server and returns whether it was sent; it does not check
	 * live_tracking, which its callers do. Until the server has acknowledged a command, the point
	 * is dropped and trk_begin is sent instead.
	 */
	boolean send_tracking_data(String color, long time, double lon, double lat,
			double alt, float acc, float spd, double dst, double asc, int hrt) {

        if (! network_connected) return false;
        if (tracking_name.equals("")) return false;

        if (! connected) {
            send_tracking_cmd("trk_begin " + track_name_long);
            return false;
        }

        // The server receives whole seconds.
        long tt = time / 1000;

        final String data = format("%s %s %s %d %.6f %.6f %.1f %.2f %.2f %.1f %.1f %d %.1f",
                tracking_name, client_version, color, tt, lon, lat, alt, acc, spd, dst, asc, hrt,
                current_temperature);

        MyThread thread = new MyThread() { public void run() {

            LedaSocket ls = new LedaSocket();
            int t1 = 5000;
            ls.setTimeout(t1);
            if (!ls.connect(server_host, tracking_port)) return;

            ls.sendString(data);

            String answer = ls.receiveString();
            if (! answer.equals("ok") && ! answer.equals("")) {
                log("send_tracking_data: " + answer);
            }
            ls.disconnect();
        }};

        thread.start();

        return true;
    }


    /**
     * Chooses the altitude and sends a point at most every 30 m or 5 s, and always for the first
     * point.
     */
    void send_tracking_location(String color, long time, Location loc,
        double gps_alt, double srtm3_alt, double baro_alt, float spd,
        double dst, double asc, int hrt) {

        double lon = loc.getLongitude();
        double lat = loc.getLatitude();
        float  acc = loc.getAccuracy();
        // The barometer wins when enabled and defined; otherwise SRTM3 when enabled and defined;
        // otherwise GPS.
        double alt = srtm3_alt;         // default use srtm3 as altitude

        if (!use_srtm3_altitude || srtm3_alt == DISTANCE_UNDEFINED) {
            alt = gps_alt;
        }

        if (use_barometer_altitude && baro_alt != DISTANCE_UNDEFINED) alt = baro_alt;

        // With no defined altitude, nothing is sent and the rate-limit state stays unchanged.
        if (alt == DISTANCE_UNDEFINED) return;

        // compute distance and time to last tracking location

        double delta_dist = 0; // default distance
        double delta_time = 0; // default time in ms

        // Both deltas stay 0 for the first point, which is sent through the null check alone.
        if (last_tracking_loc != null) {
            delta_dist = loc.distanceTo(last_tracking_loc);
            delta_time = time - last_tracking_t;
        }

        // send location if first or every 30 m or every 5 sec

        if (last_tracking_loc == null ||
                delta_dist >= 30 || delta_time >= 5000) {

            // The send result is not checked, so a point dropped while reconnecting still resets
            // the 30 m / 5 s clock.
            send_tracking_data(color, time, lon, lat, alt, acc, spd,
                    dst, asc, hrt);
            last_tracking_loc = loc;
            last_tracking_t = time;
        }
    }


    /**
     * @param time time in ms
     * @return time in the format hh:mm:ss
     */
    String time_to_hms(long time) {

        // Example: 3725000 ms is 3725 s, which splits into 1 h, 2 min and 5 s, giving "01:02:05";
        // fractions of a second are cut off.
        int t = (int) (time / 1000);
        int h = t / 3600;
        int m = (t - h * 3600) / 60;
        int s = (t - h * 3600 - m * 60);
        String string = format("%02d:%02d:%02d", h, m, s);
        return string;
    }

    /**
     * Like time_to_hms, but the hour is left out when it is zero: 125000 ms gives "02:05", and
     * 3725000 ms gives "1:02:05".
     */
    String time_to_ms(long time) {

        int t = (int)(time / 1000);
        int h = t / 3600;
        int m = (t - h * 3600) / 60;
        int s = (t - h * 3600 - m * 60);
        String hms;
        // Hours are printed only when the time reaches one hour.
        if (h == 0) {
            hms = format("%02d:%02d", m, s);
        } else {
            hms = format("%d:%02d:%02d", h, m, s);
        }
        return hms;
    }

    /**
     * The running pause counts only once it reaches break_limit, the same rule total_time uses, so
     * the two add up to the elapsed time whenever total_time is not clamped.
     */
    long break_time() {
        return total_break + (current_break >= break_limit ? current_break : 0);
    }


    /**
     * Builds a JSON summary of the running track with state, times, distance, altitude, ascent,
     * speeds, heart rate, power and, once a course point is matched, course progress. Each call
     * also adds current_hrate to sum_hrate.
     */
    void update_wearable() {

        long elapsed_time = total_time();
        long break_time = break_time();
        // Average speed in m/s: metres times 1000 divided by moving milliseconds, or 0 before any
        // moving time.
        double avg_speed = elapsed_time > 0 ? 1000 * total_dist / elapsed_time : 0;
        double ascent = totalAscent();

        SimpleDateFormat fdatetime = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        String datetime = fdatetime.format(track_begin_time);

        // "stopped" when not recording, "break" once the pause exceeds break_limit, and "moving"
        // otherwise.
        final String state =  gps_writer == null ? "stopped" :
                (current_break > break_limit) ? "break" : "moving";

        sum_hrate += current_hrate;
        double avg_hrate = elapsed_time > 0 ? sum_hrate/elapsed_time : 0;

        double altitude = baro_altitude();
        if (altitude == DISTANCE_UNDEFINED) altitude = 0.0;

        JSONObject obj = new JSONObject();
        try {
            obj.put("state", state);
            obj.put("name", datetime);
            obj.put("time", elapsed_time);
            obj.put("brk", break_time);
            obj.put("dst",  total_dist);
            obj.put("alt", altitude);
            obj.put("asc",  ascent);
            obj.put("spd",  current_speed);
            obj.put("avg_spd", avg_speed);
            obj.put("hrt", current_hrate);
            obj.put("avg_hrt", avg_hrate);
            obj.put("max_hrt", hrate_max);
            obj.put("pwr", current_power);
            // Course fields are added only after update_location has matched a course point.
            if (course != null && course_current_p != -1) {
                double course_dst = course.getDistance(course_current_p);
                double course_asc = course.getAscent(course_current_p);
                obj.put("crs_index", course_current_p);
                obj.put("crs_lon", course_current_loc.getLongitude());
                obj.put("crs_lat", course_current_loc.getLatitude());
                obj.put("crs_dst", course_dst);
                obj.put("crs_asc", course_asc);
                obj.put("crs_closest_dst", course_current_dst);
                obj.put("crs_on_track", course_on_track);
            }
        } catch (Exception e ) {
        }
    }


    /**
     * Redraws the ongoing notification with a custom layout of a title and two text lines; tapping
     * it opens sTracksActivity. The GPS state shows as an accent colour on API 24+ or as an icon
     * in the older layout, and any failure to post is shown and logged instead of thrown.
     */
    void notify(String title, String line1, String line2) {

        Context context = getBaseContext();

        // In night mode, texts get a leading space and light grey colour; otherwise they are dark
        // blue.
        boolean dm = (context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        int textColor = Color.rgb(0x00, 0x00, 0x80);

        if (dm) {
            title = " " + title;
            line1 = " " + line1;
            line2 = " " + line2;
            textColor = Color.LTGRAY;
        }

        String name = getPackageName();

        // Create PendingIntent

        Intent intent = new Intent(this, sTracksActivity.class);
        intent.setAction(Intent.ACTION_MAIN);

        // FLAG_IMMUTABLE makes the intent usable on newer Android versions, and
        // FLAG_UPDATE_CURRENT reuses a single pending intent.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        // Increase ascent text size if arrow is present

        Spannable word = new SpannableString(line2);
        // track_notify puts an up arrow in front of "m" for the ascent, and only that arrow is
        // enlarged 1.3 times.
        int index = line2.indexOf("\u2191");
        if (index != -1) {
            word.setSpan(new RelativeSizeSpan(1.3f), index, index+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Built Remote View

        RemoteViews remoteView = null;

        // API 24 and later use the decorated custom view style with a green or red accent for the
        // GPS state.
        if (Build.VERSION.SDK_INT >= 24) { // N: Nougat

            remoteView = new RemoteViews(name, R.layout.notification);
            notificationBuilder.setStyle(new Notification.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteView);

            if (gps_available) {
                notificationBuilder.setColor(0xff00aa00); // green
            } else {
                notificationBuilder.setColor(0xffaa0000); // red
            }

        } else {

            // Older versions use the notification_old layout, with a GPS bitmap and a crankset
            // image chosen by the package name suffix.
            remoteView = new RemoteViews(name, R.layout.notification_old);

            // Set GPS Icon

            if (gps_available) {
                remoteView.setImageViewBitmap(R.id.notification_icon_right, gps_icon_on);
            } else {
                remoteView.setImageViewBitmap(R.id.notification_icon_right, gps_icon_off);
            }

            int icon_notrack = R.drawable.crankset512a_transparent;
            if (name.endsWith("devel")) icon_notrack = R.drawable.crankset512a_yellow;

            int cs_icon = icon_notrack;
            if (name.endsWith("full"))  cs_icon = R.drawable.crankset512a_green;

            remoteView.setImageViewResource(R.id.notification_image, cs_icon);

            notificationBuilder.setContent(remoteView);
        }

        // Clicks go to the notification_main view of whichever layout was chosen.
        remoteView.setOnClickPendingIntent(R.id.notification_main, pi);

        remoteView.setTextViewText(R.id.notification_title, title);
        remoteView.setTextColor(R.id.notification_title, textColor);

        remoteView.setTextViewText(R.id.notification_text1, line1);
        remoteView.setTextColor(R.id.notification_text1, textColor);

        remoteView.setTextViewText(R.id.notification_text2, word);
        remoteView.setTextColor(R.id.notification_text2, textColor);

        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setShowWhen(false);

        // Display Notification

        try {
            // Reposts under the id used by startForeground, which replaces the foreground
            // notification instead of adding another.
            notificationManager.notify(NOTIFICATION_ID1, notificationBuilder.build());
        } catch (Exception e) {
            showToast(e.toString());
            log("");
            log_title("EXCEPTION");
            log_exception(e);
            log("");
        }
    }


    /**
     * Shows a plain message, used for ascent and distance milestones, on the shared builder and
     * the foreground notification id; the next timer tick's notify call redraws the custom view.
     */
    void notifyText(String text) {

        log("");
        log_title("NOTIFY TEXT");
        log_title("text = " + text);

        notificationBuilder.setContentTitle("sTracks");
        notificationBuilder.setContentText(text);

        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setShowWhen(false);

        notificationManager.notify(NOTIFICATION_ID1, notificationBuilder.build());
    }


    /**
     * Posts a separate high-importance message under NOTIFICATION_ID2; below API 26 it returns
     * without showing anything.
     */
    void notifyPopup(String title, String message) {

        if (Build.VERSION.SDK_INT < 26) return;  // only works for android 8.0 or higher

        // Create Notification Builder

        Notification.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= 26) { // O: Oreo/Android 8.0
            mBuilder = new Notification.Builder(this, CHANNEL2_ID);
        } else {
            mBuilder = new Notification.Builder(this);
        }

        mBuilder.setSmallIcon(R.drawable.bike32a);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setColor(0xffa00000); // red

        // Big-text style shows the whole message instead of one truncated line.
        mBuilder.setStyle(new Notification.BigTextStyle()
            .bigText(message));

        // A fixed id means each popup replaces the previous one.
        notificationManager.notify(NOTIFICATION_ID2, mBuilder.build());
    }

    void track_notify() {

        long elapsed_time = total_time();
        long break_time = break_time();
        // Average speed in km/h as 3600 times metres over moving milliseconds. Example: 12500 m in
        // 2700000 ms gives 16.7 km/h.
        double avg_speed = elapsed_time > 0 ? 3600 * total_dist / elapsed_time : 0;

        double ascent = totalAscent();

        SimpleDateFormat fdatetime = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        String datetime = fdatetime.format(track_begin_time);

        String line1 = "";
        // Example: "00:45:00 / 03:10" for 45 minutes moving and 3 min 10 s of breaks.
        line1 += time_to_hms(elapsed_time) + " / " +
                 time_to_ms(break_time);

        String line2 = "";
        // Below 1 km in whole metres, below 10 km with two decimals, above that with one, so 12500
        // m shows as "12.5 km".
        if (total_dist < 1000) {
            line2 += format("%.0f m ", total_dist);
        } else if (total_dist < 10000) {
            line2 += format("%.2f km", total_dist / 1000);
        } else {
            line2 += format("%.1f km", total_dist / 1000);
        }
        // The up arrow here is what notify enlarges.
        line2 += format("    %4.0f\u2191m", ascent);
        line2 += format("     %4.1f km/h", avg_speed);

        notify(datetime, line1, line2);
    }


	/**
	 * Fills the notification when no track exists: a missing location permission comes first, then
	 * the GPS state when no user is logged in, otherwise the server host and user name.
	 */
	void notrack_notify() {

        String title = "sTracks";
        String line1 = "";

        if (! location_permission) {
            line1 = "LOCATION: NO PERMISSION";
        } else if (user_name.equals("")) {
            line1 = gps_available ? string_gps_available : string_gps_waiting;
        } else {
            title = server_host;
            line1 = user_name;
        }

        notify(title, line1, "");
	}


    /**
     * The existence of the track file decides between the track view and the idle view; only the
     * track view also refreshes the wearable summary.
     */
    void update_notification() {

        if (! current_gps_file.exists()) {
            notrack_notify();
        } else {
            track_notify();
            update_wearable();
        }
    }


    /**
     * Per-tick core, called once a second by the timer. It derives altitudes, heading, barometer
     * calibration and course position from current_loc, and broadcasts them in UPDATE_TRACKPOINT.
     * While recording it also counts distance, breaks and ascent, writes a trackpoint, sends live
     * tracking and plays milestone sounds. Several early returns skip the later steps.
     */
    public void update_location() {

        // In indoor mode each tick adds the fixed speed times one second to the wheel distance; at
        // 5 m/s that is 5 m per tick, which also synthesizes current_loc.
        if (indoor_mode && indoor_fixed_speed > 0) {
            float d = current_wheel_dist + indoor_fixed_speed;
            update_wheel_distance(d, indoor_fixed_speed);
        }

        // Nothing happens until a location exists; track_start clears it to wait for a fresh one.
        if (current_loc == null) return;

        // current_time advances only on ticks that pass this point, and total_time and break
        // accounting use it.
        current_time = get_current_time_millis();

        // This intent collects every value of the tick and is sent once, further down.
        Intent intent = new Intent(UPDATE_TRACKPOINT);
        intent.putExtra("time", current_time);

        // SRTM3 Update

        srtm3_matrix.set_auto_download(network_connected);

        // For up to ten ticks with SRTM3 enabled, the whole update waits for terrain data, with no
        // broadcast and no recording; after success, or after the tenth failed try, the count
        // stays at 10 and this check is skipped.
        if (use_srtm3_altitude && current_loc != null) {

            if (++srtm3_update_count <= 10) {
                double a = srtm3_matrix.getAltitude(current_loc);
                if (a == DISTANCE_UNDEFINED) {
                    if (srtm3_update_count == 10) {
                        log("");
                        log_title(format("SRTM3: timeout (%d)", srtm3_update_count));
                    }
                    return;  // return until altitude available
                }
                log("");
                log_title(format("SRTM3: ok (%d)", srtm3_update_count));
                srtm3_update_count = 10;
            }
        }

        // Compute Altitude

        double longitude = 0;
        double latitude = 0;
        double altitude = 0;
        float speed = 0;
        float accuracy = -1;
        double gps_alt = DISTANCE_UNDEFINED;
        double srtm3_alt = DISTANCE_UNDEFINED;

        if (current_loc != null) {

            longitude = current_loc.getLongitude();
            latitude  = current_loc.getLatitude();
            altitude  = current_loc.getAltitude();
            speed = current_loc.getSpeed();

            // Accuracy -1 stays in place when there is no location; later steps treat non-positive
            // accuracy as invalid.
            accuracy = current_loc.getAccuracy();
            if (Build.VERSION.SDK_INT >= 26) {     // Android Oreo/8.0
                double vertical_accuracy = current_loc.getVerticalAccuracyMeters();
            }

            // Calibrate barometer if new waypoint is near

            if (current_loc != last_known_loc) {        // avoid creating WP recursion
                // The search runs only until a waypoint is found or five tries are used, and only
                // when accuracy is better than the waypoint radius.
                if (wp_loc == null && wp_find_count < 5) {
                    if (accuracy < wp_calibration_dist) {
                        find_waypoint(current_loc, wp_calibration_dist);
                    }
                }
            }

            // Compute calibration and separator distances

            double home_dist = home_loc != null ? home_loc.distanceTo(current_loc) : DISTANCE_UNDEFINED;
            // Both distances stay undefined when no home or waypoint is known.
            double wp_dist   = wp_loc   != null ? wp_loc.distanceTo(current_loc)  : DISTANCE_UNDEFINED;

            // Compute Heading

            if (last_loc != null && current_loc != last_loc) {

                // Difference between the bearing from the last counted point and the current
                // heading.
                float b = last_loc.bearingTo(current_loc) - current_heading;

                // Normalizes to -180..180 so the heading turns the short way. Example: heading 350
                // and bearing 20 give -330, corrected to 30.
                if (b >  180) b -= 360;
                if (b < -180) b += 360;

                // Changes of 15 degrees or less are ignored, and larger ones are applied half at a
                // time to damp jitter; in the example, 350 + 15 = 365.
                if (Math.abs(b) > 15) {
                    current_heading += b / 2;
                }

                // Wraps back into 0..360, so 365 becomes 5.
                if (current_heading < 0) {
                    current_heading += 360;
                } else if (current_heading > 360) {
                    current_heading -= 360;
                }
            }

            // Speed comes from the location itself; the broadcast's "speed" and "spd" both hold
            // it.
            current_speed = current_loc.getSpeed();

            // SRTM3 Altitude

            double srtm3_dist = DISTANCE_UNDEFINED;   // distance to srtm3 location

            // The terrain altitude, distance to the nearest grid point and that point are computed
            // only when SRTM3 is enabled and otherwise stay undefined.
            if (use_srtm3_altitude) {
                srtm3_alt = srtm3_matrix.updateAltitude(current_loc);
                srtm3_dist = srtm3Matrix.getDistance(current_loc);
                srtm3_closest = srtm3Matrix.closestPoint(current_loc);
            }

            // Altitude Buffer

            if (current_loc == last_known_loc) {
                // The seed location's altitude is used as it is; feeding it to the buffer would
                // mix a cached value into the smoothing.
                gps_alt = altitude;
            } else {
                // Real locations go through the buffer, and gps_alt is its smoothed altitude.
                location_buffer.add(current_loc);
                gps_alt = location_buffer.getCurrentAltitude();
            }

            // Baro Altitude

            if (gps_count > 0 && use_barometer_altitude && baro_pressure > 0) {
                // Calibration order: a nearby waypoint not yet used, then SRTM3 on a real
                // location, then a single GPS calibration if nothing has calibrated yet. The
                // reference test on calibration_loc stops the same waypoint from calibrating on
                // every tick.
                if (wp_loc != null && calibration_loc != wp_loc && wp_dist < wp_calibration_dist) {
                    baro_calibrate(wp_name, wp_loc.getAltitude(), wp_loc, wp_dist, accuracy);
                } else if (srtm3_alt != DISTANCE_UNDEFINED && current_loc != last_known_loc) {
                    // The first SRTM3 calibration uses the current location; later ones need a
                    // grid point within srtm3_calibration_dist and use that point's location, so
                    // baro_calibrate's 3 m check compares grid points.
                    if (calibration_loc == null) {
                        baro_calibrate("SRTM3", srtm3_alt, current_loc, 0, accuracy);
                    } else if (srtm3_dist < srtm3_calibration_dist) {
                        baro_calibrate("SRTM3", srtm3_alt, srtm3_closest, srtm3_dist, accuracy);
                    }
                } else if (calibration_count == 0) {
                    // GPS altitude is the last resort, used only while calibration_count is 0.
                    baro_calibrate("GPS", gps_alt, null, 0, accuracy);
                }
            }

            // Course Dist Update

            if (course != null && ! indoor_mode) {

                long t1 = System.currentTimeMillis();
                // Searches onward from the last matched course point, within the found distance,
                // and then takes the closest location on the course near that point.
                int  p = course.find_next_point(current_loc, course_current_p, -1, COURSE_FOUND_DIST);
                Location closest_loc = course.find_closest_loc(current_loc, p);
                double dst = current_loc.distanceTo(closest_loc);

                course_current_loc = closest_loc;
                course_current_p   = p;
                course_current_dst = dst;

                // Each tick 50 m or more away adds one to the lost count, and only the first four
                // are logged; between 20 m and 50 m the count stays unchanged.
                if (dst >= COURSE_LOST_DIST) {
                    if (++course_lost_count <= 4)
                        log_title(format("Off Course %d  p = %d  d = %.1f", course_lost_count, p, dst));
                }

                // Coming within 20 m resets the count, which also triggers the "found" branch
                // below when the rider was off course.
                if (dst <= COURSE_FOUND_DIST && course_lost_count > 0) {
                    log_title(format("On Course %d  p = %d  d = %.1f", course_lost_count, p, dst));
                    course_lost_count = 0;
                }

                // Notify on/off course

                if (course_on_track) {

                    // Off course after five counted ticks at 50 m or more; this happens once,
                    // because course_on_track turns false.
                    if (course_lost_count >= COURSE_LOST_LIMIT) {
                        log(format("COURSE LOST  %.2f km", total_dist / 1000)) ;
                        course_on_track = false;
                        String uri = sound_uri[15];
                        // A plain "tts" setting is replaced with a spoken warning in German or
                        // English.
                        if (uri.equals("tts")) {
                            if (lang.equals("Deutsch")) {
                                uri = format("tts:Warnung:Abweichung vom Kurs");
                            } else {
                                uri = format("tts:Warning:Course lost");
                            }
                        }
                        play_sound(uri);
                    }

                } else {

                    // Back on course as soon as the lost count returns to zero, with the same tts
                    // replacement.
                    if (course_lost_count == 0) {
                        log(format("COURSE FOUND  %.2f km ", total_dist / 1000)) ;
                        course_on_track = true;
                        String uri = sound_uri[14];
                        if (uri.equals("tts")) {
                            if (lang.equals("Deutsch")) {
                                uri = format("tts:Hinweis:Kurs gefunden");
                            } else {
                                uri = format("tts:Notice:Course found");
                            }
                        }
                        play_sound(uri);
                    }
                }
            }

            // Location SendBroadcast

            intent.putExtra("lon", longitude);
            intent.putExtra("lat", latitude);
            intent.putExtra("alt", altitude);
            intent.putExtra("dst", total_dist);
            intent.putExtra("spd", speed);

            intent.putExtra("acc", accuracy);

            // Course progress goes into the broadcast only while recording and after a point has
            // been matched.
            if (gps_writer != null) {
                if (course_current_p != -1) {
                    double course_dst = course.getDistance(course_current_p);
                    double course_asc = course.getAscent(course_current_p);
                    intent.putExtra("crs_index", course_current_p);
                    intent.putExtra("crs_lon", course_current_loc.getLongitude());
                    intent.putExtra("crs_lat", course_current_loc.getLatitude());
                    intent.putExtra("crs_dst", course_dst);
                    intent.putExtra("crs_asc", course_asc);
                    intent.putExtra("crs_closest_dst", course_current_dst);
                    intent.putExtra("crs_on_track", course_on_track);
                }
            }

            intent.putExtra("gps_alt", gps_alt);
            intent.putExtra("srtm3_alt", srtm3_alt);
            intent.putExtra("srtm3_dist", srtm3_dist);
            intent.putExtra("home_dist", home_dist);

            // Speed

            intent.putExtra("speed", current_speed);
            intent.putExtra("heading", current_heading);
        }

        // Barometer values are broadcast on every tick, defined or not.
        double baro_alt = baro_altitude();

        intent.putExtra("baro_alt", baro_alt);
        intent.putExtra("prs", baro_pressure);
        intent.putExtra("prsnn", baro_pressure_nn);
        intent.putExtra("cali", calibration_count);

        // ANT

        if (current_hrate > 0) intent.putExtra("hrt", current_hrate);
        // Sensor extras are added only when positive (temperature when non-zero), so receivers can
        // tell a missing sensor from a zero reading.
        if (current_power > 0) intent.putExtra("pwr", current_power);
        if (current_torque > 0) intent.putExtra("trq", current_torque);
        if (current_cadence > 0) intent.putExtra("cad", current_cadence);
        if (current_temperature != 0) intent.putExtra("temp", current_temperature);

        if (current_wheel_speed > 0) intent.putExtra("wheel_spd", current_wheel_speed);
        if (current_wheel_dist > 0) intent.putExtra("wheel_dst", current_wheel_dist);

        // Compute New Lap

        long lap_time_limit = lap_auto_time * 60000;
        // Example: lap_auto_time 60 gives 3600000 ms and lap_auto_dist 10 gives 10000 m.
        int lap_dist_limit  = lap_auto_dist * 1000;

        // The && pairs bind tighter than ||, so each mode checks only its own limit; the counter
        // advances even when nothing is recording.
        if (lap_auto_mode == 1 && current_time > (lap_time + lap_time_limit)
                || lap_auto_mode == 2 && total_dist > (lap_dist + lap_dist_limit)) {

            lap_num++;
            lap_time = current_time;
            lap_dist = total_dist;

            // Only a recording track gets the lap sound and the "#lap" marker.
            if (gps_writer != null) {
                play_sound(7);
                write_gps_line("#lap");
            }
            intent.putExtra("lap", lap_num);

        }

        // Every tick that gets this far broadcasts, whether or not a track is recording.
        sendBroadcast(intent);

        // Return when not tracking

        if (gps_writer == null) {

            // A paused track, with the file present and the writer closed, adds each tick's
            // stopped time to total_break: a tick 1000 ms after stop_time adds 1000 and moves
            // stop_time forward.
            if (current_gps_file.exists()) {

                // Stopped time is counted only after the recording has had a first point, which
                // sets last_loc.
                if (last_loc != null && stop_time > 0) {
                    total_break += current_time - stop_time;
                    stop_time = current_time;
                }

                update_notification();

            } else {

                // Without any track, live tracking still sends idle "point" messages with zero
                // speed, distance and ascent.
                if (live_tracking && current_loc != null) {
                    send_tracking_location("point", current_time, current_loc,
                        gps_alt, srtm3_alt, baro_alt, 0, 0, 0, current_hrate);
                }
            }

            // Nothing below runs unless gps_writer is open.
            return;
        }

        // Compute distance and ascent

        if (last_loc == null) {
            // The first point of a recording only sets the reference values and the distance
            // anchor.
            baro_pressure_start = baro_pressure;
            baro_alt_start = baro_altitude();
            last_loc = current_loc;
        } else {

            // Time since the last counted point; location times are wall-clock values set by the
            // listener, so this subtraction is meaningful.
            long delta_t = current_time - last_loc.getTime();
            double delta_d = current_loc.distanceTo(last_loc);
            // Movement threshold is the larger of accuracy and point_mindist. Example: accuracy 8
            // m and point_mindist 5 m give 8 m.
            double dmin = accuracy < point_mindist ? point_mindist : accuracy;
            if (delta_d < dmin) {
                // The break sound plays once, on the first tick where the pause reaches
                // break_limit.
                if (current_break < break_limit && delta_t >= break_limit)
                    play_sound(6);
                current_break = delta_t;
            } else {

                // A real step adds distance and feeds all three ascent channels with the
                // cumulative distance; the barometer channel is fed only when the device has a
                // sensor.
                total_dist += delta_d * 0.996;

                totalAsc.update(0, altitude, total_dist, accuracy);
                totalAsc.update(1, srtm3_alt, total_dist, accuracy);
                if (barometer != null)
                    totalAsc.update(2, baro_alt, total_dist, accuracy);

                // A pause that reached break_limit is added to total_break with the end sound when
                // movement resumes; shorter pauses count as moving time.
                if (current_break >= break_limit) {
                    play_sound(5);
                    total_break += delta_t;
                }

                current_break = 0;
                last_loc = current_loc;
            }
        }

        // Write GPS file

        write_data(current_time, longitude, latitude, altitude, accuracy,
            gps_alt, srtm3_alt, baro_alt, total_dist, speed, baro_pressure,
            current_hrate, current_power, current_cadence, current_temperature);

        // Counts every tick while recording, including stationary ones, since a line is written
        // each tick.
        num_points++;

        // Read after this tick's ascent update, so the milestones below see the newest value.
        double total_ascent = totalAscent();

        // Send track to Tracking Server

        if (live_tracking) {
            // Live tracking gets only locations with a positive accuracy.
            if (accuracy > 0) {  // send only valid locations
                send_tracking_location("trkpoint", current_time, current_loc,
                    gps_alt, srtm3_alt, baro_alt, speed,
                    total_dist, total_ascent, current_hrate);
            }
        }

        // Skip all if sound disabled

        if (acoustic_signals_volume == 0) return;

        // Heart Rate Notify

        if (current_hrate >= hrate_limit) {
            // Raising the limit prevents a repeat alarm while the rate stays high.
            hrate_limit = 1000;
            play_sound(8);
        }

        // Rearms the alarm once the rate has dropped 10 bpm below the user limit.
        if (current_hrate <= hrate_limit_low) {
            hrate_limit = user_hrate_limit;
        }

        // Notify total ascent and distance

        boolean asc_limit = total_ascent >= total_ascent_notify_limit;

        // Each of the three milestones fires once, because the index moves on at once; the fourth
        // entry makes any further check fail for realistic ascents.
        if (total_ascent >= total_ascent_limit[total_ascent_limit_index]) {
            synchronized (this) {
                log_title("Total Ascent Limit");
                log("ascent = " + total_ascent);
                log("index = " + total_ascent_limit_index);
                log("");
            }
            int index = total_ascent_limit_index; // copy in order to use in thread
            // Moved on before the thread starts, so the next tick cannot start a second thread for
            // the same milestone.
            total_ascent_limit_index++;
            new MyThread() { public void run() {
                // Waits 4 s when the regular ascent message plays on the same tick, so the two
                // sounds do not overlap.
                if (asc_limit) sleep(4000);
                if (index == 0) play_sound(11);
                if (index == 1) play_sound(12);
                if (index == 2) play_sound(13);
            }}.start();
        }

        // Regular ascent message with sound 10, whose "tts" setting becomes a spoken value, plus a
        // text notification.
        if (asc_limit) {

            String uri = sound_uri[10];

            if (uri.equals("tts")) {
                if (lang.equals("Deutsch")) {
                    uri = format("tts:Aufstieg:%d Meter", total_ascent_notify_limit);
                } else {
                    uri = format("tts:Total Ascent:%d Meters", total_ascent_notify_limit);
                }
            }

            play_sound(uri);
            if (lang.equals("Deutsch")) {
                notifyText(format("Aufstieg  %.0f m", total_ascent));
            } else {
                notifyText(format("Ascent  %.0f m", total_ascent));
            }
            // Skips every step already passed, so a big jump is announced once. Example: interval
            // 100, limit 300 and ascent 412 move the limit to 500.
            while (total_ascent >= total_ascent_notify_limit) {
                total_ascent_notify_limit += total_ascent_notify_interval;
            }
        }

        // Distance limits are kept in kilometres and compared in metres.
        if (total_dist >= total_distance_notify_limit * 1000) {

            String uri = sound_uri[9];

            if (uri.equals("tts")) {
                if (lang.equals("Deutsch")) {
                    uri = format("tts:Distanz:%d Kilometer", total_distance_notify_limit);
                } else {
                    uri = format("tts:Total Distance:%d Kilometers", total_distance_notify_limit);
                }
            }

            play_sound(uri);

            if (lang.equals("Deutsch")) {
                notifyText(format("Distanz  %.0f km", total_dist/1000));
            } else {
                notifyText(format("Distance  %.0f km", total_dist/1000));
            }
            // Moves on past all crossed steps in the same way as the ascent limit.
            while (total_dist >= total_distance_notify_limit * 1000) {
                total_distance_notify_limit += total_distance_notify_interval;
            }
        }
    }


    /**
     * Reports a change of GPS signal state once: a device message, sound 3 or 4, the stored flag
     * and a redrawn notification.
     */
    void update_gps_status(boolean signal_available, String source) {

        // A repeated equal state is ignored, so a stream of identical reports costs nothing.
        if (signal_available == gps_available) return;

        if (signal_available) {
            update_device_message("gps", "", "available", source);
            play_sound(3);
        } else {
            update_device_message("gps", "", "unavailable", source);
            play_sound(4);
        }

        // Set before update_notification so the notification shows the new state.
        gps_available = signal_available;

        update_notification();
    }


    /**
     * Logs a device status and broadcasts it as UPDATE_DEVICE_MESSAGE with device, name, msg and
     * val extras.
     */
    void update_device_message(String device, String name, String msg, String val) {

        // The raw "USER_CANCELLED" value is shortened to "user" for receivers.
        if (val != null) if (val.equals("USER_CANCELLED")) val = "user";

        log("");
        log_title("device message");
        if (name != null && ! name.equals("")) {
            log(format("%s %s %s %s", device, name, msg, val));
        } else {
            log(format("%s %s %s", device, msg, val));
        }

        Intent intent = new Intent(UPDATE_DEVICE_MESSAGE);

        intent.putExtra("device", device);
        intent.putExtra("name", name);
        intent.putExtra("msg",  msg);
        intent.putExtra("val",  val);

        sendBroadcast(intent);
    }


    /**
     * Forwards a Bluetooth status and gives the user feedback: a reconnect shows the name and
     * count, the first connection shows the name and plays the given sound, and a disconnect shows
     * a notice.
     */
    void update_bt_device_message(Bluetooth dev, String device, String name, String msg, String val, int sound_index) {

        update_device_message(device, name, msg, val);

        if (msg.equals("available")) {

            // The Bluetooth object's connect count tells the first connection apart from
            // reconnects.
            int n = dev.getConnectCount();

            // The configured heart-rate name overrides the reported one in the toast.
            if (device.equals("bt_hrate")) {
                if (! bt_hrate_connect_name.equals("")) name = bt_hrate_connect_name;
            }

            if (n > 0) {
                showToast(name + " " + n);
            } else {
                showToast(name);
                if (sound_index != -1 && n == 0) {
                    play_sound(sound_index);
                }
            }

        } else if (msg.equals("disconnected")) {
            showToast("Disconnecting");
        }
    }


    /**
     * Keeps an 80-sample moving average of the pressure sensor; the average is published only
     * after more than 40 samples. Example: the 41st reading sets the average of 41 samples; after
     * 80 it slides over the last 80.
     */
    void update_pressure(float val, float accuracy) {

        // With mock locations, the listener derives pressure from altitude, so sensor readings
        // would only conflict with it.
        if (mock_locations) return;

        // Overwrites the oldest slot, removing that slot's value from the sum; while the buffer
        // fills, the removed value is 0.
        int i = baro_count % baro_values.length;
        baro_sum -= baro_values[i];
        baro_sum += val;
        baro_values[i] = val;

        // n is the number of valid samples, capped at the buffer length.
        int n = baro_count + 1;
        baro_count = n;
        if (n > baro_values.length) n = baro_values.length;

        // Must be initialized only half size due to the poor quality of some barometers.
        // If initialized immediately then the initial value will be totally wrong.
        if (n > baro_values.length / 2) {
            // Until this first runs, baro_pressure stays 0, which keeps baro_altitude undefined
            // and prevents calibration.
            baro_pressure = baro_sum / n;
        }
    }


    /**
     * Stores the newest heart rate, its arrival time for the timeout check and the running
     * maximum.
     */
    void update_hrate(int hrate, int hrate_time) {

        hrate_last_update_time = get_current_time_millis();
        current_hrate = hrate;
        if (hrate > hrate_max) hrate_max = hrate;
    }

    /**
     * Power in watts, averaged over the last 7 samples and rounded. Example: 200, 210 and 220
     * average to 210.
     */
    void update_power(float pwr) {

        power_last_update_time = get_current_time_millis();

        // Same ring buffer scheme as update_pressure, with the new value added before the old one
        // is taken away.
        int i = power_count % power_values.length;
        power_sum += pwr;
        power_sum -= power_values[i];
        power_values[i] = pwr;

        int n = power_count + 1;
        power_count = n;
        if (n > power_values.length) n = power_values.length;

        float avg = power_sum / n;
        // Adding 0.5 before the cast rounds non-negative averages to the nearest watt.
        current_power = (int)(avg + 0.5f);
    }

    /**
     * Cadence averaged over the last 5 samples and rounded to a whole rpm, although the field is a
     * float.
     */
    void update_cadence(float cad) {

        cadence_last_update_time = get_current_time_millis();

        int i = cadence_count % cadence_values.length;
        cadence_sum += cad;
        cadence_sum -= cadence_values[i];
        cadence_values[i] = cad;

        int n = cadence_count + 1;
        cadence_count = n;
        if (n > cadence_values.length) n = cadence_values.length;

        float avg = cadence_sum / n;
        // Rounded the same way as power.
        current_cadence = (int)(avg + 0.5f);
    }

    /**
     * Torque averaged over the last 5 samples without rounding; unlike the others, it stores no
     * update time.
     */
    void update_torque(float torque) {

        int i = torque_count % torque_values.length;
        torque_sum += torque;
        torque_sum -= torque_values[i];
        torque_values[i] = torque;

        int n = torque_count + 1;
        torque_count = n;
        if (n > torque_values.length) n = torque_values.length;

        float avg = torque_sum / n;
        current_torque = avg;
    }

    /**
     * Moves a simulated position along with wheel distance when riding indoors or from a wheel
     * sensor: on a 1000 m circle around last_known_loc when there is no course, or along the
     * loaded course otherwise.
     */
    void update_wheel_distance(float dist, float speed) {

        // Only forward progress counts; an equal or smaller value, such as a counter that starts
        // over, is ignored.
        if (dist <= current_wheel_dist) return;

        current_wheel_dist = dist;
        current_wheel_speed = speed;

        if (course == null) {

            double longitude = 0;
            double latitude = 0;
            double altitude = 0;
            // The circle's centre is the startup location, or 0/0 when that is missing.
            if (last_known_loc != null) {
                longitude = last_known_loc.getLongitude();
                latitude = last_known_loc.getLatitude();
                altitude = last_known_loc.getAltitude();
            }

            // simulated position moves on a circle of 1000 m circumference

            double zylinder = 1000;
            // A radius of 1000/(2π) ≈ 159 m, so the position goes round the circle once per
            // kilometre.
            double radius = zylinder / (2 * Math.PI);
            // Half the meridian stands for 180 degrees, so metres times 180 divided by this value
            // converts to degrees of latitude.
            double meridian = 20015086.79602057;   // pole to pole distance in m

            // Example: 250 m gives a quarter turn (π/2), so the latitude offset is the full radius
            // and the longitude offset is zero.
            double angle = dist * 2 * Math.PI / zylinder;

            // compute latitude

            latitude += Math.sin(angle) * radius * 180 / meridian;

            // compute longitude

            longitude += Math.cos(angle) * radius * 180 / (Math.cos(Math.PI * latitude / 180) * meridian);

            // set location

            current_loc = new Location("stracks");
            // The synthesized location gets a 5 m accuracy so that it passes the movement
            // threshold rules like a good real location.
            current_loc.setLatitude(latitude);
            current_loc.setLongitude(longitude);
            current_loc.setAltitude(altitude);
            current_loc.setAccuracy(5);
            current_loc.setSpeed(current_wheel_speed);
            // A wall-clock time lets update_location compute its time deltas as it does for real
            // locations.
            current_loc.setTime(get_current_time_millis());

        } else {

            // course

            int p1 = course.find_next_point_by_dist(dist, course_dist_i);
            // Past the last course point, current_loc is not replaced.
            if (p1 < course.size() - 1) {
                // Interpolates between two course points. Example: points at 1000 m and 1100 m
                // with dist 1040 place the position 40% of the way along.
                double dist_pl = dist - course.getDistance(p1);
                double dist_p1 = course.getDistance(p1 + 1) - course.getDistance(p1);

                double long0 = course.getLocation(p1).getLongitude();
                double lat0  = course.getLocation(p1).getLatitude();
                double alt0  = course.getLocation(p1).getAltitude();

                double long1 = course.getLocation(p1+1).getLongitude();
                double lat1  = course.getLocation(p1+1).getLatitude();
                double alt1  = course.getLocation(p1+1).getAltitude();

                // set location

                current_loc = new Location("stracks");

                current_loc.setLongitude(long0 + (long1 - long0) * dist_pl / dist_p1);
                current_loc.setLatitude(lat0   + (lat1  - lat0)  * dist_pl / dist_p1);
                current_loc.setAltitude(alt0   + dist_pl * (alt1  - alt0) / dist_p1);
                current_loc.setAccuracy(5);
                current_loc.setSpeed(current_wheel_speed);
                current_loc.setTime(get_current_time_millis());
            }

            // The course index is set even past the end, so the broadcast follows the simulated
            // progress.
            course_current_p = p1;
            course_current_loc = current_loc;

            // A simulated position is on the course by definition.
            course_on_track = true;
            course_current_dst = 0;
        }
    }


    /**
     * Stores the newest temperature and its time, and logs every reading.
     */
    void update_temperature(float tmp) {

        temp_last_update_time = get_current_time_millis();

        log_title(format("TEMPERATURE: %.2f", tmp));

        current_temperature = tmp;

    }


    /**
     * Counts lines by reading the whole file; an unreadable file gives 0.
     */
    int count_lines(File file) {

        int result = 0;

        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            int n = 0;
            while (reader.readLine() != null) n++;
            return n;
        } catch (IOException e) {
        }

        return result;
    }


    /**
     * Rebuilds a track's totals after a service restart by replaying current_track.gps through
     * GpsReader callbacks. Distance, breaks and ascent follow the same rules as update_location,
     * then the begin time, laps and notification limits are derived from the result; track_resume
     * must follow to reopen the file for appending.
     */
    void reload_gps() {

        log_title("reload_gps: " + current_gps_file.getPath());

        // Reset values

        track_name_long = "";
        track_name = "";
        num_points = 0;
        total_dist = 0;
        gps_count = 0;
        current_break = 0;
        total_break   = 0;

        last_loc = null;
        last_dist = 0;

        // Stops the timer's work so that ticks do not change the totals during the replay.
        cdt_enabled = false;

        // The replay adds up ascent from zero.
        totalAsc.reset();

        // The GpsReader subclass writes straight into the service's fields through the callbacks
        // below.
        GpsReader gpsReader = new GpsReader(current_gps_file) {

            public void writeLog(String msg) { log(msg); }

            public void handle_track_begin(String name, int course_follow, int gps_enabled) {
                // A header saying GPS was disabled puts the service back into indoor mode and
                // stops location updates.
                if (gps_enabled == 0) {
                    DataService.this.gps_enabled = false;
                    locationManager.removeUpdates(locationListener);
                    update_gps_status(false, "gps:disable");
                    indoor_mode = true;
                }
                // A fresh replay starts as running; "#stop" markers set this later.
                stop_time = 0;
            }

            public void handle_track_point(int i_point,
                                           Location loc,
                                           double alt0,
                                           double alt1,
                                           double alt2,
                                           float dist_p,
                                           float vario,
                                           float press,
                                           int hrate,
                                           int power,
                                           float cadence,
                                           float temperature) {

                // Every point counts toward gps_count, even one rejected below, so a later GPS
                // calibration will not show its first-time toast.
                gps_count++;

                long t = loc.getTime();

                double acc = loc.getAccuracy();
                double alt = loc.getAltitude();

                // Points with negative accuracy are skipped.
                if (acc < 0) return;

                // current_time follows the file, so total_time after the replay matches the
                // recording.
                current_time = t;

                // Barometric Pressure
                baro_pressure = press;

                // Points

                if (last_loc == null) {
                    last_loc = loc;
                } else {

                    long delta_t = t - last_loc.getTime();
                    // Distance comes from the difference of the file's cumulative distance column
                    // instead of from the coordinates.
                    double delta_d = dist_p - last_dist;
                    double dmin = acc < point_mindist ? point_mindist : acc;
                    // Too small a step counts as pausing, with the same threshold as
                    // update_location.
                    if (delta_d < dmin) {
                        current_break = delta_t;
                    } else {
                        // The distance is not scaled again here, since the file column already
                        // holds the live total.
                        total_dist += delta_d;

                        totalAsc.update(0, alt,  total_dist, acc);
                        totalAsc.update(1, alt1, total_dist, acc);
                        if (barometer != null) totalAsc.update(2, alt2, total_dist, acc);

                        // A pause that reached break_limit becomes break time when movement
                        // resumes.
                        if (current_break >= break_limit) total_break += delta_t;

                        current_break = 0;

                        last_loc = loc;
                        last_dist = dist_p;
                    }
                }
            }


            public void handle_lap() {

            }


            // After the replay, the last counted point becomes the current location.
            public void handle_track_end() {
                current_loc = last_loc;
            }


            // The gap between a "#stop" and the next "#start" counts as break, matching what
            // update_location adds while stopped.
            public void handle_start(long t) {
                if (stop_time != 0) total_break += t - stop_time;
            }


            // Remembers the stop so that handle_start can measure the gap.
            public void handle_stop(long t) {
                stop_time = t;
            }


        };

        // The first line of the file is the track name, and the begin time is parsed from it.
        track_name_long = gpsReader.readTrackName();
        log("name = " + track_name_long);

        track_name = track_name_long;
        if (track_name.length() > 16) {
            track_name = track_name.substring(0, 16);
        }

        SimpleDateFormat fdatetime;
        // A 16-character name has no seconds; longer names are parsed with seconds.
        if (track_name_long.length() == 16) {       // time without seconds
            fdatetime = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        } else {
            fdatetime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        }

        Date date = null;
        try {
            // If parsing fails, track_begin_time keeps its earlier value.
            date = fdatetime.parse(track_name_long);
        } catch (Exception e) {
            log("reload_gps: " + e.toString());
        }

        if (date != null) {
            track_begin_time = date.getTime();
        }

        log("begin_time = " + fdatetime.format(track_begin_time));

        // The replay moves current_time forward from the begin time.
        current_time = track_begin_time;

        // Reload GPS file

        log("Start GpsReader");
        // Runs synchronously, so everything below sees the final totals.
        gpsReader.read();


        // Ticks resume once the totals are complete.
        cdt_enabled = true;

        // Laps are rebuilt by stepping whole periods. Example: 60-minute laps and 150 minutes
        // elapsed give lap_time = begin + 120 min and two more laps.
        if (lap_auto_mode == 1) {
            long lap_time_limit = lap_auto_time * 60000;
            lap_time = track_begin_time;
            while (current_time > lap_time + lap_time_limit) {
                lap_time += lap_time_limit;
                lap_num++;
            }
        }

        // Distance laps are rebuilt the same way in steps of lap_auto_dist kilometres.
        if (lap_auto_mode == 2) {
            int lap_dist_limit  = lap_auto_dist * 1000;
            while (total_dist > lap_dist + lap_dist_limit) {
                lap_dist += lap_dist_limit;
                lap_num++;
            }
        }

        double alt = totalAscent();

        // Each notification limit becomes the next step above the current value. Example: 23.4 km
        // with a 10 km interval gives 30, and 412 m of ascent with a 100 m interval gives 500.
        int n = 0;
        while (total_dist >= n * 1000) { n += total_distance_notify_interval; }
        total_distance_notify_limit = n;

        n = 0;
        while (alt >= n) { n += total_ascent_notify_interval; }
        total_ascent_notify_limit = n;

        // Counts the milestones already passed. Example: 1620 m against 1000, 1500 and 2000 gives
        // index 2.
        n = 0;
        while (alt >= total_ascent_limit[n]) { n++; }
        total_ascent_limit_index = n;

        // Elapsed time from begin to the last replayed point, breaks included, for the log.
        long delta = current_time - track_begin_time;

        log("gps_count  = " + gps_count);
        log("track_begin_time: " + fdatetime.format(track_begin_time));
        log("current_time: " + fdatetime.format(current_time));
        log("total_time = " + time_to_hms(delta));
        log(format("total_dist = %.2f km", total_dist / 1000));
        log(format("ascent[0] = %.2f m", totalAsc.getAscent(0)));
        log(format("ascent[1] = %.2f m", totalAsc.getAscent(1)));
        log(format("ascent[2] = %.2f m", totalAsc.getAscent(2)));
        log("end of reload_gps");
        log("");
    }


    /**
     * Rebuilds all three ascent channels from the track file, used after a barometer calibration
     * during a recording. The replay keeps its own point, distance and total fields, so the live
     * distance and break totals stay unchanged.
     */
    void recompute_ascent() {

        double old_ascent0 = totalAsc.getAscent(0);
        double old_ascent1 = totalAsc.getAscent(1);
        double old_ascent2 = totalAsc.getAscent(2);

        // Ticks are paused so that no live update feeds the ascent channels while they are
        // rebuilt.
        cdt_enabled = false;
        long t1 = System.currentTimeMillis();
        totalAsc.reset();

        GpsReader gpsReader = new GpsReader(current_gps_file) {

            // These shadow the service fields of the same names within the replay.
            Location last_loc = null;
            float last_dist = 0;
            float total_dist = 0;

            public void handle_track_point(int i_point,
                                           Location loc,
                                           double alt0,
                                           double alt1,
                                           double alt2,
                                           float dist_p,
                                           float vario,
                                           float press,
                                           int hrate,
                                           int power,
                                           float cadence,
                                           float temperature) {

                // The threshold is the larger of accuracy and point_mindist, as in the live path.
                double acc = loc.getAccuracy();

                double dmin = acc < point_mindist ? point_mindist : acc;

                if (acc < 0) return;

                // The first valid point only sets the anchor.
                if (last_loc == null) {

                    last_loc = loc;
                    last_dist = 0;
                    total_dist = 0;

                } else {

                    // The step is taken from the file's cumulative distance column; shorter steps
                    // leave the anchor in place, so small moves can add up.
                    double delta_d = dist_p - last_dist;
                    if (delta_d >= dmin) {

                        total_dist += delta_d;

                        // Ascent Values

                        totalAsc.update(0, alt0, total_dist, acc);
                        totalAsc.update(1, alt1, total_dist, acc);
                        if (barometer != null) totalAsc.update(2, alt2, total_dist, acc);

                        last_loc = loc;
                        last_dist = dist_p;
                    }
                }

            }
        };

        // Runs synchronously, so the log below shows the final values.
        gpsReader.read();

        cdt_enabled = true;

        long t2 = System.currentTimeMillis();

        log("");
        log_title("RECOMPUTE ASCENT");
        log(format("gps:   %.1f --> %.1f", old_ascent0, totalAsc.getAscent(0)));
        log(format("srtm3: %.1f --> %.1f", old_ascent1, totalAsc.getAscent(1)));
        log(format("baro:  %.1f --> %.1f", old_ascent2, totalAsc.getAscent(2)));
        log(format("Time: %d msec", t2-t1));
    }


    /**
     * Loads all settings from preferences into fields and replaces the GPS texts with German ones
     * when the language is "Deutsch". Called once in onCreate; it resets the notification limits
     * to their first step, which reload_gps later recomputes for a resumed track.
     */
    void read_config() {

        log_title("read config");
        log("");

        // Only the exact value "Deutsch" switches texts, everywhere in the service.
        lang = prefs.getString("language", "English");
        if (lang.equals("Deutsch")) {
            string_gps_available = "GPS Signal verf\u00fcgbar";
            string_gps_waiting = "Warten auf GPS Signal.";
            string_gps_deactivated = "Standortabfragen sind\ndeaktiviert - bitte einschalten.";
        }

        synchronized (this) {

            String s;

            // Hosts

            s = prefs.getString("server_host", null);
            // A missing preference keeps the built-in default host.
            if (s != null) server_host = s;
            log("server_host = " + server_host);

            xserver_host = prefs.getString("xserver_host", xserver_host_def);
            log("xserver_host = " + xserver_host);

            user_name = prefs.getString("user", "");
            log("user_name = " + user_name);

            // The tracking name always equals the user name, so logging out turns tracking off.
            tracking_name = user_name;
            log("tracking_name = " + tracking_name);

            live_tracking = prefs.getBoolean("live_tracking", false);
            log("live_tracking = " + live_tracking);

            // AltitudeProvider

            use_srtm3_altitude = prefs.getBoolean("use_srtm3_altitude", true);
            log("use_srtm3_altitude = " + use_srtm3_altitude);

            use_barometer_altitude = prefs.getBoolean("use_barometer_altitude", true);
            log("use_barometer_altitude = " + use_barometer_altitude);

            // Miscellaneous

            lap_auto_mode = prefs.getInt("lap_auto_mode", 0);
            log("lap_auto_mode = " + lap_auto_mode);

            // The preference defaults of 0 here replace the field defaults, so automatic laps need
            // stored values.
            lap_auto_time = prefs.getInt("lap_auto_time", 0);
            log("lap_auto_time = " + lap_auto_time);

            lap_auto_dist = prefs.getInt("lap_auto_dist", 0);
            log("lap_auto_dist = " + lap_auto_dist);

            srtm3_calibration_dist = prefs.getFloat("srtm3_calibration_dist", 1);
            log("srtm3_calibration_dist = " + srtm3_calibration_dist);

            accuracy_filter = prefs.getFloat("accuracy_filter", 50);
            log(format("accuracy_filter = %5.2f", accuracy_filter));

            // The preference default of 5 differs from the field default; onCreate passes the
            // result to TotalAscent.
            ascent_eps = prefs.getFloat("ascent_eps", 5);
            log(format("ascent_eps = %5.2f", ascent_eps));

            point_mindist = prefs.getFloat("point_mindist", 5);
            log("point_mindist  = " + point_mindist);

            break_limit = prefs.getLong("break_limit", 10000);
            log("break_limit = " + break_limit);

            user_hrate_limit = prefs.getInt("user_hrate_limit", 170);
            log("user_hrate_limit  = " + user_hrate_limit);

            // Arms the heart-rate alarm at the user limit with its 10 bpm rearm margin.
            hrate_limit_low = user_hrate_limit - 10;
            hrate_limit = user_hrate_limit;

            // Only the first three milestones are configurable; the defaults are 1000, 1500 and
            // 2000 m.
            for (int i = 0; i < 3; i++) {
                int limit = prefs.getInt("ascent_limit" + i, 1000 + 500 * i);
                total_ascent_limit[i] = limit;
                log("ascent_limit" + i + "  = " + limit);
            }

            total_distance_notify_interval = prefs.getInt("distance_notify_interval", 100);
            log("distance_notify_interval  = " + total_distance_notify_interval);
            // The first distance notice comes at one interval, in kilometres.
            total_distance_notify_limit = total_distance_notify_interval;

            total_ascent_notify_interval = prefs.getInt("ascent_notify_interval", 100);
            log("ascent_notify_interval  = " + total_ascent_notify_interval);
            // The first ascent notice comes at one interval, in metres.
            total_ascent_notify_limit = total_ascent_notify_interval;

            // BT Devices

            bt_hrate_connect_address = prefs.getString("bt_hrate_connect_address", "");
            log("bt_hrate_connect_address = " + bt_hrate_connect_address);

            bt_hrate_connect_name = prefs.getString("bt_hrate_connect_name", "");
            log("bt_hrate_connect_name = " + bt_hrate_connect_name);

            bt_hrate_auto_connect = prefs.getBoolean("bt_hrate_auto_connect", true);
            log("bt_hrate_auto_connect = " + bt_hrate_auto_connect);

            bt_power_auto_connect = prefs.getBoolean("bt_power_auto_connect", true);
            log("bt_power_auto_connect = " + bt_power_auto_connect);

            bt_power_connect_address = prefs.getString("bt_power_connect_address", "");
            log("bt_power_connect_address = " + bt_power_connect_address);

            bt_power_connect_name = prefs.getString("bt_power_connect_name", "");
            log("bt_power_connect_name = " + bt_power_connect_name);

            bt_cadence_auto_connect = prefs.getBoolean("bt_cadence_auto_connect", true);
            log("bt_cadence_auto_connect = " + bt_cadence_auto_connect);

            bt_cadence_connect_address = prefs.getString("bt_cadence_connect_address", "");
            log("bt_cadence_connect_address = " + bt_cadence_connect_address);

            bt_temp_auto_connect = prefs.getBoolean("bt_temp_auto_connect", true);
            log("bt_temp_auto_connect = " + bt_temp_auto_connect);

            bt_temp_connect_address = prefs.getString("bt_temp_connect_address", "");
            log("bt_temp_connect_address = " + bt_temp_connect_address);

            bt_fitness_auto_connect = prefs.getBoolean("bt_fitness_auto_connect", true);
            log("bt_fitness_auto_connect = " + bt_fitness_auto_connect);

            bt_fitness_connect_address = prefs.getString("bt_fitness_connect_address", "");
            log("bt_fitness_connect_address = " + bt_fitness_connect_address);

            // ANT+ Devices

            ant_hrate_connect_name = prefs.getString("ant_hrate_connect_name", "");
            log("ant_hrate_connect_name  = " + ant_hrate_connect_name);

            ant_power_connect_name = prefs.getString("ant_power_connect_name", "");
            log("ant_power_connect_name  = " + ant_power_connect_name);

            ant_cadence_connect_name = prefs.getString("ant_cadence_connect_name", "");
            log("ant_cadence_connect_name  = " + ant_cadence_connect_name);

            ant_temp_connect_name = prefs.getString("ant_temp_connect_name", "");
            log("ant_temp_connect_name  = " + ant_temp_connect_name);

            // sound

            acoustic_signals_volume = prefs.getInt("acoustic_signals_volume", 90);
            // The cap keeps play_sound's mapping at or below the stream maximum, since
            // sqrt(100)/10 = 1.
            if (acoustic_signals_volume > 100) acoustic_signals_volume = 100;
            log("acoustic_signals_volume = " + acoustic_signals_volume);

            // The array is rebuilt here; update_config_line only changes entries of it.
            sound_uri = new String[16];
            for (int i = 0; i < sound_uri.length; i++) {
                sound_uri[i] = prefs.getString("sound_uri"+i, "silent");
                log("sound_uri" + i + " = " + sound_uri[i]);
            }

            log("");
        }
    }




    /**
     * Applies one "key=value" setting at run time. A missing value gives an empty string, and so
     * does a value that contains "=", since the split then gives more than two parts. Unknown keys
     * are ignored.
     */
    void update_config_line(String line) {

        int index = -1;

        String[] parts = line.split("=");
        String key = parts[0];
        String val = "";

        // Only a line that splits into exactly two parts sets the value.
        if (parts.length == 2) {
            val = parts[1];
        }

        // Logging in through config also sets the tracking name.
        if (key.equals("user")) {

            user_name = val;
            tracking_name = user_name;

        } else if (key.equals("language")) {

            lang = val;

        } else if (key.equals("live_tracking")) {

            live_tracking = val.equals("true");

        } else if (key.equals("acoustic_signals_volume")) {

            // Capped the same way as in read_config.
            acoustic_signals_volume = Integer.parseInt(val);
            if (acoustic_signals_volume > 100) acoustic_signals_volume = 100;

        } else if (key.equals("server_host")) {

            server_host = val;

        } else if (key.equals("xserver_host")) {

            xserver_host = val;

        } else if (key.equals("use_srtm3_altitude")) {

            use_srtm3_altitude = val.equals("true");

        } else if (key.equals("use_barometer_altitude")) {

            use_barometer_altitude = val.equals("true");

        } else if (key.equals("accuracy_filter")) {

            accuracy_filter = Float.parseFloat(val);

        } else if (key.equals("ascent_eps")) {

            ascent_eps = Float.parseFloat(val);
            // The new ascent threshold is passed to TotalAscent at once.
            totalAsc.setAscentEps(ascent_eps);

        } else if (key.equals("srtm3_calibration_dist")) {

            srtm3_calibration_dist = Float.parseFloat(val);

        } else if (key.equals("point_mindist")) {

            point_mindist = Float.parseFloat(val);
            // The new minimum step is passed to TotalAscent at once.
            totalAsc.setMinDist(point_mindist);

        } else if (key.equals("break_limit")) {

            break_limit = Long.parseLong(val);

        } else if (key.startsWith("sound_uri")) {

            // The digits after "sound_uri" select the entry; "sound_uri12=beep" sets entry 12.
            try {
                index = Integer.parseInt(key.replace("sound_uri", ""));
            } catch (NumberFormatException e) {
                // index is still -1
            }
            // A bad or out-of-range index shows a toast instead of throwing.
            if (index < 0 || index >= sound_uri.length) {
                showToast("sound: illegal index = " + index);
            } else {
                sound_uri[index] = val;
            }

        } else if (key.equals("user_hrate_limit")) {

            // Rearms the alarm with the new limit.
            user_hrate_limit = Integer.parseInt(val);
            hrate_limit_low = user_hrate_limit - 10;
            hrate_limit = user_hrate_limit;

        } else if (key.equals("ascent_limits")) {

            // Expects three space-separated integers, such as "1000 1500 2000".
            String[] parts2 = val.split(" ");
            total_ascent_limit[0] = Integer.parseInt(parts2[0].trim());
            total_ascent_limit[1] = Integer.parseInt(parts2[1].trim());
            total_ascent_limit[2] = Integer.parseInt(parts2[2].trim());

        } else if (key.equals("ascent_notify_interval")) {

            // The new interval takes effect after the current pending limit is reached.
            total_ascent_notify_interval = Integer.parseInt(val);

        } else if (key.equals("distance_notify_interval")) {

            total_distance_notify_interval = Integer.parseInt(val);

        } else if (key.equals("bt_hrate_auto_connect")) {

            bt_hrate_auto_connect = val.equals("true");
            // Each auto-connect change is also passed to the matching Bluetooth object.
            bt_hrt.setAutoConnect(bt_hrate_auto_connect);

        } else if (key.equals("bt_power_auto_connect")) {

            bt_power_auto_connect = val.equals("true");
            bt_pwr.setAutoConnect(bt_power_auto_connect);

        } else if (key.equals("bt_cadence_auto_connect")) {

            bt_cadence_auto_connect = val.equals("true");
            bt_cad.setAutoConnect(bt_cadence_auto_connect);

        } else if (key.equals("bt_temp_auto_connect")) {

            bt_temp_auto_connect = val.equals("true");
            bt_tmp.setAutoConnect(bt_temp_auto_connect);

        } else if (key.equals("bt_fitness_auto_connect")) {

            bt_fitness_auto_connect = val.equals("true");
            bt_fit.setAutoConnect(bt_fitness_auto_connect);

        }
    }


    /**
     * Applies a ';'-separated list of settings, such as "user=rider1;live_tracking=true".
     */
    void update_config(String cmd) {

        // A trailing ';' gives no empty last line, because split drops trailing empty strings.
        String[] lines = cmd.split(";");

        for (int i=0; i<lines.length; i++) {
            update_config_line(lines[i]);
        }
        log("");
    }


    /**
     * Restarts ANT scanning: it counts the restart, clears the sensor update times so that
     * timeouts wait for fresh data, stops every scan and then restarts through startAnt.
     */
    void ant_restart_scanning(String info) {

        ant_restart_count++;
        // The temperature time is not cleared, since check_ant_timeout does not watch it.
        hrate_last_update_time = 0;
        power_last_update_time = 0;
        cadence_last_update_time = 0;

        log_title("ANT:Restart " + ant_restart_count + " " + info);
        ant.stopScanning("all");

        // The restart is posted to the main looper, where a one-second pause precedes startAnt;
        // startAnt builds a new Ant instance.
        new MyThread() { public void run() {

            handler.post(new Runnable() { public void run() {

                sleep(1000);
                startAnt();
            }});

        }}.start();
    }


    /**
     * Checks which ANT packages are installed, and when ANT is usable creates an Ant instance
     * whose callbacks feed the update_* methods, then scans for all sensors. The outcome is
     * broadcast as an "ant" device message.
     */
    void startAnt() {

        boolean ant_plugins_available = false;
        boolean ant_radio_available   = false;
        boolean ant_hal_available     = false;
        boolean ant_usb_available     = false;
        boolean ant_usb_device        = false;

        PackageManager packageManager = getPackageManager();

        // getPackageInfo throws for a missing package, so each catch leaves its flag false.
        try {
            ant_plugins_available = packageManager.getPackageInfo("com.dsi.ant.plugins.antplus", 0) != null;
        } catch (Exception e) {
        }

        try {
            ant_radio_available = packageManager.getPackageInfo("com.dsi.ant.service.socket", 0) != null;
        } catch (Exception e) {
        }

        try {
            ant_hal_available = packageManager.getPackageInfo("com.dsi.ant.server", 0) != null;
        } catch (Exception e) {
        }

        try {
            ant_usb_available = packageManager.getPackageInfo("com.dsi.ant.usbservice", 0) != null;
        } catch (Exception e) {
        }

        log("ant_plugins = " + ant_plugins_available);
        log("ant_radio   = " + ant_radio_available);
        log("ant_hal     = " + ant_hal_available);
        log("ant_usb     = " + ant_usb_available);

        // without ANT HAL look for an attached ANT USB stick

        if (ant_plugins_available && ant_radio_available && !ant_hal_available && ant_usb_available) {
            // A USB stick is searched for only when the plugins and radio service are present, the
            // HAL is missing and the USB service is installed; a device counts when its product
            // name contains "ANT".
            UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
            Iterator<UsbDevice> it = usbDevices.values().iterator();
            UsbDevice usbDevice;
            log("USB Devices: " + usbDevices.size());
            while(it.hasNext()) {
                usbDevice = it.next();
                log(usbDevice.getDeviceName());
                log("Product Name:  " + usbDevice.getProductName());
                log("Manufacturer:  " + usbDevice.getManufacturerName());
                log("Vendor Id:     " + usbDevice.getVendorId());
                log("Product Id:    " + usbDevice.getProductId());
                log("");
                if (usbDevice.getProductName().indexOf("ANT") != -1) {
                    ant_usb_device = true;
                    break;
                }
            }
        }

        // ANT is usable with plugins and radio service and either the HAL or a found USB stick.
        boolean ant_available = ant_plugins_available && ant_radio_available &&
                (ant_hal_available || ant_usb_device);

        if (ant_available) {

            log("ANT+ AVAILABLE.");
            update_device_message("ant", "", "available", "INSTALLED");

            ant = new Ant(this) {

                // Handles status messages from the ANT layer; every message that does not trigger
                // a restart is forwarded as a device message.
                public void handleDeviceMessage(String device, int num, String msg, String val) {

                    // The device number in decimal is used as the sensor's name everywhere.
                    String name = format("%d", num);

                    // These two stop reasons, and a search timeout below, restart scanning instead
                    // of being forwarded.
                    if (msg.equals("stopped") &&
                            (val.equals("OTHER_FAILURE") || val.equals("CHANNEL_NOT_AVAILABLE"))) {
                        log_title(format("ANT: %-7s %s", device, val));
                        ant_restart_scanning(val);
                        return;
                    }

                    if (msg.equals("connect_failed")) {
                        log_title(format("ANT: %-7s %s", device, msg));
                        if (val.equals("SEARCH_TIMEOUT")) {
                            ant_restart_scanning(val);
                            return;
                        }
                    }

                    // A discovered device whose number matches a stored name is connected
                    // automatically.
                    if (msg.equals("device")) {
                        if (name.equals(ant_hrate_connect_name))   ant.connectToHeartRateDevice(name);
                        if (name.equals(ant_power_connect_name))   ant.connectToPowerDevice(name);
                        if (name.equals(ant_cadence_connect_name)) ant.connectToCadenceDevice(name);
                        if (name.equals(ant_temp_connect_name))    ant.connectToTempDevice(name);
                    }

                    if (msg.equals("connected")) {
                        if (device.equals("ant_hrate")) {
                            showToast("ANT+ HR-Sensor: " + name);
                            // Only the first heart-rate or power connect plays a sound; later
                            // reconnects stay silent.
                            if (ant_hrate_connect_count == 0) play_sound(0);
                            ant_hrate_connect_name = name;
                            ant_hrate_connect_count++;
                        }
                        if (device.equals("ant_power")) {
                            showToast("ANT+ PWR-Sensor: " + name);
                            if (ant_power_connect_count == 0) play_sound(1);
                            ant_power_connect_name = name;
                            ant_power_connect_count++;
                        }
                        if (device.equals("ant_cadence")) {
                            showToast("ANT+ CAD-Sensor: " + name);
                            ant_cadence_connect_name = name;
                            ant_cadence_connect_count++;
                        }
                        if (device.equals("ant_temperature")) {
                            showToast("ANT+ Temp-Sensor: " + name);
                            ant_temp_connect_name = name;
                            ant_temp_connect_count++;
                        }
                    }

                    // State changes are shown as toasts; cadence and temperature show the stored
                    // name instead of the reported number.
                    if (msg.equals("state")) {
                        if (device.equals("ant_hrate")) {
                            showToast(format("ANT+ HR %s : %s",  name, val));
                        }
                        if (device.equals("ant_power")) {
                            showToast(format("ANT+ PWR %s : %s", name, val));
                        }
                        if (device.equals("ant_cadence")) {
                            showToast(format("ANT+ CAD %s : %s", ant_cadence_connect_name, val));
                        }
                        if (device.equals("ant_temperature")) {
                            showToast(format("ANT+ TEMP %s : %s", ant_temp_connect_name, val));
                        }
                    }

                    update_device_message(device, name, msg, val);
                }

                public void writeLog(String msg) {
                }

                // The time value is cast to int before it reaches update_hrate.
                public void handleHeartRateEvent(int num,
                                                 long raw_time,
                                                 int hrate,
                                                 long hrate_time) {

                    update_hrate(hrate, (int)hrate_time);
                }

                public void handlePowerEvent(int num, long time, float power) {
                    update_power(power);
                }

                public void handlePowerTorqueEvent(int num, long time, float torque) {
                    update_torque(torque);
                }

                // Sensor wheel speed and distance are ignored while a fixed indoor speed drives
                // the distance.
                public void handlePowerWheelSpeedEvent(int num, long time, float speed) {
                    if (indoor_fixed_speed == 0) {
                        current_wheel_speed = speed;
                    }
                }

                public void handlePowerWheelDistanceEvent(int num, long time, float dist) {
                    if (indoor_fixed_speed == 0) {
                        update_wheel_distance(dist, current_wheel_speed);
                    }
                }

                public void handlePowerCadenceEvent(int num, long time, float cadence) {
                    update_cadence(cadence);
                }

                public void handleCadenceEvent(int num, long time, float cadence) {
                    update_cadence(cadence);
                }

                public void handleTempEvent(int num, long time, float tmp) {
                    update_temperature(tmp);
                }
            };

            // Scanning starts for all sensor types; found devices arrive as "device" messages
            // above.
            ant.startScanning("all");

        } else {

            log("ANT+ NOT AVAILABLE.");
            // Reported as unavailable with number "0".
            update_device_message("ant", "0", "unavailable", "NOT INSTALLED");

        }
    }


    /**
     * Restarts ANT scanning when any heart-rate, power or cadence sensor that has sent data stays
     * silent longer than timeout seconds; a timeout of 0 or less turns the check off.
     */
    void check_ant_timeout(int timeout) {

        if (timeout <= 0) return;

        // Example: 10 gives 10000 ms.
        long timeout_ms = timeout * 1000;

        long t = get_current_time_millis();

        boolean timeout_flag = false;

        // Heartrate

        if (hrate_last_update_time > 0) {                   // > 0 only when first data was received
            // A sensor with time 0 has not sent data since the last start and is not watched.
            if (t > hrate_last_update_time + timeout_ms) {
                log_title("ANT+ HR TIMEOUT " + timeout);
                timeout_flag = true;
            }
        }

        // Bike Power

        if (power_last_update_time > 0) {                   // > 0 only when first data was received
            if (t > power_last_update_time + timeout_ms) {
                log_title("ANT+ PWR TIMEOUT " + timeout);
                timeout_flag = true;
            }
        }

        // Cadence

        if (cadence_last_update_time > 0) {                   // > 0 only when first data was received
            if (t > cadence_last_update_time + timeout_ms) {
                log_title("ANT+ CAD TIMEOUT " + timeout);
                timeout_flag = true;
            }
        }

        // Several silent sensors still lead to a single restart.
        if (timeout_flag) ant_restart_scanning("TIMEOUT " + timeout + " sec");
    }


    // Updates the GPS status from RMC and GGA sentences and the geoid correction from GGA

    void handleNmeaMessage(String s, long t) {

        // Null or empty sentences are ignored.
        if (s == null || s.equals("")) return;

        // NMEA sentences are comma-separated fields, with the talker and type in field 0.
        String[] sv = s.split(",");

        // RMC field 2 is the status: "A" means valid, "V" means invalid.
        if (sv.length > 2 && sv[0].endsWith("RMC")) {

            // field 2: validity - A-ok, V-invalid

            if (sv[2].equals("A")) {
                // A valid sentence resets the loss counter and reports the signal as available.
                gps_signal_lost_count = 0;
                update_gps_status(true, "NMEA:RMC");
            }
            else if (sv[2].equals("V")) {
                // Testing == 10 reports the loss once per run of invalid sentences; later ones
                // keep counting without another report.
                if (++gps_signal_lost_count == 10) {                                // avoid speeking 'lost' all the time
                    update_gps_status(false, "NMEA:RMC");
                }
            }

            return;
        }

        // GGA needs at least 12 fields; field 6 is the quality indicator, and only "1" is treated
        // as a lock here.
        if (sv.length >= 12 && sv[0].endsWith("GGA")) {

            // Lock Status

            if (sv[6].equals("1")) {                                                    // we have a lock
                gps_signal_lost_count = 0;
                update_gps_status(true, "NMEA:GGA");
            }

            // Geo-ID correction

            float value = 0;
            // Field 11 is the geoid separation in metres; an empty or unparsable field gives 0,
            // which is ignored.
            try {
                value = Float.parseFloat(sv[11]);
            } catch (Exception e) { value = 0; }

            // Only a new non-zero value replaces the correction, and it applies to later locations
            // only.
            if (value != 0 && value != geoid_correction) {
                log_title("GEOID CORRECTION: " + value);
                geoid_correction = value;
            }
        }
    }


    /**
     * Speaks two phrases with a fresh TextToSpeech engine. Once the engine is ready, it sets the
     * language and a progress listener and queues text1 and then text2 or a short silence. The
     * listener raises the media volume when text1 starts and restores it and shuts the engine down
     * when the second utterance ends.
     */
    void speak(final String text1, final String text2, final int vol) {

        // Initialization is asynchronous; nothing is spoken before onInit runs.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {

                    // German is used only for "Deutsch"; English is also slowed to 0.6 of normal
                    // speed.
                    Locale locale = Locale.ENGLISH;
                    if (lang.equals("Deutsch")) {
                        locale = Locale.GERMAN;
                    } else {
                        tts.setSpeechRate(0.6f);
                    }

                    int result = tts.setLanguage(locale);

                    // A missing or unsupported language is logged and nothing is spoken.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        log("tts: Language not supported");
                    } else {

                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                // The volume is raised when speech begins, not when it is queued.
                                if (utteranceId.equals("tts_text1_id")) {
                                    am.setStreamVolume(stream_type_media, vol, 0);
                                }
                            }

                            @Override
                            public void onDone(String utteranceId) {

                                // Restored and shut down only after the second utterance, so both
                                // phrases play at the raised volume.
                                if (utteranceId.equals("tts_text2_id")) {
                                    am.setStreamVolume(stream_type_media, stream_volume_media, 0);
                                    tts.shutdown();
                                    tts = null;
                                }
                            }

                            @Override
                            public void onError(String utteranceId) {
                                log("TEXTOSPEECH ERROR: id = " + utteranceId);
                            }

                            @Override
                            public void onError(String utteranceId, int errorCode) {

                                log("");
                                log("TEXTOSPEECH ERROR: id = " + utteranceId + " code = " + errorCode);

                                // The error callback lists the available voices to help find a
                                // missing language.
                                log_title("Available Voices");
                                Set<Voice> voices = tts.getVoices();
                                Iterator it = voices.iterator();
                                while (it.hasNext()) {
                                    Voice v = (Voice) it.next();
                                    String name = v.getName();
                                    log(name);
                                }
                                log("");
                            }
                        });

                        // The two utterances are queued in order with QUEUE_ADD.
                        if (text1 != null) {
                            HashMap<String, String> myHash1 = new HashMap<String, String>();
                            myHash1.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "tts_text1_id");
                            tts.speak(text1, TextToSpeech.QUEUE_ADD, myHash1);

                            HashMap<String, String> myHash2 = new HashMap<String, String>();
                            myHash2.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "tts_text2_id");
                            // play_sound passes an empty text2 rather than null, so the short
                            // silence is used only when a caller passes null.
                            if (text2 != null) {
                                tts.speak(text2, TextToSpeech.QUEUE_ADD, myHash2);
                            } else {
                                tts.playSilence(100, TextToSpeech.QUEUE_ADD, myHash2);
                            }
                        }
                    }
                } else {
                    log("TextToSpeech: Initialization failed.");
                }
            }
        });
    }


    /**
     * Set from each accepted location; when true, pressure comes from the location's altitude and
     * the sensor is ignored.
     */
    boolean mock_locations = false;

    /**
     * Broadcast actions: UPDATE_TRACKPOINT carries each tick's values, UPDATE_DEVICE_MESSAGE the
     * device and network states.
     */
    public static final String UPDATE_TRACKPOINT = "STRACKS_UPDATE_TRACKPOINT";
    public static final String UPDATE_PROVIDER = "STRACKS_UPDATE_PROVIDER";
    public static final String UPDATE_DEVICE_MESSAGE = "STRACKS_UPDATE_DEVICE_MESSAGE";

    /**
     * Passes pressure sensor readings in hPa to update_pressure.
     */
    private class MySensorEventListener implements SensorEventListener {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        public void onSensorChanged(SensorEvent event) {

            // Only pressure events are handled, although the listener is registered only for the
            // barometer.
            if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
                update_pressure(event.values[0], event.accuracy);
            }
        }
    }


    /**
     * Filters incoming locations, corrects their altitude and timestamp, and stores them in
     * current_loc for the next timer tick; it does no further processing itself.
     */
    private class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location loc) {

            // Indoor mode ignores real locations, so the simulated wheel position is not
            // overwritten.
            if (indoor_mode) return;

            // A zero longitude or latitude counts as invalid and is dropped.
            if (loc.getLongitude() == 0 || loc.getLatitude() == 0) {
                log_title("LOCATION IGNORED (invalid)");
                return;
            }

            // Any non-zero location reports GPS as available, even one dropped for poor accuracy
            // below.
            update_gps_status(true, "onLocationChanged");

            float acc = loc.getAccuracy();
            if (acc > accuracy_filter) {
                synchronized (this) {
                    log_title(format("LOCATION IGNORED (%.1f)", acc));
                    log(format("lon = %.7f", loc.getLongitude()));
                    log(format("lat = %.7f", loc.getLatitude()));
                    log(format("alt = %.1f", loc.getAltitude()));
                }
                return;
            }

            // Counted only after the accuracy filter.
            gps_count++;
            // The location's own time is replaced with the wall clock, so update_location's deltas
            // use the same clock as current_time.
            loc.setTime(get_current_time_millis());

            double altitude = loc.getAltitude();

            // The mock flag is refreshed from every accepted location.
            mock_locations = loc.isFromMockProvider();
            if (mock_locations) {
                // calculate baro pressure from gps altitude
                double pascal = baro_std_nn * Math.pow(1.0 - altitude / 44330.0, 5.255);
                // Standard-atmosphere pressure for the mock altitude. Example: 500 m gives 1013.25
                // × 0.94213 ≈ 954.6 hPa.
                baro_pressure = (float)pascal;
            } else {
                // Real locations are corrected by the geoid value before any later use.
                altitude -= geoid_correction;
            }
            // The corrected altitude stays on the location object that update_location reads.
            loc.setAltitude(altitude);
            current_loc = loc;
        }

		/**
		 * Turning the provider off reports the signal as lost.
		 */
		public void onProviderDisabled(String provider) {
            update_gps_status(false, provider);
		}

		public void onProviderEnabled(String provider) {
            log_title(provider + " enabled.");
		}

	}


    // CourseFollowing

    Course   course = null;
    /**
     * course_current_loc is the matched course location, and course_on_track is the state the
     * found/lost sounds act on.
     */
    Location course_current_loc = null;
    boolean  course_on_track = false;

    /**
     * Distance in metres from the current position to the matched course location.
     */
    double   course_current_dst = DISTANCE_UNDEFINED;
    /**
     * -1 means no course point has been matched yet, which hides course data in the broadcast and
     * the summary.
     */
    int      course_current_p = -1;
    int      course_lost_count = 0;
    /**
     * Starting index for the distance-based course search used by update_wheel_distance.
     */
    int      course_dist_i = 0;

    /**
     * Five consecutive ticks at 50 m or more mean off course, and 20 m or less means on course
     * again.
     */
    int      COURSE_LOST_LIMIT = 5;
    double   COURSE_LOST_DIST  = 50.0;
    double   COURSE_FOUND_DIST = 20.0;


    /**
     * Loads current_course.trk into a new Course whose log goes to the service log, reverses it on
     * "reverse", asks SRTM3 for the start altitude, recomputes the course ascent and resets the
     * course matching state.
     */
    void load_current_course(String direction) {

        course = new Course() {
            public void writeLog(String msg) {
                log(msg);
            }
        };

        course.load(current_crs_file);

        // Only the exact text "reverse" reverses the course.
        if (direction.equals("reverse")) {
            course.reverse();
            log("course reversed");
        }

        // Asking for the start altitude makes srtm3Matrix prepare data for the course start; a
        // course without points skips it.
        Location loc0 = course.getLocation(0);
        if (loc0 != null) srtm3_matrix.getAltitude(loc0);

        log("");
        log("Course " + course.getName());
        log("size = " + course.size());
        log("dist = " + course.getTotalDistance());
        log("asc0 = " + course.getTotalAscent());
        // The course ascent is logged before and after the recomputation.
        course.recompute_ascent();
        log("asc1 = " + course.getTotalAscent());

        // init other values

        course_current_p   = -1;
        course_dist_i      = 0;
    }


    /**
     * Handler on the main looper, used to run ANT starts and the settings activity launch on the
     * main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Loads every .wpt file in the WayPoints folder into waypoints; onCreate runs it on a worker
     * thread. A waypoint named "Home" also sets home_loc.
     */
    void read_waypoints() {

        long begin = System.currentTimeMillis();

        // Only names ending in ".wpt" are read.
        File[] fileList = wp_folder.listFiles(new FileFilter() {

            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".wpt");
            }
        });

        // listFiles returns null for a missing folder, which counts as zero files and leaves
        // waypoints null.
        int n_files = fileList == null ? 0 : fileList.length;

        if (n_files > 0) {

            waypoints = new WayPoint[n_files];

            for (int i = 0; i < n_files; i++) {
                WayPoint wp = new WayPoint();
                wp.read(fileList[i]);
                waypoints[i] = wp;

                // With several "Home" files, the last one read wins.
                if (wp.getName().equals("Home")) {
                    home_loc = wp.getLocation();
                }
            }
        }

        long end = System.currentTimeMillis();

        synchronized (this) {
            log("");
            log_title("read_waypoints");
            log(format("%d  Waypoints   %d msec", n_files, end - begin));
        }
    }


    /**
     * Finds the nearest loaded waypoint by a linear scan and keeps it in wp_loc when it lies
     * within max_dist; otherwise it clears wp_loc and sets wp_name to "null".
     */
    void find_waypoint(Location loc, double max_dist) {

        // Counted before the null check, so calls made while no waypoints are loaded still use up
        // update_location's five tries.
        wp_find_count++;

        if (waypoints == null) return;

        long begin = System.currentTimeMillis();

        double min_dist = Double.MAX_VALUE;
        WayPoint nearest_wp = null;

        for (int i = 0; i < waypoints.length; i++) {
            WayPoint wp = waypoints[i];
            double dist = loc.distanceTo(wp.getLocation());
            if (dist < min_dist) {
                min_dist = dist;
                nearest_wp = wp;
            }
        }

        // A waypoint exactly at max_dist still counts.
        if (min_dist <= max_dist) {
            wp_loc = nearest_wp.getLocation();
            wp_name = nearest_wp.getName();
        } else {
            wp_loc = null;
            wp_name = "null";
        }

        long end = System.currentTimeMillis();

        String status = wp_loc != null ? "ok" : "null";

        synchronized (this) {
            log("");
            log_title("find_waypoint " + wp_find_count);
            log(format("%s (%s) %.2f m  %d msec", nearest_wp.getName(), status, min_dist, end - begin));
        }
    }


    /**
     * Kept so that onDestroy can unregister the same receiver objects.
     */
    BroadcastReceiver screen_state_receiver;
    BroadcastReceiver battery_receiver;
    BroadcastReceiver connectivity_receiver;

    /**
     * Sets up the whole service in a fixed order: logs, foreground notification, settings, audio,
     * SRTM3, wake lock, barometer, Bluetooth sensors, location and NMEA listeners, receivers,
     * restart replay, timer, then ANT and Bluetooth connects. Settings are read before anything
     * that uses them, and every Bluetooth object exists before the restart path calls
     * track_resume.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        Context context = getBaseContext();
        assets = new Assets(context);

        // Revision and build time come from bundled asset files and appear only in the log header.
        String revision   = assets.getString("revision.txt");
        long   buildtime  = assets.getLong("buildtime.txt", 0) * 1000;
        String build_date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(buildtime);

        // Check GPS permission

        location_permission = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);

        // Extract version code

        client_version = PackageCompat.getVersionCode(this) * 0.001f;

        // Create folders and files

        stracks_folder = getFilesDir();

        // All data lives below the app's internal files directory.
        gps_folder  = new File(stracks_folder, "gps");
        log_folder  = new File(stracks_folder, "log");
        tmp_folder  = new File(stracks_folder, "tmp");
        srtm3_folder = new File(stracks_folder, "srtm3");
        wp_folder   = new File(stracks_folder, "WayPoints");

        // Each start keeps only the previous log as *_save.txt.
        log_file = new File(log_folder, "service_log.txt");
        log_file_save = new File(log_folder, "service_log_save.txt");
        if (log_file.exists()) log_file.renameTo(log_file_save);

        bt_log_file = new File(log_folder, "bluetooth_log.txt");
        bt_log_file_save = new File(log_folder, "bluetooth_log_save.txt");
        if (bt_log_file.exists()) bt_log_file.renameTo(bt_log_file_save);

        // The fixed name current_track.gps is what every track test checks.
        current_gps_file = new File(gps_folder, "current_track.gps");
        current_crs_file = new File(stracks_folder, "current_course.trk");

        // Checked before any writer is opened: an existing track file means the service was
        // restarted during a track.
        boolean restart = current_gps_file.exists();

        gps_writer = null;
        log_writer = null;
        bt_log_writer = null;

        // If a log file cannot be opened, its writer stays null and logging falls back to logcat
        // only.
        try {
            log_writer = new FileWriter(log_file);
            bt_log_writer = new FileWriter(bt_log_file);
        } catch (IOException e) {
            showToast(e.toString());
        }

        log("");
        log("-------------------------------");
        log(format("sTracks-%.3f DataService ", client_version));
        log(format("revision: %s", revision));
        log(format("build:    %s", build_date));
        String mode = "START: ";
        if (restart) mode = "RESTART: ";
        String datetime = mode + current_date_and_time();
        log("-------------------------------");
        log("");
        log(datetime);
        log("");

        // Create Notification

		log_title("start notification");

        // Bitmaps for the notification; the GPS icons are tinted red and green.
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.crankset512a_white);
        gps_icon_off = MyBitmap.bitmap_from_image(getBaseContext(), R.drawable.location64_red, 0xffa00000);
        gps_icon_on  = MyBitmap.bitmap_from_image(getBaseContext(), R.drawable.location64_green, 0xff00a000);

        // Create notification manager

        notificationManager = getSystemService(NotificationManager.class);

        // Create Channel

        if (Build.VERSION.SDK_INT >= 26) {     // O: Oreo/Android 8.0

            // Channel 1 is silent and low importance, so the once-a-second redraw makes no noise.
            NotificationChannel notificationChannel1 =
                    new NotificationChannel(CHANNEL1_ID, CHANNEL1_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel1.setSound(null, null);
            notificationChannel1.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel1);

            // Channel 2 uses high importance so that popups are shown prominently.
            NotificationChannel notificationChannel2 =
                    new NotificationChannel(CHANNEL2_ID, CHANNEL2_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel2);
        }


        // Create Notification Builder

        if (Build.VERSION.SDK_INT >= 26) { // O: Oreo/Android 8.0
            // API 26 and later need a channel in the builder.
            notificationBuilder = new Notification.Builder(this, CHANNEL1_ID);
        } else {
            notificationBuilder = new Notification.Builder(this);
        }

        notificationBuilder.setContentTitle("sTracks");
        notificationBuilder.setContentText("Service started.");
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        notificationBuilder.setSmallIcon(R.drawable.bike32a);

        // The ongoing flag keeps the notification from being swiped away while the service runs.
        notificationBuilder.setOngoing(true);

        // Fills the builder with the idle layout before startForeground builds from it.
        notrack_notify();

        // Start Service in Foreground

        if (Build.VERSION.SDK_INT >= 29) {
            // API 29 and later declare the location foreground service type.
            startForeground(NOTIFICATION_ID1, notificationBuilder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID1, notificationBuilder.build());
        }

        // Read Configuration

        prefs = getSharedPreferences("sTracksPrefsFile", 0);
        // Must run before TotalAscent is set up, the SRTM3 URL is built and the Bluetooth
        // auto-connect flags are applied below.
        read_config();

        totalAsc.setAscentEps(ascent_eps);
        totalAsc.setMinDist(point_mindist);

		// Waypoints load on a worker thread; home_loc and waypoint calibration become available
		// when it finishes.
		new MyThread() { public void run() {
			read_waypoints();
		}}.start();

        // The current media and notification volumes are saved before any sound plays, for
        // restoring later.
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        stream_type_notify = AudioManager.STREAM_NOTIFICATION;
        stream_volume_notify = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        stream_type_media = AudioManager.STREAM_MUSIC;
        stream_volume_media = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Create SRTM3 Matrix

        String url = xserver_host + srtm3_xs_path;
        log_title("SRTM3 Matrix");
        log("url = " + url);
        // The download URL joins xserver_host and the SRTM3 path; log output from the matrix goes
        // to the service log.
        srtm3_matrix = new srtm3Matrix(srtm3_folder, null, url) {
            public void write_log(String msg) {
                synchronized(this) {
                    log(msg);
                }
            }
        };

        location_buffer = new LocationBuffer();

        // Init globals

        track_name_long = "";
        track_name = "";
        current_loc = null;

        // Acquire CPU Wakelock

        log("");
        log_title("wake_lock");
        // The partial wake lock keeps the CPU and the timer running with the screen off until
        // onDestroy.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wake_lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyPowerManagerTag1");
        wake_lock.acquire();

        // Barometer Sensor Listener

        log_title("Barometer Listener");
        SensorManager sensorManager;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Without a pressure sensor, barometer altitude is turned off whatever the preference
        // says.
        barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (barometer != null) {
            sensorManager.registerListener(
                    new MySensorEventListener(), barometer, SensorManager.SENSOR_DELAY_NORMAL);

        } else {
            log("NO BAROMETER");
            use_barometer_altitude = false;
        }

        // BT Devices

        bt_any = new Bluetooth(this, "any") {
            // Each Bluetooth object logs to both the service log and the Bluetooth log.
            public void writeLog(String msg) {
                log(msg);
                bt_log(msg);
            }
            public void handle_message(String msg) {
                String name = getDeviceName();
                update_device_message("bt_any", name, "message", msg);
            }
            // The generic device only reports its details once, then disconnects and announces the
            // log file path.
            public void update_device(String name, String address, String status, String data) {
                bt_log("");
                bt_log("update_device");
                bt_log("name = " + name);
                bt_log("addr = " + address);
                bt_log("stat = " + status);
                bt_log("data = " + data);
                bt_any.disconnect();
                update_device_message("bt_log", bt_log_file.getPath(), "", "");
            }
        };
        // The generic device connects only when asked.
        bt_any.setAutoConnect(false);
        bt_any.registerReceiver();

        bt_hrt = new Bluetooth(this, "hrt") {
            public void writeLog(String msg) {
                log(msg);
                bt_log(msg);
            }
            public void handle_message(String msg) {
                String name = getDeviceName();
                update_device_message("bt_hrate", name, "message", msg);
            }
            public void update_device(String name, String address, String status, String data) {
                // The configured heart-rate name replaces the reported one; connecting plays sound
                // 0.
                if (!bt_hrate_connect_name.equals("")) name = bt_hrate_connect_name;
                update_bt_device_message(this, "bt_hrate", name, status, address, 0);
            }
            public void update_data(String data[]) {
                // Null data means no measurements, and the heart rate is set to 0.
                if (data == null) {
                    update_hrate(0, 0);
                    return;
                }
                // Data arrives as string arrays whose first field is the record type; "bat"
                // carries the battery level in field 1.
                if (data[0].equals("bat")) {
                    update_device_message("bt_hrate", getDeviceName(), "battery", data[1]);
                    return;
                }
                // A heart-rate record has the bpm in field 1.
                if (! data[0].equals("hrt")) return;
                int hrate = Integer.parseInt(data[1]);
                update_hrate(hrate, 0);
            }
        };
        bt_hrt.setAutoConnect(bt_hrate_auto_connect);
        bt_hrt.registerReceiver();

        bt_pwr = new Bluetooth(this, "pwr") {
            public void writeLog(String msg) {
                log(msg);
                bt_log(msg);
            }
            public void handle_message(String msg) {
                String name = getDeviceName();
                update_device_message("bt_power", name, "message", msg);
            }
            // Every status change resets the crank, wheel and torque baselines, so the next record
            // starts new references.
            public void update_device(String name, String address, String status, String data) {
                if (!bt_power_connect_name.equals("")) name = bt_power_connect_name;
                update_bt_device_message(this, "bt_power", name, status, address, 1);
                start_crank_revolutions = -1;
                start_wheel_revolutions = -1;
                last_accumulated_torque = -1;
            }
            public void update_data(String data[]) {
                String name = getDeviceName();
                if (data == null) {
                    update_power(0);
                    return;
                }
                if (data[0].equals("bat")) {
                    update_device_message("bt_power", name, "battery", data[1]);
                    return;
                }
                if (data[0].equals("ctrl")) {
                    String val = data[1];
                    update_device_message("bt_power", name, "zero offset", val);
                    return;
                }
                if (!data[0].equals("pwr")) return;

                // Power record fields: 1 is power, 3 cumulative torque, 4 cumulative wheel
                // revolutions, 5 wheel event time, 6 cumulative crank revolutions and 7 crank
                // event time; -1 marks an absent field.
                int power = Integer.parseInt(data[1]);
                Integer.parseInt(data[2]);
                int sum_torque = Integer.parseInt(data[3]);
                long crevs = Long.parseLong(data[4]);
                int crev_t = Integer.parseInt(data[5]);
                int cadera = Integer.parseInt(data[6]);
                int cadera_t = Integer.parseInt(data[7]);

                // Power is averaged on every record.
                update_power(power);

                // The first torque sample becomes the reference, and only differences are
                // averaged.
                if (sum_torque != -1) {
                    if (last_accumulated_torque == -1) last_accumulated_torque = sum_torque;
                    int delta_torque = sum_torque - last_accumulated_torque;
                    // Wrap at 2048. Example: the previous value 2040 and the new value 8 give
                    // -2032 + 2048 = 16.
                    if (delta_torque < 0) delta_torque += 2048;
                    last_accumulated_torque = sum_torque;
                    update_torque(delta_torque);
                }

                // Crank revolutions are counted from the first value seen and wrap at 65536; event
                // times wrap at 64000.
                if (cadera != -1) {
                    if (start_crank_revolutions == -1) {
                        log("CRANK REVOLUTIONS: " + cadera);
                        start_crank_revolutions = cadera;
                    }
                    // Crank count relative to the baseline, corrected after the counter wraps.
                    int delta_cadera = cadera - start_crank_revolutions;
                    if (delta_cadera < 0) delta_cadera += 65536;
                    int diff_cadera = delta_cadera - current_crank_revolutions;
                    int diff_cadera_t = cadera_t - current_crank_revolution_t;
                    // Time difference in thousandths of a second, corrected after the timer wraps.
                    if (diff_cadera_t < 0) diff_cadera_t += 64000;
                    current_crank_revolutions = delta_cadera;
                    current_crank_revolution_t = cadera_t;
                    // No new revolution and no new event time means the crank has stopped, giving
                    // 0 rpm; a new time without a revolution changes nothing.
                    if (diff_cadera == 0) {
                        if (diff_cadera_t == 0) update_cadence(0);
                    } else if (diff_cadera_t > 0) {
                        // rpm = 60 × revolutions / seconds. Example: 2 revolutions in 1500 units
                        // (1.5 s) give 80 rpm.
                        update_cadence(60 * diff_cadera / (diff_cadera_t * 0.001f));
                    }
                }

                // Wheel revolutions are counted from the first value, with 32-bit wrap, and event
                // times wrap at 32000.
                if (crevs != -1) {
                    if (start_wheel_revolutions == -1) {
                        log("WHEEL REVOLUTIONS: " + crevs);
                        start_wheel_revolutions = crevs;
                    }
                    long delta_crevs = crevs - start_wheel_revolutions;
                    // Adding 2^32 undoes a wrap of the 32-bit wheel counter.
                    if (delta_crevs < 0) delta_crevs += 4294967296L;
                    long diff_crevs = delta_crevs - current_wheel_revolutions;
                    int diff_crev_t = crev_t - current_wheel_revolution_t;
                    if (diff_crev_t < 0) diff_crev_t += 32000;
                    current_wheel_revolutions = delta_crevs;
                    current_wheel_revolution_t = crev_t;
                    // 2.11 m per wheel revolution turns the count into distance.
                    float wheel_dist = 2.11f * current_wheel_revolutions;
                    float wheel_speed = 0;
                    if (diff_crevs > 0 && diff_crev_t > 0) {
                        // Speed in m/s. Example: 3 revolutions in 1000 units (1 s) give 6.33 m/s.
                        wheel_speed = 2.11f * diff_crevs / (diff_crev_t * 0.001f);
                    }
                    // A fixed indoor speed overrides sensor wheel data.
                    if (indoor_fixed_speed == 0) {
                        update_wheel_distance(wheel_dist, wheel_speed);
                    }
                }
            }
        };
        bt_pwr.setAutoConnect(bt_power_auto_connect);
        bt_pwr.setAutoControl(false);
        bt_pwr.registerReceiver();

        // The cadence sensor shares current_crank_revolutions and its time with the power meter's
        // crank handling.
        bt_cad = new Bluetooth(this, "cad") {
            public void writeLog(String msg) {
                log(msg);
                bt_log(msg);
            }
            public void handle_message(String msg) {
                String name = getDeviceName();
                update_device_message("bt_cadence", name, "message", msg);
            }
            public void update_device(String name, String address, String status, String data) {
                update_bt_device_message(this, "bt_cadence", name, status, address, 1);
            }
            public void update_data(String data[]) {
                if (data == null) {
                    update_cadence(0);
                    return;
                }
                if (data[0].equals("bat")) {
                    update_device_message("bt_cadence", getDeviceName(), "battery", data[1]);
                    return;
                }
                if (!data[0].equals("cad")) return;
                // Cadence record fields: 3 is the cumulative crank count and 4 the event time; the
                // count has no baseline or wrap handling here.
                int crevs = Integer.parseInt(data[3]);
                int crev_t = Integer.parseInt(data[4]);

                // Differences since the previous record, with the same 64000 time wrap.
                int diff_crevs = crevs - current_crank_revolutions;
                int diff_crev_t = crev_t - current_crank_revolution_t;
                if (diff_crev_t < 0) diff_crev_t += 64000;
                current_crank_revolutions = crevs;
                current_crank_revolution_t = crev_t;
                // Unlike the power handler, a record with no new revolution gives 0 rpm at once.
                if (diff_crevs == 0) {
                    update_cadence(0);
                } else if (diff_crev_t > 0) {
                    update_cadence(60 * diff_crevs / (diff_crev_t * 0.001f));
                }
            }
        };
        bt_cad.setAutoConnect(bt_cadence_auto_connect);
        bt_cad.registerReceiver();

        // The temperature sensor reads in hundredths of a degree; sound index -1 keeps it silent.
        bt_tmp = new Bluetooth(this, "tmp") {
            public void writeLog(String msg) {
                log(msg);
                bt_log(msg);
            }
            public void handle_message(String msg) {
                String name = getDeviceName();
                update_device_message("bt_temperature", name, "message", msg);
            }
            public void update_device(String name, String address, String status, String data) {
                update_bt_device_message(this, "bt_temperature", name, status, address, -1);
            }
            public void update_data(String data[]) {
                if (data == null) {
                    update_temperature(0);
                    return;
                }
                if (data[0].equals("bat")) {
                    update_device_message("bt_temperature", getDeviceName(), "battery", data[1]);
                    return;
                }
                if (data[0].equals("tmp")) {
                    int i = Integer.parseInt(data[1]);
                    // Example: 2150 gives 21.5.
                    float temp = i * 0.01f;
                    update_temperature(temp);
                }

            }
        };
        bt_tmp.setAutoConnect(bt_temp_auto_connect);
        bt_tmp.registerReceiver();

        // The fitness device reports only battery levels here; sound index -1 keeps it silent.
        bt_fit = new Bluetooth(this, "fit") {
            public void writeLog(String msg) {
                log(msg);
                bt_log(msg);
            }
            public void handle_message(String msg) {
                String name = getDeviceName();
                update_device_message("bt_fitness", name, "message", msg);
            }
            public void update_device(String name, String address, String status, String data) {
                update_bt_device_message(this, "bt_fitness", name, status, address, -1);
            }
            public void update_data(String data[]) {
                if (data == null) return;
                if (data[0].equals("bat")) {
                    update_device_message("bt_fitness", getDeviceName(), "battery", data[1]);
                    return;
                }
                for (int i=0; i<data.length; i++) {
                }

            }
        };
        // Always set to auto-connect, whatever bt_fitness_auto_connect says.
        bt_fit.setAutoConnect(true);
        bt_fit.registerReceiver();

        // LocationManager

        log_title("Location Manager");
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Unless GpsService reports running, any test provider on the GPS provider is removed,
        // with errors ignored.
        if (! GpsService.isRunning) {
            try {
                locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
            }
        }
        // This local value only decides whether to prompt; it does not change the field of the
        // same name.
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        log_title("GPS PROVIDER: " + (gps_enabled ? "enabled" : "disabled"));
        // With the provider off, a toast appears and the location settings open after 2 s from the
        // main handler.
        if (! gps_enabled) {
            showToast(string_gps_deactivated);
            Intent gps_intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            gps_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            handler.postDelayed(
                new Runnable() { public void run() { startActivity(gps_intent); }}, 2000);
        }

        // NMEA Listener

        log_title("Add NMEA Listener");

        boolean nmea_listener_ok;

        // API 24 and later use OnNmeaMessageListener; older versions use the legacy interface
        // through reflection.
        if (Build.VERSION.SDK_INT >= 24) {     // Nougat/7.0

            nmea_msg_listener = new OnNmeaMessageListener() {
                public void onNmeaMessage(String s, long t) {
                    handleNmeaMessage(s, t);
                }
            };
            // Both paths call handleNmeaMessage with sentence and timestamp.
            nmea_listener_ok = locationManager.addNmeaListener(nmea_msg_listener);
        } else {
            nmea_listener = new GpsStatus.NmeaListener() {
                public void onNmeaReceived(long t, String s) {
                    handleNmeaMessage(s, t);
                }
            };
            nmea_listener_ok = addNmeaListenerReflection(nmea_listener);
        }
        if (! nmea_listener_ok) log("Adding NMEA-Listener failed");

        // Request Location Update

        gps_available = false;

		log_title("Location Listener");

        locationListener = new MyLocationListener();

        try {
            // Requests GPS updates every second; an exception, for instance without location
            // permission, is logged and the service keeps running without locations.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, locationMinTime, locationMinDist, locationListener);

        } catch (Exception e) {
            log("requestLocationUpdates: " + e.toString());
        }

        // Get Last Known Locations

        String info = "";
        // Display position of last known GPS Location
        log("");
        log("Last Known Locations");
        // The cached GPS position gets the same geoid correction as live locations.
        Location gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (gps_loc != null) {
            double alt = gps_loc.getAltitude() - geoid_correction;
            gps_loc.setAltitude(alt);
            Date date = new Date(gps_loc.getTime());
            info = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            log("GPS " + info);
            info = format("%.6f / %.6f / %3.0f acc: %.0f", gps_loc.getLatitude(), gps_loc.getLongitude(), gps_loc.getAltitude(), gps_loc.getAccuracy());
            log(info);
            log("");
        }
        // Display position of last known Network Location
        Location net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (net_loc != null) {
            Date date = new Date(net_loc.getTime());
            info = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            log("NET " + info);
            info = format("%.6f / %.6f / %3.0f acc: %.0f", net_loc.getLatitude(), net_loc.getLongitude(), net_loc.getAltitude(), net_loc.getAccuracy());
            log(info);
            log("");
        }

        // Determine most recent known location

        long gps_time = gps_loc == null ? 0 : gps_loc.getTime();
        long net_time = net_loc == null ? 0 : net_loc.getTime();
        // The newer of the cached GPS and network positions wins; with both missing, both times
        // are 0 and the null GPS one is taken.
        last_known_loc = net_time > gps_time ? net_loc : gps_loc;

        // With no cached position, the home waypoint object or a new location is used, and it is
        // then set to fixed default coordinates.
        if (last_known_loc == null) {

            if (home_loc != null) {
                last_known_loc = home_loc;
            } else {
                last_known_loc = new Location("gps");
            }

            // default location
            last_known_loc.setLatitude(49.78458);
            last_known_loc.setLongitude(6.70925);
            last_known_loc.setAltitude(130);
        }

        // The seed lets update_location broadcast before the first real location; it is recognized
        // later by reference.
        current_loc = last_known_loc;

        // Asks SRTM3 for the startup area early so terrain data is ready sooner.
        if (use_srtm3_altitude && last_known_loc != null) {
            srtm3_matrix.getAltitude(last_known_loc);
        }

        // Register Battery Listener

        registerReceiver(battery_receiver = new BroadcastReceiver() {

            // Battery level is stored as a 0..1 fraction, or -1 when the level or scale is
            // missing.
            public void onReceive(Context c, Intent i) {
                int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    battery_level = (float) level/(float) scale;
                } else {
                    battery_level = -1;
                }
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Register Network Receiver

        registerReceiver(
            connectivity_receiver = new BroadcastReceiver() {
                // Works out Wi-Fi and cellular availability from the active network's transports
                // and broadcasts only the flags that changed.
                @Override public void onReceive(Context context, Intent intent) {

                    boolean wifi_connected = false;
                    boolean mobile_connected = false;

                    ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    // No active network leaves both flags false.
                    Network network = conMan.getActiveNetwork();

                    if (network != null) {

                        NetworkCapabilities capabilities = conMan.getNetworkCapabilities(network);

                        if (capabilities != null) {

                            wifi_connected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                            mobile_connected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                        }
                    }

                    String status;

                    // Local and field values share names; the field is updated only on change,
                    // together with a message.
                    if (wifi_connected != DataService.this.wifi_connected) {
                        status = wifi_connected ? "available" : "unavailable";
                        DataService.this.wifi_connected = wifi_connected;
                        update_device_message("network", "", status, "wifi");
                    }

                    if (mobile_connected != DataService.this.mobile_connected) {
                        status = mobile_connected ? "available" : "unavailable";
                        DataService.this.mobile_connected = mobile_connected;
                        update_device_message("network", "", status, "mobile");
                    }

                    // Recomputed on every broadcast, changed or not.
                    network_connected = DataService.this.wifi_connected || DataService.this.mobile_connected;
                }
            },
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Check for restart
		
		if (restart) {
			// Restart path: the replay rebuilds totals, resume reopens the file for appending, and
			// the server is told of the restart.
			log_title("Service Restart");
			reload_gps();
			track_resume();
			send_tracking_cmd("service_restart " + current_date_and_time());
		}

        // Start Timer

        tick_count = 0;
        // A 100000000 ms count with 1000 ms ticks, about 27.8 hours of one-second ticks; onFinish
        // does nothing.
        cdt = new CountDownTimer(100000000, 1000) {
            public void onTick(long millisUntilFinished) {

                // Cleared during file replays.
                if (! cdt_enabled) return;

                // The location update runs before the notification so the notification shows this
                // tick's totals.
                update_location();

                update_notification();

                // Every 60 ticks, about once a minute, the temperature sensor is read when it has
                // an address.
                if (tick_count % 60 == 0) {
                    if (bt_tmp.getDeviceAddress() != null) bt_tmp.read();
                }
                tick_count++;
            }
            public void onFinish() { }
        };
        // Enabled just before the timer starts, after any replay has finished.
        cdt_enabled = true;
        cdt.start();

        // Builds the wearable summary once at startup.
        update_wearable();

        // Start ANT Scan

        log("");
        log_title("Start ANT+ Scanning.");
        // ANT starts from a worker thread that posts to the main looper, so onCreate does not wait
        // for it.
        new MyThread() { public void run() {
            handler.post(new Runnable() { public void run() {

                startAnt();
            }});
        }}.start();

        // Connect BT Devices

        new MyThread() { public void run() {

            // Stored Bluetooth devices connect on a worker thread; empty addresses are skipped.
            log_title("Connect BT devices.");

            if (! bt_hrate_connect_address.equals("")) {
                bt_hrt.connect(bt_hrate_connect_address);
            }

            if (! bt_power_connect_address.equals("")) {
                bt_pwr.connect(bt_power_connect_address);
            }

            if (! bt_cadence_connect_address.equals("")) {
                bt_cad.connect(bt_cadence_connect_address);
            }

            if (! bt_temp_connect_address.equals("")) {
                bt_tmp.connect(bt_temp_connect_address);
            }

            if (! bt_fitness_connect_address.equals("")) {
                bt_fit.connect(bt_fitness_connect_address);
            }

        }}.start();


        // A missing gps folder is reported as a popup.
        if (! gps_folder.exists()) {
            notifyPopup("sTracks", "Folder not existing.");
        }

        log_title("onCreate finished");
    }


    /**
     * Executes one command from the intent's "cmd" extra with optional "param1" and "param2". A
     * missing intent or extra gives empty strings, which match no command; the notification is
     * redrawn after every command, and the service always asks to be restarted as sticky.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY is passed in place of the incoming flags and also returned below, so the
		// system recreates the service after killing it.
		super.onStartCommand(intent, Service.START_STICKY, startId);
		
		String cmd = "";
		String param1 = "";
		String param2 = "";
		
		if (intent != null) {
			if (intent.hasExtra("cmd"))    cmd    = intent.getStringExtra("cmd");
			if (intent.hasExtra("param1")) param1 = intent.getStringExtra("param1");
			if (intent.hasExtra("param2")) param2 = intent.getStringExtra("param2");
		}

		// Config command parameters are left out of the log.
		if (cmd.equals("update_config")) {
			log_title("cmd: " + cmd);
		} else {
			log_title("cmd: " + cmd + " " + param1 + " " + param2);
		}

        if (cmd.equals("crash")) {
            new MyThread() { public void run() {
                sleep(1000);
                play_sound(null);
            }}.start();

        } else if (cmd.equals("load_current_course")) {

            // param1 is passed on as the direction, where "reverse" reverses the course.
            load_current_course(param1);

		} else if (cmd.equals("update_config")) {

			// param1 holds ';'-separated key=value settings.
			update_config(param1);

		} else if (cmd.equals("login")) {

			// Login sets both the user and the tracking name.
			user_name = param1;
			tracking_name = param1;

		} else if (cmd.equals("logout")) {

			user_name = "";
			tracking_name = "";

		} else if (cmd.equals("gps")) {

			// Enabling GPS leaves indoor mode, clears the fixed speed and requests updates again;
			// the signal counts as unavailable until a location arrives.
			if (param1.equals("enable")) {
                gps_enabled = true;
                gps_available = false;
                indoor_mode = false;
                indoor_fixed_speed = 0;
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, locationMinTime, locationMinDist,
                        locationListener);
            }

            // Disabling resets the ANT wheel distance when ANT is present and reports GPS as
            // unavailable; location updates are not removed here.
            if (param1.equals("disable")) {
                gps_enabled = false;
                if (ant != null) ant.resetWheelDistance();
                update_gps_status(false, "cmd");
            }

        } else if (cmd.equals("baro_calibrate")) {

            // User calibration to the altitude in param1; with no location and accuracy 0, neither
            // the accuracy check nor the 3 m check can skip it.
            baro_calibrate("User", Float.parseFloat(param1), null, 0, 0);

        } else if (cmd.equals("sound")) {
			
			// Sound test: the running sound stops, an empty param1 plays the default sound, and
			// param2 overrides the level for this one sound only.
			stop_sound();
			
			if (param1.equals("")) param1 = "default";

            // acoustic_signals_volume

			int vol_tmp = acoustic_signals_volume;
            if (! param2.equals("")) acoustic_signals_volume = Integer.parseInt(param2);

            play_sound(param1);

            // The saved level is restored right after play_sound returns.
            acoustic_signals_volume = vol_tmp;
			
		} else if (cmd.equals("speak")) {
			
		    // param1 and param2 become the two spoken phrases.
		    String uri = "tts:" + param1 + ":" + param2;
		    play_sound(uri);

        } else if (cmd.equals("bt_connect")) {

            // param1 chooses the Bluetooth object, and param2 is the address.
            if (param1.equals("any")) bt_any.connect(param2);
            if (param1.equals("hrt")) bt_hrt.connect(param2);
            if (param1.equals("pwr")) bt_pwr.connect(param2);
            if (param1.equals("cad")) bt_cad.connect(param2);
            if (param1.equals("tmp")) bt_tmp.connect(param2);
            if (param1.equals("fit")) bt_fit.connect(param2);

        } else if (cmd.equals("bt_status")) {

            if (param1.equals("any")) bt_any.status(param2);
            if (param1.equals("hrt")) bt_hrt.status(param2);
            if (param1.equals("pwr")) bt_pwr.status(param2);
            if (param1.equals("cad")) bt_cad.status(param2);
            if (param1.equals("tmp")) bt_tmp.status(param2);
            if (param1.equals("fit")) bt_fit.status(param2);

        }

        // Commands in the chain above never match here, so this second chain only adds more
        // commands.
        if (cmd.equals("bt_control")) {

            if (param1.equals("pwr")) bt_pwr.writeControl("Zero Offset", param2);

        } else if (cmd.equals("bt_disconnect")) {

			// "all" disconnects every Bluetooth object.
			if (param1.equals("any") || param1.equals("all")) bt_any.disconnect();
			if (param1.equals("hrt") || param1.equals("all")) bt_hrt.disconnect();
			if (param1.equals("pwr") || param1.equals("all")) bt_pwr.disconnect();
			if (param1.equals("cad") || param1.equals("all")) bt_cad.disconnect();
			if (param1.equals("tmp") || param1.equals("all")) bt_tmp.disconnect();
			if (param1.equals("fit") || param1.equals("all")) bt_fit.disconnect();
			
		} else if (cmd.equals("ant_update")) {
		
			ant.updateStatus();

        } else if (cmd.equals("ant_start")) {

		    // The heart rate is cleared, and the update times of restarted sensors are reset so
		    // check_ant_timeout waits for fresh data.
		    current_hrate = 0;

            if (param1.equals("all")) {
                ant.startScanning("all");
                hrate_last_update_time = 0;
                power_last_update_time = 0;
                cadence_last_update_time = 0;
            } else if (param1.equals("hrate")) {
                ant.startScanning("hrate");
                hrate_last_update_time = 0;
            } else if (param1.equals("power")) {
                ant.startScanning("power");
                power_last_update_time = 0;
            } else if (param1.equals("cadence")) {
                ant.startScanning("cadence");
                cadence_last_update_time = 0;
            }

        } else if (cmd.equals("ant_stop")) {

		    if (param1.equals("all")) {
		        ant.stopScanning("all");
            } else if (param1.equals("hrate")) {
                ant.stopHeartRateScanning();
            } else if (param1.equals("power")) {
                ant.stopPowerScanning();
            } else if (param1.equals("cadence")) {
                ant.stopCadenceScanning();
            }

        } else if (cmd.equals("ant_restart")) {

		    // "disconnect" also forgets every stored ANT device number and connect count, so no
		    // device reconnects automatically.
		    if (param1.equals("disconnect")) {
                ant_hrate_connect_name = "";
                ant_hrate_connect_count = 0;
                ant_power_connect_name = "";
                ant_power_connect_count = 0;
                ant_cadence_connect_name = "";
                ant_cadence_connect_count = 0;
                ant_temp_connect_name = "";
                ant_temp_connect_count = 0;
            }

            ant_restart_scanning("user reset");

        } else if (cmd.equals("ant_connect")) {

            if (param1.equals("hrate"))   ant.connectToHeartRateDevice(param2);
            if (param1.equals("power"))   ant.connectToPowerDevice(param2);
            if (param1.equals("cadence")) ant.connectToCadenceDevice(param2);
            if (param1.equals("temp"))    ant.connectToTempDevice(param2);

        } else if (cmd.equals("ant_disconnect")) {

		    // Disconnecting forgets the device number and clears the update time, so the timeout
		    // check stops watching that sensor.
		    if (param1.equals("hrate")) {
                ant_hrate_connect_name = "";
                hrate_last_update_time = 0;
                ant.disconnectHeartRateDevice(param2);
            } else if (param1.equals("power")) {
                ant_power_connect_name = "";
                power_last_update_time = 0;
                ant.disconnectPowerDevice(param2);
            } else if (param1.equals("cadence")) {
                ant_cadence_connect_name = "";
                cadence_last_update_time = 0;
                ant.disconnectCadenceDevice(param2);
            } else if (param1.equals("temp")) {
                ant_temp_connect_name = "";
                temp_last_update_time = 0;
                ant.disconnectTempDevice(param2);
            }

        } else if (cmd.equals("ant_pwr_calibrate")) {

            ant.pwrManualCalibration();

        } else if (cmd.equals("ant_pwr_auto_zero")) {

            ant.pwrSetAutoZero(true);

        } else if (cmd.equals("exit") ||
		   (cmd.equals("disconnect") && gps_writer == null) ) {
			// "exit" always stops the service; "disconnect" stops it only when nothing is
			// recording; onDestroy then ends the process.
			update_wearable();
			send_tracking_cmd("service_stop");
			stopSelf();

        } else if (cmd.equals("stop_self")) {

            // Stops the service without the wearable summary or the tracking message.
            stopSelf();

        } else if (cmd.equals("connect")) {
            // After 1 s, GPS and network states are broadcast again so that a newly connected UI
            // gets them.
            new MyThread() { public void run() {
                sleep(1000);
                String status = gps_available ? "available" : "unavailable";
                update_device_message("gps", "", status, "start");
                status = wifi_connected ? "available" : "unavailable";
                update_device_message("network", "", status, "wifi");
                status = mobile_connected ? "available" : "unavailable";
                update_device_message("network", "", status, "mobile");
            }}.start();

            // Exit/Reconnect within a track
			// set savepoint if track process survived a disconnect
            if (gps_writer != null) write_gps_line("#resuming");

		} else if (cmd.equals("begin")) {

			// param1 is the track name.
			track_begin(param1);

		} else if (cmd.equals("resume")) {

			track_resume();

		} else if (cmd.equals("finish")) {
			
			track_finish();

		} else if (cmd.equals("stop")) {

            track_stop();

		} else if (cmd.equals("start")) {

		    // "start indoor" enters indoor mode with the speed in m/s from param2, clears the
		    // course match and turns off SRTM3 downloads.
		    if (param1.equals("indoor")) {
		        indoor_mode = true;
		        course_current_p = -1;
		        indoor_fixed_speed = Float.parseFloat(param2);
                current_wheel_speed = indoor_fixed_speed;
		        log(format("indoor_fixed_speed = %.2f m/s", indoor_fixed_speed));
		        srtm3_matrix.set_auto_download(false);
            }
		    // Every "start" opens or continues recording, indoor or not.
		    track_start();

		} else if (cmd.equals("lap")) {
		
			// A manual lap plays the lap sound and writes the marker without changing the lap
			// counters.
			play_sound(7);
			write_gps_line("#lap");			
		}
		
        // Every command, including unknown ones, redraws the notification.
        update_notification();

		return Service.START_STICKY;
	}

	
	/**
	 * Tears down in order: timer, notifications, NMEA and location listeners, Bluetooth devices,
	 * receivers and wake lock, then kills the process after a short delay.
	 */
	@Override
	public void onDestroy() {

        log_title("onDestroy");
				
		// The timer is stopped first so that no tick runs against resources being released.
		cdt.cancel();
        notificationManager.cancel(NOTIFICATION_ID1);
        notificationManager.cancel(NOTIFICATION_ID2);

        // GPS_PROVIDER

        if (Build.VERSION.SDK_INT >= 24) {     // Android Nougat 7.0

            // Only listeners that were registered are removed.
            if (gnssStatusCallback != null) locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            if (nmea_msg_listener != null) locationManager.removeNmeaListener(nmea_msg_listener);

        } else {

            if (gpsStatusListener != null) locationManager.removeGpsStatusListener(gpsStatusListener);
            if (nmea_listener != null) removeNmeaListenerReflection(nmea_listener);
        }
        locationManager.removeUpdates(locationListener);

        // Bluetooth Devices

        log("Disconnect BT-Devices");
        // Every Bluetooth object is disconnected and unregistered; all except the heart-rate one
        // are also closed.
        bt_hrt.disconnect(); bt_hrt.unregisterReceiver();
        bt_pwr.disconnect(); bt_pwr.unregisterReceiver();  bt_pwr.close();
        bt_cad.disconnect(); bt_cad.unregisterReceiver();  bt_cad.close();
        bt_tmp.disconnect(); bt_tmp.unregisterReceiver();  bt_tmp.close();
        bt_fit.disconnect(); bt_fit.unregisterReceiver();  bt_fit.close();
        bt_any.disconnect(); bt_any.unregisterReceiver();  bt_any.close();

        // Unregister receivers

        log("Unregister Receivers");
        // The same receiver objects registered in onCreate are unregistered.
        unregisterReceiver(battery_receiver);
        unregisterReceiver(connectivity_receiver);

        // Release CPU WakeLock

        log("Release Wake Lock");
        // Releasing lets the CPU sleep again.
        wake_lock.release();

        super.onDestroy();

        // Kill DataService Process

        log("Kill Process");

        // A daemon thread ends the whole process 500 ms after teardown, so nothing outlives the
        // service.
        MyThread thread = new MyThread() { public void run() {
            sleep(500);
            android.os.Process.killProcess(android.os.Process.myPid());
        }};
        thread.setDaemon(true);
        thread.start();
	}


    /**
     * Only logs the change.
     */
    public void onConfigurationChanged(Configuration newConfiguration){

        log_title("onConfigurationChanged");
        super.onConfigurationChanged(newConfiguration);
    }


    /**
     * Only logs task removal; the service keeps running.
     */
    public void onTaskRemoved(Intent rootIntent) {

        log_title("onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Only logs the low-memory event.
     */
    public void onLowMemory() {

        log_title("onLowMemory");

        super.onLowMemory();
    }


    /**
     * Logs a trim level only when it changes from the previous call.
     */
    public void onTrimMemory(int level) {

        if (level != trim_memory_level) {
            log_title("onTrimMemory  level = " + level);
        }
        trim_memory_level = level;

        super.onTrimMemory(level);
    }


    /**
     * Returning null means clients cannot bind; the app talks to the service only through start
     * intents and broadcasts.
     */
    public IBinder onBind(Intent arg0) { 

		log_title("onBind");
		
    	return null;
    }

}
