/*
 * Supplies terrain altitudes from SRTM3 elevation tiles, which are zipped .hgt files of 1201 by
 * 1201 big-endian 16-bit samples kept in srtm3_dir. When there is no table, or a query falls
 * outside the current window, getAltitude calls init. init picks a one-degree window with
 * half-degree bounds around the point and fills the shared table from one, two or four tiles
 * through read_data and read_tile; that query returns DISTANCE_UNDEFINED. A missing tile starts
 * download_tile on a background thread, capped per day by a counter file, and a .tmp file beside a
 * tile marks a download in progress. Later queries interpolate bilinearly in the table, and
 * updateAltitude averages their results over the last eight values.
 */
package com.cyratia.share.geo;

import android.location.Location;
import android.util.Log;

import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.network.HttpClient;
import com.cyratia.share.network.LedaSocket;
import com.cyratia.share.network.XClient;
import com.cyratia.share.system.MyThread;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.zip.ZipFile;

public class srtm3Matrix {

	/**
	 * Sentinel returned by getAltitude and updateAltitude when no altitude can be given, and the
	 * starting value of alt_avg.
	 */
	public static final double DISTANCE_UNDEFINED = -9999;

	String srtm3_url = "https://dds.cr.usgs.gov/srtm/version2_1/SRTM3/";
	int xserver_port = 9668;

	/**
	 * Fixed list of region names; no method shown here reads it.
	 */
	final String[] srtm3_regions = {
			"Eurasia",
			"North_America",
			"South_America",
			"Africa",
			"Australia",
			"Islands"
	};

	/**
	 * An SRTM3 tile holds 1201 samples per side for one degree, so neighbouring samples are 1/1200
	 * degree apart; table uses the same layout for the current window.
	 */
	final int width  = 1201;
	final int height = 1201;

	/**
	 * Upper bound on successful tile downloads per calendar day, enforced in download_tile through
	 * downloads.txt.
	 */
	final int MAX_DOWNLOADS_PER_DAY = 64;

	/**
	 * When false, read_tile only reports a missing tile and starts no download.
	 */
	boolean auto_download = true;

	/**
	 * Row-major altitudes for the window, row 0 at lat_max and column 0 at lon_min;
	 * Short.MIN_VALUE marks cells not yet filled. It is set to null after a failed read so the
	 * next query reinitialises.
	 */
	short[] table = null;

	/**
	 * Window bounds set by init; a query outside them triggers a reload.
	 */
	double lat_min, lat_max;
	double lon_min, lon_max;

	File srtm3_dir;

	/**
	 * Ring buffer of the last eight defined altitudes, with alt_sum kept equal to the sum of its
	 * slots.
	 */
	double[] alt_values = new double[8];
	double alt_sum = 0.0;
	double alt_avg = DISTANCE_UNDEFINED;
	int alt_count = 0;

	/**
	 * Set for the duration of init/read_data so a second init returns at once instead of clearing
	 * the table during a load.
	 */
	boolean initializing = false;
	boolean data_available = false;
	/**
	 * Volatile because the download thread clears it; at most one background tile download runs at
	 * a time.
	 */
	volatile boolean downloading = false;

	/**
	 * With a null loc no tile is loaded here; the first getAltitude finds table null and calls
	 * init.
	 */
	public srtm3Matrix(File srtm3_directory, Location loc, String url) {
		srtm3_dir = srtm3_directory;

		if (url != null) {
			srtm3_url = url;
		}

		lat_min = lon_min = 0.0;
		lat_max = lon_max = 0.0;
		table   = null;

		if (loc != null) {
			init(loc.getLatitude(),loc.getLongitude());
		}
	}

	//-------------------------------------------------------------------------

	protected void write_log(String msg) {
		Log.v("SRTM3", msg);
	}

	protected void show_error(String msg) {
		// override...
	}

	//-------------------------------------------------------------------------

	String format(String pattern, Object... objects) {
		// Locale.US keeps ASCII digits and a '.' decimal point in log text and tile names whatever
		// the device locale.
		return String.format(Locale.US, pattern, objects);
	}

