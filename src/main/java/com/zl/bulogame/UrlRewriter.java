/*
 * Rewrites site URLs by replacing the first "/s/" with "/b/", then dropping the s from the first
 * "/s" that is followed by a digit.
 */
package com.zl.bulogame;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 重写网站的url，目前是从s变成b
 */
public class UrlRewriter {

	/**
	 * toString returns only url, so type and extra do not change what rewriteUrl returns.
	 */
	public static class RewrittenUrl {
		public String url = "";
		public String type = "";
		public String extra = "";

		@Override
		public String toString() {
			return url;
		}

	}
	public static String rewriteUrl(String url) {
		RewrittenUrl rewritten = parseUrl(url);
		rewritten.type = "b";
		return rewritten.toString();
	}

	public static RewrittenUrl parseUrl(String url) {
		RewrittenUrl rewrittenUrl = new RewrittenUrl();
		// Null or empty input gives an empty url.
		if(TextUtils.isEmpty(url)){
			return rewrittenUrl;
		}
		String regexStr = "\\/s\\/";
		rewrittenUrl.url = url;
		Pattern pt = Pattern.compile(regexStr);
		Matcher mt = pt.matcher(url);
		if (mt.find()) {
			rewrittenUrl.url = mt.replaceFirst("/b/");
		}
		regexStr = "(\\/s)\\d";
		pt = Pattern.compile(regexStr);
		mt = pt.matcher(rewrittenUrl.url);
		if (mt.find()) {
			String group = mt.group();
			group = group.replace("s", "");
			rewrittenUrl.url = mt.replaceFirst(group);
		}
		return rewrittenUrl;
	}
}
