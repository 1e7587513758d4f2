/*
 * Shows the splash layout and decides where the app goes next. UserAuth.verifyLogin reports a
 * code: -1 starts an anonymous registration through AnonyRegListener, and any other code schedules
 * MainTab. Both paths keep the splash up for at least one second from startTime, then enterMainTab
 * opens MainTab and finishes this activity. A failed registration shows a toast and leaves the
 * splash in place. A report service and a location update start alongside, whatever the login
 * result.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.zl.bulogame.auth.UserAuth;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.ToastUtil;

/**
 * 闪屏欢迎界面
 * 
 */

public class SplashScreen extends BaseActivity {
	/**
	 * Overlay shown while anonymous registration runs. Its touch listener returns true, so it
	 * swallows taps and nothing beneath it reacts.
	 */
	private LinearLayout progressLayout;
	/**
	 * Set from the registration result code, and true only for 0.
	 */
	private boolean registerSuccess = false;
	/** Kept while the splash shows, with the registration request it may have in flight. */
	private UserAuth helper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content has been added.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.splash_screen2);
		
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// Reference point for the one-second minimum splash time that both navigation paths use.
		final long startTime = System.currentTimeMillis();
		helper = new UserAuth(getApplicationContext());
		//检测身份是否存在
		helper.verifyLogin(progressLayout, new UserAuth.VerifyCallback() {
			@Override
			public void verify(int success) {
				if (success == -1) {
					//匿名注册
					helper.quickRegister(new AnonyRegListener(startTime));
					
				}
				else {
					// Waits out the rest of the second. If verification took 300 ms, the delay is
					// 700 ms. After more than a second the delay is negative, and Handler treats
					// that as zero.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							SplashScreen.this.enterMainTab();
						}
					}, 1000-(System.currentTimeMillis()-startTime));
				}
			}
		});
		CrashHandler.logInfo("SplashScreen", "欢迎进入闪屏");
		
		
		Intent reportService = new Intent(this, ReportService.class);
		startService(reportService);
		
		new LocationManager(getApplicationContext()).updateLocation();
	}
	
	void enterMainTab() {
		Intent intent = new Intent();
		intent.setClass(SplashScreen.this, MainTab.class);
		startActivity(intent);
		// Finishing removes the splash, so Back from MainTab does not return to it.
		SplashScreen.this.finish();
	}
	
	class AnonyRegListener implements UserAuth.RequestCallback {
		long startTime;
		public AnonyRegListener(long startTime) {
			super();
			this.startTime = startTime;
		}

		@Override
		public void onStart() {
			SplashScreen.this.progressLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onComplete(int value) {
			SplashScreen.this.registerSuccess = value==0;
			SplashScreen.this.progressLayout.setVisibility(View.GONE);
			if (!SplashScreen.this.registerSuccess) {
				ToastUtil.showToast(SplashScreen.this, "匿名注册失败");
			}
			else {
				// A registration that finishes at 400 ms posts a 600 ms delay. At 1000 ms or later
				// it navigates at once.
				if (System.currentTimeMillis()-startTime>=1000) {
					SplashScreen.this.enterMainTab();
				}
				else {
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							SplashScreen.this.enterMainTab();
						}
					}, 1000-(System.currentTimeMillis()-startTime));
				}
			}
		}
	}
}
