// Stand-in for the Tencent Weibo SDK's obfuscated AuthHelper (`component.sso.a_2`): single sign-on
// through the Tencent Weibo client. No such client is reachable here, so authorizing always reports
// that it is not installed, which sends the caller to the web sign-in (component.Authorize).
package com.tencent.weibo.sdk.android.component.sso;

import android.app.Activity;
import android.content.Context;

public class a_2 {
	private static b listener;

	/** register: keeps the listener for the next authorization. */
	public static void a(Context context, long appKey, String appSecret, b authListener) {
		listener = authListener;
	}

	/** auth: returns whether the client's sign-in was started. */
	public static boolean a(Activity activity, String name) {
		if (listener != null) {
			listener.onWeiBoNotInstalled();
		}
		return false;
	}
}
