/*
 * Talks to the Strava REST API v3 for one account: OAuth token exchange and refresh, athlete and
 * activity queries, uploads, deletion, and turning downloaded activity streams into a track file
 * through TrkWriter. Most authenticated calls go through refreshAndExec, which renews the token
 * when needed and then runs executeRequest. executeRequest leaves the response body in the shared
 * result field and failure text in errorText. Callers read result directly or pull values from it
 * with jsonValue, a plain text search rather than a JSON parser. Each request replaces result, so
 * it must be read before the next call. The hooks ack, showToast, update and writeLog have empty
 * bodies, so a subclass can override them.
 */
package com.cyratia.accounts;

import com.cyratia.gpx.TrkWriter;
import com.cyratia.share.network.HttpsClient;
import com.cyratia.share.network.MultipartUtility;
import com.cyratia.share.system.MyThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Strava
{
	/**
	 * Text of the last caught exception; executeRequest and uploadActivity reset it to "" before
	 * working.
	 */
	String errorText = "";
	/**
	 * Unescaped body of the last response, or null after a failed request or a failed token
	 * refresh; a successful DELETE stores a fixed message instead.
	 */
	String result = null;

	/**
	 * When non-null, executeRequest streams the response body into this file instead of into
	 * result, so result stays null.
	 */
	File file = null;
	/**
	 * Target directory for write_tmp_file; when null the dumps are skipped.
	 */
	File tmp_dir = null;

	/**
	 * Filled by loadAthleteTotals; distance and ascent are truncated to whole numbers.
	 */
	int total_tracks = 0, total_dist = 0, total_ascent = 0;

	String access_token = "";
	String refresh_token = "";
	/**
	 * Token expiry in epoch seconds, compared with System.currentTimeMillis() / 1000 in
	 * refreshAndExec.
	 */
	long expiration = 0;
	
	public void setTmpDir(File dir) { tmp_dir = dir; }
	public void setAccessToken(String at) { access_token = at; }
	public void setRefreshToken(String rt) { refresh_token = rt; }
	public void setExpiration(long exp) { expiration = exp; }
	public String getAccessToken() { return access_token; }
	public String getRefreshToken() { return refresh_token; }
	public long getExpiration() { return expiration; }
	public String getError() { return errorText; }
	public String getResult() { return result; }
	public int getTotalTracks() { return total_tracks; }
	public int getTotalDistance() { return total_dist; }
	public int getTotalAscent() { return total_ascent; }
    
    public static final String www = "www.strava.com";
    public static final String api_url = "https://www.strava.com/api/v3";
    
	/**
	 * Returns the text URL-encoded as UTF-8, or unchanged if encoding throws.
	 */
	String encodeURL(String txt)
    {
		try
		{
            txt = URLEncoder.encode(txt, "UTF-8");
		}
		catch (Exception e) { }
		
        return txt;
    }
	
	String unescapeUnicode(String txt)
	{
		if (txt == null) return null;

		int i = txt.indexOf("\\u");
		// A backslash before the match means the text holds an escaped backslash followed by a
		// literal u, so the search moves on to the next match.
		while (i > 0 && txt.charAt(i - 1) == '\\')
		{
			i += 1;
			i = txt.indexOf("\\u", i);
		}

		String res = "";
		int k = 0;
		while (i != -1)
		{
			res += txt.substring(k, i); //  substring(begin index, end index - 1)

			// The four hex digits are read base 16, e.g. "00e9" gives 233, the character é.
			int h = Integer.parseInt(txt.substring(i + 2, i + 6), 16);
			res += (char) h;

			k = i + 6;
			i = txt.indexOf("\\u", k);
			while (i > 0 && txt.charAt(i - 1) == '\\')
			{
				i += 1;
				i = txt.indexOf("\\u", i);
			}
		}

		// Appends the text after the last escape; with no escapes k is 0 and the whole input is
		// kept.
		res += txt.substring(k);

		return res;
	}

	/**
	 * Overwrites tmp_dir/name with txt plus a newline in the platform default charset; write
	 * errors are ignored.
	 */
	void write_tmp_file(String name, String txt)
	{
		if (tmp_dir == null) return;
		
		File fil = new File(tmp_dir, name);
		try
		{
			FileOutputStream out = new FileOutputStream(fil);
			out.write(txt.getBytes());
			out.write('\n');
			out.close();
		}
		catch (IOException e) { }
	}

	/**
	 * Finds the first "name": at or after idx in result and returns the raw text up to the next
	 * comma, minus a leading quote and a trailing } or quote. For
	 * {"id":12,"firstname":"Ann","x":1}, "firstname" gives Ann and "id" gives 12. A JSON null
	 * comes back as the text "null". The search is not confined to one object, so it can run into
	 * later ones. Returns null when result is null or the key is absent.
	 */
	private String jsonValue(String name, int idx)
	{
		String res = null;

		if (result == null)  return res;

		String var = "\"" + name + "\":";

		idx = result.indexOf(var, idx);
		if (idx == -1)  return res;

		idx += var.length();
		// "name": "quoted string value"
		if (result.charAt(idx) == '"')  idx += 1;

		int idx2 = result.indexOf(",", idx);
		// last name in json object has no comma, only a "}"
		if (idx2 == -1) idx2 = result.length();
		else
		{
			// could also be comma as part of quoted string
			if (result.charAt(idx2-1) == '}')  idx2 -= 1;
			// Both trims can apply, so for "b":"s"}, the value is s.
			if (result.charAt(idx2-1) == '"')  idx2 -= 1;
		}

		res = result.substring(idx, idx2);

		return res;
	}

	/**
	 * Joins all lines with their terminators dropped, in the platform default charset; on a read
	 * error it returns what was read so far.
	 */
	String readStream(InputStream iStream)
	{
		StringBuilder ret = new StringBuilder();
	    BufferedReader rd = null;
	    try
	    {
	        rd = new BufferedReader(new InputStreamReader(iStream));
	        String line = null;
	        while ((line = rd.readLine()) != null) ret.append(line);
	    }
	    catch (IOException e) 
	    {
	    	e.printStackTrace();
		}
	    finally
	    {
	        if (rd != null)
	        {
	            try
	            {
	                rd.close();
	            }
	            catch (IOException e)
	            {
	            	e.printStackTrace();
	            }
	        }
	    }
	    return ret.toString();
	} 

    /**
     * Clears the tokens locally; an expiration of 0 makes the next refreshAndExec go to the
     * refresh branch.
     */
    public void logout()
    {
	    access_token = "";
    	refresh_token = "";
    	expiration = 0;
    }

    /**
     * Exchanges an authorization code for tokens on a background MyThread and returns at once; new
     * tokens arrive later through update.
     */
    public void login(final String code)
    {
    	MyThread t = new MyThread()
    	{
    		public void run()
    		{ refreshAndExec(code,null,null); }
    	};
    	t.start();
    }

	/**
	 * Runs the token check on a background thread; the refresh request is sent only when the token
	 * has 300 seconds or less left.
	 */
	public void refresh()
    {
		MyThread t = new MyThread()
    	{
    		public void run()
    		{ refreshAndExec(null,null,null); }
    	};
    	t.start();
    }

	/**
	 * Runs the token step before every authenticated request. A non-null code forces an
	 * authorization_code grant; otherwise a refresh_token grant runs when the remaining lifetime
	 * is 300 seconds or less. Example: expiration 1000300 at time 1000000 leaves 300, which is not
	 * above 300, so it refreshes. If the token request fails, result is null and the request in
	 * url is not sent.
	 */
	private void refreshAndExec(String code, String url, String method)
    {
		writeLog("");
		writeLog("Strava: refreshAndExec");
		writeLog("code = " + code);
		writeLog("url = " + url);
		writeLog("method = " + method);
		
	    long sec = expiration - System.currentTimeMillis() / 1000;
	    writeLog("remaining: " + sec + " sec");
	    
	    if (code == null  &&  sec > 300)
	    {
	    	writeLog("no refresh necessary");
	    	if (url != null) executeRequest(url, method);
	    }
	    else
	    {
		    writeLog("refreshing token");
		    
		    boolean first_login = false;
		    
		    if (code != null) first_login = true;

		    HttpsClient client = new HttpsClient();
		    client.setHost(www);
		    client.setPort("443");
		    client.setSSL(true);
		    client.setRequestType("POST");
		    
		    String client_id = "YOUR_CLIENT_ID";
			String secret = "YOUR_CLIENT_SECRET"; // secret
			
			String urlPath = "api/v3/oauth/token";
			
			// The client id, secret and code or refresh token travel as query parameters of the
			// POST.
			if (first_login) urlPath += "?client_id=" + client_id + "&client_secret=" + secret + "&grant_type=authorization_code&code=" + code;
			else urlPath += "?client_id=" + client_id + "&client_secret=" + secret + "&grant_type=refresh_token&refresh_token=" + refresh_token;
        
		    HttpsClient.HttpsResult res = client.loadString(urlPath);
		    
		    if (res.hasError())  
		    {
		    	writeLog("Strava: " + res.getErrorText());
		    	result = null;
		    	// Only a failed code exchange clears the access token; a failed refresh keeps the
		    	// old one.
		    	if (code != null)  access_token = "";
		    	return;
		    }
		    String str = res.getString();

			// {"token_type":"Bearer","expires_at":1392195916,"expires_in":21600,"refresh_token":"----------","access_token":"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"}
			int idx, idx2;

	    	// The value lies between the colon and the next comma or }, with the quote after the
	    	// colon and the one before the end dropped: for "access_token":"abc"} this yields abc.
	    	idx = str.indexOf("access_token");
	    	if (idx != -1)
	    	{
			    idx = str.indexOf(":", idx);
			    idx2 = str.indexOf(",", idx);
			    if (idx2 == -1) idx2 = str.indexOf("}", idx);

	    		access_token = str.substring(idx+2, idx2-1);
	    	}

	    	idx = str.indexOf("refresh_token");
	    	if (idx != -1)
	    	{
			    idx = str.indexOf(":", idx);
			    idx2 = str.indexOf(",", idx);
			    if (idx2 == -1)  idx2 = str.indexOf("}", idx);
			    
			    refresh_token = str.substring(idx+2, idx2-1);
	    	}
	    	
	    	// The key is matched with its closing quote and colon because the value is an unquoted
	    	// number, so substring keeps every character up to the delimiter.
	    	idx = str.indexOf("expires_at\":");
	    	if (idx != -1)
	    	{
			    idx = str.indexOf(":", idx);
			    idx2 = str.indexOf(",", idx);
			    if (idx2 == -1)  idx2 = str.indexOf("}", idx);
			    
			    String sub = str.substring(idx+1, idx2);
		    	expiration = Integer.parseInt(sub);
	    	}

	    	// Hands the new tokens to the update hook; the last argument is true only for a code
	    	// exchange.
	    	update(access_token, refresh_token, expiration, first_login);

			if (url != null) executeRequest(url, method);
	    }
    }

    /**
     * Clears result and errorText first, so after an exception result is null and errorText holds
     * the exception. HttpURLConnection.getInputStream throws for error status codes, which also
     * lands in errorText.
     */
    void executeRequest(String urlString, String method)
    {
		FileOutputStream out = null;
		result = null;
		errorText = "";

		String authorization = "Bearer " + access_token;

        try
        {
        	URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod(method);
            con.setUseCaches(false);
            con.setDoInput(true);
			con.setRequestProperty("Authorization", authorization);
			con.setRequestProperty("Accept-Charset", "UTF-8");
            
            if (method.equals("GET"));
            
            // No body is written, so POST parameters must be in the URL query.
            if (method.equals("POST"))
            {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            
            if (method.equals("DELETE"))
            {
            	// getResponseCode sends the request; only the status is checked, and a status of
            	// 400 or above leaves result null without setting errorText.
            	int sc = con.getResponseCode();
            	if (sc < 400) result = "Activity has been removed.";
            	con.disconnect();
            	return;
            }
            else
            {
	            InputStream in = con.getInputStream();
	    		byte buf[] = new byte[1024];
	    		int count;
	    		StringBuilder sb = new StringBuilder();

	    		if (file != null) out = new FileOutputStream(file);  
	    		while ((count = in.read(buf)) != -1)
	    		{
	    			if (out != null)  out.write(buf, 0, count);
	    			else sb.append(new String(buf, 0, count));
	    		}
	    		in.close();

	    		if (out != null)  out.close();
	    		else
	    		{
	    			result = sb.toString();
	    			// Escapes are decoded here so callers search plain text.
	    			if (result != null)  result = unescapeUnicode(result);
	    		}
	    		
	            con.disconnect();
            }
        }
        catch (Exception e)
        {
        	errorText = "Strava Request: " + e.toString(); 
        }
        
        if (errorText != null) writeLog("Strava Error: " + errorText);
     }
    
    /**
     * str_out needs at least three slots; each gets jsonValue's raw text, which may be null or
     * "null".
     */
    public void getCurrentAthlete(String[] str_out)
    {
		refreshAndExec(null, api_url + "/athlete", "GET");
		if (result != null && str_out != null)
		{
			str_out[0] = jsonValue("firstname", 0);
			str_out[1] = jsonValue("lastname", 0);
			str_out[2] = jsonValue("email", 0);
		}
    }
    
    /**
     * Makes two requests: the athlete record for its id, then the stats. Starting jsonValue at k
     * scopes count, distance and elevation_gain to the first match after "all_ride_totals"; e.g.
     * "distance":1234.5 gives 1234. A parse failure leaves the earlier totals.
     */
    public void loadAthleteTotals()
    {
    	refreshAndExec(null, api_url + "/athlete", "GET");
		if (result == null) return;
		String id = jsonValue("id", 0);

		refreshAndExec(null, api_url + "/athletes/" + id + "/stats", "GET");
		if (result == null) return;

		int k = result.indexOf("\"all_ride_totals\"");
		if (k == -1)  return;

		try
		{
			total_tracks = Integer.parseInt(jsonValue("count", k));
			total_dist = (int) Double.parseDouble(jsonValue("distance", k));
			total_ascent = (int) Double.parseDouble(jsonValue("elevation_gain", k));
		}
		catch (Exception e) { }
    }
    
    /**
     * Posts a multipart form to /uploads with the current access token, without going through
     * refreshAndExec, so an expired token is not renewed here. The file parameter hides the file
     * field.
     */
    public void uploadActivity(String file_name, File file, String data_type, String activity_type, String description)
    {
		errorText = "";
		result = null;

		String authorization = "Bearer " + access_token;

        try
        {
            MultipartUtility multipart = new MultipartUtility(api_url + "/uploads", authorization, "UTF-8");
            multipart.addField("name", file_name);
            multipart.addField("data_type", data_type);
            multipart.addField("activity_type", activity_type);
            multipart.addField("description", description);
            
            // add file part
            multipart.addFile("file", file);

            result = multipart.connect();
        }
        catch (Exception e)
        {
			errorText = e.toString();
        }
    }

    public void checkUploadStatus(String uploadid)
    {
    	// result
		// {"id":233,"external_id":"rolle.trk","error":null,"status":"Your activity is still being processed.","activity_id":null}
		// {"id":243,"external_id":"rolle.trk","error":null,"status":"Your activity is ready.","activity_id":385844888}
		refreshAndExec(null, api_url + "/uploads/" + uploadid, "GET");
    }
    
    public void retrieveActivity(String actid)
    {
		refreshAndExec(null, api_url + "/activities/" + actid, "GET");
		if (result == null) return;

		File old_file = file;
		file = null;

		int i, i2;
		String token = "\"polyline\":";
		i = result.indexOf(token);
		if (i == -1) return;

		// Skips the token and the opening quote; the value ends at the next quote.
		i += token.length() + 1;
		i2 = result.indexOf("\"", i);
		String poly = result.substring(i, i2);
		
		// JSON doubles backslashes inside strings, so they are halved before decoding.
		Polyline polyline = new Polyline(poly.replace("\\\\", "\\"));
		List<Polyline.Point> pl = polyline.decode();
		int count = pl.size();
		
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("length = %d\n", count));
		for (int i1 = 0; i1 < pl.size(); ++i1) sb.append((pl.get(i1)).toString());
		String txt = sb.toString();

		file = old_file;
    	if (file != null)
		{
			FileOutputStream out;
			try
			{
				out = new FileOutputStream(file);
		        txt = sb.toString();
				out.write(txt.getBytes());
			}
			catch (IOException e) { }
		}
    }

	/**
	 * Finds the stream whose "type" is dataname and parses its "data" array up to the first ']'.
	 * The type marker must come before its data array. With out_data null it only counts, so
	 * callers size arrays first. Example: "data":[0, 1,3] gives count 3 and values 0, 1, 3.
	 * out_data must hold every value, or indexing throws.
	 */
	private int parseStream(String txt, String dataname, double [] out_data)
	{
		int i = 0, i2 = 0;

		String dataid = "\"type\":\"" + dataname + "\"";
		i = txt.indexOf(dataid, i);
		if (i == -1) return 0;

		String token = "\"data\"";
		i = txt.indexOf(token, i);
		if (i == -1)  return 0;

		token = "[";
		i = txt.indexOf(token, i);
		if (i == -1) return 0;
		i += 1;

		token = "]";
		int k = txt.indexOf(token, i);
		if (k == -1) return 0;

		int count = 0;

		while (i < k)
		{
			while (Character.isWhitespace(txt.charAt(i))) i += 1;

			i2 = i;
			while (txt.charAt(i2) != ',' && txt.charAt(i2) != ']')  i2 += 1;

			double val = 0;
			if (out_data != null)
			{
				try
				{
					// Values that fail to parse, such as null entries, are stored as 0; parsing
					// goes through float, so precision is float.
					val = Float.parseFloat(txt.substring(i, i2));
				}
				catch (Exception e) { }
				
				out_data[count] = val;
			}

			i = i2 + 1;
			count += 1;
		}

		return count;
	}

	/**
	 * Parses the latlng stream's pairs [[lat,lon],...] into the two arrays. Each pair is read up
	 * to its ']', and the loop stops when the next character is not a comma, i.e. at the outer
	 * ']'. Example: [[1.5,2.5],[3,4]] gives lat {1.5, 3}, lon {2.5, 4} and returns 2.
	 */
	private int parseStreamLatLng(String txt, double [] out_lat, double [] out_lon)
	{
		int i, i2;

		i = 0; i2 = 0;

		String dataid = "\"type\":\"latlng\"";
		i = txt.indexOf(dataid, i);
		if (i == -1)  return 0;

		String token = "\"data\"";
		i = txt.indexOf(token, i);
		if (i == -1)  return 0;

		token = "[";
		i = txt.indexOf(token, i);
		if (i == -1)  return 0;
		i += 1;

		int k = txt.length() - 1;

		int count = 0;

		while (i < k)
		{
			while (txt.charAt(i) != '[') i += 1;
			i += 1;

			i2 = i; while (txt.charAt(i2) != ',') i2 += 1;
			double val = Float.parseFloat(txt.substring(i, i2));
			out_lat[count] = val;

			i = i2 + 1; i2 = i; while (txt.charAt(i2) != ']') i2 += 1;
			val = Float.parseFloat(txt.substring(i, i2));
			out_lon[count] = val;

			i = i2 + 1;
			count += 1;
			if (txt.charAt(i) != ',') break;
		}

		return count;
	}

	/**
	 * Builds the summary with getDescription, requests the streams, sizes every array by the
	 * number of time samples and writes one track point per sample. Streams that are absent leave
	 * zeros in their arrays, since parseStream returns without writing.
	 */
	public void downloadActivity(String actid, File out_trk)
	{
		String desc = getDescription(actid);
		if (desc == null)
		{
			write_tmp_file("strava_error.txt", "ERROR = " + errorText); 
			return;
		}

		write_tmp_file("strava_info.txt", desc);
		int i, i2;

		String trainer = null, device = null;

		i = desc.indexOf("name="); 
		if (i != -1)
		{
			i2 = desc.indexOf(";", i);
			// The activity name is the text after "name=" up to the next ';'.
			trainer = desc.substring(i+5, i2);
			if (trainer.startsWith("ROUVY"))
			{
			  trainer = trainer.replace("ROUVY - ", "");
			  // replaceAll takes a regex, so the escaped bar removes every "| " sequence.
			  trainer = trainer.replaceAll("\\| ", "");
			  device = "Rolle@Rouvy";
			}
		}
		showToast(trainer);

		int start = 0;
		i = desc.indexOf("start=");
		if (i != -1)
		{
			i2 = desc.indexOf(";", i);
			// start is the activity start in epoch seconds, from getDescription.
			start = Integer.parseInt(desc.substring(i+6, i2));
		}

		String _token = "time,";
		_token += "latlng,";
		_token += "distance,";
		_token += "altitude,";
		_token += "velocity_smooth,";
		_token += "heartrate,";
		_token += "cadence,";
		_token += "watts,";
		_token += "temp";
		// Stream keys are joined by commas in one path segment; this request replaces result,
		// which is why desc was taken first.
		refreshAndExec(null, api_url + "/activities/" + actid + "/streams/" + _token + "?resolution=high", "GET");
		String txt = result;
		if (txt == null)
		{
			showToast("downloadActivity: txt =  null"); 
			return;
		}

		// The time stream's length sizes all arrays, so no other stream may have more samples.
		int i3 = parseStream(txt, "time", null);
		write_tmp_file("strava_stream.txt", txt);

		double[] all_lat = new double[i3];
		double[] all_lon = new double[i3];
		parseStreamLatLng(txt, all_lat, all_lon);

		double[] all_time = new double[i3];
		parseStream(txt, "time", all_time);

		double[] all_elev = new double[i3];
		parseStream(txt, "altitude", all_elev);

		double[] all_dist = new double[i3];
		parseStream(txt, "distance", all_dist);

		double[] all_speed = new double[i3];
		parseStream(txt, "velocity_smooth", all_speed);

		double[] all_hrate = new double[i3];
		parseStream(txt, "heartrate", all_hrate);

		double[] all_watt = new double[i3];
		parseStream(txt, "watts", all_watt);

		String name = out_trk.getName();
		name = name.replace(".trk", "");
		String dsc = desc + "points=" + i3 + ";";
		TrkWriter trw = new TrkWriter(out_trk);
		trw.begin_track(name, "", device, trainer, dsc);
		for (int ii = 0; ii < i3; ++ii)
		{
			// Stream time is seconds since the start; adding start makes it epoch seconds, e.g.
			// 1600000000 + 30, and it is passed on below in milliseconds.
			int time = (int) all_time[ii] + start; // start time

			int rounds = 0, cadence = 0;
			trw.add_point(0, time*1000L, all_lon[ii], all_lat[ii], all_elev[ii],
					5, all_speed[ii], all_dist[ii], 0,
					(int)all_hrate[ii], (int)all_watt[ii], cadence, rounds);
		}
		trw.finish_track();
	}

	/**
	 * On a status below 400 result holds the fixed removal message; otherwise it is null.
	 */
	public void deleteActivity(String actid)
    {
		refreshAndExec(null, api_url + "/activities/" + actid, "DELETE");
    }
    
    public void listActivityLaps(String actid)
    {
		refreshAndExec(null, api_url + "/activities/" + actid + "/laps", "GET");
    }

    public void ack(String file_name, String text) { }
    public void showToast(String text) { }
    public void update(String access_token, String refresh_token, long expiration, boolean persist) { }
    public void writeLog(String log){ }

    public void listActivityZones(String actid)
    {
		refreshAndExec(null, api_url + "/activities/" + actid + "/zones", "GET");
    }

    /**
     * Returns one summary line per activity on the requested page, each found by a "name" key.
     * Every value is the first occurrence of its key at or after that "name". Example: distance
     * 25340, moving_time 4500 and average_speed 6.5 m/s become "25.3 km 1:15 h" and 23.4 km/h (m/s
     * times 3.6).
     */
    public ArrayList<String> getTrackList(int page_idx, int page_size)
    {
		refreshAndExec(null, api_url + "/athlete/activities?page=" + page_idx + "&per_page=" + page_size, "GET");
		ArrayList<String> out = new ArrayList<>();
		if (result == null) return out;
		
		int i = result.indexOf("\"name\"");
		while (i != -1)
		{
			String id = jsonValue("id", i);
			if (id == null) id = null;

			String manual = jsonValue("manual", i);
			if (manual == null) manual = "false";

			String start_date = jsonValue("start_date_local", i);
			if (start_date == null) start_date = "yyyy-mm-dd hh:mm";

			float dist_km = 0, ascent_m = 0, avg_speed = 0;
			String dist = jsonValue("distance", i);
			if (dist != null) dist_km = Float.parseFloat(dist);

			String ascent = jsonValue("total_elevation_gain", i);
			if (ascent != null) ascent_m = Float.parseFloat(ascent);

			String speed = jsonValue("average_speed", i);
			if (speed != null) avg_speed = (float) 3.6 * Float.parseFloat(speed);

			int total_sec = 0;
			String time = jsonValue("moving_time", i);
			if (time != null) total_sec = Integer.parseInt(time);

			int hour = total_sec / 3600;
			int min = (total_sec - hour * 3600) / 60;

			// start_date must have at least 16 characters; the fallback text has exactly 16.
			String date = start_date.substring(0, 10);
			String time2 = start_date.substring(11, 16);
			
			String info = date + " " + time2;
			// Locale.US keeps a decimal point whatever the device locale.
			info += String.format(Locale.US, " %5.1f km %2d:%02d h  %4.0f m  %4.1f km/h", dist_km/1000, hour, min, ascent_m, avg_speed);
			info += " manual=" + manual;

			out.add(info + " id=" + id);
			
			// Searching from i + 6 moves past the six-character token just found.
			i = result.indexOf("\"name\"", i + 6);
		}
		
		return out;
    }

    /**
     * Builds a "key=value;" summary of the activity, or "" when the request fails. Values missing
     * from the response are left out, and name and description are also skipped when JSON null.
     * countLaps runs a second request, so result holds the laps afterwards.
     */
    public String getDescription(String actid)
    {
    	String desc = "";
    	
		refreshAndExec(null, api_url + "/activities/" + actid, "GET");
		if (result == null) return desc;

// name, description, time, elapsed_time, breaks, start, end, dist, ascent, avgspeed, maxspeed, avghrate, maxhrate, avgpower, maxpower, laps
		String name = jsonValue("name", 0);
		if (name != null && !name.equals("null")) desc += "name=" + name + ";";

		String dtext = jsonValue("description", 0);
		if (dtext != null && !dtext.equals("null")) desc += "description=" + dtext + ";";

		int sec = 0;
		String time = jsonValue("moving_time", 0);
		if (time != null)
		{
			sec = Integer.parseInt(time);
			desc += "time=" + time + ";";
		}

		int elapsed = 0;
		String elapsed_time = jsonValue("elapsed_time", 0);
		if (elapsed_time != null)
		{
			elapsed = Integer.parseInt(elapsed_time);
			desc += "elapsed_time=" + elapsed_time + ";";
			// breaks is elapsed minus moving time, e.g. 4000 - 3600 = 400 seconds.
			desc += "breaks=" + (elapsed - sec) + ";";
		}
		
		String start_date = jsonValue("start_date_local", 0);
		if (start_date != null)
		{
			// The Z is matched as a literal, so the time is read in the JVM's default time zone;
			// end adds the elapsed seconds parsed above.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			Date date = formatter.parse(start_date, new ParsePosition(0));
			long start = date.getTime() / 1000;
			desc += "start=" + start + ";";
			long end = start + elapsed;
			desc += "end=" + end + ";";
		}

		String dist = jsonValue("distance", 0);
		if (dist != null) desc += "dist=" + dist + ";";

		String ascent = jsonValue("total_elevation_gain", 0);
		if (ascent != null) desc += "ascent=" + ascent + ";";

		String speed = jsonValue("average_speed", 0);
		if (speed != null) desc += "avgspeed=" + speed + ";";
		String speed_max = jsonValue("max_speed", 0);
		if (speed_max != null) desc += "maxspeed=" + speed_max + ";";

		String avg_hrate = jsonValue("average_heartrate", 0);
		if (avg_hrate != null) desc += "avghrate=" + avg_hrate + ";";
		String max_hrate = jsonValue("max_heartrate", 0);
		if (max_hrate != null) desc += "maxhrate=" + max_hrate + ";";

		String avg_watts = jsonValue("average_watts", 0);
		if (avg_watts != null) desc += "avgpower=" + avg_watts + ";";
		String max_watts = jsonValue("max_watts", 0);
		if (max_watts != null) desc += "maxpower=" + max_watts + ";";

		int laps = countLaps(actid);
		desc += "laps=" + laps + ";";
		
		return desc;
    }

    /**
     * Counts occurrences of the text lap_index in the laps response; returns 0 when the request
     * fails.
     */
    int countLaps(String actid)
    {
    	int count = 0;
    	
    	refreshAndExec(null, api_url + "/activities/" + actid + "/laps", "GET");
		if (result == null) return count;

		int i = result.indexOf("lap_index");
		while (i != -1)
		{
			count += 1;
			i = result.indexOf("lap_index", i + 8);
		}

		return count;
    }

} // Strava