	private double orientation(double Ax, double Ay, double Bx, double By, double Cx, double Cy) {
		return Math.signum((Ax-Bx)*(Ay-Cy)-(Ay-By)*(Ax-Cx));
	}

	/**
	 * Builds the tile base name from the integer parts of lat and lon, truncated toward zero, with
	 * the letter picked by sign; lat 47.0, lon 8.0 gives N47E008.
	 */
	private String hgt_name(double lat, double lon) {
		int iLat = (int) lat;
		int iLon = (int) lon;
		if (iLat >= 0) {
			if (iLon >= 0) {
				return format("N%02dE%03d", iLat,iLon);
			}
			return format("N%02dW%03d", iLat,-iLon);
		}
		if (iLon >= 0) {
			return format("S%02dE%03d", -iLat,iLon);
		}
		return format("S%02dW%03d", -iLat,-iLon);
	}

	//-------------------------------------------------------------------------

	public void set_url(String url) {
    	// Only later downloads use the new base; tiles already on disk stay in use.
    	srtm3_url = url;
		write_log("set url = "+url);
	}

	public void set_auto_download(boolean flag) {
		auto_download = flag;
	}

	//-------------------------------------------------------------------------

	public double lat_min() { return lat_min; }
	public double lat_max() { return lat_max; }

	public double lon_min() { return lon_min; }
	public double lon_max() { return lon_max; }

	//-------------------------------------------------------------------------

    private boolean get_http(String url, File file, final MyProgressDialog progress) {
    	write_log("get_http: " + url);

    	HttpClient http = new HttpClient(url) {
			@Override
			public void showProgress(int percent) {
				if (progress != null) progress.setProgress(percent);
			}
		};

		http.setReadTimeout(300000);

		if (http.getFile(file)) {
			return true;
		}

		String error = http.getError();
		write_log("HTTP Client Error");
		write_log(error);

		String redirect = http.getRedirectUrl();

		if ((redirect != null) && !redirect.equals(url)) {
			write_log("HTTP Redirect: " + redirect);
			return get_http(redirect, file, progress);
		}

		return false;
	}

	//-------------------------------------------------------------------------

	boolean receive_file(String host, File local_file, String path_string) {
		//--------------------------
		write_log("srtm3: receive " + path_string);

		// The .tmp file beside the target marks a transfer in progress; if it already exists this
		// call returns true without connecting, so two callers never write the same file.
		File tmp_file = new File(local_file.getPath()+".tmp");
		if (tmp_file.exists()) {
			write_log("srtm3: in progress "+local_file.getName());
			return true;
		}

		try { tmp_file.createNewFile(); } catch (Exception e) {}

		String id = local_file.getName().replace(".hgt.zip","");

		String msg;

		LedaSocket socket = new LedaSocket();

		//--------------------------

		if (!socket.connect(host,9667)) {
			msg = String.format("%s: %s ", host, socket.getError());
			write_log(msg); show_error(msg);
			tmp_file.delete();
			return false;
		}

		// The steps must run in this order: read the greeting int, answer 0, wait for ok, log in,
		// then ask for send-file and pass the path.
		socket.receiveInt();
		socket.sendInt(0);
		socket.wait("ok");
		socket.sendString("login:A0.00:anonymous:no_check");
		String access = socket.receiveString();

		socket.sendString("send-file");
		socket.wait("ok");
		socket.sendString(path_string);

		msg = socket.receiveString();
		write_log("msg = "+msg);

		boolean success = true;

		// An error reply leaves an empty tile file; read_tile reads an empty file as a tile of
		// zero altitudes, so the same tile is not requested again.
		if (msg.startsWith("error:")) {
			write_log("create empty srtm3 file");
			try { local_file.createNewFile(); } catch (Exception e) {}
		}
		else if (msg.equals("ok")) {
			socket.sendString("ok");
			socket.receiveFile(tmp_file);
		}
		else {
			// Any other reply counts as failure, though the connection is still closed below.
			success = false;
		}

		socket.sendString("exit");

		write_log("disconnect");
		socket.disconnect();

		// Whatever .tmp file remains, including the empty one created above when nothing was
		// received, is renamed onto the tile and reported to onTileDownload.
		if (tmp_file.exists()) {
			tmp_file.renameTo(local_file);
			onTileDownload(local_file);
		}

		return success;
	}

