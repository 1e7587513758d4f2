// Stand-in for ShareSDK's WechatHandlerActivity, the base of the screen WeChat calls back into. It reads the
// request WeChat's SDK puts in the intent (command 3: WeChat asks for a message, 4: WeChat asks to show one,
// with the message's app-extend payload), hands it to the matching method and closes itself.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle request = getIntent().getExtras();
		if (request != null) {
			int command = request.getInt("_wxapi_command_type");
			if (command == 3) {
				onGetMessageFromWXReq(message(request));
			} else if (command == 4) {
				onShowMessageFromWXReq(message(request));
			}
		}
		finish();
	}

	private static WXMediaMessage message(Bundle request) {
		WXMediaMessage msg = new WXMediaMessage();
		String type = request.getString("_wxobject_identifier_");
		if (type != null && type.endsWith("WXAppExtendObject")) {
			WXAppExtendObject obj = new WXAppExtendObject();
			obj.extInfo = request.getString("_wxappextendobject_extInfo");
			msg.mediaObject = obj;
		}
		return msg;
	}

	/** WeChat asks this app for a message. */
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	/** WeChat asks this app to show a message. */
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
