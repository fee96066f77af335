/*
 * Writes a GPX 1.1 track file through one buffered writer, and rewrites a finished file to insert
 * a <desc> block. Callers are expected to use begin_track (which also writes the XML header and
 * opens <trk>), then per lap begin_lap, add_point repeatedly and finish_lap, and finally
 * finish_track, which closes the writer. begin_track stores a start time that add_point, via the
 * numPoints counter, gives to the first point. Each writing method returns at once when no writer
 * is open, and I/O errors are printed, not thrown. add_description copies the file to a temporary
 * file with the description inserted before the first <trkseg>, then puts that copy in place of
 * the original.
 */
package com.cyratia.gpx;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Holds one output file's writer plus the start time and point count that link begin_track to the
 * first add_point; the description methods use only df and their own file arguments.
 */
public class GpxWriter {
    File gpx_file;
    /**
     * Shared UTC formatter for <time> elements and the start and end fields of the description;
     * SimpleDateFormat keeps mutable state, so one instance must not be used from several threads
     * at once.
     */
    SimpleDateFormat df;
    BufferedWriter file_writer;
    /**
     * Track start in milliseconds since the epoch; 0 means unknown, in which case add_point keeps
     * each point's own time.
     */
    long startTime;
    /**
     * Count of points written by add_point; only its zero value is tested, to mark the first
     * point.
     */
    int numPoints;
    String creator;

    /**
     * Locale.US makes %f print a decimal point rather than a locale's comma, as GPX numbers need.
     */
    private String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    private void log(String text) {
        Log.v("sTracksLog", text);
    }

