/*
 * Keeps recent Android Location fixes in a fixed ring of 32 slots and derives smoothed altitude
 * and speed from them. add writes at a running counter and averages altitude over the newest 8
 * fixes and speed over the newest 4. add_old instead keeps a first..last window, trimmed to fixes
 * within about 100 metres of path from the newest one and to at most 8 fixes, and averages both
 * values over that window.
 */
package com.cyratia.service;

import android.location.Location;

public class LocationBuffer {

    /**
     * Altitude reported by getCurrentAltitude before any fix is added or after clear.
     */
    static final float DISTANCE_UNDEFINED = -9999f;

    int sz = 32;
    Location[] buf = new Location[sz];
    int alt_len = 8;
    int spd_len = 4;
    double max_dist = 100d;

    int first = 0;
    int last = -1;
    int count = 0;

    float gps_alt_avg = DISTANCE_UNDEFINED;
    float gps_spd_avg = 0f;
    double tdist = 0d;

    /**
     * Maps an unbounded logical index onto the ring; index 33 reads slot 1.
     */
    private Location loc(int x) {
        return buf[x % sz];
    }

    public void clear() {
        first = 0;
        last = -1;
        count = 0;
        gps_alt_avg = DISTANCE_UNDEFINED;
        gps_spd_avg = 0f;
        tdist = 0d;
    }

    public int length() {
        return last - first + 1;
    }

    public double total_dist() {
        return tdist;
    }

    public float getCurrentAltitude() {
        return gps_alt_avg;
    }

    public float getCurrentSpeed() {
        return gps_spd_avg;
    }

    public void add(Location l) {
        buf[count++ % sz] = l;
        double sum_alt = 0;
        double sum_spd = 0;
        // After the third add, count is 3 and slots 2, 1, 0 are averaged; after the tenth, slots 9
        // down to 2.
        int alt_cnt = alt_len > count ? count : alt_len;
        for (int i = 0; i < alt_cnt; i++) {
            int idx = (count - i - 1) % sz;
            sum_alt += buf[idx].getAltitude();
        }
        gps_alt_avg = (float)(sum_alt / alt_cnt);

        int spd_cnt = spd_len > count ? count : spd_len;
        for (int i = 0; i < spd_cnt; i++) {
            int idx = (count - i - 1) % sz;
            sum_spd += buf[idx].getSpeed();
        }
        gps_spd_avg = (float)(sum_spd / spd_cnt);
    }

    public void add_old(Location l) {
        buf[++last % sz] = l;
        tdist = 0;
        // walk back from the previous position, summing segment distances
        int x = last - 1;
        int f = first;
        // Stops once the summed path reaches max_dist or passes the window start.
        while (x >= f && tdist < max_dist) {
            tdist += loc(x).distanceTo(loc(x+1));
            --x;
        }
        if (x > f) {
            first = x;
        }
        // The window grows by at most one per call, so dropping one fix keeps it at alt_len or
        // fewer.
        if (length() > alt_len) {
            first++;
        }
        double sum_alt = 0;
        double sum_spd = 0;
        for (int i = first; i <= last; i++) {
            sum_alt += loc(i).getAltitude();
            sum_spd += loc(i).getSpeed();
        }
        // last was just advanced and first stays at or below it, so length is at least 1 here.
        gps_alt_avg = (float)(sum_alt / length());
        gps_spd_avg = (float)(sum_spd / length());
    }

}
