/*
 * Thin wrappers over android.util.Log that write under the tag SecureSwype as "threadName:
 * message", and only when the caller's debug flag is true.
 */
package com.pos.whitelabel.res;

import android.util.Log;

public class Logging {

	/**
	 * Each call site passes its own flag; with false the message string is not even concatenated.
	 */
	public static void writeLogDebug(boolean debug, String threadName, String message) {
		if(debug)
			Log.d("SecureSwype", threadName + ": " + message);
	}

	public static void writeLogInfo(boolean debug, String threadName, String message) {
		if(debug)
			Log.i("SecureSwype", threadName + ": " + message);
	}

	public static void writeLogError(boolean debug, String threadName, String message) {
		if(debug)
			Log.e("SecureSwype", threadName + ": " + message);
	}

	public static void writeLogWarning(boolean debug, String threadName, String message) {
		if(debug)
			Log.w("SecureSwype", threadName + ": " + message);
	}

	// Intentionally does nothing
	public static void writeLogErrorMeter(boolean debug, String threadName, String message){
	}	

	// Intentionally does nothing
	public static void writeLogErrorOther(boolean debug, String threadName, String message){
	}
}