	//-------------------------------------------------------------------------

	public boolean download_tile(File local_file, MyProgressDialog progress) {

		// Downloads one tile into local_file through a .tmp file and returns true only when the
		// file is renamed into place; it is called from read_tile's background thread with a null
		// progress.
		int downloads = 0;

		Date today = new GregorianCalendar().getTime();
		String pattern = "yyyy-MM-dd";
		SimpleDateFormat date_formatter = new SimpleDateFormat(pattern);
		String today_string = date_formatter.format(today);

		String download_date_string = null;
		String download_count_string = null;

		File count_file = new File(srtm3_dir, "downloads.txt");

		// downloads.txt holds today's date as yyyy-MM-dd on line one and the count on line two; a
		// count from another day is ignored, so the limit starts again at zero each day.
		if (count_file.exists()) {
			try {
				FileReader file_reader = new FileReader(count_file);
				BufferedReader buffered_reader = new BufferedReader(file_reader);

				download_date_string = buffered_reader.readLine();
				download_count_string = buffered_reader.readLine();

				buffered_reader.close();
			}
			catch (Exception e) {
				write_log("srtm3: "+e.toString());
			}
		}

		if ((download_date_string != null) && (download_count_string != null)) {
			if (download_date_string.equals(today_string)) {
				downloads = Integer.parseInt(download_count_string);
			}
		}

		//---------------------

		write_log("srtm3: downloads today = " + downloads);

		// After 64 successful downloads on the same date, every further call returns false until
		// the date changes or deleteFiles removes the counter.
		if (downloads >= MAX_DOWNLOADS_PER_DAY) {
			write_log("srtm3: MAX_DOWNLOADS_PER_DAY = "+MAX_DOWNLOADS_PER_DAY);
			return false;
		}

		//---------------------

		String file_name = local_file.getName();

		write_log("srtm3: download " + file_name + "  count = " + downloads);

		if (progress != null) {
			progress.setMax(1024);
			progress.setProgress(0);
		}

		// srtm3_url starts with the host name, optionally after a scheme which is skipped; the part
		// from the first slash on is the path on that host.
		int index = srtm3_url.indexOf("://");
		String url = (index < 0) ? srtm3_url : srtm3_url.substring(index + 3);
		index = url.indexOf("/");
		String xhost = url.substring(0,index);
		String xpath = url.substring(index) + "/" + file_name;

		write_log("srtm3: xhost = "+xhost);
		write_log("srtm3: xpath = "+xpath);

		XClient xclient = new XClient();
		xclient.setHost(xhost);
		xclient.setPort(xserver_port);
		// Writing to .tmp first means read_tile sees the download as in progress and never opens a
		// partial zip.
		File tmp_file = new File(local_file.getPath()+".tmp");
		boolean success = xclient.getFile(xpath, tmp_file);

		String error = xclient.getError();
		xclient.disconnect();

		// A transfer that succeeds still counts as failed if the rename fails.
		if (success) success = tmp_file.renameTo(local_file);

		// Only successful downloads increase the daily count; the file is rewritten with today's
		// date, so yesterday's count is replaced.
		if (success) {
			downloads++;
			try {
				FileWriter file_writer = new FileWriter(count_file);
				BufferedWriter bufffered_writer = new BufferedWriter(file_writer);
				bufffered_writer.write(today_string);
				bufffered_writer.newLine();
				bufffered_writer.write(format("%d", downloads));
				bufffered_writer.newLine();
				bufffered_writer.close();
			}
			catch (Exception e) {
				write_log("srtm3: "+e.toString());
			}
		}
		else {
			show_error("srtm3: download failed.");
			write_log("srtm3: download failed.");
			if (error != null) write_log("srtm3: " + error);

			write_log("srtm3: delete "+local_file.getName());
			write_log("");

			// On failure both the tile and the .tmp file are removed, so the next read of this
			// tile finds it missing and can try again.
			if (local_file.exists()) {
				local_file.delete();
			}
			tmp_file.delete();
		}

		return success;
	}

