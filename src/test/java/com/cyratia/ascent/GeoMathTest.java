package com.cyratia.ascent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyratia.share.geo.DouglasPeucker;

import java.util.Arrays;

import org.junit.Test;

/** Total ascent of a made-up profile, and a made-up line simplified. */
public class GeoMathTest {
    @Test public void total_ascent_with_hysteresis() {
        TotalAscent t = new TotalAscent();
        int m = 2; // threshold 3 m
        double[][] profile = {
            {100, 0},   // reference
            {102, 10},  // +2 from a descending start: below 3 m, not counted
            {104, 20},  // +4 from the reference: turns ascending, counts 4
            {106, 30},  // still ascending: +2
            {105, 40},  // a small drop while ascending: ignored
            {100, 60},  // -6: turns descending, counts 6
            {120, 62},  // only 2 m on: too close, ignored
            {99, 70},   // still descending: -1
        };
        for (double[] p : profile)
            t.update(m, p[0], p[1], 0);
        // Ascent is 4 + 2. The first 2 m rise, the 1 m dip and the 120 spike add nothing.
        assertEquals(6.0, t.getAscent(m), 1e-9);
        // Descent is 6 on the turn plus 1 after it.
        assertEquals(7.0, t.getDescent(m), 1e-9);
        assertEquals(0.0, t.getAscent(0), 1e-9); // other methods untouched
    }

    @Test public void douglas_peucker_keeps_the_shape() {
        final double[][] pt = {{0, 0}, {1, 0.1}, {2, 0}, {3, 2}, {4, 0}};
        DouglasPeucker dp = new DouglasPeucker(0.5) {
            @Override public double distance_to_line(int l, int r, int i) {
                double dx = pt[r][0] - pt[l][0], dy = pt[r][1] - pt[l][1];
                // Perpendicular distance from point i to the line through l and r, as |cross
                // product| / length of l–r.
                return Math.abs(dx * (pt[i][1] - pt[l][1]) - dy * (pt[i][0] - pt[l][0])) / Math.hypot(dx, dy);
            }
        };
        int[] ret = new int[pt.length];
        int n = dp.run(ret, pt.length);
        // Against 0–4, point 3 is 2 off and kept. Against 0–3, point 2 is about 1.11 off and kept.
        // Against 0–2, point 1 is 0.1 off, under 0.5, and dropped.
        assertArrayEquals(new int[] {0, 2, 3, 4}, Arrays.copyOf(ret, n));
    }
}
