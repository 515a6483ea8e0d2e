/*
 * Sends every message to Android's log under the tag "PL", at debug or error level. The overloads
 * that take a source object put its simple class name in front of the message.
 */
package net.dorrilin.common;

import android.util.Log;

/**
 * The app's logging: debug lines, errors and stack traces under one tag, prefixed with the
 * class of the object that logs them.
 */
public class PLLog {
	private static final String TAG = "PL";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void debug(Object source, String message) {
		Log.d(TAG, source.getClass().getSimpleName() + ": " + message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public static void error(String message, Throwable t) {
		Log.e(TAG, message, t);
	}

	/**
	 * A Throwable is logged with its stack trace; any other t is appended to the message as text.
	 * source must not be null, as its class name is read.
	 */
	public static void error(Object source, String message, Object t) {
		if (t instanceof Throwable)
			Log.e(TAG, source.getClass().getSimpleName() + ": " + message, (Throwable) t);
		else
			Log.e(TAG, source.getClass().getSimpleName() + ": " + message + " " + t);
	}

	public static void printStackTrace(Object t) {
		if (t instanceof Throwable)
			Log.e(TAG, "", (Throwable) t);
		else
			Log.e(TAG, String.valueOf(t));
	}
}
