// Stand-in for the Tencent Weibo SDK's obfuscated HttpCallback (`c.b`): receives a call's result (a b.e).
package com.tencent.weibo.sdk.android.c;

public interface b {
	void onResult(Object result);
}
