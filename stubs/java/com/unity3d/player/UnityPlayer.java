/*
 * Stand-in for the Unity engine's UnityPlayer (com.unity3d.player), not Unity's code.
 * It keeps the activity Unity hands to plug-ins and records every message sent to the game's C#,
 * in order, so that the start and the tests can read what reached the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent to the game, oldest first, each as "object.method(message)". */
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		synchronized (messages) {
			messages.add(line);
		}
		Log.i("Unity", line);
	}
}
