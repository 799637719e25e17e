/*
 * Downloads a software file in the background and reports its progress and outcome through the
 * application's Handler. Callers use the static actionStart, actionStop and actionDownload
 * methods, which send intents that onStartCommand dispatches; actionDownload first stores the URL
 * in a static field that startDownload reads. The download runs in DownloadSoftwareFileAsync,
 * which writes to external storage and posts UPDATE_STARTED, UPDATE_PROGRESS, UPDATE_FAILED or
 * UPDATE_COMPLETED messages. isNewSoftwareDownloading keeps a second download from starting while
 * one runs, and the service stops itself once the download ends.
 */
package com.pos.whitelabel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateService extends Service {
	
	private static final String TAG = "Update Service";
	/**
	 * Checked before each chunk is written; when set, the download ends through the failure path.
	 */
	private boolean interruptDownloading = false;
	private static final String ACTION_START = "START";
	private static final String ACTION_STOP = "STOP";
	private static final String ACTION_DOWNLOAD = "DOWNLOAD";
	private boolean mStarted;

	/**
	 * These static fields are shared between the static action methods and the running instance;
	 * mHandler has to be set by onCreate or onBind before the task posts any message.
	 */
	static Context mContext;
	static Handler mHandler;
	static String  downloadUrl;

	
	/**
	 * Set in onPreExecute and cleared on failure, interruption and in onPostExecute, so
	 * startDownload starts nothing while a download is running.
	 */
	static boolean isNewSoftwareDownloading = false;
	/**
	 * 102,400 bytes read per loop pass.
	 */
	private static final int BUFFER_SIZE = 1024 * 100;
	/**
	 * Resolved once when the class loads; downloaded files are written directly under this root.
	 */
	public static final String DIRECTORY_EXTERNAL_ROOT = Environment.getExternalStorageDirectory().toString();
	public static final String DIRECTORY_ROOT = DIRECTORY_EXTERNAL_ROOT + File.separator;


	public UpdateService() {

	}
	
	//Binder
	private final IBinder mBinder = new UpdateBinder();
	/**
	 * Lets a bound client reach this instance, for example to call isDowloading.
	 */
	public class UpdateBinder extends Binder{
		public UpdateService getService(){
			return UpdateService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		Logging.writeLogError(MyApplication.debug, "Bind Service", "onBind");
		mHandler = ((MyApplication)getApplication()).getHandler();
		return mBinder;
	}
	
	@Override
	public void onCreate(){
		Logging.writeLogInfo(MyApplication.debug, TAG, "Service Created");
		mContext = getApplicationContext();
		// A started (not bound) service reports through the application handler too.
		mHandler = ((MyApplication)getApplication()).getHandler();
	}
	
	@Override
	public void onDestroy(){
		Logging.writeLogInfo(MyApplication.debug, TAG, "Service Destroyed");
	}
	
	public static void actionStart(Context ctx){
		Logging.writeLogInfo(MyApplication.debug, TAG, "Action Start");
		mContext = ctx;
		Intent i = new Intent(ctx, UpdateService.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	public static void actionStop(Context ctx){
		Logging.writeLogInfo(MyApplication.debug, TAG, "Action Stop");
		Intent i = new Intent(ctx, UpdateService.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}
	
	public static void actionDownload(Context ctx, String url){
		Logging.writeLogInfo(MyApplication.debug, TAG, "Action Download");
		// Stored before the intent is sent because onStartCommand carries no URL and startDownload
		// reads this field.
		downloadUrl = url;
		Intent i = new Intent(ctx, UpdateService.class);
		i.setAction(ACTION_DOWNLOAD);
		ctx.startService(i);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logging.writeLogError(MyApplication.debug, "LocalService", "Received start id " + startId + ": " + intent);
		// We want this service to continue running until it is explicitly
	      // stopped, so return sticky.
		if(intent!=null){
			// Any action string other than the three constants is ignored; a null intent, as on a
			// sticky restart, does nothing.
			if(intent.getAction().equals(ACTION_STOP)){
				stop();
				stopSelf();
			}else if(intent.getAction().equals(ACTION_START)){
				start();
			}else if(intent.getAction().equals(ACTION_DOWNLOAD)){
				startDownload();
			}
		}
		return START_STICKY;
	}	
	
	private void setStarted(boolean started) {
		mStarted = started;
	}
	
	/**
	 * Marks the service as started.
	 */
	private synchronized void start() {
		// Check if we are already running
		if (mStarted) {
			Logging.writeLogError(MyApplication.debug, TAG, "Attempt to start connection that is already active");
		} else {
			Logging.writeLogError(MyApplication.debug, TAG, "Starting service...");
			setStarted(true);
		}
	}
	
	/**
	 * Marks the service as stopped.
	 */
	private synchronized void stop() {
		if (!mStarted) {
			Logging.writeLogError(MyApplication.debug, TAG, "Attempt to stop connection not active.");
		} else {
			setStarted(false);
		}
	}
	
	/*
	 *  Android Software Download
	 */
	public void startDownload(){
		if(!isNewSoftwareDownloading){
			// The file name is the tail of the URL from the last occurrence of the marker text
			// onward; the URL must contain that text, because lastIndexOf returns -1 otherwise and
			// substring(-1) throws.
			String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("SecureSwype"));
			// execute runs onPreExecute on the calling thread before returning, so the flag is
			// already set for any later call.
			new DownloadSoftwareFileAsync().execute(new String[] {downloadUrl, fileName});
		}
	}

	class DownloadSoftwareFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.obtainMessage(Index.UPDATE_STATE_CHANGE, Index.UPDATE_STARTED, -1).sendToTarget();
			isNewSoftwareDownloading = true;
		}

		@Override
		protected String doInBackground(String... aurl) {
			int count;
			String fileName = "";
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(aurl[0]);
				fileName = aurl[1];

				URLConnection conexion = url.openConnection();
				conexion.connect();

				int lenghtOfFile = conexion.getContentLength();
				// getContentLength returns -1 when the length is unknown; an estimate of 3,670,016
				// bytes is then used only for progress.
				if (lenghtOfFile == -1) {
					lenghtOfFile = 1024 * 1024 * 3 + 512 * 1024; // 3.5 MB
				}

				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(DIRECTORY_ROOT + fileName);

				byte data[] = new byte[BUFFER_SIZE];
				long total = 0;
				while ((count = input.read(data)) != -1) {
					// Listen the interrupt flag from user. If the interrupt flag
					// is set, stop the downloading
					if (interruptDownloading) {
						isNewSoftwareDownloading = false;
						throw new InterruptedException();
					}
					total += count;
					// Example: 1,024,000 of 2,048,000 bytes gives 50; with the estimate and a
					// larger file the value can pass 100 and is clamped in onProgressUpdate.
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				// Only a finished download hands its file name on to onPostExecute.
				return fileName;
			} catch (Exception e) {
				// The failure path reports UPDATE_FAILED from the background thread, closes the
				// streams, removes the partial file and stops the service; returning null keeps
				// onPostExecute from also reporting completion.
				isNewSoftwareDownloading = false;
				e.printStackTrace();
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (Exception closing) {
				}
				Logging.writeLogError(MyApplication.debug, TAG, "Download Soft Failed");
				mHandler.obtainMessage(Index.UPDATE_STATE_CHANGE, Index.UPDATE_FAILED, -1).sendToTarget();
				File apkFile = new File(DIRECTORY_ROOT + fileName);
				if (apkFile.exists()) {
					apkFile.delete();
				}
				stopSelf();
			}
			return null;
		}

		protected void onProgressUpdate(String... progress) {
			int progressBarValue = 0;
			try {
				// A value that cannot be parsed leaves the progress at 0 rather than dropping the
				// update.
				progressBarValue = Integer.parseInt(progress[0]);
			} catch (Exception e) {
			}
			if (progressBarValue > 100) {
				progressBarValue = 100;
			}
			try {
				mHandler.obtainMessage(Index.UPDATE_STATE_CHANGE, Index.UPDATE_PROGRESS, progressBarValue).sendToTarget();
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPostExecute(String fileName) {
			// A failed download was already reported, so it is not reported as finished.
			if (fileName != null) {
				Logging.writeLogError(MyApplication.debug, TAG, "Download Soft Finish");
				mHandler.obtainMessage(Index.UPDATE_STATE_CHANGE, Index.UPDATE_COMPLETED, 100).sendToTarget();
			}
			// Cleared on both outcomes so a later actionDownload can start a new download.
			isNewSoftwareDownloading = false;
			stopSelf();
		}
	}
	
	public boolean isDowloading(){
		return isNewSoftwareDownloading;
	}

}
