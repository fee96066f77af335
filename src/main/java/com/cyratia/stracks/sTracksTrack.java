/*
 * Runs the lifecycle of a recorded track on top of the base activity: track_begin resets every
 * statistic and opens a TrkWriter, track_start and track_stop toggle the running flag and notify
 * the data service, lap_start snapshots the running totals, and track_finish closes the writer and
 * appends a summary info line to the .trk file. Loading replays that same lifecycle:
 * track_load_gps and track_load_trk set track_loading, then feed each stored point through
 * set_location and timer_action on a background thread, so the totals are rebuilt as if recorded
 * live. course_load_trk fills the course overlay and chart series 3. track_simplify rewrites a
 * .trk file through a Douglas-Peucker filter in blocks of 1024 points. While track_loading is
 * true, several data service calls, map-mode changes, dialogs and sounds are skipped.
 */
package com.cyratia.stracks;

import android.location.Location;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.gpx.GpsReader;
import com.cyratia.gpx.TrackPoint;
import com.cyratia.gpx.TrkReader;
import com.cyratia.gpx.TrkWriter;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.geo.DouglasPeucker;
import com.cyratia.share.geo.Geometry;
import com.cyratia.share.geo.srtm3Matrix;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract activity layer whose state fields (totals, maxima, lap snapshots, charts, map overlay,
 * writer) and helpers such as set_location and timer_action come from sTracksBasic.
 */
public abstract class sTracksTrack extends sTracksBasic {
	
	// ------------------------------------
	// Track Class (start, stop, laps, ...)
	// ------------------------------------

	@Override
	public boolean track_begin() {
		// A null name makes track_begin build a date-time name and create a new .trk file.
		return track_begin(null,false);
	}
	
	@Override
	public boolean track_begin(String track_name_long, boolean create_file) {
		log("track_begin");

		// While a course is loaded, chart series 3 holds its elevation profile, so only series 0
		// to 2 are cleared, and the axes are frozen to the course bounds when that series has
		// points.
		if (course_name!=null) {
			if (elevation_chart.getNumValues(3)>0) {
				elevation_chart.setDynamicXBounds(false);
				elevation_chart.setDynamicYBounds(false);
			}
			elevation_chart.clearChart(0);
			elevation_chart.clearChart(1);
			elevation_chart.clearChart(2);
		} else {
			elevation_chart.clearAllCharts();			
		}
		speed_chart.clearAllCharts();
		hrate_chart.clearAllCharts();
		
		Date date_time = new GregorianCalendar().getTime(); // local time

		// Milliseconds since the epoch; track_finish divides this by 1000 for the info line.
		track_begin_time = date_time.getTime();
		
		if (track_name_long == null) {
			String date_str  = new SimpleDateFormat("yyyy-MM-dd").format(date_time);
			String time_str  = new SimpleDateFormat("HH-mm-ss").format(date_time);
			// Produces yyyy-MM-dd-HH-mm-ss, which is 19 characters long.
			this.track_name_long = date_str+"-"+time_str;
		} else {
			log("");
			log("loading: name = "+track_name_long);	
			this.track_name_long=track_name_long;
		}
		log("track_begin_time = "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(track_begin_time));
	
		// track names are cut to 16 characters
		track_name=this.track_name_long;
		// Example: a generated 19-character name keeps its first 16 characters, yyyy-MM-dd-HH-mm,
		// so the trailing seconds are dropped from the file name.
		if (track_name.length()>16) {
			track_name = track_name.substring(0, 16);
		}
		
		// The data service is only told about live recordings, not replays.
		if (!track_loading) startDataService("begin",this.track_name_long);
		
		log("track_name = "+track_name);		
		log("point_mindist = "+point_mindist);

		gps_no_signal_count=0;

		current_loc=null;
		last_loc=null;
		
		num_laps=0;
		lap_num_points = 0;
		lap_time = 0;
		lap_dist = 0;
		lap_ascent = 0;
		lap_descent = 0;
		lap_sum_hrate = 0;
		lap_sum_power = 0;
		lap_sum_cadence = 0;
		totalAsc.reset();
		
		max_slope = 0;
		min_slope = 0;
		
		// A value of 0 means no heart rate has been seen yet; the point handlers replace min_hrate
		// whenever it is 0.
		min_hrate = 0;
		max_hrate = 0;
		max_power = 0;
		max_cadence = 0;
		// -100 is the "no temperature yet" value; the point handlers only accept readings above
		// -100 and overwrite min_temperature while it still equals -100.
		min_temperature = -100;
		max_temperature = -100;

		total_dist = 0;
		total_time = 0;
		current_time = 0;		
		last_time = 0;
		break_time = 0;
		current_break = 0;
		last_point = 0;
		num_points = 0;
		max_speed = 0;
		avg_speed = 0;
		sum_hrate = 0;
		avg_hrate = 0;
		sum_power = 0;
		avg_power = 0;
		sum_cadence = 0;
		avg_cadence = 0;
		
		started=true;
		map_overlay.clear_track();
		update_buttons();	

		File trk_file = null;
		// A file is created for a new live track or when create_file is set; otherwise trk_file
		// stays null, and track_finish checks get_file() for null before it writes an info line.
		if (track_name_long == null || create_file) {
			trk_file = new File(track_folder,track_name+".trk");
			// new trk file
		}
		trk_writer = new TrkWriter(trk_file);
		trk_writer.begin_track(track_name,device_name);
		// short (16 Char.) name

		calibration_loc=null;
		calibration_count=0;

		// The map mode and the zoom level 17 are only changed for interactive recording.
		if (!track_loading) {
			layout_set_map_mode(1);
			map_view.setZoom0(17);
		}
		
		return true;
	}

