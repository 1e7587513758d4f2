/*
 * Pool task that sets the push tag to the current user id, and does nothing until a positive uid
 * is known.
 */
package com.zl.bulogame;

import com.zl.bulogame.ui.Global;

class JpushTagTask implements Runnable {

	final InternalService service;

	JpushTagTask(InternalService service) {
		this.service = service;
	}

	@Override
	public void run() {
		int uid = Global.get().getUid();
		if (uid > 0) {
			Global.get().setJpushTag("" + uid);
		}
	}

}
