// Stand-in for the QQ Connect SDK's Tencent class under its plain name; it shares the session of
// the obfuscated handle `d` for the same app id.
package com.tencent.tauth;

import android.content.Context;

public class Tencent {
	private final d handle;

	private Tencent(d handle) {
		this.handle = handle;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(d.a(appId, context));
	}

	public boolean isSessionValid() {
		return handle.a();
	}

	public void logout(Context context) {
		handle.a(context);
	}
}
