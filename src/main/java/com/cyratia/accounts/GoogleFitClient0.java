/*
 * Holds a fitness-client API in which every method does nothing. The query methods report not
 * connecting, not connected, no account name and no duplicate session. TAG and OAUTH_REQUEST are
 * public constants; nothing in this class reads them.
 */
package com.cyratia.accounts;

import android.app.Activity;

public class GoogleFitClient0
{
public final static String TAG="BasicHistoryApi";
public final static int OAUTH_REQUEST=9100;

public GoogleFitClient0(Activity activity)
	{
	}

public void connectAfterResolution()
	{
	}

public void connect()
	{
	}

public void connect(Runnable callback)
	{
	}

public boolean isConnecting()
	{
	return false;
	}

public boolean isConnected()
	{
	return false;
	}

public void write_log(String text)
	{
	}

public void toast(String text)
	{
	}

public void disconnect()
	{
	}

public void connectSilent()
	{
	}

public void revokeAuth()
	{
	}

public String getAccountName()
	{
	return null;
	}

public void ack(String session_id,String activity_id)
	{
	}

/**
 * Always false, whatever the name and time range.
 */
public boolean duplicate_handler(String session_name,long start,long end)
	{
	return false;
	}

public void insertBikingSession(
	String sessionName,
	long begin,
	long end,
	float distance,
	float calories)
	{
	}

public void deleteSession(String activity,long begin,long end)
	{
	}
}
