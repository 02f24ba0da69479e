/*
 * Pins the values Utility derives from the Robolectric device: the Android id, the PLMN, the
 * device-details query string and the hashed IMEI. setUp gives Utility the application context
 * before each test, so every getter reads this application's services and settings.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Utility.setContext(app);
	}

	@Test
	public void deviceIdIsAndroidId() {
		// The value is written into Settings.Secure, which getDeviceId is expected to return
		// unchanged.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", Utility.getDeviceId());
	}

	@Test
	public void plmnIsStoredOneElseSimOperator() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("310260");
		assertEquals("310260", Utility.getPLMN());
		app.getSharedPreferences("BillingSettings", 0).edit().putString("plmn", "20801").commit();
		// Once a "plmn" string is stored in the "BillingSettings" preferences it wins over the SIM
		// operator "310260"; commit writes it before the call that reads it.
		assertEquals("20801", Utility.getPLMN());
	}

	@Test
	public void deviceDetailsCarryHashedImeiAndBuild() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		String url = Utility.getURLOfDeviceDetails();
		// The string starts with "&", so it can be appended to an existing query, and IMEI comes
		// first, then board; product and serial close it.
		assertTrue(url, url.startsWith("&IMEI=af2d48f2495881aed1737bb21017f9b6&board=" + Build.BOARD));
		assertTrue(url, url.endsWith("&product=" + Build.PRODUCT + "&serial=" + Build.SERIAL));
	}

	@Test
	public void imeiFallsBackToSerialNumberWithoutDeviceId() {
		// No device id is set in this test, so the expected hash comes from the overridden serial
		// number, and Utility and Tracking must agree on it.
		ShadowSystemProperties.override("ro.serialno", "R58M123ABCD");
		assertEquals("48ee00f2345e542ea9432239352acdfe", Utility.getIMEIinMd5());
		assertEquals("48ee00f2345e542ea9432239352acdfe", Tracking.getIMEIinMd5(app));
	}
}
