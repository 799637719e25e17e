/*
 * Persists key material and demo settings in one private SharedPreferences file, each value under
 * its own key. Every static getter and setter reopens the file and commits synchronously,
 * returning commit's success flag. When nothing is stored, getters return "" for strings, 0 for
 * the renewal time, false for demo mode and 1 for the demo indicators. clearKeyData and
 * clearDemoModeData write those same defaults back, whereas clearAllData empties the whole file.
 * isPublicKeyRenewal compares the stored renewal time with the clock, and updateTempSymmetricKey
 * stores a freshly generated AES key.
 */
package com.elvero.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class for handling Shared Preference based key storage. Used in Encryption initialization and update. The class handles symmetric, public (RSA), and temporary (set for renewal) key management, as well as demo mode settings.
 * 
 */

public class KeyManager {
	/**
	 * Every accessor reads and writes this one file, so renaming it leaves previously stored
	 * values unreachable.
	 */
	private static String SHARED_PREFERENCES_NAME = "com.elvero.lib";

	/**
	 * The only instance method; the returned editor writes nothing until the caller commits or
	 * applies it.
	 */
	protected final SharedPreferences.Editor getWriteableEditor(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.edit();
	}

	/**
	 * Removes every entry, key data and demo settings alike, and returns whether the commit
	 * succeeded.
	 */
	protected static boolean clearAllData(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.clear();

		return editor.commit();
	}

	private static final String SYMMETRIC_KEY = "sym_k";
	private static final String EMPTY_STRING = "";

	/**
	 * Resets the four key values to their getter defaults rather than removing them. Each setter
	 * commits on its own and the results are not checked, so a failure partway through leaves the
	 * others reset.
	 */
	protected static void clearKeyData(Context mContext) {
		setSymmetricKey(mContext, EMPTY_STRING);
		
		setPublicKeyEnc(mContext, EMPTY_STRING);
		setPublicKeyRenew(mContext, 0);
		
		setTempSymmetricKey(mContext, EMPTY_STRING);
	}

	protected static String getSymmetricKey(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getString(SYMMETRIC_KEY, EMPTY_STRING);
	}

	/**
	 * commit writes synchronously and returns false if the write failed.
	 */
	protected static boolean setSymmetricKey(Context mContext, String data) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putString(SYMMETRIC_KEY, data).commit();
	}
	
	private static final String PUBLIC_KEY_ENC = "pub_k_enc";
	private static final String PUBLIC_KEY_RENEW = "pub_k_renew";
	/**
	 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000.
	 */
	private static final long ONE_WEEK = 604800000;
	
	protected static String getPublicKeyEnc(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getString(PUBLIC_KEY_ENC, EMPTY_STRING);
	}

	protected static boolean setPublicKeyEnc(Context mContext, String data) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putString(PUBLIC_KEY_ENC, data).commit();
	}
	
	protected static long getPublicKeyRenew(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// 0 when no renewal time has been stored or after clearKeyData.
		return prefs.getLong(PUBLIC_KEY_RENEW, 0);
	}
	
	protected static boolean setPublicKeyRenew(Context mContext, long data) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putLong(PUBLIC_KEY_RENEW, data).commit();
	}
	
	/**
	 * True only when more than ONE_WEEK milliseconds have passed since the stored time. With the
	 * default 0, the difference is the whole current epoch time, so it is true. At exactly
	 * 604800000 ms, or with a time in the future, it is false.
	 */
	protected static boolean isPublicKeyRenewal(Context mContext) {
		boolean toBeReturned = false;
		long diff = System.currentTimeMillis() - getPublicKeyRenew(mContext);
		if(diff > ONE_WEEK) {
			toBeReturned = true;
		}
		return toBeReturned;
	}
	
	private static final String TEMP_SYMMETRIC_KEY = "temp_k";
	
	protected static String getTempSymmetricKey(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getString(TEMP_SYMMETRIC_KEY, EMPTY_STRING);
	}

	protected static boolean setTempSymmetricKey(Context mContext, String data) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putString(TEMP_SYMMETRIC_KEY, data).commit();
	}
	
	/**
	 * If generation throws, key stays "" and that empty value still overwrites the previous
	 * temporary key.
	 */
	protected static void updateTempSymmetricKey(Context mContext) {
		final String METHOD_NAME = "Generate AES Key";
		
		String key = EMPTY_STRING;
		try {
			key = AESCipher.generateAESKeyString();
		} catch (Exception e) {
			LogManager.writeLogError(mContext, METHOD_NAME + " Error", key);
			e.printStackTrace();
		}
		setTempSymmetricKey(mContext, key);
	}

	// SETTINGS VALUES

	private static final String DEMO_MODE = "demo_mode";
	private static final String DEMO_MANUAL_IND = "demo_manual_ind";
	private static final String DEMO_SWIPED_ENC_IND = "demo_swiped_enc_ind";
	private static final String DEMO_SWIPED_DEC_IND = "demo_swiped_dec_ind";

	/**
	 * Writes back the same values the getters return when nothing is stored.
	 */
	protected static void clearDemoModeData(Context mContext) {
		setUsingAsDemo(mContext, false);
		setDemoManualInd(mContext, 1);
		setDemoSwipedEncInd(mContext, 1);
		setDemoSwipedDecInd(mContext, 1);
	}
	
	protected static boolean isUsingAsDemo(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(DEMO_MODE, false);
	}

	protected static boolean setUsingAsDemo(Context mContext, boolean data) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putBoolean(DEMO_MODE, data).commit();
	}

	/**
	 * Defaults to 1 when unset, matching what clearDemoModeData writes.
	 */
	protected static int getDemoManualInd(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(DEMO_MANUAL_IND, 1);
	}

	protected static boolean setDemoManualInd(Context mContext, int data) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putInt(DEMO_MANUAL_IND, data).commit();
	}

	protected static int getDemoSwipedEncInd(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(DEMO_SWIPED_ENC_IND, 1);
	}

	protected static boolean setDemoSwipedEncInd(Context mContext, int data) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putInt(DEMO_SWIPED_ENC_IND, data).commit();
	}

	protected static int getDemoSwipedDecInd(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(DEMO_SWIPED_DEC_IND, 1);
	}

	protected static boolean setDemoSwipedDecInd(Context mContext, int data) {
		final SharedPreferences prefs = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putInt(DEMO_SWIPED_DEC_IND, data).commit();
	}
	
}
