/*
 * Handles the game home page update broadcast by logging it and constructing a PreLoadService with
 * the receiver's context. The new instance is not kept.
 */
package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zl.bulogame.util.CrashHandler;

/**
 * 更新游戏首页广播接收器
 *
 */
public class UpdateGameHomePageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CrashHandler.logDebug("UpdateGameHomePageReceiver", "接收到更新游戏首页广播");
		new PreLoadService(context);
	}

}
