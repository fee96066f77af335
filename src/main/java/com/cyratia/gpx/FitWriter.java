/*
 * Writes a FIT activity or course file through the Garmin FIT SDK's FileEncoder, computing lap and
 * session summaries from the points it is given. Calls go in order: setCourseName if a course is
 * wanted, then for each track begin_track, any mix of add_point, add_break and add_lap, then
 * finish_track, and finally close. Each point feeds two Lap accumulators, current_lap for the
 * running lap and current_trk for the whole track, and is also written as a record message. Times
 * are whole seconds since the FIT epoch. Without an encoder the summaries are still computed, but
 * nothing is written.
 */
package com.cyratia.gpx;

import android.util.Log;

import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.CourseMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileCreatorMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapTrigger;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FitWriter
{
    /**
     * Running summary for either one lap or one whole track; its start fields come from its first
     * point.
     */
    private class Lap
    {
        long start_time;
        long end_time;
        long total_time;
        long elapsed_time;
        int num_points;
        float total_dist;
        float max_speed;
        float avg_speed;
        int total_ascent;
        int total_descent;
        int calories;
        float avg_hrate;
        float max_hrate;
        float avg_cadence;
        float max_cadence;
        float avg_power;
        float max_power;
        double start_lon, start_lat, end_lon, end_lat;
        /**
         * Seconds of breaks added through add_break, subtracted from elapsed time to give
         * total_time.
         */
        long total_breaks;
        /**
         * Cumulative distance and ascent at which this lap began; they stay zero for a track
         * accumulator.
         */
        float base_dist;
        int base_ascent;

        public void add_break(long secs)
        {
            total_breaks += secs;
        }

        public void add_stop_event()
        {
            EventMesg mesg = new EventMesg();
            mesg.setTimestamp(new DateTime(end_time));
            mesg.setEvent(Event.TIMER);
            mesg.setEventType(EventType.STOP_ALL);
            mesg.setEventGroup((short) 0);
        }

        public void add_start_event(long secs)
        {
            EventMesg mesg = new EventMesg();
            mesg.setTimestamp(new DateTime(end_time + secs));
            mesg.setEvent(Event.TIMER);
            mesg.setEventType(EventType.START);
            mesg.setEventGroup((short) 0);
        }

        public void add_point(long time, double lon, double lat, float alt, float dist, float speed, int ascent, int hrate, int power, int cadence, int temp)
        {
            if (this.num_points == 0)
            {
                this.start_time = time;
                this.start_lon = lon;
                this.start_lat = lat;
            }
            this.end_lon = lon;
            this.end_lat = lat;
            this.end_time = time;
            this.elapsed_time = time - this.start_time;
            this.total_time = this.elapsed_time - this.total_breaks;
            // dist and ascent are taken as running totals from the caller and stored relative to
            // the totals at which this lap or track began.
            this.total_dist = dist - this.base_dist;
            this.total_ascent = ascent - this.base_ascent;
            // Maxima start at 0, so only positive readings raise them.
            if (speed > this.max_speed) this.max_speed = speed;
            if (hrate > this.max_hrate) this.max_hrate = hrate;
            if (power > this.max_power) this.max_power = power;
            if (cadence > this.max_cadence) this.max_cadence = cadence;
            this.avg_speed = this.total_dist / (time - this.start_time);
            // Incremental mean over the num_points values before this one, e.g. an average of 100
            // over 2 points and a new 130 gives (200 + 130) / 3 = 110.
            this.avg_hrate = (this.num_points * this.avg_hrate + hrate) / (this.num_points + 1);
            this.avg_power = (this.num_points * this.avg_power + power) / (this.num_points + 1);
            this.avg_cadence = (this.num_points * this.avg_cadence + cadence) / (this.num_points + 1);
            this.num_points++;
        }

        /**
         * Builds the lap summary with message index lap_count, the number of laps written so far
         * across all tracks; coordinates go through deg2semi, and the casts truncate the averages.
         */
        LapMesg lap_message()
        {
            LapMesg mesg = new LapMesg();
            mesg.setMessageIndex(lap_count);
            mesg.setStartTime(new DateTime(this.start_time));
            mesg.setTimestamp(new DateTime(this.end_time));
            mesg.setStartPositionLat(deg2semi(this.start_lat));
            mesg.setStartPositionLong(deg2semi(this.start_lon));
            mesg.setEndPositionLat(deg2semi(this.end_lat));
            mesg.setEndPositionLong(deg2semi(this.end_lon));
            mesg.setTotalTimerTime((float) this.total_time);
            mesg.setTotalElapsedTime((float) this.elapsed_time);
            mesg.setTotalDistance(this.total_dist);
            mesg.setAvgSpeed(this.avg_speed);
            mesg.setMaxSpeed(this.max_speed);
            mesg.setAvgHeartRate((short)this.avg_hrate);
            mesg.setMaxHeartRate((short)this.max_hrate);
            mesg.setAvgCadence((short)this.avg_cadence);
            mesg.setMaxCadence((short)this.max_cadence);
            mesg.setAvgPower((int)this.avg_power);
            mesg.setMaxPower((int)this.max_power);
            mesg.setTotalAscent(this.total_ascent);
            mesg.setTotalDescent(this.total_descent);
            mesg.setTotalCalories(this.calories);
            mesg.setEvent(Event.LAP);
            mesg.setEventType(EventType.STOP);
            mesg.setLapTrigger(LapTrigger.SESSION_END);
            mesg.setSport(Sport.CYCLING);
            return mesg;
        }

        /**
         * Builds the session summary after finish_track's add_lap, so lap_count already includes
         * the closing lap; a first track with two add_lap calls plus the closing one reports 3
         * laps from index 0.
         */
        SessionMesg session_message()
        {
            SessionMesg mesg = new SessionMesg();
            mesg.setMessageIndex(0);
            mesg.setStartTime(new DateTime(this.start_time));
            mesg.setTimestamp(new DateTime(this.end_time));
            mesg.setStartPositionLat(deg2semi(this.start_lat));
            mesg.setStartPositionLong(deg2semi(this.start_lon));
            mesg.setTotalTimerTime((float) this.total_time);
            mesg.setTotalElapsedTime((float) this.elapsed_time);
            mesg.setTotalDistance(this.total_dist);
            mesg.setAvgSpeed(this.avg_speed);
            mesg.setMaxSpeed(this.max_speed);
            mesg.setAvgHeartRate((short)this.avg_hrate);
            mesg.setMaxHeartRate((short)this.max_hrate);
            mesg.setAvgCadence((short)this.avg_cadence);
            mesg.setMaxCadence((short)this.max_cadence);
            mesg.setAvgPower((int)this.avg_power);
            mesg.setMaxPower((int)this.max_power);
            mesg.setTotalAscent(this.total_ascent);
            mesg.setTotalDescent(this.total_descent);
            mesg.setTotalCalories(this.calories);
            mesg.setNumLaps(lap_count - current_first_lap);
            mesg.setFirstLapIndex(current_first_lap);
            mesg.setTotalCycles(5000L);
            mesg.setSport(Sport.CYCLING);
            mesg.setSubSport(SubSport.GENERIC);
            mesg.setEvent(Event.LAP);
            mesg.setEventType(EventType.STOP);
            return mesg;
        }
    }

    File fit_file;
    FileEncoder encoder;
    Lap current_lap;
    Lap current_trk;
    String course_name = null;
    /**
     * Sum of total_time over finished tracks, which close reports.
     */
    long activity_total_time;
    /**
     * lap_count runs across all tracks; current_first_lap holds its value when the current track
     * began and becomes the session's first lap index.
     */
    int lap_count;
    int trk_count;
    int current_first_lap;

    /**
     * If the encoder cannot be created it stays null and later writes are skipped.
     */
    public FitWriter(File fit_file_)
    {
        fit_file = fit_file_;
        try
        {
            encoder = new FileEncoder(fit_file, Fit.ProtocolVersion.V2_0);
        }
        catch (FitRuntimeException e)
        {
            encoder = null;
        }
        lap_count = 0;
        trk_count = 0;
    }

    private String format(String template, Object... args)
    {
        return String.format(Locale.US, template, args);
    }

    private void log(String s)
    {
        Log.v("sTracksLog", s);
    }

    public void setCourseName(String name)
    {
        course_name = name;
    }

    /**
     * Converts degrees back to the reader's semicircle units and truncates toward zero; 90.0 gives
     * 1073741824, while 180.0 is past the int range, so the narrowing cast saturates at
     * Integer.MAX_VALUE.
     */
    int deg2semi(double degrees)
    {
        return (int)(degrees * 2147483648.0 / 180.0);
    }

    public void begin_track(String begin)
    {
        current_trk = new Lap();
        current_lap = new Lap();
        current_first_lap = lap_count;
        String date_format = "yyyy-MM-dd'T'HH:mm'Z'";
        // Expects the date in the first 10 characters and the hour and minute at offsets 11 and
        // 14, as in the reader's yyyy-MM-dd-HH-mm track names; any other string uses the current
        // time.
        if (! begin.startsWith("20") || begin.length() < 16)
        {
            current_trk.start_time = (new Date().getTime() - 631065600000L) / 1000;
        }
        else
        {
            String new_date_format = begin.substring(0, 10) + "T" + begin.substring(11,13) + ":" + begin.substring(14,16) + "Z";
            SimpleDateFormat simple_date_format = new SimpleDateFormat(date_format);
            simple_date_format.setTimeZone(TimeZone.getDefault());
            // The quoted Z is literal text, so the time is read in the default time zone; a parse
            // failure gives null, and start_time then stays 0.
            Date begin_time = simple_date_format.parse(new_date_format, new ParsePosition(0));
            if (begin_time != null)
            {
                current_trk.start_time = (begin_time.getTime() - 631065600000L) / 1000;
            }
        }
        // The track start time is set even without an encoder, because add_point relies on it.
        if (encoder == null) return;
        long creation_time = (new Date().getTime() - 631065600000L) / 1000;
        FileIdMesg fileIdMesg = new FileIdMesg();
        // The file type is fixed here, so setCourseName must come before begin_track for a course
        // file.
        if (course_name == null)
        {
            fileIdMesg.setType(com.garmin.fit.File.ACTIVITY);
        }
        else
        {
            fileIdMesg.setType(com.garmin.fit.File.COURSE);
        }
        fileIdMesg.setManufacturer(1);
        fileIdMesg.setProduct(1836);
        fileIdMesg.setSerialNumber(12345L);
        fileIdMesg.setTimeCreated(new DateTime(creation_time));
        encoder.write(fileIdMesg);

        FileCreatorMesg fileCreatorMesg = new FileCreatorMesg();
        fileCreatorMesg.setSoftwareVersion(1440);
        fileCreatorMesg.setHardwareVersion((short)255);
        encoder.write(fileCreatorMesg);
    }

    public void add_break(long millis)
    {
        // Breaks count in whole seconds, truncated, so 2500 ms adds 2; both lap and track record
        // the break, so each one's total_time leaves it out.
        long secs = millis / 1000;
        current_lap.add_stop_event();
        current_lap.add_start_event(secs);
        current_lap.add_break(secs);
        current_trk.add_break(secs);
    }

    public void add_point(long millis, double lon, double lat, float alt, float dist, float speed, int ascent, int hrate, int power, int cadence, int temp)
    {
        // Converts Unix milliseconds to FIT seconds. The first point of a track takes its time
        // from begin_track, and a later point earlier than that start is clamped to it, so the
        // track's elapsed time is never negative.
        long time = (millis - 631065600000L) / 1000;
        if (current_trk.num_points == 0) time = current_trk.start_time;
        else if (time < current_trk.start_time) time = current_trk.start_time;
        current_lap.add_point(time, lon, lat, alt, dist, speed, ascent, hrate, power, cadence, temp);
        current_trk.add_point(time, lon, lat, alt, dist, speed, ascent, hrate, power, cadence, temp);
        // write as record mesg
        RecordMesg mesg = new RecordMesg();
        mesg.setTimestamp(new DateTime(time));
        mesg.setPositionLong(deg2semi(lon));
        mesg.setPositionLat(deg2semi(lat));
        mesg.setAltitude(alt);
        mesg.setDistance(dist);
        mesg.setSpeed(speed);
        mesg.setHeartRate((short)hrate);
        mesg.setPower(power);
        mesg.setCadence((short)cadence);
        // Narrowing casts keep only the low bits, e.g. a temperature of 200 is stored as -56.
        mesg.setTemperature((byte)temp);
        if (encoder != null) encoder.write(mesg);
    }

    public void add_lap()
    {
        LapMesg lap_mesg = current_lap.lap_message();
        if (encoder != null) encoder.write(lap_mesg);
        Lap last_lap = current_lap;
        current_lap = new Lap();
        // Carries the cumulative totals forward: with bases of 0 and a lap distance of 1200, the
        // new base is 1200, so a later point at 1500 gives the new lap a distance of 300.
        current_lap.base_dist = last_lap.base_dist + last_lap.total_dist;
        current_lap.base_ascent = last_lap.base_ascent + last_lap.total_ascent;
        lap_count++;
    }

    public void finish_track()
    {
        // Closing the last lap first makes lap_count include it before session_message reads it.
        add_lap();
        activity_total_time += current_trk.total_time;
        SessionMesg session_mesg = current_trk.session_message();
        if (encoder != null) encoder.write(session_mesg);
        trk_count++;
    }

    public void close()
    {
        if (encoder == null) return;
        // Stamps the closing message with the current time in FIT seconds.
        long unix_time = (new Date().getTime() - 631065600000L) / 1000;
        // Matches the file type chosen in begin_track as long as course_name has not changed since
        // then.
        if (course_name == null)
        {
            ActivityMesg mesg = new ActivityMesg();
            mesg.setTimestamp(new DateTime(unix_time));
            mesg.setNumSessions(trk_count);
            mesg.setTotalTimerTime((float) activity_total_time);
            mesg.setType(Activity.MANUAL);
            mesg.setEvent(Event.TIMER);
            mesg.setEventType(EventType.STOP);
            encoder.write(mesg);
        }
        else
        {
            CourseMesg mesg = new CourseMesg();
            mesg.setName(course_name);
            encoder.write(mesg);
        }
        encoder.close();
    }
}
