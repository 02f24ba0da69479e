/*
 * Checks that the Tracking receiver posts the install referrer, with a hashed IMEI appended, to
 * the TrackerServer running in this JVM, and that it posts nothing when the referrer is empty, the
 * action differs or there is no network. One server is started lazily and shared through a static
 * field, then stopped after the class. Before each test the shared installs list is cleared, so
 * awaitOneInstall sees only that test's posts. broadcast only delivers the intent; the post
 * arrives from another thread, which is why the tests wait separately.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tracker.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	private static HttpServer server;
	private Application app;

	@AfterClass
	public static void stopTracker() {
		server.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		// Started here, once the sandbox's TLS provider is in place, so that the stand-in and the receiver share it.
		if (server == null) {
			server = TrackerServer.start();
		}
		// installs is a static list that outlives each test, so entries left by an earlier test
		// would break the size check.
		TrackerServer.installs.clear();
		app = RuntimeEnvironment.getApplication();
		// A fixed device id keeps the IMEI hash in the expected referrers the same on every run.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
	}

	private void broadcast(String action, String referrer) {
		app.sendBroadcast(new Intent(action).putExtra("referrer", referrer));
		// Idling the main looper delivers the queued broadcast to the receiver before this method
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Map<String, String> awaitOneInstall() throws InterruptedException {
		// The wait lasts at most 150 × 100 ms, about 15 s, and ends as soon as one install is
		// recorded.
		for (int i = 0; i < 150 && TrackerServer.installs.isEmpty(); i++) {
			Thread.sleep(100);
		}
		// The check demands exactly one install, so an extra post seen by now fails the test.
		assertEquals(1, TrackerServer.installs.size());
		return TrackerServer.installs.get(0);
	}

	@Test
	public void installReferrerIsPostedWithHashedImei() throws Exception {
		// The stand-in serves HTTPS alone: a referrer sent over plain HTTP never arrives.
		broadcast("com.android.vending.INSTALL_REFERRER", "utm_source=news&utm_campaign=spring");
		Map<String, String> install = awaitOneInstall();
		// The referrer is forwarded as given, with "&IMEI=" and the hash appended, and sdkVersion
		// travels as its own form field.
		assertEquals("utm_source=news&utm_campaign=spring&IMEI=af2d48f2495881aed1737bb21017f9b6", install.get("referrer"));
		assertEquals("1.1", install.get("sdkVersion"));
	}

	@Test
	public void nothingIsPostedForEmptyReferrerOtherActionOrNoNetwork() throws Exception {
		broadcast("com.android.vending.INSTALL_REFERRER", "");
		// onReceive is called directly with another action, so the action check is tested without
		// a broadcast.
		new Tracking().onReceive(app, new Intent("other.ACTION").putExtra("referrer", "utm_source=other"));
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network this broadcast must not post; the saved NetworkInfo is restored
		// afterwards so that the final broadcast has a network.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		broadcast("com.android.vending.INSTALL_REFERRER", "utm_source=offline");
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Only this last broadcast reaches the tracker.
		broadcast("com.android.vending.INSTALL_REFERRER", "utm_source=online");
		assertEquals("utm_source=online&IMEI=af2d48f2495881aed1737bb21017f9b6", awaitOneInstall().get("referrer"));
	}
}
