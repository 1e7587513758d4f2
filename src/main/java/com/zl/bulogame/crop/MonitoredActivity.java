package com.zl.bulogame.crop;

import android.app.Activity;

import java.util.ArrayList;

/**
 * An Activity that tells registered listeners when it starts, stops and is destroyed, so that work
 * tied to it (a progress dialog, a background job) can follow its lifecycle.
 */
public class MonitoredActivity extends Activity {

	private final ArrayList<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

	public static class LifecycleListener {
		public void onActivityDestroyed(MonitoredActivity activity) {
		}

		public void onActivityStopped(MonitoredActivity activity) {
		}

		public void onActivityStarted(MonitoredActivity activity) {
		}
	}

	public void addLifecycleListener(LifecycleListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeLifecycleListener(LifecycleListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners may remove themselves while being told, so a copy is walked.
	 */
	private LifecycleListener[] snapshot() {
		return listeners.toArray(new LifecycleListener[listeners.size()]);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LifecycleListener[] all = snapshot();
		for (int i = 0; i < all.length; i++) {
			all[i].onActivityDestroyed(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleListener[] all = snapshot();
		for (int i = 0; i < all.length; i++) {
			all[i].onActivityStarted(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleListener[] all = snapshot();
		for (int i = 0; i < all.length; i++) {
			all[i].onActivityStopped(this);
		}
	}
}
