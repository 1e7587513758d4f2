// Stand-in for the Tencent Weibo SDK's obfuscated WeiboAPI (`a.h`). There is no Tencent Weibo service
// behind it: posting checks the account's token and reports completion to the callback.
package com.tencent.weibo.sdk.android.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.weibo.sdk.android.a.b.i;
import com.tencent.weibo.sdk.android.b.a_2;
import com.tencent.weibo.sdk.android.b.e;
import com.tencent.weibo.sdk.android.c.b;

public class h {
	private final a_2 account;

	public h(a_2 account) {
		this.account = account;
	}

	/** isAuthorizeExpired: true when no sign-in is saved or its lifetime (seconds) has run out. */
	public boolean a(Context context) {
		String authorizeTime = i.a(context, "AUTHORIZETIME");
		String expiresIn = i.a(context, "EXPIRES_IN");
		if (TextUtils.isEmpty(authorizeTime) || TextUtils.isEmpty(expiresIn)) {
			return true;
		}
		try {
			long expiresAt = Long.parseLong(authorizeTime) + Long.parseLong(expiresIn);
			return System.currentTimeMillis() / 1000L >= expiresAt;
		} catch (NumberFormatException ex) {
			return true;
		}
	}

	/** addPicUrl: posts content with a picture url; the result reaches the callback on the main thread. */
	public void a(Context context, String content, String format, double longitude, double latitude,
			String picUrl, int syncFlag, int compatibleFlag, final b callback, Object resultClass,
			int resultType) {
		final e result;
		if (TextUtils.isEmpty(account.getAccessToken())) {
			result = new e(false, "not signed in to Tencent Weibo");
		} else {
			result = new e(true, "");
		}
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.onResult(result);
				}
			});
		}
	}
}
