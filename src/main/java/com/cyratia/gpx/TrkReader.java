/*
 * Parses the line-based trk track format described below, passes what it reads to overridable
 * callbacks, gathers statistics, and rewrites the file's label, description and info lines. Most
 * read methods reopen the file from the start with open_reader and close it when done, so they
 * share the reader, file_pos and read_error fields. readComment instead continues from wherever
 * the current reader stands. read() walks every line, decodes P and D point lines through
 * parse_line into current_val, scales them by the divisors from the X line, and feeds the handle_*
 * hooks; a false return from a hook stops the scan. Rewrites copy the file into a sibling t.trk
 * via copyToFile and then replace the original.
 */
package com.cyratia.gpx;

import android.location.Location;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

// trk file is a plain text file consisting of lines
// Blank lines and lines starting with white space are ignored
//
// T <trk-type string> [ # <trk-name string> ]
// ! <trk-description string>
// @ <trk-labels string>
// X <loc-precision uint> <v-dist-high-res uint> <v-dist-low-res uint>
// D <utc-time-in-sec uint> <lon:s32> <lat:s32> <v-elevation-low-res:s32> <v-speed-high-res:u32> <v-dist-high-res:u32> <v-ascent-low-res:u32> <heart-rate uint> <power uint> <cadence uint> <temperature int>
// P <utc-time-in-sec uint> <lon:s32> <lat:s32> <v-elevation-low-res:s32> <v-speed-high-res:u32> <v-dist-high-res:u32> <v-ascent-low-res:u32> <heart-rate uint> <power uint> <cadence uint> <temperature int>
// B <duration-in-sec uint>
// L
//

public class TrkReader {
	/**
	 * Shared by all read methods; null when no file is open, in which case read_line returns null
	 * and every scan ends at once.
	 */
	BufferedReader reader;
	File trk_file;
	/**
	 * Characters consumed so far, counting one extra per line for the stripped line terminator;
	 * only the constructor sets it to 0, so it keeps growing over successive scans.
	 */
	int file_pos;
	String trk_name;
	String info_line;
	String description;
	/**
	 * Cleared when a callback returns false, which ends the loop in read().
	 */
	boolean go;
	/**
	 * Set when readLine throws; copyToFile reports failure while it is set.
	 */
	boolean read_error;
	int num_points;
	int num_tracks;
	int num_laps;
	int num_breaks;
	/**
	 * Milliseconds, since it sums differences of Location times.
	 */
	long total_break_time;
	double total_dist;
	double total_ascent;
	double total_descent;
	float sum_hrate;
	int max_hrate;
	float sum_power;
	int max_power;
	float sum_cadence;
	int max_cadence;
	int min_temperature;
	int max_temperature;
	double max_speed;
	Location first_loc;
	Location last_loc;
	Location current_loc;
	/**
	 * Decoded values of the current point line, in D-format order: time, lon, lat, elevation,
	 * speed, distance, ascent, heart rate, power, cadence, temperature. They are kept between
	 * lines because every line type except P adds to them.
	 */
	int current_val[] = new int[11];
	/**
	 * Seconds in the file times 1000 give the milliseconds that Location expects.
	 */
	static final int prec_time = 1000; // msec
	/**
	 * Each reader starts with the default scaling, which an X line in its file replaces.
	 */
	int prec_loc = 1000000; // 10^x
	/**
	 * Divisor for speed and distance; with 10, a raw 1234 becomes 123.4.
	 */
	int prec_dist_high = 10;
	/**
	 * Divisor for elevation and ascent.
	 */
	int prec_dist_low = 10;

	/**
	 * Locale.US keeps '.' as the decimal separator in info values whatever the device locale.
	 */
	private String format( String s, Object... a ) {
		return String.format( Locale.US, s, a );
	}

