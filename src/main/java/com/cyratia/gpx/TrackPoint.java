/*
 * Holds one track sample as scaled integers and turns it into lines of a compact text track
 * format. The constructors round the input doubles half up into fixed units (degrees times
 * 1,000,000, altitude, accuracy and ascent in 0.1 m, speed and distance in hundredths) and clamp
 * missing sensor values to 0; the get_ methods divide back. trk_line writes either an absolute "P"
 * line or a line of signed differences to a previous point, headed "D" or "B" by id, and the
 * static methods give the matching comment and precision lines.
 */
package com.cyratia.gpx;

import android.location.Location;

import java.util.Locale;

public class TrackPoint {
    public int id; // 0: load/save as "D", else "B"
    // data rounded to integer with limited accuracy
    public int time; // seconds since epoch
    public int lon; // 12345678 corresponds to 12.345678 degrees
    public int lat; // same as lon
    public int alt; // height above sea level in 0.1m = 10cm
    public int acc; // accuracy in 0.1m = 10cm
    public int speed; // in 0.01m/s = 1cm/s = 10mm/s
    public int dist; // in 0.01m = 1cm
    public int ascent; // in 0.1m = 10cm
    public int hrate, power, cad, temp;
    /**
     * Written into the "X" precision line beside the two distance factors; lon, lat, get_lon and
     * get_lat all depend on it.
     */
    final static int prec_location = 1000000;
    final static int prec_dist_high = 100; // 0.01m = 1cm
    /**
     * Appears only in the "X" line; alt, acc and ascent are scaled with a literal 10.0 instead.
     */
    final static int prec_dist_low = 10; // 0.1m = 10cm
    final static int prec_time = 1000;

