/*
 * A map screen where the user picks a waypoint or home position by panning the map under a fixed
 * centre. The caller passes coordinates, paths and settings as intent extras. onCreate builds a
 * MyMapView subclass whose gestures pan, zoom and rotate the map. It then attaches an OverlayPoint
 * whose draw records the window centre as the current location. Apply returns that location as the
 * activity result. An optional srtm3Matrix supplies altitudes for the centre, the search result
 * and the initial point; worker threads reach the views only through the shared handler.
 */
package com.cyratia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratia.stracks.R;

import com.cyratia.share.compat.Activity;
import com.cyratia.share.compat.PackageCompat;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.geo.srtm3Matrix;
import com.cyratia.share.maps.MapGestureListener;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.util.List;
import java.util.Locale;

//---------------------------------------------------------------------
//	WayPoint Map Activity
//---------------------------------------------------------------------

public class WayPointMapActivity extends Activity {

	/**
	 * Used by the anonymous listeners to reach the activity; onCreate assigns it again before any
	 * listener is created.
	 */
	WayPointMapActivity activity = this;
	
	/**
	 * Only the value "Deutsch" changes the strings below; any other language keeps the English
	 * defaults.
	 */
	String language = "English";
	
	/**
	 * English defaults for dialog, button and title texts; onCreate replaces most of them when the
	 * language is German.
	 */
	String string_cancel = "Cancel";
	String string_ok = "OK";
	String string_apply = "Apply";
	String string_search = "Search";
	String string_address = "Address";
	String string_city = "City";
	String string_street = "Street";
	String string_define_home = "Define Home Location";
	String string_define_waypoint = "Define Waypoint";
	String string_new_waypoint = "New Waypoint";
	String string_home_position = "Home Position";
	
	/**
	 * When set, the map starts on the "GMap Road" source and the tile menu lists every source name
	 * without stopping early.
	 */
	boolean developer_mode = false;
	String xserver_host = "xserver.example";
	int xserver_port = 9668;
		
	Display display;
	int display_width;
	int display_height;
	String wp_name = "";
	boolean wp_new = false;

	String user = "";
	String password = "";	
	String maps_path;
	File maps_folder; 
	String srtm3_path;
	/**
	 * Stays null when no SRTM3 path extra is given; then no srtm3Matrix is created and all
	 * altitude lookups fall back to 0.
	 */
	File srtm3_folder = null;	
	String srtm3_url;
	/**
	 * Created in onCreate only when srtm3_folder is set; every altitude lookup in this class
	 * checks it for null first.
	 */
	srtm3Matrix srtm3 = null;
	/**
	 * The point the screen opened on; the zoom-fit button returns to it, and a background thread
	 * may fill in its altitude later.
	 */
	Location initial_location = null;
	/**
	 * Null when the caller passed no home coordinates, i.e. both were 0.0; the home button then
	 * does nothing.
	 */
	Location home_location = null;	

	/**
	 * Base title; centerLabel appends the centre coordinates to it, and a successful address
	 * search restores it.
	 */
	String title;
	TextView title_view;
	
	MyMapView map_view;
	OverlayPoint map_overlay;
	/**
	 * Version code scaled by 0.001; e.g. code 1234 gives 1.234.
	 */
	float client_version = 0.0f;
	
	TextView map_footer_left;
	TextView map_footer_right;
	ImageView map_footer_image;

	ImageButton but_lock;
	ImageButton but_mode;
	ImageButton but_search;
	ImageButton but_home;
	ImageButton but_menu;
	ImageButton but_zoom_in;
	ImageButton but_zoom_out;
	ImageButton but_zoom_fit;

	//---------------------------------------------------------------------

	Handler handler = new Handler();

	//---------------------------------------------------------------------
	
	public static final String EXTRA_LATITUDE			   = "waypoint_latitude";
	/**
	 * Keys shared by the request and the result intent: latitude, longitude, altitude and name are
	 * read in onCreate and written back by the Apply button.
	 */
	public static final String EXTRA_LONGITUDE			   = "waypoint_longitude";
	public static final String EXTRA_ALTITUDE			   = "waypoint_altitude";
	
	public static final String EXTRA_NAME                  = "waypoint_name";
	public static final String EXTRA_NEW					= "waypoint_new";
	public static final String EXTRA_HOME_LATITUDE			= "waypoint_home_latitude";
	public static final String EXTRA_HOME_LONGITUDE			= "waypoint_home_longitude";
	public static final String EXTRA_HOME_ALTITUDE			= "waypoint_home_altitude";
	
	/**
	 * Put only into the result intent, and always as true, so the caller can tell an applied
	 * result from a cancelled one.
	 */
	public static final String EXTRA_SELECTED              = "waypoint_selected";
	
	public static final String EXTRA_MAPS_PATH             = "waypoint_maps_path";
	public static final String EXTRA_SRTM3_PATH            = "waypoint_srtm3_path";
	public static final String EXTRA_SRTM3_URL             = "waypoint_srtm3_url";
	
	public static final String EXTRA_DEVELOPER_MODE	   = "waypoint_developer_mode";
	public static final String EXTRA_LANGUAGE			   = "waypoint_language";
	public static final String EXTRA_XSERVER_HOST		   = "waypoint_xserver_host";	
	public static final String EXTRA_STRACKS_USER          = "waypoint_user";
	public static final String EXTRA_STRACKS_PASSWORD 	   = "waypoint_password";
	public static final String EXTRA_ZOOM 	       		   = "waypoint_zoom";

	/**
	 * Read by OverlayPoint.drawSRTM3 to list the downloaded elevation tiles.
	 */
	public File get_srtm3_folder() {
		return srtm3_folder;
	}
	