	@Override
	public void track_start() {
		
		// On Start (or Resume) Track:
		// turn display on, start data service
		
		handler.post(new Runnable() {public void run() {
			// Posted before the running check, so pressing start again still wakes the screen.
			turnScreenOn();
		}});
		
		if (running) return;
		
		if (!started) {
			// Starting without an explicit begin opens a fresh track with a generated name.
			track_begin();
		}
		
		if (!track_loading) {
			if (recording_mode==0) {
				startDataService("start",null);
			} else {
				// Indoor mode sends the set speed converted from km/h to m/s, e.g. an indoor_speed
				// of 18 becomes "5.00".
				startDataService("start","indoor",format("%.2f",indoor_speed/3.6f));
			}
		}
		running=true;
		update_buttons();
		update_view();
		
		// During a replay, the standby dialog, the warnings and the start sound are skipped.
		if (track_loading) return;
		
		// Shows a notice, then after 3000 ms a Timer thread dismisses it and finishes the activity
		// while recording continues in the service.
		if (track_auto_standby) { 
			final MyDialog dialog = new MyDialog(this, "Auto-Standby");
			if (recording_mode==0 && gps_loc==null) {
				dialog.setMessage(string_no_gps_msg);	
			} else {
				dialog.setMessage(string_recording_continues1);	
			}
			dialog.show();
			TimerTask standby_task = new TimerTask() {
				@Override
				public void run() {
					dialog.dismiss();
					finish();
				}
			};
			Timer standby_timer = new Timer();
			standby_timer.schedule( standby_task, 3000);
		}		
		else
		{
			if (recording_mode==0 && gps_loc==null) {
				// In GPS mode without a fix, a warning is shown instead of the start sound and
				// toast.
				acknowledge(string_no_gps_signal,string_no_gps_msg,-3000);
			} else {	
				// Start Track
				play_sound(5);
				show_toast(" Timer Start ");
			}
		}
	}
	
	@Override
	public void track_stop() {
		// Stopping twice has no effect.
		if (!running) return; 
		
		log("track_stop");
		
		if (!track_loading) startDataService("stop",null);

		log("current_break: "+time_to_hms(current_break));

		// An ongoing pause that already reaches break_limit is written as a break record and moved
		// into break_time. Cadence and temperature are rounded by adding 0.5 before the int cast.
		if (current_loc!=null && current_break>=break_limit) {
			trk_writer.add_break(current_time,
					current_loc,current_altitude(),current_speed,
					total_dist,total_ascent(),
					current_hrate,current_power,(int)(current_cadence+0.5f),(int)(current_temperature+0.5f));
			break_time+=current_break;
			current_break=0;
		}
		last_loc=current_loc;
		// stop_loc keeps the pause position until track_finish clears it.
		stop_loc=current_loc;
		last_time=current_time;

		running=false;
		update_buttons();
		play_sound(6);
		show_toast(" Timer Stop ");
		
		update_view();
	}
	