	public TrkReader( File trk_file ) {
		this.trk_file = trk_file;
		go = true;
		file_pos = 0;
		num_points = 0;
		num_tracks = 0;
		num_laps = 0;
		num_breaks = 0;
		sum_hrate = 0;
		max_hrate = 0;
		sum_power = 0;
		max_power = 0;
		// -100 marks the minimum temperature as unset; read() replaces it with the first
		// temperature seen.
		min_temperature = -100;
		max_speed = 0;
		current_loc = null;
		last_loc = null;
		reader = null;
	}

	public int get_file_pos() {
		return file_pos;
	}

	void open_reader() {
		if( reader != null )
			close_reader();
		read_error = false;
		try {
			// If opening fails, reader stays null and the error goes to file_error.
			reader = new BufferedReader( new FileReader( trk_file ) );
		} catch( IOException e ) {
			file_error( trk_file.getName(), e.toString() );
		}
	}

	void close_reader() {
		if( reader == null )
			return;
		try {
			reader.close();
		} catch( IOException e ) {
			file_error( trk_file.getName(), e.toString() );
		}
		// Nulling the field lets open_reader and read_line tell that no file is open.
		reader = null;
	}

	public Location getCurrentLocation() {
		return current_loc;
	}

	public Location getFirstLocation() {
		return first_loc;
	}

	public Location getLastLocation() {
		return last_loc;
	}

	public String getTrackName() {
		return trk_name;
	}

	public int getNumberOfPoints() {
		return num_points;
	}

	public int getNumberOfLaps() {
		return num_laps;
	}

	public int getNumberOfTracks() {
		return num_tracks;
	}

	public int getNumberOfBreaks() {
		return num_breaks;
	}

	public double getMaxSpeed() {
		return max_speed;
	}

	public int getMaxHrate() {
		return max_hrate;
	}

	public int getAvgHrate() {
		// Adding 0.5 before the int cast rounds to nearest for non-negative sums: a sum of 301
		// over 2 points gives 150.5 + 0.5 = 151.
		return (int)(sum_hrate / num_points + 0.5);
	}

	public int getMaxPower() {
		return max_power;
	}

	public int getAvgPower() {
		return (int)(sum_power / num_points + 0.5);
	}

	public int getMaxCadence() {
		return max_cadence;
	}

	public int getAvgCadence() {
		return (int)(sum_cadence / num_points + 0.5);
	}

	public int getMaxTemperature() {
		return max_temperature;
	}

	public int getMinTemperature() {
		return min_temperature;
	}

	/**
	 * Wall-clock span from the first to the current point, breaks included; it is 0 before any
	 * point, or after a T line that no point has followed.
	 */
	public int getElapsedTime() { // in seconds
		if( first_loc == null || current_loc == null )
			return 0;
		return (int)((current_loc.getTime() - first_loc.getTime()) / 1000);
	}
	
	public int getTotalBreakTime() { // in seconds
		return (int)(total_break_time / 1000);
	}
	
	/**
	 * Moving time: for example, 3600 s elapsed with 600 s of breaks gives 3000.
	 */
	public int getTotalTime() {    // in seconds
		return getElapsedTime() - getTotalBreakTime();
	}

	public double getTotalDistance() { // in meters
		return total_dist;
	}

	public double getTotalAscent() { // in meters
		return total_ascent;
	}

	public double getTotalDescent() { // in meters
		return total_descent;
	}

