/*
 * Checks, under Robolectric, the query string that DeviceInfo builds for the game. A separate
 * thread asks for it after a known Android ID is set, and the test splits the answer on '&' and
 * checks the fields by position. It then calls three single-value getters directly from the test's
 * own thread and checks their fallback answers.
 */
package com.dradavex.deviceinfo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.dradavex.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void deviceInfoListsTheDeviceAndAppAndTheAdvertisingIdOffTheMainThread() throws Exception {
		Context context = StartApp.launch().get();
		// Fixes the secure Android ID so that both the android_id and device_id fields have a
		// known value to compare against.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

		// the game asks from its own thread
		AtomicReference<String> info = new AtomicReference<String>();
		// The query runs on its own thread, and join waits for it so that info is set before it is
		// read; the AtomicReference carries the result across the threads.
		Thread game = new Thread(() -> info.set(DeviceInfo.getAndroidDeviceInfo("Android")));
		game.start();
		game.join();
		String[] fields = info.get().split("&");
		// Eleven fields in a fixed order; positions 8 and 9 are not checked here.
		assertEquals(11, fields.length);
		assertEquals("os_name=Android", fields[0]);
		assertEquals("os_version=" + Build.VERSION.RELEASE, fields[1]);
		assertEquals("android_id=9774d56d682e549c", fields[2]);
		assertEquals("device_id=9774d56d682e549c", fields[3]);
		// The MAC address is URL-encoded, so each colon shows as %3A between six lowercase hex
		// pairs.
		assertTrue(fields[4], fields[4].matches("mac_address=([0-9a-f]{2}%3A){5}[0-9a-f]{2}"));
		assertTrue(fields[5], fields[5].matches("gaid=[0-9a-f-]{36}") && !fields[5].startsWith("gaid=0000"));
		assertEquals("package=com.dradavex.cidle", fields[6]);
		assertEquals("version=1.0", fields[7]);
		assertEquals("lang=en", fields[10]);

		assertEquals("00000000-0000-0000-0000-000000000000", DeviceInfo.getGoogleAdvertisingId(context));
		// The getter gives a three-letter code, while the query string carries the two-letter
		// lang=en.
		assertEquals("eng", DeviceInfo.getCurrentLocaleLang(context));
		assertEquals("unknown", DeviceInfo.getIMEI(context));
	}
}
