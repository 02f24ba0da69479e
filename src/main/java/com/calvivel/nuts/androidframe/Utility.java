/*
 * Static helpers that read device, build and carrier information through one shared Context.
 * setContext must be called first, because each method using mContext throws until it is set; the
 * Build getters do not need it. getURLOfDeviceDetails joins the hashed identifier and Build fields
 * into a query-string fragment.
 */
package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {
	/**
	 * Holds whatever Context was last passed to setContext, shared by every method here.
	 */
	public static Context mContext = null;

	public static void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Get the unique id of the device which is android_id
	 */
	public static String getDeviceId() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the PLMN
	 * 
	 * @return PLMN
	 */
	public static String getPLMN() {
		// A "plmn" value in the BillingSettings preferences overrides the SIM operator, which is
		// read only when that preference is absent; on an exception the current value, possibly
		// null, is returned.
		String plmn = null;
		try {
			plmn = readStringPref("plmn");
			if (plmn == null) {
				TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
				plmn = telephonyManager.getSimOperator();
			}
		} catch (Exception e) {
			Log.e("error", e.toString());
		}
		return plmn;
	}

	/**
	 * Reads SharedPreferences and get value stored in it with given key value.
	 * 
	 * @param key
	 *            key value or id to get value associated with it.
	 * @return string value stored for given key value or null if not found.
	 */
	public static String readStringPref(String key) {
		SharedPreferences settings = mContext.getSharedPreferences("BillingSettings", Context.MODE_PRIVATE);
		return settings.getString(key, null);
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceOS() {
		// Returns the API level as a string, such as "19", not the release name.
		return Build.VERSION.SDK;
	}

	public static String getDeviceType() {
		return Build.BRAND;
	}

	/**
	 * Same hashing as the receiver's copy, but uses the shared mContext.
	 */
	static String getIMEIinMd5() {
		try {
			String imeinumber = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (imeinumber == null || imeinumber.equals("")) {
				Class c = Class.forName("android.os.SystemProperties");

				Method get = c.getMethod("get", String.class);

				imeinumber = (String) (get.invoke(c, "ro.serialno"));
			}
			MessageDigest mdEnc = MessageDigest.getInstance("MD5");
			mdEnc.update(imeinumber.getBytes(), 0, imeinumber.length());
			BigInteger bigInt = new BigInteger(1, mdEnc.digest());
			return String.format("%032x", bigInt);
		} catch (NoSuchAlgorithmException algorithmException) {
			algorithmException.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Each field is prefixed with "&", so the result starts with "&" for appending to an existing
	 * query; values are not URL-encoded, and an exception returns the part built so far.
	 */
	public static String getURLOfDeviceDetails() {
		String url = "";
		try {
			url += "&IMEI=" + getIMEIinMd5();
			url += "&board=" + Build.BOARD;
			url += "&bootloader=" + Build.BOOTLOADER;
			url += "&device=" + Build.DEVICE;
			url += "&display=" + Build.DISPLAY;
			url += "&manufacturer=" + Build.MANUFACTURER;
			url += "&product=" + Build.PRODUCT;
			url += "&serial=" + Build.SERIAL;
		} catch (Exception e) {
		}
		return url;
	}

}
