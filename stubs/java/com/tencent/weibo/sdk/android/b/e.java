// Stand-in for the Tencent Weibo SDK's obfuscated ModelResult (`b.e`): whether a call succeeded and
// its error text.
package com.tencent.weibo.sdk.android.b;

public class e {
	private final boolean success;
	private final String error;

	public e(boolean success, String error) {
		this.success = success;
		this.error = error;
	}

	/** isSuccess */
	public boolean c() {
		return success;
	}

	/** getError */
	public String d() {
		return error;
	}
}
