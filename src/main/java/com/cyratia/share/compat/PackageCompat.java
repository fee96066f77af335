package com.cyratia.share.compat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

public class PackageCompat {

	// The app's version code, 0 if the package cannot be read.
	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			// getLongVersionCode exists from API 28; the cast keeps its lower 32 bits, which hold
			// versionCode.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				return (int)info.getLongVersionCode();
			return info.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}
}
