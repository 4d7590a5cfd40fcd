/*
 * Tests BBBPermissions answering Unity as "Permissions.OnPermission(code:STATE)". A check before
 * any request gives DENIED. A refusal with the rationale flag off gives NEVER_ASK_AGAIN, and a
 * refusal with it on gives DENIED. Returning from the app settings page reports the permission's
 * state then. answer() plays the system dialog: it takes the request the helper fragment started,
 * grants or refuses, sets the rationale flag and sends back the result intent.
 */
package com.dradavex.bbbpermissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.dradavex.host.StartApp;
import com.dradavex.unitygame.MasterPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static com.dradavex.host.StartApp.takeMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BBBPermissionsTest {

	/** The system's permission dialog answers the request the fragment made; the user may tick "don't ask again". */
	private static void answer(Activity activity, String permission, boolean grant, boolean rationale) {
		// Requests are started from posted work, so the main looper must run before the request
		// can be found.
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Exactly one permission, the one named, must be in each request.
		assertArrayEquals(new String[] {permission},
				request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
		// Granting before delivering the result lets later checks see the permission as held.
		if (grant) shadowOf(activity.getApplication()).grantPermissions(permission);
		// This flag, read after a refusal, is what tells a plain refusal from "don't ask again".
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
		Intent result = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
						new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		// The result goes to the activity as the answer to the very request it started.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
	}

	@Test
	public void checkRequestAndAppSettingsAnswerUnityWithTheRequestCode() {
		ActivityController<MasterPlayerActivity> controller = StartApp.launch();
		MasterPlayerActivity activity = controller.get();
		BBBPermissions.init("Permissions", "OnPermission", activity);
		takeMessages();

		// Asked before any request, the answer is DENIED even though the rationale flag is off.
		BBBPermissions.HasPermissions("GET_ACCOUNTS", 3);
		BBBPermissions.RequestPermissions("GET_ACCOUNTS", 3);
		answer(activity, Manifest.permission.GET_ACCOUNTS, false, false);
		BBBPermissions.HasPermissions("GET_ACCOUNTS", 3);
		assertEquals(Arrays.asList("Permissions.OnPermission(3:PERMISSION_DENIED)",
				"Permissions.OnPermission(3:PERMISSION_NEVER_ASK_AGAIN)",
				"Permissions.OnPermission(3:PERMISSION_NEVER_ASK_AGAIN)"), takeMessages());

		BBBPermissions.RequestPermissions("WRITE_EXTERNAL_STORAGE", 4);
		// A refusal with the rationale flag on gives DENIED, and the second request then gets the
		// grant.
		answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, false, true);
		BBBPermissions.RequestPermissions("WRITE_EXTERNAL_STORAGE", 4);
		answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, true, false);
		BBBPermissions.HasPermissions("WRITE_EXTERNAL_STORAGE", 4);
		assertEquals(Arrays.asList("Permissions.OnPermission(4:PERMISSION_DENIED)",
				"Permissions.OnPermission(4:PERMISSION_GRANTED)", "Permissions.OnPermission(4:PERMISSION_GRANTED)"),
				takeMessages());

		// the settings page covers the game; the user turns the permission on there and comes back
		BBBPermissions.openAppSettings("GET_ACCOUNTS", 5);
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.dradavex.cidle", settings.getDataString());
		// The game is stopped while the settings page is shown, and the permission is granted in
		// that time.
		controller.pause().stop();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// Restart and resume stand for coming back, which must send one message with the settings
		// call's code 5.
		controller.restart().resume();
		assertEquals(Arrays.asList("Permissions.OnPermission(5:PERMISSION_GRANTED)"), takeMessages());
		// No fragment is left behind once the answer has gone out.
		assertEquals(0, activity.getFragmentManager().getFragments().size());
	}

	@Test
	public void anUnknownPermissionNameIsRefusedToTheCallerAndUnityHearsNothing() {
		BBBPermissions.init("Permissions", "OnPermission", StartApp.launch().get());
		takeMessages();
		// CAMERA is not a name the class accepts, so the caller gets the exception and no message
		// is sent.
		assertThrows(IllegalArgumentException.class, () -> BBBPermissions.HasPermissions("CAMERA", 6));
		assertEquals(0, takeMessages().size());
	}
}
