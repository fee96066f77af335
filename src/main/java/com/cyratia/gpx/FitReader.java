/*
 * Decodes a FIT file with the Garmin FIT SDK and hands its positioned records to
 * handle_track_begin, handle_trackpoint, handle_lap and handle_track_end, which do nothing in this
 * class, so the data reaches a caller only through overrides of them. read builds a local Listener
 * whose counters hold the running point, lap and track numbers for one decode, registers it with a
 * MesgBroadcaster and streams the file through it. The hooks fire in file order from inside read,
 * and a failure is caught and kept as text for get_error instead of being thrown.
 */
package com.cyratia.gpx;

import android.location.Location;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.ActivityMesgListener;
import com.garmin.fit.Decode;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.DeviceInfoMesgListener;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventMesgListener;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FileIdMesgListener;
import com.garmin.fit.GarminProduct;
import com.garmin.fit.Gender;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.MesgListener;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.UserProfileMesg;
import com.garmin.fit.UserProfileMesgListener;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class FitReader
{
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
        int avg_hrate;
        int max_hrate;
        int avg_cadence;
        int max_cadence;
        int avg_power;
        int max_power;
        double start_lon, start_lat, end_lon, end_lat;
    }

    /**
     * Seconds added to a FIT timestamp before it is scaled to milliseconds for Location; FitWriter
     * subtracts the same span in milliseconds, 631065600000L.
     */
    static int TIME_OFFSET = 631065600;
    String fname;
    /**
     * Null until read catches an exception; read itself never clears it.
     */
    String error_txt = null;

    public FitReader(String fname_)
    {
        fname = fname_;
        error_txt = null;
    }

    /**
     * Returns null after a successful read, otherwise the toString of the exception that stopped
     * decoding.
     */
    public String get_error()
    {
        return error_txt;
    }

    public void handle_track_begin(int num_tracks, String track_name)
    {
    }

    public void handle_track_end()
    {
    }

    /**
     * Receives a 0-based point index counted over the whole read, the record's own distance field
     * (0 when absent) and power truncated to int.
     */
    public void handle_trackpoint(int num_points, Location location, double distance, int hrate, int power)
    {
    }

    /**
     * Receives a 0-based lap index taken before the counter increments.
     */
    public void handle_lap(int num_lap)
    {
    }

    public void read()
    {
        Decode decode = new Decode();
        // Implements every listener interface so one object can be registered for each message
        // type; its counters start at zero on each call of read.
        class Listener implements MesgListener, EventMesgListener, FileIdMesgListener, UserProfileMesgListener,
                DeviceInfoMesgListener, RecordMesgListener, LapMesgListener, SessionMesgListener, ActivityMesgListener
        {
            int num_points;
            int num_tracks;
            int num_laps;

            public void onMesg(FileIdMesg mesg)
            {
            }

            @Override
            public void onMesg(UserProfileMesg user_profile_message)
            {
                String name = user_profile_message.getFriendlyName();
                Gender gender = (user_profile_message.getGender() != null ? Gender.MALE : Gender.MALE);
                Float weight = 0f;
                if (gender == Gender.MALE)
                {
                    user_profile_message.getAge();
                    weight = user_profile_message.getWeight();
                }
            }

            /**
             * Returns the name of the first public static final field of GarminProduct whose
             * value, boxed by Field.get, equals product; an int constant boxes to Integer and
             * compares by value, a field of another type never matches, and null comes back when
             * nothing matches. A null product throws NullPointerException at the first compared
             * field.
             */
            private String garminProductName(Integer product)
            {
                for (final Field structField : GarminProduct.class.getDeclaredFields())
                {
                    final int modifiers = structField.getModifiers();
                    if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers) && Modifier.isFinal(modifiers))
                    {
                        try
                        {
                            Object VALUE = structField.get(null);
                            if (product.equals(VALUE))
                            {
                                return structField.getName();
                            }
                        }
                        catch (final IllegalAccessException exception)
                        {
                            // we loop over the fields if we cannot access one
                            //      we return as soon as we have one without an exception
                        }
                    }
                }
                return null;
            }

            @Override
            public void onMesg(DeviceInfoMesg deviceInfoMesg)
            {
                deviceInfoMesg.getTimestamp();
                if (deviceInfoMesg.getBatteryStatus() != null)
                {
                    short l = deviceInfoMesg.getBatteryStatus();
                }
            }

            public void onMesg(RecordMesg record)
            {
                long t = 0;
                if (record.getTimestamp() != null)
                {
                    t = record.getTimestamp().getTimestamp();
                }
                // FIT seconds become epoch milliseconds as Location.setTime expects; a record
                // without a timestamp keeps t at 0 and so gets 631065600000.
                t = 1000 * (t + TIME_OFFSET);
                int lat = 0, lon = 0, cadence = 0, hrate = 0, temp = 0;
                float altitude = 0, speed = 0, distance = 0, power = 0;
                if (record.getPositionLat() != null) lat = record.getPositionLat();
                if (record.getPositionLong() != null) lon = record.getPositionLong();
                if (record.getAltitude() != null) altitude = record.getAltitude();
                if (record.getTemperature() != null) temp = record.getTemperature();
                if (record.getDistance() != null) distance = record.getDistance();
                if (record.getHeartRate() != null) hrate = record.getHeartRate();
                if (record.getCadence() != null) cadence = record.getCadence();
                if (record.getSpeed() != null) speed = record.getSpeed();
                if (record.getPower() != null) power = record.getPower();
                int gpsAccuracy = 0;
                if (record.getGpsAccuracy() != null) gpsAccuracy = record.getGpsAccuracy();

                // Records lacking either coordinate, left at 0, are skipped and do not advance
                // num_points; a point lying exactly on the equator or the prime meridian is
                // skipped the same way.
                if (lon == 0 || lat == 0) return;
                Location location = new Location("fit");
                location.setTime(t);
                location.setLatitude(semi2deg(lat));
                location.setLongitude(semi2deg(lon));
                location.setAltitude(altitude);
                location.setSpeed(speed);

                // num_points is never reset between sessions, so the track-begin hook fires only
                // for the first positioned record of the read. The track name is that point's time
                // as year-month-day-hour-minute joined by hyphens, in the default time zone.
                if (num_points == 0)
                {
                    SimpleDateFormat track_date = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
                    track_date.setTimeZone(TimeZone.getDefault());
                    String track_name = track_date.format(t);
                    handle_track_begin(num_tracks, track_name);
                }
                handle_trackpoint(num_points, location, distance, hrate, (int)power);
                num_points++;
            }

            public void onMesg(LapMesg lapMesg)
            {
                handle_lap(num_laps++);
            }

            public void onMesg(SessionMesg sessionMesg)
            {
                // A session message ends the current track; num_tracks rises afterwards, so
                // handle_track_begin receives the count of sessions seen before it.
                handle_track_end();
                num_tracks++;
            }

            public void onMesg(ActivityMesg mesg)
            {
                // Absent fields keep -1, and the values stay local to this method.
                long timestamp = -1;
                if (mesg.getTimestamp() != null) timestamp = mesg.getTimestamp().getTimestamp();
                int total_time = -1;
                int num_sessions = -1;
                if (mesg.getTotalTimerTime() != null) total_time = mesg.getTotalTimerTime().intValue();
                if (mesg.getNumSessions() != null) num_sessions = mesg.getNumSessions().intValue();
            }

            public void onMesg(EventMesg mesg)
            {
            }

            public void onMesg(Mesg mesg)
            {
            }

            double semi2deg(int l)
            {
                // Scales so that 2^31 units equal 180 degrees, e.g. 1073741824 gives 90.0 and
                // -2147483648 gives -180.0.
                return ((double) l * 180.0 / 2147483648.0);
            }
        }
        Listener listener = new Listener();

        MesgBroadcaster mesgBroadcaster = new MesgBroadcaster(decode);
        // The casts select the addListener overload for each interface; the EventMesg and plain
        // Mesg callbacks are not registered here.
        mesgBroadcaster.addListener((FileIdMesgListener)listener);
        mesgBroadcaster.addListener((UserProfileMesgListener)listener);
        mesgBroadcaster.addListener((DeviceInfoMesgListener)listener);
        mesgBroadcaster.addListener((RecordMesgListener)listener);
        mesgBroadcaster.addListener((LapMesgListener)listener);
        mesgBroadcaster.addListener((SessionMesgListener)listener);
        mesgBroadcaster.addListener((ActivityMesgListener)listener);

        // Any exception from opening or decoding ends the read; points already passed to the hooks
        // stay delivered, and the error text is kept for get_error.
        try
        {
            FileInputStream in = new FileInputStream(fname);
            mesgBroadcaster.run(in);
            in.close();
        }
        catch (Exception e)
        {
            error_txt = e.toString();
        }
    }
}
