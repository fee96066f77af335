/*
 * Sets up the app at startup and routes what arrives afterwards into fields inherited from
 * sTracksTimer. folder_init lays out the file tree under the internal files directory and picks a
 * secondary storage volume if there is one. activity_init logs build and device facts, installs a
 * crash handler, wires the title bar and popup menu, and builds the update, account, ascent,
 * sensor and GNSS helpers. It also registers a receiver that turns data-service broadcasts into
 * sensor state and track points. activity_start relies on the File fields that folder_init sets,
 * so folder_init must run before it. The menu methods map numeric ids to dialogs, and CrashHandler
 * chains onto whatever default handler was installed before it.
 */
package com.cyratia.stracks;

import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.accounts.GoogleFitClient;
import com.cyratia.accounts.Strava;
import com.cyratia.ascent.TotalAscent;
import com.cyratia.share.activity.CrashReportActivity;
import com.cyratia.share.app.SoftwareUpdate;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Holds only startup and menu code; every field it reads or writes comes from the superclasses.
 */
public abstract class sTracksInit extends sTracksTimer {
	
	/**
	 * Builds every folder and file path from the internal files directory. It uses mkdir, not
	 * mkdirs, so a parent has to exist before its child; that is why Tracks and Courses are
	 * created before their Trash and Server subfolders.
	 */
	@Override
	public void folder_init() {
		log("");
		log("FOLDER INIT");
		// sd_root is only logged in this method; nothing below builds a path from it.
		sd_root = Environment.getExternalStorageDirectory();
		files_dir = getFilesDir();
		ext_files_dir = getExternalFilesDir(null);
		// These two are reset before the scan, so a later call that finds no secondary volume
		// leaves them null instead of pointing at a volume from an earlier call.
		external_sd_root = null;
		external_files_dir = null;
		// getExternalFilesDirs returns one entry per storage volume, and an entry can be null when
		// its volume is not mounted. The loop skips null entries and the entry equal to
		// ext_files_dir, then takes the first remaining volume.
		File[] files = getExternalFilesDirs(null);
        for(File f : files) {
        	if (f == null) continue;
        	String path = f.getPath();
        	if (ext_files_dir != null) {
        		if (ext_files_dir.getPath().equals(path)) continue;
        	}
            external_files_dir = f;
            // The volume root is the part of the path before "/Android/". For example,
            // "/storage/card/Android/data/app/files" gives "/storage/card". If the marker is
            // missing, external_files_dir is still set but external_sd_root stays null.
            int pos = path.indexOf("/Android/");
            if(pos != -1)
            	external_sd_root = new File(path.substring(0, pos));
            // Only the first other volume is used, even when several are mounted.
            break;
        }
		// All app folders below are rooted in app-private internal storage, not on the shared
		// external directory.
		program_folder = files_dir;
		maps_folder = new File(program_folder, "maps");
		// This folder stays null when no secondary volume was found, which is why its mkdir
		// further down is guarded.
		maps_folder_external = null;
		if (external_files_dir != null)
			maps_folder_external = new File(external_files_dir, "maps");
		tmp_folder = new File(program_folder, "tmp");
		log_folder = new File(program_folder, "log");
		gps_folder = new File(program_folder, "gps");
		export_folder = new File(program_folder, "export");
		track_folder = new File(program_folder, "Tracks");
		track_trash_folder = new File(track_folder, "Trash");
		track_server_folder = new File(track_folder, "Server");
		course_folder = new File(program_folder, "Courses");
		course_trash_folder = new File(course_folder, "Trash");
		course_server_folder = new File(course_folder, "Server");
		waypoint_folder = new File(program_folder, "WayPoints");
		foto_folder = new File(program_folder, "Fotos");
		srtm3_folder = new File(program_folder, "srtm3");
		// A failed mkdir is not checked here; the File fields are set whether or not the directory
		// was created.
		if (!track_folder.exists()) track_folder.mkdir();
		if (!track_trash_folder.exists()) track_trash_folder.mkdir();
		if (!track_server_folder.exists()) track_server_folder.mkdir();
		if (!course_folder.exists()) course_folder.mkdir();
		if (!course_trash_folder.exists()) course_trash_folder.mkdir();
		if (!course_server_folder.exists()) course_server_folder.mkdir();
		if (!export_folder.exists()) export_folder.mkdir();
		if (!waypoint_folder.exists()) waypoint_folder.mkdir();
		if (!maps_folder.exists()) maps_folder.mkdir();
		if (!log_folder.exists()) log_folder.mkdir();
		if (!gps_folder.exists()) gps_folder.mkdir();
		if (!srtm3_folder.exists()) srtm3_folder.mkdir();
		if (!foto_folder.exists()) foto_folder.mkdir();
		if (!tmp_folder.exists()) tmp_folder.mkdir();
		if (maps_folder_external != null) {
			if (!maps_folder_external.exists()) maps_folder_external.mkdir();
		}
		// These are only path objects; no file is created here. relnotes_file is filled later in
		// activity_init by copying from the assets.
		relnotes_file = new File(program_folder, "Release-Notes.txt");
		current_gps_file = new File(gps_folder, "current_track.gps");
		current_course_file = new File(program_folder, "current_course.trk");
		log_file = new File(log_folder, "logfile.txt");
		log_file_save = new File(log_folder, "logfile_save.txt");
		service_log_file = new File(log_folder, "service_log.txt");
		// crash_file and crash_file_save share a file name but sit in different folders,
		// program_folder and log_folder.
		crash_file = new File(program_folder, "crash_report.txt");
		crash_file_save = new File(log_folder, "crash_report.txt");
		tracklist_log_file = new File(log_folder, "tracklist_log.txt");
		bt_device_file  = new File(program_folder, "bt_devices.txt");

		log("");
		log_file_path("sd_root", sd_root);
		log("");
		log_file_path("files_dir", files_dir);
		log("");
		log_file_path("ext_files_dir", ext_files_dir);
		log("");
		log_file_path("external_sd_root", external_sd_root);
		log("");
		log_file_path("external_files_dir", external_files_dir);
		log("");
		log_file_path("program_folder", program_folder);
		log("");
	}	
	
