/*
 * Replays a recorded track as a route held in an array of points, each with a position, a
 * cumulative distance and a cumulative ascent. load reads a track file through TrkReader and
 * densifies it so that consecutive points are less than 30 m apart. reverse rebuilds the array end
 * to start and then recomputes the ascent. The find_* methods map a location or a distance to an
 * index. find_closest_loc and closest_segment_position refine that index to a position between
 * stored points by stepping along straight lon/lat lines. crs_points is null until load and again
 * after clear, so a course must be loaded before any accessor is used.
 */
package com.cyratia.service;

import android.location.Location;

import com.cyratia.ascent.TotalAscent;
import com.cyratia.gpx.TrkReader;
import com.cyratia.share.geo.Geometry;

import java.io.File;
import java.util.ArrayList;

class Course {

    /**
     * Ordered from start to end with non-decreasing dist; find_next_point_by_dist depends on that
     * order.
     */
    CoursePoint[] crs_points;
    /**
     * Set only by closest_segment_position, to the end index of a segment whose last sample was
     * nearest; stays -1 until then.
     */
    int current_crs_p = -1;
    String name = null;

    public int size() {
        return crs_points.length;
    }

    public String getName() {
        return name;
    }

    /**
     * Out-of-range positions give null here, while getDistance and getAscent index the array
     * directly and throw instead.
     */
    public Location getLocation(int pos) {
        if (pos >= 0 && pos < crs_points.length) {
            Location loc = crs_points[pos].loc;
            return loc;
        } else {
            return null;
        }
    }

    public double getDistance(int pos) {
        return crs_points[pos].dist;
    }

    public double getAscent(int pos) {
        return crs_points[pos].ascent;
    }

    /**
     * An empty array makes n equal -1, and the access throws.
     */
    public double getTotalDistance() {
        int n = crs_points.length-1;
        return crs_points[n].dist;
    }

    public double getTotalAscent() {
        int n = crs_points.length-1;
        return crs_points[n].ascent;
    }

    public void clear() {
        crs_points = null;
    }

    /**
     * Altitude changes are measured from pp, the last accepted point, not from the previous point.
     * Small wiggles below the threshold therefore add up until the total change from pp reaches
     * it. A point is judged only when it lies farther along than its accuracy, with a 5 m minimum.
     * Steep changes with |grade| ≥ 0.5 still move pp but add nothing. For example, dh 12 m over 20
     * m gives grade 0.6 and is dropped.
     */
    void recompute_ascent() {
        double ak_ok_loss = TotalAscent.ASCENT_EPS[2] * 1f;

        // pp is the last point at which an altitude change was accepted
        CoursePoint   pp = crs_points[0];
        CoursePoint   cp;
        double        ascent=0, dist, dh, grade;

        pp.ascent = 0;
        for (int i = 1; i < crs_points.length; i++) {
            cp   = crs_points[i];
            dist = cp.dist - pp.dist;
            dh   = (cp.loc.getAltitude() - pp.loc.getAltitude());
            double loc_acc = cp.loc.getAccuracy();
            // Points built in load carry no accuracy, so getAccuracy returns 0 and the 5 m floor
            // applies.
            if (loc_acc < 5) loc_acc = 5;
            if (dist > loc_acc) {
                grade = dh / dist;
                if (Math.abs(dh) >= ak_ok_loss) {
                    if (Math.abs(grade) < 0.5) {
                        if (dh > 0) {
                            ascent += dh;
                        }
                    }
                    // pp advances on any accepted change (climb, descent or too steep), so the
                    // next change is measured from here.
                    pp = cp;
                }
            }
            // Every point gets the running total, including skipped ones, so ascent never
            // decreases along the array.
            cp.ascent = ascent;
        }
    }
    
    /**
     * Each new distance is total minus old distance. With a 1000 m course, a point at 300 m
     * becomes 700 m. Ascent is rebuilt because climbs have turned into descents. The Location
     * objects are shared with the old array, not copied.
     */
    public void reverse() {
        double total_dist = getTotalDistance();
        CoursePoint[] old_points = crs_points;
        int n  = old_points.length;
        crs_points = new CoursePoint[n];
        for (int i=0; i<n; i++) {
            CoursePoint old_cp = old_points[n-i-1];
            double new_dist = total_dist-old_cp.dist;
            crs_points[i] = new CoursePoint(old_cp.loc, new_dist, 0);
        }
        recompute_ascent();
    }

