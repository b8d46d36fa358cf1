package com.elrovex.jarvis;

import android.util.Log;

/**
 * A simple logger.
 * 
 * Usage: Logger.log("tag", "message")
 */
public class Logger {

	static boolean enabled = true;

	public static void log(String TAG, String msg) {
		if (enabled) {
			Log.d(TAG, msg);
		}
	}

}
