/*
 * Draws a GPS track, a planned course, break markers, waypoints, calibration points and optional
 * SRTM3 tile and arc-second grids over a MyMapView, whose toPixels turns each Location into screen
 * pixels. Callers feed points through the add methods, which append to shared Vectors under each
 * vector's lock, widen a lat/lon bounding box and can recenter the view. When the raw track or
 * course reaches simplify_bound points, it is emptied and handed to Geometry.DouglasPeucker on a
 * background thread together with the matching simple vector. draw reads the same vectors under
 * the same locks and paints them with one shared Paint. setMapView must be called before any
 * method that touches map_view; setPoint is the only one that checks it for null.
 */
package com.cyratia.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.util.DisplayMetrics;

import com.cyratia.share.geo.Geometry;
import com.cyratia.share.maps.MyMapView;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class MapOverlay implements MyMapView.IMapOverlay
{
	/**
	 * Drawn centered on home_point when set; without it, home is marked by an enlarged plain
	 * point.
	 */
	Bitmap homeBitmap = null;
	/**
	 * Waypoints are drawn only while this bitmap is set.
	 */
	Bitmap wpBitmap = null;
	MyMapView map_view;
	/**
	 * Screen density from DisplayMetrics; sizes are multiplied by dpi/160, so a width of 6 becomes
	 * 12 px at 320 dpi.
	 */
	float dpi;

	String language = "English";
	Location home_point = null;
	Location course_point = null;
	/**
	 * While true, setPoint and addPoint stop moving the map to new positions; drawing is
	 * unaffected.
	 */
	boolean locked = false;
	boolean show_srtm3_tiles = false;
	/**
	 * Set by invalidate and cleared at the start of draw, so isInvalid reports whether anything
	 * changed since the last paint.
	 */
	boolean invalid = false;
	boolean show_waypoints = true;
	boolean show_compass = false;
	boolean stopped = false; 
	boolean srtm3_points = false;
	boolean show_calibration_points = false;
	boolean draw_bounding_box = false;
	File srtm3_folder;
	String selected_tile;
	
	/**
	 * Raw track or course size that triggers simplification; zero or less disables it, including
	 * in finishTrack.
	 */
	int simplify_bound = 1000;
	float simplify_eps = 25;
	/**
	 * Set while a simplify thread runs, so further requests return at once.
	 */
	boolean simplify_running = false;

	/**
	 * Raw points not yet simplified; vec_track_simple holds the output of earlier runs, and both
	 * are drawn.
	 */
	Vector<Location> vec_track;
	Vector<Location> vec_track_simple;
	Vector<Location> vec_breaks;
	/**
	 * Index-aligned with vec_wpoint_names; addPoint never drops a waypoint, so the pairing holds.
	 */
	Vector<Location> vec_wpoints;
	Vector<String> vec_wpoint_names;
	Vector<Location> vec_calibration_points;
	
	Vector<Location> vec_course;
	Vector<Location> vec_course_simple;

	/**
	 * Latest fix from setPoint; addTrackPoint sets it back to null, so draw falls back to the
	 * track's end.
	 */
	Location current_point = null;
	Location current_track_point = null;
	/**
	 * Accuracy radius in meters of current_point, used by drawAccuracyDisk.
	 */
	double accuracy = 0.0;
	Location last_loc = null;

	boolean animate_points = true;
	/**
	 * Stored as half the value passed to set_track_width; the getter doubles it back.
	 */
	float track_width = (float)5.5;
	float course_width = 8;
	float node_width = 6;
	int track_color = Color.RED;
	int course_color = Color.BLUE;

	/**
	 * The box starts inverted (min above max), so the first point added with bBounding sets both
	 * ends.
	 */
	double lon_min = 180;
	double lon_max = -180;
	double lat_min = 90;
	double lat_max = -90;
	
	/**
	 * One Paint shared by every draw method; each sets its own color, width and style before
	 * drawing.
	 */
	Paint paint;
	Path path;
	Path arrow_path;
	
	// Radius of Earth
	static final int EARTH_RADIUS = 6371000;

	////////////////////////////////////////////////////////////	
	// Constructor
	////////////////////////////////////////////////////////////	

	public MapOverlay(Context context)
	{
		// 160 is the Android baseline density, so dpi/160 converts density-independent widths into
		// pixels.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		dpi = metrics.densityDpi;
		
		vec_track = new Vector<Location>();			
		vec_track_simple = new Vector<Location>();			
		vec_breaks = new Vector<Location>();
		vec_wpoints = new Vector<Location>();
		vec_wpoint_names = new Vector<String>();
		vec_calibration_points = new Vector<Location>();
		
		vec_course = new Vector<Location>();
		vec_course_simple = new Vector<Location>();			

		// Initialize paint and paths
		paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		
		// Arrow head with its tip at (2*size, 0), barbs at (-2*size, ±2*size) and a notch at
		// (-size, 0), pointing along +x; drawArrowShape rotates it into place.
		float size = (float)(1.1f * track_width*(dpi/160f));
		path = new Path();
		arrow_path = new Path();
		arrow_path.moveTo(-1*size, 0);
		arrow_path.lineTo(-2*size, 2*size);
		arrow_path.lineTo(2*size, 0);
		arrow_path.lineTo(-2*size, -2*size);
		arrow_path.close();
	}

	/**
	 * Snapshots the vector into an array and empties it under its lock, so adders and drawPath
	 * never see a half-moved list, then simplifies on a new thread. Fewer than three points, or a
	 * run already in progress, leave everything unchanged.
	 */
	private void simplify(Vector<Location> vec_trk, final Vector<Location> vec_trk_simple)
	{
		if (simplify_running) return;
		int point_count = vec_trk.size();
		if (point_count < 3) return;
		final Location[] track = new Location[point_count];
		
		synchronized (vec_trk)
		{
			vec_trk.toArray(track);
			vec_trk.clear();
		}

		Thread simplify_thread = new Thread()
		{	
			@Override
			public void run()
			{
				simplify_running = true;
				// The snapshot and vec_trk_simple go to Geometry.DouglasPeucker; its return value
				// is only logged, and postInvalidate asks for a redraw from this worker thread.
				int size = Geometry.DouglasPeucker(track, vec_trk_simple, simplify_eps);
				writeLog(String.format("Overlay Simplify: %d --> %d", point_count, size));
				map_view.postInvalidate();
				simplify_running = false;
			}
		} ;
		simplify_thread.start();
		return;
	}

	////////////////////////////////////////////////////////////	
	// Interface
	////////////////////////////////////////////////////////////	

	public void unlock()
	{
		// Triggers one redraw; the map follows the position again only on the next setPoint or
		// addPoint.
		locked = false;
		map_view.postInvalidate();
	}	
	
	public void lock()
	{
		locked = true;
	}

	public boolean isLocked()
	{
		return locked;
	}

	@Override
	public void invalidate()
	{
		// Only raises the flag read by isInvalid; nothing is repainted here.
		invalid = true;
	}
	
	@Override
	public boolean isInvalid()
	{
		return invalid;
	}
	
	@Override
	public void setMapView(MyMapView map_view)
	{
		this.map_view = map_view;		
	}

	/**
	 * Restores the inverted start values, so the next bounded addPoint defines the box afresh.
	 */
	public void reset_bounding_box()
	{
		lon_min = 180;
		lon_max = -180;
		lat_min = 90;
		lat_max = -90;		
	}
	
	/**
	 * Clears all point data and the box but keeps home_point, course_point, bitmaps and settings.
	 */
	public void reset()
	{
		current_point = null;
		current_track_point = null;
		last_loc = null;
		vec_track.clear();
		vec_track_simple.clear();
		vec_breaks.clear();
		vec_calibration_points.clear();
		
		reset_bounding_box();
		
		vec_course.clear();
		vec_course_simple.clear();

		vec_wpoints.clear();
		vec_wpoint_names.clear();
	}
	
	/**
	 * Like reset, but the course and waypoints stay; breaks and calibration points are cleared
	 * along with the track.
	 */
	public void clear_track()
	{
		current_point = null;
		current_track_point = null;
		last_loc = null;
		vec_track.clear();
		vec_track_simple.clear();
		vec_breaks.clear();
		vec_calibration_points.clear();
		
		reset_bounding_box();
	}
	
	/**
	 * Leaves the bounding box as it was, so it can still span the removed course points.
	 */
	public void clear_course()
	{
		vec_course.clear();
		vec_course_simple.clear();
	}
	public void clear_breaks()
	{
		vec_breaks.clear();
	}
	
	public void clear_wpoints()
	{
		vec_wpoints.clear();
		vec_wpoint_names.clear();
	}
	
	public void clear_srtm3_points()
	{
		vec_calibration_points.clear();
	}

	////////////////////////////////////////////////////////////	
	//	Get and set properties
	////////////////////////////////////////////////////////////	

	public void set_animation(boolean animate)
	{		
		animate_points = animate;
	}

	public void set_srtm3_points(boolean animate)
	{		
		srtm3_points = animate;
	}

	public void set_selected_tile(String tile_name)
	{		
		selected_tile = tile_name;
	}
	
	public void set_srtm3_folder(File srtm3_folder)
	{
		this.srtm3_folder = srtm3_folder;
	}
	
	public void set_calibration_points(boolean pts)
	{		
		show_calibration_points = pts;
	}

	public void set_simplify_bound(int bound)
	{		
		simplify_bound = bound;
	}
	
	public int get_simplify_bound()
	{		
		return simplify_bound;
	}
	
	public void set_simplify_eps(float eps)
	{		
		simplify_eps = eps;
	}
	
	public float get_simplify_eps()
	{		
		return simplify_eps;
	}

	/**
	 * Counts points that are still raw plus those already produced by simplification.
	 */
	public int get_track_length()
	{		
		return vec_track.size() + vec_track_simple.size();
	}

	public int get_course_length()
	{		
		return vec_course.size() + vec_course_simple.size();
	}
	
	/**
	 * Halved on store: set_track_width(11) keeps 5.5 and get_track_width returns 11 again.
	 */
	public void set_track_width(int width)
	{		
		track_width = width*0.5f;
	}

	public void set_track_color(int color)
	{		
		track_color = color;
	}

	public void set_node_width(int width)
	{		
		node_width = width*0.5f;
	}

	public void set_course_width(int width)
	{		
		course_width = width*0.5f;
	}
	
	public void set_course_color(int color)
	{		
		course_color = color;
	}

	public boolean get_animation()
	{		
		return animate_points;
	}
	
	public boolean get_srtm3_points()
	{		
		return srtm3_points;
	}
	
	public boolean get_calibration_points()
	{		
		return show_calibration_points;
	}
	
	public int get_track_width()
	{		
		return (int)(track_width*2);
	}

	public int get_node_width()
	{		
		return (int)(node_width*2);
	}
	
	public int get_track_color()
	{		
		return track_color;
	}
	
	public int get_course_width()
	{		
		return (int)(course_width*2);
	}
	
	public int get_course_color()
	{		
		return course_color;
	}
	
	public void set_show_waypoints(boolean show)
	{	
		show_waypoints = show;
	}

	public boolean get_show_waypoints()
	{	
		return show_waypoints;
	}
	
	public void set_show_compass(boolean show)
	{	
		show_compass = show;
	}

	public boolean get_show_compass(boolean show)
	{	
		return show_compass;
	}
	
	/**
	 * Turning tiles on also sets zoom 9, while turning them off keeps the current zoom; map_view
	 * must be set.
	 */
	public void set_show_srtm3_tiles(boolean show)
	{	
		show_srtm3_tiles = show;
		if (show_srtm3_tiles)
			map_view.setZoom(9);
	}

	/**
	 * Fits the view to tile files in srtm3_folder named like N47E008.hgt.zip: a letter and two
	 * latitude digits, then a letter and three longitude digits, where S and W negate. Each tile
	 * spans one degree from that corner, so N47E008 and N48E010 give lon 8..11 and lat 47..49,
	 * fitted as 46.5..49.5 by 7.5..11.5 after a half-degree margin. A matching suffix with a
	 * malformed prefix throws from parseInt or substring.
	 */
	public void zoomToSRTM3()
	{
		// adapt zoom level to fit whole SRTM3 tile set
		File[] files = srtm3_folder.listFiles();
		// listFiles returns null when the folder is missing or unreadable. That, like an empty
		// folder, leaves the view unchanged.
		if (files == null || files.length == 0) return;

		// These locals shadow the overlay's track bounding box, which stays untouched.
		double lat_min = 90, lat_max = -90;
		double lon_min = 180, lon_max = -180; 
		
		for (int i=0; i<files.length; i++)
		{
			String name = files[i].getName();

			if (name.endsWith(".hgt.zip"))
			{
				name = name.replace(".hgt.zip","");
				int lat = Integer.parseInt(name.substring(1,3));
				if (name.substring(0,1).equals("S"))
					lat = -lat;

				int lon = Integer.parseInt(name.substring(4,7));
				if (name.substring(3,4).equals("W"))
					lon = -lon;

				if (lon < lon_min) lon_min = lon;
				if (lon + 1 > lon_max) lon_max = lon + 1;
				if (lat < lat_min) lat_min = lat;
				if (lat + 1 > lat_max) lat_max = lat + 1;
			}
		}

		showToast(String.format("[%.0f --- %.0f] x [%.0f --- %.0f]", lon_min, lon_max, lat_min, lat_max));
		map_view.zoomToFit(lat_min-0.5,lon_min-0.5,lat_max+0.5,lon_max+0.5);
	}
	
	public void zoomToPath()
	{
		if (show_srtm3_tiles)
		{
			zoomToSRTM3();
			return;
		}

		// With nothing to frame, the view animates to current_point if one exists, and the
		// callback sets the rotation back to 0 when that animation finishes; with no point,
		// nothing happens.
		if (vec_track.isEmpty() && vec_course.isEmpty() && vec_track_simple.isEmpty() && vec_course_simple.isEmpty())
		{
			if (current_point != null)
			{
				map_view.setAnimFinish(new Runnable()
	     		{
	     			public void run()
	     			{
	     				map_view.setRotationAnim(0);
	     			}
	     		}
	     		, 100);
				map_view.animateTo(current_point, 15);
			}
			return;
		}

		// The box covers every track, course and break point added since the last
		// reset_bounding_box, including points that were later simplified away.
		map_view.zoomToFit(lat_min,lon_min,lat_max,lon_max);
	}

	public void setHome(Location point)
	{
		home_point = point;
	}

	public void setHomeBitmap(Bitmap bitmap)
	{
		homeBitmap = bitmap;
	}
	
	public void setWaypointBitmap(Bitmap bitmap)
	{
		wpBitmap = bitmap;
	}
	
	public void setCoursePoint(Location point)
	{
		course_point = point;
	}
	
	public void setCenter(Location point, boolean animate)
	{
		if (point == null) return;
		double lat = point.getLatitude();
		double lon = point.getLongitude();

		// In compass mode the view jumps instead of animating; otherwise animateTo receives the
		// view's current heading.
		if (animate)
		{
			float heading = map_view.getHeading();
			if (show_compass)
			{ 
				map_view.setCenter(lat, lon);
			}
			else map_view.animateTo(lat, lon, -1, heading);
		}
		else map_view.setCenter(lat, lon);
	}

	public Location getPoint()
	{
		return this.current_point;
	}

	public void setPoint(Location point, boolean animate)
	{
		// Stores the fix and its accuracy even when the view does not move.
		if (point == null || map_view == null) return;
		current_point = point;
		accuracy = point.getAccuracy();
		if (!locked && animate && animate_points)
		{
			// Location.distanceTo measures in meters, so a fix 3 m or less from the center leaves
			// the view still; compass mode uses setCenterSilent instead of an animation.
			if (point.distanceTo(map_view.getCenter()) > 3)
			{
				if (show_compass)
					map_view.setCenterSilent(point);
				else
					map_view.animateTo(point);
			}
		}
	}
	
	/**
	 * Appends loc unless it lies under 1 m from the vector's last point. Waypoints are exempt, so
	 * every name added by addWayPoint keeps its point and draw can walk both vectors in step.
	 */
	public void addPoint(Vector<Location> vec, Location loc, boolean bBounding, boolean animate)
	{
		// Ignore subsequent points with zero distance
		if (vec != vec_wpoints)
			if (!vec.isEmpty())
				if (loc.distanceTo(vec.lastElement()) < 1)
					return;
		
		double lon = loc.getLongitude();
		double lat = loc.getLatitude();

		// Only track, course and break points widen the box; waypoints and calibration points pass
		// false.
		if (bBounding)
		{
			if (lon < lon_min) lon_min = lon;
			if (lat < lat_min) lat_min = lat;
			if (lon > lon_max) lon_max = lon;
			if (lat > lat_max) lat_max = lat;
		}
		
		// Same lock as drawPath, drawPoints and simplify, so an add cannot interleave with their
		// iteration or with the snapshot-and-clear.
		synchronized (vec)
		{
			vec.add(loc);
		}
		
		// Recentering needs all three conditions: the overlay is unlocked, the caller asks for it
		// and animation is enabled. addTrackPoint always asks; course, break and calibration
		// points never do.
		if (!locked && animate && animate_points)
		{
			float heading = map_view.getHeading();
			if (show_compass)
			{
				map_view.setCenter(lat,lon);
			}
			else map_view.animateTo(lat, lon, -1, heading);
		}		
	}

	public void addTrackPoint(Location point)
	{
		if (point == null) return;
		current_track_point = point;
		addPoint(vec_track,point,true,true);
		
		// reset current_point
		accuracy = 0;
		current_point = null;
		// With a bound of 1000, the 1000th kept point triggers simplify, which empties vec_track,
		// so the next run comes after another 1000. If a run is still busy, the call returns and
		// is retried on the next point, because the size stays at or above the bound.
		if (simplify_bound > 0 && vec_track.size() >= simplify_bound)
		{
			simplify(vec_track, vec_track_simple);
		}
		invalidate();
	}

	public void finishTrack()
	{
		invalidate();
		// Leftovers of more than 100 raw points are simplified even below simplify_bound, then the
		// view is fitted to all paths.
		if (simplify_bound > 0 && vec_track.size() > 100)
			simplify(vec_track, vec_track_simple);
		zoomToPath();
	}

	public void addCoursePoint(Location point)
	{
		addPoint(vec_course,point,true,false);
		if (simplify_bound > 0 && vec_course.size() >= simplify_bound)
		{
			simplify(vec_course, vec_course_simple);
		}
		invalidate();
	}

	public void addBreak(Location point)
	{
		addPoint(vec_breaks,point,true,false);
		invalidate();
	}

	public void addWayPoint(String name, Location point, boolean animate)
	{
		vec_wpoint_names.add(name);
		addPoint(vec_wpoints,point,false,animate);
	}

	public void addCalibrationPoint(Location point)
	{
		addPoint(vec_calibration_points,point,false,false);
		invalidate();
	}

	/**
	 * Uses the stored accuracy field, not loc's own. Dividing by cos(latitude) enlarges the radius
	 * away from the equator, matching the Mercator scale: at 60° the cosine is 0.5, so the disk is
	 * twice its equatorial pixel size.
	 */
	public void drawAccuracyDisk(Canvas canvas, Location loc)
	{
		if (loc == null) return;
		
		// Draw accuracy disk
		Point screen_loc = new Point();
		map_view.toPixels(loc, screen_loc);	
		float acc_radius = (float)accuracy;
		float pr = (float)(map_view.metersToEquatorPixels(acc_radius)/Math.cos(Math.toRadians(loc.getLatitude())));
		// Radii under 12 px are skipped, which includes the accuracy of 0 that addTrackPoint sets.
		if (pr < 12) return;
		
		if (map_view.isSatellite())
			paint.setARGB(48, 255, 255, 96);
		else
			paint.setARGB(32, 96, 96, 255);
		
		// Translucent fill first, then an opaque 1 px outline over the same circle.
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(screen_loc.x, screen_loc.y, pr, paint);
		if (map_view.isSatellite())
			paint.setARGB(255, 255, 255, 96);
		else
			paint.setARGB(255, 96, 96, 255);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawCircle(screen_loc.x, screen_loc.y, pr, paint);

	}
	
	/**
	 * Centers the bitmap on (x, y). With filter, a color matrix recolors it: on satellite maps red
	 * and green are multiplied by 2.5 while blue and alpha are kept; otherwise red and green are
	 * zeroed and alpha is scaled to 0.75, leaving a translucent blue image.
	 */
	public void drawBitmap(Canvas canvas, int x, int y, Bitmap bitmap, boolean filter)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float[] factors;
		if (map_view.isSatellite())
			factors = new float[] {
				2.5f, 0, 0, 0, 0,
				0, 2.5f, 0, 0, 0,
				0, 0, 1, 0, 0,
				0, 0, 0, 1, 0};
		else factors = new float[] {
				0, 0, 0, 0, 0,
				0, 0, 0, 0, 0,
				0, 0, 1, 0, 0,
				0, 0, 0, 0.75f, 0};
		
		ColorMatrix cm = new ColorMatrix(factors);

		ColorMatrixColorFilter filterRed = new ColorMatrixColorFilter(cm);
		Paint p = new Paint();
		p.setColorFilter(filterRed);

		if (filter)
			canvas.drawBitmap(bitmap, x - width / 2, y - height / 2, p);
		else
			canvas.drawBitmap(bitmap, x - width / 2, y - height / 2, null);
	}

	/**
	 * Joins the two locations with a 5 px line in color and adds an arrow head pulled back from
	 * loc_end by 2*node_width density pixels.
	 */
	public void drawArrow(Canvas canvas, Location loc_start, Location loc_end, int color)
	{	
		Point ps = new Point();
		map_view.toPixels(loc_start, ps);
		Point pe = new Point();
		map_view.toPixels(loc_end, pe);

		// Draw Path
		paint.setColor(color);
		paint.setStrokeWidth(5);
		canvas.drawLine(ps.x, ps.y, pe.x, pe.y, paint);
		
		// Draw Arrow
		float size = (float)(2f*node_width*(dpi/160f));
		drawArrowShape(canvas, ps, pe, size);		
	}

	public void drawPoint(Canvas canvas, Location loc, int color, boolean cross)
	{
		if (loc == null) return;
		
		Point screen_loc = new Point();
		map_view.toPixels(loc, screen_loc);	
		// node_width in density pixels, rounded: 6 at 320 dpi gives 12.
		int radius = (int)(node_width*(dpi/160f) + 0.5f);
		
		// Crosshair lines run from the circle edge out to 5000 px in each direction and are left
		// out in compass mode; save and restore undo the translate.
		if (cross && !show_compass)
		{
			if (map_view.isSatellite())
				paint.setColor(Color.WHITE);
			else
				paint.setColor(0x80707070);

			paint.setStrokeWidth(dpi/160f);
			paint.setStyle(Paint.Style.STROKE);

			canvas.save();
			canvas.translate(screen_loc.x, screen_loc.y);

			// Draw cross hairs
			canvas.drawLine(radius, 0, 5000, 0, paint);
			canvas.drawLine(-radius, 0, -5000, 0, paint);
			canvas.drawLine(0, radius, 0, 5000, paint);
			canvas.drawLine(0, -radius, 0, -5000, paint);

			canvas.restore();
		}
		
		// Draw Point
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(screen_loc.x, screen_loc.y, radius, paint);
		if (map_view.isSatellite())
			paint.setColor(Color.WHITE);
		else
			paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(screen_loc.x, screen_loc.y, radius, paint);	
	}
	
	/**
	 * Rotates arrow_path to the direction from (x1, y1) to (x2, y2) and places its origin offset
	 * pixels short of (x2, y2). Since the tip sits 2*size ahead of the origin, offset 0 puts the
	 * tip beyond the end point. Uses the current paint color and leaves the style as FILL.
	 */
	public void drawArrowShape(Canvas canvas, float x1, float y1, float x2, float y2, float offset)
	{
		double dy = y2 - y1;
		double dx = x2 - x1;		
		// atan2 gives radians, converted to degrees for Canvas.rotate; a segment pointing straight
		// down the screen gives 90.
		float alpha = (float)(Math.atan2(dy, dx) * 180 / Math.PI);

		double length = Math.hypot(dx, dy);
		double xl = length - offset;
		
		paint.setStyle(Paint.Style.FILL);
		
		canvas.save();
		canvas.translate(x1 + (float)(xl * dx / length), y1 + (float)( xl * dy / length));
		canvas.rotate(alpha);
		canvas.drawPath(arrow_path, paint);
		canvas.restore();

	}
	
	public void drawArrowShape(Canvas canvas, Point p1, Point p2, float offset)
	{
		// drawPath passes a null point when its vector holds a single location; nothing is drawn
		// then.
		if (p1 == null || p2 == null) return;
		drawArrowShape(canvas, p1.x, p1.y, p2.x, p2.y, offset);
	}

	/**
	 * Shades the one-degree square whose corner is encoded in a tile name in the zoomToSRTM3
	 * format, gray or translucent red when selected. It then outlines the square in blue and
	 * writes the name at its center. Text size is the square's pixel width divided by 4.5, so the
	 * label scales with zoom. A null or empty name, such as selected_tile before it is set, draws
	 * nothing.
	 */
	void drawTile(Canvas canvas, String text, boolean selected)
	{
		if (text == null) return;
		if (text.equals("")) return;
		
		int lat = Integer.parseInt(text.substring(1,3)); 
		if (text.substring(0,1).equals("S")) lat = -lat;
		
		int lon = Integer.parseInt(text.substring(4,7));
		if (text.substring(3,4).equals("W")) lon = -lon;
		
		Path path = new Path();
		Point p = new Point();
		MyMapView mmv = map_view;
		mmv.toPixels(lat, lon, p);
		path.moveTo(p.x, p.y);
		Point p1 = new Point();
		mmv.toPixels(lat, lon+1, p1);
		path.lineTo(p1.x, p1.y);
		int dx = p1.x - p.x;
		mmv.toPixels(lat+1, lon+1, p);
		path.lineTo(p.x, p.y);
		mmv.toPixels(lat+1, lon, p);
		path.lineTo(p.x, p.y);
		path.close();

		paint.setStyle(Paint.Style.FILL);
		paint.setARGB(100, 150,150,150); // gray
		if (selected)
		{
			paint.setARGB(128, 255, 0, 0);
		}
		
		canvas.drawPath(path, paint);
		
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLUE);
		
		canvas.drawPath(path, paint);
		
		// draw tile name
		mmv.toPixels(lat+0.5, lon+0.5, p);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize((int)(dx/4.5f));
		paint.setColor(Color.rgb(255, 255, 128));
		canvas.drawText(text, p.x, p.y, paint);
	}
	
	/**
	 * Draws a one-degree grid, every tile file present in srtm3_folder and the selected tile on
	 * top. This happens only when the visible longitude span is between 0.5 and 50 degrees.
	 */
	public void drawSRTM3(Canvas canvas)
	{
		double[] lat = new double[2];
		double[] lon = new double[2];
		map_view.windowCoords(lat,lon);
		
		double w = (lon[1] - lon[0]);
		if (w < 0.5 || w > 50) return;
		
		// Rounding to the nearest degree and stepping one out puts the edge lines outside the
		// window: a view from 7.3 to 9.8 gives columns 6 to 11.
		int i_lon_min = (int)Math.floor(lon[0]+0.5)-1;
		int i_lat_min = (int)Math.floor(lat[0]+0.5)-1;
		int i_lon_max = (int)Math.floor(lon[1]+0.5)+1;
		int i_lat_max = (int)Math.floor(lat[1]+0.5)+1;
		// Each grid line takes 4 floats. The buffer allots 8 per line, twice what the loops fill,
		// and drawLines reads only the first i values.
		float[] buffer = new float[((i_lat_max-i_lat_min+1) + (i_lon_max-i_lon_min+1))*8];
		Point p = new Point();
		int i = 0;
		
		for (int y = i_lat_min; y <= i_lat_max; y++)
		{
			map_view.toPixels(y, i_lon_min, p);
			buffer[i] = p.x;
			buffer[i+1] = p.y;
			map_view.toPixels(y, i_lon_max, p);
			buffer[i+2] = p.x;
			buffer[i+3] = p.y;
			i += 4;
		}

		for (int x = i_lon_min; x <= i_lon_max; x++)
		{
			map_view.toPixels(i_lat_min, x, p);
			buffer[i] = p.x;
			buffer[i+1] = p.y;
			map_view.toPixels(i_lat_max, x, p);
			buffer[i+2] = p.x;
			buffer[i+3] = p.y;
			i += 4;
		}
		
		// Draw grid
		paint.setARGB(128, 32, 32, 32);
		// Lines are thicker when zoomed in: 3 px for a view under 10 degrees wide, 2 px under 20,
		// otherwise 1 px.
		if (w < 10)
			paint.setStrokeWidth(3);
		else if (w < 20)
			paint.setStrokeWidth(2);
		else paint.setStrokeWidth(1);
		canvas.drawLines(buffer,0,i,paint);

		// Draw available tiles
		File[] files = srtm3_folder.listFiles();
		for (i=0; files != null && i<files.length; i++)
		{
			String name = files[i].getName();
			if (name.endsWith(".hgt.zip"))
			{
				name = name.replace(".hgt.zip","");
				drawTile(canvas, name, false);
			}
		}

		// Draw selected tile
		drawTile(canvas, selected_tile, true);
	}

	/**
	 * Draws a small cross at each point of a lattice spaced resolution arc-seconds apart, over the
	 * window extended by its own width and height on every side.
	 */
	public void drawGrid(Canvas canvas, double resolution)
	{
		double[] lat = new double[2];
		double[] lon = new double[2];
		map_view.windowCoords(lat,lon);
		
		double lon_min = lon[0];
		double lon_max = lon[1];
		double lat_min = lat[0];
		double lat_max = lat[1];

		double dx = lon_max-lon_min;
		double dy = lat_max-lat_min;

		double lon_min_b = lon_min-dx;
		double lon_max_b = lon_max+dx;
		double lat_min_b = lat_min-dy;
		double lat_max_b = lat_max+dy;
		
		// Grid points per degree: resolution 3 gives 1200, a spacing of 3 arc-seconds.
		double fres = 3600.0 / resolution;
		
		// Cross half-length is 1% of the map width; the stroke width is that divided by 2.5,
		// rounded.
		float size = (float)(map_view.getMapWidth()/100);
		float grid_max = 4*size;

		if (map_view.isSatellite())
			paint.setARGB(255, 255, 255, 200);
		else paint.setARGB(128, 64, 64, 64);

		paint.setStrokeWidth((int)(size/2.5 + 0.5));

		// Returns without drawing for an empty or inverted window, or when the extended latitude
		// span divided by fres reaches grid_max, or the longitude span reaches twice that.
		if (lat_max_b <= lat_min_b) return;
		if (lon_max_b <= lon_min_b) return;
		if ((lat_max_b-lat_min_b)/fres >= grid_max) return;
		if ((lon_max_b-lon_min_b)/fres >= 2*grid_max) return;

		// Snaps the start to the nearest lattice line: with fres 1200, 47.00051 becomes
		// floor(56400.612 + 0.5)/1200 = 56401/1200 ≈ 47.000833.
		lon_min = Math.floor(fres*lon_min_b + 0.5)/fres;
		lat_min = Math.floor(fres*lat_min_b + 0.5)/fres;
		
		// Size of buffer (8 coordinates per grid point)
		float[] buffer = new float[(int)((lat_max_b-lat_min)*fres + 2)*(int)((lon_max_b-lon_min)*fres + 2)*8];
		Point p = new Point();
		int i = 0;
				
		// Draw grid
		for(double lat0=lat_min; lat0<=lat_max_b; lat0+=1/fres)
			for(double lon0=lon_min; lon0<=lon_max_b; lon0+=1/fres)
			{
				// Each lattice point adds one horizontal and one vertical stroke, 8 floats,
				// matching the buffer's per-point allotment.
				map_view.toPixels(lat0,lon0,p);
				buffer[i] = p.x-size; buffer[i+1] = p.y;
				buffer[i+2] = p.x+size; buffer[i+3] = p.y;
				buffer[i+4] = p.x; buffer[i+5] = p.y-size;
				buffer[i+6] = p.x; buffer[i+7] = p.y+size;
				i += 8;
			}
		canvas.drawLines(buffer,0,i,paint);
				
		// Draw cross at the grid point nearest to the current position
		Location loc = current_point;
		if (loc != null)
		{
			double lat0 = loc.getLatitude();
			// The red cross snaps current_point to 1/1200 degree, the 3 arc-second lattice,
			// whatever resolution was passed.
			double lon0 = Math.floor(loc.getLongitude() * 20 * 60 + 0.5) / (20 * 60);
			lat0 = Math.floor(lat0 * 20 * 60 + 0.5) / (20 * 60);
			map_view.toPixels(lat0, lon0, p);
			paint.setColor(Color.RED);
			canvas.drawLine(p.x-size, p.y, p.x+size, p.y, paint);
			canvas.drawLine(p.x, p.y-size, p.x, p.y+size, paint);
		}
	}

	/**
	 * Rebuilds the shared path from every location in vec under its lock, then strokes it at width
	 * density pixels. A point that lands on the same pixel as the previous one adds no segment.
	 */
	public void drawPath(Canvas canvas, Vector<Location> vec, int color, float width, boolean arrow)
	{
		// Draw Path
		Point psLast = null; 
		Point ps = null;
		int size = (int)(width * (dpi/160f)+0.5f);

		path.rewind();

		synchronized (vec)
		{
			Iterator<Location> iter = vec.iterator();
			while (iter.hasNext())
			{
				Location loc = iter.next();
				ps = new Point();
				map_view.toPixels(loc,ps);
				if (psLast == null)
					path.moveTo(ps.x, ps.y);
				else
				{
					if ((ps.x != psLast.x) || (ps.y != psLast.y))
						path.lineTo(ps.x, ps.y);
				}
				// psLast advances only while more points follow, so after the loop psLast and ps
				// are the last two points and set the arrow's direction.
				if (iter.hasNext()) psLast = ps;
			}
		}

		paint.setColor(color);
		paint.setStrokeWidth(size);
		paint.setStyle(Paint.Style.STROKE);
		
		double[] lat = new double[2];
		double[] lon = new double[2];
		map_view.windowCoords(lon,lat);
		
		canvas.drawPath(path, paint);

		// Draw Arrow
		if (arrow) drawArrowShape(canvas, psLast, ps, 0);
	}

	/**
	 * Each location becomes a filled circle of node size with a 1 px black outline; on satellite
	 * maps the fill is white instead of color.
	 */
	public void drawPoints(Canvas canvas, Vector<Location> vec, int color)
	{
		if (vec.isEmpty()) return;

		Point point = new Point();
		int size = (int)(node_width * (dpi/160f)+0.5f); 

		synchronized(vec)
		{
			Iterator<Location> iter = vec.iterator();
			while (iter.hasNext())
			{
				Location loc = iter.next();
				map_view.toPixels(loc, point);
				paint.setStrokeWidth(2);
				if (map_view.isSatellite())
					paint.setColor(Color.WHITE);
				else
					paint.setColor(color);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(point.x, point.y, size, paint);
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(1);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(point.x, point.y, size, paint);
			}
		}
	}

	/**
	 * Draws a compass rose centered in the view's buffer: a translucent disk of radius 0.4 times
	 * the map width, a cross at 0.75 of that radius with outward arrow heads, an outline and four
	 * letters. Each rotate adds 90 degrees clockwise to the last, so one text position near the
	 * top of the circle yields N, E, S and W in turn; with language Deutsch, O replaces E.
	 */
	private void draw_compass_rose(Canvas canvas)
	{
		int map_w = map_view.getMapWidth();
		int buf_w = map_view.getBufferWidth();
		int buf_h = map_view.getBufferHeight();

		float dx = buf_w / 2;
		float dy = buf_h / 2;
		float size = (float)(0.4 * map_w);
		canvas.save();
		canvas.translate(dx,dy);

		// Draw central circle
		if (map_view.isSatellite())
			paint.setARGB(64,255,255,64);
		else
			paint.setARGB(32,64,64,255);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(0,0,size,paint);

		// Draw direction cross
		if (map_view.isSatellite())
			paint.setARGB(255,255,255,255);
		else
			paint.setARGB(128,0,0,0);
		size *= 0.75;
		paint.setStrokeWidth(5);
		canvas.drawLine(-size, 0, size, 0, paint);
		canvas.drawLine(0, -size, 0, size, paint);
		drawArrowShape(canvas,0,0,-size,0,0);
		drawArrowShape(canvas,0,0,size,0,0);
		drawArrowShape(canvas,0,0,0,-size,0);
		drawArrowShape(canvas,0,0,0,size,0);
		
		// Draw circle boundary
		if (map_view.isSatellite())
			paint.setARGB(255,255,255,255);
		else
			paint.setARGB(192,0,0,0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		size = (float)(0.4 * map_w);
		canvas.drawCircle(0,0,size,paint);
		
		// Draw N,S,W,E
		int d = (int)(map_w/18.0);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(d);
			
		canvas.rotate(0);
		canvas.drawText("N", 0, d - size, paint);
		canvas.rotate(90);
		if (language.equals("Deutsch"))
			canvas.drawText("O", 0, d - size, paint);
		else
			canvas.drawText("E", 0, d - size, paint);
		canvas.rotate(90);
		canvas.drawText("S", 0, d - size, paint);
		canvas.rotate(90);
		canvas.drawText("W", 0, d - size, paint);
		canvas.restore();
	}
	
	/**
	 * Clears invalid before painting, so an invalidate that arrives mid-draw requests another
	 * pass. Layers are painted in order, later ones covering earlier: SRTM3 tiles, compass rose,
	 * arc-second grid, home, course marker, then accuracy disk, position, paths, breaks,
	 * waypoints, calibration points and the bounding box.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		invalid = false;
		if (canvas == null) return;

		if (show_srtm3_tiles) drawSRTM3(canvas);

		if (show_compass) draw_compass_rose(canvas);

		// Rebuilt every frame, so a set_track_width change also resizes arrow heads.
		float size = (float)(1.1f * track_width*(dpi/160f));
		arrow_path.rewind();
		arrow_path.moveTo(-1*size, 0);
		arrow_path.lineTo(-2*size, 2*size);
		arrow_path.lineTo(2*size, 0);
		arrow_path.lineTo(-2*size, -2*size);
		arrow_path.close();

		// The 3 arc-second lattice is drawn only above zoom level 15.
		if (srtm3_points && map_view.getZoomLevel() > 15)
		{
 			// 1200 --> 3 arcsec
			drawGrid(canvas, 3);
		}

		if (home_point != null)
		{
			// Draw home_point
			if (homeBitmap != null)
			{
				// Draw Bitmap
				Point point = new Point();
				map_view.toPixels(home_point,point);
				drawBitmap(canvas,point.x, point.y, homeBitmap, true);
			}
			else
			{
				// node_width is enlarged by a quarter for this one call and then restored, since
				// drawPoint reads the field.
				float old = node_width;
				node_width = old * 1.25f;
				drawPoint(canvas,home_point,0x807080FF, false);
				node_width = old;
			}
		}

		// Uses current_point, or else the latest track point. The course point marker appears
		// beyond 30 px of separation and the arrow beyond 120 px, so nearly coinciding points draw
		// nothing.
		if (course_point != null)
		{
			Location loc = current_point;
			if (loc == null) loc = current_track_point;			
			if (loc != null)
			{
				Point ps = new Point();
				map_view.toPixels(loc, ps);	
				Point pc = new Point();
				map_view.toPixels(course_point, pc);
				double distance = Math.hypot(ps.x - pc.x, ps.y - pc.y);
				int color = 0xFF00C800;
				if (distance > 30)
					drawPoint(canvas,course_point, color, false);
				if (distance > 120)
					drawArrow(canvas, loc, course_point, color);
			}
		}
		
		// In SRTM3 mode only the current position is drawn over the tiles; tracks, waypoints and
		// the rest are skipped.
		if (show_srtm3_tiles)
		{
			if (current_point != null)
				drawPoint(canvas,current_point, 0x80C80000, false);
			return;
		}
		
		boolean bExtended = true;
		int color = track_color;
		
		// A pending fix gets its disk and marker; bExtended then stays false, so the raw track
		// gets no arrow head.
		if (current_point != null)
		{
			drawAccuracyDisk(canvas, current_point);
			
			// Draw New Position
			drawPoint(canvas, current_point, 0xFFF00000, false);
			bExtended = false; // don't draw extended point yet
		}
		
		// Simplified parts hold the older points and are drawn first, so each raw part continues
		// its simplified part.
		if (!vec_course_simple.isEmpty()) drawPath(canvas, vec_course_simple, course_color, course_width, false);
		if (!vec_course.isEmpty()) drawPath(canvas, vec_course, course_color, course_width, false);
		if (!vec_track_simple.isEmpty()) drawPath(canvas, vec_track_simple, color, track_width, false);
		if (!vec_track.isEmpty()) drawPath(canvas, vec_track, color, track_width, bExtended);
		
		Location last_point = null; 
		
		if (!vec_track_simple.isEmpty()) last_point = vec_track_simple.firstElement();
		else if (!vec_track.isEmpty()) last_point = vec_track.firstElement();
		
		// Draw extended point (current/last_point)
		drawPoint(canvas, current_point, 0x80C80000, false);
		
		// last_point ends as the newest track point, raw vector first; the accuracy disk is drawn
		// there only when there is no current_point.
		if (!vec_track.isEmpty()) last_point = vec_track.lastElement();
		else if (!vec_track_simple.isEmpty()) last_point = vec_track_simple.lastElement();

		// Draw last point
		if (bExtended)
			drawAccuracyDisk(canvas, last_point);
		else drawPoint(canvas, current_point, 0x80C80000, false);

		// Draw breaks
		drawPoints(canvas, vec_breaks, 0xFFFFFF80);

		// Draw waypoints
		if (show_waypoints)
		{
			// Waypoints need wpBitmap and zoom 10 or more; their names appear only above zoom 13.
			if (wpBitmap != null)
			{
				if (map_view.getZoomLevel() >= 10)
				{
					int wd = map_view.getMapWidth();
					int hd = map_view.getMapHeight();
					
					int text_size = (int)(hd/40.0);

					Iterator<Location> iter = vec_wpoints.iterator();
					Iterator<String> iter_name = vec_wpoint_names.iterator();
	
					while (iter.hasNext())
					{
						Location loc = iter.next();
						String name = iter_name.next();
						// Skips a waypoint named Home or lying within 50 m of home_point, where
						// the home marker already sits.
						if (name.equals("Home")) continue;
						if (home_point != null)
							if (home_point.distanceTo(loc) < 50) continue;
	
						Point point = new Point();
						map_view.toPixels(loc, point);
						// The bitmap is raised 10 px; the label goes right of and above the point,
						// offset by fractions of the text size, which is map height/40.
						drawBitmap(canvas,point.x, point.y-10, wpBitmap, false);
						
						if (map_view.getZoomLevel() > 13)
						{
							paint.setStyle(Paint.Style.FILL);
							paint.setTextAlign(Paint.Align.LEFT);
							paint.setTextSize(text_size);
							if (map_view.isSatellite())
								paint.setColor(Color.YELLOW);
							else
								paint.setColor(Color.BLUE);
							canvas.drawText(name, point.x+text_size/2, point.y-text_size/3, paint);
						}
					}
	
				}
			}
		}

		if (show_calibration_points)
		{
			drawPoints(canvas, vec_calibration_points, 0x6400C800);
		}
		
		// Outlines the lat/lon bounding box that zoomToPath fits to.
		if(draw_bounding_box){	
			Path path = new Path();
			Point p = new Point();
			MyMapView mmv = map_view;
			mmv.toPixels(lat_min, lon_min, p);
			path.moveTo(p.x, p.y);
			mmv.toPixels(lat_min, lon_max, p);
			path.lineTo(p.x, p.y);
			mmv.toPixels(lat_max, lon_max, p);
			path.lineTo(p.x, p.y);
			mmv.toPixels(lat_max, lon_min, p);
			path.lineTo(p.x, p.y);
			mmv.toPixels(lat_min, lon_min, p);
			path.lineTo(p.x, p.y);
			
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLUE);
			
			canvas.drawPath(path, paint);
		}

	}

	public void showToast(String text)
	{
	}

	public void writeLog(String text)
	{
	}
}
