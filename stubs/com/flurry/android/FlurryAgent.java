// Stand-in for the Flurry analytics SDK: each call writes one android.util.Log line instead of reporting.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Each call writes one info line tagged FlurryAgent and sends nothing, unlike the Flurry SDK,
 * which reports sessions and events to its service.
 */
public final class FlurryAgent {

	private static void log(String line) {
		Log.i("FlurryAgent", line);
	}

	/**
	 * Only logs the flag and installs no crash handler, unlike Flurry.
	 */
	public static void setCaptureUncaughtExceptions(boolean capture) {
		log("setCaptureUncaughtExceptions " + capture);
	}

	public static void setUserId(String id) {
		log("setUserId " + id);
	}

	public static void onStartSession(Context context, String apiKey) {
		log("onStartSession " + context.getClass().getSimpleName() + " " + apiKey);
	}

	public static void onEndSession(Context context) {
		log("onEndSession " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event) {
		log("logEvent " + event);
	}

	public static void logEvent(String event, boolean timed) {
		log("logEvent " + event + " timed=" + timed);
	}

	public static void logEvent(String event, Map<String, String> params) {
		log("logEvent " + event + " " + params);
	}

	public static void logEvent(String event, Map<String, String> params, boolean timed) {
		log("logEvent " + event + " " + params + " timed=" + timed);
	}

	public static void endTimedEvent(String event) {
		log("endTimedEvent " + event);
	}

	public static void endTimedEvent(String event, Map<String, String> params) {
		log("endTimedEvent " + event + " " + params);
	}

	public static void onPageView() {
		log("onPageView");
	}

	public static void onError(String id, String message, Throwable error) {
		log("onError " + id + " " + message + " " + error);
	}

	public static void onEvent(String event, Map<String, String> params) {
		log("onEvent " + event + " " + params);
	}
}
