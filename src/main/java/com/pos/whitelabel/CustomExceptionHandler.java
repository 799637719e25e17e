/*
 * Replaces the default handling of uncaught exceptions. It saves the thread name and full stack
 * trace through AppPreferences, sets a one-shot alarm to fire the given PendingIntent
 * RESTART_DELAY milliseconds later, and then kills the current process.
 */
package com.pos.whitelabel;

import java.io.PrintWriter;
import java.io.StringWriter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.pos.whitelabel.res.util.AppPreferences;

/**
 * Stores the text of an uncaught exception, so that the next sign-in or cart screen can send it,
 * and schedules the application to start again.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final long RESTART_DELAY = 2000;

	private Context mContext;
	private AlarmManager mAlarmManager;
	private PendingIntent mIntent;

	public CustomExceptionHandler(Context context, AlarmManager mgr, PendingIntent intent) {
		// The application context is kept, so this long-lived handler holds no activity.
		mContext = context.getApplicationContext();
		mAlarmManager = mgr;
		mIntent = intent;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter stackTrace = new StringWriter();
		ex.printStackTrace(new PrintWriter(stackTrace));
		// The text is stored before the alarm is set and the process is killed, while the process
		// can still write it.
		AppPreferences.setCrashInfo(mContext, "Thread: " + thread.getName() + "\n" + stackTrace.toString());

		// RTC is wall-clock time without waking the device, so on a sleeping device the restart
		// waits until it wakes.
		mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY, mIntent);
		// The process ends here, so the previous uncaught-exception handler is never called.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
