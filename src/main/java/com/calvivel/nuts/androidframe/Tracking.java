/*
 * Receives the install referrer broadcast, adds a hashed device identifier to the referrer string,
 * and posts it as a form to a fixed tracking endpoint. sendData sends only when isConnected
 * reports a network, and it does so on a new thread so onReceive returns without waiting on the
 * network. Failures are logged or printed and swallowed.
 */
package com.calvivel.nuts.androidframe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Tracking extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("TrackingReceiver", "onReceive");
		// A null action or missing extras throws here and is logged, so the receiver never
		// propagates an exception.
		try {
			// Only the Play Store install referrer broadcast is handled.
			if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
				Bundle extras = intent.getExtras();
				String referrer = extras.getString("referrer");
				if (referrer != null && !referrer.equals("")) {
					// If hashing fails, getIMEIinMd5 returns an empty string, so the referrer ends
					// with a bare "&IMEI=".
					referrer += "&IMEI=" + getIMEIinMd5(context);
					sendData(context, referrer);
				} else {
					Log.i("TrackingReceiver", "Referrer is null.");
				}
			}
		} catch (Exception e) {
			Log.e("TrackingReceiver", "Error: " + e.getMessage());
		}
	}

	/**
	 * True only when a connectivity service exists and its active network is connected; with no
	 * active network the call chain throws and the result stays false.
	 */
	private static boolean isConnected(Context context) {
		boolean connected = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
				connected = true;
			}
		} catch (Exception e) {
			Log.e("TrackingReceiver", "Internet connection not available");
		}
		return connected;
	}

	/**
	 * The list is final so the anonymous Runnable can read it; when offline nothing is sent or
	 * queued.
	 */
	private static void sendData(Context context, String referrer) {
		// Build key-value pairs.
		final List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("referrer", referrer));
        list.add(new BasicNameValuePair("sdkVersion", "1.1"));

		Log.i("TrackingReceiver", "Values: " + list);
		if (isConnected(context)) {

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try
					{
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost("https://tracker.example/Universal/v1.0/Tracker");
						httppost.setEntity(new UrlEncodedFormEntity(list));
		                // Timeouts are in milliseconds: 15 seconds to connect, 10 seconds waiting
		                // for data.
		                HttpParams httpParameters = new BasicHttpParams();
		                httppost.setParams(httpParameters);
		                HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		                HttpConnectionParams.setSoTimeout(httpParameters, 10000);
						HttpResponse response = httpclient.execute(httppost);
                        // A null response counts as status 0, which fails the OK check.
                        int statusCode = response == null ? 0 : response.getStatusLine().getStatusCode();
						Log.i("TrackingReceiver", "Status code: " +  statusCode);
						if (statusCode == HttpStatus.SC_OK)
						{
							String result = EntityUtils.toString(response.getEntity());
							Log.i("TrackingReceiver", "Response: " + result);
						}
						httpclient.getConnectionManager().shutdown();
					}
					catch (UnsupportedEncodingException e)
					{
						Log.e("TrackingReceiver", "UnsupportedEncodingException: " + e.getMessage());
					}	
					catch (Exception e)
					{
						Log.e("TrackingReceiver", "Exception: " + e.getMessage());
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Hashes the telephony device id, or the ro.serialno system property read through
	 * SystemProperties when the id is null or empty. The digest becomes a non-negative BigInteger
	 * printed as 32 lowercase hex digits with leading zeros kept, so a first byte of 0x0a yields
	 * "0a…". Any failure returns an empty string.
	 */
	static String getIMEIinMd5(Context context)
	{
	  try {
	    String imeinumber = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        if (imeinumber == null || imeinumber.equals(""))
        {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
            Method get = c.getMethod("get", String.class);
            imeinumber = (String)(get.invoke(c, "ro.serialno"));
        }
	    MessageDigest mdEnc = MessageDigest.getInstance("MD5");
	    mdEnc.update(imeinumber.getBytes(), 0, imeinumber.length());
	    BigInteger bigInt = new BigInteger(1, mdEnc.digest());
	    return String.format("%032x", bigInt);
	  }
	  catch (NoSuchAlgorithmException algorithmException){
	    algorithmException.printStackTrace();
	  }
	  catch(Exception ex){
	     ex.printStackTrace();
	  }
	  return "";
	}	
}