    /**
     * The whole course is buffered in a list, and crs_points is replaced only after reader.read()
     * has returned. name comes from the track-begin callback, so it holds the last track name
     * reported.
     */
    public void load(File file) {

        ArrayList<CoursePoint> points = new ArrayList<>();
        TrkReader reader = new TrkReader(file) {

            @Override
            public boolean handle_track_begin(int tracknr, String tname) {
                name = tname;
                return true;
            }

            @Override
            public boolean handle_trackpoint(int num, Location loc, double dist, double time,
                                             double ascent, int htraw, int htsmoothed,
                                             int htlo, int hthi) {
                if (points.size() == 0) {
                    points.add(new CoursePoint(loc, dist, ascent));
                } else {
                    // insert interpolated points at most 30 m apart
                    CoursePoint pp = points.get(points.size()-1);
                    // The gap is split into n equal parts. For example, points at 0 m and 75 m
                    // give n = (int)(3.5) = 3, so two points are inserted at 25 m and 50 m. A gap
                    // under 30 m gives n = 1 and inserts nothing.
                    int n = (int) ((dist-pp.dist)/30.+1);
                    double dlong = (loc.getLongitude()-pp.loc.getLongitude())/n;
                    double dlat  = (loc.getLatitude()-pp.loc.getLatitude())/n;
                    double pdist = (dist-pp.dist)/n;
                    double pascent = (ascent-pp.ascent)/n;
                    // Runs from 1 to n-1 because the real track point is appended after the loop.
                    for (int i=1; i<n; i++) {
                        Location nloc = new Location("gps");
                        nloc.setLongitude(pp.loc.getLongitude() + i * dlong);
                        nloc.setLatitude(pp.loc.getLatitude() + i * dlat);
                        // Inserted points take interpolated altitudes, as their ascent is, so that
                        // recompute_ascent sees the climb spread over the gap, not as one jump.
                        nloc.setAltitude(pp.loc.getAltitude() + i * (loc.getAltitude()-pp.loc.getAltitude())/n);
                        CoursePoint np = new CoursePoint(nloc, pp.dist + i*pdist, pp.ascent + i*pascent);
                        points.add(np);
                    }
                    points.add(new CoursePoint(loc, dist, ascent));
                }

                return true;
            }

            @Override
            public void handle_break(int i, long l) {

            }

        };
        reader.read();
        crs_points = new CoursePoint[points.size()];
        crs_points = points.toArray(crs_points);
    }

    /**
     * Linear scan over every point. On a tie the first index wins, and an empty array gives -1.
     */
    public int find_closest_point(Location loc) {
        double min_dist = Double.MAX_VALUE;
        int    track_pos = -1;
        for (int i = 0; i < crs_points.length; i++) {
            CoursePoint cp = crs_points[i];
            Location ploc = cp.loc;
            double dist = ploc.distanceTo(loc);
            if (dist < min_dist ) {
                min_dist = dist;
                track_pos = i;
            }
        }
        return track_pos;
    }

    /**
     * Searches in three passes. First it moves forward through up to 5 points from start_pos and
     * takes the first one within limit. Next it moves back through up to 4 points. Last it scans a
     * window of ±search_points, or the whole course when search_points ≤ 0, and returns the first
     * point within limit, or else the nearest one. The result is -1 only when the window is empty.
     */
    public int find_next_point(Location loc, int start_pos, int search_points, double limit) {
        int next_pos = -1;
        int min_pos  = -1;
        double min_dist = Double.MAX_VALUE;
        int maxl = 5;
        int first_pos = 0;
        int last_pos = crs_points.length;
        if (start_pos < 0) start_pos = 0;

        for (int i = 0; i < maxl; i++) {
            int n = start_pos+i;
            if (n < crs_points.length) {
                CoursePoint p1 = crs_points[n];
                if (loc.distanceTo(p1.loc) < limit) {
                    next_pos = n;
                    break;
                }
            }
        }
        if (next_pos != -1) return next_pos;

        for (int i = 1; i < maxl; i++) {
            int n = start_pos-i;
            if (n >= 0) {
                CoursePoint p1 = crs_points[n];
                if (loc.distanceTo(p1.loc) < limit) {
                    next_pos = n;
                    break;
                }
            }
        }

        if (next_pos != -1) return next_pos;

        if (search_points > 0) {
            // When the window would start before 0, first_pos stays 0. For example, start 10 with
            // search 20 scans indices [0, 30).
            if (start_pos - search_points >= 0) first_pos = start_pos - search_points;
            last_pos = start_pos + search_points;
            if (last_pos > crs_points.length) last_pos = crs_points.length;
        }

        for (int i = first_pos; i < last_pos; i++) {
            CoursePoint cp = crs_points[i];
            Location ploc = cp.loc;
            double dist = ploc.distanceTo(loc);
            if (dist < limit) return i;
            if (dist < min_dist ) {
                min_dist = dist;
                min_pos = i;
            }
        }
        return min_pos;
    }

