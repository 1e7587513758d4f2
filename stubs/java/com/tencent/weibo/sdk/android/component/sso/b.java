// Stand-in for the Tencent Weibo SDK's obfuscated OnAuthListener (`component.sso.b`).
package com.tencent.weibo.sdk.android.component.sso;

public interface b {
	void onWeiBoNotInstalled();

	void onWeiboVersionMisMatch();

	void onAuthFail(int result, String err);

	void onAuthPassed(String name, c token);
}