	/**
	 * Decodes up to 11 numbers into current_val. Each number is preceded by exactly one separator:
	 * the type letter for the first, then a space, '+' or '-', and a '-' separator negates the
	 * number. A space followed by '-' is skipped, so the '-' becomes the next separator. Example:
	 * "P100 -25+7" gives 100, -25 and 7. P lines store the values, while any other line (D, or B
	 * from read()) adds them, so each D value is an offset from the previous line's value.
	 */
	private void parse_line( String line ) {
		int j, k, arg, sign;
		char t_str[] = line.toCharArray();
		char ch0 = t_str[0];
		for( arg = j = 0; j < t_str.length && arg < current_val.length; arg++ ) {
			if( t_str[j++] == '-' ) {
				sign = -1;
			} else
				sign = 1;
			// The digit loop stops on a space, sign or line end and leaves j on that separator,
			// which the outer loop then consumes.
			for( k = 0; j < t_str.length; j++ ) {
				if( t_str[j] == ' ' ) {
					// a following '-' starts the next value
					if( j + 1 < t_str.length && t_str[j + 1] == '-' )
						j++;
					break;
				}
				if( t_str[j] == '-' || t_str[j] == '+' )
					break;
				k = k * 10 + (int)t_str[j] - (int)'0';
			}
			if( ch0 == 'P' )
				current_val[arg] = sign * k;
			else
				// 'D'
				current_val[arg] += sign * k;
		}
	}

	/**
	 * Returns null at end of file, when no reader is open, or on a read error, which also sets
	 * read_error.
	 */
	private String read_line() {
		String line = null;
		if( reader != null ) {
			try {
				line = reader.readLine();
			} catch( IOException e ) {
				read_error = true;
				file_error( trk_file.getName(), e.toString() );
			}
		}
		if( line != null )
			file_pos += line.length() + 1;
		return line;
	}

	/**
	 * Does not open the file, so it returns null unless a reader is already open; it scans onward
	 * from the current position.
	 */
	public String readComment() { // first comment line in file excluding !
		String line;
		while( (line = read_line()) != null ) {
			if( line.length() != 0 && line.charAt(0) == '!' ) {
				return line.substring(1).trim();
			}
		}
		return null;
	}
	
	public String readInfoLine() { // first info line
		String line;
		open_reader();
		while( (line = read_line()) != null ) {
			if( line.length() != 0 && line.charAt(0) == 'I' ) {
				String info = line.substring(1).trim();
				close_reader();
				return info;
			}
		}
		close_reader();
		return null;
	}
	
	/**
	 * The key must follow the 'I' directly, and the result keeps the key: key "dist" and line
	 * "Idist=5.0" give "dist=5.0".
	 */
	public String readInfoLine( String key ) {
		String line;
		open_reader();
		while( (line = read_line()) != null ) {
			if( line.length() != 0 && line.charAt(0) == 'I' ) {
				line = line.substring(1);
				if( line.startsWith( key ) ) {
					String info = line.trim();
					close_reader();
					return info;
				}
			}
		}
		close_reader();
		return null;
	}
	
	public String readLabels() { // first label line without @
		String line;
		open_reader();
		while( (line = read_line()) != null ) {
			if( line.length() != 0 && line.charAt(0) == '@' ) {
				String info = line.substring(1).trim();
				close_reader();
				return info;
			}
		}
		close_reader();
		return null;
	}

    public String readDescription() { // first description line without !
		String line;
		open_reader();
		while( (line = read_line()) != null ) {
			if( line.length() != 0 && line.charAt(0) == '!' ) {
				String comment = line.substring(1).trim();
				close_reader();
				return comment;
			}
		}
		close_reader();
		return null;
    }

    public String createInfoLine() {
    	read(); // read all
    	if( first_loc == null )
    		return null;
    	int start = (int)(first_loc.getTime() / 1000);
    	// last_loc cannot be null here, since it is set together with first_loc on the first
    	// point.
    	int end  = (int)(last_loc.getTime() / 1000);
    	int time = getTotalTime();
    	int break_time = getTotalBreakTime();
    	double dist = getTotalDistance();
    	double ascent = getTotalAscent();
    	double max_speed = getMaxSpeed();
    	int max_hrate = getMaxHrate();
    	int avg_hrate = getAvgHrate();
    	int max_power = getMaxPower();
    	int avg_power = getAvgPower();
    	int max_cadence = getMaxCadence();
    	int avg_cadence = getAvgCadence();
    	int max_temperature = getMaxTemperature();
    	int min_temperature = getMinTemperature();
    	return addInfoLines( null, null, start, end, time, break_time, num_points, num_laps, dist, ascent, max_speed, avg_hrate, max_hrate, avg_power, max_power, avg_cadence, max_cadence, min_temperature, max_temperature, null );
    }

