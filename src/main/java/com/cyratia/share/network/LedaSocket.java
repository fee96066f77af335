package com.cyratia.share.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The framed connection to the app's own servers.
 * Framing: an int is 4 bytes big-endian; a string is an int length and its UTF-8 bytes; a file is
 * its name as a string, an int size and its bytes; a group of files is an int count and the files.
 * Failures are kept in getError: receiveInt then gives 0 and receiveString "".
 * progress_init and progress report the bytes of a file transfer to subclasses.
 */
public class LedaSocket
{
	/**
	 * 1 MiB cap on a received string, so a bad length cannot cause a huge allocation.
	 */
	static final int MAX_STRING = 1 << 20;

	Socket socket;
	DataInputStream in;
	DataOutputStream out;
	int timeout = 10000;
	/**
	 * "" means no error. Only connect clears it; every other call only sets it.
	 */
	String error = "";

	/**
	 * Takes effect at once on an open socket and is also used by the next connect.
	 */
	public void setTimeout(int msec)
	{
		timeout = msec;
		try {
			if (socket != null) socket.setSoTimeout(msec);
		} catch (IOException e) {
			error = e.toString();
		}
	}

	public boolean connect(String host, int port)
	{
		// Closes any earlier connection first, so one LedaSocket holds at most one.
		disconnect();
		try {
			socket = new Socket();
			// The same timeout bounds the connect and, through setSoTimeout, each blocking read.
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			// Buffered; each send method flushes at its end so the frame goes out whole.
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			error = "";
			return true;
		} catch (Exception e) {
			error = e.toString();
			// Drops the half-opened socket, so in and out are null again.
			disconnect();
			return false;
		}
	}

	public String getError()
	{
		return error;
	}

	public void disconnect()
	{
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
		socket = null;
		in = null;
		out = null;
	}

	// ------------- hooks for subclasses -------------
	public void progress_init(int total) {}
	/**
	 * Called on the transferring thread. total is the byte count of the transfer and amount the
	 * bytes done so far.
	 */
	public void progress(int amount, int total) {}

	// ------------- ints and strings -------------
	public boolean sendInt(int value)
	{
		try {
			out.writeInt(value);
			out.flush();
			return true;
		} catch (Exception e) {
			error = e.toString();
			return false;
		}
	}

	/**
	 * Before connect, in is null; the caught exception then gives 0. Check getError to tell that
	 * apart from a real 0.
	 */
	public int receiveInt()
	{
		try {
			return in.readInt();
		} catch (Exception e) {
			error = e.toString();
			return 0;
		}
	}

	public boolean sendString(String s)
	{
		try {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			out.writeInt(b.length);
			out.write(b);
			out.flush();
			return true;
		} catch (Exception e) {
			error = e.toString();
			return false;
		}
	}

	public String receiveString()
	{
		try {
			int n = in.readInt();
			// A negative length, or one over MAX_STRING, ends the read; the rest of that frame
			// stays unread.
			if (n < 0 || n > MAX_STRING) throw new IOException("bad string length " + n);
			byte[] b = new byte[n];
			// readFully waits for all n bytes; a plain read may return fewer.
			in.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		} catch (Exception e) {
			error = e.toString();
			return "";
		}
	}

	// Receives one string and tells whether it is s.
	public boolean wait(String s)
	{
		return receiveString().equals(s);
	}

	// ------------- files -------------
	public boolean sendFile(File f)
	{
		// A single file goes without the count int in front of it.
		return sendFiles(new File[] { f }, 1, false);
	}

	public boolean sendFiles(File[] files)
	{
		// A group: the count, then every file.
		return sendFiles(files, files.length);
	}

	public boolean sendFiles(File[] files, int n)
	{
		return sendFiles(files, n, true);
	}

	private boolean sendFiles(File[] files, int n, boolean group)
	{
		// An n larger than the array is cut to its length.
		n = Math.min(n, files.length);
		int total = 0;
		// Sizes are summed before sending, and progress is reported against that sum.
		for (int i = 0; i < n; i++) total += (int) files[i].length();
		progress_init(total);
		try {
			if (group) out.writeInt(n);
			int sent = 0;
			byte[] buf = new byte[8192];
			for (int i = 0; i < n; i++) {
				File f = files[i];
				byte[] name = f.getName().getBytes(StandardCharsets.UTF_8);
				out.writeInt(name.length);
				out.write(name);
				// The size is taken from length() before reading, so the file must not change
				// during the send.
				out.writeInt((int) f.length());
				try (InputStream is = new FileInputStream(f)) {
					int k;
					// The receiver reads exactly the size sent above; the bytes sent here must
					// match it.
					while ((k = is.read(buf)) > 0) {
						out.write(buf, 0, k);
						sent += k;
						progress(sent, total);
					}
				}
			}
			// One flush at the end; the buffered stream sends full chunks before that.
			out.flush();
			return true;
		} catch (Exception e) {
			error = e.toString();
			return false;
		}
	}

	// Receives one file into f, whatever name the sender gave it.
	public boolean receiveFile(File f)
	{
		try {
			// Read only to keep the frame in step, then dropped.
			receiveString(); // the sender's name for it
			int size = in.readInt();
			if (size < 0) throw new IOException("bad file size " + size);
			progress_init(size);
			byte[] buf = new byte[8192];
			int got = 0;
			try (OutputStream os = new FileOutputStream(f)) {
				while (got < size) {
					// Reads at most what is left of this file, so the bytes of the next frame stay
					// in the stream.
					int k = in.read(buf, 0, Math.min(buf.length, size - got));
					// -1 before size bytes means the peer closed mid-file; f keeps the part
					// already written.
					if (k < 0) throw new IOException("connection closed");
					os.write(buf, 0, k);
					got += k;
					progress(got, size);
				}
			}
			return true;
		} catch (Exception e) {
			error = e.toString();
			return false;
		}
	}
}
