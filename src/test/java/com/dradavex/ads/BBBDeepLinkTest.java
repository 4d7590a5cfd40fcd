/*
 * Checks that a custom-scheme link and an https link on the game's link host both resolve to
 * MasterPlayerActivity. It also checks that the activity turns them into saved deep links named by
 * the last path segment, with the query parameters as a JSON object of strings.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dradavex.unitygame.MasterPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.dradavex.host.StartApp.mark;
import static com.dradavex.host.StartApp.since;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deep links into the launcher activity, as the system hands them over. */
@RunWith(RobolectricTestRunner.class)
public class BBBDeepLinkTest {

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	@Test
	public void deepLinksReachTheGame() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent link = view("bbbcidle://game/reward?gems=5&src=mail");
		assertEquals(MasterPlayerActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		assertEquals(MasterPlayerActivity.class.getName(),
				context.getPackageManager().resolveActivity(view("https://link.bbbgame.net/cidle/event?id=7"), 0).activityInfo.name);

		int from = mark();
		ActivityController<MasterPlayerActivity> controller = Robolectric.buildActivity(MasterPlayerActivity.class, link);
		controller.create().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Launching with the link saves reward, with gems and src as string values.
		assertTrue(since(from).toString(), since(from).contains("BBBDeepLink.saveDeepLink(reward&{\"gems\":\"5\",\"src\":\"mail\"})"));

		from = mark();
		controller.newIntent(view("https://link.bbbgame.net/cidle/event?id=7"));
		controller.newIntent(view("https://other.example/cidle/event?id=8"));
		controller.newIntent(view("bbbcidle://game"));
		BBBDeepLink.handleDeepLink("reward");
		// Only the https link on the game's host is saved; the foreign host and the link with no
		// path add nothing. The direct handleDeepLink call is recorded after it.
		assertEquals("[BBBDeepLink.saveDeepLink(event&{\"id\":\"7\"}), BBBDeepLink.handleDeepLink(reward)]", since(from).toString());
	}
}
