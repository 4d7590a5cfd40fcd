/*
 * Drives MasterPlayerActivity through Robolectric and checks what reaches the game and the
 * activity proxies. Both tests clear the static UnityPlayer.messages list first, because it
 * outlives a single test. The first test presses back and expects the game to receive the event
 * while the activity keeps running. The second registers RecordingProxy through the app's
 * meta-data before launch, makes every lifecycle and event call in a fixed order, and compares
 * that order with the calls the proxy recorded.
 */
package com.dradavex.unitygame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dradavex.host.StartApp;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MasterPlayerActivityTest {

	@Test
	public void startingRunsTheManifestProxiesAndTheBackKeyReachesTheGame() {
		UnityPlayer.messages.clear();
		ActivityController<MasterPlayerActivity> controller = StartApp.launch();

		// pressBack returns the result of dispatching the key-down event, so true means the down
		// press was consumed.
		assertTrue(StartApp.pressBack(controller.get()));
		assertTrue(UnityPlayer.messages.contains("Native.onBackPressedEvent()"));
		assertFalse(controller.get().isFinishing());
		// Tears the activity down so that it does not carry over into later tests.
		controller.pause().stop().destroy();
	}

	/** A proxy as a plug-in declares one, with only the one-argument onCreate. */
	public static class RecordingProxy {
		/**
		 * Static and shared by every launch, so the second test clears it before launching.
		 */
		static final List<String> calls = new ArrayList<String>();
		public static void onCreate(Bundle savedState) { calls.add("onCreate"); }
		public static void onStart() { calls.add("onStart"); }
		public static void onResume() { calls.add("onResume"); }
		public static void onPause() { calls.add("onPause"); }
		public static void onStop() { calls.add("onStop"); }
		public static void onRestart() { calls.add("onRestart"); }
		public static void onDestroy() { calls.add("onDestroy"); }
		public static void onNewIntent(Intent intent) { calls.add("onNewIntent " + intent.getAction()); }
		public static void onActivityResult(int request, int result, Intent data) { calls.add("onActivityResult " + request); }
		public static void onSaveInstanceState(Bundle state) { calls.add("onSaveInstanceState"); }
		public static void onRestoreInstanceState(Bundle state) { calls.add("onRestoreInstanceState"); }
		public static void onConfigurationChanged(Configuration config) { calls.add("onConfigurationChanged"); }
		public static void onBackPressed() { calls.add("onBackPressed"); }
		/**
		 * Records the key code and returns false.
		 */
		public static boolean onKeyDown(int keyCode, KeyEvent event) { calls.add("onKeyDown " + keyCode); return false; }
	}

	@Test
	public void everyLifecycleCallReachesEachProxyThatHasTheMethod() {
		Context context = RuntimeEnvironment.getApplication();
		// The key is the proxy's class name and the value is
		// ActivityProxyObjectHelper.metaDataValue. It is set in the package info Robolectric
		// serves, and it must be in place before the activity is created.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.putString(RecordingProxy.class.getName(), ActivityProxyObjectHelper.metaDataValue);
		RecordingProxy.calls.clear();
		UnityPlayer.messages.clear();

		ActivityController<MasterPlayerActivity> controller = StartApp.launch();
		MasterPlayerActivity activity = controller.get();
		controller.newIntent(new Intent("deep"));
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		Intent picker = new Intent("pick");
		activity.startActivityForResult(picker, 7);
		// Delivers RESULT_OK for request code 7, which the proxy records as "onActivityResult 7".
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Bundle state = new Bundle();
		// Robolectric's restart() runs onRestart followed by onStart, which is why the expected
		// list below shows "onRestart", "onStart" without a separate start() call.
		controller.pause().saveInstanceState(state).stop().restart().restoreInstanceState(state).resume();
		activity.onBackPressed();
		controller.pause().stop().destroy();

		// The first three entries come from launch and the last three from teardown. Everything
		// between them follows the test's calls in order, including the KEYCODE_MENU press that
		// reaches onKeyDown.
		assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onNewIntent deep", "onConfigurationChanged",
				"onActivityResult 7", "onKeyDown " + KeyEvent.KEYCODE_MENU, "onPause", "onSaveInstanceState", "onStop",
				"onRestart", "onStart", "onRestoreInstanceState", "onResume", "onBackPressed", "onPause", "onStop",
				"onDestroy"), RecordingProxy.calls);
		assertTrue(UnityPlayer.messages.contains("Native.onBackPressedEvent()"));
	}
}
