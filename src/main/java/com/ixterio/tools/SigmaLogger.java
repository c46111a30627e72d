/*
 * Passes each message on to the android.util.Log method of the same level under the given tag.
 */
package com.ixterio.tools;

import android.util.Log;

/**
 * The app's logger, over android.util.Log.
 */
public class SigmaLogger {
	public static void v(String tag, String message) {
		// String.valueOf turns a null message into the text "null", so a null never reaches Log.
		Log.v(tag, String.valueOf(message));
	}

	public static void d(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void i(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void w(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void e(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