    private String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public TrackPoint(int channelId, long tPms, double Lon, double Lat, double Alt, double Acc, double Speed, double Dist, double Ascent, int hRate, int Power, int cadence, int temperature) {
        construct(channelId, tPms, Lon, Lat, Alt, Acc, Speed, Dist, Ascent, hRate, Power, cadence, temperature);
    }
    public TrackPoint(int channelId, Location loc, double Dist, double Ascent, int hRate, int Power, int cadence, int temperature) {
        // Accuracy and speed come from Location as floats and are widened to double.
        construct(channelId, loc.getTime(), loc.getLongitude(), loc.getLatitude(), loc.getAltitude(), loc.getAccuracy(), loc.getSpeed(), Dist, Ascent, hRate, Power, cadence, temperature);
    }
    private void construct(int channelId, long tPms, double Lon, double Lat, double Alt, double Acc, double Speed, double Dist, double Ascent, int hRate, int Power, int cadence, int temperature) {
        id = channelId;
        time = (int) Math.floor(tPms/1000 + 0.5);
        // floor(x + 0.5) rounds half up, negatives included: altitude 12.25 gives 122.5 + 0.5 =
        // 123, and -12.25 gives -122.5 + 0.5 = -122.
        lon = (int) Math.floor(Lon*prec_location + 0.5);
        lat = (int) Math.floor(Lat*prec_location + 0.5);
        alt = (int) Math.floor(Alt*10.0 + 0.5);
        acc = (int) Math.floor(Acc*10.0 + 0.5);
        ascent = (int) Math.floor(Ascent*10.0 + 0.5);
        speed = (int) Math.floor(Speed*100. + 0.5);
        dist = (int) Math.floor(Dist*100. + 0.5);
        // Negative sensor values, such as "no value", are stored as 0. A temperature may be below
        // zero: only -100, no temperature, which arrives rounded as -99, is stored as 0.
        hrate = Math.max(hRate, 0);
        power = Math.max(Power, 0);
        cad = Math.max(cadence, 0);
        temp = temperature > -99 ? temperature : 0;
    }
    /**
     * Copies every stored field unchanged apart from the id and a time shifted by the offset.
     */
    public TrackPoint(int channelId, TrackPoint tp, long tPmsOffset) {
        id = channelId;
        time = tp.time + (int) Math.floor(tPmsOffset/1000 + 0.5);
        lon = tp.lon;
        lat = tp.lat;
        alt = tp.alt;
        acc = tp.acc;
        speed = tp.speed;
        dist = tp.dist;
        ascent = tp.ascent;
        hrate = tp.hrate;
        power = tp.power;
        cad = tp.cad;
        temp = tp.temp;
    }
    /**
     * Values come back in their stored units, so altitude returns only to 0.1 m and position only
     * to 0.000001 degrees.
     */
    public Location getLocation() {
        Location l = new Location("gps");
        l.setTime(get_time());
        l.setLongitude(get_lon());
        l.setLatitude(get_lat());
        l.setAltitude(get_alt());
        l.setAccuracy(get_accuracy());
        l.setSpeed(get_speed());
        // MISSING: hrate, power
        return l;
    }
    public static String precision_comment_line() {
        return "#prec_loc  prec_dist_high  prec_dist_low";
    }
    public static String precision_line() {
        // With the current factors this returns "X1000000 100 10".
        return "X" + prec_location + " " + prec_dist_high + " " + prec_dist_low;
    }
    public static String track_comment_line() {
        return "#time lon lat alt spd dst asc hrt pwr cad temp";
    }
    public String trk_line() {
        // Neither accuracy nor id is part of the absolute line.
        return  format("P%d %d %d %d %d %d %d %d %d %d %d", time, lon, lat, alt, speed, dist, ascent, hrate, power, cad, temp);
    }
    // diff line: trailing fields are omitted as long as all following differences are zero
    public String trk_line(TrackPoint prev) {
        // Without a previous point the absolute line is written instead.
        if (prev == null) return trk_line();
        int dtime =  time - prev.time;
        int dlon =   lon - prev.lon;
        int dlat =   lat - prev.lat;
        int dalt =   alt - prev.alt;
        int dacc =   acc - prev.acc;
        int dspeed =speed- prev.speed;
        int ddist = dist - prev.dist;
        int dasc = ascent - prev.ascent;
        int dhrate = hrate - prev.hrate;
        int dpower = power - prev.power;
        int dcad =   cad - prev.cad;
        int dtemp = temp - prev.temp;
        // for now, ignore accuracy difference!
        String str = format("%c%d%+d%+d%+d%+d", (id==0 ? 'D' : 'B'), dtime, dlon, dlat, dalt, dspeed);
        // The last non-zero difference from dist to temp decides how many fields follow, and each
        // earlier one is written even if zero: with only dhrate = 2 the suffix is "+0+0+2".
        if (dtemp != 0)
            str += format("%+d%+d%+d%+d%+d%+d", ddist, dasc, dhrate, dpower, dcad, dtemp);
        else if (dcad != 0)
            str += format("%+d%+d%+d%+d%+d", ddist, dasc, dhrate, dpower, dcad);
        else if (dpower != 0)
            str += format("%+d%+d%+d%+d", ddist, dasc, dhrate, dpower);
        else if (dhrate != 0)
            str += format("%+d%+d%+d", ddist, dasc, dhrate);
        else if (dasc != 0)
            str += format("%+d%+d", ddist, dasc);
        else if (ddist != 0)
            str += format("%+d", ddist);
        return str;
    }
    public double get_lat() { return lat / (double) prec_location; };
    public double get_lon() { return lon / (double) prec_location; };
    public double get_alt() { return alt / 10.0; };
    public double get_ascent() { return ascent / 10.0; };
    public float get_accuracy() { return acc / 10.f; };
    public double get_dist() { return dist / (double) prec_dist_high; };
    public float get_speed() { return speed / 100.f; };
    /**
     * For example 1,700,000,000 s times 1000 is far above the int maximum of 2,147,483,647.
     */
    public long get_time() { return time* 1000L; }; // long is important here!
    public int get_hrate() { return hrate; }
    public int get_power() { return power; }
    public int get_cadence() { return cad; }
    public int get_temperature() { return temp; }
}
