/*
 * Stand-in for the Android host: launches the app under Robolectric as the launcher would, drives
 * its activity through its lifecycle and prints every message that reached the game (Unity and the
 * native stand-in). Run it with the README's start command.
 */
package com.dradavex.host;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;


import com.dradavex.unitygame.MasterPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

	@Test
	public void start() {
		ActivityController<MasterPlayerActivity> controller = launch();
		System.out.println("back key handled by the game: " + pressBack(controller.get()));
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Messages that reached the game:");
		synchronized (UnityPlayer.messages) {
			for (String message : UnityPlayer.messages) {
				System.out.println("  " + message);
			}
		}
	}
}
