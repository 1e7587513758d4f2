/*
 * Pool task that loads the signed-in user's profile. It holds InternalService.loadState at 2 while
 * running. It fetches through ProfileManager when a uid is stored and the network is up, and
 * otherwise broadcasts LOAD_USERINFO_FINISH with an error code.
 */
package com.zl.bulogame;

import android.content.Intent;
import android.text.TextUtils;

import com.zl.bulogame.util.StorageUtils2;
import com.zl.bulogame.util.Tools;

class LoadUserInfoTask implements Runnable {

	final InternalService service;

	LoadUserInfoTask(InternalService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.loadState = 2;
		String uidStr = StorageUtils2.readUidSafe(service
				.getApplicationContext());
		// Overwrites any earlier value, even with an empty string.
		PrefsHelper.putString("key.cookie.value", uidStr);
		if (!TextUtils.isEmpty(uidStr)) {
			boolean isAvailable = Tools.isNetworkAvailable(service
					.getApplicationContext());
			if (isAvailable) {
				service.dataService.fetchProfile();
			} else {
				Intent intent = new Intent("com.zl.bulogame.action.LOAD_USERINFO_FINISH");
				// 16 marks the no-network case; -1 below marks no stored uid.
				intent.putExtra("errorCode", 16);
				service.getApplicationContext().sendBroadcast(intent);
			}
		} else {
			Intent intent = new Intent("com.zl.bulogame.action.LOAD_USERINFO_FINISH");
			intent.putExtra("errorCode", -1);
			service.getApplicationContext().sendBroadcast(intent);
		}
		// Lets the next LOAD_USERINFO request queue a new load.
		service.loadState = 0;
	}

}
