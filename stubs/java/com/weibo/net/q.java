// Stand-in for the Sina Weibo SDK's obfuscated main class (`q`). Its web sign-in dialog is a service
// not rebuilt here, so it never opens one: the dialog it reports is always none.
package com.weibo.net;

import android.app.Dialog;

public class q {
	private Dialog authDialog;

	/** The sign-in dialog that is open, or null. */
	public Dialog a() {
		return authDialog;
	}
}
