// Stand-in for the Tencent Weibo SDK's obfuscated WeiboToken (`component.sso.c`).
package com.tencent.weibo.sdk.android.component.sso;

public class c {
	/** Access token. */
	public String a;
	/** Lifetime in seconds. */
	public long b;
	/** Open id. */
	public String d;
}
