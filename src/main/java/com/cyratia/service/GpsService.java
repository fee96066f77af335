/*
 * Runs GpsPlayer inside a foreground service controlled by intents. onCreate creates a
 * low-importance channel on API 26+, posts an ongoing notification with a stop button and calls
 * startForeground. onStartCommand reads the extras cmd, file, speed, start, accuracy and skip. For
 * "play" it configures and starts the player, but only when the app holds the mock-location app
 * op. For "stop" it stops both the player and the service. isRunning is true from onCreate until
 * onDestroy.
 */
package com.cyratia.service;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyratia.stracks.R;

import com.cyratia.share.compat.PackageCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GpsService extends Service {

    /**
     * Static, so other classes can read it without binding to the service.
     */
    public static boolean isRunning = false;

    File         stracks_folder, gps_folder, current_gps_file;
    Bitmap       icon;

    /**
     * Bound to the main looper so toasts can be shown from any thread.
     */
    Handler      handler = new Handler(Looper.getMainLooper());
    GpsPlayer    gps_player;

    /**
     * Version code scaled by 0.001, so 1234 becomes 1.234.
     */
    float client_version;

    int  icon_res;

    static final String CHANNEL_ID = "GPS_Service_ID";
    static final String CHANNEL_NAME = "sTracks GPS Service";
    static final int    NOTIFICATION_ID = 9662;

    NotificationManager notificationManager;
    Notification.Builder notificationBuilder;
    LocationListener locationListener;
    LocationManager locationManager;

    private String current_time() {
        Date date = new GregorianCalendar().getTime();
        String strTime = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(date);
        return strTime;
    }

	private void log(String s) {
		Log.v("GpsService",  s.equals("") ? " " : s);
	}

    public void copy_file(File src, File dst) {
        try {
            FileInputStream  fis  = new FileInputStream(src);
            FileOutputStream fos  = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fis.close();
            fos.close();
        } catch (IOException e) {
            log("copy_file: "+e.toString());
        }
    }

    public void showToast(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a custom view with the title, the text and a button whose PendingIntent restarts this
     * service with cmd "stop". Below API 24 only the plain text is set, since custom content views
     * with DecoratedCustomViewStyle need API 24. Reposting under NOTIFICATION_ID replaces the
     * foreground notification in place.
     */
    void notify(String utext, String itext) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_gps);

        int textColor = Color.BLACK;
        contentView.setTextColor(R.id.notification_title, textColor);
        contentView.setTextColor(R.id.notification_text, textColor);

        Intent intent = new Intent(this, GpsService.class);
        intent.putExtra("cmd", "stop");

        int pending_flags  = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and refresh its extras.
        PendingIntent btn_intent = PendingIntent.getService(this, 12745, intent, pending_flags);

        contentView.setOnClickPendingIntent(R.id.notification_button, btn_intent);
        contentView.setTextViewText(R.id.notification_title, utext);
        contentView.setTextViewText(R.id.notification_text, itext);

        if (Build.VERSION.SDK_INT < 24) {
            notificationBuilder.setContentText(itext);
        } else {
            notificationBuilder.setCustomContentView(contentView);
            notificationBuilder.setStyle(new Notification.DecoratedCustomViewStyle());
        }

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
	
	/**
	 * True only when the mock-location app op is allowed for this uid and package; any exception
	 * gives false.
	 */
	boolean mockEnabled() {
		boolean mock_enabled = false;
		try {
			AppOpsManager opsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			mock_enabled = opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
		} catch (Exception e) {
		}
		return mock_enabled;
	}

	@Override
	public void onCreate() {

		super.onCreate();

        getPackageManager();
        client_version = PackageCompat.getVersionCode(this) * 0.001f;

        stracks_folder       = getFilesDir();
        gps_folder           = new File(stracks_folder, "gps");

        // The current-track file only decides which messages are logged here.
        boolean restart = false;
        current_gps_file    = new File(gps_folder, "current_track.gps");
        if (current_gps_file.exists()) restart = true;

        // Creating the player also deletes any leftover play file.
        gps_player = new GpsPlayer(this);

        if (restart) {
            log("onCreate (RESTART)");
        } else {
            log("onCreate");
        }

        log("");
        log("start notification");
        notificationManager = (NotificationManager) getSystemService(NotificationManager.class);

        if (Build.VERSION.SDK_INT < 26) {
            notificationBuilder = new Notification.Builder(this);
        } else {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
        }

        notificationBuilder.setVisibility(-1);
        notificationBuilder.setSmallIcon(R.drawable.play_white48);
        notificationBuilder.setOngoing(true);

        notify("GPS Player", "");

        // Uses the same id as notify, so later notify calls update this foreground notification.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());

        isRunning = true;

        if (restart) {
            log("Service Restart");
        }

        log("onCreate finished");
        log("");

	}
	
/**
 * With a null intent, such as a sticky restart, cmd stays "", nothing is run and START_STICKY is
 * returned again.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
		String cmd;
		String wpt_file_name;
	    float  speed;
        float  accuracy;
	    int    start_dist;
	    boolean skip_breaks;


        cmd = "";
        wpt_file_name = null;
        speed = 1;
        accuracy = 5;
        start_dist = 0;
        skip_breaks = true;

	    if (intent != null) {

            if (intent.hasExtra("cmd")) {
                cmd = intent.getStringExtra("cmd");
            }

            skip_breaks = true;
            if (intent.hasExtra("skip")) {
                skip_breaks = intent.getBooleanExtra("skip", true);
            }

            if (intent.hasExtra("file")) {
                wpt_file_name = intent.getStringExtra("file");
            }

            if (intent.hasExtra("speed")) {
                speed = intent.getFloatExtra("speed", 1);
            }

            if (intent.hasExtra("start")) {
                start_dist = intent.getIntExtra("start", 0);
            }

            if (intent.hasExtra("accuracy")) {
                accuracy = intent.getFloatExtra("accuracy", 5);
            }

        }

		log("");
		log("onStartCommand "+current_time());
		log("command = "+cmd);
		log("fname  = "+wpt_file_name);
		log("speed  = "+speed);
        log("start  = "+start_dist);

		if (cmd.equals("play")) {
			
			// Without the app op, the test provider calls would fail, so the service stops itself
			// instead.
			if (!mockEnabled()) {
				showToast("Mock Location not enabled");
				stopSelf();
			} else {
				File in_file  = new File(wpt_file_name);
				// Locale.US keeps a dot decimal, so speed 2 shows as "GPS Player  2.0 x".
				notify(String.format(Locale.US,"GPS Player  %.1f x", speed), in_file.getName());
                gps_player.setMaxBreak(2000);
                // Runs after setMaxBreak and overwrites max_break with 2000 or 0, depending on
                // skip.
                gps_player.setSkipBreaks(skip_breaks);
                gps_player.setSpeed(speed);
                gps_player.setStart(start_dist);
                gps_player.setAccuracy(accuracy);
                gps_player.start(in_file);
			}
		}

		if (cmd.equals("stop")) {
			if (gps_player != null) gps_player.stop();
			// Nulled so that onDestroy, triggered by stopSelf, does not call stop again.
			gps_player = null;
			stopSelf();
		}
		
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		log("onDestroy");
        if (gps_player != null) gps_player.stop();
		notificationManager.cancel(NOTIFICATION_ID);
		super.onDestroy();
        isRunning = false;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged: "+newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
	    log("onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
	    log("onLowMemory");
        super.onLowMemory();
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
	public IBinder onBind(Intent arg0) {
	    log("onBind");
		return null;
	}

}
