/*
 * Runs the install-referrer path once under Robolectric and prints the result. It broadcasts the
 * INSTALL_REFERRER action with the "referrer" system property as its extra. It then polls the
 * TrackingReceiver log until a status code or an error appears. Last, it prints device details
 * read through Utility.
 */
package com.calvivel.nuts.androidframe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The example run (README): mvn -q test -Dtest=Example -Dreferrer='utm_source=news&utm_campaign=spring' */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws InterruptedException {
		// The console shows the receiver's log lines, while ShadowLog still records them for the
		// wait loop below.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// When the property is not given, System.getProperty returns null and the extra is null.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", System.getProperty("referrer")));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver posts on its own thread: wait for its status code or error.
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("TrackingReceiver").stream()
				.noneMatch(log -> log.type == Log.ERROR || log.msg.startsWith("Status code")); i++) {
			// The wait is capped at 200 × 100 ms, about 20 s, and ends silently on timeout, so the
			// test does not fail.
			Thread.sleep(100);
		}
		// Utility is given the context before any getter, as UtilityTest does in setUp.
		Utility.setContext(app);
		System.out.println("Device: " + Utility.getDeviceModel() + ", Android " + Utility.getAndroidVersion());
		System.out.println("Details: " + Utility.getURLOfDeviceDetails());
	}
}
