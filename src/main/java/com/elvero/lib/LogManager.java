package com.elvero.lib;

import android.content.Context;
import android.util.Log;

/**
 * Class for handling log output of the library methods. The class distinguishes Error, Info, Debug, and Warning Log output calls.
 * 
 */
public class LogManager {
	private static final String TAG = "DialCabLib";
	/**
	 * Gates debug, info and error output only; warnings ignore it.
	 */
	private static boolean showLog = false;
	
	/**
	 * Writes debug log (Debug messages).
	 * @param context
	 *            context to show the message
	 * @param from
	 *            sender of the message
	 * @param message
	 *            text to be shown in the log
	 */
	protected static void writeLogDebug(Context context, String from, String message) {
		// A null context suppresses output; otherwise the context plays no part in the message.
		if (context != null && showLog) {
			Log.d(TAG, from + ": " + message);
		}
	}
	
	/**
	 * Writes info log (Info messages).
	 * @param context
	 *            context to show the message
	 * @param from
	 *            sender of the message
	 * @param message
	 *            text to be shown in the log
	 */
	protected static void writeLogInfo(Context context, String from, String message) {
		if (context != null && showLog) {
			Log.i(TAG, from + ": " + message);
		}
	}
	
	/**
	 * Writes error log (Error messages).
	 * @param context
	 *            context to show the message
	 * @param from
	 *            sender of the message
	 * @param message
	 *            text to be shown in the log
	 */
	protected static void writeLogError(Context context, String from, String message) {
		if (context != null && showLog) {
			Log.e(TAG, from + ": " + message);
		}
	}

	/**
	 * Writes warning log (Warning messages).
	 * @param context
	 *            context to show the message
	 * @param from
	 *            sender of the message
	 * @param message
	 *            text to be shown in the log
	 */
	public static void writeLogWarning(Context context, String from, String message) {
		// Logged whenever context is non-null, regardless of showLog.
		if (context != null) {
			Log.w(TAG, from + ": " + message);
		}
	}
}