	//-------------------------------------------------------------------------

	public void deleteFiles() {
		// Removes every entry in the directory, including downloads.txt, which also resets the
		// daily download count.
		File[] files = srtm3_dir.listFiles();
		if (files == null) return;
		for (int i=0; i < files.length; i++) {
			files[i].delete();
		}
	}

	//-------------------------------------------------------------------------

	protected void onTileDownload(File zip_file) {}

	//-------------------------------------------------------------------------

	void init(double lat, double lon) {
		// Allocates the table once and keeps it across calls, except after a failed read, when
		// read_data sets it to null.
		write_log(format("srtm3: init %.6f  %.6f", lat, lon));

		//--------------------------
		// Tabelle anlegen
		//--------------------------

		if (table == null) {
			write_log("srtm3: allocate table");
			// The table needs about 2.9 MB (1201 x 1201 shorts); if allocation fails, table stays
			// null and later queries retry.
			try { table = new short[width*height]; }
			catch (OutOfMemoryError e) {}
			if (table == null) {
				write_log("srtm3: out of memory");
				return;
			}
		}

		//--------------------------
		// Tabelle überprüfen
		//--------------------------

		if (initializing) {
			write_log("srtm3: init still in progress");
			return;
		}

		// data_available stays false until read_data sets it, so getAltitude reports no data while
		// the table is being filled.
		initializing = true;
		data_available = false;

		//--------------------------
		// Grenzen setzen
		//--------------------------

		lon_min = Math.round(lon * 2.0) * 0.5 - 0.5;
		lon_max = lon_min + 1.0;

		// Both bounds land on half-degree marks with the point inside; lat 47.3 gives
		// round(94.6)=95, so 47.0 to 48.0, and lat 47.8 gives round(95.6)=96, so 47.5 to 48.5.
		lat_min = Math.round(lat * 2.0) * 0.5 - 0.5;
		lat_max = lat_min + 1.0;

		//--------------------------
		// Tabelle löschen
		//--------------------------

		for (int index=0; index < table.length; index++) {
			// Every cell starts as the unfilled marker; a cell that no tile fills keeps it and
			// makes getAltitude return undefined nearby.
			table[index] = Short.MIN_VALUE;
		}

		read_data();
	}

	//-------------------------------------------------------------------------