	//---------------------------------------------------------------------
	// Activity lifecycle
	//---------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The setup order matters: the map view must exist before the overlay and the buttons, and
		// the initial location before the srtm3Matrix, which takes it in its constructor.
		super.onCreate(savedInstanceState);

		// e.g. a package version code of 2050 becomes 2.05.
		client_version = PackageCompat.getVersionCode(this)*0.001f;

		setContentView(R.layout.map_waypoint);

		if (Build.VERSION.SDK_INT >= 35) {
		adjustLayout(R.id.main_layout, 0xff222222);
		}

		activity = this;

		// The display width sizes the overlay's node circles, the grid crosses and the popup menu.
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		display_width = size.x;
		display_height = size.x;		
		MyDialog.setStyle(MyDialog.STYLE_HOLO_LIGHT);
		//---------------------------------------------------------------------

		Intent intent = getIntent();
		// Read from the intent directly, so it is taken even when the extras bundle is empty.
		if(intent.hasExtra(EXTRA_SRTM3_URL))	srtm3_url = intent.getStringExtra(EXTRA_SRTM3_URL);
		
		double wp_latitude = 0.0;
		double wp_longitude = 0.0;
		double wp_altitude = 0.0;
		double home_latitude = 0.0;
		double home_longitude = 0.0;
		double home_altitude = 0.0;
		int zoom = 12;

		Bundle extras = intent.getExtras(); 
		// With no extras all coordinates stay 0.0, so the map centre becomes the initial location
		// and no home point is set.
		if(extras != null) {

			developer_mode = extras.getBoolean(EXTRA_DEVELOPER_MODE, false);			
			language = extras.getString(EXTRA_LANGUAGE, language);
			wp_name = extras.getString(EXTRA_NAME);	
			wp_new = extras.getBoolean(EXTRA_NEW);
			wp_latitude = extras.getDouble(EXTRA_LATITUDE, 0.0);
			wp_longitude = extras.getDouble(EXTRA_LONGITUDE, 0.0);
			wp_altitude = extras.getDouble(EXTRA_ALTITUDE, 0.0);
			home_latitude = extras.getDouble(EXTRA_HOME_LATITUDE, 0.0);
			home_longitude = extras.getDouble(EXTRA_HOME_LONGITUDE, 0.0);
			home_altitude = extras.getDouble(EXTRA_HOME_ALTITUDE, 0.0);
			xserver_host = extras.getString(EXTRA_XSERVER_HOST);
			user = extras.getString(EXTRA_STRACKS_USER);
			password = extras.getString(EXTRA_STRACKS_PASSWORD);
			// Bundle.getInt returns 0 when the key is absent, so a caller that omits the zoom
			// extra opens the map at zoom level 0.
			zoom = extras.getInt(EXTRA_ZOOM);

			srtm3_path = extras.getString(EXTRA_SRTM3_PATH);
			if(srtm3_path != null) {
				srtm3_folder = new File(srtm3_path);
			}			
			
			maps_path = extras.getString(EXTRA_MAPS_PATH);
			if(maps_path != null) {
				maps_folder = new File(maps_path);
			}
		}
		
		// A missing maps path shows a toast and calls finish; finish does not stop this method, so
		// setup still runs.
		if(maps_path == null) {
			show_toast("Maps Folder undefined");
			finish();
		}
		
		// Both coordinates exactly 0.0 act as the "no home" marker.
		if(home_latitude == 0.0 && home_longitude == 0.0) 
			 home_location = null;
		else {
			home_location = new Location("gps");
			home_location.setLatitude(home_latitude);
			home_location.setLongitude(home_longitude);
			home_location.setAltitude(home_altitude);
		}			
		//---------------------------------------------------------------------

		if (language.equals("Deutsch")) {
			// German texts replace the English defaults; string_ok and string_home_position are
			// not changed here.
			string_cancel = "Abbrechen";
			string_apply = "Übernehmen";
			string_search = "Suchen";
			string_address = "Adresse";
			string_city = "Stadt";
			string_street = "Straße";
			string_define_home = "Home Position festlegen";
			string_define_waypoint = "Waypoint definieren";
			string_new_waypoint = "New Waypoint";
		}
		
		//---------------------------------------------------------------------
		if(wp_new) title = "Waypoint"; 
		else {
			// An existing waypoint whose name starts with "Home" gets the title "Home"; any other
			// name is shown as given.
			if(wp_name.startsWith("Home"))
				 title = "Home";
			else title = wp_name;
		}
		
