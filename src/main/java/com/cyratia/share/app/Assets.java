package com.cyratia.share.app;

import android.content.Context;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the files that the app ships in its assets folder.
 */
public class Assets {
	Context context;

	public Assets(Context context) {
		this.context = context;
	}

	// The trimmed text of an asset, "" if it is missing.
	public String getString(String name) {
		try (InputStream in = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in,out);
			// trim drops a trailing newline from the asset.
			return out.toString("UTF-8").trim();
		} catch (Exception e) {
			// Any failure, such as a missing asset, gives "".
			return "";
		}
	}

	public long getLong(String name,long def) {
		try {
			// A missing or empty asset gives "", which fails to parse, so def is returned.
			return Long.parseLong(getString(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// Copies an asset to dst, overwriting it; false if that fails.
	public boolean copyFile(String name,File dst) {
		try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(dst)) {
			copy(in,out);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public Typeface getTypeface(String name) {
		try {
			return Typeface.createFromAsset(context.getAssets(),name);
		} catch (Exception e) {
			// If the font cannot be loaded, the system default is used.
			return Typeface.DEFAULT;
		}
	}

	private static void copy(InputStream in,OutputStream out) throws java.io.IOException {
		byte[] buf = new byte[8192];
		int n;
		// read blocks until at least one byte arrives or returns -1 at the end, so the loop copies
		// everything.
		while ((n = in.read(buf)) > 0)
			out.write(buf,0,n);
	}
}