	void read_data() {
		// Picks one of four layouts from the fractional part of the window bounds and copies each
		// needed tile part to its place in table.
		write_log("srtm3: read_data download = " + auto_download);

		String msg = "";

		int x0, y0;
		int x1 = 1200;
		int y1 = 1200;

		String f0_name = "";
		String f1_name = "";
		String f2_name = "";
		String f3_name = "";

		msg = format("Bounds: %.2f %.2f %.2f %.2f",lat_min,lat_max,lon_min,lon_max);
		write_log(msg);

		//--------------------------
		//	Einfach: Alles kommt aus der gleichen Tile
		//--------------------------

		double lat_s = Math.abs(lat_min) % 1.0;
		// Both values are 0.0 or 0.5 because init sets the bounds on half-degree marks;
		// whole-degree windows use one tile, and half-degree ones split over two or four.
		double lon_s = Math.abs(lon_min) % 1.0;

		// Set true before the reads; any tile that fails sets it back to false.
		data_available = true;

		if ((lat_s == 0.0) && (lon_s==0.0)) {
			f0_name = hgt_name(lat_min, lon_min);
			x0 = 0;
			y0 = 0;

			write_log("");
			write_log(format("srtm3: %s(%d,%d,%d,%d)", f0_name, x0,y0, x1,y1));
			write_log("");

			if (!read_tile(f0_name, x0, y0, x1, y1,  0, 0)) {
				data_available = false;
			}
		}

		//--------------------------
		//	Oben <--> Unten
		//--------------------------

		if ((lat_s == 0.5) && (lon_s==0.0)) {

			// With lat_min 47.5, f0 is the N48 tile, whose rows 600 to 1199 (lat 48.5 down) go to
			// table rows 0 to 599, and f1 is N47, whose rows 0 to 599 go to table rows 600 to
			// 1199.
			double dir = -0.5;

			x0 = 0;
			y0 = 0;

			f0_name = hgt_name(lat_max + dir, lon_min);
			f1_name = hgt_name(lat_min + dir, lon_min);

			x1 = 1200;
			y1 = 600;

			write_log("");
			write_log(format("srtm3: %s(%d,%d,%d,%d)", f0_name, x0,y0+600, x1,y1));
			write_log(format("srtm3: %s(%d,%d,%d,%d)", f1_name, x0,y0, x1,y1));
			write_log("");

			if (!read_tile(f0_name, x0,y0+600, x1,y1,  0,0)) {
				data_available = false;
			}

			if (!read_tile(f1_name, x0,y0, x1,y1,  0,600)) {
				data_available = false;
			}
		}

		//--------------------------
		// Rechts <--> Links
		//--------------------------

		if ((lat_s == 0.0) && (lon_s==0.5)) {

			// With lon_min 8.5, f0 is the E008 tile, whose columns 600 to 1199 go to table columns
			// 0 to 599, and f1 is E009, whose columns 0 to 599 go to table columns 600 to 1199.
			double dir = -0.5;

			x1 = 600;
			y1 = 1200;

			f0_name = hgt_name(lat_min, lon_min + dir);
			f1_name = hgt_name(lat_min, lon_max + dir);

			x0 = 600;
			y0 = 0;

			write_log("");
			write_log(format("srtm3: %s(%d,%d,%d,%d)", f0_name, x0,y0, x1,y1));

			x0 = 0;
			y0 = 0;

			write_log(format("srtm3: %s(%d,%d,%d,%d)", f1_name, x0,y0, x1,y1));
			write_log("");

			if (!read_tile(f0_name, 600,0, 600,1200,  0,0))   {data_available = false;}
			if (!read_tile(f1_name, 0,0,   600,1200,  600,0))   {data_available = false;}
		}

		//--------------------------
		// 4 eckpunkte in 4 Tiles
		//--------------------------

		if ((lat_s == 0.5) && (lon_s==0.5)) {

			double lat_dir = -0.5;
			double lon_dir = -0.5;

			x1 = 600;
			y1 = 600;

			// Each corner tile gives the quarter that touches the window: f0 north-west gives its
			// south-east quarter, f1 north-east its south-west, f2 south-west its north-east, and
			// f3 south-east its north-west.
			f0_name = hgt_name(lat_max + lat_dir, lon_min + lon_dir);
			f1_name = hgt_name(lat_max + lat_dir, lon_max + lon_dir);

			f2_name = hgt_name(lat_min + lat_dir, lon_min + lon_dir);
			f3_name = hgt_name(lat_min + lat_dir, lon_max + lon_dir);

			x0 = 600;
			y0 = 600;

			write_log("");
			write_log(format("srtm3: %s(%3d,%3d)", f0_name, x0,y0,x1,y1));

			x0 = 0;
			y0 = 600;

			write_log(format("srtm3: %s(%3d,%3d)", f1_name, x0,y0,x1,y1));

			x0 = 600;
			y0 = 0;

			write_log(format("srtm3: %s(%3d,%3d)", f2_name, x0,y0,x1,y1));

			x0 = 0;
			y0 = 0;

			write_log(format("srtm3: %s(%3d,%3d)", f3_name, x0,y0,x1,y1));
			write_log("");

			//---------------------

			if (!read_tile(f0_name, 600,600,  600,600,  0,0))   {data_available = false;}
			if (!read_tile(f1_name, 0,600,    600,600,  600,0)) {data_available = false;}
			if (!read_tile(f2_name, 600,0,  600,600,  0,600))   {data_available = false;}
			if (!read_tile(f3_name, 0,0,    600,600,  600,600)) {data_available = false;}
		}

		if (!data_available) {
			write_log("srtm3: data not available (read errors)");
			// Dropping the table makes the next getAltitude call init again, which retries tiles
			// that were downloading or missing.
			table = null;
		}

		initializing = false;

		return;
	}

