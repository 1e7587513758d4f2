/*
 * Receives broadcasts and prints a marker line to standard output when the action matches the user
 * info update action. It does nothing else.
 */
package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserInfoReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if("com.zl.bulogame.action.UPDATE_USERINFO"==intent.getAction()){
			System.out.println("=========用户更新广播========");
		}
	
		
	}

}
