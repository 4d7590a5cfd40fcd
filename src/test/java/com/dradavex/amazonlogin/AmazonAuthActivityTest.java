/*
 * Walks the static sign-in calls of AmazonAuthActivity: logout, getToken while signed out and then
 * signed in, and authorize after a second logout. Each call answers Unity with "Native.*" messages
 * in UnityPlayer.messages, which takeMessages() drains after each step.
 */
package com.dradavex.amazonlogin;

import com.dradavex.host.StartApp;
import com.dradavex.unitygame.MasterPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AmazonAuthActivityTest {

	/**
	 * Copies and empties the shared message list under its lock, so each assertion sees only what
	 * came after the previous take.
	 */
	private static List<String> takeMessages() {
		synchronized (UnityPlayer.messages) {
			List<String> taken = new ArrayList<String>(UnityPlayer.messages);
			UnityPlayer.messages.clear();
			return taken;
		}
	}

	@Test
	public void signInGetTokenAndLogoutGiveTheirNativeCallbacks() {
		ActivityController<MasterPlayerActivity> controller = StartApp.launch();
		// Throws away whatever the launch itself sent.
		takeMessages();
		// Logging out first starts the test signed out whatever state is left over.
		AmazonAuthActivity.logout();
		assertEquals(Arrays.asList("Native.OnLogoutSuccess()"), takeMessages());

		// signed out: no token, so the interactive sign-in follows; its page covers the game until it returns
		AmazonAuthActivity.getToken();
		assertEquals(Arrays.asList("Native.OnTokenAuthFailed()"), takeMessages());
		// Pausing and resuming brings the game back from the sign-in page, which is when the flow
		// finishes with profile, token and success.
		controller.pause().resume();
		List<String> signedIn = takeMessages();
		assertEquals(3, signedIn.size());
		assertTrue(signedIn.get(0).startsWith("Native.SetProfileData(amzn1.account."));
		String token = signedIn.get(1);
		assertTrue(token.startsWith("Native.SetAuthToken(Atza|"));
		assertEquals("Native.OnSuccess()", signedIn.get(2));

		// Once signed in, getToken repeats the same profile and token without a page.
		AmazonAuthActivity.getToken();
		assertEquals(Arrays.asList(signedIn.get(0), token, "Native.OnSuccess()"), takeMessages());

		AmazonAuthActivity.logout();
		AmazonAuthActivity.authorize();
		controller.pause().resume();
		// Logout, profile, token and success arrive in that order, and the new sign-in issues a
		// token other than the first.
		List<String> again = takeMessages();
		assertEquals("Native.OnLogoutSuccess()", again.get(0));
		assertEquals("Native.OnSuccess()", again.get(3));
		assertNotEquals(token, again.get(2));
	}
}
