/*
 * Error logging under one tag that stays silent unless isDebug is set to true.
 */
package com.yueyugam.utils;

import android.util.Log;

public class L {

	public static boolean isDebug = false;

	private static final String TAG = "yueyugam";

	public static void e(String msg) {
		if (isDebug) {
			Log.e(TAG, msg);
		}
	}
}
