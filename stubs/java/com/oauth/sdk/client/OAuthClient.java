// Stand-in for the com.oauth.sdk OAuthClient (OAuth 1.0 token exchange with Tencent Weibo). The
// sign-in service is not rebuilt here: a non-empty verifier is exchanged for one fixed test token
// and secret without any network; an empty one gets an empty answer.
package com.oauth.sdk.client;

import java.util.HashMap;
import java.util.Map;

public class OAuthClient {
	private static final String TEST_TOKEN = "OAUTHTESTTOKEN00000000000000001";
	private static final String TEST_TOKEN_SECRET = "OAUTHTESTSECRET0000000000000001";

	public OAuthClient() {
	}

	/** Exchanges the verifier for an access token: keys "oauth_token" and "oauth_token_secret". */
	public Map<String, String> requestAccessToken(String consumerKey, String consumerSecret,
			String verifier) {
		Map<String, String> response = new HashMap<String, String>();
		if (verifier != null && verifier.length() > 0) {
			response.put("oauth_token", TEST_TOKEN);
			response.put("oauth_token_secret", TEST_TOKEN_SECRET);
		}
		return response;
	}
}
