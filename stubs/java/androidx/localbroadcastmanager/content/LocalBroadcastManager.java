/*
 * Stand-in for androidx.localbroadcastmanager.content.LocalBroadcastManager (not served by the
 * registries here). One per process; sendBroadcast may be called from any thread and delivers on
 * the main thread to every registered receiver whose filter matches the intent.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Pair<BroadcastReceiver, IntentFilter>> receivers = new ArrayList<>();

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (instance == null) {
			instance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (receivers) {
			receivers.add(new Pair<>(receiver, filter));
		}
	}

	public boolean sendBroadcast(final Intent intent) {
		final List<BroadcastReceiver> matching = new ArrayList<>();
		synchronized (receivers) {
			for (Pair<BroadcastReceiver, IntentFilter> entry : receivers) {
				// Matches on intent.getType() alone, unlike AndroidX, which resolves the type
				// through the content resolver. A content: URI without an explicit type may
				// therefore match differently here.
				if (entry.second.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0) {
					matching.add(entry.first);
				}
			}
		}
		if (matching.isEmpty()) {
			return false;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : matching) {
					receiver.onReceive(context, intent);
				}
			}
		});
		return true;
	}
}
