/*
 * Base for screens that should close together. Each instance registers exitReceiver for
 * "application_exit" in onCreate and unregisters it in onDestroy, so one broadcast finishes every
 * live subclass instance.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.zl.bulogame.util.CrashHandler;

public class BaseActivity extends Activity {
	
	/**
	 * 退出整个程序
	 */
	protected BroadcastReceiver exitReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			CrashHandler.logDebug("BaseActivity", "退出整个程序");
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subclasses that call super.onCreate first get this before their own setContentView, as
		// the feature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 注册退出整个程序广播
		IntentFilter exitFilter = new IntentFilter();
		exitFilter.addAction("application_exit");
		registerReceiver(exitReceiver, exitFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The receiver is per instance, so each registration is paired with its own unregistration
		// here.
		unregisterReceiver(exitReceiver);
	}
}
