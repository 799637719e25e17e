/*
 * Static helpers used around the app: mapping payment codes and US state names to display names or
 * postal codes, reading screen size, network, storage and package state, masking card numbers,
 * checking manual card-entry fields and amounts, and formatting or parsing timestamps. The methods
 * keep no state of their own; those that take a Context read string resources from it, so their
 * results follow the device language. getScreenSize is the one method that returns Index codes.
 */
package com.pos.whitelabel.res;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Patterns;
import android.widget.ImageView;

import com.pos.whitelabel.company.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ToolsConstant {

	/**
	 * Maps a two-letter payment code to the localized method name, upper-cased with the device's
	 * default locale; "MC", for example, gives the payment_method_master_card string in capitals.
	 * A code not listed yields an empty string, and a null code throws NullPointerException at the
	 * first equals.
	 */
	public static String getPaymentMethodName(Context ctx, String methodName) {
		
		String method = "";
		if (methodName.equals("CA")) {
			method = ctx.getResources().getString(R.string.payment_method_cash).toUpperCase(Locale.getDefault());
		} else if (methodName.equals("VC")) {
			method = ctx.getResources().getString(R.string.payment_method_visa).toUpperCase(Locale.getDefault());
		} else if (methodName.equals("MC")) {
			method = ctx.getResources().getString(R.string.payment_method_master_card).toUpperCase(Locale.getDefault());
		} else if (methodName.equals("AX")) {
			method = ctx.getResources().getString(R.string.payment_method_american_express).toUpperCase(Locale.getDefault());
		} else if (methodName.equals("DC")) {
			method = ctx.getResources().getString(R.string.payment_method_discovery).toUpperCase(Locale.getDefault());
		} else if (methodName.equals("DN")) {
			method = ctx.getResources().getString(R.string.payment_method_diners_club).toUpperCase(Locale.getDefault());
		} else if (methodName.equals("JC")) {
			method = ctx.getResources().getString(R.string.payment_method_jcb).toUpperCase(Locale.getDefault());
		}

		return method;

	}
	
	/**
	 * Only the size bits of screenLayout are compared (masked with SCREENLAYOUT_SIZE_MASK), so
	 * other layout flags don't affect the match; a LARGE layout gives Index.SCREEN_SIZE_LARGE (3),
	 * and a value matching no branch keeps SCREEN_SIZE_UNDEFINED.
	 */
	public final static int getScreenSize(Configuration config) {
		
		    int mSize = Index.SCREEN_SIZE_UNDEFINED;
		    
		    // Below API level 4 (Donut) the method returns SCREEN_SIZE_UNDEFINED without reading
		    // the configuration.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
		        mSize = Index.SCREEN_SIZE_UNDEFINED;
		        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED) {
		            mSize = Index.SCREEN_SIZE_UNDEFINED;
		        } else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
		        	mSize = Index.SCREEN_SIZE_SMALL;
		        } else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
		        	mSize = Index.SCREEN_SIZE_NORMAL;
		        } else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
		        	mSize = Index.SCREEN_SIZE_LARGE;
		        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
		        	mSize = Index.SCREEN_SIZE_XLARGE;
		        }
		    }
		    
		    return mSize;
	}

	/**
	 * True only when an active network exists and passes all three checks, available, connected
	 * and in state CONNECTED; with no active network getActiveNetworkInfo gives null and the
	 * result is false.
	 */
	public static boolean checkInternetConnection(Context mContext) {

	        ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();

	        if (ni == null || !ni.isAvailable() || !ni.isConnected() || ni.getState() != NetworkInfo.State.CONNECTED) {
	                return false;
	        }

	        return true;

	}

	/**
	 * Returns the versionName of this app's own package; if the lookup throws
	 * NameNotFoundException the error is printed and logged and an empty string is returned.
	 */
	public static String getApplicationCodeName(Context mContext) {

        String codename = "";

        try {

            PackageInfo packageInfo = mContext.getPackageManager ().getPackageInfo (mContext.getPackageName (), 0);
            codename = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

            Log.e("Version","Cannot load Version!");

        }

        return codename;

	}

	/**
	 * Same lookup as getApplicationCodeName but for the integer versionCode, with 0 as the
	 * fallback.
	 */
	public static int getApplicationCodeVersion(Context mContext) {

        int codeversion = 0;

        try {

            PackageInfo packageInfo = mContext.getPackageManager ().getPackageInfo (mContext.getPackageName (), 0);
            codeversion = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

            Log.e("Version", "Cannot load Version!");

        }

        return codeversion;

	}

	/**
	 * Shows the company logo in the given view, padding left and right by logo_padding_LR and top
	 * and bottom by logo_padding_TB; these are integer resources, so setPadding takes them
	 * directly as pixels.
	 */
	public static void changeHomeLogo(Resources mResources, ImageView stateImage) {

		stateImage.setImageResource(R.drawable.company_logo);
		stateImage.setPadding(mResources.getInteger(R.integer.logo_padding_LR), mResources.getInteger(R.integer.logo_padding_TB), mResources.getInteger(R.integer.logo_padding_LR), mResources.getInteger(R.integer.logo_padding_TB));

	}

	/**
	 * Masks a card number for display by keeping the last four characters behind "XX":
	 * "4111111111111111" becomes "XX1111", while a number of four characters or fewer, such as
	 * "123", is kept whole as "XX123". A null number throws.
	 */
	public static String getCardNumberEncrypted(String cardNumber) {

		String cardNumberEncrypted;

		if (cardNumber.length() > 4)
			cardNumberEncrypted = "XX" + cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
		else
			cardNumberEncrypted = "XX" + cardNumber;

		return cardNumberEncrypted;

	}

	/**
	 * Turns a state name into its two-letter postal code by comparing it with the localized
	 * state-name strings, so the input must match the resource text exactly, case included. The
	 * fifty states and DC are covered; anything else, such as an abbreviation, gives an empty
	 * string. Each branch reads its string resource again.
	 */
	public final static String getStateCode(Context ctx, String locality) {

		String stateCode;

		if (locality.equals(ctx.getResources().getString(R.string.states_usa_alabama))) {
			stateCode = "AL";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_alaska))) {
			stateCode = "AK";			
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_arizona))) {
			stateCode = "AZ";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_arkansas))) {
			stateCode = "AR";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_california))) {
			stateCode = "CA";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_colorado))) {
			stateCode = "CO";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_connecticut))) {
			stateCode = "CT";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_delaware))) {
			stateCode = "DE";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_district_of_columbia))) {
			stateCode = "DC";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_florida))) {
			stateCode = "FL";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_georgia))) {
			stateCode = "GA";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_hawaii))) {
			stateCode = "HI";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_idaho))) {
			stateCode = "ID";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_illinois))) {
			stateCode = "IL";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_indiana))) {
			stateCode = "IN";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_iowa))) {
			stateCode = "IA";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_kansas))) {
			stateCode = "KS";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_kentucky))) {
			stateCode = "KY";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_louisiana))) {
			stateCode = "LA";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_maine))) {
			stateCode = "ME";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_maryland))) {
			stateCode = "MD";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_massachusetts))) {
			stateCode = "MA";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_michigan))) {
			stateCode = "MI";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_minnesota))) {
			stateCode = "MN";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_mississippi))) {
			stateCode = "MS";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_missouri))) {
			stateCode = "MO";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_montana))) {
			stateCode = "MT";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_nebraska))) {
			stateCode = "NE";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_nevada))) {
			stateCode = "NV";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_new_hampshire))) {
			stateCode = "NH";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_new_jersey))) {
			stateCode = "NJ";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_new_mexico))) {
			stateCode = "NM";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_new_york))) {
			stateCode = "NY";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_north_carolina))) {
			stateCode = "NC";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_north_dakota))) {
			stateCode = "ND";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_ohio))) {
			stateCode = "OH";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_oklahoma))) {
			stateCode = "OK";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_oregon))) {
			stateCode = "OR";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_pennsylvania))) {
			stateCode = "PA";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_rhode_island))) {
			stateCode = "RI";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_south_carolina))) {
			stateCode = "SC";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_south_dakota))) {
			stateCode = "SD";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_tennessee))) {
			stateCode = "TN";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_texas))) {
			stateCode = "TX";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_utah))) {
			stateCode = "UT";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_vermont))) {
			stateCode = "VT";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_virginia))) {
			stateCode = "VA";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_washington))) {
			stateCode = "WA";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_west_virginia))) {
			stateCode = "WV";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_wisconsin))) {
			stateCode = "WI";
		} else if (locality.equals(ctx.getResources().getString(R.string.states_usa_wyoming))) {
			stateCode = "WY";
		} else
			stateCode = "";

		return stateCode;

	}

	
	   /*
     * Checks if external storage is available for read and write
     * */
    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount returns false here but true
        // from isExternalStorageReadable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /*
     * Checks if external storage is available to at least read
     * */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether a package with the given name is installed, treating only
     * NameNotFoundException from getPackageInfo as absent; the GET_META_DATA flag has no effect on
     * the answer.
     */
    @SuppressLint("NewApi")
	public final static boolean isPackageExists(PackageManager pm, String targetPackage){
        boolean isPackageExist = true;

        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            isPackageExist = false;
        }

        return isPackageExist;
    }

	/**
	 * Needs at least two characters, so "1" fails and "01" passes. The parsed value must be from
	 * 1 to 12, and unparsable input gives false.
	 */
	public final static boolean isValidMonth(String mm) {

		boolean valid = false;
		
		// There is no upper length limit, so "0012" parses to 12 and passes, while "13" fails the
		// range check; anything parseInt refuses, such as "1a", is caught and gives false.
		if ( (mm != null && mm.length() >= 2) ) {
			try {
				int m = Integer.parseInt(mm);
				if (m >= 1 && m <= 12) {
					valid = true;
				}
			} catch (Exception e) { }
		} 
	
	return valid;
		
	}

	/**
	 * Needs at least two characters and a two-digit year the expiry-year picker offers: the current
	 * year and the seven after it. In 2026 "26" to "33" pass; "2026" parses to 2026 and fails.
	 */
	public final static boolean isValidYear(String yy) {
		
		boolean valid = false;

		if ( (yy != null && yy.length() >= 2) ) {
			try {
				int y = Integer.parseInt(yy);
				// The year comes from Calendar in the device's default time zone on every call, so
				// the accepted window moves forward at local New Year.
				int current = Calendar.getInstance().get(Calendar.YEAR) % 100;
				if (y >= current && y <= current + 7) {
					valid = true;
				}
			} catch (Exception e) { }
		} 
		
		return valid;
		
	}
	
	// Always accepts the date
	public final static boolean isValidDate(String date) {
		
		return true;
	}


	public static boolean isValidAmount(String termAmount, String digit) {

		// Checks whether appending one typed digit keeps the amount a valid int: "214748364" plus
		// "7" parses, while plus "8" exceeds Integer.MAX_VALUE (2147483647) and fails. A decimal
		// point also fails, since parseInt takes whole numbers only.
		String test = termAmount + digit;
		boolean isValid = true;
		
		try {
			Integer.parseInt(test);
		} catch(Exception e) {
			isValid = false;
		}
		
		return isValid;
		
	}

	public final static boolean isValidEmail(CharSequence target) {
	    // A null target is false; otherwise the whole sequence must match Android's
	    // Patterns.EMAIL_ADDRESS, because matches() anchors at both ends.
	    if (target == null)
	        return false;
	    else
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	public static String parseDateAndTimeUS(long date_milli) {
		
		Date date = new Date(date_milli);
		// Formats in the device's default time zone with a 12-hour clock and an AM/PM marker. Each
		// method here builds its own formatter per call because SimpleDateFormat keeps mutable
		// state and is not synchronized for use across threads.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
		
		return sdf.format(date);

	}	
	public static String parseDateAndTimeUSGMT(long date_milli) {
		
		Date date = new Date(date_milli);
		// Same output as parseDateAndTimeUS plus the zone offset from the Z pattern, such as
		// -0500, still in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a Z", Locale.US);
		
		return sdf.format(date);

	}

	public static String parseDateAndTimeUSGMTToEST(long date_milli) {

		// The ID "EST" maps to a fixed offset of -0500 with no daylight saving, so the output
		// stays five hours behind UTC all year.
		String tzid = "EST";
		TimeZone tz = TimeZone.getTimeZone(tzid);

		Date date = new Date(date_milli);
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a Z", Locale.US);
		sdf.setTimeZone(tz);
		
		return sdf.format(date);

	}

	public static String parseDateAndTime(long date_milli) {
		
		Date date = new Date(date_milli);
		// 24-hour clock with no AM/PM marker or zone, in the default time zone; parseTime gives
		// the time part alone in the same style.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
		
		return sdf.format(date);

	}
	
	public static String parseDateUS(long date_milli) {
		
		Date date = new Date(date_milli);
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		
		return sdf.format(date);

	}

	public static String parseTime(long date_milli) {
		
		Date date = new Date(date_milli);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		
		return sdf.format(date);

	}
	
	public static String parseTimeUS(long date_milli) {
		
		Date date = new Date(date_milli);
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
		
		return sdf.format(date);

	}

	public static long getTimeMilliUS(String date) {
		
		// Expects a four-digit year through seconds with no separators, then a numeric offset such
		// as +0000. If parsing fails the stack trace is printed and the current time is returned,
		// so a caller can't tell a bad string from the present moment.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
		Date d = null;
		try {
			d = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return d != null ? d.getTime() : System.currentTimeMillis();
	
	}
	
}
