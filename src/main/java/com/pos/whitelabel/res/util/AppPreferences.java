/*
 * Reads and writes named settings in one private SharedPreferences file. Each public getter and
 * setter pair shares a fixed key string. String getters fall back to "", and int and boolean
 * getters fall back to a stated default. Every setter commits at once. Two checks combine stored
 * values to decide whether a configured card reader is usable.
 */
package com.pos.whitelabel.res.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.pos.secureswype.BuildConfig;
import com.pos.whitelabel.company.CompanyData;
import com.pos.whitelabel.res.Index;

/**
 * The application's settings, kept in one private SharedPreferences file. String values default to "".
 */
public class AppPreferences {

	/**
	 * Fetched on every call rather than cached; the platform returns one shared instance per file
	 * name, so a write is seen by the next read.
	 */
	private static SharedPreferences prefs(Context mContext) {
		return mContext.getSharedPreferences(CompanyData.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(Context mContext, String key) {
		// A missing key yields "", so callers test for empty text rather than null.
		return prefs(mContext).getString(key, "");
	}

	private static void setString(Context mContext, String key, String value) {
		// commit writes to disk on the calling thread before it returns, and its success result is
		// dropped. Passing null removes the key, so the next read gives "".
		prefs(mContext).edit().putString(key, value).commit();
	}

	public static boolean isDebuggingEnabled(Context mContext) {
		// The context is not used; the result is the build's debug flag.
		return BuildConfig.DEBUG;
	}

	public static boolean isValidCardReaderAudio(Context mContext) {
		// An unset type reads as DEVICE_TYPE_UNKNOWN and fails the check.
		int type = getCardReaderAudioType(mContext);
		return type == Index.DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK || type == Index.DEVICE_TYPE_CARD_READER_AUDIO_IDTECH;
	}

	public static boolean isValidCardReaderBluetooth(Context mContext) {
		int type = getCardReaderBluetoothType(mContext);
		// Both a matching type and a non-empty saved address are needed; a reader of the right
		// type with no address still counts as not valid.
		return (type == Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK || type == Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25)
				&& !getCardReaderBluetoothAddress(mContext).equals("");
	}

	public static String getAccountUser(Context mContext) {
		// Key strings tie each getter to its setter; renaming one makes values saved earlier
		// unreachable.
		return getString(mContext, "account_user");
	}

	public static void setAccountUser(Context mContext, String value) {
		setString(mContext, "account_user", value);
	}

	public static String getCardReaderBluetoothAddress(Context mContext) {
		return getString(mContext, "card_reader_bt_address");
	}

	public static void setCardReaderBluetoothAddress(Context mContext, String value) {
		setString(mContext, "card_reader_bt_address", value);
	}

	public static String getCardReaderSerialNumber(Context mContext) {
		return getString(mContext, "card_reader_sn");
	}

	public static void setCardReaderSerialNumber(Context mContext, String value) {
		setString(mContext, "card_reader_sn", value);
	}

	public static String getCrashInfo(Context mContext) {
		return getString(mContext, "crash_info");
	}

	public static void setCrashInfo(Context mContext, String value) {
		// Stores the text as given; reads return "" when nothing has been stored.
		setString(mContext, "crash_info", value);
	}

	public static String getDBA(Context mContext) {
		return getString(mContext, "dba");
	}

	public static void setDBA(Context mContext, String value) {
		setString(mContext, "dba", value);
	}

	public static String getEmailPassword(Context mContext) {
		return getString(mContext, "email_password");
	}

	public static void setEmailPassword(Context mContext, String value) {
		setString(mContext, "email_password", value);
	}

	public static String getEmailUsername(Context mContext) {
		return getString(mContext, "email_username");
	}

	public static void setEmailUsername(Context mContext, String value) {
		setString(mContext, "email_username", value);
	}

	public static String getFootReceipt1(Context mContext) {
		return getString(mContext, "foot_receipt_1");
	}

	public static void setFootReceipt1(Context mContext, String value) {
		setString(mContext, "foot_receipt_1", value);
	}

	public static String getFootReceipt2(Context mContext) {
		return getString(mContext, "foot_receipt_2");
	}

	public static void setFootReceipt2(Context mContext, String value) {
		setString(mContext, "foot_receipt_2", value);
	}

	public static String getFootReceipt3(Context mContext) {
		return getString(mContext, "foot_receipt_3");
	}

	public static void setFootReceipt3(Context mContext, String value) {
		setString(mContext, "foot_receipt_3", value);
	}

	public static String getFootReceipt4(Context mContext) {
		return getString(mContext, "foot_receipt_4");
	}

	public static void setFootReceipt4(Context mContext, String value) {
		setString(mContext, "foot_receipt_4", value);
	}

	public static String getHeadReceipt1(Context mContext) {
		return getString(mContext, "head_receipt_1");
	}

	public static void setHeadReceipt1(Context mContext, String value) {
		setString(mContext, "head_receipt_1", value);
	}

	public static String getHeadReceipt2(Context mContext) {
		return getString(mContext, "head_receipt_2");
	}

	public static void setHeadReceipt2(Context mContext, String value) {
		setString(mContext, "head_receipt_2", value);
	}

	public static String getHeadReceipt3(Context mContext) {
		return getString(mContext, "head_receipt_3");
	}

	public static void setHeadReceipt3(Context mContext, String value) {
		setString(mContext, "head_receipt_3", value);
	}

	public static String getHeadReceipt4(Context mContext) {
		return getString(mContext, "head_receipt_4");
	}

	public static void setHeadReceipt4(Context mContext, String value) {
		setString(mContext, "head_receipt_4", value);
	}

	public static String getTerminalId(Context mContext) {
		return getString(mContext, "terminal_id");
	}

	public static void setTerminalId(Context mContext, String value) {
		setString(mContext, "terminal_id", value);
	}

	public static int getCardReaderAudioType(Context mContext) {
		// getInt throws ClassCastException if the key was ever stored with another type, so each
		// key must keep one type.
		return prefs(mContext).getInt("card_reader_audio_type", Index.DEVICE_TYPE_UNKNOWN);
	}

	public static void setCardReaderAudioType(Context mContext, int type) {
		prefs(mContext).edit().putInt("card_reader_audio_type", type).commit();
	}

	public static int getCardReaderBluetoothType(Context mContext) {
		return prefs(mContext).getInt("card_reader_bt_type", Index.DEVICE_TYPE_UNKNOWN);
	}

	public static void setCardReaderBluetoothType(Context mContext, int type) {
		prefs(mContext).edit().putInt("card_reader_bt_type", type).commit();
	}

	public static void setCardReaderActivated(Context mContext, boolean activated) {
		prefs(mContext).edit().putBoolean("card_reader_activated", activated).commit();
	}

	public static int getScreenSize(Context mContext) {
		// Callers can compare the result with SCREEN_SIZE_UNDEFINED to tell that no size has been
		// stored yet.
		return prefs(mContext).getInt("screen_size", Index.SCREEN_SIZE_UNDEFINED);
	}

	public static void setScreenSize(Context mContext, int size) {
		prefs(mContext).edit().putInt("screen_size", size).commit();
	}

	public static int getBackground(Context mContext) {
		// The stored int is an ARGB color; the default is opaque white.
		return prefs(mContext).getInt("background", Color.WHITE);
	}

	public static void setBackground(Context mContext, int color) {
		prefs(mContext).edit().putInt("background", color).commit();
	}

	public static boolean getSlidingMenu(Context mContext) {
		// Defaults to true, so the sliding menu is on until it is turned off.
		return prefs(mContext).getBoolean("sliding_menu", true);
	}

	public static void setSlidingMenu(Context mContext, boolean enabled) {
		prefs(mContext).edit().putBoolean("sliding_menu", enabled).commit();
	}

	public static boolean isTermsAndConditionsAccepted(Context mContext) {
		// Defaults to false, so the terms count as not accepted until
		// setTermsAndConditionsAccepted(true) commits.
		return prefs(mContext).getBoolean("terms_accepted", false);
	}

	public static void setTermsAndConditionsAccepted(Context mContext, boolean accepted) {
		prefs(mContext).edit().putBoolean("terms_accepted", accepted).commit();
	}
}