	//-------------------------------------------------------------------------

	boolean read_tile(String name, int x0, int y0, int x_count, int y_count,  int Dx, int Dy) {
		// Copies a block of x_count by y_count samples, starting at tile row y0 and column x0,
		// into table at row Dy and column Dx. It returns false for a missing, in-progress, corrupt
		// or short tile.
		byte[] buf;

		int y_max = y0 + y_count;

		int x,y;
		int offset;
		short v_new;
		short v_last;
		int count;

		// A missing tile starts a background download unless one is running and reports failure now; the next
		// getAltitude outside the window or after table reset calls init again and picks up the
		// file once it exists.
		File f = new File(srtm3_dir,name + ".hgt.zip");
		if (f.exists() == false) {

			if (auto_download && !downloading) {
				downloading = true;
				new MyThread() {
					@Override
					public void run() {
						try { download_tile(f,null); }
						finally { downloading = false; }
					}
				}.start();
			}
			return false;
		}

		// A .tmp file means a download is still writing this tile; reading is put off until it has
		// been renamed.
		File tmp = new File(f.getPath()+".tmp");
		if (tmp.exists()) {
			write_log("tmp_file existing");
			return false;
		}

		long length = f.length();

		InputStream zfile = null;
		ZipFile zipFile = null;

		// A zero-length file comes from an error reply in receive_file and is read as zeros below.
		if (length == 0) {
			write_log("srtm3: "+f.getName() + " is empty.");
		}
		else {
			write_log("srtm3: open: "+f.getName());
			write_log("srtm3: size: "+f.length());

			try {
				zipFile = new ZipFile(f.getPath());
				// Only the first entry of the zip is read, as the tile data.
				zfile   = zipFile.getInputStream(zipFile.entries().nextElement());
			}
			catch (IOException e) {
				write_log(e.toString());
			}

			// An unreadable zip is deleted so the tile counts as missing next time and is
			// downloaded again.
			if (zfile == null) {
				write_log("srtm3: delete corrupted zip file.");
				f.delete();
				return false;
			}

		}

		//-----------------------

		int index=0;
		int counter=0;

		count = 0;


		// The zip stream cannot seek, so rows before y0 are read and discarded, and reading stops
		// at y_max.
		for (y=0; y < y_max; y++) {

			buf = new byte[width*2];
			count = 0;

			if (zfile != null) {
				// A single read may return fewer bytes, so the loop keeps reading until a full row
				// of 2402 bytes is in or the stream ends.
				while (count < width*2) {
					try {
						int anz = zfile.read(buf, count, width*2-count);
						if (anz < 0) break;
						count += anz;
					}
					catch (IOException e) {
						write_log(e.toString());
						break;
					}
				}
			}
			else {
				// empty tile file: fill the row with zero altitudes
				for (int k=0; k < width*2; k++) {
					buf[k] = 0;
				}
				count = width*2;
			}


			// A short row means the tile is truncated; nothing after this row is written, and the
			// call reports failure.
			if (count != width*2) {
				write_log("srtm3: read_tile: count = "+count);
				return false;
			}

			if (y < y0) continue;

			//-----------------------

			offset = (Dy+y-y0)*width + Dx;
			// Voids are filled with the last valid sample to their left in the same row, and with
			// 0 when a row starts with a void.
			v_last = 0;

			for (x=0; x < x_count; x++) {

				index = (x0+x)*2;

				// Samples are big-endian signed 16-bit; bytes 0x01 0x2C give 300, and 0x80 0x00
				// gives -32768, the void marker.
				v_new = (short) (((buf[index]&0xFF) << 8) + (buf[index+1]&0xFF));
				if (v_new == Short.MIN_VALUE) {
					counter++;
				}
				else {
					v_last = v_new;
				}

				table[offset+x] =	v_last;
			}
		}

		write_log("srtm3: bad points = "+counter);

		//-----------------------

		try {
			if (zfile != null) zfile.close();
			if (zipFile != null) zipFile.close();
		}
		catch (IOException e) {
			write_log(e.toString());
		}

		//-----------------------

		return true;
	}

