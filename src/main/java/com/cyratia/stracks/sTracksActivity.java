/*
 * Sets up and runs the app's main screen. onCreate prepares the log file, the screen wake lock,
 * the edition flags read from the manifest meta-data, the permission check, the screen metrics and
 * the splash screen. When the splash animation ends it calls activity_init and then activity_start
 * if no permission is missing; otherwise it asks for permissions, and onRequestPermissionsResult
 * later makes the same two calls. The other lifecycle callbacks acquire and release the wake lock
 * and tear down receivers, the data service link and the log writer. onActivityResult routes
 * results from other screens by request code, and dispatchKeyEvent maps the volume keys to
 * configurable button actions. All state used here lives in fields inherited from sTracksInit,
 * shared with helpers such as log, read_config and the track loaders.
 */
package com.cyratia.stracks;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyratia.share.app.Assets;
import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.compat.PackageCompat;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.geo.WayPoint;
import com.cyratia.share.system.MyThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;

/**
 * None of the fields used below are declared in this class; they are inherited, so values set in
 * onCreate are seen by the inherited helpers and by the later callbacks.
 */
public class sTracksActivity extends sTracksInit
{
    // onCreate             -> activity_init, activity_start

    @Override
    public void onCreate(Bundle SavedInstanceState)      // called when activity FIRST created
    {
        // Set at the very start of the process so that any Java networking done later resolves to
        // IPv4 addresses first.
        System.setProperty("java.net.preferIPv4Stack", "true");

        // Taken before super.onCreate so the measured start time covers the whole setup below.
        activity_start_msec = getCurrentTime();
        super.onCreate(SavedInstanceState);
        setContentView(R.layout.main);

        // Logs go to a "log" folder in internal app storage. Any log from the previous run is
        // renamed to logfile_save.txt, so one earlier session's log is kept beside the new one.
        program_folder = getFilesDir();
        log_folder = new File(program_folder, "log");
        if (!log_folder.exists())
            log_folder.mkdir();
        log_file = new File(log_folder, "logfile.txt");
        log_file_save = new File(log_folder, "logfile_save.txt");
        if (log_file.exists())
            log_file.renameTo(log_file_save);

        try
        {
            // Opened with append=false, so each start begins an empty logfile.txt.
            log_writer = new BufferedWriter(new FileWriter(log_file,false));
        }
        catch (Exception e)
        {
            // A failed open leaves log_writer null; onDestroy checks for null before closing it.
            log_writer = null;
        }

        PowerManager power_manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only created here; it is acquired in onResume and released in onPause and onDestroy.
        wake_lock = power_manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "sTracksPowerManagerTag");
        
        // These are static dialog settings, so they are set before any dialog can be shown.
        MyDialog.setStyle(dialog_style);
        MyDialog.setDefAnimationStyle(R.style.animation_fade);
        MyDialog.setGlobalTitleButtonLeft(R.drawable.crankset48a);

        Window window = getWindow();
        // Lets the window draw the status bar background itself, so the fixed status bar color
        // below takes effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(0xFF202020);
        
        // 1 when the activity is being recreated from saved state, 0 on a fresh start.
        saved_state = (SavedInstanceState == null) ? 0 : 1;
        
        context = this;
        // Bound to the main looper so background threads, such as the camera upload in
        // onActivityResult, can post UI work back to it.
        handler = new Handler(Looper.getMainLooper());

        pkg_name = getPackageName();

        Intent intent = getIntent();
        
        assets = new Assets(this);
        svn_revision = assets.getString("revision.txt");
        // The asset holds seconds, so it is multiplied by 1000 to get the milliseconds
        // SimpleDateFormat expects. A missing asset yields 0, which is still formatted.
        build_time = assets.getLong("buildtime.txt",0) * 1000l;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        build_string = sdf.format(build_time);

        PackageManager pkg_mgr = getPackageManager();       
        // Defaults that stay in place if the package lookup below throws; the exception text is
        // then shown as a toast.
        version_code = 0;
        version_name = "0.00";
        client_version = 0.00f;
        try
        {
            ApplicationInfo app_info = pkg_mgr.getApplicationInfo(pkg_name, 0);
            target_sdk = app_info.targetSdkVersion;
            PackageInfo pkg_info = pkg_mgr.getPackageInfo(pkg_name, 0);
            version_name = pkg_info.versionName;
            install_time = pkg_info.firstInstallTime;
            update_time = pkg_info.lastUpdateTime;
        }
        catch (Exception e)
        {
            show_toast(e.toString());
        }

