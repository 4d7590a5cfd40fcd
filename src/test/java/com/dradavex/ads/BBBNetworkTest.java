package com.dradavex.ads;

import android.util.Log;

import com.dradavex.host.StartApp;
import com.dradavex.unitygame.MasterPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static com.dradavex.host.StartApp.await;
import static com.dradavex.host.StartApp.launchWithAds;
import static com.dradavex.host.StartApp.mark;
import static com.dradavex.host.StartApp.since;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each network adapter and its SDK as the mediator and the game drive them. */
@RunWith(RobolectricTestRunner.class)
public class BBBNetworkTest {

	/** What the SDK stand-in with this tag was told, in order. */
	private static List<String> sdk(String tag) {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			calls.add(item.msg);
		}
		return calls;
	}

	@Test
	public void eachNetworkLoadsAndShowsThroughTheMediator() throws Exception {
		MasterPlayerActivity activity = launchWithAds("mediation").get();
		String[][] cases = {{"rewarded", "AdColony"}, {"bonus", "AppLovin"}, {"video", "Tapjoy"}, {"news", "NewsFlash"}};
		for (String[] expected : cases) {
			int from = mark();
			BBBMediator.loadPlacement(expected[0], "");
			assertEquals("UnityAdManager.adDidLoad(" + expected[0] + "&" + expected[1] + ")", await(from, "UnityAdManager.adDid"));
			assertTrue(BBBMediator.isPlacementLoaded(expected[0]));
		}
		for (String[] expected : cases) {
			int from = mark();
			BBBMediator.showPlacement(expected[0], "", true, false);
			assertEquals("UnityAdManager.adDidShow(" + expected[0] + "&" + expected[1] + ")", await(from, "UnityAdManager.adDid"));
			if (expected[1].equals("NewsFlash")) {
				activity.findViewById(activity.getResources().getIdentifier("fullscreenview_closeBtn", "id", activity.getPackageName())).performClick();
			}
			assertEquals("UnityAdManager.adDidDismiss(" + expected[0] + "&" + expected[1] + ")", await(from, "UnityAdManager.adDidDismiss"));
		}
	}
}
