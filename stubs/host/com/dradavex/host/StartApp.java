/*
 * Stand-in for the Android host: launches the app under Robolectric as the launcher would, drives
 * its activity through its lifecycle and prints every message that reached the game (Unity and the
 * native stand-in). It also runs the game's servers (stand-in, sample data in stubs/server-data)
 * and, doing the game's part, gives ad consent, fetches the mediation config, loads and shows one
 * placement. Run it with the README's start command.
 */
package com.dradavex.host;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.dradavex.ads.BBBMediator;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashConstants;
import com.dradavex.server.GameServer;
import com.dradavex.unitygame.MasterPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Launches the app from a launcher intent and brings its activity to the foreground. */
	public static ActivityController<MasterPlayerActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<MasterPlayerActivity> controller = Robolectric.buildActivity(MasterPlayerActivity.class, intent);
		controller.create().start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Presses and releases the back key on the activity, as the device would. */
	public static boolean pressBack(MasterPlayerActivity activity) {
		boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return handled;
	}

	/** The game's servers (stand-in), started once per run by startServer. */
	public static GameServer server;

	/** Starts the server stand-in with the sample data (once) and points the game's addresses at it. */
	public static GameServer startServer() throws IOException {
		if (server == null) {
			server = GameServer.start(new File("stubs/server-data"));
		}
		System.setProperty("bbb.mediation.url", server.url() + "/mediation");
		System.setProperty("bbb.brandedad.url", server.url() + "/pixel.png?iu=/718/pixeltester/");
		NewsFlashConstants.baseURL = server.url() + "/newsflash/ad";
		NewsFlashConstants.initURL = server.url() + "/newsflash/init";
		NewsFlashConstants.assetURL = server.url() + "/newsflash/assets/";
		NewsFlashConstants.reportingURL = server.url() + "/newsflash/report";
		NewsFlashConstants.deletingURL = server.url() + "/newsflash/hide";
		return server;
	}

	/**
	 * Launches the app and does the game's part for ads: gives data consent and fetches the
	 * mediation config that the server stand-in answers from stubs/server-data/[config].json.
	 */
	public static ActivityController<MasterPlayerActivity> launchWithAds(String config) throws Exception {
		startServer();
		System.setProperty("bbb.mediation.url", server.url() + "/" + config);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MasterPlayerActivity> controller = launch();
		int from = mark();
		BBBMediator.giveDataTrackingConsent(true);
		BBBMediator.getMediationData("player-1", "platform=android&lang=en", true);
		await(from, "UnityAdManager.mediation");
		runUntil(() -> NewsFlash.getInstance().isConfigured());
		return controller;
	}

	/** Where the next message to the game will stand; hand it to await and since. */
	public static int mark() {
		synchronized (UnityPlayer.messages) {
			return UnityPlayer.messages.size();
		}
	}

	/** Idles the main looper and takes every message that reached the game so far, clearing the list. */
	public static List<String> takeMessages() {
		shadowOf(Looper.getMainLooper()).idle();
		synchronized (UnityPlayer.messages) {
			List<String> taken = new ArrayList<String>(UnityPlayer.messages);
			UnityPlayer.messages.clear();
			return taken;
		}
	}

	/** The messages that reached the game from index from on. */
	public static List<String> since(int from) {
		synchronized (UnityPlayer.messages) {
			return new ArrayList<String>(UnityPlayer.messages.subList(from, UnityPlayer.messages.size()));
		}
	}

	/**
	 * Runs the main looper and the services the app started until the condition holds, 10 seconds
	 * at most; tells whether it held.
	 */
	public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			HostServices.run();
			if (condition.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the app until a message starting with prefix reaches the game at or after index from,
	 * and returns it; null after 10 seconds.
	 */
	public static String await(int from, String prefix) throws InterruptedException {
		String[] found = new String[1];
		runUntil(() -> {
			for (String message : since(from)) {
				if (message.startsWith(prefix)) {
					found[0] = message;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	@Test
	public void start() throws Exception {
		ActivityController<MasterPlayerActivity> controller = launchWithAds("mediation");
		int from = mark();
		BBBMediator.loadPlacement("rewarded", "");
		await(from, "UnityAdManager.adDidLoad");
		BBBMediator.showPlacement("rewarded", "", true, false);
		await(from, "UnityAdManager.adDidDismiss");
		System.out.println("back key handled by the game: " + pressBack(controller.get()));
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Messages that reached the game:");
		synchronized (UnityPlayer.messages) {
			for (String message : UnityPlayer.messages) {
				System.out.println("  " + message);
			}
		}
		System.out.println("Requests that reached the game's servers:");
		synchronized (server.received) {
			for (GameServer.Request request : server.received) {
				System.out.println("  " + request);
			}
		}
	}
}
