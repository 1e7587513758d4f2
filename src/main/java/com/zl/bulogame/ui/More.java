package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.auth.UserAuth;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.UpdateChecker;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Userinfo;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class More extends BaseActivity implements OnClickListener {

	private TitleBar titleBar;

	private RelativeLayout accountLayout;
	private ImageView faceView;
	private TextView nicknameView;
	private ImageView accountIcon;
	private TextView accountText;

	private RelativeLayout profileLayout;
	private RelativeLayout changeLayout;
	private RelativeLayout versionLayout;
	private View smsButton;
	private View smsNotification;
	OfflineView offlineView;
	LinearLayout progressLayout;

	private UpdateUnreadCount unreadReceiver;
	private int discuzId;

	private DisplayImageOptions faceOptions;
	/** Kept while the update check's answer waits: async-http 1.4.4 holds a response handler only weakly. */
	private JsonHttpResponseHandler pending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.activity_more);

		userAuth = new UserAuth(getApplicationContext());
		discuzId = PrefsHelper.getInt("key_discuz_id", 28);

		faceOptions = buildFaceOptions();

		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("更多");
		titleBar.getLeftButton().setVisibility(View.INVISIBLE);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);

		accountLayout = (RelativeLayout) findViewById(R.id.layout_account);
		profileLayout = (RelativeLayout) findViewById(R.id.layout_profile);
		changeLayout = (RelativeLayout) findViewById(R.id.layout_change);
		versionLayout = (RelativeLayout) findViewById(R.id.layout_version);
		accountLayout.setOnClickListener(this);
		profileLayout.setOnClickListener(this);
		changeLayout.setOnClickListener(this);
		versionLayout.setOnClickListener(this);

		faceView = (ImageView) findViewById(R.id.iv_face);
		nicknameView = (TextView) findViewById(R.id.txt_nickname);
		accountIcon = (ImageView) findViewById(R.id.icon_account);
		accountText = (TextView) findViewById(R.id.txt_account);
		smsButton = findViewById(R.id.btn_sms);
		smsNotification = findViewById(R.id.ic_sms_notification);
		offlineView = (OfflineView) findViewById(R.id.alert_offline_dialog);
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		versionText = (TextView) findViewById(R.id.txt_version);
		smsButton.setOnClickListener(this);

		IntentFilter filter = new IntentFilter(
				"refresh_dyncmic_unread_action");
		unreadReceiver = new UpdateUnreadCount();
		registerReceiver(unreadReceiver, filter);
	}

	private DisplayImageOptions buildFaceOptions() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheOnDisc()
				.showStubImage(R.drawable.game_top_background)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initView();
		smsNotification.setVisibility(PrefsHelper.getInt("unread_count_notify", 0) > 0 ? View.VISIBLE : View.GONE);
		Tools.submitBehaviourLog(getApplicationContext(), "More", "open",
				System.currentTimeMillis());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 11:
			Intent intent = new Intent("com.zl.bulogame.action.ACTION_CHANGE_DISCU");
			sendBroadcast(intent);
			break;
		default:
			break;
		}

	}

	private UserAuth userAuth;

	private void initView() {

		Userinfo userinfo = Global.get().getUserinfo();
		if (userinfo == null || userinfo.getLoginType() == 1) {
			nicknameView.setVisibility(View.GONE);
			faceView.setVisibility(View.GONE);
			accountIcon.setVisibility(View.VISIBLE);
			accountText.setVisibility(View.VISIBLE);
		} else {
			nicknameView.setVisibility(View.VISIBLE);
			faceView.setVisibility(View.VISIBLE);
			accountIcon.setVisibility(View.GONE);
			accountText.setVisibility(View.GONE);

			if (userinfo.getLoginType() == 2)
				nicknameView.setText(userinfo.getQqName());
			else {
				nicknameView.setText(userinfo.getNickname());
			}

			ImageLoader.getInstance().displayImage(userinfo.getFace(),
					faceView, faceOptions);
		}

		String localVersion = Tools.getVersionName(this);

		versionText.setText(localVersion);
	}

	private TextView versionText;

	public void onClick(View v) {

		if (v == accountLayout) {
			userAuth.verifyLogin(progressLayout, new UserAuth.VerifyCallback() {

				@Override
				public void verify(int loginType) {
					if (loginType == 0
							|| loginType == 2
							|| (loginType == 1 && Global
									.get().isImproveProfile())) {
						Intent intent = new Intent();
						intent.setClass(More.this, Settings.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(More.this, LoginDialog.class);
						startActivity(intent);
					}
				}
			});

		} else if (v == profileLayout) {

			Intent intent = new Intent(getApplicationContext(), GameProfile.class);
			intent.putExtra("discuzId", discuzId);
			startActivity(intent);

		} else if (v == changeLayout) {

			Intent intent = new Intent(getApplicationContext(), GameSift.class);
			intent.putExtra("discuzId", discuzId);
			startActivityForResult(intent, 11);

		} else if (v == versionLayout) {
			checkVersionInfo();

		} else if (v == smsButton) {
			if (PrefsHelper.getInt("user.type", 1) == 1) {
				Intent intent = new Intent();
				intent.setClass(this, LoginDialog.class);
				startActivity(intent);
			} else {
				if (Global.get().getUserinfo() == null) {
					progressLayout.setVisibility(View.VISIBLE);
				} else {
					smsNotification.setVisibility(View.GONE);
					PrefsHelper.putInt("unread_count_notify", 0);
					startActivity(new Intent(this, NotifyActivity.class));
				}
			}

		}
	}

	public void checkVersionInfo() {
		if (!Tools.isNetworkAvailable(this)) {
			ToastUtil.show(this, "网络不给力额..");
		} else {
			final String version = Tools.getVersionName(getApplicationContext());

			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.setCookieStore(Global.get().getCookie());
			RequestParams params = new RequestParams();
			params.put("channel", "jianhaoyly");
			params.put("appver", Tools.getVersionName(this));
			asyncHttpClient.get("http://u.appserver.example:5172/preload/vcv2",
					params, pending = new JsonHttpResponseHandler() {

						@Override
						public void onStart() {
							progressLayout.setVisibility(View.VISIBLE);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject jsonData) {
							try {
								int code = jsonData.getInt("ret");
								if (code == 0) {

									JSONObject json = jsonData
											.getJSONObject("result")
											.getJSONObject("version");

									String tempVersion = json
											.getString("version");
									String tempDesc = json
											.getString("wsnew");

									PrefsHelper.putString("version",
											tempVersion);
									final UpdateChecker updateChecker = new UpdateChecker(
											More.this);

									updateChecker.downloadUrl = json.getString("url");
									String[] names = updateChecker.downloadUrl.split("/");
									updateChecker.fileName = names[names.length - 1];
									updateChecker.updateMessage = tempDesc;
									if (UpdateChecker.isNewerVersion(version,
											tempVersion)) {
										More.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												updateChecker
														.showUpdateDialog();
											}
										});
									}
								} else if (code == 2) {
									offlineView.show();
								}
							} catch (JSONException e) {
							}
						}

						public void onFinish() {
							progressLayout.setVisibility(View.GONE);
						}
					});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (offlineView.getVisibility() == View.VISIBLE) {
				return offlineView.onKeyDown(keyCode, event);
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(unreadReceiver);
	}

	private class UpdateUnreadCount extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					"refresh_dyncmic_unread_action")) {
				if (PrefsHelper.getInt("unread_count_notify", 0) > 0) {
					smsNotification.setVisibility(View.VISIBLE);
				} else {
					smsNotification.setVisibility(View.GONE);
				}
			}
		}
	}

}
