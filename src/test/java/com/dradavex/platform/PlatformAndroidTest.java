/*
 * Checks PlatformAndroid under Robolectric against the activity that StartApp.launch brings to the
 * foreground, comparing each reported value with what the activity or the test itself set. The
 * first test builds an instance with the activity and only then reads it back through GetInstance.
 * It also waits for the advertising id fetch, creates nested save directories twice and checks the
 * view intent that opening a web page records. The second test writes secure storage twice under
 * one name and reads it into a map that already holds an extra key.
 */
package com.dradavex.platform;

import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;

import com.dradavex.host.StartApp;
import com.dradavex.unitygame.MasterPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatformAndroidTest {
	private static final String NO_AD_ID = "00000000-0000-0000-0000-000000000000";

	@Test
	public void platformGivesPathsVersionLocaleIdsAndOpensWebPages() throws Exception {
		MasterPlayerActivity activity = StartApp.launch().get();
		// Puts a known value into Robolectric's secure settings so that getAndroidID can be
		// compared with it below.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		new PlatformAndroid(activity);
		PlatformAndroid platform = PlatformAndroid.GetInstance();

		assertEquals(activity.getFilesDir().getAbsolutePath(), platform.GetFilePath());
		assertEquals(activity.getCacheDir().getAbsolutePath(), platform.GetCachePath());
		assertEquals(activity.getApplicationInfo().sourceDir, platform.getApkPath());
		assertEquals("com.dradavex.cidle", platform.getPackage());
		assertEquals("1.0", platform.getVersion());
		assertEquals("eng", platform.GetCurrentLocaleLang());
		assertEquals("9774d56d682e549c", platform.getAndroidID());

		// the id is fetched in the background, as the client refuses the main thread
		PlatformAndroid.setGoogleAdvertisingId(null);
		// Clearing the cached id first means the id read below must come from this fetch.
		PlatformAndroid.fetchGoogleAdvertisingId(activity);
		CountDownLatch fetched = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in the order they were queued, so the latch
		// opens only after every task queued before it has run.
		AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
		assertTrue(fetched.await(10, TimeUnit.SECONDS));
		String adId = platform.getCachedGoogleAdvertisingId();
		// 36 is the length of the textual UUID form: 32 hex digits plus 4 hyphens (8-4-4-4-12).
		assertEquals(36, adId.length());
		assertNotEquals(NO_AD_ID, adId);

		File save = new File(platform.GetFilePath(), "saves/slot1/game.dat");
		assertTrue(platform.CreateParentDirs(save.getPath()));
		assertTrue(save.getParentFile().isDirectory());
		// The directories already exist at this point, and the call is still expected to return
		// true.
		assertTrue(platform.CreateParentDirs(save.getPath()));

		platform.launchWebpage("https://example.org/help");
		// Robolectric records the intent instead of opening a page, so the test reads that intent
		// back here.
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://example.org/help", page.getDataString());
	}

	@Test
	public void secureStorageReadsBackWhatWasLastWrittenAndDropsKeysMissingFromIt() {
		PlatformAndroid platform = new PlatformAndroid(StartApp.launch().get());
		Hashtable<String, String> written = new Hashtable<String, String>();
		written.put("token", "abc");
		written.put("user", "42");
		platform.writeSecureStorage("vault", written);
		// After the second write the vault should hold only token=def. The read map starts with
		// stale=x, which is not in storage, so the equality check passes only if readSecureStorage
		// drops that key and adds token.
		written.remove("user");
		written.put("token", "def");
		platform.writeSecureStorage("vault", written);

		Hashtable<String, String> read = new Hashtable<String, String>();
		read.put("stale", "x");
		platform.readSecureStorage("vault", read);
		assertEquals(written, read);
	}
}
