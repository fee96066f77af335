/*
 * Reads a plain-text track file whose first line is a track name and whose second is a
 * recording-mode line. The remaining lines are space-separated point records or lines starting
 * with '#'. read() passes over the file twice. The first pass counts the points that will be
 * delivered and collects '#calibration' entries, and handle_track_begin then receives the name,
 * count and mode. The second pass dispatches '#lap', '#stop' and '#start' lines and hands each
 * data line to parse_line, which builds a Location and calls handle_track_point; handle_track_end
 * comes last.
 */
package com.cyratia.gpx;

import android.location.Location;
import android.location.LocationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class GpsReader
{
	/**
	 * Number of points counted by the first pass of read(); it is reported to handle_track_begin
	 * and by getTrackLength.
	 */
	int point_num;
	/**
	 * Index of the next point parse_line delivers; calibration positions in cal_points use the
	 * same numbering.
	 */
	int pt_count;
	/**
	 * 0 when the second file line is exactly gps:disabled, 1 otherwise.
	 */
	int recording_mode;
	String trk_name;
	String gps_line;
	File gps_file;
    /**
     * Point index at which each '#calibration' line appeared, paired by position with its value in
     * cal_values. Entries fill in file order, cal_count tells how many are valid, and the first
     * pass stops reading once all 256 are used.
     */
    int[] cal_points = new int[256];
    float[] cal_values = new float[256];
    int cal_count = 0;

	public GpsReader(File file) 
	{
		point_num = 0;
		pt_count = 0;
		recording_mode = 0;
		trk_name = "";
		gps_line = "";
		gps_file = file;
	}
	
	public String getTrackName()
	{
		return trk_name;
	}
	
	public int getTrackLength()
	{
		return point_num;
	}
	
	
	/**
	 * Fields in order are time, longitude, latitude, altitude, accuracy, b, gb, gs, bearing,
	 * speed, dist, fix, sat, thk_altitude and saved_altitude, separated by single spaces. The
	 * first twelve must each be followed by a space, or the line yields no point; the last three
	 * may end the line.
	 */
	void parse_line(String line)
	{
		// parse data line in gps file
		// CAUTION: check if data format changed here!
		// fields that could not be parsed keep their default values
		
		long time = 0;
		double lon = 0.0;
		double lat = 0.0;
		double alt = 0.0;
		float acc = 0;
		double b = 0.0;
		double gb = 0.0;
		double gs = 0.0;
		float bearing = 0.0F;
		float speed = 0;
		float dist = 0;
		int fix = 0;
		int sat = 0;
		float thk_altitude = 0;
		float saved_altitude = 0;
		
		try
		{
			int i1, i2;
			
			i1 = line.indexOf(" ",0);
			if (i1 == -1) return;
			time = Long.parseLong(line.substring(0, i1));
			
			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) return;
			lon = Double.parseDouble(line.substring(i1+1, i2));
			i1 = i2;
			
			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) return;
			lat = Double.parseDouble(line.substring(i1+1, i2));
			i1 = i2;
			
			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) return;
			alt = Double.parseDouble(line.substring(i1+1, i2));
			i1 = i2;
			
			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) return;
			acc = Float.parseFloat(line.substring(i1+1, i2));
			i1 = i2;
			
			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) return;
			b = Double.parseDouble(line.substring(i1+1, i2));
			i1 = i2;
			
			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) return;
			gb = Double.parseDouble(line.substring(i1+1, i2));
			i1 = i2;
			
			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) return;
			gs = Double.parseDouble(line.substring(i1+1, i2));

            // Calibration adds a linear ramp to gs that grows from 0 at the previous calibration
            // point (or point 0) to the next point's value. With entries at point 100 (value 5.0)
            // and 300 (value 2.0), point 50 gains 50*5.0/100 = 2.5 and point 200 gains
            // (200-100)*2.0/200 = 1.0. Points from 300 on are left as read.
            if (cal_count > 0 && gs != -9999.0)
            {
                // adjust value according to calibration points
                int i;
                // The loop stops at the first calibration point beyond pt_count, leaving
                // cal_points[i-1] <= pt_count < cal_points[i], so the divisor below is always
                // positive; i equals cal_count when no such point exists.
                for (i = 0; i < cal_count && pt_count >= cal_points[i]; i++)
                {
                    ;
                }
                if (i < cal_count)
                {
                    int sum_end;
                    int sum_beg;

                    if (i > 0)
                        sum_beg = cal_points[i-1];
                    else
                        sum_beg = 0;
                    sum_end = cal_points[i];
                    float f = cal_values[i] / (sum_end - sum_beg);
                    gs += ((pt_count - sum_beg) * f);
                }
            }

            // value -9999 marks a missing value, use the gps altitude instead
            if (gs == -9999.0)
                gs = alt;

			i1 = i2;
			
			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) return;
			bearing = Float.parseFloat(line.substring(i1+1, i2));
			i1 = i2;

			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) return;
			speed = Float.parseFloat(line.substring(i1+1, i2));
			i1 = i2;
			
			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) return;
			dist = Float.parseFloat(line.substring(i1+1, i2));
			i1 = i2;
			
			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) return;
			fix = Integer.parseInt(line.substring(i1+1, i2));
			i1 = i2;
			
			i2 = line.indexOf(" ",i1+1);
			// sat may be the last field, so the end of the line is accepted in place of a space.
			if (i2 == -1) i2 = line.length();
			sat = Integer.parseInt(line.substring(i1+1, i2));
			// Counts above 2000 are reported as 0.
			if (sat > 2000) sat = 0;
			i1 = i2;
			
			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) i2 = line.length();
			// When the line ends after sat, i1 equals the length and substring(length+1, length)
			// throws. The catch then delivers the point with thk_altitude 0 and saved_altitude
			// -100.
			thk_altitude = Float.parseFloat(line.substring(i1+1, i2));
			
			i1 = i2;
			
			i2 = line.indexOf(" ",i1+1);
			if (i2 == -1) i2 = line.length();
			saved_altitude = Float.parseFloat(line.substring(i1+1, i2));
		} 
		catch (Exception e) 
		{
			// A parse failure keeps the fields read so far, sets saved_altitude to -100 and still
			// falls through to deliver the point.
			String s = e.toString();
			writeLog(s);
			saved_altitude = -100;
		}
			
		// A negative accuracy drops the line without advancing pt_count; emits_point applies the
		// same test, so both passes number points alike.
		if (acc < 0) return;

		Location loc1 = new Location(LocationManager.GPS_PROVIDER);
		
		loc1.setTime(time);			
		loc1.setLongitude(lon);
		loc1.setLatitude(lat);
		loc1.setAltitude(alt);
		loc1.setAccuracy(acc);
		loc1.setSpeed(speed);
		
		handle_track_point(pt_count,loc1,b,gb,gs,bearing,speed,dist,fix,sat,thk_altitude,saved_altitude);
		
		pt_count++;
	}
	

	// Tells whether parse_line would deliver a point for this data line: the fields from time to
	// fix must each be followed by a space, and the accuracy must not be negative.
	private static boolean emits_point(String line)
	{
		float acc = 0;
		int i1 = -1;
		try
		{
			for (int k = 0; k < 12; k++)
			{
				int i2 = line.indexOf(" ", i1 + 1);
				if (i2 == -1) return false;
				String s = line.substring(i1 + 1, i2);
				if (k == 0) Long.parseLong(s);
				else if (k == 4) acc = Float.parseFloat(s);
				else if (k == 11) Integer.parseInt(s);
				else Double.parseDouble(s);
				i1 = i2;
			}
		}
		catch (Exception e)
		{
			// parse_line still delivers the point with the fields read so far
		}
		return !(acc < 0);
	}

	//--------------------------------------------------------------------------
	// read track name from GPS file
	//--------------------------------------------------------------------------

	public String readTrackName()
	{
		// Returns null for an empty file, since readLine gives null at end of input; after an
		// IOException the empty name is returned.
		trk_name = "";

		try 
		{
			BufferedReader reader = new BufferedReader(new FileReader(gps_file));

			trk_name = reader.readLine();
			
			reader.close();
		} 
		catch (IOException e) 
		{
			String s = "exception: " + e.toString();
			writeLog(s);
		}
		
		return trk_name;
	}
	
	//--------------------------------------------------------------------------
	// read GPS file
	//--------------------------------------------------------------------------

	public void read()
	{

		writeLog("");
		writeLog("GpsReader");
		writeLog(gps_file.getPath());

        // Calibration entries are rebuilt on each call.
        cal_count = 0;
		try 
		{
			BufferedReader reader = new BufferedReader(new FileReader(gps_file));

			trk_name = reader.readLine();
			gps_line = reader.readLine();
			String line;
			
			point_num = 0;
			
			for (line = reader.readLine(); (line != null && cal_count < 256); line = reader.readLine())
			{
                // count points
                if (line.startsWith("#calibration"))
                {
                    String[] tokens = line.split(" ");
                    // Stores how many points were counted before this line, so the value applies
                    // up to that point index; token 1 must parse as a float.
                    cal_points[cal_count] = point_num;
                    cal_values[cal_count] = Float.parseFloat(tokens[1]);
                    cal_count++;
                }
                else if (!line.startsWith("#") && emits_point(line))
                    point_num++;
			}
			
			reader.close();
		} 
		catch (IOException e) 
		{
			String s = "exception: " + e.toString();
			writeLog(s);
		}
		
		writeLog("name = " + trk_name);
		writeLog("gps_line = " + gps_line);
		writeLog("");
		writeLog("CALIBRATIONS: " + cal_count);
		for (int i = 0; i < cal_count; i++)
			writeLog(String.format("point: %5d  value: %5.1f",cal_points[i],cal_values[i]));
		writeLog("");
		
		if (gps_line.equals("gps:disabled")) 
		{
			recording_mode = 0;
		}
		else
			recording_mode = 1;

		// This runs after the counting pass, so the handler knows the total before any point
		// arrives.
		handle_track_begin(trk_name,point_num,recording_mode);

		try 
		{
			FileReader file_reader = new FileReader(gps_file);
			BufferedReader reader = new BufferedReader(file_reader);
			String line;

			// skip track name and recording mode
			reader.readLine();
			reader.readLine();


			for (line = reader.readLine(); line != null; line = reader.readLine()) 
			{	
				if (line.length() > 0) 
				{					
					// Empty lines are skipped, and '#' lines other than #lap, #stop and #start are
					// ignored. #stop and #start carry a number after the keyword, which is parsed
					// as a long.
					if (line.charAt(0) == '#') 
					{
						if (line.startsWith("#lap"))
							handle_lap();
						if (line.startsWith("#stop"))
							handle_stop(Long.parseLong(line.replace("#stop","").trim()));
						if (line.startsWith("#start"))
							handle_start(Long.parseLong(line.replace("#start","").trim()));
						continue;
					}
					
					// parse GPS line
					parse_line(line);

				}
			}
			reader.close();
			file_reader.close();			
		} 
		catch (IOException e0) 
		{
			writeLog( e0.toString());
		}			
		
		handle_track_end();
	}
	

	// -----------------------------------------------------
	// handler functions (to be overridden)
	// -----------------------------------------------------
	
	public void handle_track_begin(String name, int num_points, int mode)
	{
		
	}
	
	public void handle_track_point
	(
			int pt_num, Location loc, 
			double b, double gb, double gs, float bearing, float speed, float dist,
			int fix, int sat, float thk_altitude, float saved_altitude
	)
	{
		
	}
	
	public void handle_track_end()
	{
		
	}
	
	public void handle_lap()
	{
		
	}
	
	public void handle_stop(long time)
	{
		
	}
	
	public void handle_start(long time)
	{
		
	}
	
	public void writeLog(@SuppressWarnings("unused") String msg)
	{
		// overload to write log message!
	}

}
