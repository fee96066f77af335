package com.cyratia.share.geo;

import android.location.Location;

import java.util.Vector;

/**
 * @file Geometry.java
 *
 * Geometrical functions
 */

public class Geometry
{
	static final int EARTH_RADIUS = 6371000;
	
	/**
	 * Polar Distanz
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * 
	 * @return Distanz in Metern
	 */
	public static double polarDistance(double x1, double y1, double x2, double y2)
	{
		x1 *= Math.PI/180;
		y1 *= Math.PI/180;
		x2 *= Math.PI/180;
		y2 *= Math.PI/180;
		
		// Spherical law of cosines on radians; x is longitude, y is latitude.
		double delta = Math.sin(y1) * Math.sin(y2) + Math.cos(y1) * Math.cos(y2) * Math.cos(x1-x2);
		
		// Rounding can push the cosine just past 1 or -1, where acos would return NaN.
		if (delta>1)
			delta = 1;
		if (delta<-1)
			delta = -1;
		return Math.acos(delta) * EARTH_RADIUS;
	}
	
	/**
	 * distance between an infinite line and a point
	 * computed with Heron's formula
	 * 
	 * @param l1 is the first point of the line
	 * @param l2 is the second point of the line
	 * @param p is the point to compute the distance
	 */
	public static double distance_to_line(Location l1, Location l2, Location p)
	{
		// distances between all 3 points
		double a = l2.distanceTo(p);
		// Distances come from Location.distanceTo, so the result is in metres.
		double b = p.distanceTo(l1); 
		double c = l1.distanceTo(l2);
		// coinciding line points: the distance is that to the single point
		if (c == 0)
			return b;
		
		// get area
		double s = (a+b+c)/2;
		// For nearly collinear points rounding can make the product slightly negative, which gives
		// NaN here.
		double area = Math.sqrt(s*(s-a)*(s-b)*(s-c));
		
		// get height
		return 2*area/c;
	}
	
	/**
	 * The Douglas Peucker algorithm
	 * 
	 * @param in the input array, all points
	 * @param out the output array
	 * @param delta
	 * @return the number of points written to out
	 */
	static public int DouglasPeucker(Location[] in, Location[] out, double delta)
	{
		return DouglasPeucker(in, in.length, out, delta);
	}
	/**
	 * Only the first indices points are simplified; out must hold at least the returned count.
	 */
	static public int DouglasPeucker(final Location[] in, int indices, Location[] out, double delta)
	{
		DouglasPeucker dp = new DouglasPeucker(delta)
		{
			public double distance_to_line(int l1, int l2, int p)
			{
			    return Geometry.distance_to_line(in[l1],  in[l2], in[p]);
			}
		};

		// run writes at most indices entries, so this buffer never overflows.
		int[] ret = new int[indices];
		int cnt = dp.run(ret, indices);
		for (int i=0; i<cnt; i++)
			out[i] = in[ret[i]];
		return cnt;
	}
	static public int DouglasPeucker(final Location[] in, Vector<Location> out, double delta)
	{
		DouglasPeucker dp = new DouglasPeucker(delta)
		{
			public double distance_to_line(int l1, int l2, int p)
			{
			    return Geometry.distance_to_line(in[l1],  in[l2], in[p]);
			}
		};

		// Kept points are appended, so existing entries in out stay in front.
		int[] ret = new int[in.length];
		int cnt = dp.run(ret, in.length);
		for (int i=0; i<cnt; i++)
			out.add(in[ret[i]]);
		return cnt;
	}	
}
