/*
 * Tests the static BBBNewsFlash calls that Unity makes without going through the mediator. They
 * load the "main" placement, show one ad by id and close it, send impression, click and delete
 * reports to the test server, and show an unknown placement. Each outcome is checked in the game's
 * messages or in the HTTP requests the server recorded, which reports() filters by prefix.
 */
package com.dradavex.ads;

import com.dradavex.host.StartApp;
import com.dradavex.server.GameServer;
import com.dradavex.unitygame.MasterPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dradavex.host.StartApp.await;
import static com.dradavex.host.StartApp.launchWithAds;
import static com.dradavex.host.StartApp.mark;
import static com.dradavex.host.StartApp.runUntil;
import static com.dradavex.host.StartApp.since;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** NewsFlash through BBBNewsFlash, as Unity calls it directly. */
@RunWith(RobolectricTestRunner.class)
public class BBBNewsFlashTest {

	private static List<String> reports(String prefix) {
		List<String> found = new ArrayList<String>();
		// Copies the matches while holding the list's monitor, so the copy agrees with any writer
		// that locks the same list.
		synchronized (StartApp.server.received) {
			for (GameServer.Request request : StartApp.server.received) {
				if (request.toString().startsWith(prefix)) {
					found.add(request.toString());
				}
			}
		}
		return found;
	}

	@Test
	public void directLoadShowAndReports() throws Exception {
		MasterPlayerActivity activity = launchWithAds("mediation").get();
		int from = mark();
		// The test waits for image data, the last step of loading; the JSON-downloaded message
		// must already be among those since the mark.
		BBBNewsFlash.loadNewsFlash("main", "clear_cache=true");
		await(from, "UnityAdManager.imageDataDownloadComplete(main)");
		assertTrue(since(from).toString(), since(from).contains("UnityAdManager.newsFlashJsonDataDownloaded(main)"));
		// The loaded placement's JSON lists two ads, and the placement is not a video one.
		assertEquals(2, new JSONObject(BBBNewsFlash.getNativePlacementJson("main")).getJSONArray("ad_list").length());
		assertFalse(BBBNewsFlash.isNewsFlashVideo("main"));

		from = mark();
		BBBNewsFlash.showNewsFlashById("main", 101);
		assertEquals("UnityAdManager.adDidShow(main&NewsFlash)", await(from, "UnityAdManager.adDid"));
		activity.findViewById(activity.getResources().getIdentifier("fullscreenview_closeBtn", "id", activity.getPackageName())).performClick();
		String report = await(from, "UnityAdManager.sendReport(news_report_v2&news_data&");
		// The report to the game opens with a load event, code 213, and ends the show with a
		// dismiss, code 305.
		assertTrue(report, report.contains("{\"name\":\"main\",\"mediationid\":\"med-2026-12\",\"events\":[{\"event\":\"load\",\"code\":213,"));
		assertTrue(report, report.contains("{\"event\":\"dismiss\",\"code\":305,"));

		// The baseline count matters because earlier steps may already have posted reports.
		int impressions = reports("POST /newsflash/report").size();
		BBBNewsFlash.reportNativeAdImpression(102, "main");
		BBBNewsFlash.reportNativeAdClick(102, "main");
		BBBNewsFlash.reportNativeAdDelete(102, "main");
		// Impression and click each add one POST to the report path, and delete sends a hide
		// request naming ad 102. These go out in the background, so runUntil polls until all three
		// are seen.
		assertTrue(runUntil(() -> reports("POST /newsflash/report").size() >= impressions + 2 && !reports("POST /newsflash/hide ad_id=102").isEmpty()));

		from = mark();
		BBBNewsFlash.showNewsFlash("nowhere");
		// An unknown placement fails at once with a fixed message naming the network.
		assertEquals("UnityAdManager.adDidFailShow(nowhere&NewsFlash&Show call failed for this network.)", await(from, "UnityAdManager.adDid"));
	}

	@Test
	public void backPressedDismissesAnOpenAdThroughCustomActivityAndTheMediator() throws Exception {
		// Same load and show as above, so that the back key meets an ad that is open.
		MasterPlayerActivity activity = launchWithAds("mediation").get();
		int from = mark();
		BBBNewsFlash.loadNewsFlash("main", "clear_cache=true");
		await(from, "UnityAdManager.imageDataDownloadComplete(main)");
		BBBNewsFlash.showNewsFlashById("main", 101);
		assertEquals("UnityAdManager.adDidShow(main&NewsFlash)", await(from, "UnityAdManager.adDid"));

		// as Android does when no key handler has consumed the back key
		from = mark();
		activity.onBackPressed();
		String report = await(from, "UnityAdManager.sendReport(news_report_v2&news_data&");
		// A back press ends the ad with the same dismiss code, 305, as a tap on the close button.
		assertTrue(report, report.contains("{\"event\":\"dismiss\",\"code\":305,"));
	}
}
