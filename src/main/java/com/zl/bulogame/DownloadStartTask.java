/*
 * Pool task, scheduled by App at startup, that initializes DownloadInfoDao with the application
 * context.
 */
package com.zl.bulogame;

import com.zl.bulogame.download.DownloadInfoDao;

class DownloadStartTask implements Runnable {

	final App app;

	DownloadStartTask(App app) {
		this.app = app;
	}

	@Override
	public void run() {
		DownloadInfoDao.init(app.getApplicationContext());
	}

}