	//-------------------------------------------------------------------------

	private double polar_dist(double lon1, double lat1, double lon2, double lat2) {
		double lon1_rad = (lon1*Math.PI/180.0);
		double lat1_rad = (lat1*Math.PI/180.0);

		double lon2_rad = (lon2*Math.PI/180.0);
		double lat2_rad = (lat2*Math.PI/180.0);

		double earth_radius_in_m = 6371000;
		double cos_w = Math.sin(lat1_rad)*Math.sin(lat2_rad)+Math.cos(lat1_rad)*Math.cos(lat2_rad)*Math.cos(lon1_rad-lon2_rad);
		if (cos_w > 1.0) cos_w = 1.0;
		if (cos_w < -1.0) cos_w = -1.0;
		return earth_radius_in_m*Math.acos(cos_w);
	}

	//-------------------------------------------------------------------------

	public double getAltitude(Location loc) {
		return getAltitude(loc.getLatitude(),loc.getLongitude());
	}

	/**
	 * Returns the altitude at the point, rounded to 0.01, or DISTANCE_UNDEFINED when the point
	 * needs a new window, the data failed to load, or a neighbouring cell is unfilled.
	 */
	public double getAltitude(double lat, double lon) {
		double altitude = DISTANCE_UNDEFINED;

		// The call that starts a load still returns undefined, even when init fills the table; the
		// caller gets a value on a later call.
		if ((table == null) || (lon < lon_min) || (lon > lon_max) || (lat < lat_min) || (lat > lat_max)) {
			write_log("srtm3: getAltitude --> init");
			init(lat, lon);
			return altitude;
		}

		// Covers a table that exists while its last read did not complete.
		if (!data_available) {
			write_log("srtm3: data not available");
			return altitude;
		}

		int  lo_index_x, lo_index_y;
		int up_index_x, up_index_y;

		// Row index counts south from lat_max in 1/1200 degree steps; with lat_max 48.0 and lat
		// 47.5, (0.5 x 1200) gives row 600.
		lo_index_y = (int) ((lat_max - lat) * 1200.0);
		if (lo_index_y > 1199) lo_index_y = 1199;
		up_index_y = lo_index_y + 1;

		lo_index_x = (int) ((lon - lon_min) * 1200.0);
		if (lo_index_x > 1199) lo_index_x = 1199;
		up_index_x = lo_index_x + 1;

		// At lat == lat_min or lon == lon_max the lower index is held at 1199 so the upper index
		// stays inside the table row or column.
		double z00 = table[lo_index_y * width + lo_index_x];
		double z01 = table[lo_index_y * width + up_index_x];
		double z11 = table[up_index_y * width + up_index_x];
		double z10 = table[up_index_y * width + lo_index_x];


		//	only if all four corner values are defined
		if ((z00 != Short.MIN_VALUE) && (z01 != Short.MIN_VALUE) && (z10 != Short.MIN_VALUE) && (z11 != Short.MIN_VALUE)) {
			// offsets inside the grid cell (in grid units)
			double dx = (lon - lon_min) * 1200.0 - lo_index_x;
			// ddx and ddy are always 1 because the upper index is the lower plus one, so dx and dy
			// are fractions of one grid cell.
			int  ddx = up_index_x - lo_index_x;

			double dy = (lat_max - lat) * 1200.0 - lo_index_y;
			int  ddy = up_index_y - lo_index_y;

			// Bilinear interpolation: with z00=100, z01=104, z10=108, z11=112, dx=0.25 and dy=0.5,
			// z0 is 101, z1 is 111, and the result is 106.
			double z0 = z00 + (z01-z00)*dx/ddx;
			double z1 = z10 + (z11-z10)*dx/ddx;

			altitude = z0 + (z1-z0)*dy/ddy;
			// Rounds half up to two decimals; 106.123 becomes 106.12.
			altitude = Math.floor(altitude * 100 + 0.5) * 0.01;
		}
		else {
			write_log("srtm3: result = undefined");
		}

		return altitude;
	}

