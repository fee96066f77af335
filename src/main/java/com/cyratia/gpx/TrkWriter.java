/*
 * Writes a track in the trk line format. begin_track emits the T header, optional description,
 * label and info lines, and the precision and comment lines from TrackPoint; add_point, add_break
 * and add_lap then append lines until finish_track closes the file. TrackPoint turns each point
 * into a line, using trk_line() for the first point and trk_line(last_p) with the previously added
 * point for every later one. If the file cannot be opened, the writer stays null and every later
 * call writes nothing.
 */
package com.cyratia.gpx;

import android.location.Location;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class TrkWriter {
	private File trk_file;
	private BufferedWriter trk_writer;
	/**
	 * Counts added points, breaks included; laps are not counted.
	 */
	private int count;
	/**
	 * Previous point, passed to the next point's trk_line.
	 */
	private TrackPoint last_p;

	private String format( String s, Object... a ) {
		return String.format( Locale.US, s, a );
	}

	public TrkWriter( File trk_file ) {
		count = 0;
		trk_writer = null;
		this.trk_file = trk_file;
		if( trk_file != null ) {
			try {
				trk_writer = new BufferedWriter( new FileWriter( trk_file ) );
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With append true, lines follow the file's existing content instead of replacing it.
	 */
	public TrkWriter( File trk_file, boolean append ) {
		count = 0;
		trk_writer = null;
		this.trk_file = trk_file;
		if( trk_file != null ) {
			try {
				trk_writer = new BufferedWriter( new FileWriter( trk_file, append ) );
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Flushing after every line puts each line in the file at once, so a track cut short keeps
	 * what was written; write errors are ignored.
	 */
	private void write_line( String line ) {
		if( trk_writer == null )
			return;
		try {
			trk_writer.write( line );
			trk_writer.newLine();
			trk_writer.flush();
		} catch( IOException e ) {
		}
	}

	public File get_file() {
		return trk_file;
	}

	public void begin_track( String trk_type ) {
		begin_track( trk_type, null, null, null, null );
	}

	public void begin_track( String trk_type, String trk_name ) {
		begin_track( trk_type, trk_name, null, null, null );
	}

	public void begin_track( String trk_type, String trk_name, String info ) {
		begin_track( trk_type, trk_name, null, null, info );
	}

	public void begin_track( String trk_type, String trk_name, String trk_labels, String trk_description, String info ) {
		String line;
		if( trk_name != null && trk_name.length() > 0 ) {
			// Names longer than 12 characters are cut: "Morning ride home" becomes "Morning ride".
			if( trk_name.length() > 12 )
				trk_name = trk_name.substring( 0, 12 );
			line = "T" + trk_type + "#" + trk_name;
		} else
			line = "T" + trk_type;
		write_line( line );
		if( trk_description != null )
			write_line( "!" + trk_description );
		if( trk_labels != null )
			write_line( "@" + trk_labels );
		if( info != null )
			write_line( "I" + info );
		write_line( TrackPoint.precision_comment_line() );
		write_line( TrackPoint.precision_line() );
		write_line( TrackPoint.track_comment_line() );
	}

	public void add_point( TrackPoint p ) {
		count++;
		if( last_p == null ) {
			write_line( p.trk_line());
		} else {
			write_line( p.trk_line( last_p ) );
		}
		last_p = p;
	}

	public void add_point( int type, long utc_time, double longitude, double latitude, double elevation, double accuracy, double dist, double speed, double ascent, int hrate, int power, int cadence, int temperature ) {
		add_point( new TrackPoint( type, utc_time, longitude, latitude, elevation, accuracy, dist, speed, ascent, hrate, power, cadence, temperature ) );
	}

	/**
	 * Without a location, coordinates and elevation are written as 0 and accuracy as -1.
	 */
	public void add_point( long utc_time, Location loc, double alt, double dist, double speed, double ascent, int hrate, int power, int cadence, int temperature ) {
		if( loc == null ) {
			add_point( 0, utc_time, 0, 0, 0, -1, dist, speed, ascent, hrate, power, cadence, temperature );
		} else {
			add_point( 0, utc_time, loc.getLongitude(), loc.getLatitude(), alt, loc.getAccuracy(), dist, speed, ascent, hrate, power, cadence, temperature );
		}
	}

	/**
	 * loc must not be null here; this passes type 1 where add_point passes 0.
	 */
	public void add_break( long utc_time, Location loc, double alt, double dist, double speed, double ascent, int hrate, int power, int cadence, int temperature ) {
		add_point( 1, utc_time, loc.getLongitude(), loc.getLatitude(), alt, loc.getAccuracy(), dist, speed, ascent, hrate, power, cadence, temperature );
	}

	public void add_lap() {
		write_line( "L" );
	}

	/**
	 * Returns the number of points added, or 0 if the file never opened.
	 */
	public int finish_track() {
		if( trk_writer == null )
			return 0;
		try {
			trk_writer.close();
		} catch( IOException e ) {
		}
		return count;
	}

	public int num_points() {
		return count;
	}
}