		Button button = (Button) findViewById(R.id.button_cancel);
		button.setText(string_cancel);
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				activity.finish();
			}
		});

		// Apply returns the overlay's current location, which the last overlay draw set to the map
		// window centre and which onTouchEvent or the address search gave an altitude.
		button = (Button) findViewById(R.id.button_select);
		button.setText(string_apply);
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				Location location = map_overlay.getCurrentLocation();  
				intent.putExtra(EXTRA_LATITUDE, location.getLatitude());
				intent.putExtra(EXTRA_LONGITUDE, location.getLongitude());
				intent.putExtra(EXTRA_ALTITUDE, location.getAltitude());
				intent.putExtra(EXTRA_NAME,	wp_name);	
				intent.putExtra(EXTRA_SELECTED,	true);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		});	
		
		// Opened without extras, the screen is a plain map viewer: Apply and Cancel are both
		// hidden.
		if(extras == null) {
			button.setVisibility(View.GONE);
			button = (Button) findViewById(R.id.button_cancel);
			button.setVisibility(View.GONE);
		}

		Runtime rt = Runtime.getRuntime();
		long max = rt.maxMemory();

		//---------------------------------------------------------------------
		// Title View
		//---------------------------------------------------------------------

		title_view = (TextView) findViewById(R.id.title);
		// Three-stop vertical gradient, light blue at the top through dark to mid blue, used as
		// the title bar background.
		int[] gradColors = new int[] {0xff5070a8, 0xff003050, 0xff204080};
        GradientDrawable.Orientation gradOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
		GradientDrawable gradDrawable = new GradientDrawable(gradOrientation, gradColors);
		title_view.setBackground(gradDrawable);
		title_view.setText(title);
		
		//---------------------------------------------------------------------
		// Footer TextView
		//---------------------------------------------------------------------
		
		map_footer_left = (TextView) findViewById(R.id.footer_left);
		map_footer_right = (TextView) findViewById(R.id.footer_right);
		map_footer_image = (ImageView) findViewById(R.id.footer_image);
		
		//---------------------------------------------------------------------
		// Map View
		//---------------------------------------------------------------------

		String tile_source = "OSM Road";
		// Developer mode starts on the GMap road tiles; otherwise OSM road tiles are used.
		if(developer_mode) tile_source = "GMap Road";
		// The anonymous subclass routes touch input to the gesture listener below and footer text
		// updates through the handler. It also reports altitudes for the map centre.
		map_view = new MyMapView(this, tile_source, maps_folder) {

			// Turns taps, double taps and two-finger gestures into map rotation, zoom and pan
			// actions.
			MapGestureListener listener = new MapGestureListener() {
				
				@Override
				public void showToast(String msg) { 
					show_toast(msg);
				}
				
				@Override
			    public void onSingleClick(int x, int y) {
					// A single tap animates the map rotation back to 0, i.e. north up.
					map_view.setRotationAnim(0);
				}
			
				@Override
			    public void onDoubleClick(int x, int y) {
					// After a 100 ms wait on a worker thread, the map animates one zoom level in,
					// centred on the tapped point; the map is updated through the handler.
					final int x_ = x;
					final int y_ = y;
					new MyThread() {
						public void run() {
							sleep(100);
							handler.post(new Runnable() {
								public void run() {
									Location location = map_view.fromPixels(x_,y_);
									int zoom = map_view.getZoomLevel(); 
									map_view.animateTo(location, zoom+1);
								}
							});
						}
					}.start(); 	
				}
				
				// Gesture state captured when a two-finger gesture starts; steps are measured
				// against these values.
				double phi_start;
				double phi_prev;
			    double dist_start;
			    // -1 marks that no two-finger gesture is in progress; onRotateFinish sets it back.
			    int zoom_start = -1;
			    double heading_start;
			    
			    @Override
				public void onRotateStart(double phi, double dist) {
					phi_start = phi;
					phi_prev = phi;
					dist_start = dist; 
					zoom_start = (int) map_view.getZoomLevel();
					heading_start = map_view.getRotation();
				}
				
			    // Last pinch ratio; onRotateFinish converts it to a whole zoom level.
			    float zoom_f = 1.0f; 
				@Override
				public void onRotateStep(double phi, double dist) {
					// Rotation is the start heading plus the total angle turned since the start,
					// in degrees. Zoom is the current finger distance over the start distance;
					// e.g. 200 px growing to 300 px gives a factor of 1.5.
					double dphi = (phi_start - phi);
					dphi = Math.toDegrees(dphi);
					double dphi_step = (phi_prev - phi);
					dphi_step = Math.toDegrees(dphi_step);
					zoom_f = (float) (dist/dist_start); 
					map_view.setZoomFactor(zoom_f);
					phi_prev = phi;
					double rotation_angle = heading_start + dphi;
					map_view.setRotation((float) rotation_angle);
				}
				
				@Override
				public boolean onRotateFinish(int type) { 
					// Adds log2 of the pinch ratio to the start zoom, plus 0.6 when zooming in or
					// 0.4 otherwise, then truncates. E.g. start 14 with ratio 2 gives 15.6 and
					// ends at 15; ratio 0.5 gives 13.4 and ends at 13.
					double log_zoom = zoom_start + Math.log(zoom_f)/Math.log(2.0);
					log_zoom += zoom_f > 1.0f ? 0.6 : 0.4;
					map_view.animToZoomLevel((int) log_zoom);
					zoom_start = -1;
					return true;
				}
			};

			@Override
			public boolean touchEventHandler(MotionEvent me) {
				// All touch input goes to the gesture listener; the null view argument is passed
				// as is.
				return listener.onTouch(null, me);
			}

			@Override
			public void showToast(String msg) { 
				show_toast(msg);
			}
			
			@Override
			public void setText1(final String txt, final int clr) {
				// Posted to the handler so the footer views are changed on the thread that created
				// the activity, whatever thread calls this.
				handler.post(new Runnable() {
					public void run() {
						map_footer_left.setTextColor(clr);
						map_footer_left.setText(txt);						
					}
				});
			}

			@Override
			public void setText2(final String txt, final int clr) {
				handler.post(new Runnable() {
					public void run() {
						// Text starting with "LOGO" swaps the right footer text for the footer
						// image; the text is still stored in the hidden view.
						if(txt.startsWith("LOGO")) {
							map_footer_image.setVisibility(View.VISIBLE);
							map_footer_right.setVisibility(View.GONE);
						}
						else {
							map_footer_image.setVisibility(View.GONE);
							map_footer_right.setVisibility(View.VISIBLE);
						}
						map_footer_right.setTextColor(clr);
						map_footer_right.setText(txt);
					}
				});
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {

				// Before normal touch handling, looks up the altitude of the last drawn centre,
				// clamps negative values to 0 and stores it in the overlay so Apply returns it.
				double lon = map_overlay.getCurrentLongitude();
				double lat = map_overlay.getCurrentLatitude();
				double alt = 0.0;
				if(srtm3 != null) alt = srtm3.getAltitude(lat,lon);
				if(alt < 0.0) alt = 0.0;
				map_overlay.setAltitude(alt);

				return super.onTouchEvent(event); 
				
			}			

			@Override
			public String centerLabel(double lat, double lon) {
				// The title shows the centre with five decimals, always with a dot because format
				// uses Locale.US, e.g. "Home    46.52873 / 10.45321".
				title_view.setText(title+format("    %.5f / %.5f", lat, lon));
				double alt = 0.0;
				if(srtm3 != null) alt = srtm3.getAltitude(lat,lon);
				// Returns the altitude rounded to whole metres, e.g. "2757 m", or an empty label
				// when there is no matrix or the altitude is not positive.
				return alt <= 0.0 ? "" : format("%.0f m", alt);
			}
		};
		
		map_view.setTileSource(tile_source);
		map_view.setTileProxyHost(xserver_host, xserver_port);
		// Starting zoom only; onCreate later applies the zoom from the extras.
		map_view.setZoom(16);
		
		//---------------------------------------------------------------------

		map_overlay = new OverlayPoint(this);
		// From here on the map view calls into the overlay for drawing, so the overlay's bitmaps
		// and home point are set right after.
		map_view.setOverlay(map_overlay);
		map_overlay.setHomeBitmap(R.drawable.home36);
		map_overlay.setWpBitmap(R.drawable.wpoint_red20);		
		if(home_location != null) map_overlay.setHomePoint(home_location);		
		// Node circle radius scales with the screen; e.g. a 1080 px wide display gives 18 px.
		map_overlay.set_node_width(display_width/60.0f);
		
		LinearLayout mapLayout = (LinearLayout) findViewById(R.id.map_linear_layout);
		// Index 0 places the map first in the layout, before any views the layout already holds.
		mapLayout.addView(map_view, 0);

		//---------------------------------------------------------------------
		initButtons();
		//---------------------------------------------------------------------

		double lat = 0.0;
		double lon = 0.0;
		double alt = 0.0;
		// No waypoint coordinates (both 0.0) means the current map centre becomes the initial
		// location with altitude 0.
		if(wp_latitude == 0.0 && wp_longitude == 0.0) {
			double[] coord = new double[2];
			map_view.getCenter(coord);
			lat = coord[0];
			lon = coord[1];
		}
		else {
			lat = wp_latitude;
			lon = wp_longitude;
			alt = wp_altitude;
		}
		
		initial_location = new Location("map");
		initial_location.setLatitude(lat);
		initial_location.setLongitude(lon);
		initial_location.setAltitude(alt);
		// The red waypoint marker is shown only when an existing waypoint other than the home
		// point is being edited.
		if(!wp_new && !wp_name.startsWith("Home")) map_overlay.setWayPoint(initial_location);
	
		//---------------------------------------------------------------------

		if(srtm3_folder != null) {

			// The matrix is built around the initial location; its errors are shown as toasts.
			srtm3 = new srtm3Matrix(srtm3_folder, initial_location, srtm3_url) {
				@Override protected void show_error(final String msg) { 
					activity.show_toast(msg);
				}
			};	
			
			// Automatic download is turned off, so altitudes come only from tiles the matrix can
			// use without downloading.
			srtm3.set_auto_download(false);
		}

		//---------------------------------------------------------------------
		// Set Zoom Level
		//---------------------------------------------------------------------
		
		map_view.setZoom(zoom);
		// Centres the map on the initial location without the zoom-to-fit box, keeping the zoom
		// just set.
		map_overlay.setPoint(initial_location, false);
		
		//---------------------------------------------------------------------

		if(srtm3 == null) return;

		// wait up to 10 times 500 ms for the altitude of the initial location
		new MyThread() {
			// Worker thread that fills in the initial altitude once the elevation data answers.
			public void run() {
				int count;
				double wp_alt;
				// -9999 is the value this loop treats as "no altitude yet". Each pass sleeps 500
				// ms and then asks again, so there are at most 10 queries over about 5 seconds.
				for (count =  10, wp_alt = -9999; count > 0 && wp_alt == -9999; wp_alt = srtm3.getAltitude(initial_location), count--) 
					sleep(500);
				// If no altitude arrived, the initial location and the overlay keep their previous
				// altitude.
				if(wp_alt == -9999) return;
				initial_location.setAltitude(wp_alt);
				map_overlay.setAltitude(wp_alt);
				// postInvalidate is used because this runs off the UI thread.
				map_view.postInvalidate();
			}
		}.start();
	}

	//---------------------------------------------------------------------

	@Override
	protected void onResume() {
		super.onResume();
	}

	//---------------------------------------------------------------------
	// Application event handlers
	//---------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//---------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	//---------------------------------------------------------------------
	// Support functions
	//---------------------------------------------------------------------

	private void show_toast(final String msg) {
		// The toast is built on the calling thread, but shown through the handler so show_long
		// runs on the activity's thread.
		final MyToast toast = new MyToast(this, msg);
		handler.post(new Runnable() {
			public void run() {
				toast.show_long();
			}});		
	}

	//---------------------------------------------------------------------

	String format(String pattern, Object ... args) {		
		String s;
		// Locale.US keeps decimal points regardless of device locale; a pattern that does not
		// match the arguments yields "format error" instead of an exception.
		try {s = String.format(Locale.US, pattern, args);}
		catch (Exception ex) {s = "format error";}
		return s;
	}
	
	//---------------------------------------------------------------------

	Bitmap create_bitmap(int resid, int r, int g, int b, float alpha) {

		//---------------------------------------------------------------------
		// create initial bitmap
		//---------------------------------------------------------------------

		Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), resid);

		//---------------------------------------------------------------------
		// create colored bitmap
		//---------------------------------------------------------------------

		Bitmap bitmap2 = Bitmap.createBitmap(bitmap1.getWidth(), 
				bitmap1.getHeight(), Bitmap.Config.ARGB_8888);

		// The new ARGB_8888 bitmap has the same size as the resource; drawing the resource into it
		// through the colour filter tints it.
		Canvas canvas = new Canvas(bitmap2);
		Paint paint = new Paint();

		// In this 4x5 colour matrix each output colour channel ignores the input and is the
		// constant r, g or b. Output alpha is the source alpha times alpha, so 2.5 turns alpha 100
		// into 250; values are clamped to 255.
		float[] colorMatrix = {0.0f, 0.0f, 0.0f, 0.0f, (float)r, 0.0f, 0.0f, 0.0f, 0.0f, (float)g, 0.0f, 0.0f, 0.0f, 0.0f, (float)b, 0.0f, 0.0f, 0.0f, alpha, 0.0f};
		ColorMatrix m = new ColorMatrix(colorMatrix);
		ColorMatrixColorFilter t = new ColorMatrixColorFilter(m);
		paint.setColorFilter(t);
		canvas.drawBitmap(bitmap1, 0f, 0f, paint);

		return bitmap2;
	}

	//---------------------------------------------------------------------
	// Buttons
	//---------------------------------------------------------------------

	void initButtons() {

		// Icon tint is grey 96/96/96 on street maps and light yellow 255/255/128 on satellite
		// maps.
		int r=96,g=96,b=96;
		if(map_view.isSatellite()) { 
			r = 255;
			g = 255;
			b = 128;
		}

		//---------------------------------------------------------------------
		// Buttons Lock and Mode (hidden)
		//---------------------------------------------------------------------

		but_lock = (ImageButton) findViewById(R.id.button_lock);
		// Lock and mode buttons exist in the layout but are not used on this screen.
		but_lock.setVisibility(View.GONE);

		but_mode = (ImageButton) findViewById(R.id.button_mode);
		but_mode.setVisibility(View.GONE);

		//---------------------------------------------------------------------
		// Button Menu 
		//---------------------------------------------------------------------

		but_menu = (ImageButton) findViewById(R.id.button_menu);
		// Alpha factor 2.5 makes partly transparent pixels of the menu icon more opaque than the
		// other icons, which use 1.0.
		but_menu.setImageBitmap(create_bitmap(R.drawable.overflow_grey48, r, g, b, 2.5f));
		
		but_menu.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {			
				MyPopupMenu popup = new MyPopupMenu(activity) {
		            @Override
		            public void callMenuAction(View v, int menu, int tag) {
						// Switches the map to the tile source named by the popup for the chosen
						// tag, which is the index into MyMapView.tileSourceNames.
						map_view.setTileSource(getName(tag));
						map_view.invalidate();
						// Rebuilding the buttons retints the icons, since a satellite source
						// switches the icon colour.
						initButtons();
						dismiss();
		            }
		        };
		        
		        popup.setAnchorView(but_menu);
				popup.setWidth(display_width/2);
				popup.setHeight(0);
				// Names are added in array order with their index as tag. Outside developer mode
				// the list stops entirely at the first "HERE" name when no user is set, or at the
				// first "GMap" name when a user is set.
				for(int i=0; i<MyMapView.tileSourceNames.length; i++) {
					String name = MyMapView.tileSourceNames[i];
					if(!developer_mode) {
						if(user.equals("") && name.startsWith("HERE")) break;
						if(!user.equals("") && name.startsWith("GMap")) break;
					}
					popup.add(name, 0, i);
				}
				
				popup.setAnimationStyle(R.style.animation_slide_in_out_right);
		        popup.show(1, -10);				
			}
		});
		
		//---------------------------------------------------------------------
		// Button Search 
		//---------------------------------------------------------------------

		but_search = (ImageButton) findViewById(R.id.button_search);
		// Opens the address dialog; a found address moves the map and the current point.
		but_search.setImageBitmap(create_bitmap(R.drawable.search48a, r, g, b, 1.0f));		
		but_search.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {			
				address_dialog();
			}
		});
		
		//---------------------------------------------------------------------
		// Button Home 
		//---------------------------------------------------------------------

		but_home = (ImageButton) findViewById(R.id.button_home);
		but_home.setImageBitmap(create_bitmap(R.drawable.home48, r, g, b, 1.0f));
		but_home.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Centres and zooms to the home point when one was given; otherwise the button
				// does nothing.
				if(home_location != null) {
					map_overlay.setPoint(home_location, true);
				}	
			} });

		//---------------------------------------------------------------------
		// Zoom Buttons 
		//---------------------------------------------------------------------

		but_zoom_out = (ImageButton) findViewById(R.id.button_zoom_out);
		but_zoom_out.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) { map_view.zoomOut(); } });

		but_zoom_in = (ImageButton) findViewById(R.id.button_zoom_in);
		but_zoom_in.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) { map_view.zoomIn(); } });

		but_zoom_fit = (ImageButton) findViewById(R.id.button_zoom_fit);
		but_zoom_fit.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Returns the map to the point the screen opened on, with the same zoom-to-fit box
				// as a search result.
				if(initial_location != null) {
					map_overlay.setPoint(initial_location, true);
				}	
			} });
	}

	//---------------------------------------------------------------------
	// Search address
	//---------------------------------------------------------------------

	public void address_dialog() {
		// Geocodes a street and city and moves the map to the first match.
		MyDialog dialog = new MyDialog(this, string_address);
		View content = dialog.setView(R.layout.dialog_address);

		// ---------------------------------------------------------------------
		// Get Views
		// ---------------------------------------------------------------------

		TextView text_street = (TextView) content.findViewById(R.id.text_street);
		text_street.setText(string_street);

		final EditText edt_street = (EditText) content.findViewById(R.id.edit_street);
		// The selection index 13 equals the length of the prefilled text and puts the cursor at
		// its end; it must not exceed the text length if the default text changes.
		edt_street.setText("Stilfser Joch");
		edt_street.setSelection(13);

		TextView text_fax = (TextView) content.findViewById(R.id.text_city);
		text_fax.setText(string_city);

		final EditText edt_city = (EditText) content.findViewById(R.id.edit_city);
		edt_city.setText("Stilfs, Italy");
		edt_city.setSelection(13);

		final Geocoder geo = new Geocoder(this);

		dialog.setPositiveButton(string_search, new DialogInterface.OnClickListener() {	
			public void onClick(DialogInterface dialog, int id) { 

				// Query is "street,city"; only the first geocoder result is used, and an empty
				// result leaves the map unchanged.
				String query = edt_street.getText().toString() + ",";
				query += edt_city.getText().toString();
				try {
					List<Address> adresses = geo.getFromLocationName(query, 1);
					if(adresses.size() > 0){
						Address address = adresses.get(0);
						double lat = address.getLatitude();
						double lon = address.getLongitude(); 
						// Centres and zooms around the found point; its altitude comes from the
						// matrix, or stays 0 without one.
						map_overlay.setPoint(lat, lon, true);
						double alt = 0.0;
						if(srtm3 != null) alt = srtm3.getAltitude(lat,lon);
						map_overlay.setAltitude(alt);
						map_view.postInvalidate();
						title_view.setText(title);
					}	
				}

				catch (Exception ex) { ex.printStackTrace(); }
			}
		});

		// Cancel only closes the dialog.
		dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { 
			}
		});

		dialog.show();
	}

 	//---------------------------------------------------------------------
	// Map Overlay
	//---------------------------------------------------------------------

	class OverlayPoint implements MyMapView.IMapOverlay {

	    /**
	     * The current point is what Apply returns; draw sets its latitude and longitude to the
	     * window centre on every pass.
	     */
	    double current_lat = 0.0;
	    double current_lon = 0.0;
	    double current_alt = 0.0; 
	    /**
	     * Home and waypoint coordinates of 0.0 mean "not set"; draw skips a marker unless both of
	     * its coordinates are nonzero.
	     */
	    double home_lat = 0.0;
	    double home_lon = 0.0;
	    double wp_lat = 0.0;
	    double wp_lon = 0.0;
		
	    Paint paint;
		Bitmap homeBitmap;
		Bitmap wpBitmap;
		MyMapView map_view;
		float node_width = 12;
		WayPointMapActivity root;
		/**
		 * invalid is set by invalidate and cleared at the start of each draw that is not locked.
		 */
		boolean invalid = false;
		/**
		 * While locked, drawing is skipped and setPoint stores coordinates without moving the map.
		 */
		boolean locked = false;

		/**
		 * Only the paint and root are set here; map_view stays null until setMapView is called,
		 * and every drawing and setPoint call needs it.
		 */
		public OverlayPoint(WayPointMapActivity root) { 
 
			this.root = root;

			// ---------------------------------------------------------------------
			// init paint
			// ---------------------------------------------------------------------

			paint = new Paint();
			paint.setDither(true);
			paint.setAntiAlias(true);
			paint.setColor(0xffff0000);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);

		}
		
	    public double getCurrentLongitude() { return current_lon; }
	    public double getCurrentLatitude() { return current_lat; }

		/**
		 * Marks the overlay for redraw; draw clears the flag.
		 */
		@Override public void invalidate() { invalid = true; }
		@Override public boolean isInvalid() { return invalid; } 

		public void setMapView(MyMapView mapView) { this.map_view = mapView; }		
		public void lock() { this.locked = true; }
		public void unlock() { this.locked = false; }		

		/**
		 * Returns a new Location each time, so callers can change it without affecting the
		 * overlay.
		 */
		public Location getCurrentLocation() { 
			Location location = new Location("map");
			location.setLatitude(current_lat);
			location.setLongitude(current_lon);
			location.setAltitude(current_alt);
			return location; 
		}
		
		//---------------------------------------------------------------------
		// get coordinates of window
		//---------------------------------------------------------------------

		void window_coords(double[] lat, double[] lon) { 
			// The variable right holds the top-left pixel's position and left the bottom-right
			// one. lon[0] and lon[1] are the left and right edge longitudes, lat[0] and lat[1] the
			// bottom and top edge latitudes.
			int x = map_view.getWidth();
			int y = map_view.getHeight();
			Location right = map_view.fromPixels(0,0);
			Location left = map_view.fromPixels(x-1,y-1);
			lon[0] = right.getLongitude();
			lon[1] = left.getLongitude();
			lat[0] = left.getLatitude();
			lat[1] = right.getLatitude();
		}

		//---------------------------------------------------------------------

		// set circle radius
		public void set_node_width(float width) { node_width = width; }

		//---------------------------------------------------------------------

		public void setPoint(Location location, boolean center) {
			// The altitude is taken from the location before delegating, so the coordinate
			// overload keeps it.
			current_alt = location.getAltitude();
			setPoint(location.getLatitude(), location.getLongitude(), center);
		}	

		public void setPoint(double lat, double lon, boolean center) {

			current_lat = lat;
			current_lon = lon;

			// The coordinates above are stored even when locked; only the map move is skipped.
			if(locked) return;

			if(center) {
				// Zooms to a box of 0.01 degrees on each side of the point; e.g. latitude 46.50
				// gives 46.49 to 46.51.
				map_view.zoomToFit(lat-0.01, lon-0.01, lat+0.01, lon+0.01);
			} else {
				map_view.setCenter(lat, lon);
			}				
		}

		public void setAltitude(double a) { current_alt = a; }
		public double getAltitude() { return current_alt; }
		
		/**
		 * A null location resets home to 0/0, which hides the home marker.
		 */
		public void setHomePoint(Location location) {
			if(location != null) {
				home_lat = location.getLatitude();
				home_lon = location.getLongitude();
			}
			else {
				home_lat = 0.0;
				home_lon = 0.0;
			}
		}
	
		/**
		 * Besides placing the marker, sets the current altitude from the location; null resets the
		 * marker to 0/0.
		 */
		public void setWayPoint(Location location) {
			if(location != null) {
				wp_lat = location.getLatitude();
				wp_lon = location.getLongitude();
				current_alt = location.getAltitude();
			}
			else {
				wp_lat = 0.0;
				wp_lon = 0.0;
			}
		}

		/**
		 * Both bitmaps must be set before the first draw that shows the matching marker.
		 */
		public void setHomeBitmap(int resid ) {
			homeBitmap = BitmapFactory.decodeResource(root.getResources(), resid);
		}
		
		public void setWpBitmap(int resid ) {
			wpBitmap = BitmapFactory.decodeResource(root.getResources(), resid);
		}


		//---------------------------------------------------------------------
		// draw square tile polygon
		//---------------------------------------------------------------------

		void drawTile(Canvas canvas, String name, boolean active) { 

			// Tile names are read by position, e.g. "N46E010": characters 1-2 give latitude 46,
			// and a leading "S" makes it negative. Characters 4-6 give longitude 10, and "W" at
			// index 3 makes it negative.
			if(name.equals("")) return;
			int lat = Integer.parseInt(name.substring(1,3));
			if(name.substring(0,1).equals("S")) lat = -lat;
			int lon = Integer.parseInt(name.substring(4,7));
			if(name.substring(3,4).equals("W")) lon = -lon;
			
			Path path = new Path();
			Point ptStart = new Point();
			map_view.toPixels(lat, lon, ptStart);
			path.moveTo(ptStart.x, ptStart.y);

			Point ptCurrent = new Point();
			map_view.toPixels(lat, lon+1, ptCurrent);
			path.lineTo(ptCurrent.x, ptCurrent.y);
			// delta is the tile's width in pixels along its southern edge; it sizes the label
			// text.
			int delta = ptCurrent.x - ptStart.x;

			map_view.toPixels(lat+1, lon+1, ptCurrent);
			path.lineTo(ptCurrent.x, ptCurrent.y);
			
			map_view.toPixels(lat+1, lon, ptCurrent);
			path.lineTo(ptCurrent.x, ptCurrent.y);
			
			path.close();

			// Fill is translucent grey, or translucent red for the active tile, followed by a 3 px
			// blue outline.
			paint.setStyle(Paint.Style.FILL);
			paint.setARGB(100, 150, 150, 150);
			if(active) paint.setARGB(128, 255, 0, 0);
			canvas.drawPath(path, paint);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xff0000ff);
			canvas.drawPath(path, paint);

			map_view.toPixels(lat+0.5, lon+0.5, ptCurrent);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			// The label scales with the tile; e.g. a 450 px wide tile gets 100 px text at the tile
			// centre.
			int font_size = (int)(delta/4.5f);
			paint.setTextSize(font_size);
			paint.setColor(Color.rgb(255, 255, 128));
			canvas.drawText(name, ptCurrent.x, ptCurrent.y, paint);			
		}			
		
		//---------------------------------------------------------------------
		// draw SRTM3 tiles
		//---------------------------------------------------------------------

		public void drawSRTM3(Canvas canvas) { 

			// Draws a grey square for each file in the elevation folder, named after the file with
			// ".hgt.zip" removed.
			if(locked) return;

			double[] lat = new double[2];
			double[] lon = new double[2];
			window_coords(lat, lon);
			double dlon = lon[1]-lon[0];
			// Tiles are drawn only when the window spans more than 0.5 and less than 50 degrees of
			// longitude.
			if(!(dlon > 0.5 && dlon < 50.0)) return;
			
	        // A folder that cannot be listed returns null, and the loop then draws nothing.
	        File[] files = root.get_srtm3_folder().listFiles();
	        for (int i = 0; files != null && i < files.length; i++) 
	        	drawTile(canvas, files[i].getName().replace(".hgt.zip", ""), false);
		}
		
		//---------------------------------------------------------------------
		// draw grid 
		//---------------------------------------------------------------------

		public void drawGrid(Canvas canvas) { 

			// Draws a small cross at every 1/1200 degree (3 arc second) grid node in the window.
			if(locked) return;

			// Cross half size from an integer division; e.g. 1080 px width gives 10 px and a
			// stroke width of (int)(10/2.5+0.5) = 4.
			float d = display_width/100;
			double[] lat = new double[2];
			double[] lon = new double[2];
			window_coords(lat, lon);

			double lon1 = lon[0];
			double lon2 = lon[1];
			double lat1 = lat[0];
			double lat2 = lat[1];
			// dlat counts grid steps across the window height; no grid is drawn above
			// node_width*1.2 steps, e.g. 21.6 steps for an 18 px node width.
			double dlat = (lat2-lat1)/(1/1200.0);
			if(dlat > node_width*1.2f) return;
			
			if(map_view.isSatellite())
				 paint.setARGB(255, 255, 255, 200);
			else paint.setARGB(128, 64, 64, 64);
			paint.setStrokeWidth((int)(d/2.5+0.5));

			// Snaps the start corner to the nearest grid node so the crosses sit on the grid.
			lon1 = Math.floor(lon1*1200 + 0.5)/1200.0;  
			lat1 = Math.floor(lat1*1200 + 0.5)/1200.0;  
			// Sized for the node count plus a margin of two rows and two columns; the array holds
			// 8 floats per node.
			int n = 2*(int)((lat2-lat1)/(1/1200.0) + 2)*(int)((lon2-lon1)/(1/1200.0) + 2) ;			
			float pts[] = new float[n*2*2];
			Point point = new Point();
			int i = 0;
			// Each node adds two line segments, horizontal and vertical, 8 floats in all; i ends
			// as the number of floats actually used.
			for (double lati = lat1; lati <= lat2; lati+=(1/1200.0)) {
				for (double loni = lon1; loni <= lon2; loni+=(1/1200.0)) {
					map_view.toPixels(lati,loni,point);
					pts[i++] = point.x-d;
					pts[i++] = point.y;
					pts[i++] = point.x+d;
					pts[i++] = point.y;
					pts[i++] = point.x;
					pts[i++] = point.y-d;
					pts[i++] = point.x;
					pts[i++] = point.y+d;
				}
			}

			// Only the first i floats are drawn, so the spare margin in the array is ignored.
			canvas.drawLines(pts, 0, i, paint);
		}

		//---------------------------------------------------------------------
		// draw location point of mouse position
		//---------------------------------------------------------------------

		public void drawCurrentPoint(Canvas canvas, double lat, double lon, double alt) {

			// Writes the latitude, the altitude when positive and the longitude as text near the
			// point; later colour calls override earlier ones, so the text ends up yellow on
			// satellite maps and blue otherwise.
			Point point = new Point();
			map_view.toPixels(lat,lon,point);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(node_width/4.0f);
			if(map_view.isSatellite())
				 paint.setColor(0xffffff00);
			else paint.setARGB(128, 64, 64, 64);

			if(map_view.isSatellite())
				 paint.setColor(0xffffff00);
			else paint.setColor(0xff000000);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(node_width*3.5f);
			if(map_view.isSatellite())
				 paint.setColor(0xffffff00);
			else paint.setColor(0xff0000ff);
			float x0,y0;
			paint.setTextAlign(Paint.Align.LEFT);
			x0 = node_width;
			y0 = node_width*1.5f;
			// Latitude goes near the left edge at node_width, half of 1.5*node_width above the
			// point's row.
			canvas.drawText(format("%8.5f", lat), x0, point.y-y0/2.0f, paint);
			if(current_alt > 0.0) canvas.drawText(format("%.0f m", current_alt), point.x+x0*1.2f, point.y-y0/2.0f, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(format("%8.5f", lon), point.x-y0/2.0f, point.y*2-x0, paint);
		}
		
		//---------------------------------------------------------------------
		// draw a bitmap at a position (centered, or standing on it)
		//---------------------------------------------------------------------

		public void drawBitmap(Canvas canvas, double lat, double lon, Bitmap bitmap, boolean square) {

			// Home uses the square mode, centred on its position; the waypoint stands with its
			// bottom centre on the position.
			Point point = new Point();
			map_view.toPixels(lat,lon,point);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Paint p = new Paint();
			
			if(square) {
				float[] colorMatrix = null;
				// On satellite maps the filter scales red and green by 2.5 and keeps blue and
				// alpha. Otherwise it zeroes red and green, keeps blue and scales alpha by 0.75.
				if(map_view.isSatellite())
					 colorMatrix = new float[] {2.5f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 2.5f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
				else colorMatrix = new float[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.75f, 0.0f};
				ColorMatrix m = new ColorMatrix(colorMatrix);
				ColorMatrixColorFilter t = new ColorMatrixColorFilter(m);
				p.setColorFilter(t);
			}
			
			// e.g. a 20 x 30 bitmap is shifted 10 px left and, when not square, 30 px up so it
			// stands on the point.
			point.x -= width/2;
			if(square)
				 point.y -= height/2;
			else point.y -= height;
			
			canvas.drawBitmap(bitmap, point.x, point.y, p);
		}
		
		//---------------------------------------------------------------------
		// draw circle based on a position
		//---------------------------------------------------------------------

		public void drawPoint(Canvas canvas, double lat, double lon, int r, int g, int b) {

			// Fills a circle of radius node_width with the colour at alpha 128, then outlines it
			// white on satellite maps and black otherwise.
			Point point = new Point();
			map_view.toPixels(lat,lon,point);
			paint.setARGB(128, r, g, b);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(point.x, point.y, node_width, paint);
			if(map_view.isSatellite())
				 paint.setColor(0xffffffff); 
			else paint.setColor(0xff000000);
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(point.x, point.y, node_width, paint);
		}
		//---------------------------------------------------------------------

		@Override public void draw(Canvas canvas) {

			if(locked) return;
			// The flag is cleared before the canvas check, so even a null canvas counts as a
			// completed draw; the grid is drawn only from zoom level 16 upward.
			invalid = false;
			if(canvas == null) return;
			
			//---------------------------------------------------------------------
			// draw GRID
			//---------------------------------------------------------------------

			if(map_view.getZoomLevel() >= 16)
				drawGrid(canvas);

			//---------------------------------------------------------------------
			// draw current position
			//---------------------------------------------------------------------

			double[] lat = new double[2];
			double[] lon = new double[2];
			window_coords(lat, lon);
			// The current point is the midpoint of the window corners, so Apply returns whatever
			// lies under the map centre.
			current_lat = (lat[0]+lat[1])/2.0;
			current_lon = (lon[0]+lon[1])/2.0;
			// Home is drawn before the waypoint, so the waypoint marker lies on top where both
			// overlap.
			if(home_lat != 0.0 && home_lon != 0.0) drawBitmap(canvas, home_lat, home_lon, homeBitmap,true);			
			if(wp_lat != 0.0 && wp_lon != 0.0) drawBitmap(canvas, wp_lat, wp_lon, wpBitmap,false);			
			
		}
	}	
	
}
