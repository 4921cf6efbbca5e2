// Small working replacement for androidx's LocalBroadcastManager, which Maven Central does not
// serve: one manager per application delivers each broadcast in-process, on the main looper, to
// the receivers whose filter matches.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private final List<IntentFilter> filters = new ArrayList<>();

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A new manager replaces the old one, with its receivers, whenever the application context
		// differs; androidx keeps one manager per process, made from the first context given.
		if (instance == null || instance.appContext != appContext) {
			instance = new LocalBroadcastManager(appContext);
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		for (int i = receivers.size() - 1; i >= 0; i--) {
			if (receivers.get(i) == receiver) {
				receivers.remove(i);
				filters.remove(i);
			}
		}
	}

	/** Returns true when at least one registered receiver's filter matches the intent. */
	public boolean sendBroadcast(Intent intent) {
		List<BroadcastReceiver> targets = new ArrayList<>();
		synchronized (this) {
			for (int i = 0; i < receivers.size(); i++) {
				if (filters.get(i).match(intent.getAction(), intent.getType(), intent.getScheme(),
						intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
					targets.add(receivers.get(i));
				}
			}
		}
		if (targets.isEmpty()) {
			return false;
		}
		mainHandler.post(() -> {
			for (BroadcastReceiver receiver : targets) {
				if (isRegistered(receiver)) {
					receiver.onReceive(appContext, intent);
				}
			}
		});
		return true;
	}

	private synchronized boolean isRegistered(BroadcastReceiver receiver) {
		return receivers.contains(receiver);
	}
}
