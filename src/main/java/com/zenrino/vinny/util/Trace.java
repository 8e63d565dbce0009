/*
 * Passes messages to Log only when BuildConfig.DEBUG is true, so release builds log nothing,
 * though callers still build the message strings.
 */
package com.zenrino.vinny.util;

import android.util.Log;

import com.zenrino.vinny.BuildConfig;

/**
 * android.util.Log, only in debug builds.
 */
public class Trace {

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) Log.e(tag, msg);
	}
}
