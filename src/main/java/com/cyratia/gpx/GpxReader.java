/*
 * Parses a GPX file with SAX, turning each trkpt element into a Location and passing it to
 * point_handler with the latest heart rate and power values. track_handler runs at the end of each
 * trk element. startElement opens a point from its lat and lon attributes, characters collects
 * text into content, and endElement stores that text in the open point or other fields and then
 * clears content. Per-track counts, the first and last point and the summed distance feed
 * compute_description's key=value summary. get_description and get_start_time run the same parse
 * but end it after the first point by throwing TerminationException.
 */
package com.cyratia.gpx;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads GPX files with a SAX parser.
 * Overrides several methods of DefaultHandler.
 *
 */
public class GpxReader extends DefaultHandler
{
	private Locator locator;
	/**
	 * Point being built between the opening and closing trkpt tags; it is null until the first
	 * point of a track opens.
	 */
	private Location current_loc;
	private Location last_loc;
	private Location first_loc;
	/**
	 * These are not cleared between points, so a point without hrate or power tags reports the
	 * previous point's values.
	 */
	private int current_hrate;
	private int current_power;
	private String trk_name;
	private int trk_num;
	private int seg_num;
	/**
	 * Counts for the current trk element, reset by startElement at each new track; total_dist sums
	 * distanceTo between consecutive points, in meters.
	 */
	private int num_points;
	private double total_dist;
	/**
	 * When true, endElement ends the parse after the first point, which is still passed to
	 * point_handler.
	 */
	private boolean first_point_stop = false;
	
	private static final String TAG_TRACK      = "trk";
	private static final String TAG_TRACK_SEGMENT = "trkseg";
	private static final String TAG_TRACK_POINT = "trkpt";
	private static final String TAG_ALTITUDE = "ele";
	private static final String TAG_TIME     = "time";
	private static final String TAG_NAME     = "name";
	private static final String TAG_DESCRIPTION = "desc";
	private static final String TAG_SPEED = "speed";
	private static final String TAG_HRATE = "hrate";
	private static final String TAG_POWER = "power";




	private static final String ATT_LAT = "lat";
	private static final String ATT_LON = "lon";

	File gpx_file;
	/**
	 * Holds the text gathered since the last closing tag, including indentation between tags, so
	 * numeric values are trimmed before parsing.
	 */
	private String content;
	private String description;
	
	private SimpleDateFormat xml_date_format;
	private SimpleDateFormat xml_date_format2;
	
	
	// format with US locale
	private String format(String s, Object... objs)
	{
		// Locale.US keeps '.' as the decimal separator in the description whatever the device
		// locale.
		return String.format(Locale.US,s,objs);
	}
	
	// construct from gpx file
	public GpxReader(File file)
	{
		gpx_file = file;
		content = "";
		description = "";
		xml_date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		xml_date_format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// The 'Z' in the file stands for UTC.
		xml_date_format.setTimeZone(TimeZone.getTimeZone("UTC"));
		xml_date_format2.setTimeZone(TimeZone.getTimeZone("UTC"));

		
		current_loc = null;
		last_loc = null;
		num_points = 0;
	}
	
	public int number_of_points()
	{
		return num_points;
	}
	
	/**
	 * Counts lines by reading the file to its end; after an IOException the count reached so far
	 * is returned.
	 */
	public int number_of_lines()
	{
		int n = 0;
		
		try 
		{
			BufferedReader reader = new BufferedReader(new FileReader(gpx_file));
			
			while (reader.readLine() != null)
				n++;
		}
		catch (IOException e) 
		{
		}
		
		return n;
	}

	// read points of gpx file
	public void read() 
	{
		write_log("gpx_read: " + gpx_file.toString());
		
		first_point_stop = false;
				
		try 
		{
			FileInputStream inputStream = new FileInputStream(gpx_file);
			SAXParserFactory factory = SAXParserFactory.newInstance();		
			factory.setNamespaceAware(true); // the handlers compare local names
			SAXParser parser = factory.newSAXParser();
			parser.parse(inputStream, this);
			
		} 
		catch (Exception e)
		{
			write_log("gpx_read: " + e.toString());
		}
		
		// finish last track
		if (num_points > 0)
		{
			// This covers a parse that ended before any closing trk tag, such as one stopped by
			// point_handler, so track_handler still runs once for the points seen.
			if (trk_num == 0)
			{
				trk_num += 1;
				track_handler();
			}
		}
		
		write_log("gpx_read: description = " + description);
		
		// A desc element read from the file takes priority; the computed summary is used only when
		// none was read.
		if (description.equals(""))
			compute_description();
		
	}

