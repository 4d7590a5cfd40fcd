/*
 * Robolectric tests that launch the game with ads and drive the mediator, the native ad manager, a
 * bare BBBNetwork and BBBTapjoyEvents through their static entry points. Results are checked in
 * two ways. One is the messages the game receives, read from a position taken with mark() by
 * await(), which here yields the message that starts with the given prefix, or by since(). The
 * other is the calls each SDK logged under its own tag, read by sdk(). ShadowLog.clear() is called
 * before the calls a test checks, so older lines do not show up in sdk().
 */
package com.dradavex.ads;

import com.dradavex.host.StartApp;
import com.dradavex.unitygame.MasterPlayerActivity;

import com.dradavex.newsflash.NewsFlash;
import com.dradavex.server.GameServer;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import static com.dradavex.host.StartApp.await;
import static com.dradavex.host.StartApp.launchWithAds;
import static com.dradavex.host.StartApp.mark;
import static com.dradavex.host.StartApp.since;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each network adapter and its SDK as the mediator and the game drive them. */
@RunWith(RobolectricTestRunner.class)
public class BBBNetworkTest {

	/** What the SDK stand-in with this tag was told, in order. */
	private static List<String> sdk(String tag) {
		// Keeps only the message text of each entry, in the order it was logged; a tag that logged
		// nothing gives an empty list.
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** Taps the close button of the NewsFlash ad on screen. */
	private static void close(MasterPlayerActivity activity) {
		// The id is looked up by name at run time; if the ad view is not on screen, findViewById
		// returns null and the click throws.
		activity.findViewById(activity.getResources().getIdentifier("fullscreenview_closeBtn", "id", activity.getPackageName())).performClick();
	}

	@Test
	public void eachNetworkLoadsAndShowsThroughTheMediator() throws Exception {
		// Each case pairs a placement with the network expected to fill it, and the load loop
		// finishes before any show, so every show finds a loaded ad.
		MasterPlayerActivity activity = launchWithAds("mediation").get();
		String[][] cases = {{"rewarded", "AdColony"}, {"interstitial", "AppLovin"}, {"video", "Tapjoy"}, {"news", "NewsFlash"}};
		for (String[] expected : cases) {
			// A fresh mark for each case keeps await from matching the previous placement's
			// message.
			int from = mark();
			BBBMediator.loadPlacement(expected[0], "");
			// The expected text is the placement and network joined by '&', for example
			// adDidLoad(video&...) for the third case.
			assertEquals("UnityAdManager.adDidLoad(" + expected[0] + "&" + expected[1] + ")", await(from, "UnityAdManager.adDid"));
			assertTrue(BBBMediator.isPlacementLoaded(expected[0]));
		}
		for (String[] expected : cases) {
			int from = mark();
			BBBMediator.showPlacement(expected[0], "", true, false);
			assertEquals("UnityAdManager.adDidShow(" + expected[0] + "&" + expected[1] + ")", await(from, "UnityAdManager.adDid"));
			// Only the news placement puts a view in this activity that the test taps; the others
			// reach adDidDismiss with no tap.
			if (expected[1].equals("NewsFlash")) {
				activity.findViewById(activity.getResources().getIdentifier("fullscreenview_actionBtn", "id", activity.getPackageName())).performClick();
				// The click message carries a third, empty field after the network.
				assertEquals("UnityAdManager.adWasClicked(news&NewsFlash&)", await(from, "UnityAdManager.adWasClicked"));
			}
			assertEquals("UnityAdManager.adDidDismiss(" + expected[0] + "&" + expected[1] + ")", await(from, "UnityAdManager.adDidDismiss"));
		}
	}

	/** The events of the placement's report to the game, as "event network code". */
	private static List<String> reportedEvents(int from, String placement) throws Exception {
		// Scans every game message since the mark for the v2 ad report, cuts off the prefix and
		// the closing ')' to get the JSON, and turns each event of reports named after the
		// placement into "event network code". For example,
		// {"name":"video","events":[{"event":"load","network":"N","code":213}]} gives "load N
		// 213", and an event without a network gives "load  213".
		List<String> events = new ArrayList<String>();
		for (String message : since(from)) {
			String prefix = "UnityAdManager.sendReport(ad_report_v2&ad_data&";
			if (message.startsWith(prefix)) {
				JSONObject report = new JSONObject(message.substring(prefix.length(), message.length() - 1));
				JSONArray list = report.getJSONArray("events");
				// The name test sits in the loop condition, so reports for other placements add
				// nothing, but each of them still needs an "events" array or getJSONArray throws.
				for (int i = 0; report.getString("name").equals(placement) && i < list.length(); i++) {
					JSONObject event = list.getJSONObject(i);
					events.add(event.getString("event") + " " + event.optString("network") + " " + event.getInt("code"));
				}
			}
		}
		return events;
	}

	@Test
	public void eachNetworkFailsOverToTheNext() throws Exception {
		MasterPlayerActivity activity = launchWithAds("mediation").get();
		// Nothing is loaded first, so each show has to walk the placement's network order itself.
		int from = mark();
		BBBMediator.showPlacement("video", "", false, false);
		BBBMediator.showPlacement("rewarded", "", false, false);
		BBBMediator.showPlacement("news", "", false, false);
		// News is the one placement closed by a tap; waiting on its dismiss and then on the
		// rewarded one lets the reports reach the game before they are read.
		await(from, "UnityAdManager.adDidShow(news");
		close(activity);
		await(from, "UnityAdManager.adDidDismiss(news");
		await(from, "UnityAdManager.adDidDismiss(rewarded");
		// The video placement's first two networks fail with codes 200 and 201, and the third then
		// loads, shows and dismisses with 213, 214 and 215.
		assertEquals("[load_fail AppLovin 200, load_fail AdColony 201, load Tapjoy 213, show Tapjoy 214, dismiss Tapjoy 215]",
				reportedEvents(from, "video").toString());
		// For these two placements only the first event is checked: a load failure with code 203.
		assertEquals("load_fail Supersonic 203", reportedEvents(from, "rewarded").get(0));
		assertEquals("load_fail NewsFlash 203", reportedEvents(from, "news").get(0));
	}

	@Test
	public void sdkSetUpConsentAgeAndUserId() throws Exception {
		ActivityController<MasterPlayerActivity> controller = launchWithAds("mediation");
		// The age is stored before teardown, so the relaunch below must configure the SDKs from
		// what was saved.
		BBBMediator.setUserAge(30);
		controller.pause().stop().destroy();
		// Clearing the log between the two launches leaves only the calls made by the plain
		// relaunch.
		ShadowLog.clear();
		MasterPlayerActivity activity = StartApp.launch().get();
		assertTrue(sdk("AdColony").toString(), sdk("AdColony").contains("configure app app_cidle zones [vz_reward, vz_video]"));
		// Age 30 is checked here next to stored consent, the player id and a false test mode.
		assertTrue(sdk("AdColony").toString(), sdk("AdColony").contains("setAppOptions test_mode=false gdpr_required=true consent=1 user=player-1 age=30"));
		// The same age gives "not age-restricted" and "not below consent age" on the other two
		// SDKs.
		assertTrue(sdk("AppLovin").containsAll(Arrays.asList("initializeSdk", "setHasUserConsent true", "setUserIdentifier player-1", "setIsAgeRestrictedUser false")));
		assertTrue(sdk("Tapjoy").containsAll(Arrays.asList("setUserConsent 1", "setUserID player-1", "belowConsentAge false", "onActivityStart")));

		ShadowLog.clear();
		// Withdrawing consent pushes exactly one call to each of the two SDKs below and rewrites
		// the options of the first.
		BBBMediator.giveDataTrackingConsent(false);
		assertEquals("[setHasUserConsent false]", sdk("AppLovin").toString());
		assertEquals("[setUserConsent 0]", sdk("Tapjoy").toString());
		// The spaces around consent=0 keep the match to that whole field.
		assertTrue(sdk("AdColony").get(0), sdk("AdColony").get(0).contains(" consent=0 "));
		assertFalse(NewsFlash.getInstance().checkForDataConsent());
	}

	@Test
	public void completeActionReachesTapjoy() throws Exception {
		launchWithAds("mediation");
		ShadowLog.clear();
		BBBMediator.completeAction("Tapjoy", "act-7");
		// An unknown network name reaches no SDK, which is why the log holds only act-7.
		BBBMediator.completeAction("Nowhere", "act-8");
		assertEquals("[actionComplete act-7]", sdk("Tapjoy").toString());
	}

	@Test
	public void tapjoyEventsReachTapjoy() throws Exception {
		launchWithAds("mediation");
		ShadowLog.clear();
		BBBTapjoyEvents.trackEvent("tutorial_done");
		BBBTapjoyEvents.trackEvent("level_up", "7");
		BBBTapjoyEvents.trackEvent("coins", 250L);
		BBBTapjoyEvents.trackEvent("economy", "coins", 250L);
		BBBTapjoyEvents.trackEvent("economy", "spend", "shop", "hat", 40L);
		BBBTapjoyEvents.trackEvent("economy", "buy", "shop", "hat", "gold", 1L, "gems", 2L, "keys", 3L);
		BBBTapjoyEvents.trackPurchase("gems_100", "EUR", 0.99, "payload");
		BBBTapjoyEvents.trackPurchase("gems_500", 4.99);
		BBBTapjoyEvents.setUserLevel(12);
		BBBTapjoyEvents.enablePushNotifications(false);
		BBBTapjoyEvents.addUserTag("whale");
		BBBTapjoyEvents.removeUserTag("whale");
		// The two-string overload logs null around its category and value. A purchase without
		// currency logs USD and a null payload. Disabling push is logged as an inverted flag, and
		// the multi-value event lists its pairs as name=value.
		assertEquals(Arrays.asList("trackEvent tutorial_done", "trackEvent null level_up 7 null", "trackEvent coins 250",
				"trackEvent economy coins 250", "trackEvent economy spend shop hat 40",
				"trackEvent economy buy shop hat gold=1 gems=2 keys=3", "trackPurchase gems_100 EUR 0.99 payload",
				"trackPurchase gems_500 USD 4.99 null", "setUserLevel 12", "setPushNotificationDisabled true",
				"addUserTag whale", "removeUserTag whale"), sdk("Tapjoy"));
	}

	@Test
	public void nativeAdWithALocalImageDownloadsOnlyTheOther() throws Exception {
		MasterPlayerActivity activity = launchWithAds("mediation").get();
		// The main image is already a local file, so only the icon, given as a server URL, should
		// be downloaded.
		File main = new File(activity.getFilesDir(), "main.png");
		Files.write(main.toPath(), new byte[] {1, 2, 3});
		BBBNetwork network = new BBBNetwork();
		network.init("Native", "native", -1L, 0L, 1, "", "NATIVE", new HashMap<String, String>());
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// The extra enqueue learns where the shadow's ids stand; the ad manager's request is the
		// next one, so its id is one past this.
		long id = manager.enqueue(new DownloadManager.Request(Uri.parse(StartApp.server.url() + "/pixel.png"))) + 1; // not 0, as on a device
		ShadowDownloadManager downloads = shadowOf(manager);
		// Counting after the extra enqueue lets the check below see only the ad's own downloads.
		int requests = downloads.getRequestCount();

		BBBNativeAdManager.createNativeAd(network, "native", "Castle Quest", "Build it", Uri.fromFile(main).toString(),
				StartApp.server.url() + "/newsflash/assets/icon_yellow.png", "Play", new HashMap<String, Object>());
		assertEquals(requests + 1, downloads.getRequestCount());
		DownloadManager.Request request = downloads.getRequest(id);
		assertEquals(StartApp.server.url() + "/newsflash/assets/icon_yellow.png", shadowOf(request).getUri().toString());

		// the icon arrives and is stored, as onDownloadComplete hands it on
		BBBNativeAdManager.getInstance().loadImageSucceed(id, new File(activity.getFilesDir(), "NativeAds/" + id).getPath(), new byte[] {4, 5});
		BBBNativeAdPlacement placement = BBBNativeAdManager.getInstance().getNativeAdPlacement("native");
		assertNotNull(placement);
		// The local main image keeps its file URI as given, while the icon's bytes are held on the
		// placement.
		assertEquals(Uri.fromFile(main).toString(), placement.getNativeAds().get(0).getMainFilePath());
		assertEquals(Arrays.toString(new byte[] {4, 5}), Arrays.toString(placement.getIconImgData()));
	}

	@Test
	public void postRequestSendsEachValueWhole() throws Exception {
		GameServer server = StartApp.startServer();
		HashMap<String, Object> values = new HashMap<String, Object>();
		// The two values hold '&', '+', '=', a space and a non-ASCII letter, each of which must be
		// encoded to survive form encoding.
		values.put("title", "Tom & Jerry");
		values.put("price", "1+1 = 2 café");
		// doInBackground is called directly instead of through execute, so the request is sent on
		// the test thread before the server's list is read.
		new BBBNativeAdManager.SendPostRequest(server.url() + "/newsflash/report").doInBackground(values);

		HashMap<String, Object> received = new HashMap<String, Object>();
		String[] pairs = server.received.get(server.received.size() - 1).body.split("&");
		// Exactly two pairs after splitting on '&' shows that no '&' inside a value went out
		// unencoded.
		assertEquals(Arrays.toString(pairs), 2, pairs.length);
		for (String pair : pairs) {
			// Splitting at the first '=' separates name from value, and decoding as UTF-8 must
			// give back each original string.
			received.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		}
		assertEquals(values, received);
	}
}
