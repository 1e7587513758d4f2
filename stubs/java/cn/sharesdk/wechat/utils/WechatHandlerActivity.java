// Stand-in for ShareSDK's WechatHandlerActivity, the base of the screen WeChat calls back into. With
// no WeChat client to deliver requests, it receives none and only closes itself.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

	/** WeChat asks this app for a message. */
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	/** WeChat asks this app to show a message. */
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