	// create gpx description
	public void compute_description()
	{
		long start_time_l = 0;
		long end_time_l = 0;
		
		// With no points, both times stay 0, so the duration is zero and start and end both format
		// time 0.
		if (num_points > 0)
		{
			start_time_l = first_loc.getTime();
			end_time_l = last_loc.getTime();
		}
	
		long duration_ms = end_time_l - start_time_l;
		
		description = "";

		String start_time_s = xml_date_format.format(new Date(start_time_l));
		String end_time_s = xml_date_format.format(new Date(end_time_l));
				
		description += format("version=%d;\n",3);
		description += format("start=%s;\n",start_time_s);
		description += format("end=%s;\n",end_time_s);
		// Duration is given in whole seconds: points 90500 ms apart give time=90.
		description += format("time=%d;\n",duration_ms/1000);
		description += format("dist=%d;\n",(int)total_dist);
		// breaks, ascent and both speeds are written as fixed zeros; laps counts the trkseg
		// elements of the last track read.
		description += format("breaks=%d;\n",0);
		description += format("ascent=%d;\n",0);
		description += format("avgspeed=%.1f;\n",0.0);
		description += format("maxspeed=%.1f;\n",0.0);
		description += format("points=%d;\n",num_points);
		description += format("laps=%d;\n",seg_num);
		
		write_log("gpx_read: compute description = " + description);
	}
	
	// only extract description
	public String get_description()
	{
		write_log("gpx_get_description: " + gpx_file.toString());
		
		// The parse stops after the first point, so only a desc element closed before the first
		// point ends is seen. Otherwise the value from an earlier parse is returned, which is
		// empty for a new reader.
		first_point_stop = true;
		
				
		try 
		{			
			FileInputStream inputStream = new FileInputStream(gpx_file);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			
			factory.setNamespaceAware(true); // the handlers compare local names
			SAXParser parser = factory.newSAXParser();

			parser.parse(inputStream, this);
		} 
		catch (Exception e)
		{
			write_log("Exception " + e.toString());
		}
		
		return description;
	}
	
	public long get_start_time()
	{
		long time = 0;
		
		write_log("gpx_start_time: " + gpx_file.toString());
		
		first_point_stop = true;
		
				
		try 
		{			
			FileInputStream inputStream = new FileInputStream(gpx_file);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			
			factory.setNamespaceAware(true); // the handlers compare local names
			SAXParser parser = factory.newSAXParser();
			
			parser.parse(inputStream, this);
			
		} 
		catch (Exception e)
		{
			write_log("gpx_start_time: " + e.toString());
		}
		
		if (first_loc != null)
			time = first_loc.getTime();
		
		return time;
	}
	
	public String generic_track_name()
	{
		// Formats in the device's default time zone, while file times are read as UTC; each call
		// parses the file up to its first point, as generic_file_name does too.
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
		long start_time_l = get_start_time();
		String name = date_format.format(new Date(start_time_l));
		
		return name;
	}
	
	public String generic_file_name()
	{
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss.'gpx'");
		long time_l = get_start_time();
		String file_name = date_format.format(new Date(time_l));
		return file_name;
	}


	// external entities are not loaded
	@Override
	public InputSource resolveEntity(String public_id, String system_id)
	{
		// Each external entity reference expands to empty text.
		return new InputSource(new StringReader(""));
	}

	// get character data between opening and closing tag
	@Override
	public void characters(char[] chars, int start, int length)
			throws SAXException 
	{
		// SAX may deliver one element's text in several calls, so pieces are appended rather than
		// assigned.
		String s = new String(chars, start, length);
		content += s;
	}
	
	@Override
	public void setDocumentLocator(Locator locator) 
	{
		this.locator = locator;

	}
	
	private String createErrorMessage(String msg)
	{
		
		return new StringBuffer().append("Parsing error at line: ")
				.append(locator.getLineNumber()).append(" column: ")
				.append(locator.getColumnNumber()).append(". ").append(msg)
				.toString();
	}
	
	/**
	 * Thrown from endElement to abort parsing; the catch in read, get_description or
	 * get_start_time logs it through toString.
	 */
	private class TerminationException extends SAXException
	{
		TerminationException()
		{
		}

		@Override
		public String toString() 
		{
			return "GPX Termination Exception";
		}
	}
	
