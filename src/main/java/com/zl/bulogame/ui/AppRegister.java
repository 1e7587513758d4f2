/*
 * Registers the app with the WeChat API, through WXAPIFactory, each time any broadcast routed to
 * this receiver arrives.
 */
package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zl.bulogame.util.CrashHandler;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CrashHandler.logDebug("AppRegister", "接收到微信广播");
		// 将该app注册到微信
		WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID").registerApp("YOUR_WECHAT_APP_ID");
	}

}
