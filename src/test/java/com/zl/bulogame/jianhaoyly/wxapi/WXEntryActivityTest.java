/*
 * Starts WXEntryActivity with intents shaped as the SDK delivers them, built by request from a
 * command type and optional extension info, and checks its reaction: command 3 starts SplashScreen
 * and finishes, and command 4 toasts the extension info only when the app payload is present.
 */
package com.zl.bulogame.jianhaoyly.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** WeChat's requests to the app, as its SDK delivers them to WXEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	private static Intent request(int command, String extInfo) {
		Intent intent = new Intent();
		intent.putExtra("_wxapi_command_type", command);
		// With no extInfo the object identifier is left out too, so the request carries no payload
		// at all.
		if (extInfo != null) {
			intent.putExtra("_wxobject_identifier_", "com.tencent.mm.sdk.openapi.WXAppExtendObject");
			intent.putExtra("_wxappextendobject_extInfo", extInfo);
		}
		return intent;
	}

	@Test
	public void weChatAskingForAMessageStartsTheApp() throws Exception {
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, request(3, null)).setup().get();
		assertEquals(SplashScreen.class.getName(), AppHost.nextStarted().getComponent().getClassName());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void weChatShowingAMessageShowsItsExtraInfoOnlyForAnAppPayload() throws Exception {
		Robolectric.buildActivity(WXEntryActivity.class, request(4, "topic:12")).setup();
		assertEquals("topic:12", ShadowToast.getTextOfLatestToast());

		// Clears the first launch's toast, so assertNull checks only the second launch.
		ShadowToast.reset();
		Robolectric.buildActivity(WXEntryActivity.class, request(4, null)).setup();
		assertNull(ShadowToast.getLatestToast());
	}
}
