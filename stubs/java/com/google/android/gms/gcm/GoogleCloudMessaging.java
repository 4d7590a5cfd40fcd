/*
 * Stand-in for Google Cloud Messaging's client (com.google.android.gms.gcm), not Google's code.
 * A plain push service on the device: register hands the app a registration token for its sender
 * ids, the same token until unregister drops it. Pushes reach the app as broadcasts with the action
 * com.google.android.c2dm.intent.RECEIVE, which whoever plays the push server sends.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	private String token;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/** Returns this device's token for the senders; IOException is where the real service fails. */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		if (token == null) {
			token = UUID.randomUUID().toString();
		}
		return token;
	}

	public synchronized void unregister() throws IOException {
		token = null;
	}
}
