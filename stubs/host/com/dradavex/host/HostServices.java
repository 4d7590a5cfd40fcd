/*
 * Stand-in for the Android system's part in running services: Robolectric records the intents the
 * app passes to startService but runs no service. run() does what the system would do: one instance
 * per service class, created on its first intent, onStartCommand for each intent in order, and
 * destroyed once it has stopped itself. Services of an earlier test's application are not reused.
 */
package com.dradavex.host;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class HostServices {
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private static int startId = 0;

	/** Runs every service start asked for since the last call; returns how many there were. */
	@SuppressWarnings("unchecked")
	public static int run() {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			count++;
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null || controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
				try {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("no such service: " + name, e);
				}
				running.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				running.remove(name);
			}
		}
		return count;
	}
}
