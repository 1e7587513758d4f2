/*
 * Turns message codes into UI work on the constructing thread's looper: 1 shows owner.progress, 2
 * closes the dialog and installs, and 3 only closes the dialog.
 */
package com.zl.bulogame.util;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {

	final UpdateChecker owner;
	
	UpdateHandler (UpdateChecker owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// 更新进度
		case 1:
			owner.progressBar.setProgress(owner.progress); 
			break;
		case 2:
			owner.progressDialog.dismiss();
			// 安装文件
			owner.installDownloadedApk();
			break;
		case 3:
			owner.progressDialog.dismiss();
			break;
		}
	}
	
}
