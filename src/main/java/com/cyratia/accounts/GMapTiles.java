/*
 * Requests a tile session from the Google Map Tiles createSession endpoint and reads the session
 * token, image format, expiry and tile size out of the JSON reply using plain string searches.
 * loadSessionToken posts a JSON body built from the map type, language and region, reads the whole
 * reply and unescapes backslash-u sequences. It then calls jsonValue once per field and stores the
 * results in the fields the getters return. Any network or parse exception is kept as text in
 * errorText and makes the call return false. writeLog and showToast are empty hooks for a subclass
 * to override.
 */
package com.cyratia.accounts;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GMapTiles
{
String errorText=null;
String sessionToken=null;
String imageFormat="";
long expiration=0;
int tileWidth=0;
int tileHeight=0;

String api_key;

public GMapTiles(String key)
	{
	api_key=key;
	}

public String getSessionToken()
	{
	return sessionToken;
	}

public String getImageFormat()
	{
	return imageFormat;
	}

public long getExpiration()
	{
	return expiration;
	}

public int getTileWidth()
	{
	return tileWidth;
	}

public int getTileHeight()
	{
	return tileHeight;
	}

public String getError()
	{
	return errorText;
	}

String unescapeUnicode(String s)
	{
	if (s==null)
		{
		return null;
		}

	int p,e,start=0;
	p=s.indexOf("\\u");

	while ((p>0)&&(s.charAt(p-1)=='\\'))
		{
		++p;
		p=s.indexOf("\\u",p);
		}

	String new_str="";

	while (p!=-1)
		{
		new_str+=s.substring(start,p);
		e=p+2+4;
		new_str+=(char)(Integer.parseInt(s.substring(p+2,e),16));
		start=e;
		p=s.indexOf("\\u",e);

		while ((p>0)&&(s.charAt(p-1)=='\\'))
			{
			++p;
			p=s.indexOf("\\u",p);
			}
		}

	return new_str+s.substring(start);
	}

/**
 * Finds "name": from fromIndex, skips spaces and an opening quote, and ends the value at the next
 * comma or else the next closing brace. It then trims one newline, trailing spaces and a closing
 * quote. For example, "tileWidth": 256, gives "256". Returns null when s is null or the key is
 * absent.
 */
private String jsonValue(String s,String name,int fromIndex)
	{
	if (s==null)
		{
		return null;
		}

	int p=s.indexOf("\""+name+"\":",fromIndex);

	if (p==-1)
		{
		return null;
		}

	// Steps over the two quotes, the name and the colon, for example 9+3 chars for tileWidth.
	p+=name.length()+3;

	while (s.charAt(p)==' ')
		{
		++p;
		}

	int start=(s.charAt(p)=='"')?p+1:p;
	int end=s.indexOf(",",p);

	if (end==-1)
		{
		end=s.indexOf("}",p);
		}

	if (s.charAt(end-1)=='\n')
		{
		--end;
		}

	while (s.charAt(end-1)==' ')
		{
		--end;
		}

	if (s.charAt(end-1)=='"')
		{
		--end;
		}

	return s.substring(start,end);
	}

public boolean loadSessionToken(String mapType,String language,String region)
	{
	errorText=null;
	String json=null;
	String urlStr="https://tile.googleapis.com/v1/createSession?key="+api_key;

	String jsonInput=
		"{'mapType': '"+mapType+"', "+
		"'language': '"+language+"', "+
		"'region': '"+region+"', "+
		"'layerTypes': ['layerRoadmap'] }";

	writeLog("Load SessionToken");
	writeLog(jsonInput);
	writeLog("");

	try
		{
		URL url=new URL(urlStr);
		HttpURLConnection connection=(HttpURLConnection)url.openConnection();

		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty("Accept-Charset","UTF-8");
		connection.setRequestProperty("Content-Type","application/json");
		
		try(OutputStream os=connection.getOutputStream())
			{
			byte[] input=jsonInput.getBytes("utf-8");
			os.write(input,0,input.length);
			}

		// HttpURLConnection throws here on an error HTTP status, so that failure lands in the
		// catch and sets errorText.
		InputStream is=connection.getInputStream();
		StringBuilder sb=new StringBuilder();
		byte[] data=new byte[1024];
		int len;

		while ((len=is.read(data))!=-1)
			{
			// Each chunk is decoded on its own with the platform default charset.
			sb.append(new String(data,0,len));
			}

		is.close();
		String str=sb.toString();

		if (str!=null)
			{
			str=unescapeUnicode(str);
			}

		connection.disconnect();
		json=str;
		}

	catch (Exception e)
		{
		errorText=e.toString();
		}

	writeLog("");

	if (errorText!=null)
		{
		writeLog("Token Error");
		writeLog(errorText);
		}

	else
		{
		writeLog("Session Token ("+mapType+")");
		writeLog(json);
		}

	writeLog("");

	// This runs even after a failed request: with json null the two strings become null and
	// parseLong throws, so the method still returns false.
	try
		{
		sessionToken=jsonValue(json,"session",0);
		imageFormat=jsonValue(json,"imageFormat",0);
		expiration=Long.parseLong(jsonValue(json,"expiry",0));
		tileWidth=Integer.parseInt(jsonValue(json,"tileWidth",0));
		tileHeight=Integer.parseInt(jsonValue(json,"tileHeight",0));
		}

	catch (Exception e)
		{
		errorText=e.toString();
		}

	if (errorText!=null)
		{
		return false;
		}

	return true;
	}

// Override these methods on the final class
// to show messages and write logfiles


public void writeLog(String text)
	{
	}

/**
 * Empty hook; nothing in this class calls it.
 */
public void showToast(String text)
	{
	}

}
