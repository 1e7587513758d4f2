/*
 * Started service that turns intent actions into tasks on the shared thread pool: loading user
 * info, scanning games, updating the profile, setting the push tag and reporting location. The
 * tasks reach back into it for its ProfileManager and its loadState.
 */
package com.zl.bulogame;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zl.bulogame.auth.ProfileManager;
import com.zl.bulogame.task.ThreadPools;

public class InternalService extends Service {

	/**
	 * Created in onCreate, which Android runs before onStartCommand, so queued tasks find it set.
	 */
	ProfileManager dataService;
	// 2 while user info is loading, 0 otherwise
	int loadState = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; clients can only start it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dataService = new ProfileManager(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int accFlags = super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			if (intent.getAction().equals("com.zl.bulogame.action.LOAD_USERINFO")) {
				Log.d("InternalService",
						"InternalReceiver(自动加载):" + intent.getAction());
				// Skips queueing a second load while LoadUserInfoTask holds loadState at 2.
				if (loadState != 2) {
					ThreadPools.getInstance().execute(
							new LoadUserInfoTask(this));
				}
			} else if (intent.getAction().equals("com.zl.bulogame.action.GAME_SCAN")) {
				ThreadPools.getInstance().execute(new ScanGamesTask(this));
			} else if (intent.getAction().equals(
					"com.zl.bulogame.action.IMPROVE_INFO")) {
				String photo = intent.getStringExtra("photo");
				String nickname = intent.getStringExtra("nickname");
				int gender = intent.getIntExtra("gender", 0);
				// With neither a photo nor a nickname there is nothing to send, so failure is
				// broadcast at once.
				if (TextUtils.isEmpty(photo) && TextUtils.isEmpty(nickname)) {
					getApplication().sendBroadcast(
							new Intent("com.zl.bulogame.action.IMPROVE_INFO_FAILD"));
				} else {
					ThreadPools.getInstance().execute(
							new ImproveInfoTask(this, nickname, gender, photo));
				}
			} else if (intent.getAction().equals("com.zl.bulogame.action.JPUSH_REG")) {
				ThreadPools.getInstance().execute(new JpushTagTask(this));
			} else if (intent.getAction().equals(
					"com.zl.bulogame.action.REPORT_LBS")) {
				ThreadPools.getInstance().execute(new ReportLbsTask(this));
			}
		}
		// Passes through the base class's return value, its default restart policy.
		return accFlags;
	}

}
