/*
 * Pool task that reports the stored latitude and longitude to the server with the user's cookies,
 * and only when a positive uid is set.
 */
package com.zl.bulogame;

import com.loopj.android.http.AsyncHttpClient;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.CrashHandler;

class ReportLbsTask implements Runnable {

	final InternalService service;

	ReportLbsTask(InternalService service) {
		this.service = service;
	}

	@Override
	public void run() {
		if (Global.get().getUid() > 0) {
			CrashHandler.logDebug("InternalService", "开始上报经纬度");
			// Missing values default to "0"; a stored non-numeric string would make Double.valueOf
			// throw NumberFormatException.
			double lat = Double.valueOf(PrefsHelper.getString(
					"latitude", "0"));
			double lng = Double.valueOf(PrefsHelper.getString(
					"longitude", "0"));
			AsyncHttpClient client = new AsyncHttpClient();
			client.setCookieStore(Global.get().getCookie());
			// The coordinates go in the query string, and no response handler is passed.
			client.get("http://u.service.example:5172/prism/upgps?lat=" + lat
					+ "&lng=" + lng, null);
		}

	}

}
