/*
 * timer_action runs on each tick with the current time and drives track recording. It checks
 * display and interaction timeouts and sets up state on the first GPS fix. While stopped, it
 * watches for movement away from the stop point. While running, it filters fixes by accuracy and
 * minimum spacing and sorts the time gaps into breaks or moving time. It then writes points to
 * trk_writer, feeds the map and charts, and updates averages, extremes and ascent. current_dist
 * grows continuously, while total_dist keeps its value at the last accepted point. After the
 * enabled check, every path ends with update_view.
 */
package com.cyratia.stracks;

import java.text.SimpleDateFormat;

//============================================================================================
abstract public class sTracksTimer extends sTracksLayout
{
	//--------------------------------------------------------------------------------------------
	@Override
	void timer_action(long android_time)
	{
		// While view updates are disabled, nothing runs, and not even current_time is updated.
		if (!update_view_enabled) return;
		current_time = android_time;
		// A clock earlier than the stored start pulls track_begin_time back so elapsed values stay
		// non-negative.
		if (running && (android_time < track_begin_time)) {
		    track_begin_time = android_time;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            log("timer_action: set track_begin_time = " + sdf.format(android_time));
        }

		// Timeouts apply only when no track is loading and recording_mode is 0. display_timeout is
		// compared in milliseconds, while interaction_timeout is in minutes, so 5 means 300000 ms.
		if (!track_loading && recording_mode == 0) {
			long diff = current_time - interaction_t;
			if (started && display_timeout > 0) {
				if (diff > display_timeout) turnScreenOff("Display Timeout");
			}
			if ((started || !track_name.equals("")) && (interaction_timeout > 0)) {
				if (diff > (interaction_timeout * 60 * 1000)) {
					// Resetting interaction_t before opening the dialog stops it from reopening on
					// every tick.
					interaction_t = current_time;
					interaction_timeout_dialog();
				}
			}
		}

		if (gps_loc == null) {
			if (running && current_loc == null) {
				// Before the first fix of a running track, all time since the start counts as an
				// ongoing break.
				current_break = current_time - track_begin_time;
			}
			update_view();
			return;
		}

		// After the first valid location
		//
		if (current_loc == null) {
			// The first fix seeds the last and stop locations and zeroes speed and distance. The
			// home-location dialog appears only when a reminder is on, no home is set, and a
			// barometer exists.
			last_loc = gps_loc;
			stop_loc = gps_loc;

			last_time 	  = current_time;
			current_speed = 0;
			current_dist  = 0;

			if (home_loc_remind && home_loc == null) {
			if (barometer != null) {
				home_location_dialog();
			}
			}
		}
		current_loc  = gps_loc;

		// Check if we are stopped.
		// If so, do not add anything to the track.
		// Show a dialog when moving more than 100m.
		//
		if (!running) {
			if (map_overlay != null) map_overlay.setPoint(gps_loc, true);
			// While stopped, elapsed time goes to break_time once the track has points, and
			// last_time keeps moving so resuming adds no large gap.
			if (num_points > 0) break_time += (current_time - last_time);
			last_time = current_time;
			update_view();

			if (stop_loc != null) {
				double dist = stop_loc.distanceTo(current_loc);
				// Clearing stop_loc means the movement dialog fires only once; the distance is
				// rounded, so 123.6 m is reported as 124.
				if (dist > 100) { stop_loc = null;
								  movement_dialog((int) (dist + 0.5)); }
			}
			return;
		}

		// Check Accuracy (in meters).
		// current_dist exceeds previous total_dist by at least the accuracy.
		//
		long time_diff = current_time - last_time;
		// last_time advances even for rejected fixes, so their intervals pile up in current_break.
		last_time = current_time;
		double dist_diff = current_dist - total_dist;

		// Add the starting point.
		//
		if (num_points == 0) {
			// The first point is written at track_begin_time, and the sums for the averages start
			// from the current sensor values.
			num_points++;
			trk_writer.add_point(track_begin_time, current_loc, current_altitude(), current_speed, total_dist, total_ascent(), current_hrate, current_power, (int) (current_cadence + 0.5f), (int) (current_temperature + 0.5f));
			if (map_overlay != null) map_overlay.addTrackPoint(current_loc);
			for (int i = 0; i <= 2; i++) {
				if (currentAltitude[i] != -9999) elevation_chart.addChartPoint(i, 0, currentAltitude[i]);
			}

			// Align speedometer with y = 0 values.
			//
			speed_chart.addChartPoint(0, 0, 0);
			speed_chart.addChartPoint(1, 0, 0);

			sum_hrate  = current_hrate;
			sum_power  = current_power;
			sum_cadence  = current_cadence;
			first_altitude = current_altitude();
		}

		double accuracy = gps_loc.getAccuracy();
		// The required gain is the larger of accuracy and point_mindist. For example, accuracy 8
		// and mindist 5 means at least 8 m; closer fixes count as pause time.
		if (dist_diff < ((accuracy < point_mindist) ? point_mindist : accuracy)) {
			current_break += time_diff;
			update_view();
			return;
		}

		// Add Trackpoint
		//
		if (current_break >= break_limit) {
			// Pauses of at least break_limit are written as a break and added to break_time. From
			// 120000 ms on, they also show a toast, a map marker and a zero in the average-speed
			// series.
			trk_writer.add_break(current_time, current_loc, current_altitude(), current_speed, total_dist, total_ascent(), current_hrate, current_power, (int) (current_cadence + 0.5f), (int) (current_temperature + 0.5f));

			// Add to speed chart if substantial
			//
			if (current_break >= 2 * 60 * 1000) {
				String text = string_break + format(": %d sec", current_break / 1000);
				show_toast(text);
				if (map_overlay != null) map_overlay.addBreak(current_loc);

				double dist_km = total_dist / 1000;
				speed_chart.addChartPoint(1, dist_km, 0);
			}

			break_time += current_break;
			current_break  = 0;
		} else {
			// A shorter pause counts as moving time.
			total_time += current_break;
			current_break  = 0;

			// Show a message if the distance since the last point is unusually long.
			//
			if (dist_diff > 1000) {
				// A jump of more than 1000 m since the last point is logged, and acknowledged
				// unless a track is loading.
				String text = format("Trackpoint %d", num_points);
				String info = string_dist_last_point + format("  %.1f km", dist_diff / 1000);
				log(text);
				log(info);
				if (!track_loading) acknowledge(text, info, -5000);
			}

			num_points++;
			trk_writer.add_point(current_time, current_loc, current_altitude(), current_speed, total_dist, total_ascent(), current_hrate, current_power, (int) (current_cadence + 0.5f), (int) (current_temperature + 0.5f));
			if (map_overlay != null) map_overlay.addTrackPoint(current_loc);

			// Add to charts.
			//
			double dist_km = total_dist / 1000;
			for (int i = 0; i <= 2; i++) {
				if (currentAltitude[i] != -9999) elevation_chart.setCurrentPoint(i, dist_km, currentAltitude[i]);
			}

			// Within the first 200 meters chart the current speed instead of the average.
			//
			speed_chart.addChartPoint(0, dist_km, current_speed * 3.6f);
			// Under 200 m the average is not yet meaningful, so the current speed is plotted in
			// both series; the factor 3.6 turns m/s into km/h.
			if (total_dist < 200) {
			speed_chart.addChartPoint(1, dist_km, current_speed * 3.6f);
			} else {
			speed_chart.addChartPoint(1, dist_km, avg_speed * 3.6f);
			}

			// Average heart rate
			//
			if (current_hrate > 0) {
				sum_hrate  += current_hrate;
				// Each sum adds only points that had a reading, but it is divided by num_points.
				avg_hrate = sum_hrate/num_points;
				hrate_chart.addChartPoint(0, dist_km, current_hrate);
				hrate_chart.addChartPoint(1, dist_km, avg_hrate);
			}

			// Average power
			//
			if (current_power > 0) {
				sum_power  += current_power;
				avg_power = sum_power/num_points;
				power_chart.addChartPoint(0, dist_km, current_power);
				power_chart.addChartPoint(1, dist_km, avg_power);
			}

			// Average cadence
			//
			if (current_cadence > 0) {
				sum_cadence += current_cadence;
				avg_cadence = sum_cadence / num_points;
			}
		}
		total_time += time_diff;
		total_dist   = current_dist;
		last_loc     = current_loc;

		// Average speed calculation
		//
		avg_speed = 0;
		if (total_time <= 1000) {
			avg_speed = current_speed;
		} else {
			// Speed is in m/s, from metres times 1000 over milliseconds: 3000 m in 600000 ms gives
			// 5. In the first second, current_speed is used instead.
			avg_speed = total_dist * 1000 / total_time;
		}

		if (current_speed > max_speed) max_speed = current_speed;
		if (current_power > max_power) max_power = current_power;

        if (current_hrate > max_hrate) max_hrate = current_hrate;
		// A min_hrate of 0 means unset, so the first reading replaces it.
		if (current_hrate < min_hrate || min_hrate == 0) {
            min_hrate = current_hrate;
        }

		// Ascent is tracked for each altitude source, and source 2 only when a barometer exists.
		totalAsc.update(0, currentAltitude[0], total_dist, accuracy);
		totalAsc.update(1, currentAltitude[1], total_dist, accuracy);
		if (barometer != null) {
			totalAsc.update(2, currentAltitude[2], total_dist, accuracy);
		}

		// Slope extremes are taken only after 30 m, when the slope has a usable baseline.
		if (total_dist > 30) {
		if (current_slope() > max_slope) max_slope = current_slope();
		if (current_slope() < min_slope) min_slope = current_slope();
		}

		double dist_km = total_dist / 1000;
		for (int i = 0; i <= 2; i++) {
			// -9999 marks a missing altitude for that source, which is skipped.
			if (currentAltitude[i] != -9999) elevation_chart.addChartPoint(i, dist_km, currentAltitude[i]);
		}
		update_view();
	}
}