	@Override
	public void track_finish(int upload_list, String info_name,String info_desc) {

		if (!started) return;

		// Resets to GPS mode and asks the service to enable GPS; this runs during replays too.
		recording_mode=0;
		startDataService("gps","enable"); 
		
		// Stopping first lets a pending break be written before finish_track closes the file.
		track_stop(); 
		// track stop (if running)
		
		trk_writer.finish_track(); // now trk file should be complete
		
		// Map changes are posted to the UI thread because this method is also called from loader
		// threads.
		handler.post(new Runnable() {public void run() {
			map_overlay.finishTrack();
			map_view.setRotation(0); // disable map rotation
		}});

		stop_loc=null;

		if (!track_loading) {
			startDataService("finish",null);
		}

		GregorianCalendar gcal_end_time = new GregorianCalendar();
		track_end_time = gcal_end_time.getTime().getTime();

		started=false;
		update_buttons();
		update_view();

		File trk_file  = trk_writer.get_file(); 
		// Without a file, for example a .trk replay, no info line, log upload or track upload
		// happens.
		if (trk_file==null) return;

		log("addInfoLine: "+trk_file.getPath());
		
		TrkReader trk_reader = new TrkReader(trk_file);
		
		// e.g. three calibrations give "Calibrations: 3 ".
		String info_notes = format("Calibrations: %d ",calibration_count);
		
		double total_ascent = total_ascent();
		// Times go from milliseconds to seconds by integer division, averages are rounded by
		// adding 0.5, and the point count comes from the writer rather than num_points.
		trk_reader.addInfoLines(info_name,info_desc,
				(int) (track_begin_time/1000),
				(int) (track_end_time/1000),
				(int) (total_time/1000),
				(int) (break_time/1000),
				(int) trk_writer.num_points(),
				(int) num_laps,
				(double) total_dist,
				(double) total_ascent,
				(double) (max_speed),
				(int) (avg_hrate+0.5),
				(int) max_hrate,
				(int) (avg_power+0.5),
				(int) max_power,
				(int) (avg_cadence+0.5),
				(int) max_cadence,
				(int) (min_temperature+0.5),
				(int) (max_temperature+0.5),
				info_notes);
		
		if (current_course_file.exists()) {
			current_course_file.delete();
		}
		
		// send log files (if enabled)
		if (!track_loading) {
			send_log_files(track_name + ".log");
		}

		// upload trk file
		if (upload_list>0) track_list_upload(upload_list,trk_file);

		if (!track_loading) {
			layout_set_map_mode(0);
		}
	}

	@Override
	public void track_cancel() {

		// Unlike track_finish, this writes no finish_track call and no info line; it only stops
		// and clears started.
		if (!started) return;

		track_stop();
		started=false;
		update_buttons();
		update_view();
	}		

	@Override
	public void lap_start(int lap_mode) {
		num_laps++;

		// The lap is recorded in the file even during a replay, but the service is told only for
		// live tracks.
		if (!track_loading) startDataService("lap",null);
		trk_writer.add_lap();
		
		// The lap_* fields keep the running totals as they stood at the lap boundary.
		lap_num_points = num_points;
		lap_time = total_time;
		lap_dist = total_dist;
		lap_ascent = total_ascent();
		lap_descent = total_descent();
		lap_sum_hrate = sum_hrate;
		lap_sum_power = sum_power;
		lap_sum_cadence = sum_cadence;

		// auto lap time in [ms]
		long auto_lap_ms = lap_auto_time*60000;

		// auto lap distance in [m]
		int auto_lap_m = lap_auto_dist*1000;

		// Rounds the lap start down to a whole multiple of the auto-lap period. With lap_auto_time
		// 5 the period is 300000 ms, and a total_time of 612000 gives 2 * 300000 = 600000, so the
		// 12 s overshoot counts toward the new lap.
		if (lap_mode == 1) { // Auto Lap Time
			lap_time  = (int)(total_time/auto_lap_ms)*auto_lap_ms;
			// set lap time to exact value
		}

		// Same rounding by distance: with lap_auto_dist 2 the step is 2000 m, and a total_dist of
		// 4130.5 gives a lap start of 4000.
		if (lap_mode == 2) { // Auto Lap Distance
			lap_dist  = (int)(total_dist/auto_lap_m)*auto_lap_m;
			// set lap distance to exact value
		}
		
	}	
	