	//-----------------------------------------------------------------------------

	public void clearBuffer() {
		// Empties the ring buffer, so updateAltitude returns DISTANCE_UNDEFINED until a defined
		// altitude arrives.
		alt_count = 0;
		alt_sum = 0.0;
		alt_avg = DISTANCE_UNDEFINED;

		for (int index=0; index < alt_values.length; index++) {
			alt_values[index] = 0.0;
		}
	}

	//-----------------------------------------------------------------------------

	public double updateAltitude(Location loc) {
		return updateAltitude(loc.getLatitude(),loc.getLongitude());
	}

	/**
	 * Returns the average of up to the last eight defined altitudes; an undefined reading is
	 * skipped and the previous average is returned.
	 */
	public double updateAltitude(double lat, double lon) {
		double altitude = getAltitude(lat,lon);

		if (altitude != DISTANCE_UNDEFINED) {

			int index = alt_count % alt_values.length;
			// The running sum drops the value in the slot being overwritten; for the first eight
			// values that slot is still 0.0.
			alt_sum = alt_sum - alt_values[index] + altitude;
			alt_values[index] = altitude;

			alt_count++;

			// Before the buffer is full it divides by the number of values so far: 100 then 102
			// give 101. From the eighth value on it divides by eight.
			if (alt_count < alt_values.length) {
				alt_avg = alt_sum / alt_count;
			}
			else {
				alt_avg = alt_sum / alt_values.length;
			}
		}

		// The average is below -1000 only when it is still the undefined sentinel, since no
		// defined value has arrived yet.
		if (alt_avg < -1000) {
			write_log(String.format("SRTM3 UPDATE: alt_avg = %.2f", alt_avg));
		}

		return alt_avg;
	}

	//-----------------------------------------------------------------------------

	public static double getDistance(Location loc) {
		// Distance in metres from the location to the nearest grid point of the 1/1200-degree
		// grid.
		return loc.distanceTo(closestPoint(loc));
	}

	public static Location closestPoint(Location from) {
		Location closest;
		double lat = from.getLatitude();
		double lon = from.getLongitude();

		closest = new Location("gps");
		// Rounds each coordinate to the nearest multiple of 1/1200 degree; lat 47.0005 gives
		// floor(56401.1)=56401, which is 47.000833.
		lat = Math.floor(lat*1200.0+0.5) / 1200.0;
		lon = Math.floor(lon*1200.0+0.5) / 1200.0;
		closest.setLatitude(lat);
		closest.setLongitude(lon);

		return closest;
	}

	//----------------------------------------------------------------------------

	private double interpolate_plane(double x1,double y1, double z1,
									double x2,double y2, double z2,
									double x3,double y3, double z3,
									double x4,double y4) {

		double   a1, a2, a3;
		double v1x, v1y, v1z;
		double v2x, v2y, v2z;
		double   d;

		v1x = x2-x1; v1y = y2-y1; v1z = z2-z1;
		v2x = x3-x1; v2y = y3-y1; v2z = z3-z1;

		a1 =  v1y * v2z - v1z * v2y;
		a2 =  v1z * v2x - v1x * v2z;
		a3 =  v1x * v2y - v1y * v2x;

		d = - (a1*x1 + a2*y1 + a3*z1);

		double z4 = - (a1*x4 + a2*y4 + d)/a3;

		return z4;
	}

	//----------------------------------------------------------------------------

}
