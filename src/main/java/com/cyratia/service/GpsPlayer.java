/*
 * Replays a track file as mock locations through the LocationManager test provider named "gps".
 * start copies the input to a play file in the app's files directory; that file's existence marks
 * the player as busy. It then registers the test provider and runs read_trk on a MyThread. The
 * reader sleeps between points according to their timestamps divided by speed_factor and pushes
 * each point through sendLocation. stop deletes the play file, sets stopped and removes the
 * provider. It runs when the track ends or when a caller invokes it. Toasts are posted to the main
 * looper because playback runs off the main thread.
 */
package com.cyratia.service;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.cyratia.gpx.TrkReader;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class GpsPlayer {

    String         provider_name = "gps";
    Context        context;
    LocationManager location_manager;
    File           rootDir, play_file, trk_file;
    float          speed_factor;
    boolean        skip_breaks = true;
    /**
     * Upper bound in ms on any pause between points; 0 means pauses are not capped.
     */
    long           max_break;
    float          gps_acc    = 5;
    int            start_dist = 0;
    MyThread       trk_thread = null;
    Handler        handler;
    /**
     * Set by stop and checked at every track point, so playback on the reader thread ends at the
     * next point after stop.
     */
    boolean        stopped = false;

    static void log(String s) {
        Log.v("GpsPlayer", s);
    }

    public GpsPlayer(Context context_) {
        context = context_;
        handler = new Handler(Looper.getMainLooper());
        rootDir    = context.getFilesDir();
        play_file  = new File(rootDir, "gps_player.trk");
        // A play file left from an earlier run would make start report busy, so it is removed
        // here.
        if (play_file.exists()) {
            showToast("GPS-Player: delete play file.");
            play_file.delete();
        }
        speed_factor = 1;
        max_break   = 2000;
        location_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    void showToast(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies in 1 KB chunks. An IOException is only logged, and start goes on regardless.
     */
    void copy_file(File from, File to) {
        try {
            FileInputStream  in   = new FileInputStream(from);
            FileOutputStream out  = new FileOutputStream(to);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            log("copy_file: "+e.toString());
        }
    }

    /**
     * Replaces whatever setMaxBreak stored: true caps pauses at 2000 ms, and false uncaps them.
     */
    void setSkipBreaks(boolean val) {
        skip_breaks = val;
        max_break = (skip_breaks)
                    ?   2000
                    : 0;
    }

    void setSpeed(float times) {
        speed_factor = times;
    }

    void setStart(int dist) {
        start_dist = dist;
    }

    void setMaxBreak(long max_ms) {
        max_break = max_ms;
    }

    void setAccuracy(float acc) {
        gps_acc = acc;
    }

    /**
     * Stamps the fix with the current wall-clock time and elapsed-realtime nanos rather than the
     * recorded time. Failures, for example when no test provider is registered, are only logged.
     */
    void sendLocation(double longi, double lati, double alti, float accuracy, float speed) {

        long time = System.currentTimeMillis();

        Location loc = new Location(provider_name);
        loc.setTime(time);
        loc.setLongitude(longi);
        loc.setLatitude(lati);
        loc.setAltitude(alti);
        loc.setAccuracy(accuracy);
        loc.setSpeed(speed);
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        try {
            location_manager.setTestProviderLocation(provider_name, loc);
        } catch (Exception e) {
            log(e.toString());
        }

    }

    void read_trk(File in_file) {

        TrkReader reader = new TrkReader(in_file) {

            long last_time = 0;

            @Override
            public void file_error(String site, String text) {
                showToast("Error: "+text);
            }

            @Override
            public boolean handle_trackpoint(int num, Location loc, double dist, double speed, double ascent,
                                             int htraw, int htsmoothed, int htlo, int hthi) {

                // Points before start_dist are skipped without any sleep. last_time stays 0 for
                // them, so the first point played is sent immediately.
                if (dist < start_dist) return true;
                if (stopped) return false;

                long   time = loc.getTime();
                double longi = loc.getLongitude();
                double lati = loc.getLatitude();
                double alti = loc.getAltitude();
                Math.pow(1.0 - loc.getAltitude()*0.0065/288.15, 5.225);

                if (last_time != 0) {
                    // 10 ms is taken off each gap. For example, points 1000 ms apart at speed 2
                    // sleep (int)(990/2 + 0.5) = 495 ms. A 60 s gap with max_break 2000 is cut to
                    // 2000 ms, which becomes 1000 ms at speed 2.
                    long dtime = time-last_time-10;
                    if (max_break > 0 && dtime > max_break) dtime = max_break;
                    if (dtime > 0) {
                        trk_thread.sleep((int) (dtime / speed_factor +0.5f));
                    }
                }

                // Reported speed is multiplied by the same factor, so it matches the sped-up
                // replay.
                sendLocation(longi, lati, alti, gps_acc, (float) speed*speed_factor);
                last_time = time;

                return true;
            }

            @Override
            public void handle_track_end() {
                // Reaching the end of the file runs the full stop: the play file is deleted and
                // the provider is removed.
                GpsPlayer.this.stop();
            }
        };

        reader.read();

    }

    /**
     * Creating the play file first marks the player busy for any later start call. Provider setup
     * errors are only toasted, and the thread starts anyway. stopped is reset so that an earlier
     * stop does not end this run.
     */
    void start(final File in_file) {

        if (play_file.exists()) {
            showToast("GPS-Player is busy.");
            return;
        }

        trk_file = in_file;
        copy_file(in_file, play_file);

        showToast("GpsPlayer: " + in_file.getName() + "  speed: " + speed_factor);

        try {
            // Flags by position: no network, satellite, cell or monetary cost; altitude and speed
            // are supported, bearing is not.
            location_manager.addTestProvider(provider_name, false, false, false,
                    false, true, true, false,
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            location_manager.setTestProviderEnabled(provider_name, true);
            location_manager.setTestProviderStatus(provider_name,
                    LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        } catch (Exception e) {
            showToast(e.toString());
        }

        stopped = false;

        trk_thread = new MyThread() {

            @Override
            public void run() {
                read_trk(play_file);
            }

        };

        trk_thread.start();

    }

    /**
     * stopped makes repeated calls do nothing, and a missing play file means playback was never
     * started. The play file is deleted before stopped is set and the provider removed.
     */
    void stop() {

        if (stopped) return;

        if (!play_file.exists()) {
            showToast("GPS-Player not running.");
            return;
        }

        play_file.delete();
        stopped = true;
        trk_file = null;

        try {
            location_manager.removeTestProvider(provider_name);
        } catch (Exception e) {
            log(e.toString());
        }

        showToast("GpsPlayer stopped.");

    }

}