	// ---------------------------------------------------------
	// Process Single GPS Points (from GPS File)
	// ---------------------------------------------------------
	
	private void update_progress(final ProgressBar progress,
			final TextView progress_value,
			final int progress_pos) {
		// Called from the reader thread, so the view updates are posted to the UI handler.
		// Distances under 1000 m are shown in metres, e.g. "850 m"; larger ones in km with one
		// decimal, e.g. 12345 m gives " 12.3 km".
		handler.post(new Runnable() { public void run() {
			String txt = "";

			txt += time_to_hm(total_time)+" h        ";

			if (total_dist<1000) {
				txt += format("%3.0f m",total_dist);
			} else {
				txt += format("%5.1f km",total_dist/1000.0);				
			}

			txt += format("         %4.0f m",total_ascent());

			progress.setProgress(progress_pos);
			progress.postInvalidate();
			progress_value.setText(txt);
		}});
		
		
	}
	
	@Override
	public void track_load_gps(File gps_file,File crs_file,boolean resume) {	
	
		log("");
		log("track_load_gps");
		log("gps_file : "+gps_file.getPath());
		log("resume = "+resume);
		
		final MyDialog dialog = new MyDialog(this);
		final View layout = dialog.setView(R.layout.dialog_progress);
		
		final TextView progress_text = (TextView) layout.findViewById(R.id.progress_text);		
		final ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress_bar);
		final TextView  progress_value = (TextView) layout.findViewById(R.id.progress_value);
		
		if (resume) {
			dialog.setTitle(string_resume_track);	
		} else {
			dialog.setTitle(string_load_track);
		}
		dialog.show();
		
		// The reader calls these handlers in file order; each one drives the same track methods a
		// live recording uses.
		final GpsReader gps_reader = new GpsReader(gps_file) {
			
			// The progress bar is refreshed every 25 points rather than on each point.
			final static int PROGRESS_DELTA = 25;
			// Time of the most recent stop event; 0 means no stop has been seen yet.
			long stop_t = 0;

			@Override
			public void writeLog(String txt) {
				log(txt);
			}	
			
			@Override
			public void handle_track_begin(String name,int n,int mode) {
				progress.setMax(n);
				progress.setProgress(0);

				// Mode 0 replays with recording_mode 1 and drops the barometer; any other mode
				// replays as GPS recording mode 0.
				if (mode==0) {
					// --------------------------
					// follow (based on altitude)
					// --------------------------
					recording_mode=1;
					show_alt_profile=1;
					barometer=null;
				} else {
					// racing (based on GPS)
					recording_mode=0;
					show_alt_profile=2;
				}
				// Set before track_begin and track_start so those calls skip the service, the
				// dialogs and the map changes.
				track_loading=true;
				barometer_pressure=0;
				gps_loc=null;

				// create_file is true, so the replay is written to a new .trk file named after the
				// first 16 characters.
				track_begin(name,true);
				track_start();
				map_overlay.lock();
			}
			@Override
			public void handle_track_point(int n,Location loc,double gpx_alt,double srtm3_alt,double baro_alt, 
					float spd,float bearing,float sat, 
					int hrate,int power,float cadence,float temp) {
				
				long t = loc.getTime();
				double altitude = srtm3Matrix.getDistance(loc);
				// -9999 is passed when no home location is set.
				double distance = (home_loc!=null) ? loc.distanceTo(home_loc) : -9999;
				
				set_location(loc,gpx_alt,srtm3_alt,baro_alt,altitude,distance,spd,bearing,0);			
				
				// A heart rate of 0 means no reading and leaves the statistics untouched.
				if (hrate>0) {
					current_hrate = hrate;
					if (hrate>max_hrate) max_hrate = hrate;
					if (hrate<min_hrate  || min_hrate==0) min_hrate = hrate;
				}

				// Power and cadence are copied even when 0, unlike heart rate.
				current_power = power;
				if (power>max_power) max_power=power;

				current_cadence = cadence;
				if (cadence>max_cadence) max_cadence=cadence;

				if (temp>-100) {
					current_temperature = temp;
					if (temp>max_temperature) 
						max_temperature = temp;
					if (min_temperature==-100 || temp<min_temperature) 
						min_temperature = temp;
				}

				// Advances time, distance and break totals using the point's recorded timestamp.
				timer_action(t);
				
				if (n%PROGRESS_DELTA==0) { 
					update_progress(progress,progress_value,n);
				}		
			}

			@Override
			public void handle_track_end() {
				update_progress(progress,progress_value,getTrackLength());
			}

			@Override
			public void handle_lap() {
				lap_start(0); // manual lap start
			}			
			
			@Override
			public void handle_start(long t) {
				// The gap between the last stop and this start is moved from total_time into
				// break_time. e.g. a stop at 1000000 ms and a start at 1180000 ms shift 180000 ms.
				if (stop_t!=0) {
					long dt = (t-stop_t);
					writeLog("BREAK: t = "+dt);
					break_time += dt;
					total_time -= dt;				
				}
			}
			
			@Override
			public void handle_stop(long t) {
				stop_t=t;
			}
		};
		
