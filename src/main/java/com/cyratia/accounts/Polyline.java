/*
 * Decodes a string in Google's encoded polyline format into points holding latitude and longitude
 * as integer millionths of a degree. decode resets curPos and reads values in pairs through
 * nextValue. It adds each value to a running sum, because every pair is a delta from the previous
 * point.
 */
package com.cyratia.accounts;

import java.util.ArrayList;
import java.util.List;

class Polyline
{
String code;
int curPos;

public class Point
	{
	int lat,lon;

	public Point(int l,int L)
		{
		lat=l;
		lon=L;
		}

	int getLatE6()
		{
		return lat;
		}

	int getLonE6()
		{
		return lon;
		}

	double getLat()
		{
		return (double)lat/1e6;
		}

	double getLon()
		{
		return (double)lon/1e6;
		}
	}

public Polyline(String s)
	{
	code=s;
	curPos=0;
	}

int nextValue()
	{
	int result=0;
	int shift=0;
	int b;

	do {
		// Each char minus 63 carries 5 data bits, and bit 0x20 set means more chars follow.
		b=(int)code.charAt(curPos)-63;
		result|=(b&0x1f)<<shift;
		shift+=5;
		++curPos;
		}
	
	while (b>=0x20);

	int value=result>>1;

	// lowest bit of the raw value carries the sign
	if ((result&1)!=0)
		{
		// Zigzag sign: a raw 3 shifts to 1 and ~1 gives -2.
		value=~value;
		}

	return value;
	}

public List<Point> decode()
	{
	List<Point> list=new ArrayList<Point>();
	int lat=0,lng=0,x,y;

	curPos=0;

	while (curPos<code.length())
		{
		lat+=nextValue();
		lng+=nextValue();

		// Moves from 1e5 to 1e6 scale: 3850000 becomes 38500000.
		x=(int)(((double)lat/1e5)*1e6);
		y=(int)(((double)lng/1e5)*1e6);
		list.add(new Point(x,y));
		}

	return list;
	}

}