    /**
     * Builds a list of key=value pairs, each ending in ';', such as "dist=1234.5;", with dist,
     * ascent and maxspeed at one decimal. labels and description pass through to copyToFile, where
     * null keeps the file's existing line of that kind. The returned string is the same whether or
     * not the rewrite succeeded.
     */
    public String addInfoLines( String labels, String description, int start, int end, int time, int break_time, int num_points, int num_laps, double dist, double ascent, double max_speed, int avg_hrate, int max_hrate, int avg_power, int max_power, int avg_cadence, int max_cadence, int min_temperature, int max_temperature, String misc ) {
    	// The copy goes to t.trk in the same directory and replaces the original only if
    	// copyToFile reports success.
    	File temp_file = new File( trk_file.getParent(), "t.trk" );
    	String info_short;
    	info_short =   format( "start=%d;", start );
    	info_short = info_short + format( "end=%d;", end );
    	info_short = info_short + format( "laps=%d;", num_laps );
    	info_short = info_short + format( "points=%d;", num_points );
    	info_short = info_short + format( "time=%d;", time );
    	info_short = info_short + format( "breaks=%d;", break_time );
    	info_short = info_short + format( "dist=%.1f;", dist );
    	info_short = info_short + format( "ascent=%.1f;", ascent );
    	info_short = info_short + format( "maxspeed=%.1f;", max_speed );
    	info_short = info_short + format( "avghrate=%d;", avg_hrate );
    	info_short = info_short + format( "maxhrate=%d;", max_hrate );
    	info_short = info_short + format( "avgpower=%d;", avg_power );
    	info_short = info_short + format( "maxpower=%d;", max_power );
    	info_short = info_short + format( "avgcadence=%d;", avg_cadence );
    	info_short = info_short + format( "maxcadence=%d;", max_cadence );
    	info_short = info_short + format( "mintemp=%d;", min_temperature );
    	info_short = info_short + format( "maxtemp=%d;", max_temperature );
    	if( misc != null )
       	   	info_short = info_short + format( "misc=%s;", misc );
    	// On failure the original file is left as it was.
    	if( !copyToFile( temp_file, labels, description, info_short ) )
    		return info_short;
    	trk_file.delete();
    	// After the delete, the rename gives the rewritten copy the original name.
    	temp_file.renameTo( trk_file );
    	return info_short;
    }

    public void addInfoLines( String labels, String description, String info ) {
    	File temp_file = new File( trk_file.getParent(), "t.trk" );
    	if( !copyToFile( temp_file, labels, description, info ) )
    		return;
    	trk_file.delete();
    	temp_file.renameTo( trk_file );
    }

    /**
     * Replaces only the @ line; description and info lines are copied unchanged.
     */
    public void addLabels( String labels ) {
    	File temp_file = new File( trk_file.getParent(), "t.trk" );
    	if( !copyToFile( temp_file, labels, null, null ) )
    		return;
    	trk_file.delete();
    	temp_file.renameTo( trk_file );
    }
    
    /**
     * Replaces only the ! line; labels and info lines are copied unchanged.
     */
    public void addDescription( String description ) {
    	File temp_file = new File( trk_file.getParent(), "t.trk" );
    	if( !copyToFile( temp_file, null, description, null ) )
    		return;
    	trk_file.delete();
    	temp_file.renameTo( trk_file );
    }

    /**
     * Counts P and D lines across all tracks without decoding them or touching the statistics.
     */
    public int number_of_points() {
    	String line;
    	char ch0;
    	int points = 0;
    	open_reader();
		while( (line = read_line()) != null ) {
			if( line.length() == 0 )
				continue;
			ch0 = line.charAt(0);
			if( ch0 == 'P' || ch0 == 'D' ) {
				points++;
			}
		}
		close_reader();
		return points;
    }