		// Set here as well, before the reader thread starts, so the UI thread sees the loading
		// state at once.
		track_loading = true;
		
		progress_text.setText(gps_reader.readTrackName());
		progress_value.setText("00:00 h");
		
		new MyThread() {
			public void run() {
				if (resume) {
					// switch to LAP + STOP buttons
					handler.post(new Runnable() { public void run() {
						set_button_left("LAP"); 
						set_button_right("STOP");
					}});
				}
				sleep(500);
				
				// The course is loaded before the points, without a preview jump.
				if (crs_file!=null && crs_file.exists()) {
					// Load Course, no notification popup needed
					course_load_trk(crs_file,false);
					sleep(500);
				}
				
				// Runs every handler above synchronously on this background thread.
				gps_reader.read();
				
				// Reading + Triggering Actions finished
				
					handler.post(new Runnable() {
						public void run() {
							update_progress(progress,progress_value,
									gps_reader.getTrackLength());}});

					// Show Statistics
					
						log("");
						log("Loading GPS finished");

						log("track length  = "+gps_reader.getTrackLength());
						log("total time    = "+time_to_hms(total_time));
						log("break time    = "+time_to_hms(break_time));
						log("current break = "+time_to_hms(current_break));
						log("ascent(gps)   = "+format("%.2f",totalAsc.getAscent(0)));
						log("ascent(srtm3) = "+format("%.2f",totalAsc.getAscent(1)));
						log("ascent(baro)  = "+format("%.2f",totalAsc.getAscent(2)));
						log("");
						
					if (resume) { // RESUME a Track
						// The service continues the track under its stored name, and the current
						// location becomes the GPS fix.
						startDataService("resume",gps_reader.getTrackName());
						
						// a valid GPS location already exists in current_loc (map view position etc.)
						gps_loc = current_loc; 
					} else {
						// To stop the track, reset current location
						gps_loc = null;
						// Clearing current_loc first means track_stop writes no trailing break
						// record, because its break check needs a location.
						current_loc = null;
						track_stop();
					}
					
					// loading is finished only after reading
					track_loading = false; 
				
					// The map is finished, unlocked and zoomed 2000 ms later, and only then is the
					// progress dialog closed.
					handler.postDelayed(new Runnable() {public void run() {
	
						map_view.setRotation(0); // disable map rotation
						
						map_overlay.finishTrack();
						
						map_overlay.unlock();
						
						map_overlay.zoomToPath();
						map_view.postInvalidate();
						
						update_view();
						splash_layout.setVisibility(View.GONE);
						
						dialog.dismiss();
					}}, 2000);
			}
		}.start();
	}
	
	// ---------------------------------------------------------
	// Read Course (from .trk file)
	// ---------------------------------------------------------
	
	@Override
	public void course_load_trk(File trk_file,final boolean preview) { 
		// preview ? --> 	set position to map view & goto course view
		log("course_load_trk: file = "+trk_file.getPath());
		
		// Read Track as a course
		TrkReader trk_reader = new TrkReader(trk_file) {

			@Override
			public boolean handle_track_begin(int n, final String track_name) {
				log("Loading Course: "+track_name);
				// Setting course_name makes later track_begin calls keep chart series 3.
				course_name = track_name;
				return true;
			}

			@Override
			public boolean handle_trackpoint(int n,Location loc,double distance,
					double hf1,double hf2,
					int HR,int PW,int CT,int TP) { 

				double gps_alt = loc.getAltitude();

				// -9999 marks a point without altitude; the chart's x axis is in km.
				if (gps_alt!=-9999) {
					elevation_chart.addChartPoint(3, distance/1000, gps_alt);
				}

				map_overlay.addCoursePoint(loc);

				return true;
			}
		}; // end: trk_reader

		// Clears the old course before reading, with the overlay locked until the view is
		// positioned.
		elevation_chart.clearChart(3);
		map_overlay.lock();
		map_overlay.clear_course();
		map_overlay.reset_bounding_box();
		map_view.setRotation(0); // disable map rotation
				
		// The page search steps forward until position_to_layout returns 3, and runs only when
		// view_visible[3] is set.
		if (preview && view_visible[3]) { 
			// Goto Course View (map view + elevation chart)
			handler.post(new Runnable() {
				public void run() {
					int page = viewPager.getCurrentItem();
					while (position_to_layout(page)!=3) page++;
					// sTracks: Map + Elevation Chart
					viewPager.setCurrentItem(page,false);
					// Map View will be locked, unlocked after zooming to path			
				}
			});
		}
		
		// read track
		trk_reader.read();
		
		trk_reader.getTrackName();
		course_total_dist = trk_reader.getTotalDistance();
		course_total_ascent = trk_reader.getTotalAscent();
		// Seconds to milliseconds; the 1000L factor does the multiplication in long arithmetic.
		course_total_time = trk_reader.getTotalTime() * 1000L;	// ms
		
		// Before the course is followed, the remaining values equal the totals.
		course_remaining_dist = course_total_dist;
		course_remaining_ascent = course_total_ascent;
		course_remaining_time = course_total_time;
		
		if (preview && view_visible[3]) { // --> set position
			handler.post(new Runnable() { public void run() {
				map_overlay.zoomToPath();
				map_view.postInvalidate();
			}});
			// Delayed {mapview unlock}
			new MyThread() {
				@Override
				public void run() {
					// The map stays locked for 2500 ms after zooming before it is unlocked on the
					// UI thread.
					sleep(2500);
					handler.post(new Runnable() { public void run() {
						map_overlay.unlock();
					}});
				}
			}.start();
		} 		
	}
	
	// ---------------------------------------------------------
	// Read Track in .trk file format
	// ---------------------------------------------------------
	
	@Override
	public void track_load_trk(final File trk_file) { 
		
	// Simply play back ("simulate") the track, including
	// Total time + distance  	
	// Start, Stop, Laps		
		
		log("track_load_trk");
		log("trk_file = "+trk_file.getPath());
		log("");
		
		// The dialog and the track name use the file name without its .trk suffix.
		final String trk_name = trk_file.getName().replace(".trk", "");
		// Progress is measured in kilobytes of the file, matched by get_file_pos()/1024 below.
		final int file_kb = (int)(trk_file.length()/1024);
		
		final MyDialog dialog = new MyDialog(this,string_load_track);
		
		final View layout = dialog.setView(R.layout.dialog_progress);
		
		final TextView progress_text = (TextView) layout.findViewById(R.id.progress_text);		
		final ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress_bar);
		final TextView progress_value = (TextView) layout.findViewById(R.id.progress_value);

		progress_text.setText(trk_name);
		
		progress.setMax(file_kb);
		progress.setProgress(0);
		progress_value.setText("00:00 h          0 m");

		dialog.show();
		
		final TrkReader trk = new TrkReader(trk_file) {
			
			// These fields shadow the activity's own and keep the last point's values so breaks
			// can repeat them.
			Location current_loc = null;
			int current_hrt=0,current_pwr=0,current_cad=0,current_tmp=0; 
			
			@Override
			public void handle_break(int n,long t) {
				// Ignored before the first point and when the break time is not later than that
				// point.
				if (current_loc == null) return;
				if (t<=current_loc.getTime()) return;

				// Re-sends the last point with the break timestamp and zero speed, so timer_action
				// sees time pass without movement.
				current_loc.setTime(t); // set desired break time
				handle_trackpoint(n,current_loc, 0,0,0, 
					current_hrt,current_pwr,current_cad,current_tmp);
			}

			@Override
			public boolean handle_trackpoint(int n,Location loc,double spd,
					double bearing,double sat, 
					int hrt,int pwr,int cad,int tmp) { 

				current_loc = loc; // needed for breaks!
				current_hrt=hrt; 
				current_pwr=pwr; 
				current_cad=cad; 
				current_tmp=tmp; // needed for breaks!
				
				long t = loc.getTime();
				double gps_alt=loc.getAltitude();
				// Standard-atmosphere pressure at the point's altitude from the sea-level value
				// barometer_nn; at 0 m it equals barometer_nn, and at 1000 m the factor is about
				// 0.888, e.g. 1013.25 becomes about 899.
				float baro_hPa_sl = (float)(barometer_nn*Math.pow(1.0-0.0065*gps_alt/288.15,5.225)); 				
				double altitude = srtm3Matrix.getDistance(loc); 
				double distance = (home_loc!=null) ? loc.distanceTo(home_loc) : -9999; 
				
				// The .trk file stores one altitude, so it is passed for all three altitude
				// sources.
				set_location(loc,gps_alt,gps_alt,gps_alt, altitude,distance,spd,bearing,0);				
				
				if (baro_hPa_sl>0) { // Update Barometer if Value exists
					barometer_pressure = baro_hPa_sl;
				}
				currentAltitude[2] = gps_alt;
				
				if (hrt>0) {
					current_hrate = hrt;
					if (hrt>max_hrate) max_hrate = hrt;
					if (hrt<min_hrate || min_hrate==0) min_hrate = hrt;
				}				
				
				// Here zero power and cadence are skipped, unlike the GPS loader.
				if (pwr>0) {
					current_power = pwr;
					if (pwr>max_power) max_power=pwr;
				}
				
				if (cad>0) {
					current_cadence = cad;
					if (cad>max_cadence) max_cadence=cad;
				}

				if (tmp>-100) {
					current_temperature = tmp;
					if (tmp>max_temperature) max_temperature = tmp;
					if (min_temperature==-100 || tmp<min_temperature) 
						min_temperature = tmp;
				}
				
				timer_action(t);

				// read position during load .trk files

				int pos = get_file_pos();
				String txt = "";
				
				txt = time_to_hm(total_time)+" h          ";

				if (total_dist<1000) {
					txt+=format("%3.0f m", total_dist);
				} else {
					// Kilometres are shown without decimals here, e.g. 12345 m gives " 12 km".
					txt+=format("%3.0f km", total_dist/1000);
				}					

				txt+=format("          %4.0f m", total_ascent());

				final String txt2 = txt;
				final int progress_pos = pos/1024;
				
				handler.post(new Runnable() { public void run() {
					progress.setProgress(progress_pos);
					progress_value.setText(txt2);
				}});

				return true;
			}
		};

		// Replays the whole lifecycle on one thread: begin without a new file, start, read, stop
		// and finish with no upload.
		new MyThread() {
			public void run() {
				
				track_loading = true;
				
				track_begin(trk_name,false);
				track_start();
				map_overlay.lock();
				map_overlay.reset_bounding_box();
				
				trk.read();
				track_stop();
				
				// track_loading is still true here, so track_finish skips its service call, log
				// upload and map-mode change.
				track_finish(0,null,null);
				
				gps_loc = null;
				track_loading = false;
				
				handler.post(new Runnable() {
					public void run() {
						map_view.setRotation(0); // disable map rotation
						map_overlay.finishTrack();
						map_overlay.unlock();
						map_overlay.zoomToPath(); 
						map_view.postInvalidate(); // update map immediately 						
						
						// go back to main viewer
						if (view_visible[3]) { 
							int page = viewPager.getCurrentItem();
							while (position_to_layout(page)!=3) page++;
							// sTracks: Map + Elevation Chart
							viewPager.setCurrentItem(page,false);
							lock_view_pager();
							
							map_overlay.zoomToPath(); 
							map_view.postInvalidate(); // update map immediately
						}

						// A negative break left over from the replay is reset to 0 before the
						// views are updated.
						if (current_break<0) { // security
							current_break = 0; 
						} 
						
						// Update Views 
						update_view(); 

						sleep(1000);
						dialog.dismiss();
					}
				});
			}
		}.start();
		
	}

	// ------------ Simplify Track ------------------
	
	 @Override
	 void track_simplify(String trk_name,File trk_file,File out_file) {
		 
		 // The distance tolerance for dropping points.
		 double eps = track_simplify_eps;
		 TrkWriter trk_writer = new TrkWriter(out_file);
		 
		 // Points are collected in blocks of 1024; each full block is simplified and written
		 // before the next one is gathered, so at most 1024 points are held.
		 final int buffer_size=1024;
		 TrackPoint[] buffer = new TrackPoint[buffer_size];
		 final int[] buffer_out = new int[buffer_size];
		 
		 DouglasPeucker dp = new DouglasPeucker(eps) { 
			 @Override
			 public double distance_to_line(int a,int ab,int b) {
				 Location loc_a  = buffer[a ].getLocation(); 
				 Location loc_ab = buffer[ab].getLocation(); 
				 Location loc_b  = buffer[b ].getLocation(); 
				 if (loc_a.distanceTo (loc_ab)<1f) 
					 return loc_a.distanceTo (loc_b);
				 return Geometry.distance_to_line(loc_a, loc_ab, loc_b);
			 }
		 };		
		
		 final TrkReader trk_reader = new TrkReader(trk_file) {
			 Location current_loc = null;
			 int points_in = 0;
			 int points_out = 0;
			 int count = 0;
			 
			 @Override
			 public boolean handle_track_begin(int total_points,String track_name) {
				 trk_writer.begin_track(trk_name,null);
				 return true;
			 }
			 @Override
			 public void handle_track_end() {
				 
				 // Writes the last, partly filled block, then closes the track and reports the
				 // input and output point counts.
				 int num = dp.run(buffer_out,count);
				 for (int i=0;i<num;i++) {
					 int p = buffer_out[i];
					 trk_writer.add_point(buffer[p]);
				 }
				 
				 points_in+=count;
				 points_out+=num;
				 
				 trk_writer.finish_track();
				 show_toast("simplify: "+points_in+" ---> "+points_out);
			}	
			 @Override
			 public boolean handle_trackpoint(int n,Location loc,
					 double spd,double bearing,double sat,
					 int HR,int PW,int CT,int TP) {
				 
				 // Each point is wrapped in a TrackPoint with 0 as its first argument.
				 buffer[count++] = new TrackPoint(0, loc, spd, sat, HR, PW, CT, TP);
				 
				 if (count==buffer_size) {
					 int num = dp.run(buffer_out,count);
					 for (int i=0;i<num;i++) {
						int p = buffer_out[i];
						trk_writer.add_point(buffer[p]);
					 }
					 
					 points_in+=count;
					 points_out+=num;
					 count=0;
				 }
				 return true;
			 }
		 };
		 
		 final MyProgressDialog spinner = new MyProgressDialog(this);
		 spinner.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_SPINNER);
		 spinner.setBackgroundColor(0xff999999);
		 spinner.setMessage ("Loading "+trk_name);
		 spinner.show();
		 
		 trk_reader.read();
		 
		 // A second reader on the finished output file adds its info line.
		 TrkReader out_reader = new TrkReader(out_file); // to write info line
		 out_reader.createInfoLine();
		 
		 // The spinner is closed 1500 ms after the synchronous read and write have finished.
		 new MyThread() {
			 public void run() {
				 sleep(1500);
				 spinner.dismiss();
			 }
		 }.start();

	 }

}
