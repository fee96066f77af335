package com.cyratia.share.system;

/**
 * A Thread whose bodies can pause with sleep(int) without handling InterruptedException.
 */
public class MyThread extends Thread
{
	/**
	 * An interrupt ends the pause early; the thread's interrupted status is then cleared.
	 */
	public void sleep(int msec)
	{
		try
		{
			Thread.sleep(msec);
		}
		catch (InterruptedException e)
		{
		}
	}
}
