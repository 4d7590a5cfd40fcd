/*
 * Tests CWebViewPlugin on the activity that StartApp.launch starts, finding the web view it adds
 * by searching the activity's content views. Messages to the game are read and cleared with
 * takeMessages after each group of steps, so each assertion sees only what those steps sent. The
 * first test covers the plugin from Init to Destroy: loading pages, running JS, the JS bridge,
 * custom schemes, errors, history, margins, visibility and the slide animations. The second checks
 * the web settings, a store link that no app can open, and two plugins destroyed one after the
 * other.
 */
package com.dradavex.webview;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dradavex.host.StartApp;
import com.dradavex.unitygame.MasterPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.dradavex.host.StartApp.takeMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CWebViewPluginTest {

	/** The web view the plug-in put over the game, or null. */
	private static WebView findWebView(ViewGroup group) {
		// Depth-first search in child order, returning the first WebView found in any nested
		// group.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof WebView) return (WebView) child;
			if (child instanceof ViewGroup && findWebView((ViewGroup) child) != null) return findWebView((ViewGroup) child);
		}
		return null;
	}

	@Test
	public void theWebViewShowsPagesAndHandsJsAndSchemesAndAnimationsToTheGame() {
		MasterPlayerActivity activity = StartApp.launch().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		CWebViewPlugin plugin = new CWebViewPlugin();
		plugin.Init(activity, 42L, true);
		plugin.AddScheme("cidle:");
		assertTrue(plugin.IsInitialized());
		assertFalse(plugin.IsKeyboardVisible());
		WebView webView = findWebView(content);
		ShadowWebView web = shadowOf(webView);
		assertEquals(View.GONE, webView.getVisibility());
		// Drops the messages sent during launch and Init so that later checks see only their own
		// steps.
		takeMessages();

		// Makes the shadow run the client's page-load callbacks on the next load, so LoadURL
		// reports CallOnLoaded. Switching them off before EvaluateJS keeps its javascript: load
		// from reporting a page.
		web.performSuccessfulPageLoadClientCallbacks();
		plugin.LoadURL("https://example.org/news");
		assertEquals(Arrays.asList("Native.CallOnLoaded(https://example.org/news)"), takeMessages());
		web.performNoPageLoadClientCallbacks();
		plugin.EvaluateJS("BridgeToGame.call('hello')");
		assertEquals("javascript:BridgeToGame.call('hello')", web.getLastLoadedUrl());
		((CWebViewPluginInterface) web.getJavascriptInterface("BridgeToGame")).call("hello");
		WebViewClient client = web.getWebViewClient();
		// The "cidle:" scheme added above is taken over and sent to the game as CallFromJS, while
		// the https link is left for the web view to load.
		assertTrue(client.shouldOverrideUrlLoading(webView, "cidle://reward?id=1"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/other"));
		// The error reaches the game as code, description and URL joined by tabs, and the view is
		// then left at about:blank.
		client.onReceivedError(webView, -2, "host lookup", "https://example.org/gone");
		assertEquals(Arrays.asList("Native.CallFromJS(hello)", "Native.CallFromJS(cidle://reward?id=1)",
				"Native.CallOnError(-2\thost lookup\thttps://example.org/gone)"), takeMessages());
		assertEquals("about:blank", web.getLastLoadedUrl());
		plugin.LoadHTML("<p>hi</p>", "https://example.org/");
		assertEquals("<p>hi</p>", web.getLastLoadDataWithBaseURL().data);
		web.pushEntryToHistory("https://example.org/news");
		web.pushEntryToHistory("https://example.org/more");
		plugin.GoBack();
		assertEquals("https://example.org/news", webView.getUrl());
		plugin.GoForward();
		assertEquals("https://example.org/more", webView.getUrl());

		// The arguments are applied as left, top, right and bottom margins, in that order.
		plugin.SetMargins(10, 20, 30, 40);
		FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 30, 40),
				Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
		plugin.SetVisibility(true);
		assertEquals(View.VISIBLE, webView.getVisibility());
		plugin.SetVisibility(false);

		plugin.SlideIn();
		assertEquals(View.VISIBLE, webView.getVisibility());
		// Idling one second lets the slide-in animation finish, which sends
		// CallOnShowAnimComplete. The idle after SlideOut finishes the hide and leaves the view
		// GONE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		plugin.SlideOut();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, webView.getVisibility());
		// A SlideOut on a view that is already hidden still sends CallOnCloseAnimComplete, which
		// is why the list holds it twice.
		plugin.SlideOut();
		assertEquals(Arrays.asList("Native.CallOnShowAnimComplete()", "Native.CallOnCloseAnimComplete()",
				"Native.CallOnCloseAnimComplete()"), takeMessages());

		plugin.Destroy();
		assertFalse(plugin.IsInitialized());
		assertTrue(web.wasDestroyCalled());
		// Destroy removes the view from the content tree as well as destroying it.
		assertNull(findWebView(content));
	}

	@Test
	public void localPagesReadOnlyLocalFilesUnhandledLinksStayAndTwoWebViewsCloseInTurn() {
		MasterPlayerActivity activity = StartApp.launch().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		CWebViewPlugin news = new CWebViewPlugin();
		news.Init(activity, 1L, false);
		WebView newsView = findWebView(content);
		WebSettings settings = newsView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getAllowFileAccessFromFileURLs());
		assertFalse(settings.getAllowUniversalAccessFromFileURLs());

		// A store link on a device where no app handles it
		shadowOf(activity.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric throws when no activity matches an intent. The
		// client still returns true, so the web view does not load the market link itself.
		assertTrue(shadowOf(newsView).getWebViewClient().shouldOverrideUrlLoading(newsView,
				"market://details?id=com.dradavex.other"));

		CWebViewPlugin promo = new CWebViewPlugin();
		promo.Init(activity, 2L, false);
		// Destroying the first plugin must leave the second plugin's view in place. The search
		// then finds promoView, a different view from newsView.
		news.Destroy();
		assertFalse(news.IsInitialized());
		WebView promoView = findWebView(content);
		assertNotNull(promoView);
		assertNotSame(newsView, promoView);
		promo.Destroy();
		assertFalse(promo.IsInitialized());
		assertNull(findWebView(content));
	}
}