	/**
	 * Does the one-time setup in a fixed order. Version facts are logged first, then folder_init
	 * sets the File fields that the crash handler, the Strava temp dir and the asset copy need,
	 * then the views, clients, sensors and config are set up. The receivers and the last-known
	 * location come at the end.
	 */
	@Override
	public void activity_init() {
		log("");
		log(format("ACTIVITY INIT  t = %d msec", getElapsedTime()));

		// One formatter with the default locale and time zone renders all four timestamps as, for
		// example, "05.03.2024 14:07:09".
		Date now = new GregorianCalendar().getTime();
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		String now_string = sdf1.format(now);

		// build_time is a millisecond epoch value wrapped in a Date. install_time and update_time
		// go straight to format, which accepts a Date or a Number.
		Date bt = new Date(build_time);
		String build_time_string = sdf1.format(bt);		
		String install_string = sdf1.format(install_time);
		String update_string = sdf1.format(update_time);

		log("");
		log(now_string);
		log("-------------------------------");
		log("sTracks  %.3f / %s", client_version, svn_revision);
		log("-------------------------------");
		log(pkg_name);
		log("");
		log("Target SDK: " + target_sdk);
		log("");
		log("Build Time: " + build_time_string);
		log("Installed:  " + install_string);
		log("Updated:    " + update_string);

		// Must come before the crash handler is installed, because the handler writes to
		// crash_file and reads log_file and service_log_file.
		folder_init();

		// A crash writes its stack trace to crash_file and opens the crash report, then hands on
		// to the handler that was there before.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// When activity_init runs again, the current default may already be a CrashHandler.
		// Unwrapping it keeps handlers from stacking. For example, with system handler S, the
		// first run installs A(S); a second run sees A, takes S, and installs B(S), so a crash
		// writes one report and reaches S once.
		if (previous instanceof CrashHandler) previous = ((CrashHandler) previous).previous;
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));

    	// penaltyListener needs API 28. The policy is only set for package names ending in
    	// "devel", so release builds keep the default VM policy.
    	if (Build.VERSION.SDK_INT >= 28) {
    		if (pkg_name.endsWith("devel")) {
	    		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
	    	    builder.detectAll();
	    	    builder.penaltyLog();
	    	    // The listener runs on its own single-thread executor. A violation outside the
	    	    // four listed kinds is rethrown as an uncaught exception on that thread, so it
	    	    // goes to the default handler installed above and produces a crash report.
	    	    builder.penaltyListener(Executors.newSingleThreadExecutor(), new StrictMode.OnVmViolationListener() {
					@Override
					public void onVmViolation(Violation violation) {
				    	String item = violation.getClass().getName();
				    	StringWriter trace = new StringWriter();
				    	violation.printStackTrace(new PrintWriter(trace));
						log("Strict Mode");
						log(item);
						log("");
						log("Strack Trace");
						log(trace.toString());
						log("");
						// these violations are only logged
						if (item.equals("android.os.strictmode.LeakedClosableViolation")) {
						} else if (item.equals("android.os.strictmode.UnsafeIntentLaunchViolation")) {
						} else if (item.equals("android.os.strictmode.IncorrectContextUseViolation")) {
						} else if (item.equals("android.os.strictmode.InstanceCountViolation")) {
						} else {
							throw new RuntimeException("Strict Mode Violation", violation);
						}					
					}
	    	    });
	    	    StrictMode.setVmPolicy(builder.build());
    		}
    	}
    	
        layout_inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        white_overlay = (View)findViewById(R.id.white_overlay);
		// INVISIBLE keeps the white overlay's layout space, while GONE removes the black overlay
		// from layout until it is shown.
		white_overlay.setVisibility(View.INVISIBLE);	

		black_overlay = (View)findViewById(R.id.black_overlay);
		black_overlay.setVisibility(View.GONE);
		// Returning true consumes every touch on the black overlay, so nothing underneath reacts
		// while it covers the screen; the touch only turns the screen back on.
		black_overlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				turnScreenOn();
				return true;
			}
		});	

		main_layout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
			}
		});

		PackageManager pm = getPackageManager();

        // getPackageInfo throws when the package is not installed. The empty catch then leaves the
        // version field at its prior value, and the same holds for the three lookups below.
        try {
    		PackageInfo pi = pm.getPackageInfo("com.dsi.ant.plugins.antplus", 0);
    		if(pi != null)
    			antplus_plugins_version = pi.versionName;
		} catch (Exception e) {}

        try {
    		PackageInfo pi = pm.getPackageInfo("com.dsi.ant.service.socket", 0);
    		if(pi != null)
    			ant_radio_version = pi.versionName;
		} catch (Exception e) {}

        try {
    		PackageInfo pi = pm.getPackageInfo("com.dsi.ant.server", 0);
    		if(pi != null)
    			ant_hal_version = pi.versionName;
		} catch (Exception e) {}

        try {
    		PackageInfo pi = pm.getPackageInfo("com.dsi.ant.usbservice", 0);
    		if(pi != null)
    			ant_usb_version = pi.versionName;
		} catch (Exception e) {}

		log("ANT SERVICES");
		log("ant_radio_version = " + ant_radio_version);
		log("ant_hal_version = " + ant_hal_version);
		log("ant_usb_version = " + ant_usb_version);
		log("ant_plugins_version = " + antplus_plugins_version);
		log("");
        
		// The Strava client reports back through these overrides, which forward to the activity's
		// own update, dialog, toast and log methods.
		strava = new Strava() {
			@Override
			public void update(String what, String response, long size, boolean locked) {
				strava_update(what, response, size, locked);
			}
			@Override
			public void ack(String title, String message) {
				acknowledge(title, message);
			}
			@Override
			public void showToast(String s) {
				show_toast(s);
			}
			@Override
			public void writeLog(String s) {
				log(s);
			}
		};
		strava.setTmpDir(tmp_folder);
		
		// Title height in dp is one seventeenth of the screen height, truncated and then clamped
		// to 35..50. For example, 640 dp gives 37, 900 dp gives 52 and is clamped to 50, and 560
		// dp gives 32 and is raised to 35.
		title_height = (int)(screen_height_dp/17.0f);
		if (title_height < 35) title_height = 35;
		if (title_height > 50) title_height = 50;
		
		title_bar = (LinearLayout)findViewById(R.id.title_bar);
		// The layout height is in pixels, so the dp value goes through DipToPixels first.
		title_bar.getLayoutParams().height = DipToPixels(title_height);

		title_view = (TextView)findViewById(R.id.title_text);
		title_view.setClickable(true);

		title_image1a = (ImageView)findViewById(R.id.title_image1a);
		title_image1b = (ImageView)findViewById(R.id.title_image1b);
		title_image1c = (ImageView)findViewById(R.id.title_image1c);
		title_image1d = (ImageView)findViewById(R.id.title_image1d);

		title_image_lock = (ImageView)findViewById(R.id.title_image_lock);
		title_image_lock.setClickable(false);

		title_progress = (ProgressBar)findViewById(R.id.title_progress);
		
		title_menu_button = (ImageButton)findViewById(R.id.title_menu_button);
         
		// The version is passed as version_code scaled by 0.001, so a code of 1234 becomes 1.234.
		prog_update = new SoftwareUpdate(this, program_folder, "stracks", "sTracks", ((float) version_code) * 0.001f) {
			@Override
			public void write_log(String s) {
				log(s);
			}
			@Override
			public void error_handler(String s) {
				show_toast("Update Error: " + s);
			}
		};
		// developer_mode selects both the host and the update folder, so development builds look
		// for updates in a separate place.
		if (developer_mode) {
			prog_update.set_host(developer_host);
			prog_update.set_update_dir("stracks_devel");
		} else {
			prog_update.set_host(server_host);
			prog_update.set_update_dir("stracks");
		}
		prog_update.set_svn_revision(svn_revision);
		prog_update.set_build_time(build_string);
		prog_update.set_prefs_name("sTracksPrefsFile");

		googleFitClient = new GoogleFitClient(this) {
			@Override
			public void toast(String s) {
				show_toast(s);
			}
			@Override
			public void ack(String title, String message) {
				acknowledge(title, message);
			}
			@Override
			public void write_log(String s) {
				log(s);
			}
		};
		googleFitClient.connectSilent();
		
		// This only tracks the pressed state so update_title can draw it. Returning false lets the
		// click and long-click listeners below still receive the event.
		title_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					title_bar_touched = true;
				}
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					title_bar_touched = false;
				}
				update_title();
				return false;
			}
		});

		// Clicks do nothing while the display is locked. In layout-configuring mode a click opens
		// the help page; otherwise it runs button action 6.
		title_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (display_locked) return;
				if (layout_configuring) {
					start_help_web_view("config_page.html");
				} else
					call_button_action(6);
			}
		});
		
		// The pressed flag is cleared here because the long press fires while the finger is still
		// down. Every branch returns true, so a long press never also fires the click action.
		title_view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				vibrate();
				title_bar_touched = false;
				update_title();
				if (display_locked) return true;
				if (layout_configuring) {
					return true;
				} else
					call_button_action(7);
				return true;
			}
		});
		
		title_menu_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// popup_menu is built in init_popup_menu, so that must have run before the first
		    	// tap on this button.
		    	popup_menu.show();
			}
		});

		// Outside developer_mode the long press is consumed and does nothing.
		title_menu_button.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (developer_mode) {
					vibrate();
					developer_dialog();
				}
				return true;
			}
		});

		// Refreshes the release notes on every start, so show_text_file in activity_start always
		// reads the copy bundled with this build.
		assets.copyFile("Release-Notes.txt", relnotes_file);
		
		tf_mono = Typeface.MONOSPACE;
		tf_roboto = assets.getTypeface("Roboto-Regular.ttf");

        // The fixed string is kept only when getDefaultUserAgent throws; otherwise the WebView's
        // own user agent replaces it.
        String ua = "Mozilla/5.0 (Linux; Android 13; Pixel 5) " +
        	        "AppleWebKit/537.36 (KHTML, like Gecko) " +
        	        "Chrome/104.0.0.0 Mobile Safari/537.36";
        try {
        	ua = WebSettings.getDefaultUserAgent(this);
        } catch (Exception e) {};
        user_agent = ua;
        log("");
        log("user agent: " + user_agent);
        log("");
        
        // Reads the permissions this package requests in its manifest. Only those with the
        // "android.permission." prefix are logged, with the prefix removed.
        log("Manifest Permissions");
        try{
            PackageInfo packageInfo = pm.getPackageInfo(pkg_name, PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if(permissions != null){
                for(String permission : permissions){
                	if(!permission.startsWith("android.permission.")) continue;
                	String s = permission.replace("android.permission.", "");
                	log(s);
                	// installPackages is only ever set to true here; a manifest without
                	// INSTALL_PACKAGES leaves it at its prior value.
                	if (s.equals("INSTALL_PACKAGES")) {
                		installPackages = true;
            		}
                	}
                }
        } catch (Exception e) {};
        log("");
        if (installPackages) {
        	log("INSTALL_PACKAGES = YES");
        } else {
        	log("INSTALL_PACKAGES = NO");
        }
        log("");
        if (permission_handler.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
        	log("WRITE_EXTERNAL_STORAGE: YES");
        } else {
        	log("WRITE_EXTERNAL_STORAGE: NO");
        }
        log("");
		log_file_path("program_folder", program_folder);
		log("");
		
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		log("developer mode = " + developer_mode);
		log("");
		log("ANDROID     " + Build.VERSION.RELEASE);
		log("SDK         " + Build.VERSION.SDK_INT);
		log("BOARD       " + Build.BOARD);
		log("BRAND       " + Build.BRAND);
		log("DEVICE      " + Build.DEVICE);
		log("DISPLAY     " + Build.DISPLAY);
		log("ID          " + Build.ID);
        log("MODEL       " + Build.MODEL);
        log("PRODUCT     " + Build.PRODUCT);
        log("TAGS        " + Build.TAGS);
        log("TIME        " + Build.TIME);
        log("");       
        log("ANDROID_ID  " + android_id);
        log("");
        log("saved state =  " + saved_state);
        
		log("");
		log("Display Width  %4d px / %3.0f dp", screen_width, screen_width_dp);
		log("Display Height %4d px / %3.0f dp", screen_height, screen_height_dp);
		log("");
		log("fontScale = %.2f",  getResources().getConfiguration().fontScale);
		log("");
		Runtime info = Runtime.getRuntime();
		// Bytes are divided by 1024 × 1024 to get MB, so a maxMemory of 268435456 gives 256.00.
		max_memory = (float)info.maxMemory() / (1024.0f * 1024.0f);
		log("Max  Memory: %5.2f MB", max_memory);
		log("Free Memory: %5.2f MB", (float)info.freeMemory() / (1024.0f * 1024.0f));

		File path = getFilesDir();
		StatFs stat = new StatFs(path.getPath());
		// Size is block count times block size. The product is taken in long before the float
		// cast, so 1000000 blocks of 4096 bytes give 4096000000 bytes, about 3906 MB, without
		// overflow.
		float total = (float)(stat.getBlockCountLong() * stat.getBlockSizeLong()) / (1024.0f * 1024.0f);
		float avail = (float)(stat.getAvailableBlocksLong() * stat.getBlockSizeLong()) / (1024.0f * 1024.0f);
		log("");
		log("Free Space");
		log("internal : %.0f / %.0f MB", avail, total);
		
		// index only advances for non-null entries, so the logged sdcard numbers count mounted
		// volumes, not positions in the array.
		File[] files = getExternalFilesDirs(null);
		int index = 0;
		for (File file : files) {
			if (file == null) continue;
			StatFs stat2 = new StatFs(file.getPath());
			long bcount = stat2.getBlockCountLong();
			long bsize = stat2.getBlockSizeLong();
			long bavail = stat2.getAvailableBlocksLong();
			float total2 = (float)(bcount * bsize) / (1024.0f * 1024.0f);
			float avail2 = (float)(bavail * stat2.getBlockSizeLong()) / (1024.0f * 1024.0f);
			log("sdcard-%d : %.0f / %.0f MB", index, avail2, total2);
			
			index++;
		}
        
		log("");

		device_name = Build.MODEL;
		GregorianCalendar cal = new GregorianCalendar();
		TimeZone timeZone = cal.getTimeZone();
		// The offset is in milliseconds for the current instant and includes daylight saving time.
		// For example, a zone one hour ahead of UTC, during its summer time, gives 7200000.
		gmt_offset = timeZone.getOffset(cal.getTime().getTime());	
		
		ULocale locale = ULocale.getDefault();
		// The locale country is only a default; a ready SIM card replaces it with its own country
		// code below.
		country_code = locale.getCountry();
		log("Locale Country Code: " + country_code);

		language_code = locale.getLanguage();
		log("Locale Language Code: " + language_code);
		 
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			country_code = tm.getSimCountryIso();
			log("Simcard Country Code: " + country_code);
		}  

		// Only the US measurement system gives 1; metric and every other system give 0.
		if (LocaleData.getMeasurementSystem(locale).equals(LocaleData.MeasurementSystem.US)) {
			unit_system = 1;
		} else {
			unit_system = 0;
		}

		if (Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.equals("sdk")) {
			emulator = true;
		} else {
			emulator = false;
		}

		log("");
		log("EMULATOR = " + emulator);
		log("");		


		sensor_manager = (SensorManager)getSystemService(SENSOR_SERVICE);

		log("Sensors:");

		List<Sensor> deviceSensors = sensor_manager.getSensorList(Sensor.TYPE_ALL);     
		for (int i = 0; i < deviceSensors.size(); i++) {
			Sensor s = deviceSensors.get(i);
			log(format("Sensor-%02d: ", i) + s.getName());  
		}
		log("");

		// A null barometer is what later keeps show_alt_profile from choosing the barometer
		// profile.
		barometer = sensor_manager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		if (barometer == null) {                
			log("NO BAROMETER SENSOR");
		}		

		magnetometer_sensor = sensor_manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accelerometer_sensor = sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		orientation_sensor = sensor_manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		light_sensor = sensor_manager.getDefaultSensor(Sensor.TYPE_LIGHT);
        
		// This listener is only created here, not registered. When it runs, values[0] becomes the
		// heading; the compass view is refreshed if it exists, and the map is rotated when
		// map_mode is 2.
		compass_sensor_listener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}

			@Override
			public void onSensorChanged(SensorEvent event) {
				compass_heading = event.values[0];
				if (compass_view != null) compass_update();
				if (map_mode == 2)
					map_view.setRotation(compass_heading);
			}
		};
		
	      IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	      registerReceiver(batteryReceiver, filter);
			  
		// Both are cleared first, so on a device without Bluetooth LE btAdapter is null and the
		// toast below is shown.
		btManager = null;
		btAdapter = null;
		if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
		    btManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		    if (btManager != null) btAdapter = btManager.getAdapter();
		}
		if (btAdapter == null) {
			show_toast("Bluetooth not supported.");
		}

		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        read_config();

    	// Priority is barometer (2), then SRTM3 (1), then none (0). The barometer is chosen only
    	// when the sensor exists and the option read by read_config is on.
    	if (barometer != null && use_barometer_altitude) {
    		show_alt_profile = 2;
    	} else if (use_srtm3_altitude) {
    		show_alt_profile = 1;
    	} else {
    		show_alt_profile = 0;
    	}	
    	
    	// Set after read_config so the ascent threshold and minimum point distance come from the
    	// loaded settings.
    	totalAsc = new TotalAscent() {
			@Override
			public void writeLog(String s) {
				log(s);				
			}
    	};
    	totalAsc.setAscentEps(ascent_eps);
    	totalAsc.setMinDist(point_mindist);
    	
		// equals is called on strava_access_token, so it must be non-null here; an empty token
		// skips the refresh.
		if (!strava_access_token.equals("")) strava.refresh();
    	
		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE); 
		
	    // GnssStatus.Callback exists from API 24; older devices use the GpsStatus listener in the
	    // else branch.
	    if (Build.VERSION.SDK_INT >= 24) {
	    	GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
				@Override
				public void onStarted() {
					log("GPS_EVENT: started");
				}
				@Override
				public void onStopped() {
					log("GPS_EVENT: stopped");
				}
				@Override
				 public void onFirstFix(int ttffMillis){
					 log(format("GPS_EVENT: first fix (%d msec)", ttffMillis));
				 }
				// The satellite arrays are filled compactly: index i reads from status, and n
				// writes only kept entries. Entries under 1.4 dB-Hz are skipped. For example, 5
				// reported satellites with 2 weak ones give satNumber 3. The cap limits the raw
				// index i, so no more than satNumberMax entries are looked at.
				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					// satNumberUsed counts only kept satellites that are used in the fix, so a
					// weak satellite used in the fix is not counted.
					satNumberUsed = 0;
					int count = status.getSatelliteCount();
					if (count > satNumberMax) count = satNumberMax;
					
					int n = 0;
					for (int i = 0; i < count; i++) {
						float snr = status.getCn0DbHz(i);
						if (snr < 1.4f) continue;
						if (status.usedInFix(i)) satNumberUsed++;
						satType[n] = status.getConstellationType(i);
						satSnr[n] = status.getCn0DbHz(i);
						satID[n] = status.getSvid(i);
						satAzimuth[n] = status.getAzimuthDegrees(i);
						satElevation[n] = status.getElevationDegrees(i);
						satUsed[n] = status.usedInFix(i);
						satAlmanac[n] = status.hasAlmanacData(i);
						satEphemeris[n] = status.hasEphemerisData(i);
						n++;
					}
					satNumber = n;
				}
	    	};
	    	locationManager.registerGnssStatusCallback(gnssStatusCallback);
		} else {
			GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
				@Override
				public void onGpsStatusChanged(int event) {
					switch (event) {
					case GpsStatus.GPS_EVENT_STARTED:
						log("GPS_EVENT: started");
						break;
					case GpsStatus.GPS_EVENT_STOPPED:
						log("GPS_EVENT: stopped");
						break;
					case GpsStatus.GPS_EVENT_FIRST_FIX:
						log("GPS_EVENT: first fix");
						break;
					case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
						// Each status event fetches a fresh GpsStatus snapshot; max and ttf are
						// read but not used.
						GpsStatus gpsStatus = locationManager.getGpsStatus(null);
						int max = gpsStatus.getMaxSatellites();
						int ttf = gpsStatus.getTimeToFirstFix();
						Iterable<GpsSatellite> gps_satellites = gpsStatus.getSatellites();
						satNumber = 0;
						satNumberUsed = 0;
						int n = 0;
						for (GpsSatellite sat : gps_satellites) {
							if (sat.getSnr() < 1.4f) continue;
							if (sat.usedInFix()) satNumberUsed++;
							// constellation type guessed from the PRN range
							if (sat.getPrn() <= 32) {
								satType[n] = 1;
							} else if (sat.getPrn() <= 96) {
								satType[n] = 3;
							} else {
								satType[n] = 5;
							}
							satSnr[n] = sat.getSnr();
							satID[n] = sat.getPrn();
							satAzimuth[n] = sat.getAzimuth();
							satElevation[n] = sat.getElevation();
							satUsed[n] = sat.usedInFix();
							satAlmanac[n] = sat.hasAlmanac();
							satEphemeris[n] = sat.hasEphemeris();
							n++;
							// Unlike the GNSS branch, this cap counts kept satellites, so weak
							// ones skipped earlier do not use up the limit.
							if (n == satNumberMax) break;
						}
						satNumber = n;
						break;
					default:
						break;
					}        	
				}
			};
			locationManager.addGpsStatusListener(gpsStatusListener); 
		}
		// This receiver is only built here; when it is delivered a "message" extra equal to
		// "START", it starts a track.
		wearableReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String local = intent.getAction();
				String s = intent.getStringExtra("message");
				if(s.equals("START")){
					track_start();
				}
			}			
		};
		
		// Dispatches on the intent action. Everything is dropped while a track is loading, so
		// neither device state nor track points change during a load. The device branches mostly
		// return once their device is handled.
		dataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String ma = intent.getAction();

				if (ma == null) return;

				if (track_loading) return;
				
				if (ma.equals("STRACKS_UPDATE_DEVICE_MESSAGE")) {

					String device = intent.getStringExtra("device");
					String name = intent.getStringExtra("name");
					String msg = intent.getStringExtra("msg");
					String val = intent.getStringExtra("val");
					log("");
					log("UPDATE_DEVICE_MESSAGE");
					log("device: " + device);
					log("name:   " + name);
					log("msg:    " + msg);
					log("value:  " + val);

					// val picks the network type, and msg decides the flag: "available" sets it
					// true, and any other msg sets it false.
					if (device.equals("network")) {
						if (val.equals("wifi")) 
							network_wifi_connected = msg.equals("available");
						else if (val.equals("mobile"))
							network_mobile_connected = msg.equals("available");
						return;
					}
					
					if (device.equals("gps")) {
						gps_available = msg.equals("available");
						return;
					}

					// get/display bluetooth messages for heart rate belt
					if (device.equals("bt_hrate")) {
						// Unlike the other Bluetooth branches, heart rate writes the config only
						// when the connected address differs from the stored one. The device is
						// still added to the device file on every connect.
						if (msg.equals("connected")) {
							bt_hrate_connect_state = 0;
							if (!bt_hrate_connect_address.equals(val)) {
								bt_hrate_connect_address = val;
								bt_hrate_device_name = name;
								bt_hrate_connect_name = name;
								write_config();
							}
							bt_add_device(bt_device_file, "hrt", val, bt_hrate_connect_name);
						}
						if (msg.equals("available")) bt_hrate_connect_state = 2;
						if (msg.equals("unavailable")) bt_hrate_connect_state = 1;
						if (msg.equals("disconnected")) {
							bt_hrate_connect_state = 0;
							bt_hrate_device_name = "";
							bt_hrate_connect_address = "";
							bt_hrate_battery_level = "";
						}
						if (msg.equals("battery")) bt_hrate_battery_level = val;
						if (msg.equals("message")) show_toast(val);
						
						// The open Bluetooth dialog is refreshed only when it shows the same
						// sensor type, so a dialog for another sensor keeps its own values.
						if (bt_dialog != null) {
							if (bt_dialog.getType().equals("hrt")) {
								bt_dialog.setConnectName(bt_hrate_connect_name);
								bt_dialog.setConnectAddress(bt_hrate_connect_address);
								bt_dialog.setConnectState(bt_hrate_connect_state);
								bt_dialog.setBatteryLevel(bt_hrate_battery_level);
								bt_dialog.update();
							}
						}
						return;
					}

					// get/display bluetooth messages for power sensor
					if (device.equals("bt_power")) {
						if (msg.equals("connected")) {
							bt_power_connect_state = 0;
							bt_power_device_name = name;
							bt_power_connect_name = name;

							bt_power_connect_address = val;
							write_config();
							bt_add_device(bt_device_file, "pwr", val, name);
						}
						if (msg.equals("unavailable")) bt_power_connect_state = 1;
						if (msg.equals("available")) bt_power_connect_state = 2;
						if (msg.equals("disconnected")) {
							bt_power_connect_state = 0;
							bt_power_device_name = "";
							bt_power_connect_address = "";
							bt_power_battery_level = "";
						}
						if (msg.equals("battery")) bt_power_battery_level = val;
						// s holds the text for the dialog, or for a toast when no dialog is open.
						// A "message" that starts with "Error" is toasted at once instead.
						String s = "";
						if (msg.equals("message")) {
							if (!val.startsWith("Error")) {
								s = val;
							}
							else show_toast(val);
						}
						int color = 0xff0000aa;
						// Zero offset results are traced as: "200C01" gives "Zero Offset: 200C01"
						// in the default color, "2003FF" gives a red failure, and "1A" gives "Zero
						// Offset not available." in red.
						if (msg.equals("zero offset")) {
							if (!val.startsWith("20")) {
								s = "Zero Offset not available.";
								color = Color.RED;
							} else {
								if (val.equals("200C01")) { 
									s = "Zero Offset: " + val;
									color = 0xff0000aa;
								} else {
									s = "Zero Offset failed: " + val;
									color = Color.RED;
								}
							}
						}
						// With no dialog open, a non-empty s goes to a toast. An open dialog of
						// another type gets nothing for this message.
						if (bt_dialog == null) {
							if (!s.equals("")) show_toast(s);
						} else {
							if (bt_dialog.getType().equals("pwr")) {
								bt_dialog.setMessage(s, color);
								bt_dialog.setConnectName(bt_power_connect_name);
								bt_dialog.setConnectAddress(bt_power_connect_address);
								bt_dialog.setConnectState(bt_power_connect_state);
								bt_dialog.setBatteryLevel(bt_power_battery_level);
								bt_dialog.update();
							}
						}
						return;
					}
					

					// get/display bluetooth messages for cadence sensor
					if (device.equals("bt_cadence")) {
						if (msg.equals("connected")) {
							bt_cadence_connect_state = 0;
							bt_cadence_device_name = name;
							bt_cadence_connect_name = name;
							bt_cadence_connect_address = val;
							write_config();
							bt_add_device(bt_device_file, "cad", val, name);
						}
						if (msg.equals("available")) bt_cadence_connect_state = 2;
						if (msg.equals("unavailable")) bt_cadence_connect_state = 1;
						if (msg.equals("disconnected")) {
							bt_cadence_connect_state = 0;
							bt_cadence_device_name = "";
							bt_cadence_connect_address = "";
							bt_cadence_battery_level = "";
						}
						if (msg.equals("battery")) bt_cadence_battery_level = val;
						if (msg.equals("message")) show_toast(val);
						if (bt_dialog != null) {
							if (bt_dialog.getType().equals("cad")) {
								bt_dialog.setConnectName(bt_cadence_connect_name);
								bt_dialog.setConnectAddress(bt_cadence_connect_address);
								bt_dialog.setConnectState(bt_cadence_connect_state);
								bt_dialog.setBatteryLevel(bt_cadence_battery_level);
								bt_dialog.update();
							}
						}
						return;
					}

					// get/display bluetooth messages for temperature sensor
					if (device.equals("bt_temperature")) {
						if (msg.equals("connected")) {
							bt_temp_connect_state = 0;
							bt_temp_device_name = name;
							bt_temp_connect_name = name;
							bt_temp_connect_address = val;
							write_config();
							bt_add_device(bt_device_file, "tmp", val, name);
						}
						if (msg.equals("available")) bt_temp_connect_state = 2;
						if (msg.equals("unavailable")) bt_temp_connect_state = 1;
						if (msg.equals("disconnected")) {
							bt_temp_connect_state = 0;
							bt_temp_device_name = "";
							bt_temp_connect_address = "";
							bt_temp_battery_level = "";
						}
						if (msg.equals("battery")) bt_temp_battery_level = val;
						if (msg.equals("message")) show_toast(val);
						if (bt_dialog != null) {
							if (bt_dialog.getType().equals("tmp")) {
								bt_dialog.setConnectName(bt_temp_connect_name);
								bt_dialog.setConnectAddress(bt_temp_connect_address);
								bt_dialog.setConnectState(bt_temp_connect_state);
								bt_dialog.setBatteryLevel(bt_temp_battery_level);
								bt_dialog.update();
							}
						}
						return;
					}

					// get/display bluetooth messages for fitness equipment
					if (device.equals("bt_fitness")) {
						if (msg.equals("connected")) {
							bt_fitness_connect_state = 0;
							bt_fitness_device_name = name;
							bt_fitness_connect_name = name;
							bt_fitness_connect_address = val;
							write_config();
							bt_add_device(bt_device_file, "fit", val, name);
						}
						if (msg.equals("available")) bt_fitness_connect_state = 2;
						if (msg.equals("unavailable")) bt_fitness_connect_state = 1;
						if (msg.equals("disconnected")) {
							bt_fitness_connect_state = 0;
							bt_fitness_device_name = "";
							bt_fitness_connect_address = "";
							bt_fitness_battery_level = "";
						}
						if (msg.equals("battery")) bt_fitness_battery_level = val;
						if (msg.equals("message")) show_toast(val);
						if (bt_dialog != null) {
							if (bt_dialog.getType().equals("fit")) {
								bt_dialog.setConnectName(bt_fitness_connect_name);
								bt_dialog.setConnectAddress(bt_fitness_connect_address);
								bt_dialog.setConnectState(bt_fitness_connect_state);
								bt_dialog.setBatteryLevel(bt_fitness_battery_level);
								bt_dialog.update();
							}
						}
						return;
					}

					// ANT availability
					if (device.equals("ant")) {
						ant_available = msg.equals("available");
						log("ant_available = " + ant_available);						
						return;						
					}
					

					// get/display ANT messages for heart rate belt
					if (device.equals("ant_hrate")) {
						// ANT state values used here are 0 for stopped or disconnected, 1 for
						// scanning and 2 for connected. A stop caused by a missing dependency or
						// adapter also clears ant_available for every sensor type.
						if (msg.equals("stopped")) {
							ant_hrate_device_name = "";
							ant_hrate_device_list.clear();
							ant_hrate_state = 0;
							if (val.equals("DEPENDENCY_NOT_INSTALLED") || val.equals("ADAPTER_NOT_DETECTED")) {
								ant_available = false;
								log("hr: ant_available = false");
							}
						}
						if (msg.equals("scanning")) {
							ant_hrate_device_name = "";
							ant_hrate_device_list.clear();
							ant_hrate_state = 1;
						}
						// The toast fires only when ant_device_count was 0 before the increment,
						// so one "New ANT+ Devices" toast covers all ANT sensor types until the
						// count is reset. A name equal to the saved connection does not count.
						if (msg.equals("device")) {
							ant_hrate_device_list.add(name);
							if (!ant_hrate_connect_name.equals(name)) {
								if (ant_device_count++ == 0)
									show_toast("New ANT+ Devices");
							}
						}
						if (msg.equals("connected")) {
							ant_hrate_state = 2;
							ant_hrate_device_name = name;
							ant_hrate_connect_name = name;
							ant_hrate_connect_state = val;
							write_config();
							// When connecting without a prior scan, the list is seeded with the
							// connected name so the dialog still shows it.
							if (ant_hrate_device_list.isEmpty())
								ant_hrate_device_list.add(name);
						}
						if (msg.equals("disconnected") || msg.equals("stopped")) {
							ant_hrate_device_name = "";
							ant_hrate_state = 0;
						}
						if (msg.equals("state")) {
							ant_hrate_connect_state = val; 
						}
						if (msg.equals("battery")) {
							ant_hrate_battery_level = val;
						}
						update_hr_sensor_dialog();
						return;	
					}

					// get/display ANT messages for power sensor
					if (device.equals("ant_power")) {
						if (msg.equals("stopped")) {
							ant_power_device_name = "";
							ant_power_device_list.clear();
							ant_power_state = 0;
							if (val.equals("DEPENDENCY_NOT_INSTALLED") || val.equals("ADAPTER_NOT_DETECTED")) {
								ant_available = false;
								log("pwr: ant_available = false");
							}
						}
						if (msg.equals("scanning")) {
							ant_power_device_list.clear();
							ant_power_device_name = "";
							ant_power_state = 1;
						}
						if (msg.equals("device")) {
							ant_power_device_list.add(name);
							if (!ant_power_connect_name.equals(name)) {
								if (ant_device_count++ == 0)
									show_toast("New ANT+ Devices");
							}
						}
						if (msg.equals("connected")) {
							ant_power_state = 2;
							ant_power_device_name = name;
							ant_power_connect_name = name;
							ant_power_connect_state = val;
							write_config();
							if (ant_power_device_list.isEmpty())
								ant_power_device_list.add(name);
						}
						if (msg.equals("disconnected") || msg.equals("stopped")) {
							ant_power_device_name = "";
							ant_power_state = 0;
						}
						if (msg.equals("battery")) {
							ant_power_battery_level = val;
						}
						// The three calibration results are only reported as toasts; no state is
						// kept for them.
						if (msg.equals("calibration")) {
							show_toast("Manual Calibration: " + val);
						}
						if (msg.equals("auto_zero_on")) {
							show_toast("Auto Zero On: " + val);
						}
						if (msg.equals("auto_zero_off")) {
							show_toast("Auto Zero Off: " + val);
						}
						if (msg.equals("state")) {
							ant_power_connect_state = val; 
						}
						if (msg.equals("battery")) {
							ant_power_battery_level = val;
						}
						update_pwr_sensor_dialog();
						return;	
					}

					// get/display ANT messages for speed/cadence sensor
					if (device.equals("ant_cadence")) {
						if (msg.equals("stopped")) {
							ant_cadence_device_name = "";
							ant_cadence_device_list.clear();
							ant_cadence_state = 0;
							if (val.equals("DEPENDENCY_NOT_INSTALLED") || val.equals("ADAPTER_NOT_DETECTED")) {
								ant_available = false;
								log("cad: ant_available = false");
							}
						}
						if (msg.equals("scanning")) {
							ant_cadence_device_name = "";
							ant_cadence_device_list.clear();
							ant_cadence_state = 1;
						}
						if (msg.equals("device")) {
							ant_cadence_device_list.add(name);
							if (!ant_cadence_connect_name.equals(name)) {
								if (ant_device_count++ == 0)
									show_toast("New ANT+ Devices");
							}									
						}
						if (msg.equals("connected")) {
							ant_cadence_state = 2;
							ant_cadence_device_name = name;
							ant_cadence_connect_name = name;
							ant_cadence_connect_state = val;
							write_config();
							if (ant_cadence_device_list.isEmpty())
								ant_cadence_device_list.add(name);
						}
						if (msg.equals("disconnected") || msg.equals("stopped")) {
							ant_cadence_device_name = "";
							ant_cadence_state = 0;
						}
						if (msg.equals("state")) {
							ant_cadence_connect_state = val; 
						}
						if (msg.equals("battery")) {
							ant_cadence_battery_level = val;
						}
						update_cad_sensor_dialog();
						return;
					}
					
					// get/display ANT messages for temperature sensor
					if (device.equals("ant_temperature")) {
						if (msg.equals("stopped")) {
							ant_temp_device_name = "";
							ant_temp_device_list.clear();
							ant_temp_state = 0;
							if (val.equals("DEPENDENCY_NOT_INSTALLED") || val.equals("ADAPTER_NOT_DETECTED")) {
								ant_available = false;
								log("temp: ant_available = false");
							}
						}
						if (msg.equals("scanning")) {
							ant_temp_device_name = "";
							ant_temp_device_list.clear();
							ant_temp_state = 1;
						}
						if (msg.equals("device")) {
							ant_temp_device_list.add(name);
							if (!ant_temp_connect_name.equals(name)) {
								if (ant_device_count++ == 0)
									show_toast("New ANT+ Devices");
							}
						}
						if (msg.equals("connected")) {
							ant_temp_state = 2;
							ant_temp_device_name = name;
							ant_temp_connect_name = name;
							ant_temp_connect_state = val;
							write_config();
							if (ant_temp_device_list.isEmpty())
								ant_temp_device_list.add(name);
						}
						if (msg.equals("disconnected") || msg.equals("stopped")) {
							ant_temp_device_name = "";
							ant_temp_state = 0;
						}
						if (msg.equals("state")) {
							ant_temp_connect_state = val; 
						}
						if (msg.equals("battery")) {
							ant_temp_battery_level = val;
						}
						update_temp_sensor_dialog();
					}			
				}

				// Missing extras take sentinel defaults: -9999 for the altitudes and distances
				// passed to set_location, -100 for temperature and -1 for accuracy.
				if (ma.equals("STRACKS_UPDATE_TRACKPOINT")) {

					// track message

					long time = intent.getLongExtra("time", 0);
					double lon = intent.getDoubleExtra("lon", 0.0);
					double lat = intent.getDoubleExtra("lat", 0.0);
					double alt = intent.getDoubleExtra("alt", 0.0);
					double dst = intent.getDoubleExtra("dst", 0.0);
					float spd = intent.getFloatExtra("spd", 0.0f);
					float acc = intent.getFloatExtra("acc", -1.0f);

					course_current_lon = intent.getDoubleExtra("crs_lon", 0.0);
					course_current_lat = intent.getDoubleExtra("crs_lat", 0.0);
					course_current_dist = intent.getDoubleExtra("crs_dst", 0.0);
					course_current_ascent = intent.getDoubleExtra("crs_asc", 0.0);
					// Remaining course distance and ascent are total minus what has been covered.
					// For example, a 50 km course with 12 km covered leaves 38 km. The remaining
					// time is the course's time for the remaining distance at its average speed.
					course_remaining_dist = course_total_dist - course_current_dist;
					course_remaining_ascent = course_total_ascent - course_current_ascent;
					course_remaining_time = (long) (course_total_time * course_remaining_dist / course_total_dist);
					// -9999 marks the distance to the course as unknown when the service does not
					// send it.
					course_dist_to_course = intent.getDoubleExtra("crs_closest_dst", -9999.0);

					// A course point exists only once there is a current location and both course
					// coordinates are non-zero; 0.0 is read as not set.
					if (current_loc == null || course_current_lon == 0.0 || course_current_lat == 0.0) {
						current_crs_loc = null;
					} else {
						current_crs_loc = new Location("GPS");
						current_crs_loc.setLatitude(course_current_lat);
						current_crs_loc.setLongitude(course_current_lon);						
					}
					if (map_overlay != null) {
						map_overlay.setCoursePoint(current_crs_loc);
					}

					barometer_pressure = intent.getFloatExtra("prs", 0.0f);
					barometer_nn = intent.getFloatExtra("prsnn", 0.0f);
					
					// A new point is added only when the count rises. For example, going from 2 to
					// 3 adds one point and a repeat of 3 adds none; a jump from 2 to 5 still adds
					// only one.
					int c = intent.getIntExtra("cali", 0);
					if (c > calibration_count) {
						calibration_count = c;
						if (current_loc != null) {
							map_overlay.addCalibrationPoint(current_loc);
						}
					}

					double altg = intent.getDoubleExtra("gps_alt", -9999.0);
					double alts = intent.getDoubleExtra("srtm3_alt", -9999.0);
					double dsts = intent.getDoubleExtra("srtm3_dist", -9999.0);
					double homedst = intent.getDoubleExtra("home_dist", -9999.0);
					double alte = intent.getDoubleExtra("baro_alt", -9999.0);

					float speed = intent.getFloatExtra("speed", 0.0f);
					float heading = intent.getFloatExtra("heading", 0.0f);
					float temp = intent.getFloatExtra("temp", -100.0f);
					// A minimum of -100 counts as unset, so the first real reading becomes the
					// minimum. For example, a first value of 18 sets min to 18, and max too if max
					// was lower.
					if (temp > -100.0f) {
						current_temperature = temp;
						if (temp > max_temperature)
							max_temperature = temp;
						if (temp < min_temperature || min_temperature == -100.0f)
							min_temperature = temp;
					}
					int hrt = intent.getIntExtra("hrt", 0);
					// The default of 0 passes this test, so an intent without "hrt" sets the
					// current rate to 0. A minimum of 0 counts as unset, so the next reading
					// replaces it.
					if (hrt >= 0) {
						current_hrate = hrt;
						if (hrt > max_hrate) max_hrate = hrt;
						if (hrt < min_hrate || min_hrate == 0)
							min_hrate = hrt;
					}
					
					current_hrv_time = intent.getIntExtra("hrvt", 0);
					current_hrv_artefacts = intent.getIntExtra("artefacts", 0);
					
					float hrr = intent.getFloatExtra("hrr", 0);
					if (hrr >= 0.0f) {
						current_hrv_rr = hrr;
						if (hrr > max_hrv_rr) max_hrv_rr = hrr;
						if (hrr < min_hrv_rr || min_hrv_rr == 0.0f)
							min_hrv_rr = hrr;
					}
					current_hrv_sdnn = intent.getFloatExtra("sdnn", 0);

					float rmssd = intent.getFloatExtra("rmssd", 0);
					if (rmssd >= 0.0f) {
						current_hrv_rmssd = rmssd;
						// ln is guarded at 0 to avoid log(0), and the score scales it. For
						// example, rmssd 40 gives ln 3.689 and a score of about 56.75.
						current_hrv_lnrmssd = rmssd <= 0.0f ? 0.0f : (float)Math.log(rmssd);
						current_hrv_score = 15.384615f * current_hrv_lnrmssd;
						if (rmssd > max_hrv_rmssd) max_hrv_rmssd = rmssd;
						if (rmssd < min_hrv_rmssd || min_hrv_rmssd == 0.0f)
							min_hrv_rmssd = rmssd;
					}			
					current_hrv_pnn50 = intent.getFloatExtra("pnn50", 0);					
					current_power = intent.getIntExtra("pwr", 0);
					if (current_power > max_power)
						max_power = current_power;
					current_torque = intent.getFloatExtra("trq", 0);
					current_cadence = intent.getFloatExtra("cad", 0);
					if (current_cadence > max_cadence)
						max_cadence = current_cadence;
					current_wheel_speed = intent.getFloatExtra("wheel_spd", 0);
					current_wheel_dist = intent.getFloatExtra("wheel_dst", 0);
					
					// Any "lap" value other than -1 opens the lap dialog, which is passed
					// lap_auto_mode and 4000.
					if (intent.getIntExtra("lap", -1) != -1) {
						lap_dialog(lap_auto_mode, 4000);
					}

					// The position fields go into a Location, while the separate altitude sources,
					// distances, speed and heading go to set_location beside it.
					Location loc = new Location("GPS");

					loc.setTime(time);
					loc.setLongitude(lon);
					loc.setLatitude(lat);
					loc.setAltitude(alt);
					loc.setSpeed(spd);
					loc.setAccuracy(acc);

					set_location(loc, altg, alts, alte, dsts, homedst, dst, speed, heading);

					if (track_loading) {
						log("TRACK LOADING: NO TIMER ACTION");
					} else {
						// timer_action is driven by the track point's own timestamp, not by the
						// device clock.
						timer_action(time);
					}
				}
			}

		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("STRACKS_UPDATE_DEVICE_MESSAGE");
		intentFilter.addAction("STRACKS_UPDATE_TRACKPOINT");

		// The receiver is registered as not exported, so these actions are taken only from within
		// the app. Before API 33 that flag is ignored, and the sender must hold the app's own
		// signature permission instead.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(dataReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(dataReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        
		// Picks the newer of the last GPS and network fixes by fix time. Ties, or both missing,
		// keep GPS, which may be null. For example, GPS at 1000 and network at 2000 picks network.
		String last_provider = LocationManager.GPS_PROVIDER;
		Location last_gps_location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location last_net_location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        long net_time = 0;
        long gps_time = 0;
        if (last_net_location != null) net_time = last_net_location.getTime();
        if (last_gps_location != null) gps_time = last_gps_location.getTime();
        last_known_loc = last_gps_location;
        if (net_time > gps_time) {
        	last_known_loc = last_net_location;
        	last_provider = "net";
        }	

		log("");
        if (last_known_loc == null)
        	log("Last Known Location: null");
        else {
        	log("Last Known Location: " + last_provider);
        	log(format("%.6f / %.6f / %3.0f acc: %.0f", last_known_loc.getLatitude(), last_known_loc.getLongitude(),
        			last_known_loc.getAltitude(), last_known_loc.getAccuracy()));
        }

	}

	/**
	 * Runs after the setup in activity_init, because it uses current_gps_file, relnotes_file and
	 * the data service hooks. Resuming a track returns early, so intent handling, update checks
	 * and the final log lines are skipped in that case.
	 */
	@Override
	public void activity_start() {
		log("");
		log(format("ACTIVITY START  t = %d msec", getElapsedTime()));
        		
        setDisplayBrightness(display_brightness);
		
        layout_init();

        // A leftover current_gps_file while the service is not running means a recording was cut
        // off, so the user is told before the service is started with "connect".
        if (!checkDataService()) {
        	if (current_gps_file.exists())
        		show_toast("Restart Service");
        	log("startDataService: connect");
        	startDataService("connect", null);
        }

    	read_waypoints(true);
    	
    	send_crash_report();

        if (current_gps_file.exists()) {
			// The course file is passed along so a resumed track keeps its course.
			track_load_gps(current_gps_file, current_course_file, true);
			return;
        } else {
        	// Without a track to resume, a leftover course file is removed so it is not picked up
        	// alone.
        	if (current_course_file.exists()) current_course_file.delete();
        }

		// When the launching intent is handled, the update check and the first-run dialogs below
		// are skipped.
		if (hendleActivityIntent(this.getIntent())) return;

		new MyThread() {
			@Override
			public void run() {
			    // A pending update ends the block; otherwise either the release notes or the
			    // initial checks dialog is shown, never both.
			    if (check_for_updates()) return;
            	if (open_release_notes)
            		show_text_file(relnotes_file, false);
            	else
            		initial_checks_dialog();
			}
		}.start();
		
		log("");
		log(format("ACTIVITY START finished t = %d msec", getElapsedTime()));
		log("");
	}

	/**
	 * Builds the title-bar menu. The order of the add calls is the display order, and the last
	 * number in each call is the id that call_menu_action switches on. The Developer entry is
	 * added only in developer_mode.
	 */
	@Override
	public void init_popup_menu() {
        popup_menu = new MyPopupMenu(this) {
			@Override
			public void callMenuAction(View v, int index, int id) {
		    	call_menu_action(v, index, id);
			}
        };	      
        popup_menu.setAnchorView(findViewById(R.id.title_menu_button));
        popup_menu.setAnimationStyle(R.style.animation_slide_in_out_right);
        ShapeDrawable sd = new ShapeDrawable(new RectShape());        
        sd.getPaint().setColor(0xfff7f7f7);
        sd.setPadding(2, 2, 2, 2);
        popup_menu.setBackgroundDrawable(sd);
        popup_menu.setAutoDismiss(false);
        popup_menu.setTextSize(17);
        popup_menu.setPadding(6);
        popup_menu.setWidth(205);
        popup_menu.add(string_about, R.drawable.crankset48b, 9);
        popup_menu.add(string_waypoints, R.drawable.archive32, 12);
        popup_menu.add(string_courses, R.drawable.archive32, 16);
        popup_menu.add("Tracks", R.drawable.archive32, 11);
        popup_menu.add("ANT +", R.drawable.antplus48, 13);
        popup_menu.add("Bluetooth", R.drawable.bluetooth_black48, 14); 
        popup_menu.add(string_calibration, R.drawable.calibrate48, 10);
        popup_menu.add("Home", R.drawable.home48a, 2);
        popup_menu.add("Accounts", R.drawable.login48, 15);        
        popup_menu.add("App Folder", R.drawable.archive32, 18);
        popup_menu.add("App Info", R.drawable.view48, 17);       
        popup_menu.add(string_settings, R.drawable.preferences48, 6);
        if (developer_mode) 
        	popup_menu.add("Developer", R.drawable.settings48, 8);
        
        // Items are assumed to take 45.7 dp each, and the menu is capped 30 dp short of the screen
        // height. For example, 12 items need 548.4 dp; on a 500 dp screen the height is set to
        // 470.
        float height = 45.7f * popup_menu.getSize();
        float max = screen_height_dp - 30.0f;
        if (height > max) popup_menu.setHeight((int)max);
	}

	/**
	 * Runs the action for a menu id. The main popup is dismissed for every id except 14, which
	 * opens the Bluetooth submenu next to the row that was tapped.
	 */
	@Override
	public void call_menu_action(View v, int index, int id) {
		if (v == null) show_toast("view = null");
		if (id != 14) popup_menu.dismiss();

		switch (id) {
		case 1:
			pick_waypoint("Waypoint " + num_waypoints, true);
			break;
		case 2:
			pick_waypoint("Home", false);
			break;
		case 3:
			String url = "http://" + server_host + "/biking/";
			url += stracks_user_name;
			url += "/create_page.cgi?cmd=prof2&trk=live";
			open_web_page(url);
			break;
			
		case 4:
			show_text_file(log_file, false);
			break;
			
		case 5:
			show_text_file(crash_file, true);
			break;
			
		case 6:
			config_dialog_menu();
			break;
			
		case 7:
			url = "http://" + server_host + "/biking/";
			url += stracks_user_name;
			open_web_page(url);
			break;
			
		case 8:
			developer_dialog();
			break;
			
		case 9:
	  		splash_image_view_shadow.setVisibility(View.GONE);
	  		splash_progress_text.setVisibility(View.GONE);
	  		splash_anim_progress.setVisibility(View.GONE);		
	  		splash_button0.setVisibility(View.VISIBLE);
	  		splash_button1.setVisibility(View.VISIBLE);
	  		splash_button2.setVisibility(View.VISIBLE);
	  		// The splash image is made square at 45 percent of the screen height in pixels; for
	  		// example, 1920 px gives 864.
	  		int d = (int)(0.45f * screen_height);
	  		splash_image_view.getLayoutParams().width = d;
	  		splash_image_view.getLayoutParams().height = d;
	  		splash_layout.setVisibility(View.VISIBLE);
			break;
			
		case 10:
			calibration_dialog();
			break;

		case 11:
			track_list_start();
			break;
			
		case 12:
			start_waypoint_list();
			break;

		case 13:
			config_sensor_dialog();
			break;
			
		case 14:
			// Without the full version, the user gets a notice and the main popup stays open,
			// because id 14 skipped the dismiss above.
			if (!full_version) {
				String me = "Bluetooth Support";
				acknowledge(me, string_only_full);
				break;
			}				
			// Submenu ids 1 to 5 map to heart rate, power, cadence, temperature and reset.
			// Temperature is added only in developer_mode. Choosing any item also closes the main
			// popup.
			bt_menu = new MyPopupMenu(this) {
				@Override
				public void callMenuAction(View v, int index, int id) {
			        popup_menu.dismiss();
			        switch (id) {
			        case 1:
						bluetooth_dialog("hrt", true);
						break;
			        case 2:
						bluetooth_dialog("pwr", true);
						break;
			        case 3:
						bluetooth_dialog("cad", true);
						break;
			        case 4:
						bluetooth_dialog("tmp", true);
						break;
			        case 5:
						bluetooth_reset_dialog();
						break;
			        case 6:
						bluetooth_dialog("fit", true);
						break;
			        case 7:
						bluetooth_dialog("all", true);
						break;
			        }
				}
				@Override
				public void dismissHandler() {
					if (popup_menu_tv != null) {
						popup_menu_tv.setTypeface(null, 0);
						popup_menu_tv.setTextColor(Color.BLACK);
						popup_menu_tv = null;							
					}						
				}

			};
			bt_menu.setTextSize(17);
			bt_menu.setWidth(170);
			bt_menu.setHeight(0);
			bt_menu.add(string_heartrate, 0, 0xff000080, 1);
			bt_menu.add(string_power, 0, 0xff000080, 2);
			bt_menu.add(string_cadence, 0, 0xff000080, 3);
			bt_menu.add(string_disconnect + "/Reset", 0, Color.RED, 5);
			if (developer_mode) {
				bt_menu.add(string_temperature, 0, Color.GRAY, 4);
			}
			// On API 30 and up, the submenu is anchored to the tapped row. v is cast to
			// LinearLayout, so the row must be one, and its TextView children are bolded;
			// popup_menu_tv keeps the last of them for dismissHandler.
			if (Build.VERSION.SDK_INT >= 30) {
				bt_menu.setAnchorView(v);
				LinearLayout l = (LinearLayout)v;
				for (int i = 0; i < l.getChildCount(); i++) {
					View child = l.getChildAt(i);
		            if(child instanceof TextView) {
		            	popup_menu_tv = (TextView)child;
		            	popup_menu_tv.setTypeface(null, Typeface.BOLD);
		            }
				}
				int dy = DipToPixels(12.0f);
				bt_menu.show(10, -dy, R.style.animation_slide_in_out_right);
			} else {
				bt_menu.setAnchorView(findViewById(R.id.title_menu_button));
				// On older versions the submenu hangs from the menu button and is pushed down 50
				// dp per row index; for example, index 5 gives an offset of 250 dp in pixels.
				int dy = index * DipToPixels(50.0f);
				bt_menu.show(1, dy, R.style.animation_slide_in_out_right);
			}
			break;
			
		case 15:
			config_accounts_dialog();
			break;
			
		case 16:
			start_course_list(null);
			break;
						
		case 17:
	        // Opens the system settings page for this package.
	        Uri uri = Uri.parse("package:" + pkg_name);
	        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
	        break;
	        
		case 18:
			exploreFolder(program_folder);
			break;
			
		default:
			break;
		}
		
	}


	/**
	 * Inner class, so it can reach the activity's file fields and start the report screen. The
	 * trace is written to crash_file before the report activity starts, so the file exists when
	 * the report opens; a failed write is only logged.
	 */
	class CrashHandler implements Thread.UncaughtExceptionHandler {
		/**
		 * The handler that was the default before this one; activity_init sets it after
		 * unwrapping, so it is never another CrashHandler from an earlier run.
		 */
		final Thread.UncaughtExceptionHandler previous;

		CrashHandler(Thread.UncaughtExceptionHandler previous) { this.previous = previous; }

		public void uncaughtException(Thread thread, Throwable e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			// FileWriter truncates, so each crash replaces the previous report in crash_file.
			try (FileWriter out = new FileWriter(crash_file)) {
				out.write(trace.toString());
			} catch (IOException x) { log(x.toString()); }
			Intent intent = new Intent(sTracksInit.this, CrashReportActivity.class);
			// NEW_TASK is needed because a crash may be handled on any thread, outside a normal
			// activity start.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("CrashAppName", app_name);
			intent.putExtra("CrashText", trace.toString());
			intent.putExtra("CrashPath", crash_file.getPath());
			intent.putExtra("Log1Path", log_file.getPath());
			intent.putExtra("Log2Path", service_log_file.getPath());
			startActivity(intent);
			// Hands the same exception on after the report has been started; when no handler was
			// there before, nothing more happens here.
			if (previous != null) previous.uncaughtException(thread, e);
		}
	}
}