    /**
     * Each T line resets current_val, the distance, ascent, break and speed totals, and the
     * locations. num_points and the heart-rate, power, cadence and temperature aggregates keep
     * running across tracks. Points are divided by the divisors current when they are read, so an
     * X line applies only to the points after it. handle_track_end runs even when a callback
     * stopped the scan.
     */
    public void read() { // read all points
		int[] cval = current_val;
		long utc_time = 0;
		double loc_lon, loc_lat, v_elevation, v_speed, v_dist, ascent;
		int hrate, power, cadence, temperature;
		String line = "";
		open_reader();
		while( go && (line = read_line()) != null ) {
			if( line.length() == 0 )
			   continue;
			switch( line.charAt(0) ) {
			case 'T':
				// Text from '#' on is not part of the name; without '#', the rest of the line is
				// the name.
				int j = line.indexOf( "#" );
				if( j == -1 )
					j = line.length();
				trk_name = line.substring( 1, j ).trim();
				// Clears the values so the next D line's offsets start from zero.
				for( j = 0; j < cval.length; j++ )
					cval[j] = 0;
				total_dist = 0;
				total_ascent = 0;
				total_descent = 0;
				total_break_time = 0;
				max_speed = 0;
				current_loc = first_loc = last_loc = null;
				// num_tracks still counts this track even when handle_track_begin stops the scan.
				go = handle_track_begin( num_tracks, trk_name );
				num_tracks++;
				break;
			case 'P':
			case 'D':
				parse_line( line );
				// Example: with prec_loc 1000000, a raw lon of 13404954 becomes 13.404954, and a
				// time of 5000 s becomes 5000000 ms.
				utc_time = (long)cval[0] * prec_time;
				loc_lon = (double)cval[1] / prec_loc;
				loc_lat = (double)cval[2] / prec_loc;
				v_elevation = (double)cval[3] / prec_dist_low;
				ascent = (double)cval[6] / prec_dist_low;
				v_speed = (double)cval[4] / prec_dist_high;
				v_dist = (double)cval[5] / prec_dist_high;
				hrate = cval[7];
				power = cval[8];
				cadence = cval[9];
				temperature = cval[10];
				// A point at exactly the previous longitude, latitude and elevation counts as a
				// break once more than 10 s have passed. For example, two identical positions 30 s
				// apart add 30000 ms to total_break_time.
				if( current_loc != null && loc_lon == current_loc.getLongitude() && loc_lat == current_loc.getLatitude() && v_elevation == current_loc.getAltitude() ) {
					// we have a break
			   		long break_time = utc_time - current_loc.getTime();
					if( break_time > 10000 ) { // msecs
					   	num_breaks++;
					   	total_break_time += break_time;
					}
				}
				// Distance and ascent are stored as running totals, so the latest point's values
				// are the track totals.
				total_dist = v_dist;
				total_ascent = ascent;
				current_loc = new Location( "trk" );
				current_loc.setTime( utc_time );
				current_loc.setLatitude( loc_lat );
				current_loc.setLongitude( loc_lon );
				current_loc.setAltitude( v_elevation );
				current_loc.setAccuracy( 5 ); // whatever
				current_loc.setSpeed( (float)v_speed );

				if( first_loc == null )
					first_loc = current_loc;
				if( v_speed > max_speed )
					max_speed = v_speed;
				if( hrate > max_hrate )
					max_hrate = hrate;
				sum_hrate += (float)hrate;
				if( power > max_power )
					max_power = power;
				sum_power += (float)power;
				if( cadence > max_cadence )
					max_cadence = cadence;
				sum_cadence += (float)cadence;
				// The num_points == 0 test lets the first point of the whole read set the maximum,
				// regardless of the field's starting 0.
				if( temperature > max_temperature || num_points == 0 )
					max_temperature = temperature;
				// -100 acts as an "unset" marker, set by the constructor.
				if( temperature < min_temperature || min_temperature == -100 )
					min_temperature = temperature;
				last_loc = current_loc;
				// pt_counter is num_points before the increment, so it starts at 0; a false return
				// ends the loop after this point has been counted.
				go = handle_trackpoint( num_points, last_loc, v_dist, v_speed, ascent, hrate, power, cadence, temperature );
				num_points++;
				break;
			case 'L':
				// The hook gets the lap index before it is incremented.
				handle_lap( num_laps++ );
				break;
			case 'B':
				// B lines take parse_line's adding branch, so utc_time becomes the previous
				// point's time plus the B value, in ms.
				parse_line( line );
				utc_time = (long)cval[0] * prec_time;
				handle_break( num_breaks, utc_time );
				// B lines add to num_breaks, on top of the breaks detected from repeated
				// positions.
				num_breaks++;
				break;
			case 'I':
				info_line = line.substring(1).trim();
				break;
			case 'X':
				// Fields must be separated by single spaces; a double space yields an empty field,
				// and parseInt then throws NumberFormatException.
				String s[] = line.substring( 1 ).trim().split( " " );
				if( s.length > 0 )
					prec_loc = Integer.parseInt( s[0] );
				if( s.length > 1 )
					prec_dist_high = Integer.parseInt( s[1] );
				if( s.length > 2 )
					prec_dist_low = Integer.parseInt( s[2] );
				break;
			case '!':
				description = line.substring( 1 ).trim();
				break;				
			}
		}
		handle_track_end();
		close_reader();
	}
    
