package com.cyratia.activity;
import android.location.Location;
import android.os.Handler;
import com.cyratia.gpx.FitWriter;
import com.cyratia.gpx.TrkReader;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyProgressDialog;
import java.io.File;
import java.util.ArrayList;

public class TrackListActivity extends Activity {

	int counter;
	Handler handler;

// FIT
	void export_fit(final ArrayList<File>condition, File fit, final MyProgressDialog progress, final String final_msg) {
log("export_fit: tracks = " + condition.size());
		int num_points = 0;
		// First pass reads every track only to count points, so the progress bar maximum is known
		// before any writing starts; each file is thus read twice.
		for (int i = 0; i < condition.size(); i++ ) {
			File file = condition.get(i);
			num_points += new TrkReader(file).number_of_points();
		}
		final int num_points2 = num_points;

		final FitWriter fit_writer = new FitWriter(fit);
		counter = 0;

		if (progress != null) {
			// Progress dialog updates are posted through the handler to run on the thread that
			// owns it, since this method may run elsewhere.
			handler.post(new Runnable() {
				public void run() { progress.setMax(num_points2); }
			});
		}
		for (int i = 0; i < condition.size(); i++ ) {
			File file = condition.get(i);
			fit_writer.begin_track(file.getName().replace(".trk", ""));
			new TrkReader(file) {
				int count = 0;
				public void file_error(String path, String msg){
					TrackListActivity.this.log(msg);
				}
				public void handle_break(int h, long time){
					fit_writer.add_break(time);
				}
				public boolean handle_trackpoint(int skipCount, Location location, double distance_in_Track, double distance, double altitude2, 
					int heartbeat, int cadence, int power, int temperature){		
					count++;
					// counter spans all tracks for overall progress, while count restarts per
					// track for the log line.
					counter++;
					// Posting only every 100th point keeps the handler queue small; the last
					// partial step is covered by the final update after close.
					if ((progress != null) && ((counter % 100) == 0)) {
						handler.post(new Runnable() {
							public void run() { progress.setProgress(counter); }
						});
					}					
					long time = location.getTime();
					double lon = location.getLongitude();
					double lat = location.getLatitude();
					double altitude = location.getAltitude();
					fit_writer.add_point(time, lon, lat, (float) altitude, (float) distance_in_Track, (float) distance, (int) altitude2, 
						heartbeat, cadence, power, temperature);
					return true;
				}
				public void handle_lap(int h){
					fit_writer.add_lap();
				}
				public void handle_track_end(){
					TrackListActivity.this.log("export_fit: " + count + " points.");
					fit_writer.finish_track();
				}
			}.read();
		}
		fit_writer.close();
		if (progress != null) {
			handler.post(new Runnable() {
				public void run() {
					progress.setProgress(num_points2);
					// With a final message, the number format is cleared and progress reset to 0
					// so only the message shows.
					if (final_msg != null) {
						progress.setProgressNumberFormat("");
						progress.setMessage(final_msg);
						progress.setProgress(0);
					}
				}
			});
		}
	}


}
