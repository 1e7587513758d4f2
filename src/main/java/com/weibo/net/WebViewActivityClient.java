package com.weibo.net;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Watches the OAuth pages of WebViewActivity. When the page is sent to the callback address, which
 * carries oauth_verifier, the verifier goes back to the caller as extra "verifier" with result code 1
 * and the activity closes; every other address loads in the web view.
 */
public class WebViewActivityClient extends WebViewClient {
	private final WebViewActivity activity;

	public WebViewActivityClient(WebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (handleCallback(url)) {
			return true;
		}
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (handleCallback(url)) {
			view.stopLoading();
			return;
		}
		super.onPageStarted(view, url, favicon);
	}

	private boolean handleCallback(String url) {
		if (url == null || activity.isFinishing()) {
			return false;
		}
		Uri uri = Uri.parse(url);
		if (!uri.isHierarchical()) {
			return false;
		}
		String verifier = uri.getQueryParameter("oauth_verifier");
		if (verifier == null) {
			return false;
		}
		Intent data = new Intent();
		data.putExtra("verifier", verifier);
		activity.setResult(1, data);
		activity.finish();
		return true;
	}
}