	public boolean copyToFile( File dst_file, String labels, String description, String info ) { // overwrites (unique) existing label line, description and info line
		open_reader();
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter( new FileWriter( dst_file ) );
		} catch( IOException e ) {
			e.printStackTrace();
		}
		if( writer == null ) {
			return false;
		}
		String line = read_line(); // copy track type line
		if( line == null )
			return false;
		boolean ok = true;
		try {
			writer.write( line );
			writer.newLine();
			if( labels != null ) {
				line = "@" + labels;
				writer.write( line );
				writer.newLine();
			}
			if( description != null ) {
				line = "!" + description;
				writer.write( line );
				writer.newLine();
			}
			if( info != null ) {
				line = "I" + info;
				writer.write( line );
				writer.newLine();
			}
		} catch( IOException ex ) {
			ok = false;
		}
		while( (line = read_line()) != null ) {
			if( info != null && line.length() > 0 && line.charAt(0) == 'I' )
				continue;
			if( labels != null && line.length() > 0 && line.charAt(0) == '@' )
				continue;
			if( description != null && line.length() > 0 && line.charAt(0) == '!' )
				continue;
			try {
			    writer.write( line );
			    writer.newLine();
			} catch( IOException ex ) {
				ok = false;
			}
		}
		try {
			writer.close();
		} catch( IOException ex ) {
			ok = false;
		}
    	close_reader();
    	return ok && !read_error;
	}

	// we use an "app guided callback mechanism"
	//
	public boolean handle_track_begin( int trk_counter, String trk_type ) {
		// Hooks do nothing by default; a subclass overrides them to receive what read() decodes.
		// Returning false here stops read() right after the T line.
		return true;
	}
	/**
	 * Gets the new Location plus the running distance and ascent totals.
	 */
	public boolean handle_trackpoint( int pt_counter, Location loc, double total_distance, double speed, double ascent, int heart_rate, int power, int cadence, int temperature ) {
		return true; // true = proceed, false = break
	}
	public void handle_lap( int counter ) {
	}
	public void handle_break( int counter, long time ) {
	}
	public void handle_track_end() {
	}
	/**
	 * Receives the file name and exception text from open, close and read failures.
	 */
	public void file_error( String filename, String text ) {
	}
	
}