        app_name = "sTracks";
        // The manifest meta-data key AppMetaData selects one of five editions: light, full, test,
        // devel or local. Each one sets the four mode flags and appends a letter to version_name.
        // Any other value leaves the flags at their initial values and the names unchanged.
        meta_data = ""; 
        try
        {
            ApplicationInfo info = pkg_mgr.getApplicationInfo(pkg_name, PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if (bundle !=null)
                meta_data = bundle.getString("AppMetaData");
        }
        catch (Exception e) {}
        if (meta_data.equals("light"))
        {
            full_version = false;
            developer_mode = false;
            test_mode = false;
            check_updates = false;
            version_name = version_name + " L";
        }
        // For example, "full" turns "sTracks" into "sTracks Pro" and adds " P" to the version
        // name.
        if (meta_data.equals("full"))
        {
            full_version = true;
            developer_mode = false;
            test_mode = false;
            check_updates = false;
            app_name = app_name + " Pro";
            version_name = version_name + " P";
        }
        if (meta_data.equals("test"))
        {
            full_version = true;
            developer_mode = false;
            test_mode = true;
            check_updates = false;
            app_name = app_name + " Pro";
            version_name = version_name + " T";
        }
        if (meta_data.equals("devel"))
        {
            full_version = true;
            developer_mode = true;
            test_mode = true;
            check_updates = true;
            app_name = app_name + " Pro";
            version_name = version_name + " D";
        }
        // "local" enables the test flags and update checks but keeps the plain app name, unlike
        // "devel".
        if (meta_data.equals("local"))
        {
            full_version = true;
            developer_mode = false;
            test_mode = true;
            check_updates = true;
            version_name = version_name + " X";
        }

        // This value replaces the 0 default set above; version_name keeps any edition suffix added
        // earlier.
        version_code = PackageCompat.getVersionCode(this);

        // Version code divided by 1000, e.g. 1234 gives 1.234.
        client_version = (float) version_code / 1000.0f;

        SharedPreferences sharedPrefs = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
        // The previously stored code is read before it is overwritten. version_code_old is 0 on a
        // first install and differs from version_code only on the first start after an update.
        version_code_old = sharedPrefs.getInt("version_code", 0);

        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putInt("version_code", version_code);      // store actual version
        ed.apply();

        // Anonymous subclass that routes the handler's toasts and log lines into this activity's
        // show_toast and log.
        permission_handler = new PermissionHandler(this, string_permissions)
        {
            @Override
            public void showToast(String message) { sTracksActivity.this.show_toast(message); }
            @Override
            public void writeLog(String logMessage) { sTracksActivity.this.log(logMessage); }
        };
        permission_handler.setLanguage(language);
        // Only location is treated as required in onRequestPermissionsResult. The other
        // permissions are added only on the API levels where they exist.
        permission_handler.add(Manifest.permission.ACCESS_FINE_LOCATION);     // required
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permission_handler.add(Manifest.permission.POST_NOTIFICATIONS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            permission_handler.add(Manifest.permission.BLUETOOTH_SCAN);         // nearby devices
            permission_handler.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        // Number of listed permissions not yet granted; 0 lets the splash callback run
        // activity_init and activity_start directly.
        missing_permissions = permission_handler.check_permissions();

        program_folder = getFilesDir();
       
        // Multi-window state can only be queried from API 24 on; on older levels the field keeps
        // its initial value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            multi_window_mode = isInMultiWindowMode();

        // **** DETERMINE SCREEN WIDTH AND HEIGHT *******************************

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // On API 30 and above the size comes from the current window bounds; older levels use the
        // default display size. Both give pixels, which are converted to dp below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 
        {
            Rect bounds = wm.getCurrentWindowMetrics().getBounds();
            screen_width  = bounds.width();
            screen_height = bounds.height();
        }
        else
        {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screen_width  = size.x;
            screen_height = size.y;
        }
        
        screen_height_dp = PixelsToDip(screen_height);
        screen_width_dp = PixelsToDip(screen_width);

        language_def = getString(R.string.app_lang);
        // The default language comes from a string resource, so the resource set chosen by the
        // system decides it.
        language_init(language_def);
 
        main_layout = (RelativeLayout) findViewById(R.id.main_layout);
        main_layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); 
            
        // On API level 35 and above the main layout is adjusted with the given background color.
        if (Build.VERSION.SDK_INT >= 35)
            adjustLayout(R.id.main_layout, 0xFF222222);

        int resourceId;
        Resources resources = getResources();
        // System dimension lookups by name; when a resource is not found, the id is 0 and the
        // margin stays 0.
        resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        screen_margin_top = (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0; // Statusbar
        resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        screen_margin_bottom = (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;

        splash_layout = (LinearLayout) findViewById(R.id.splash_layout);
        // While the splash buttons are visible, lifting the finger hides the splash. Before that,
        // while the animation runs, a touch-down sets splash_anim_stopped. Returning true consumes
        // every touch on the splash.
        splash_layout.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                if (splash_button1.getVisibility() == View.VISIBLE)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        splash_layout.setVisibility(View.GONE);
                }
                else
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        splash_anim_stopped = true;
                }
                return true;
            }
        });
        
        splash_progress_text = (TextView) findViewById(R.id.splash_progress_text);

        splash_button_layout = (LinearLayout) findViewById(R.id.splash_button_layout);

        splash_button0 = (Button) findViewById(R.id.splash_button0);
        splash_button0.setTextColor(0xFF707070);
        splash_button0.setText("Home Page");
        // Touch handling only changes the text color while the button is pressed. Returning false
        // lets the click listener still fire.
        splash_button0.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ((Button)v).setTextColor(0xFFFFFFFF);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    ((Button)v).setTextColor(0xFF707070);
                return false;
            }
        });        
        splash_button0.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                open_web_page("http://www.trackapp.example/home");
            }
        });

        splash_button1 = (Button) findViewById(R.id.splash_button1);
        splash_button1.setTextColor(0xFF707070);
        splash_button1.setText("Help Pages");
        splash_button1.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ((Button)v).setTextColor(0xFFFFFFFF);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    ((Button)v).setTextColor(0xFF707070);
                return false;
            }
        });        
        splash_button1.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                start_help_web_view("index.html");
            }
        });

        splash_button2 = (Button) findViewById(R.id.splash_button2);
        splash_button2.setTextColor(0xFF707070);
        splash_button2.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ((Button)v).setTextColor(0xFFFFFFFF);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    ((Button)v).setTextColor(0xFF707070);
                return false;
            }
        });        
        splash_button2.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                show_text_file(relnotes_file, false);
            }
        });
        
        // All three buttons start hidden; the splash touch and back-key handling treat button1
        // being visible as the splash having finished.
        splash_button0.setVisibility(View.GONE);
        splash_button1.setVisibility(View.GONE);
        splash_button2.setVisibility(View.GONE);

        splash_image_view = (ImageView) splash_layout.findViewById(R.id.anim_image);
        splash_image_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splash_image_view.setImageResource(R.drawable.crankset256a);

        splash_image_view_shadow = (ImageView) splash_layout.findViewById(R.id.anim_image_shadow);
        splash_image_view_shadow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splash_image_view_shadow.setImageResource(R.drawable.crankset256_shadow);

        splash_anim_progress = (ProgressBar) splash_layout.findViewById(R.id.anim_progress);
        
        TextView splash_version_text = (TextView) splash_layout.findViewById(R.id.version_text);
        splash_version_text.setText("Version " + version_name);
        TextView splash_build_time = (TextView) splash_layout.findViewById(R.id.build_time);
        // The format "yyyy/MM/dd HH:mm:ss" gives 19 characters, so the first 16 keep the date and
        // time without seconds.
        if (build_string.length() > 16)
             splash_build_time.setText(build_string.substring(0,16));
        else splash_build_time.setText(build_string);
        
        TextView splash_program_title = (TextView) splash_layout.findViewById(R.id.program_title);
        splash_program_title.setText(app_name);

        // The current track path is set only when all permissions are granted; otherwise it stays
        // null.
        if (missing_permissions == 0)
            current_gps_file = new File(program_folder, "gps/current_track.gps");

        // no splash delay when a current track or intent data has to be loaded
        int splash_duration = 0;
        // The 1800 ms splash is used only when there is no current track file and the launching
        // intent carries no data. Otherwise the duration is 0 so loading starts at once.
        if ((current_gps_file == null || !current_gps_file.exists()) && intent.getData() == null)
            splash_duration = 1800;
 
        // Runs once the splash animation ends or is cut short.
        startSplashAnimation(splash_duration, new Runnable() 
        {
            @Override
            public void run() 
            {
                // The same condition that set current_gps_file above, so the exists() call below
                // does not see a null file here.
                if (missing_permissions == 0)
                {
                    activity_init();
                    activity_start();

                    // The splash is hidden right away only when no current track file exists;
                    // otherwise it stays visible for now.
                    if (!current_gps_file.exists())
                        splash_layout.setVisibility(View.GONE);
                }
                else permission_request_dialog(false);
            }
        });
    } // end onCreate

    @Override
    protected void onRestart() 
    {
        log("onRestart");
        super.onRestart();          // Does not occur when App is started
    }
    
    @Override 
    protected void onStart() 
    {
        super.onStart();
    }
    
    @Override
    protected void onResume()
    { 
        // Acquired on every resume and released in onPause, so the screen is kept on only while
        // the activity is in the foreground.
        if (wake_lock !=null) 
        {
            wake_lock.acquire();   // acquire in onResume, release in onPause ***
            turnScreenOn();
        }
        // interaction_t records the time of the last resume or user interaction.
        interaction_t = getCurrentTime();
        super.onResume();
    }
    
    @Override
    public void onUserInteraction() 
    {
        interaction_t = getCurrentTime();
        super.onUserInteraction();
    }
    
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    protected void onPause() 
    {
        if (isFinishing())
             log("ON PAUSE (is finishing)");
        else log("ON PAUSE ");

        // Releasing a wake lock that is not held throws, so release happens only when isHeld() is
        // true. onDestroy uses the same guard.
        if (wake_lock !=null && wake_lock.isHeld()) 
        {
            log("Release Wake Lock");
            wake_lock.release();
        } 
        
        super.onPause();
    }
    
    @Override
    protected void onStop()
    {
        log("ON STOP");

        // The map view exists only after initialization, so statistics are logged only when it has
        // been created.
        if (map_view !=null)
        {
            log("");
            log("MapView Statistics");
            log(map_view.getStatistics());
            log("");
        }
        super.onStop();
    }
    
    @Override
    protected void onDestroy()       // do not show any dialogs here
    {
        log("ON DESTROY");
        
        if (finished_by_user)
            log("finished_by_user");

        // Pending timer work is cancelled before teardown so it cannot run against a destroyed
        // activity.
        if (cdt !=null) cdt.cancel();

        // If the data service is running, it is told to disconnect.
        if (checkDataService())
            startDataService("disconnect", null);

        if (wake_lock != null && wake_lock.isHeld()) 
        {
            log("Release Wake Lock");
            wake_lock.release();
        } 
        
        // Each receiver is unregistered in its own try block, because unregistering one that was
        // never registered throws. A failure is then logged without skipping the rest.
        try 
        {
            log("unregister battery receiver");
            unregisterReceiver(batteryReceiver);
        } 
        catch (Exception e) { log(e.toString()); }

        try 
        {
            log("unregister data receiver");
            unregisterReceiver(dataReceiver);
        } 
        catch (Exception e) { log(e.toString()); }

        try 
        {
            log("unregister wearable receiver");
            unregisterReceiver(wearableReceiver);
        } 
        catch (Exception e) { log(e.toString()); }

        try 
        {
            // The log writer is closed last, so the teardown messages above still reach the log
            // file.
            if (log_writer !=null) log_writer.close();
            log_writer = null;
        } 
        catch (Exception e) 
        {
            log(e.toString());
        }

        // A null token removes every pending callback and message posted to the main-thread
        // handler.
        if (handler != null) handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        log("ON NEW INTENT");
        // New intents are passed to hendleActivityIntent, the same handler name used elsewhere for
        // intents.
        hendleActivityIntent(intent);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        log("ON SAVED INSTANCE STATE");
        View v = findViewById(android.R.id.content);
        // Pending input events on the content view are cancelled; no state is written into
        // outState.
        if (v != null) v.cancelPendingInputEvents();    // transaction pending
    }
    
    // ++++++++++++++++++++++++++++ DETECT CONFIGCHANGE ++++++++++++++++++++++
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        log("ON CONFIGURATION CHANGED");

        super.onConfigurationChanged(config);

        String s = "";                          
        // Orientations outside the three listed cases leave an empty string.
        switch (config.orientation) 
        {
            case Configuration.ORIENTATION_LANDSCAPE:   s = "landscape"; break;
            case Configuration.ORIENTATION_PORTRAIT:    s = "portrait"; break;
            case Configuration.ORIENTATION_UNDEFINED:   s = "undefined"; break;
        }
        String orientation = s;

        s = "";
        // The UI mode type and the night flag are read from separate bit masks. For example,
        // normal mode with night on logs "normal (night)".
        switch (config.uiMode & Configuration.UI_MODE_TYPE_MASK) 
        {
            case Configuration.UI_MODE_TYPE_DESK:       s = "desk"; break;
            case Configuration.UI_MODE_TYPE_NORMAL:     s = "normal"; break;
            case Configuration.UI_MODE_TYPE_UNDEFINED:  s = "undefined"; break;
        }
        if ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) 
             s += " (night)";
        else s += " (day)";
        String uimode = s;
        log("Configuration changed:");
        log("orient = " + orientation);
        log("uimode = " + uimode);
        log("");
    }
    
    @Override
    public void onBackPressed() 
    {
        log("ON BACK PRESSED");

        // Back does nothing while the display is locked; the volume-down key unlocks it.
        if (display_locked)
            return;

        // Back is handled in priority order: splash first, then the layout editor, then the srtm3
        // configuration, and only then the standby or exit dialog.
        if (splash_layout.getVisibility() == View.VISIBLE)
        {
            // While the animation is still running the splash stays visible and only the stop flag
            // is set.
            if (!splash_anim_running)
                splash_layout.setVisibility(View.GONE);
            splash_anim_stopped = true;
            return;
        }
        if (layout_configuring)
        {
            layout_finish_config(true);
            return;
        }
        if (srtm3_configuring)
        {
            layout_srtm3_config(false);
            return;
        }
        // Once tracking has been started, back offers standby instead of exit.
        if (started)
            standby_dialog();
        else exit_dialog();
    }
 
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) 
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // button action 16 leaves the key to the system
                if (button_action[8] == 16)
                    return super.dispatchKeyEvent(event);
                // Holding a key produces repeated ACTION_DOWN events, so the count measures the
                // press length. Fewer than 3 downs before release is a short click; for example, a
                // hold that sends 5 downs gives the "long" toast instead.
                if (action == KeyEvent.ACTION_DOWN) 
                    volume_up_pressed++;
                if (action == KeyEvent.ACTION_UP) 
                {
                    if (volume_up_pressed < 3)
                        call_button_action(8);  // Volume Up: Short Click
                    else show_toast("Volume Up: Long");
                    volume_up_pressed = 0;
                }
                // The key is consumed, so the system volume does not change unless action 16 is
                // configured.
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // While the display is locked, volume down is always handled here, even if action
                // 16 is set, because a short press is what unlocks it.
                if (!display_locked) 
                {
                    if (button_action[9] == 16) 
                        return super.dispatchKeyEvent(event);
                }
                if (action == KeyEvent.ACTION_DOWN) 
                    volume_down_pressed++;
                if (action == KeyEvent.ACTION_UP) 
                {
                    // Volume down uses a longer threshold: up to 4 downs still count as a short
                    // click.
                    if (volume_down_pressed < 5) 
                    {
                        if (display_locked)
                            lockDisplay(false);
                        else call_button_action(9); // Volume Down: Short Click
                    }
                    else show_toast("Volume Down: Long");
                    volume_down_pressed = 0;
                }
                return true;
            default: 
                return super.dispatchKeyEvent(event);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        log("");
        log("Activity Result");
        log("requestCode =  " + requestCode);

        // Results that arrive while the splash is still visible are ignored.
        if (splash_layout.getVisibility() == View.VISIBLE)
        {
            log("skipped onActivityResult");
            return; 
        }

        // 9005 is only logged, whatever the result code.
        if (requestCode == 9005)
        {
            log("GPS Activation Request");
            return;
        }

        if (resultCode == Activity.RESULT_OK)
        {
            // 9100 retries the googleFitClient connection after the user has resolved the request.
            if (requestCode == 9100)
            {
                log("resultCode == GoogleFitClient.OAUTH_REQUEST");
                googleFitClient.connectAfterResolution();
                return;
            }

            if (data == null)
                log ("data = null");

            if (requestCode == 9001 && data != null)            // CHOOSE_COLOR_REQUEST
            {
                int cl1 = data.getIntExtra("color1", 0);
                int cl2 = data.getIntExtra("color2", 0);
                int id = data.getIntExtra("param1", -1);
                // A param1 of -1 means no target slot, and a colour of 0 is treated as absent
                // because 0 is the getIntExtra default. The pair is stored only when all three
                // values are set.
                if (id !=-1 && cl1 !=0 && cl2 !=0)
                {
                    data_bg_clrs[id] = new int[]{cl1,cl2};
                    layout_set_data_bg_color(id);
                }
            }

            if (data != null && requestCode == 9009)    // IMPORT FILE_SEARCH_REQUEST
            {
                if (data.hasExtra("file_path"))
                {
                    String path = data.getStringExtra("file_path");
                    // Only paths ending in ".gps" are loaded; other files are ignored silently.
                    if (path.endsWith(".gps"))
                        track_load_gps(new File(path), null, false);
                }
            }

            if (data != null && (requestCode == 9002 || requestCode == 9008))     // track list or course list
            {
                log("RETURN FROM TRACKLIST");
                log("");
                
                // The writer is restored right after read_config, so logging resumes for the rest
                // of this result.
                BufferedWriter writer_tmp = log_writer;
                log_writer = null;      // don't show INIT messages
                read_config();
                log_writer = writer_tmp;
                
                // These extras are tested in order, and the first one present decides the action
                // and returns.
                if (data.hasExtra("extra_goto_courses"))
                {
                    start_course_list(data.getStringExtra("extra_file_path"));
                    return;
                }

                if (data.hasExtra("extra_login"))
                {
                    int login_type = data.getIntExtra("extra_login", 0);
                    if (login_type == 1) stracks_login_dialog(null);
                    if (login_type == 2) strava_login();
                    return;
                }

                if (data.hasExtra("extra_file_path"))
                {
                    String file_path = data.getStringExtra("extra_file_path");

                    log("EXTRA_FILE_PATH");
                    log(file_path);

                    // Only the first matching extra in this else-if chain is acted on.
                    if (data.hasExtra("extra_course"))
                    {
                        final int crs_dir = data.getIntExtra("extra_course", 0);
                        final File crs_file = new File(file_path);
                        
                        // Simplifying and loading the course runs off the UI thread. The chosen
                        // file is reduced into current_course_file, then loaded, and the data
                        // service is told to load it. extra_course 1 means forward; any other
                        // value passes "reverse".
                        new MyThread()          // new Thread in Activity Result
                        {
                            @Override
                            public void run()
                            {
                                String name = crs_file.getName().replace(".trk","");
                                track_simplify(name, crs_file, current_course_file);
                                course_load_trk(current_course_file, true);
                                if (crs_dir == 1)
                                     startDataService("load_current_course", "");
                                else startDataService("load_current_course", "reverse");
                            }
                        }.start();
                    }
                    else if (data.hasExtra("extra_resume"))
                    {
                        track_load_trk(new File(file_path));
                    }
                    else if (data.hasExtra("extra_gps_file"))
                    {
                        track_load_gps(new File(file_path), null, false);
                    }
                    else if (data.hasExtra("extra_txt_file"))
                    {
                        show_text_file(new File(file_path), false);
                    }
                    else if (data.hasExtra("extra_play"))
                    {
                        play_track_dialog(file_path);
                    }
                    else if (data.hasExtra("extra_track_list_upload"))
                    {
                        track_list_upload(3, new File(file_path));
                    }
                }
                return;
            }

            if (data != null && requestCode == 9004)    // waypoint file
            {
                log("Waypoint File Request");

                // Waypoints are re-read before acting on the returned file.
                read_waypoints(true);

                if (data.hasExtra("extra_new_waypoint"))
                {
                    pick_waypoint("Waypoint", true);
                    return;
                }

                if (data.hasExtra("extra_file_path"))
                {
                    String file_path = data.getStringExtra("extra_file_path");
                    log("file = " + file_path);
                    File wp_file = new File(file_path);
                    if (wp_file.isFile())
                    {
                        WayPoint waypoint = new WayPoint();
                        waypoint.read(wp_file);
                        if (data.hasExtra("extra_show_waypoint") && view_visible[3])
                        {
                            // advance to the map page
                            int pos = viewPager.getCurrentItem();
                            // Steps forward through pager positions until one maps to layout 3,
                            // the map page that view_visible[3] marks as shown.
                            while (position_to_layout(pos) != 3)
                                pos++;
                            viewPager.setCurrentItem(pos, false);
                            map_overlay.setCenter(waypoint.getLocation(), true);
                            map_overlay.set_show_waypoints(true);
                            map_view.setZoom(15);
                            // The pager is locked after centering so the map stays on screen.
                            lock_view_pager();
                        }
                    }
                    else log(file_path + " non-existing.");
                }
                return;
            }

            if ((data != null) & (requestCode == 9003))    // waypoint from map
            {
                // Coordinates default to 0 when an extra is missing. An altitude of exactly
                // -9999.0 means none, so no altitude is set in that case.
                double latitude = 0;
                double longitude = 0;
                double altitude = 0;
                String name = "";
                boolean apply_waypoint = false;
                
                if (data.hasExtra("waypoint_latitude"))
                    latitude = data.getDoubleExtra("waypoint_latitude", 0.0); 
                if (data.hasExtra("waypoint_longitude"))
                    longitude = data.getDoubleExtra("waypoint_longitude", 0.0);
                if (data.hasExtra("waypoint_altitude"))
                    altitude = data.getDoubleExtra("waypoint_altitude", 0.0);
                if (data.hasExtra("waypoint_name"))
                    name = data.getStringExtra("waypoint_name");
                if (data.hasExtra("waypoint_selected"))
                    apply_waypoint = data.getBooleanExtra("waypoint_selected", false);
                
                Location location = new Location("map");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                if (altitude != -9999.0)
                     location.setAltitude((int)(altitude+0.5));
                map_overlay.setCenter(location, true);   // one_shot
                
                if (apply_waypoint)             // confirm or copy waypoint to location
                    waypoint_dialog(name, location);

                return;
            }
            if (requestCode == 9000)    // camera picture
            {
                log("requestCode = CAMERA_PIC");
                Bitmap bitmap = null;
                if (data != null) 
                {
                    Bundle extras = data.getExtras();
                    if (extras == null) 
                    {
                        log("extras = null");
                        return;
                    }
                    // The image is taken from the "data" extra of the result bundle; a missing
                    // bundle or bitmap ends handling after a log line.
                    bitmap = (Bitmap) extras.get("data");
                    if (bitmap == null) 
                    {
                        log("bitmap = null");
                        return;
                    }
                }
                if (bitmap != null && wp_image_view != null) wp_image_view.setImageBitmap(bitmap);
                // The progress dialog cannot be cancelled. It is dismissed through the main-thread
                // handler once send_bitmap returns on the worker thread.
                final MyProgressDialog progressDialog = new MyProgressDialog(this);
                progressDialog.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
                progressDialog.setMessage("Sending Foto ... ");
                progressDialog.setCancelable(false);
                progressDialog.show();
                final Bitmap bmp = bitmap;
                (new MyThread() 
                {
                    @Override
                    public void run()
                    {
                        File file = new File(foto_folder, "waypoint.jpg");
                        // The worker thread itself and the dialog are passed to send_bitmap along
                        // with the target file waypoint.jpg in foto_folder.
                        send_bitmap(this, bmp, file, progressDialog);
                        
                        handler.post(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }).start();
            }
        }  // end RESULT_OK
        else log("resultCode != RESULT_OK");
    } // end onActivityResult

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Android 6+ dangerous permission handling

        log("onRequestPermissionsResult");
        log("requestCode = " + requestCode);
        String msg = "";
        boolean permission_missing = false;
        // permissions and grantResults are parallel arrays, so index i pairs each permission with
        // its result.
        for (int i=0; i<permissions.length; i++)
        {
            log(permissions[i] + " result = " + grantResults[i]);
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
            {
                // Only a denied location permission sets permission_missing. The other denials
                // only add an explanation to the message.
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))    // required
                {
                    if (language.equals("Deutsch"))
                    {
                        msg += "STANDORT\n";
                        msg += "Unbedingt erforderlich.\n";
                    }
                    else
                    {
                        msg += "LOCATION\n";
                        msg += "Required.\n";
                    }
                    msg += "\n";
                    permission_missing = true;
                }
                if (permission.equals(Manifest.permission.BLUETOOTH_SCAN))         // nearby devices
                {
                    if (language.equals("Deutsch"))
                    {
                        msg += "GERÄTE IN DER NÄHE\n";
                        msg += "Für Bluetooth Sensoren.\n";
                    }
                    else
                    {
                        msg += "NEARBY DEVICES\n";
                        msg += "For Bluetooth sensors.\n";
                    }
                    msg += "\n";
                }
                if (permission.equals(Manifest.permission.POST_NOTIFICATIONS))      // acoustic signals
                {
                    if (language.equals("Deutsch"))
                    {
                        msg += "BENACHRICHTIGUNGEN\n";
                        msg += "Für akustische Signale.\n";
                    }
                    else
                    {
                        msg += "NOTIFICATIONS\n";
                        msg += "For acoustic signals.\n";
                    }
                    msg += "\n";
                }
            }
        }

        // The heading depends on whether the required permission is among the denied ones.
        if (permission_missing)
        {
            if (language.equals("Deutsch")) 
                 msg = "Fehlende Berechtigungen\n\n" + msg;
            else msg = "Missing Permissions\n\n" + msg;
        }
        else
        {
            if (language.equals("Deutsch")) 
                 msg = "Optionale Berechtigungen\n\n" + msg;
            else msg = "Optional Permissions\n\n" + msg;
        }

        SharedPreferences sharedPrefs = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
        
        // Defaults to true, so the optional-permission notice can appear on the first result.
        permissions_remind = sharedPrefs.getBoolean("permissions_remind", true);
        log("permissions_remind = " + permissions_remind);

        // With nothing required missing and the reminder switched off, the handler dialog is
        // skipped and init goes ahead.
        if (permission_missing || permissions_remind)
        {
            // A true result means every requested permission is granted. In that case
            // missing_permissions is reset so the rest of the app sees a complete set.
            if (permission_handler.handle_results(msg, permissions, grantResults, permission_missing))
            {
                show_toast("All permissions granted.");
                log("All permissions granted.");
                missing_permissions = 0;
            }
            else
            {
                log("Not all permissions granted.");
                if (permission_missing)
                {
                    // With location still denied, init is not run and the splash stays visible.
                    return;
                }
            }
        }

        // Reached only when location is available. Init runs here because the splash callback
        // skipped it while a permission was missing.
        activity_init();
        activity_start();
        splash_layout.setVisibility(View.GONE);

        // The reminder is switched off after the first pass that reaches init, so the
        // optional-permission notice is not shown again.
        permissions_remind = false;
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean("permissions_remind", permissions_remind);
        ed.apply();
    } // end onRequestPermissionsResult

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
    {
        // Multi-window changes are only logged and shown as a toast; the layout is not changed
        // here.
        log("onMultiWindowModeChanged: " + isInMultiWindowMode);
        if (isInMultiWindowMode)
             show_toast("Multi-Window Start");
        else show_toast("Multi-Window End");
    }

} // end sTracksActivity
