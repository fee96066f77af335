/*
 * Accumulates total climb, total descent and a smoothed slope from a stream of altitude and
 * distance samples, in three independent channels chosen by the method index. Each channel keeps a
 * reference point (last_ascent_alt, last_ascent_dist) that moves only when a change is counted, so
 * small steps add up until they pass that channel's threshold, ASCENT_EPS[method] times
 * ascent_eps. update0 counts any change of threshold size, while update also tracks direction: it
 * adds every further gain or loss in the current direction and needs a full threshold step to
 * switch. The constructor's reset makes the first sample of each channel only set the reference.
 */
package com.cyratia.ascent;

public class TotalAscent
{
    public static final int ASCENT_NUM = 3;
    /**
     * Sentinel for an unknown altitude, both as input, where the sample is dropped, and in
     * last_ascent_alt, where the next sample only sets the reference.
     */
    static final double DISTANCE_UNDEFINED = -9999;
    /**
     * Base threshold per channel in the altitude unit; with ascent_eps 1.0, channel 0 needs a
     * change of 15 and channel 2 only 3.
     */
    public static final float ASCENT_EPS[] = {15f, 12.5f, 3f};

    double[] total_ascent = new double[ASCENT_NUM];
    double[] total_descent = new double[ASCENT_NUM];
    double[] current_slope = new double[ASCENT_NUM];
    double[] last_ascent_alt = new double[ASCENT_NUM];
    double[] last_ascent_dist = new double[ASCENT_NUM];
    boolean[] ascending = new boolean[ASCENT_NUM];
    double ascent_eps = 1.0;
    double min_dist = 5.0;

    public TotalAscent() { reset(); }

    public void setAscentEps(double eps)
    {
        ascent_eps = eps;
    }

    public void setMinDist(double dist)
    {
        min_dist = dist;
    }

    public void reset(int method)
    {
        last_ascent_alt[method] = DISTANCE_UNDEFINED;
        last_ascent_dist[method] = 0;
        total_ascent[method] = 0;
        total_descent[method] = 0;
        current_slope[method] = 0;
    }

    public void reset()
    {
        for (int i = 0; i < ASCENT_NUM; i++)
        {
            reset(i);
        }
    }

    public double getAscent(int method)
    {
        return total_ascent[method];
    }

    public double getDescent(int method)
    {
        return total_descent[method];
    }

    public double getSlope(int method)
    {
        return current_slope[method];
    }

    public void update0(int method, double altitude, double distance, double min_meas_dist)
    {
        double eps = ascent_eps * ASCENT_EPS[method];
        if (altitude == DISTANCE_UNDEFINED) return;

        if (last_ascent_alt[method] == DISTANCE_UNDEFINED)
        {
            last_ascent_alt[method] = altitude;
            last_ascent_dist[method] = distance;
            return;
        }

        double d = distance - last_ascent_dist[method];
        // The gap must reach the larger of the instance floor and the caller's floor, e.g.
        // min_dist 5 and min_meas_dist 8 need 8. d is measured from the reference point, so
        // skipped samples still let the gap grow.
        double min_d = (min_dist > min_meas_dist ? min_dist : min_meas_dist);
        // if the distance to the last measured point is very low, we ignore the new altitude, because it can
        // generate a unrealistic slope
        if (d < min_d) return;

        double a = altitude - last_ascent_alt[method];
        double slope = a / d;
        if (Math.abs(slope) < 0.25)
        {
            // Halving average in which each older slope weighs half as much as the next; starting
            // from 0, slopes 0.1 then 0.2 give 0.05 then 0.125.
            current_slope[method] = (current_slope[method] + slope) / 2;
        }
        // Example with eps 15: from a reference of 100 at distance 0, a sample of 110 at 50 is too
        // small and leaves the reference in place; 118 at 100 adds 18 and moves the reference to
        // 118.
        if (Math.abs(a) >= eps)
        {
            // another check for unrealistic slope
            if (Math.abs(slope) < 0.5)
            {
                if (a > 0) total_ascent[method] += a;
                if (a < 0) total_descent[method] -= a;
                last_ascent_alt[method] = altitude;
                last_ascent_dist[method] = distance;
            }
        }
    }

    public void update(int method, double altitude, double distance, double min_meas_dist)
    {
        double eps = ascent_eps * ASCENT_EPS[method];
        if (altitude == DISTANCE_UNDEFINED) return;

        if (last_ascent_alt[method] == DISTANCE_UNDEFINED)
        {
            last_ascent_alt[method] = altitude;
            last_ascent_dist[method] = distance;
            // A fresh channel starts as descending, so its first gain must reach eps before it
            // counts.
            ascending[method] = false;
            return;
        }

        double d = distance - last_ascent_dist[method];
        double min_d = (min_dist > min_meas_dist ? min_dist : min_meas_dist);
        // if the distance to the last measured point is very low, we ignore the new altitude, because it can
        // generate a unrealistic slope
        if (d < min_d) return;

        double a = altitude - last_ascent_alt[method];
        double slope = a / d;
        // another check for unrealistic slope
        if (Math.abs(slope) > 0.5) return;
        current_slope[method] = (current_slope[method] + slope) / 2;

        if (ascending[method])
        {
            if (a > 0)
            { // we are still ascending
                total_ascent[method] += a;
                last_ascent_alt[method] = altitude;
                last_ascent_dist[method] = distance;
            }
            else
            {
                // Small drops while ascending keep the reference, so they can add up over several
                // samples until they reach the threshold.
                if (a <= -eps)
                { // change to descending
                    ascending[method] = false;
                    total_descent[method] -= a;
                    last_ascent_alt[method] = altitude;
                    last_ascent_dist[method] = distance;
                }
            }
        }
        else
        {
            if (a < 0)
            { // we are still descending
                total_descent[method] -= a;
                last_ascent_alt[method] = altitude;
                last_ascent_dist[method] = distance;
            }
            else
            {
                // Example with eps 3: descending at a reference of 100, 102 is held back, 104
                // switches to ascending and adds 4, and a following 105 adds 1 at once.
                if (a >= eps)
                { // change to ascending
                    ascending[method] = true;
                    total_ascent[method] += a;
                    last_ascent_alt[method] = altitude;
                    last_ascent_dist[method] = distance;
                }
            }
        }
    }

    public void writeLog(String s)
    {

    }
}
