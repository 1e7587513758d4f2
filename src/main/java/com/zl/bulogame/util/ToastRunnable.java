/*
 * Shows a toast with the given message on the given activity when run. The first element of length
 * sets the duration, and a null or empty array means Toast.LENGTH_LONG.
 */
package com.zl.bulogame.util;

import android.app.Activity;
import android.widget.Toast;

class ToastRunnable implements Runnable {

	private final int[] length;

	private final Activity activity;

	private final String msg;

	ToastRunnable(int[] length, Activity activity, String msg) {
		this.length = length;
		this.activity = activity;
		this.msg = msg;
	}

	@Override
	public void run() {
		if (length == null || length.length <= 0) {
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity, msg, length[0]).show();
		}
	}

}
