// Stand-in for the QQ Connect SDK's obfuscated UiError (`f`): the message of a failed call.
package com.tencent.tauth;

public class f {
	/** The error message. */
	public String b;
}
