/*
 * Opens WebViewActivity under Robolectric with a sign-in address in the "urlStr" extra and checks
 * that the page loads with JavaScript on, that other links load in the same view, and that the
 * callback address finishes the activity with result code 1 and its verifier.
 */
package com.weibo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zl.bulogame.jianhaoyly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sign-in web page: it loads the address it is given and hands the verifier of the callback back. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	private static final String PAGE = "http://api.example:5172/oauth/authorize?oauth_token=t1";

	private static WebViewActivity open() {
		Intent intent = new Intent();
		intent.putExtra("urlStr", PAGE);
		// setup() runs the activity through create, start and resume, so the page load has
		// happened when the tests look.
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	@Test
	public void loadsThePageItIsGiven() {
		WebView web = (WebView) open().findViewById(R.id.web);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void otherLinksLoadInPlaceAndTheCallbackReturnsTheVerifier() {
		WebViewActivity activity = open();
		WebView web = (WebView) activity.findViewById(R.id.web);
		String next = "http://api.example:5172/oauth/login";
		// True means the client took the link itself and loaded it into the same view.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
		assertEquals(next, shadowOf(web).getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		// An address carrying oauth_verifier ends the sign-in, and its value v42 comes back as the
		// "verifier" extra.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.example/callback?oauth_verifier=v42");
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals("v42", shadowOf(activity).getResultIntent().getStringExtra("verifier"));
	}
}
