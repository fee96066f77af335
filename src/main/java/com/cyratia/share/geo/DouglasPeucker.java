package com.cyratia.share.geo;

/* Douglas Peucker algorithm.
 *
 * This algorithm looks for points that are insignificant for the shape of a polygon-chain and eliminates them
 *
 * The algorithm requires an output array that holds indices for points. It writes to this
 * array and returns the number of the stored indices.
 *
 * This implementation uses two arrays as an explicit stack of segments.
 */


public class DouglasPeucker
{
	double delta;
 
	/**
	 * Constructor, delta should be non-negative.
	 */
	public DouglasPeucker(double delta)
	{
		this.delta = delta;
	}
 
	/**
	 * The return value is the number of indices written to ret: the starting
	 * and endpoint plus each point that was too far away from the line between
	 * the kept points.
	 */
	public int run(int[] ret, int length)
	{
		// init
		if (length == 0)
			return 0;
 
		double dist;
		// Capacity length + 1 is enough because every segment on the stack is disjoint and at
		// least one index wide.
		DP_Stack list = new DP_Stack(length + 1);
 
		// start the algorithm
		list.push(0, length - 1);
		int count = 0;
		while (!list.empty())
		{
			int left = list.getLeft();
			int right = list.getRight();
			list.pop();
 
			// find the point to check on
			int index = 0;
			double distance = -1.0;
			for (int i = left + 1; i < right; ++i)
			{
				if ((dist = this.distance_to_line(left, right, i)) > distance)
				{
					// save the point with the biggest distance
					distance = dist;
					index = i;
				}
			}
			// A segment with no interior point leaves distance at -1, so it always keeps only its
			// left end.
			if (distance <= this.delta)
			{
				ret[count++] = left;
			}
			else
			{
				// The right half is pushed first so the left half is popped next, which writes
				// kept indices in ascending order.
				list.push(index, right);
				list.push(left, index);
			}
		}
		// Only left ends are written inside the loop, so the last point is added here unless
		// it is also the first.
		if (length > 1)
			ret[count++] = length - 1;
		return count;
	}
 
	/**
	 * The base version returns 0, so without an override run keeps only the first and last point.
	 */
	public double distance_to_line(int left, int right, int index)
	{
		// compute the distance between the line through the endpoints and the middlepoint
		// override this function
		return 0;
	}
 
	class DP_Stack
	{
		int[] left, right;
		int top;
 
		public DP_Stack(int count)
		{
			left = new int[count];
			right = new int[count];
			top = -1;
		}
 
		public void push(int l, int r)
		{
			top++; left[top] = l; right[top] = r;
		}
		public int getLeft()
		{
			return left[top];
		}
		public int getRight()
		{
			return right[top];
		}
		public void pop()
		{
			--top;
		}
		public boolean empty()
		{
			return top == -1;
		}
	}
}