    /**
     * Leaves file_writer null, so the write methods of this instance write nothing; only
     * add_description and the copy methods, which take their own files, can be used.
     */
    public GpxWriter() {
        gpx_file = null;
        file_writer = null;
        creator = "sTracks with barometer";
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(new SimpleTimeZone(0, "UTC")); // use 'Z' in file for UTC time
        startTime = 0;
        numPoints = 0;
    }
    /**
     * If the FileWriter cannot be opened the exception is only printed and file_writer stays null,
     * so later writes are skipped.
     */
    public GpxWriter(File gpx_file) {
        this.gpx_file = gpx_file;
        creator = "sTracks with barometer";
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(new SimpleTimeZone(0, "UTC")); // use 'Z' in file for UTC time
        startTime = 0;
        numPoints = 0;
        try {
            // FileWriter replaces any existing content of this file.
            file_writer = new BufferedWriter(new FileWriter(gpx_file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void write_header() {
        if (file_writer == null) return;
        try {
            file_writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
            file_writer.newLine();
            file_writer.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" ");
            file_writer.write("creator =\"" + creator + "\" ");
            file_writer.write("version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\" >");
            file_writer.newLine();
            // Flushing after each element leaves everything written so far on disk, even if
            // finish_track is never reached.
            file_writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void add_waypoint(double lon, double lat, double ele, long time_ms, String name) {
        if (file_writer == null) return;
        Date date_time = new Date(time_ms);
        String desc = df.format(date_time);
        try {
            // %9.6f pads to at least nine characters with six decimals, so latitude 7.5 becomes "
            // 7.500000"; latitude is written first although the method takes lon first.
            file_writer.write(format("<wpt lat=\"%9.6f\" lon=\"%9.6f\">", lat, lon));
            file_writer.newLine();
            file_writer.write(format("<ele>%.2f</ele>", ele));
            file_writer.newLine();
            file_writer.write("<time>" + desc + "</time>");
            file_writer.newLine();
            file_writer.write("<name>" + name + "</name>");
            file_writer.newLine();
            file_writer.write("</wpt>");
            file_writer.newLine();
            file_writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void begin_track(String note) {
        if (file_writer == null) return;
        // A note that does not begin with "20" or is shorter than 16 characters cannot hold a
        // "YYYY-MM-DD HH:MM" prefix, so the track start falls back to the current time.
        if (!note.startsWith("20") || note.length() < 16) {
            startTime = (new Date()).getTime();
        } else {
            // convert note (start time "YYYY-MM-DD HH:MM" in local time) to milliseconds since the epoch
            String startTime1 = note.substring(0, 10) + "T" + note.substring(11, 13) + ":" + note.substring(14, 16) + "Z";
            // The 'Z' is only a literal here; with the default time zone set, "YYYY-MM-DDTHH:MMZ"
            // is read as local time and gives the epoch milliseconds of that local minute.
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df1.setTimeZone(TimeZone.getDefault());
            // With a ParsePosition, parse returns null instead of throwing on a mismatch, and
            // startTime then keeps its previous value (0 on a fresh instance).
            Date t = df1.parse(startTime1, new ParsePosition(0));
            if (t != null) {
                startTime = t.getTime();
            }
        }
        // The header is written here, so callers do not call write_header themselves before a
        // track.
        write_header();
        try {
            file_writer.newLine();
            // The full note, including any text after the date, becomes the track name.
            file_writer.write("<trk><name>" + note + "</name>");
            file_writer.newLine();
            file_writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void begin_lap() {
        if (file_writer == null) return;
        try {
            file_writer.write("<trkseg>");
            file_writer.newLine();
            file_writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void add_point(long time_ms, double lon, double lat, double ele, double speed, int heartrate, int power) {
        if (file_writer == null) return;
        long time = time_ms;
        // Only the first point can be moved, and only back to an earlier known start: with
        // startTime 1000 and a first point at 5000 ms it is written at 1000, while a start of 0 or
        // one after the point leaves it unchanged.
        if (numPoints == 0 && startTime > 0 && startTime < time_ms) {
            // first point gets the start time of the track
            time = startTime;
        }
        // Counted even when the time is not replaced, so no later point ever takes startTime.
        ++numPoints;
        Date date_time = new Date(time);
        try {
            // These lines end with "\n" directly, while the other elements use newLine(), which
            // writes the platform line separator.
            file_writer.write(format("<trkpt lat=\"%9.6f\" lon=\"%9.6f\">\n", lat, lon));
            file_writer.write(format("  <ele>%.2f</ele>\n", ele));
            // "time": time of measurement as ISO 8601 UTC time
            String time_stamp = df.format(date_time);
            file_writer.write(format("  <time>%s</time>\n", time_stamp));
            file_writer.write(format("  <speed>%.2f</speed>\n", speed));
            // The <hrate> and <power> elements appear only for positive values, whereas the
            // extensions below always carry both, zero included.
            if (heartrate > 0)
                file_writer.write(format("  <hrate>%d</hrate>\n", heartrate));
            if (power > 0)
                file_writer.write(format("  <power>%d</power>\n", power));
            file_writer.write(  "  <extensions>\n");
            file_writer.write(format("    <heartrate>%d</heartrate>\n", heartrate));
            file_writer.write(format("    <power>%d</power>\n", power));
            file_writer.write(  "  </extensions>\n");
            file_writer.write("</trkpt>\n");
            // Leaves a blank line between points.
            file_writer.newLine();
            file_writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * No flush here; the closing tag reaches the file with the next flush or on close.
     */
    public void finish_lap() {
        if (file_writer == null) return;
        try {
            file_writer.write("</trkseg>");
            file_writer.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void finish_track() {
        if (file_writer == null) return;
        try {
            file_writer.write("</trk>");
            file_writer.newLine();
            file_writer.write("</gpx>");
            file_writer.newLine();
            // Closing flushes the rest; file_writer stays non-null, so writes after this reach a
            // closed writer and their IOException is only printed.
            file_writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void add_description(File gpxFile, int points, int laps, long startTime, long stopTime, long duration_ms, long travelTime_ms, int dist, int ascent, double avgspeed, double maxspeed) {
        if (!gpxFile.exists()) return;
        // The copy goes to "t.gpx" beside the input, overwriting any file of that name.
        File tempFile = new File(gpxFile.getParent(), "t.gpx");

        copy_add_description(gpxFile, tempFile, points, laps, startTime, stopTime, duration_ms, travelTime_ms, dist, ascent, avgspeed, maxspeed);
        // copy_add_description deletes the temporary file on an I/O error, so its absence leaves
        // the original untouched.
        if (!tempFile.exists()) return;
        // Deleting first lets the rename take the original's name.
        gpxFile.delete();
        tempFile.renameTo(gpxFile);
    }
    public void add_description(File gpxFile, String gpxDescription) {
        if (!gpxFile.exists()) return;
        File tempFile = new File(gpxFile.getParent(), "t.gpx");

        copy_add_description(gpxFile, tempFile, gpxDescription);
        if (!tempFile.exists()) return;
        gpxFile.delete();
        tempFile.renameTo(gpxFile);
    }
    /**
     * Builds the description as "key=value;" lines in a fixed order and hands it to the string
     * overload.
     */
    public void copy_add_description(File gpxInput, File tempOutput, int points, int laps, long startTime, long stopTime, long duration_ms, long travelTime_ms, int dist, int ascent, double avgspeed, double maxspeed) {
        String gpxDesc = "";
        // version=3 tags the layout of the fields that follow.
        gpxDesc += format("version=%d;\n", 3);
        // df.format receives a long here, which DateFormat accepts as milliseconds since the
        // epoch.
        gpxDesc += format("start=%s;\n", df.format(startTime));
        gpxDesc += format("end=%s;\n", df.format(stopTime));
        // Integer division truncates to whole seconds: duration 3,725,400 ms and travel 3,000,000
        // ms give time=3725 and breaks=725.
        gpxDesc += format("time=%d;\n", duration_ms/1000);
        // breaks is the total time minus the travel time.
        gpxDesc += format("breaks=%d;\n", (duration_ms - travelTime_ms)/1000);
        gpxDesc += format("dist=%d;\n", dist);
        gpxDesc += format("ascent=%d;\n", ascent);
        // One decimal with Locale.US, so avgspeed 5.26 gives "avgspeed=5.3;".
        gpxDesc += format("avgspeed=%.1f;\n", avgspeed);
        gpxDesc += format("maxspeed=%.1f;\n", maxspeed);
        gpxDesc += format("points=%d;\n", points);
        gpxDesc += format("laps=%d;\n", laps);
        copy_add_description(gpxInput, tempOutput, gpxDesc);
    }

    /**
     * Only the first read of up to 2048 bytes is searched, so the description is inserted only
     * when "<trkseg>" lies in that block; all later bytes are copied unchanged.
     */
    public void copy_add_description(File inputFile, File tempFile, String gpxDesc) {
        log("copy_add_description");
        FileInputStream in;
        FileOutputStream out;
        byte[] buffer = new byte[2048];
        int read=0;
        String desc = "<desc>\n" + gpxDesc + "</desc>\n\n";
        log(desc);
        // first, find position where we insert description into gpx
        int pos = -1;
        int pos_desc = -1, pos_name = -1, pos_desc_end = -1;
        try {
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(tempFile);
            read = in.read(buffer);
            // Math.max keeps the length at 0 when read returns -1; the bytes are decoded with the
            // default charset and re-encoded the same way below.
            String str = new String(buffer, 0, Math.max(read, 0));
            pos = str.indexOf("<trkseg>");  // could also check for <?xml ...?><gpx ...><trk>
            // With an empty input read is -1 here and nothing is written.
            if (pos == -1) {
                // this is not a gpx file, simply copy the whole file to output file
                out.write(buffer, 0, Math.max(read, 0));
            } else {
                // we have a gpx file
                // try to find an existing "<desc>...</desc>" inside the track
                int pos_trk = str.lastIndexOf("<trk>", pos);
                if (pos_trk != -1) {
                    // A <desc> counts as the track's own only if it lies between <trk> and the
                    // first <trkseg>; one after <trkseg> is left alone.
                    pos_desc = str.indexOf("<desc>", pos_trk);
                    if (pos_desc > pos) pos_desc = -1;
                    if (pos_desc != -1) {
                        // If "</desc>" is not in the block, pos_desc_end stays -1 and the else
                        // branch adds a new <desc> while the old one remains.
                        pos_desc_end = str.indexOf("</desc>", pos_desc);
                        // The cut starts right after the preceding "</name>" (7 characters), so
                        // whitespace between the name and the old <desc> is dropped too.
                        pos_name = str.lastIndexOf("</name>", pos_desc);
                        if (pos_name != -1)
                            pos_desc = pos_name + 7;
                    }
                }
                if (pos_desc != -1 && pos_desc_end != -1) {
                    // insert into existing track, replacing existing desc by our new desc
                    // <trk><name>...</name><desc>...</desc><trkseg> -> <trk><name>...</name><desc>gpx-desc</desc><trkseg>
                    byte[] output_buffer = str.substring(0, pos_desc).getBytes();
                    out.write(output_buffer);
                    output_buffer = str.substring(pos_desc_end+7, pos).getBytes();
                    out.write(output_buffer);
                } else {
                    // <trk>...<trkseg> -> <trk>...<desc>gpx-desc</desc><trkseg>
                    byte[] output_buffer = str.substring(0, pos).getBytes();
                    out.write(output_buffer);
                }
                out.write(desc.getBytes());
                byte[] output_buffer = str.substring(pos).getBytes();
                out.write(output_buffer);
            } ;
            // Copies the rest of the input after the first block unchanged.
            while ((read = in.read(buffer))!=-1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            log("Exception: " + e.toString());
            // Removing the partial copy tells add_description not to replace the original.
            tempFile.delete();
        }
    }

};
