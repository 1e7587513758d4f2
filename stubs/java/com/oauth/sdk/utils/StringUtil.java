// Stand-in for the com.oauth.sdk StringUtil: small string checks.
package com.oauth.sdk.utils;

public class StringUtil {

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
