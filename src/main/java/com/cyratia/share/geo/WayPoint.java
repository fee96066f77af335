/*
 * Keeps a named waypoint, with its date and time strings and an Android Location, and saves or
 * loads it as one space-separated text line. write emits date, time, the name with spaces changed
 * to '~', then longitude, latitude and altitude. read splits that line back into the same six
 * fields.
 */
package com.cyratia.share.geo;

import android.location.Location;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Locale;

public class WayPoint
{
	String name;
	String date;
	String time;
	Location loc;
	
	public WayPoint()
	{
		// construct invalid WayPoint
		name = "";
		date = "";
		time = "";
		loc = new Location("waypoint");
	}

	public WayPoint(String name_, String date_, String time_, double longitude, double latitude, double altitude)
	{
		name = name_;
		date = date_;
		time = time_;

		loc = new Location("waypoint");
		loc.setLongitude(longitude);
		loc.setLatitude(latitude);
		loc.setAltitude(altitude);
	}

	public String getName()
	{
		return name;
	}
	
	public Location getLocation()
	{
		return loc;
	}

	public double getAltitude()
	{
		return loc.getAltitude();
	}
	
	public double getLongitude()
	{
		return loc.getLongitude();
	}

	public double getLatitude()
	{
		return loc.getLatitude();
	}
	
	public void read(File f)
	{
		try 
		{
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String[] val = reader.readLine().split(" ");
			// Any exception is swallowed, so fields set before the failing step keep their new
			// values and loc stays as it was.
			date = val[0];
			time = val[1];
			// Tildes become spaces again, undoing write, because a raw space would split the name
			// across fields.
			name = val[2].replaceAll("~", " ");
			double longitude = Float.parseFloat(val[3]);
			double latitude = Float.parseFloat(val[4]);
			double altitude = Float.parseFloat(val[5]);
			
			loc = new Location("waypoint");
			loc.setLongitude(longitude);
			loc.setLatitude(latitude);
			loc.setAltitude(altitude);
			
			reader.close();
		}
		catch (Exception e)
		{
		}
	}
	
	public boolean write(File f)
	{
		String name_ = name.replaceAll(" ", "~");
		double longitude = loc.getLongitude();
		double latitude = loc.getLatitude();
		double altitude = loc.getAltitude();
		// Locale.US keeps a dot as the decimal separator for parsing, e.g. longitude 8.5 is
		// written as 8.50000.
		String s = String.format(Locale.US, "%s %s %s %.5f %.5f %.1f", date, time, name_, longitude, latitude, altitude);

		try 
		{
			// The file is overwritten, not appended; errors are reported to the caller.
			BufferedWriter writer = new BufferedWriter(new FileWriter(f, false));
			writer.write(s);
			writer.newLine();
			writer.close();
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
}
