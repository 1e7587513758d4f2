// Stand-in for the Baidu location SDK's obfuscated LocationClient (`d`). The Baidu location service
// is not reachable here and the stand-in reads no position from anywhere: starting it yields no fix,
// so the registered listeners are never called.
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class d {
	private final List<b> listeners = new ArrayList<b>();
	private g option;
	private boolean started;

	public d(Context context) {
	}

	/** registerLocationListener */
	public synchronized void b(b listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** setLocOption */
	public synchronized void a(g option) {
		this.option = option;
	}

	/** start */
	public synchronized void c() {
		started = true;
	}

	/** stop */
	public synchronized void d() {
		started = false;
	}
}