    /**
     * Returns the last index whose distance is ≤ dist. With distances 0, 25 and 50 and dist 30, n
     * stops at 2 and 1 is returned. When dist is below the distance at start_pos, the result is
     * start_pos-1, which is -1 for a start of 0.
     */
    public int find_next_point_by_dist(double dist, int start_pos) {
        if (start_pos < 0) start_pos = 0;
        int n = start_pos;
        int m = crs_points.length;

        while (n < m && dist >= getDistance(n)) n++;
        return n-1;

    }

    /**
     * Starts at point pos and walks toward each neighbour in steps of roughly 5 m. The walk stops
     * at the first step that is not closer to loc, so it keeps the nearest point found while the
     * distance was falling. The returned Location is new and holds only longitude and latitude.
     */
    Location find_closest_loc(Location loc, int pos) {
        Location min_loc  = crs_points[pos].loc;
        double min_dist = loc.distanceTo(min_loc);
        Location last_loc = new Location("gps");
        last_loc.setLongitude(min_loc.getLongitude());
        last_loc.setLatitude(min_loc.getLatitude());
        for (int d = -1; d <= 1; d += 2) {
            int n = pos + d;
            if (n >= 0 && n < crs_points.length-1) {
                Location last_loc2 = getLocation(n);
                double dist   = min_loc.distanceTo(last_loc2);
                // Example: a neighbour 23 m away gives nsteps 4 and a step of one fifth of the
                // gap. The while loop then tests at most nsteps-1 samples.
                int nsteps = (int) (dist / 5.0);
                double dlong  = (last_loc2.getLongitude()-min_loc.getLongitude())/(nsteps+1);
                double dlat   = (last_loc2.getLatitude()-min_loc.getLatitude())/(nsteps+1);
                double long_i = min_loc.getLongitude() + dlong;
                double lat_i  = min_loc.getLatitude() + dlat;
                while (--nsteps > 0) {
                    long_i += dlong;
                    lat_i  += dlat;

                    double wldist = Geometry.polarDistance(loc.getLongitude(), loc.getLatitude(), long_i, lat_i);
                    if (wldist < min_dist) {
                        min_dist = wldist;
                        last_loc.setLongitude(long_i);
                        last_loc.setLatitude(lat_i);
                    } else {
                        break;
                    }
                }
            }

        }
        return last_loc;
    }

    /**
     * Samples the segment from pos to pos+1 at cnt points spaced under 4 m, from loc0 inclusive up
     * to loc1 exclusive, and returns the closest sample. For a 10 m segment, cnt = (int)(3.5) = 3.
     * At the last point it returns that point's own Location. Otherwise it returns a new one with
     * only lon/lat set.
     */
    Location closest_segment_position(Location loc, int pos) {
        int     n  = pos + 1;
        Location loc0 = crs_points[pos].loc;
        if (n >= crs_points.length) return loc0;
        Location  loc1 = crs_points[n].loc;
        double dist  = loc0.distanceTo(loc1);
        int    cnt   = (int) (dist / 4 + 1);
        double dlong = (loc1.getLongitude() - loc0.getLongitude()) / cnt;
        double dlat  = (loc1.getLatitude()  - loc0.getLatitude())  / cnt;
        Location cloc = new Location("gps");
        double tdist  = Double.MAX_VALUE;
        for (int i = 0; i < cnt; i++) {
            double x1 = loc0.getLongitude() + i * dlong;
            double y1 = loc0.getLatitude()  + i * dlat;
            dist = Geometry.polarDistance(loc.getLongitude(), loc.getLatitude(), x1, y1);
            if (dist < tdist) {
                cloc.setLongitude(x1);
                cloc.setLatitude(y1);
                tdist = dist;
                // Only when the final sample becomes the new minimum, meaning loc is nearest the
                // segment's end.
                if (i==cnt-1) {
                    current_crs_p = n;
                }
            }
        }
        return cloc;

    }

    public void writeLog(String s) {
    }

    class CoursePoint {

        Location loc;   // position
        double   dist;  // distance from start (meter)
        double   ascent; // total ascent from start (meter)

        CoursePoint() {
        }

        CoursePoint(Location loc_, double dist_, double ascent_) {
            loc   = loc_;
            dist  = dist_;
            ascent = ascent_;
        }

    }

}
