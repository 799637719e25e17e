package com.pos.whitelabel.service;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.util.AppPreferences;

import audioreader.AudioReader;

/**
 * Drives the audio-jack card reader (Magtek, type 4, or IDTech, type 5) and reports to the given
 * handler with arg1 4: what 9 reader state (arg2 2 ready, 0 not ready), what 30 card read (Bundle
 * "card_data" and "card_data_enc"), what 31 unreadable swipe.
 */
public class CardReaderAudioService implements AudioReader.Listener {

	private static final String TAG = "Card Reader Audio";
	private static final int SOURCE_AUDIO = 4;

	Context mContext;
	Handler mHandler;
	AudioManager mAudioManager;

	private boolean mDeviceConnected = false;
	private AudioReader mReader = null;
	private int mSavedVolume = -1;

	public CardReaderAudioService(Context ctx, Handler handler, AudioManager audioManager) {
		mContext = ctx;
		mHandler = handler;
		mAudioManager = audioManager;
	}

	// Set by the screens from the headset plug broadcast.
	public void setDeviceConnected(boolean connected) {
		mDeviceConnected = connected;
	}

	public boolean isDeviceConnected() {
		return mDeviceConnected;
	}

	public void start() {
		if (!AppPreferences.isValidCardReaderAudio(mContext)) return;
		closeReader();
		// the reader draws its power from the audio output, so it runs at full volume
		if (mAudioManager != null && mSavedVolume < 0) {
			mSavedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		}
		mReader = new AudioReader();
		boolean ready = mReader.open(this);
		Logging.writeLogInfo(MyApplication.debug, TAG, "reader ready: " + ready);
		mHandler.obtainMessage(Index.BLUETOOTH_CONNECTION_STATE_CHANGED, SOURCE_AUDIO, ready ? 2 : 0).sendToTarget();
	}

	public void stop() {
		closeReader();
		if (mAudioManager != null && mSavedVolume >= 0) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume, 0);
		}
		mSavedVolume = -1;
		if (AppPreferences.isValidCardReaderAudio(mContext)) {
			mHandler.obtainMessage(Index.BLUETOOTH_CONNECTION_STATE_CHANGED, SOURCE_AUDIO, 0).sendToTarget();
		}
	}

	private void closeReader() {
		if (mReader != null) {
			mReader.close();
			mReader = null;
		}
	}

	/**
	 * A swipe from the reader: card_data holds holder, number, MM, YY, additional data, cvv, zip
	 * (the last two empty); card_data_enc holds the reader serial, track 1 and track 2.
	 */
	@Override
	public void onSwipe(String trackData, String serialNumber) {
		String track1 = between(trackData, '%', '?');
		String track2 = between(trackData, ';', '?');
		String[] cardData = parseTracks(track1, track2);
		if (cardData == null) {
			mHandler.obtainMessage(Index.CARD_SWIPED_ERROR_PARSING, SOURCE_AUDIO, -1).sendToTarget();
			return;
		}
		Message msg = mHandler.obtainMessage(Index.CARD_SWIPED, SOURCE_AUDIO, -1);
		Bundle bundle = new Bundle();
		bundle.putStringArray(Index.CARD_DATA, cardData);
		bundle.putStringArray(Index.CARD_DATA_ENCRYPTED, new String[] {serialNumber, track1 == null ? "" : track1, track2 == null ? "" : track2});
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Track 1 "B<number>^<NAME>^<YYMM><rest>" gives the holder; track 2 "<number>=<YYMM><rest>" is
	 * preferred for number and expiry. Null when no valid number and expiry are found.
	 */
	private static String[] parseTracks(String track1, String track2) {
		String name = "";
		String number = null;
		String rest = null;
		if (track1 != null) {
			String[] fields = track1.split("\\^", -1);
			if (fields.length >= 3 && fields[0].startsWith("B")) {
				number = fields[0].substring(1);
				name = fields[1].trim();
				rest = fields[2];
			}
		}
		if (track2 != null && track2.indexOf('=') > 0) {
			number = track2.substring(0, track2.indexOf('='));
			rest = track2.substring(track2.indexOf('=') + 1);
		}
		if (number == null || !number.matches("\\d{12,19}") || rest == null || !rest.matches("\\d{4}.*")) {
			return null;
		}
		return new String[] {name, number, rest.substring(2, 4), rest.substring(0, 2), rest.substring(4), "", ""};
	}

	private static String between(String data, char start, char end) {
		int from = data == null ? -1 : data.indexOf(start);
		int to = from < 0 ? -1 : data.indexOf(end, from + 1);
		return to < 0 ? null : data.substring(from + 1, to);
	}
}
