/*
 * Drives NewsFlash and CrossPromo end to end under Robolectric. Each test starts a fresh app,
 * points every NewsFlashConstants URL at a local GameServer that answers from stubs/server-data,
 * and waits for init and three assets. Tests then call CrossPromo as the game would. They pump the
 * main looper and HostServices through await until the delegate's recorded callbacks or the
 * server's logged requests show the expected state, and they inspect the ad views by resource
 * name. The server and its request log are shared by all tests, so setup clears the log, and
 * statics such as LocalFileManager's instance are reset by reflection.
 */
package com.dradavex.newsflash;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradavex.host.HostServices;
import com.dradavex.host.StartApp;
import com.dradavex.server.GameServer;
import com.dradavex.unitygame.MasterPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** NewsFlash and CrossPromo, from Unity's calls through the app against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsFlashTest {
	/**
	 * The folder the server answers from; hasAsset reads the same files to compute the hashes the
	 * cache should hold.
	 */
	private static final File DATA = new File("stubs/server-data");
	/**
	 * Started once for the class and shared by every test; its received list is cleared in each
	 * setup.
	 */
	private static GameServer server;

	/** What the CrossPromo delegate (Unity's part) heard, in order. */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Records each callback as a short string of event, placement and argument, so tests can
	 * compare heard against exact lists or prefixes such as "shown NETWORK_SHOW {\"id\":\"101\"".
	 */
	private final CrossPromoDelegate unity = new CrossPromoDelegate() {
		public void onClicked(String p, JSONObject d) { heard.add("clicked " + p + " " + d); }
		public void onDismissed(String p, JSONObject d) { heard.add("dismissed " + p + " " + d); }
		public void onDeepLink(String data) { heard.add("deeplink " + data); }
		public void onLoadComplete(String p) { heard.add("complete " + p); }
		public void onLoadSucceeded(String p, int i) { heard.add("image " + p + " " + i); }
		public void onLoadFailed(String p, int i, String detail) { heard.add("imagefailed " + p + " " + i + " " + detail); }
		public void onDataSucceeded(String p) { heard.add("data " + p); }
		public void onDataFailed(String p, String detail) { heard.add("datafailed " + p + " " + detail); }
		public void onShowFailed(String p, JSONObject d) { heard.add("showfailed " + p + " " + d); }
		public void onShowSucceeded(String p, JSONObject d) { heard.add("shown " + p + " " + d); }
	};

	/**
	 * Kept so that closeApp can pause, stop and destroy the app after each test.
	 */
	private ActivityController<MasterPlayerActivity> controller;
	private MasterPlayerActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.start(DATA);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** A fresh app with data consent, NewsFlash initialised by CrossPromo and its assets downloaded. */
	@Before
	public void initNewsFlash() throws Exception {
		// Marks external storage as mounted before the app starts, since the cache folder checked
		// in theFileCacheStartsWhenItsFolderCannotBeMade lies under the external files folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = StartApp.launch();
		activity = controller.get();
		String base = server.url() + "/newsflash/";
		// Pointing all five URLs at the shared server makes init, ad, report, hide and asset
		// requests all appear in server.received.
		NewsFlashConstants.initURL = base + "init";
		NewsFlashConstants.baseURL = base + "ad";
		NewsFlashConstants.reportingURL = base + "report";
		NewsFlashConstants.deletingURL = base + "hide";
		NewsFlashConstants.assetURL = base + "assets/";
		// as on a fresh install: drop the file cache that an earlier test's app left in the static
		Field files = LocalFileManager.class.getDeclaredField("INSTANCE");
		files.setAccessible(true);
		files.set(null, null);
		// Empties the native ad singleton so that placements loaded by an earlier test do not
		// count as loaded; queriesAnswerFromTheLoadedPlacement relies on this.
		NativeAdManager.getInstance().clearAllNativeAds();
		// Cleared after the new app starts but before init, so the request counts in the tests
		// begin with this test's own init.
		server.received.clear();

		// Hands the new activity to the NewsFlash singleton before init;
		// anAdShownBeforeTheActivityIsSetWaitsInTheQueue shows that shows need it.
		NewsFlash.getInstance().resetActivity(activity, true);
		// Consent comes before init, because without it loads fail with a consent detail, as
		// withdrawingConsentClearsTheAdsAndStopsLoading shows.
		CrossPromo.giveDataTrackingConsent(true);
		CrossPromo.init(activity, "cidle", "android", unity);
		// Setup ends only when NewsFlash is configured and all three assets are in the cache;
		// initAsks... later counts exactly three asset GETs.
		await("init and assets", () -> NewsFlash.getInstance().isConfigured()
				&& hasAsset("button_amber.png") && hasAsset("panel_grey.png") && hasAsset("nav_white.png"));
	}

	@After
	public void closeApp() {
		// Tears the activity down so that the next test's launch starts from a new one.
		controller.pause().stop().destroy();
	}

	// ---- helpers

	private static boolean hasAsset(String name) throws Exception {
		// Asks the cache for the hash of the bytes the server serves, so a stale or different file
		// under the same name would not count.
		byte[] data = Files.readAllBytes(new File(DATA, "newsflash/assets/" + name).toPath());
		return LocalFileManager.Instance().hasFile(LocalFileManager.getFileHash(data));
	}

	/**
	 * A condition that may throw, unlike a Supplier, so that checks such as hasAsset can be passed
	 * as lambdas.
	 */
	private interface Condition { boolean holds() throws Exception; }

	/** Runs the main looper and the started services until the condition holds. */
	private void await(String what, Condition condition) throws Exception {
		// Ten seconds by default; the timeout test passes a longer wait.
		await(what, 10000, condition);
	}

	private void await(String what, long timeoutMs, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Each pass drains the main looper and runs pending HostServices work before it
			// checks. On timeout the message lists what was heard and what the server received,
			// which shows how far the flow got.
			shadowOf(Looper.getMainLooper()).idle();
			HostServices.run();
			if (condition.holds()) return;
			if (System.currentTimeMillis() > end) fail("waiting for " + what + "; heard " + heard + "; server got " + server.received);
			// A short sleep lets the network and download work progress between passes.
			Thread.sleep(10);
		}
	}

	/**
	 * Matches on each request's string form; a prefix such as "GET /newsflash/ad?placement=main&"
	 * selects by method, path and first parameter.
	 */
	private List<String> requests(String prefix) {
		List<String> found = new ArrayList<>();
		// Iterates under the list's lock so that additions made during the loop cannot interleave
		// with it.
		synchronized (server.received) {
			for (GameServer.Request request : server.received) {
				if (request.toString().startsWith(prefix)) found.add(request.toString());
			}
		}
		return found;
	}

	/** Waits for the POST to /newsflash/{path} that reports the action for the ad, and returns it. */
	private String awaitReport(String path, String action, int adId) throws Exception {
		// A one-slot array, because the lambda cannot assign a local; if several requests match,
		// the last one wins.
		String[] found = new String[1];
		await(action + " report of " + adId, () -> {
			// The trailing space after the path keeps "report" from matching a longer path that
			// starts the same way.
			for (String request : requests("POST /newsflash/" + path + " ")) {
				if (request.contains("action=" + action) && request.contains("ad_id=" + adId)) found[0] = request;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private void load(String placement) throws Exception {
		CrossPromo.load(placement, "");
		// A load is done when the delegate hears "complete" for the placement; the data and image
		// callbacks arrive before it.
		await("load of " + placement, () -> heard.contains("complete " + placement));
	}

	private View view(String name) {
		// Resolves ids by name at runtime; the result is null once the ad's layout has left the
		// window, which the tests use to check dismissal.
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	/** A finger's tap at the middle of the view. */
	private void tap(View target) {
		// Sends a down and an up 50 ms apart at the view's centre in window coordinates through
		// the decor view, so the touch travels the hierarchy as a real tap would. For example, a
		// view at (100, 400) sized 200×80 is tapped at (200, 440).
		int[] at = new int[2];
		target.getLocationInWindow(at);
		float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idles the looper so that click handlers run before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

	// ---- jobs

	@Test
	public void initAsksTheServerWithTheGamesParametersAndDownloadsItsAssets() {
		// Setup already ran init, so the log, cleared just before it, holds exactly one init
		// request.
		List<String> init = requests("GET /newsflash/init?");
		assertEquals(1, init.size());
		assertTrue(init.get(0), init.get(0).contains("&game=cidle"));
		assertTrue(init.get(0), init.get(0).contains("platform=android"));
		assertTrue(init.get(0), init.get(0).contains("news_created="));
		assertEquals(3, requests("GET /newsflash/assets/").size());
		assertNotNull(NewsFlash.getInstance().getOffsetTime());
	}

	@Test
	public void loadDownloadsTheImagesThroughTheServiceAndTellsTheDelegate() throws Exception {
		load("main");

		assertEquals(1, requests("GET /newsflash/ad?placement=main&").size());
		assertEquals(1, requests("GET /newsflash/assets/main_blue.png").size());
		assertEquals(1, requests("GET /newsflash/assets/icon_yellow.png").size());
		assertEquals(1, requests("GET /newsflash/assets/main_green.png").size());
		// The order is data first, one image callback per index, then complete.
		assertEquals(List.of("data main", "image main 0", "image main 1", "complete main"), heard);
		NativeAd ad = NewsFlash.getInstance().getNativeAd("main", 0);
		// The cached main image hashes to the checksum the ad carries.
		byte[] image = Files.readAllBytes(new File(ad.getMainImgUri()).toPath());
		assertEquals(ad.getMainImageChecksum(), LocalFileManager.getFileHash(image));
	}

	@Test
	public void queriesAnswerFromTheLoadedPlacement() throws Exception {
		assertFalse(NewsFlash.getInstance().isPlacementLoaded("main"));
		load("main");

		assertTrue(NewsFlash.getInstance().isPlacementLoaded("main"));
		// In the server data, index 1 of main is ad 102, and ad 101 is Castle Quest; an unknown id
		// gives null.
		assertEquals(102, NewsFlash.getInstance().getNativeAd("main", 1).getUniqueId());
		assertEquals("Castle Quest", NewsFlash.getInstance().getNativeAdById("main", 101).getTitleText());
		assertNull(NewsFlash.getInstance().getNativeAdById("main", 999));
		JSONObject json = new JSONObject(NewsFlash.getInstance().getNativePlacementJson("main"));
		assertEquals("main", json.getString("placement_name"));
		assertEquals(2, json.getJSONArray("ad_list").length());
	}

	@Test
	public void theDefaultLayoutShowsTheAdReportsItAndItsActionOpensTheUrl() throws Exception {
		load("main");
		CrossPromo.show("main");
		// The impression report is the sign that the ad is on screen.
		awaitReport("report", "impression", 101);

		assertNotNull(view("fullscreenview_mainImg").getBackground());
		assertTrue(heard.get(heard.size() - 1).startsWith("shown NETWORK_SHOW {\"id\":\"101\""));

		view("fullscreenview_actionBtn").performClick();
		// The action button is reported as button index 0.
		assertTrue(awaitReport("report", "click", 101).contains("button_index=0"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://play.example/castle-quest", opened.getDataString());
		// After the click the view is gone, and the last two callbacks are clicked, then
		// dismissed.
		assertNull(view("fullscreenview_native"));
		assertTrue(heard.toString(), heard.get(heard.size() - 2).startsWith("clicked NATIVEAD_CLICK"));
		assertTrue(heard.toString(), heard.get(heard.size() - 1).startsWith("dismissed NATIVEAD_DISMISS"));
	}

	@Test
	public void aQueuedAdFollowsWhenTheFirstIsClosedAndTheBackKeyDismissesIt() throws Exception {
		load("main");
		load("concert");
		CrossPromo.show("main");
		// The second show does not stack on the first; it waits until the first is closed.
		CrossPromo.show("concert");
		await("first ad", () -> view("fullscreenview_native") != null);
		assertNull(view("concertkings_native"));

		view("fullscreenview_closeBtn").performClick();
		await("queued ad", () -> view("concertkings_native") != null);
		assertNull(view("fullscreenview_native"));
		awaitReport("report", "impression", 201);

		// onBackPressed returns true and dismisses while an ad is up, and returns false once
		// nothing is shown.
		assertTrue(NewsFlash.getInstance().onBackPressed());
		assertNull(view("concertkings_native"));
		assertTrue(heard.get(heard.size() - 1).startsWith("dismissed NATIVEAD_DISMISS {\"id\":\"201\""));
		assertFalse(NewsFlash.getInstance().onBackPressed());
	}

	@Test
	public void theCarouselShowsEachAdsTextsPagesOnAndItsButtonOpensTheUrl() throws Exception {
		load("carousel");
		CrossPromo.show("carousel");
		await("carousel", () -> view("fullscreencarousel_native") != null);

		assertEquals("Spring Sale", text("fullscreencarousel_title"));
		assertEquals("Double gems all week", text("fullscreencarousel_description"));
		assertEquals("-50%", text("fullscreencarousel_saleStickerText"));
		assertEquals("Buy now", text("fullscreencarousel_actionBtn2Text"));
		assertEquals("1/3", text("fullscreencarousel_pageCounterText"));
		// One or more digits, then three two-digit groups, as in "Ends in 3:07:15:42".
		assertTrue(text("fullscreencarousel_timer"), text("fullscreencarousel_timer").matches("Ends in \\d+:\\d\\d:\\d\\d:\\d\\d"));
		// On page 1 of 3 the previous button is hidden; after next it shows.
		assertEquals(View.GONE, view("fullscreencarousel_prevBtn").getVisibility());

		view("fullscreencarousel_nextBtn").performClick();
		assertEquals("Summer Pass", text("fullscreencarousel_title"));
		assertEquals("2/3", text("fullscreencarousel_pageCounterText"));
		assertEquals(View.VISIBLE, view("fullscreencarousel_prevBtn").getVisibility());
		// Paging reports an impression for the ad now shown.
		awaitReport("report", "impression", 302);

		view("fullscreencarousel_actionBtn2Img").performClick();
		awaitReport("report", "click", 302);
		// The click opens the current page's URL and closes the carousel.
		assertEquals("https://shop.example/summer", shadowOf(activity).getNextStartedActivity().getDataString());
		assertNull(view("fullscreencarousel_native"));
	}

	@Test
	public void theSelectCarouselShowsTheTappedThumbnailsAdAndItsButtonHandsTheDeepLinkOn() throws Exception {
		load("select");
		CrossPromo.show("select");
		await("select carousel", () -> view("fullscreenselectcarousel_native") != null);
		ViewGroup strip = (ViewGroup) view("fullscreenselectcarousel_scrollList");
		assertEquals("Starter Pack", text("fullscreenselectcarousel_title"));
		// The strip holds one thumbnail per ad; tapping the third one switches the title and
		// button text to that ad.
		assertEquals(3, strip.getChildCount());

		tap(strip.getChildAt(2));
		assertEquals("Mega Pack", text("fullscreenselectcarousel_title"));
		assertEquals("Get mega", text("fullscreenselectcarousel_actionBtn3Text"));
		awaitReport("report", "impression", 503);

		tap(strip.getChildAt(0));
		assertEquals("Starter Pack", text("fullscreenselectcarousel_title"));
		view("fullscreenselectcarousel_actionBtn3Img").performClick();
		// A deep-link button passes its link to the delegate's onDeepLink, and the view closes.
		assertTrue(heard.toString(), heard.contains("deeplink bbbcidle://pack?id=starter"));
		assertNull(view("fullscreenselectcarousel_native"));
	}

	@Test
	public void videoPromoPlaysAndThenShowsTheImageCard() throws Exception {
		load("video");
		CrossPromo.show("video");
		await("video frame", () -> view("yt_frameLayout") != null && view("yt_frameLayout").getVisibility() == View.VISIBLE);
		// The shown callback and the impression come while the video frame is up, before any image
		// card.
		assertTrue(heard.get(heard.size() - 1).startsWith("shown NETWORK_SHOW {\"id\":\"601\""));
		awaitReport("report", "impression", 601);
		assertNull(view("fullscreenview_native"));

		// Advances the main looper's clock by the player's video length, so the video ends and the
		// image card replaces the frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(YouTubePlayerView.VIDEO_LENGTH_MS));
		assertNull(view("yt_frameLayout"));
		assertNotNull(view("fullscreenview_native"));
		assertNotNull(view("fullscreenview_mainImg").getBackground());
		// the card after the video does not report the ad a second time
		Thread.sleep(200);
		// The sleep gives any second report time to arrive before shown callbacks and impression
		// posts are counted.
		assertEquals(heard.toString(), 1, heard.stream().filter(h -> h.startsWith("shown ")).count());
		assertEquals(1, requests("POST /newsflash/report ").stream().filter(r -> r.contains("action=impression")).count());
	}

	@Test
	public void theBackKeyDuringTheVideoShowsTheImageCardAndASecondBackClosesIt() throws Exception {
		load("video");
		CrossPromo.show("video");
		await("video frame", () -> view("yt_frameLayout") != null);
		// Back during the video goes to the image card instead of closing; a second back closes
		// the card, and a third finds nothing to close.
		assertTrue(NewsFlash.getInstance().onBackPressed());
		await("image card", () -> view("fullscreenview_native") != null);
		assertNull(view("yt_frameLayout"));

		assertTrue(NewsFlash.getInstance().onBackPressed());
		assertNull(view("fullscreenview_native"));
		assertFalse(NewsFlash.getInstance().onBackPressed());
	}

	@Test
	public void consentGivenBeforeInitIsNotThrownToTheGame() throws Exception {
		Field instance = NewsFlash.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clears the NewsFlash singleton so that consent arrives before any init; the new instance
		// must stay unconfigured and nothing may be thrown.
		instance.set(null, null);
		CrossPromo.giveDataTrackingConsent(true);
		assertFalse(NewsFlash.getInstance().isConfigured());
	}

	@Test
	public void theSelectCarouselShownFromALaterAdStartsThereAndShowsTheTappedAd() throws Exception {
		load("select");
		// Starting at index 1 leaves two thumbnails, Hero Pack and Mega Pack, instead of three.
		CrossPromo.show("select", 1);
		await("select carousel", () -> view("fullscreenselectcarousel_native") != null);
		ViewGroup strip = (ViewGroup) view("fullscreenselectcarousel_scrollList");
		assertEquals("Hero Pack", text("fullscreenselectcarousel_title"));
		assertEquals(2, strip.getChildCount());

		tap(strip.getChildAt(1));
		assertEquals("Mega Pack", text("fullscreenselectcarousel_title"));
		// Only the tapped thumbnail shows its selection mark.
		assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.selectablecarousel_selected).getVisibility());
		assertEquals(View.GONE, strip.getChildAt(0).findViewById(R.id.selectablecarousel_selected).getVisibility());
		tap(strip.getChildAt(0));
		assertEquals("Hero Pack", text("fullscreenselectcarousel_title"));
	}

	@Test
	public void withoutTheServersTimeTheSelectCarouselShowsTimedAdsWithoutTimers() throws Exception {
		// An init URL the server does not know leaves no server time. Turning consent off and on
		// again unconfigures NewsFlash so that the second init runs.
		NewsFlashConstants.initURL = server.url() + "/newsflash/unknown";
		CrossPromo.giveDataTrackingConsent(false);
		CrossPromo.giveDataTrackingConsent(true);
		CrossPromo.init(activity, "cidle", "android", unity);
		await("init without the server's time", () -> NewsFlash.getInstance().isConfigured());
		assertNull(NewsFlash.getInstance().getOffsetTime());
		load("select");
		CrossPromo.show("select");
		await("select carousel", () -> view("fullscreenselectcarousel_native") != null);
		ViewGroup strip = (ViewGroup) view("fullscreenselectcarousel_scrollList");
		assertEquals(3, strip.getChildCount());

		tap(strip.getChildAt(1));
		assertEquals("Hero Pack", text("fullscreenselectcarousel_title"));
		// Without a server time the big timer is gone and the thumbnail's timer background is
		// invisible.
		assertEquals(View.GONE, view("fullscreenselectcarousel_timer").getVisibility());
		assertEquals(View.INVISIBLE, strip.getChildAt(1).findViewById(R.id.selectablecarousel_timerTextBg).getVisibility());
	}

	@Test
	public void anAdRequestThatTimesOutFailsTheLoadWithoutCompletingIt() throws Exception {
		// A socket on a free port picked by the system accepts connections but never answers, so
		// the ad request hangs until the client times out.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			NewsFlashConstants.baseURL = "http://127.0.0.1:" + silent.getLocalPort() + "/ad";
			CrossPromo.load("main", "");
			// The 20 s wait covers the 15 s client timeout.
			await("the 15 s timeout", 20000, () -> heard.contains("datafailed main Request Time out"));
			// The sleep and idle let any late callbacks arrive, so the exact list below proves
			// that no complete followed.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A failed data request also reports an image failure, with index -1.
		assertEquals(List.of("datafailed main Request Time out", "imagefailed main -1 Request Time out"), heard);
		assertFalse(CrossPromo.isLoaded("main"));
	}

	@Test
	public void aDeletedAdIsReportedToTheHideUrl() throws Exception {
		load("main");
		NewsFlash.getInstance().reportNativeAdDelete(102, "main");
		// The hide report carries the ad's report parameters, here campaign=sample.
		assertTrue(awaitReport("hide", "delete", 102).contains("campaign=sample"));
	}

	@Test
	public void crossPromoAnswersUnityFromTheLoadedAds() throws Exception {
		assertFalse(CrossPromo.isLoaded("main"));
		assertNull(CrossPromo.getIconFilePath("main"));
		load("main");

		assertTrue(CrossPromo.isLoaded("main"));
		assertTrue(CrossPromo.getJsonData("main").contains("Castle Quest"));
		String icon = CrossPromo.getIconFilePath("main");
		assertTrue(icon, new File(icon).isFile());
		// An ad without an icon gives an empty string, unlike the null for a placement that is not
		// loaded.
		assertEquals("", CrossPromo.getIconFilePath("main", 1));
		CrossPromo.show("main", 1);
		await("shown", () -> view("fullscreenview_native") != null);
		assertTrue(heard.get(heard.size() - 1).startsWith("shown NETWORK_SHOW {\"id\":\"102\""));
		view("fullscreenview_actionBtn").performClick();
		// Ad 102's action is a deep link handed to the delegate.
		assertTrue(heard.toString(), heard.contains("deeplink bbbcidle://reward?gems=5"));
	}

	@Test
	public void anImageWhoseChecksumDiffersIsDropped() throws Exception {
		load("badchecksum");

		// The image is still downloaded once; because its hash differs, the ad's uri is empty and
		// nothing is cached under the listed hash.
		assertEquals(1, requests("GET /newsflash/assets/main_red.png").size());
		assertEquals("", NewsFlash.getInstance().getNativeAd("badchecksum", 0).getMainImgUri());
		assertFalse(LocalFileManager.Instance().hasFile("0123456789abcdef0123456789abcdef"));
	}

	@Test
	public void withdrawingConsentClearsTheAdsAndStopsLoading() throws Exception {
		load("main");
		CrossPromo.giveDataTrackingConsent(false);

		assertFalse(CrossPromo.isLoaded("main"));
		assertEquals("", CrossPromo.getJsonData("main"));
		assertFalse(NewsFlash.getInstance().isConfigured());
		CrossPromo.load("main", "");
		// No await is needed: the load fails at once with the consent detail.
		assertTrue(heard.contains("datafailed main NewsFlash does not have data consent"));
	}

	@Test
	public void aSecondLoadWaitsUntilTheFirstHasCompleted() throws Exception {
		// Two loads back to back; the second is held until the first completes.
		CrossPromo.load("main", "");
		CrossPromo.load("concert", "");
		await("both loads", () -> heard.contains("complete main") && heard.contains("complete concert"));

		List<String> order = new ArrayList<>();
		synchronized (server.received) {
			for (GameServer.Request request : server.received) order.add(request.toString());
		}
		// The position of concert's ad request in the full log, compared with main's last image
		// download.
		int concertRequest = order.indexOf(requests("GET /newsflash/ad?placement=concert&").get(0));
		assertTrue(order.toString(), concertRequest > order.indexOf("GET /newsflash/assets/main_green.png"));
		assertTrue(heard.indexOf("complete main") < heard.indexOf("data concert"));
	}

	@Test
	public void anExpiredTimerHidesTheActionButtonsAndShowsItsEndText() throws Exception {
		load("expired");
		CrossPromo.show("expired");
		await("carousel", () -> view("fullscreencarousel_native") != null);

		assertEquals("Flash Deal", text("fullscreencarousel_title"));
		assertEquals("Ended", text("fullscreencarousel_timer"));
		// An expired timer shows its end text and hides the action button.
		assertEquals(View.GONE, view("fullscreencarousel_actionBtn2").getVisibility());
	}

	@Test
	public void aButtonIconThatCannotBeHadFailsTheShowAsANetworkException() throws Exception {
		load("noicon");
		CrossPromo.show("noicon");
		shadowOf(Looper.getMainLooper()).idle();

		// Failing to get the icon fails the show for ad 801 with NETWORK_EXCEPTION and leaves no
		// carousel on screen.
		assertTrue(heard.toString(), heard.stream().anyMatch(h -> h.startsWith("showfailed NETWORK_EXCEPTION {\"id\":\"801\"")));
		assertNull(view("fullscreencarousel_native"));
	}

	@Test
	public void anInitAnswerWithoutAssetsStillCompletesTheInit() throws Exception {
		// the report address answers {"status": "ok"}: JSON, but without the assets array
		NewsFlashConstants.initURL = server.url() + "/newsflash/report";
		CrossPromo.giveDataTrackingConsent(false);
		CrossPromo.giveDataTrackingConsent(true);
		CrossPromo.init(activity, "cidle", "android", unity);
		// Init still completes, and a later load succeeds.
		await("init without assets", () -> NewsFlash.getInstance().isConfigured());
		load("main");
		assertTrue(CrossPromo.isLoaded("main"));
	}

	@Test
	public void theFileCacheStartsWhenItsFolderCannotBeMade() throws Exception {
		// The cache folder under the app's external downloads folder; every file in it must be
		// deleted before the folder itself.
		File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "NewsFlash");
		for (File file : folder.listFiles()) assertTrue(file.delete());
		assertTrue(folder.delete());
		assertTrue(folder.createNewFile()); // a file where the folder goes: mkdirs and the data file fail
		Field files = LocalFileManager.class.getDeclaredField("INSTANCE");
		files.setAccessible(true);
		files.set(null, null);

		// A fresh LocalFileManager must start and answer false instead of throwing when its folder
		// cannot be made.
		assertFalse(LocalFileManager.Instance().hasFile("2e3f80cdbe22983bbb9341ececde7cd5"));
	}

	@Test
	public void encodedCharactersInParametersReachTheServerEncoded() throws Exception {
		// A value given already encoded is passed through as is: %26 stays %26 and is neither
		// encoded again nor split into a new parameter.
		CrossPromo.load("sale", "ref=news%26offers");
		await("load of sale", () -> heard.contains("complete sale"));
		String request = requests("GET /newsflash/ad?placement=sale&").get(0);
		assertTrue(request, request.contains("&ref=news%26offers&"));

		// the ad's report_params carry campaign=Rock%20%26%20Roll
		NewsFlash.getInstance().reportNativeAdDelete(901, "sale");
		String report = awaitReport("hide", "delete", 901);
		// Rock%20%26%20Roll decodes to "Rock & Roll", which form encoding in the hide POST turns
		// into Rock+%26+Roll.
		assertTrue(report, report.contains("campaign=Rock+%26+Roll"));
	}

	@Test
	public void anAdShownBeforeTheActivityIsSetWaitsInTheQueue() throws Exception {
		load("main");
		// After onDismiss(false), the private activity field is cleared by reflection, so the show
		// that follows has no activity and nothing appears.
		DisplayManager.getInstance().onDismiss(false);
		Field held = NewsFlash.class.getDeclaredField("activity");
		held.setAccessible(true);
		held.set(NewsFlash.getInstance(), null);
		DisplayManager.getInstance().show(NewsFlash.getInstance().getNativeAd("main", 0));
		assertNull(view("fullscreenview_native"));

		// Once the activity is set again, onDismiss(true) is followed by the queued ad appearing.
		NewsFlash.getInstance().resetActivity(activity, false);
		DisplayManager.getInstance().onDismiss(true);
		await("queued ad", () -> view("fullscreenview_native") != null);
	}

	@Test
	public void aLayoutThatCannotBeInflatedFailsTheShowOnce() throws Exception {
		load("select");
		// A factory that throws for every view makes any layout fail to inflate.
		activity.getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				throw new InflateException("cannot inflate " + name);
			}
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				return onCreateView(null, name, context, attrs);
			}
		});
		CrossPromo.show("select");
		shadowOf(Looper.getMainLooper()).idle();

		// The failure is reported exactly once, with no shown or dismissed callback and nothing
		// left for back to close.
		assertEquals(heard.toString(), 1, heard.stream().filter(h -> h.startsWith("showfailed NETWORK_EXCEPTION")).count());
		assertFalse(heard.toString(), heard.stream().anyMatch(h -> h.startsWith("shown ") || h.startsWith("dismissed ")));
		assertFalse(NewsFlash.getInstance().onBackPressed());
	}

	@Test
	public void aVideoUrlWithoutAnIdFailsTheShowWithoutTheImageCardOrADismissal() throws Exception {
		load("video");
		// Replaces the ad's video link; the show then fails with NETWORK_MISSING_DATA, with
		// neither the frame nor the card and no shown or dismissed callback.
		NewsFlash.getInstance().getNativeAd("video", 0).setVideoUrl("https://youtu.be/promo123");
		CrossPromo.show("video");
		await("show failure", () -> heard.stream().anyMatch(h -> h.startsWith("showfailed NETWORK_MISSING_DATA")));

		assertNull(view("yt_frameLayout"));
		assertNull(view("fullscreenview_native"));
		assertFalse(heard.toString(), heard.stream().anyMatch(h -> h.startsWith("shown ") || h.startsWith("dismissed ")));
		assertFalse(NewsFlash.getInstance().onBackPressed());
	}

	@Test
	public void aPlayerErrorBeforeTheVideoStartsEndsTheVideoAndShowsTheImageCard() throws Exception {
		load("video");
		CrossPromo.show("video");
		// The display is taken right after show, before the looper has run.
		YouTubeWrapper promo = (YouTubeWrapper) DisplayManager.getInstance().getCurrentDisplay();
		// Runs main-looper tasks one at a time, at most 100, until the shown callback arrives, so
		// the error comes before the video could play through.
		for (int i = 0; i < 100 && !heard.toString().contains("shown NETWORK_SHOW"); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// A player error ends the video, and the image card follows as it would after a full play.
		promo.onError(PlayerConstants.PlayerError.VIDEO_NOT_FOUND);
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(view("yt_frameLayout"));
		assertNotNull(view("fullscreenview_native"));
	}
}
