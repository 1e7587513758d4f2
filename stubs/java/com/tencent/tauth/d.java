// Stand-in for the QQ Connect SDK's obfuscated Tencent handle (`d`). QQ sign-in is a service that is
// not rebuilt here: signing in hands back one fixed test identity with no QQ client or network behind
// it, the user-info request answers from that identity, and a share just reports completion.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class d {
	private static final String TEST_OPENID = "QQTESTOPENID0000000000000000001";
	private static final String TEST_ACCESS_TOKEN = "QQTESTACCESSTOKEN000000000000001";
	private static final String TEST_NICKNAME = "QQ test user";
	private static final String TEST_GENDER = "男";
	private static final long EXPIRES_IN_SECONDS = 7776000L;

	/** One handle per app id, so every caller sees the same session. */
	private static final Map<String, d> instances = new HashMap<String, d>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String openId;
	private String accessToken;
	private long expiresAt;

	private d() {
	}

	/** createInstance */
	public static synchronized d a(String appId, Context context) {
		d tencent = instances.get(appId);
		if (tencent == null) {
			tencent = new d();
			instances.put(appId, tencent);
		}
		return tencent;
	}

	/** isSessionValid */
	public synchronized boolean a() {
		return accessToken != null && System.currentTimeMillis() < expiresAt;
	}

	/** logout */
	public synchronized void a(Context context) {
		openId = null;
		accessToken = null;
		expiresAt = 0;
	}

	/** login: signs the fixed test identity in and reports it to the listener. */
	public void a(Activity activity, String scope, c listener) {
		final JSONObject response = new JSONObject();
		try {
			synchronized (this) {
				openId = TEST_OPENID;
				accessToken = TEST_ACCESS_TOKEN;
				expiresAt = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000L;
				response.put("ret", 0);
				response.put("openid", openId);
				response.put("access_token", accessToken);
				response.put("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		complete(listener, response);
	}

	/** reAuth: signs in again the same way as login. */
	public void b(Activity activity, String scope, c listener) {
		a(activity, scope, listener);
	}

	/** request: answers "user/get_simple_userinfo" from the signed-in identity. */
	public JSONObject a(String graphPath, Bundle params, String httpMethod) throws JSONException {
		JSONObject response = new JSONObject();
		if (!a()) {
			response.put("ret", 100030);
			response.put("msg", "not signed in");
		} else if ("user/get_simple_userinfo".equals(graphPath)) {
			response.put("ret", 0);
			response.put("msg", "");
			response.put("nickname", TEST_NICKNAME);
			response.put("gender", TEST_GENDER);
			response.put("figureurl_qq_1", "");
			response.put("figureurl_qq_2", "");
		} else {
			response.put("ret", -1);
			response.put("msg", "unsupported request: " + graphPath);
		}
		return response;
	}

	/** getAccessToken */
	public synchronized String b() {
		return accessToken;
	}

	/** getOpenId */
	public synchronized String c() {
		return openId;
	}

	/** onActivityResult: sign-in opens no screen, so there is no result to pass on. */
	public void a(int requestCode, int resultCode, Intent data) {
	}

	/** shareToQQ: there is no QQ client to share to, so it just reports completion. */
	public void a(Activity activity, Bundle params, c listener) {
		JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			response.put("msg", "");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		complete(listener, response);
	}

	/** Results reach the listener on the main thread, after the call has returned. */
	private void complete(final c listener, final JSONObject response) {
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(response);
			}
		});
	}
}
