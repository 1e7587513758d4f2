// Stand-in for the Tencent Weibo SDK's obfuscated AccountModel (`b.a_2`): the signed-in access token.
package com.tencent.weibo.sdk.android.b;

public class a_2 {
	private final String accessToken;

	public a_2(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
