/*
 * Exercises BBBMediator against the sample mediation config served in tests, launching the app
 * with ads for each case. Results are read as UnityAdManager callbacks recorded after a mark(),
 * and each assertion names the callback it waits for. The tests expect these codes: 102 for an
 * unknown placement, 103 for the impression cap, 104 for the frequency cap, 107 without consent
 * and 212 when nothing is loaded to show.
 */
package com.dradavex.ads;

import com.dradavex.host.StartApp;
import com.dradavex.server.GameServer;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dradavex.host.StartApp.await;
import static com.dradavex.host.StartApp.launchWithAds;
import static com.dradavex.host.StartApp.mark;
import static com.dradavex.host.StartApp.since;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mediation jobs as the game drives them, against the server stand-in's sample config. */
@RunWith(RobolectricTestRunner.class)
public class BBBMediatorTest {

	/**
	 * Reads received under its own lock, as the list is shared with the server that fills it; any
	 * path starting with /mediation counts.
	 */
	private static int mediationRequests() {
		int count = 0;
		synchronized (StartApp.server.received) {
			for (GameServer.Request request : StartApp.server.received) {
				count += request.path.startsWith("/mediation") ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void consentAgeAndUserId() throws Exception {
		launchWithAds("mediation");
		assertTrue(BBBMediator.checkForDataConsent());
		assertEquals("player-1", BBBMediator.getUserId());

		BBBMediator.setUserAge(10);
		BBBMediator.checkForUserAge();
		assertTrue(BBBMediator.isChildDirected());
		// An age of 0 is set in between; the test only checks that the later 30 is what stays.
		BBBMediator.setUserAge(0);
		BBBMediator.setUserAge(30);
		BBBMediator.checkForUserAge();
		assertEquals(30, BBBMediator.userAge);
		assertFalse(BBBMediator.isChildDirected());
	}

	@Test
	public void withoutConsentNothingIsFetchedOrLoaded() throws Exception {
		launchWithAds("mediation");
		BBBMediator.giveDataTrackingConsent(false);
		assertFalse(BBBMediator.checkForDataConsent());
		assertFalse(BBBMediator.hasPlacement("rewarded"));

		int from = mark();
		int requests = mediationRequests();
		// With consent withdrawn, neither call reaches the server. The pause gives any stray
		// request time to arrive before the counts are compared.
		BBBMediator.getMediationData("player-1", "", true);
		BBBMediator.loadPlacement("rewarded", "");
		await(from, "UnityAdManager.adDidFailLoad");
		Thread.sleep(200);
		assertEquals(requests, mediationRequests());
		// The only callback is the load failure with code 107 and no network name.
		assertEquals("[UnityAdManager.adDidFailLoad(rewarded&&107)]", since(from).toString());
	}

	@Test
	public void mediationConfigIsFetchedAndCached() throws Exception {
		launchWithAds("mediation");
		GameServer.Request request = null;
		synchronized (StartApp.server.received) {
			for (GameServer.Request received : StartApp.server.received) {
				request = received.path.equals("/mediation") ? received : request;
			}
		}
		assertEquals("POST", request.method);
		// The config is requested by POST, with a form body beginning with mv=3 and androidID and
		// ending with platform and language.
		assertTrue(request.body, request.body.startsWith("mv=3&androidID="));
		assertTrue(request.body, request.body.endsWith("&platform=android&lang=en"));
		assertTrue(BBBMediator.hasPlacement("rewarded"));

		// the server fails: the cached config serves
		System.setProperty("bbb.mediation.url", StartApp.server.url() + "/down");
		int from = mark();
		BBBMediator.getMediationData("player-1", "", true);
		assertEquals("UnityAdManager.mediationSucceeded()", await(from, "UnityAdManager.mediation"));
		assertTrue(BBBMediator.hasPlacement("rewarded"));
	}

	@Test
	public void aFetchAfterConsentIsGivenAgainSucceedsEveryTime() throws Exception {
		launchWithAds("mediation");
		// Twelve rounds of revoking, regranting and refetching with extra parameters, each
		// expected to end in mediationSucceeded.
		for (int round = 0; round < 12; round++) {
			BBBMediator.giveDataTrackingConsent(false);
			BBBMediator.giveDataTrackingConsent(true);
			int from = mark();
			BBBMediator.getMediationData("player-42", "platform=android&lang=de", true);
			assertEquals("round " + round, "UnityAdManager.mediationSucceeded()", await(from, "UnityAdManager.mediation"));
		}
	}

	@Test
	public void mediationFailsWithoutServerOrCache() throws Exception {
		launchWithAds("mediation");
		// Because consent is revoked and regranted first, the config cached at launch is expected
		// not to serve, so the failing URL leads to mediationFailed and no placements.
		BBBMediator.giveDataTrackingConsent(false);
		BBBMediator.giveDataTrackingConsent(true);
		System.setProperty("bbb.mediation.url", StartApp.server.url() + "/down");
		int from = mark();
		BBBMediator.getMediationData("player-1", "", true);
		assertEquals("UnityAdManager.mediationFailed()", await(from, "UnityAdManager.mediation"));
		assertFalse(BBBMediator.hasPlacement("rewarded"));
	}

	@Test
	public void loadTriesNetworksInPriorityOrder() throws Exception {
		launchWithAds("mediation");
		int from = mark();
		BBBMediator.loadPlacement("rewarded", "");
		// The first callback is the load on AdColony, which the overlay log shows comes after
		// Supersonic fails.
		assertEquals("UnityAdManager.adDidLoad(rewarded&AdColony)", await(from, "UnityAdManager.adDid"));
		assertEquals("AdColony", BBBMediator.getPlacementParameter("rewarded", "loaded_network"));
	}

	@Test
	public void percentDrawSkipsNetworksThatFailed() throws Exception {
		launchWithAds("mediation");
		for (int i = 0; i < 3; i++) {
			int from = mark();
			BBBMediator.loadPlacement("interstitial", "");
			// All three rounds load on AppLovin. After each show and dismiss the placement is no
			// longer loaded, so the next round loads afresh.
			assertEquals("UnityAdManager.adDidLoad(interstitial&AppLovin)", await(from, "UnityAdManager.adDid"));
			BBBMediator.showPlacement("interstitial", "", true, false);
			await(from, "UnityAdManager.adDidDismiss");
			assertFalse(BBBMediator.isPlacementLoaded("interstitial"));
		}
	}

	@Test
	public void timeoutMovesToTheNextNetwork() throws Exception {
		launchWithAds("mediation");
		int from = mark();
		BBBMediator.loadPlacement("slow", "");
		// The first network does not answer in time, so Tapjoy loads, and the report's first event
		// is a load_fail with code 100.
		assertEquals("UnityAdManager.adDidLoad(slow&Tapjoy)", await(from, "UnityAdManager.adDid"));
		BBBMediator.showPlacement("slow", "", true, false);
		String report = await(from, "UnityAdManager.sendReport(ad_report_v2&ad_data&{\"name\":\"slow\"");
		assertTrue(report, report.contains("\"events\":[{\"event\":\"load_fail\",\"code\":100,"));
	}

	@Test
	public void unknownPlacementFails() throws Exception {
		launchWithAds("mediation");
		int from = mark();
		BBBMediator.loadPlacement("nowhere", "");
		BBBMediator.showPlacement("nowhere", "", false, false);
		// Both failures are in the log without any wait, so they are reported before the calls
		// return.
		assertEquals("[UnityAdManager.adDidFailLoad(nowhere&&102), UnityAdManager.adDidFailShow(nowhere&&102)]", since(from).toString());
	}

	@Test
	public void showPlaysTheLoadedAd() throws Exception {
		launchWithAds("mediation");
		int from = mark();
		BBBMediator.showPlacement("rewarded", "", true, false);
		// With the last flag false, showing before any load fails with code 212.
		assertEquals("UnityAdManager.adDidFailShow(rewarded&&212)", await(from, "UnityAdManager.adDid"));

		from = mark();
		BBBMediator.loadPlacement("rewarded", "");
		await(from, "UnityAdManager.adDidLoad");
		BBBMediator.showPlacement("rewarded", "", true, false);
		await(from, "UnityAdManager.adDidDismiss");
		assertEquals("[UnityAdManager.adDidLoad(rewarded&AdColony), UnityAdManager.adDidShow(rewarded&AdColony), "
				+ "UnityAdManager.adRewarded(rewarded&&0)]", since(from).subList(0, 3).toString());
	}

	@Test
	public void showWithoutPreloadLoadsFirst() throws Exception {
		launchWithAds("mediation");
		int from = mark();
		// With the last flag true, show loads first and then plays; the placement is not loaded
		// once the ad is dismissed.
		BBBMediator.showPlacement("video", "", false, true);
		await(from, "UnityAdManager.adDidDismiss");
		assertEquals("[UnityAdManager.adDidLoad(video&Tapjoy), UnityAdManager.adDidShow(video&Tapjoy), "
				+ "UnityAdManager.adRewarded(video&&0)]", since(from).subList(0, 3).toString());
		assertFalse(BBBMediator.isPlacementLoaded("video"));
	}

	@Test
	public void placementQueries() throws Exception {
		launchWithAds("mediation");
		// Placement names match regardless of case: Bonus is found, and bonus answers parameter
		// lookups.
		assertTrue(BBBMediator.hasPlacement("Bonus"));
		assertFalse(BBBMediator.hasPlacement("nowhere"));
		assertEquals("gems", BBBMediator.getPlacementParameter("bonus", "reward"));
		// A parameter the placement lacks reads as an empty string.
		assertEquals("", BBBMediator.getPlacementParameter("bonus", "impression_cap"));
		assertEquals("1", BBBMediator.getPlacementParameter("capped", "impression_cap"));
		assertEquals("300000", BBBMediator.getPlacementParameter("frequent", "total_frequency_ms"));
		assertFalse(BBBMediator.isPlacementLoaded("rewarded"));
		assertFalse(BBBMediator.isPlacementLimitReached("rewarded"));

		int from = mark();
		BBBMediator.loadPlacement("rewarded", "");
		await(from, "UnityAdManager.adDidLoad");
		BBBMediator.loadPlacement("promo", "");
		await(from, "UnityAdManager.adDidLoad(promo");
		assertTrue(BBBMediator.isPlacementLoaded("rewarded"));
		assertFalse(BBBMediator.isNewsFlashVideo("rewarded"));
		// Only promo counts as a NewsFlash video, and a non-native placement's native JSON is
		// empty.
		assertTrue(BBBMediator.isNewsFlashVideo("promo"));
		assertEquals("", BBBMediator.getNativePlacementJson("rewarded"));
	}

	@Test
	public void impressionAndFrequencyCaps() throws Exception {
		launchWithAds("mediation");
		// capped has an impression cap of 1 and frequent a 300000 ms window, so one show reaches
		// each limit. A later load then fails with 103 and 104 respectively.
		for (String placement : new String[] {"capped", "frequent"}) {
			int from = mark();
			BBBMediator.showPlacement(placement, "", false, false);
			await(from, "UnityAdManager.adDidDismiss");
			assertTrue(BBBMediator.isPlacementLimitReached(placement));
		}
		int from = mark();
		BBBMediator.loadPlacement("capped", "");
		assertEquals("UnityAdManager.adDidFailLoad(capped&&103)", await(from, "UnityAdManager.adDid"));
		from = mark();
		BBBMediator.loadPlacement("frequent", "");
		assertEquals("UnityAdManager.adDidFailLoad(frequent&&104)", await(from, "UnityAdManager.adDid"));
	}

	@Test
	public void brandedAdPixel() throws Exception {
		launchWithAds("mediation");
		// An empty placement name sends no pixel. The named one sends a single GET with the name
		// in the iu path and the second argument as c.
		BBBMediator.sendBrandedAdImpression("", "1734480000");
		BBBMediator.sendBrandedAdImpression("cidle_home", "1734480000");
		List<String> pixels = new ArrayList<String>();
		// Polls for up to five seconds, idling the main looper each time, until the pixel request
		// arrives.
		for (long end = System.currentTimeMillis() + 5000; pixels.isEmpty() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			synchronized (StartApp.server.received) {
				for (GameServer.Request request : StartApp.server.received) {
					if (request.path.equals("/pixel.png")) {
						pixels.add(request.toString());
					}
				}
			}
		}
		assertEquals("[GET /pixel.png?iu=/718/pixeltester/cidle_home&sz=1x1&c=1734480000]", pixels.toString());
	}
}
