// Stand-in for the Tencent Weibo SDK's web sign-in screen (component.Authorize). The sign-in service
// is not rebuilt here: the screen saves one fixed test identity the way the SDK saves a sign-in, and
// finishes with RESULT_OK.
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.weibo.sdk.android.a.b.i;

public class Authorize extends Activity {
	private static final String TEST_ACCESS_TOKEN = "TWEIBOTESTACCESSTOKEN0000000001";
	private static final String TEST_OPEN_ID = "TWEIBOTESTOPENID00000000000001";
	private static final long EXPIRES_IN_SECONDS = 604800L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		i.a(this, "ACCESS_TOKEN", TEST_ACCESS_TOKEN);
		i.a(this, "EXPIRES_IN", String.valueOf(EXPIRES_IN_SECONDS));
		i.a(this, "OPEN_ID", TEST_OPEN_ID);
		i.a(this, "REFRESH_TOKEN", "");
		i.a(this, "CLIENT_ID", i.a().getProperty("APP_KEY"));
		i.a(this, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000L));
		setResult(RESULT_OK);
		finish();
	}
}
