/*
 * Implements a client for a line-based command protocol over a LedaSocket. connect() opens the
 * socket, creating one if none was supplied, and runs a handshake: the server sends a nonzero int,
 * the client answers 0 and waits for "ok". It then logs in with a line built from the version
 * string, user and password. Each request method sends one command word and swaps "ok"
 * acknowledgements. It then moves strings or files, sends "exit", disconnects and nulls the
 * socket, so a new connect() is needed before each request. The server's last reply is kept in
 * error_msg for get_error(); the logging and dialog hooks here have empty bodies.
 */
package com.cyratia.server;

import android.content.Context;
import android.hardware.SensorManager;

import com.cyratia.share.network.LedaSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class sTracksClient {
	 
	/**
	 * Null means no open connection; request methods use it without a null check, so connect()
	 * must succeed before each one.
	 */
	private LedaSocket sock;
	private int timeout;
	private float client_version;
	/**
	 * "A" plus the version with three decimals, for example 1.5f gives "A1.500"; it is the second
	 * field of the login line.
	 */
	private String client_string;

	private String host;
	private int port;

	/**
	 * Locale.US keeps the decimal point a '.' whatever the device locale; if formatting throws, an
	 * empty string is returned instead.
	 */
	private String format(String format, Object... params) {
		String str = "";
		try {
			str = String.format( Locale.US, format, params);
		} catch ( Exception ignore ) {};
		return str;		
	}
	
	/**
	 * Applies the stored timeout to the new socket, so s must not be null.
	 */
	public void set_socket ( LedaSocket s ) {
		sock = s;
		sock.setTimeout ( timeout );
	}
	/**
	 * Stored for sockets that connect() creates later, and applied at once to a socket already
	 * held.
	 */
	public void set_timeout ( int t ) {
		timeout = t;
		if ( sock != null ) {
			sock.setTimeout ( t );
		}
	}
	
	public void set_host(String host) {
		this.host = host;
	}
	public void set_port(int port) {
		this.port = port;
	}

	public void set_user(String user) {
		this.user = user;
	}
	public void set_password(String password) {
		this.password = password;
	}

	private String password;
	private String user;


	public void set_client_version ( float ver ) {
		client_version = ver;
		// Unlike the constructors, this uses the default locale, so the decimal separator follows
		// the device settings.
		client_string =	String.format ( "A%.3f", client_version );
	}

	private Context context;

	/**
	 * Host and port stay unset here, so connect() on a null socket would use a null host and port
	 * 0 unless set_host and set_port are called first.
	 */
	public sTracksClient ( Context ctp, LedaSocket Sock, float ClientVersion ) {
		context = ctp;
		timeout = 3000;
		sock = Sock;
		if ( sock != null ) {
			sock.setTimeout ( timeout );
		}
		client_version = ClientVersion;
		client_string = format ( "A%.3f", client_version );
	}

	/**
	 * No socket is created here; connect() builds one lazily with the stored timeout.
	 */
	public sTracksClient
	( Context ctp, String Host, int Port, float ClientVersion )
	{
		context = ctp;
		host = Host;
		port = Port;
		timeout = 3000;
		sock = null;
		client_version = ClientVersion;
		client_string = format ( "A%.3f", client_version );
	}

	/**
	 * Holds the last failure text or the raw server reply of the last request, read through
	 * get_error().
	 */
	private String error_msg;

	public String get_error() {
		return error_msg;
	}

	/**
	 * Returns 0 on success, 1 when the socket cannot connect or the handshake int is 0, and 2 when
	 * login is rejected. Example: version 2.0f, user "u", password "p" sends "login:A2.000:u:p",
	 * and a reply such as "ok:3.1" counts as success. On return 1 the socket is kept, so a retry
	 * reuses it.
	 */
	public int connect() {
		write_log("sTracksClient::connect " + " " + host + ":" + port);

		if (sock == null) {
			sock = new LedaSocket();
			sock.setTimeout(timeout);
		}
		if (sock.connect(host, port) == false) {
			error_msg = String.format("%s:%d  %s ", host, port, sock.getError());
			write_log( error_msg );
			acknowledge_dialog("No network connection.");
			return 1;
		} else {
			write_log("connect: ok");
		}
		write_log("socket: receive random r");
		// A received 0 is treated as a timeout, so only a nonzero value lets the handshake
		// continue.
		int r = sock.receiveInt();
		if (r != 0) {
			sock.sendInt(0);   // always answers 0
		} else {
			error_msg = "Network Problem:\nConnection Timeout";
			write_log( error_msg );
			acknowledge_dialog( error_msg );
			return 1;
		}
		// The boolean result of wait is not checked, so login proceeds even if "ok" did not
		// arrive.
		sock.wait("ok");

		write_log("send login string");
		String msg = "login:" + client_string + ":" + user + ":" + password;
		sock.sendString(msg);
		String str = sock.receiveString();
		if (str.startsWith("ok:")) {
			write_log("server version: " + str.substring(3) );
		} else {
			error_msg = "server error: " + str;
			acknowledge_dialog( "Invalid user or password." );
			write_log( error_msg );
			// The socket is dropped so that the next connect() builds a fresh one.
			sock.disconnect();
			sock = null;
			return 2;
		}
		return 0;
	}

	/**
	 * Empty hook; the log messages passed in are discarded.
	 */
	public void write_log ( String msg )
	{
	}

	public void disconnect() {
		if (sock == null) return;
		sock.disconnect();
		sock = null;
	}

	public ArrayList<String> get_course_list(boolean add_N_and_dist_info)
	{
		return get_track_or_course_list(1, add_N_and_dist_info);
	}

	public ArrayList<String> get_track_list(boolean add_N_and_dist_info)
	{
		return get_track_or_course_list(0, add_N_and_dist_info);
	}


	/**
	 * A value of 1 selects the route list and overrides the list/list-dist choice; any other value
	 * asks for tracks. The list is received into the file "tmp" in the cache directory, which each
	 * call overwrites. Each text line then becomes one entry. On IOException the lines read so far
	 * are returned, possibly none.
	 */
	public ArrayList<String> get_track_or_course_list(int course1_track0, boolean add_N_and_dist_info)
	{
		ArrayList<String> list = new ArrayList<>();
		String msg = add_N_and_dist_info ? "list-dist" : "list";
		if ( course1_track0 == 1 ) {
			msg = "list-routes-android";
		}
		write_log( "send: " + msg );
		sock.sendString( msg );
		sock.wait("ok");
		sock.sendString("ok");
		File f = new File( context.getCacheDir(), "tmp" );
    	sock.receiveFile( f );
    	sock.sendString("exit");
		sock.disconnect();
	    sock = null;
		try {
	    	BufferedReader br = new BufferedReader ( new FileReader(f) );
	    	String l = br.readLine();
	    	while ( l != null ) {
	    		list.add( l );
	    		l = br.readLine();
	    	}
			br.close();
	    } catch (IOException e) {
	    }
		return list;
	}

	/**
	 * The file is received only if the server first answers exactly "ok" and the client echoes
	 * "ok"; otherwise error_msg keeps the server's reply and false is returned.
	 */
	public boolean receive_wpt ( File out ) {
		write_log( "send:  getall-wpt" );
		sock.sendString( "getall-wpt" );
		boolean success = false;
		error_msg = sock.receiveString();
		write_log("success = " + error_msg);
		if ( error_msg.equals( "ok") ) {
			sock.sendString( "ok" );
			sock.receiveFile( out );
			success = true;
		}
		sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
		sock = null;
		return success;
	}

    public boolean send_wpt ( File infile ) { return send_wpt ( new File[] { infile }); }
	/**
	 * An empty array returns true without sending anything and leaves the socket connected.
	 * Otherwise success means the server's reply after the files is exactly "ok".
	 */
	public boolean send_wpt ( File[] infiles ) {
		if ( infiles.length == 0 ) return true;
		write_log( "send: put-wpt" );
		sock.sendString( "put-wpt" );
		sock.wait("ok");
		sock.sendFiles ( infiles );
		error_msg = sock.receiveString();
		write_log("success = " + error_msg);
    	sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
	    sock = null;
		return error_msg.equals("ok");
    }

    public boolean send_trk ( File infile ) { return send_trk ( new File[] { infile }); }
	/**
	 * Same exchange as send_wpt with the command "put-trk".
	 */
	public boolean send_trk ( File[] infiles ) {
		if ( infiles.length == 0 ) return true;
		write_log( "send: put-trk" );
		sock.sendString("put-trk");
	    sock.wait("ok");
	    sock.sendFiles ( infiles );
		error_msg = sock.receiveString();
		write_log("success = " + error_msg);
	    sock.sendString("exit");
		write_log("disconnect");
	    sock.disconnect();
	    sock = null;
		return error_msg.equals("ok");
    }

    public boolean send_crs ( File infile ) { return send_crs ( new File[] { infile }); }
	/**
	 * Same exchange as send_wpt with the command "put-routes-trk".
	 */
	public boolean send_crs ( File[] infiles ) {
		if ( infiles.length == 0 ) return true;
	    write_log( "send: put-routes-trk" );
		sock.sendString("put-routes-trk");
	    sock.wait("ok");
	    sock.sendFiles ( infiles );
		error_msg = sock.receiveString();
	    write_log( "success = " + error_msg );
	    sock.sendString("exit");
		write_log("disconnect");
	    sock.disconnect();
	    sock = null;
		return error_msg.equals("ok");
    }
    
    /**
     * Same exchange as send_wpt with the command "put-gpx"; an empty array again returns true with
     * the socket left open.
     */
    public boolean send_gpx ( File[] infiles )
   	{
    	if ( infiles.length == 0 ) return true;
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        write_log( "send: put-gpx" );
		sock.sendString("put-gpx");
	    sock.wait("ok");
	    
	    sock.sendFiles ( infiles );
		error_msg = sock.receiveString();
        write_log( "success = " + error_msg );
		sock.sendString("exit");
		write_log("disconnect");
	    sock.disconnect();
	    sock = null;
		return error_msg.equals("ok");
   	}
    
   
	/**
	 * The file name is followed by an "end" line. The file is read into out only when the reply is
	 * exactly "ok"; "exit" is sent either way.
	 */
	public boolean receive_trk ( File out, String filename )
	{
		write_log( "send:  get-trk" );
		sock.sendString("get-trk");
	    sock.wait("ok");	    
	    sock.sendString( filename );
	    sock.sendString("end");
		error_msg = sock.receiveString();
        write_log( "success = " + error_msg );		
		boolean success = error_msg.equals("ok");
		if ( success )
		    sock.receiveFile( out );
		sock.sendString("exit");
    	write_log("disconnect");
		sock.disconnect();
	    sock = null;
	    return success;
	}

	/**
	 * Identical to receive_trk apart from the command "get-routes-trk".
	 */
	public boolean receive_course(File out, String crsname) {
		write_log("send:  get-routes-trk");
		sock.sendString("get-routes-trk");
		sock.wait("ok");
		sock.sendString(crsname);
		sock.sendString("end");
		error_msg = sock.receiveString();
		write_log("success = " + error_msg);
		boolean success = error_msg.equals("ok");
		if (success)
			sock.receiveFile(out);
		sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
		sock = null;
		return success;
	}

	/**
	 * Identical to receive_trk apart from the command "get-gpx".
	 */
	public boolean receive_gpx ( File out, String filename )
	{
		write_log( "send:  get-gpx" );
		sock.sendString("get-gpx");
	    sock.wait("ok");	    
	    sock.sendString( filename );
	    sock.sendString("end");
		error_msg = sock.receiveString();
        write_log( "success = " + error_msg );
		boolean success = error_msg.equals("ok");
		if ( success )
		    sock.receiveFile( out );
		sock.sendString("exit");
    	write_log("disconnect");
		sock.disconnect();
	    sock = null;
	    return success;
	}

	/**
	 * Unlike receive_trk, no "end" follows the name, and the client must echo "ok" before the file
	 * arrives. The file is stored under filename inside dir.
	 */
	public boolean receive_srtm3 ( File dir, String filename )
	{
		write_log( "receive_srtm3: " + filename );
		File out = new File(dir, filename);
		sock.sendString("get-srtm3");
	    sock.wait("ok");
	    sock.sendString( filename );
	    error_msg = sock.receiveString();
	    write_log( "success = " + error_msg );
	    boolean success = error_msg.equals("ok");
	    if ( success ) {
    	    sock.sendString("ok");
    	    sock.receiveFile( out );
	    }
	    sock.sendString("exit");
		write_log("disconnect");
	    sock.disconnect();
	    sock = null;
	    return success;
	}
	
	/**
	 * Same exchange as receive_srtm3 with the command "send-file", but out is supplied by the
	 * caller.
	 */
	public boolean receive_file ( File out, String filename )
	{
		write_log( "receive_file: " + filename );
		sock.sendString("send-file");
	    sock.wait("ok");
	    sock.sendString( filename );
	    error_msg = sock.receiveString();
	    write_log( "success = " + error_msg );
	    boolean success = error_msg.equals("ok");
	    if ( success ) {
    	    sock.sendString("ok");
    	    sock.receiveFile( out );
	    }
	    sock.sendString("exit");
		write_log("disconnect");
	    sock.disconnect();
	    sock = null;
	    return success;
	}
	
	/**
	 * Success is the result of waiting for "ok" after the name; "end" and "exit" are sent whether
	 * or not it arrived.
	 */
	public boolean delete_waypoint ( String waypoint )
	{
		write_log( "client: delete " + waypoint );
		sock.sendString("del-waypoints");
		sock.wait("ok");
		sock.sendString( waypoint );

		boolean success = sock.wait("ok");
		write_log("success = " + success );
		sock.sendString("end");
		sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
		sock = null;
		return success;
	}
	
	/**
	 * Same exchange as delete_waypoint with the command "del".
	 */
	public boolean delete_track ( String track )
	{
		write_log( "client: delete " + track );
		sock.sendString("del");
		sock.wait("ok");
		sock.sendString( track );
		
		boolean success = sock.wait("ok");
		write_log("success = " + success );
		sock.sendString("end");
		sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
		sock = null;
		return success;
	}

	/**
	 * Same exchange as delete_waypoint with the command "del-routes".
	 */
	public boolean delete_course ( String crs )
	{
		write_log( "client: delete " + crs );
		sock.sendString("del-routes");
		sock.wait("ok");
		sock.sendString( crs );
		
		boolean success = sock.wait("ok");
		write_log("success = " + success );
		sock.sendString("end");
		sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
		sock = null;
		return success;
	}

	/**
	 * Returns true only for the exact reply "ok"; any other reply gives false after disconnecting.
	 */
	public boolean check_password()
	{
		write_log( "client: check password" );
		sock.sendString("check-passwd");
		String s = sock.receiveString();
		write_log( "s = " + s );
		sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
		sock = null;

		return s.equals("ok");
	}

	/**
	 * Neither wait result is checked, so the caller gets no signal whether the new password was
	 * accepted.
	 */
	public void send_password(String new_password)
	{
		write_log( "client: set password" );
		sock.sendString("passwd");
		sock.wait("ok");
		sock.sendString( new_password );
		sock.wait("ok");
		sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
		sock = null;
	}

	/**
	 * Sends "ok" after the server's "ok" and then exits, with no reply read back.
	 */
	public void create_password()
	{
		write_log( "client: create password" );
		sock.sendString("create-passwd");
		sock.wait("ok");
		sock.sendString("ok");
		sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
		sock = null;
	}

	/**
	 * Returns the server's string unchanged, with no check that it holds an address.
	 */
	public String get_email_address()
	{
		write_log( "client: get email" );
		sock.sendString("send-email");
		sock.wait("ok");
		sock.sendString("ok");
		String email_address = sock.receiveString();

		sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
		sock = null;
		return email_address;
	}

	/**
	 * Sends the token after the server's "ok"; success means the following reply is exactly "ok".
	 */
	public boolean send_strava_token ( String token ) {
		write_log("send strava token");
		sock.sendString( "strava-token" );
		sock.wait( "ok" );		
		sock.sendString( token );		
		error_msg = sock.receiveString();
		write_log("success = " + error_msg);
		sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
	    sock = null;
		return error_msg.equals("ok");
    }
	
    public boolean send_file ( File infile, String title ) {
    	return send_files ( new File[] { infile }, title );
    }
	public boolean send_files ( File[] infiles, String title ) {
		return send_files ( infiles, infiles.length, title );
	}

	/**
	 * The title must be accepted with "ok" before any files go out. If it is refused, error_msg
	 * keeps that reply and false is returned. n is passed on to sendFiles along with the array.
	 */
	public boolean send_files ( File[] infiles, int n, String title) {
		write_log("send_files");
		sock.sendString("put-file");
		sock.wait( "ok" );		
		sock.sendString( title );	
		
		error_msg = sock.receiveString();
		write_log("send title: " + error_msg);
		if ( error_msg.equals("ok") ) {
			sock.sendFiles( infiles, n );
			error_msg = sock.receiveString();
			write_log("send files: " + error_msg);
		}
		sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
	    sock = null;
		return error_msg.equals("ok");
    }
    
    /**
     * Sends one file with sendFile rather than the multi-file transfer; success means the reply is
     * exactly "ok".
     */
    public boolean send_crash_report ( File infile ) {
    	write_log("send crash report");
		sock.sendString("put-crash");
		sock.wait( "ok" );		
		sock.sendFile( infile );		
		error_msg = sock.receiveString();
		write_log("success = " + error_msg);
		sock.sendString("exit");
		write_log("disconnect");
		sock.disconnect();
	    sock = null;
		return error_msg.equals("ok");
    }
    
    /**
     * Empty hook that connect() calls with a message meant for the user, such as a connection or
     * login failure.
     */
    public void acknowledge_dialog ( String msg ) {

    }
}
