/*
 * Runs the authentication request and reports the outcome to the Handler given at construction,
 * sending START first and then APPROVED, DECLINED or FAILED. The real path sends an encrypted
 * command through HttpConnection and decodes the reply in a local Handler. The fake path builds a
 * canned reply, decodes it without decryption and delivers the result after five seconds. Both
 * paths end in translateAuthenticationValues, which also stores the account user on approval.
 */
package com.pos.whitelabel.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.pos.whitelabel.res.util.AppPreferences;

/**
 * Manager for Client-Server communication
 * 
 * 
 */
@SuppressLint("HandlerLeak")
public class OLDServerCommunication {

	String TAG = "ServerCommunication";
	private String urlServer;
	private Context mContext;
	private Handler mHandler;
	public Location mLocation = null;
	boolean isDebuggingEnabled = false;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            context
	 * @param connectHandler
	 *            handler receiving the authentication results
	 */
	public OLDServerCommunication(Context context, Handler connectHandler) {
		this.mContext = context;
		this.mHandler = connectHandler;
		urlServer = OLDServer.URL_SERVER_DEFAULT;
	}

	/**
	 * Authenticate user
	 * 
	 * @param username
	 *            user login
	 * @param password
	 *            user password
	 * @param fakeSend
	 *            fake server connection
	 */
	public void sendAuthentication(String username, String password, boolean fakeSend) {
		// Three fixed values follow the credentials; encodeMessage strips ';' from every element
		// in place.
		String[] parameters = { username, password, "114822254", "0.0", "0.0" };

		if (!fakeSend) {
			// Created on the calling thread, which therefore needs a Looper; HttpConnection's
			// messages are handled there.
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {

					case HttpConnection.DID_START:
						mHandler.obtainMessage(OLDServer.SERVER_RESPONSE_AUTHENTICATION_START).sendToTarget();
						break;
					case HttpConnection.DID_SUCCEED:
						String response = (String) msg.obj;
						String[] values = HttpConnection.decodeMessage(AppPreferences.isDebuggingEnabled(mContext), response, false);
						translateAuthenticationValues(values);
						break;
					case HttpConnection.DID_ERROR:
						Exception e = (Exception) msg.obj;
						e.printStackTrace();
						mHandler.obtainMessage(OLDServer.SERVER_RESPONSE_AUTHENTICATION_FAILED).sendToTarget();
						break;
					}
				}
			};
			HttpConnection connection = new HttpConnection(handler);
			// Timeout code 2 gives 90 s limits in HttpConnection.run().
			connection.post(mContext, urlServer, OLDServer.SERVER_AUTHENTICATION, parameters, false, 2);

		} else {
			mHandler.obtainMessage(OLDServer.SERVER_RESPONSE_AUTHENTICATION_START).sendToTarget();

			// Called only for its logging; the encrypted result is discarded.
			HttpConnection.encodeMessage(AppPreferences.isDebuggingEnabled(mContext), OLDServer.SERVER_AUTHENTICATION, parameters, true);
			// fakeSend true skips decryption, since the canned reply is plaintext.
			parameters = HttpConnection.decodeMessage(AppPreferences.isDebuggingEnabled(mContext), getFakeResponse(OLDServer.SERVER_AUTHENTICATION), true);
			startDelayForReply(OLDServer.SERVER_AUTHENTICATION, parameters);
		}

	}

	/**
	 * SERVER_AUTHENTICATION_CMD + 1 concatenates to AL1. A reply of AL1 plus at least seven more
	 * fields is approved and stores field 6 as the account user. Any other first field, or seven
	 * or fewer fields, is declined, and null, a single field or any exception gives FAILED.
	 */
	public void translateAuthenticationValues(String[] values) {
		try {
			if (values != null && values.length > 1) {
				if (values[0].equals(OLDServer.SERVER_AUTHENTICATION_CMD + 1) && values.length > 7) {
					AppPreferences.setAccountUser(mContext, values[6]);
					mHandler.obtainMessage(OLDServer.SERVER_RESPONSE_AUTHENTICATION_APPROVED).sendToTarget();
				} else {
					mHandler.obtainMessage(OLDServer.SERVER_RESPONSE_AUTHENTICATION_DECLINED).sendToTarget();
				}
			} else {
				mHandler.obtainMessage(OLDServer.SERVER_RESPONSE_AUTHENTICATION_FAILED).sendToTarget();
			}
		} catch (Exception e) {
			mHandler.obtainMessage(OLDServer.SERVER_RESPONSE_AUTHENTICATION_FAILED).sendToTarget();
		}
	}

	/**
	 * The canned reply is AL1;;;;;;Demo User;; which puts the account user at index 6, where
	 * translateAuthenticationValues reads it. Other commands give an empty string, which
	 * decodeMessage turns into null.
	 */
	public String getFakeResponse(int command) {
		String message = "";
		switch (command) {
		case OLDServer.SERVER_AUTHENTICATION:
			message += OLDServer.SERVER_AUTHENTICATION_CMD + 1 + ";";
			message += ";";
			message += ";";
			message += ";";
			message += ";";
			message += ";";
			message += "Demo User;"; // account user
			message += ";";
			break;

		}
		return message;
	}

	/**
	 * The Handler binds to the calling thread's Looper, so the result is handled on that thread
	 * 5000 ms later; for commands other than SERVER_AUTHENTICATION nothing is sent to the caller.
	 */
	public void startDelayForReply(final int command, final String[] returnedTab) {
		int timer = 5000;
		Handler timerHandler = new Handler();

		Runnable timerRunnable = new Runnable() {

			@Override
			public void run() {
				switch (command) {
				case OLDServer.SERVER_AUTHENTICATION:
					translateAuthenticationValues(returnedTab);
					break;
				}
			}
		};

		timerHandler.postDelayed(timerRunnable, timer);
	}
}