	// analyse opening tag
	@Override
	public void startElement(String uri, String local_name, String q_name, Attributes attributes) throws SAXException
	{
		// A new trk starts fresh counts, so num_points, seg_num, total_dist and the first and last
		// point describe only this track.
		if (local_name.equals(TAG_TRACK))
		{
			total_dist = 0;
			seg_num = 0;
			num_points = 0;
			current_loc = null;
			first_loc = null;
			last_loc = null;
		}
		
		else if (local_name.equals(TAG_TRACK_POINT))
		{
			String lat_s = attributes.getValue(ATT_LAT);
			String lon_s = attributes.getValue(ATT_LON);
			
			double lat_d = Double.parseDouble(lat_s);
			double lon_d = Double.parseDouble(lon_s);
					
			current_loc = new Location("gpx");
			
			current_loc.setLongitude(lon_d);
			current_loc.setLatitude(lat_d);
			
			// Altitude stays -9999 when the point has no ele element.
			current_loc.setAltitude(-9999);
		}
		
		else if (local_name.equals(TAG_TRACK_SEGMENT))
		{
			seg_num += 1;			
		}
	}

	// analyse closing tag
	@Override
	public void endElement(String uri, String local_name, String q_name)
			throws SAXException 
	{
		if (local_name.equals(TAG_TRACK_POINT)) 
		{
			num_points += 1;
			
			// first_loc is set at the first point of each track; the distance is added from the
			// previous point of the same track.
			if (first_loc == null)
				first_loc = current_loc;
			
			if (last_loc != null)
			{
				double d = current_loc.distanceTo(last_loc);
				total_dist += d;
			}
			
			// The locator gives the position of the closing tag; a false return stops the parse.
			boolean cont = point_handler(locator.getLineNumber(),current_loc,current_hrate,current_power);
	
	    	last_loc = current_loc;
	    	
	    	if (first_point_stop)
	    		cont = false;
	    	
	    	if (!cont)
	    		throw new TerminationException();
		}
		else if (local_name.equals(TAG_ALTITUDE))
		{
			double altitude = 0.0;
			
			try
			{
				altitude = Double.parseDouble(content.trim());
			} 
			catch (NumberFormatException e) 
			{
				
			}
			
			// An ele value that does not parse gives altitude 0, not the -9999 default; speed
			// behaves the same way below.
			current_loc.setAltitude(altitude);
		}
		else if (local_name.equals(TAG_SPEED))
		{
			float speed = 0.0F;
			
			try
			{
				speed = Float.parseFloat(content.trim());
			} 
			catch (NumberFormatException e) 
			{
				
			}
			
			current_loc.setSpeed(speed);
		}
		else if (local_name.equals(TAG_HRATE))
		{
			current_hrate = 0;
			
			try
			{
				current_hrate = Integer.parseInt(content.trim());
			} 
			catch (NumberFormatException e) 
			{}
		}
		else if (local_name.equals(TAG_POWER))
		{
			current_power = 0;
			
			try
			{
				current_power = Integer.parseInt(content.trim());
			} 
			catch (NumberFormatException e) 
			{}
		}
		else if (local_name.equals(TAG_TIME))
		{
			// Skipped while no point has been opened in the current track, such as a time element
			// before the first track.
			if (current_loc != null)
			{
				ParsePosition pos = new ParsePosition(0);

				String content_trimmed = content.toString().trim();

				// The whole-second form is tried first and the millisecond form second; a value
				// matching neither leaves the point's time unchanged.
				Date data = xml_date_format.parse(content_trimmed, pos);
				if (data == null)
					data = xml_date_format2.parse(content_trimmed, pos);
				if (data == null)
				{
					write_log("endTime parsing error:" + content_trimmed);
				}
				else
				{
					long t_ms = data.getTime();
					current_loc.setTime(t_ms);
				}
			}

		}
		else if (local_name.equals(TAG_NAME))
		{
			// Any element named name overwrites trk_name, so the last one closed wins.
			trk_name = content.toString().trim();
		}
		else if (local_name.equals(TAG_DESCRIPTION))
		{
			// Kept untrimmed, together with any whitespace that content gathered before the text.
			description = content;
		}
		else if (local_name.equals(TAG_TRACK_SEGMENT))
		{
			// nothing to do at end of segment
		}

		else if (local_name.equals(TAG_TRACK))
		{
			// read() checks this count to avoid calling track_handler again for a track already
			// finished.
			trk_num += 1;
			track_handler();
		}
		
		
		// reset content at close of tag
		content = "";
	}
	
	// interface for GPX read out
	
	public boolean point_handler(@SuppressWarnings("unused") int line, @SuppressWarnings("unused") Location loc, @SuppressWarnings("unused") int hrate, @SuppressWarnings("unused") int power)
	{
		// The default keeps parsing; a subclass returns false to stop after the given point.
		return true;
	}
	
	public void track_handler()
	{
		
	}
	
	public void write_log(@SuppressWarnings("unused") String msg)
	{
		// overload to write log message!
	}
	
}
