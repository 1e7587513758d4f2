/*
 * Login screen offering email/password login through UserAuth and QQ login through the Tencent
 * object d. Both paths report to LoginListener. Success broadcasts "application_exit" and opens
 * MainTab; failure shows a toast and hides the progress overlay. The QQ path first fetches the
 * profile in getSimpleUserInfo on a pool thread and stores it in default SharedPreferences. It
 * then hands token, id, nickname, gender and avatar URL to UserAuth.qqLogin. A receiver registered
 * in onCreate and removed in onDestroy finishes the screen on "close_activity_action".
 */
package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.c;
import com.tencent.tauth.d;
import com.tencent.tauth.f;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.auth.UserAuth;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Userinfo;

import org.json.JSONObject;

public class Login extends BaseActivity implements View.OnClickListener {

	private TitleBar titleBar;
	private EditText usernameInput;
	private EditText passwordInput;
	private Button loginButton;
	private Button qqLoginButton;
	private TextView forgotPasswordView;
	private TextView registerView;
	private static String loginTag = "Login2";
	private RelativeLayout topLogoLayout;
	public static String qqAppId = "YOUR_QQ_APP_ID";
	private CloseActivity closeReceiver;
	LinearLayout progressLayout;
	d tencent;
	UserAuth loginService;
	/**
	 * Checked before qqLogin. While it is false, every successful profile fetch starts a QQ login.
	 */
	boolean loginStarted = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.activity_login);
		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("登录");
		titleBar.getLeftButton().setVisibility(View.VISIBLE);
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		// The overlay consumes every touch, so the form underneath cannot be used while it is
		// visible.
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		TextView showView = (TextView) progressLayout.findViewById(R.id.show_tv);
		showView.setText("登录中...");
		usernameInput = (EditText) findViewById(R.id.input_username);
		passwordInput = (EditText) findViewById(R.id.input_password);
		loginButton = (Button) findViewById(R.id.btn_login);
		qqLoginButton = (Button) findViewById(R.id.btn_login_qq);
		forgotPasswordView = (TextView) findViewById(R.id.btn_forgot_pwd);
		registerView = (TextView) findViewById(R.id.btn_register);
		topLogoLayout = (RelativeLayout) findViewById(R.id.layout_top_logo);
		loginButton.setOnClickListener(this);
		qqLoginButton.setOnClickListener(this);
		forgotPasswordView.setOnClickListener(this);
		registerView.setOnClickListener(this);
		Userinfo userInfo = Global.get().getUserinfo();
		// The register link appears only when a stored user has login type 1.
		if (userInfo != null && userInfo.getLoginType() == 1) {
			registerView.setVisibility(View.VISIBLE);
			registerView.setOnClickListener(this);
		} else {
			registerView.setVisibility(View.INVISIBLE);
		}
		// The top logo shows when there is no stored user, or when a type-1 user has an empty
		// nickname; otherwise it is hidden.
		if (userInfo == null
				|| (userInfo.getLoginType() == 1 && TextUtils
						.isEmpty(userInfo.getNickname()))) {
			topLogoLayout.setVisibility(View.VISIBLE);
		} else {
			topLogoLayout.setVisibility(View.GONE);
		}
		usernameInput.setSelection(usernameInput.getText().toString().length());
		passwordInput.setSelection(passwordInput.getText().toString().length());
		// Credentials saved under login.username and login.password prefill the form; both default
		// to empty.
		String savedUsername = PrefsHelper.getString("login.username", "");
		String savedPassword = PrefsHelper.getString("login.password", "");
		usernameInput.setText(savedUsername);
		passwordInput.setText(savedPassword);
		loginService = new UserAuth(getApplicationContext());
		// 注册接收退出消息广播
		IntentFilter filter = new IntentFilter(
				"close_activity_action");
		closeReceiver = new CloseActivity();
		// Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(closeReceiver, filter);
	}

	public void onClick(View v) {
		if (v == loginButton) {
			// 普通方式登录
			String username = usernameInput.getText().toString();
			String password = passwordInput.getText().toString();
			// Email format is checked first, then a non-empty password. Only when both pass is a
			// request sent, and LoginListener.onStart then shows the overlay.
			if (!Tools.isValidEmail(username)) {
				Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(password)) {
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
			} else {
				loginService.login(username, password, new LoginListener());
			}
		} else if (v == qqLoginButton) {
			toQQLogin();
		} else if (v == forgotPasswordView) {
			Intent intent2 = new Intent(this, ForgotPassword.class);
			startActivity(intent2);
		} else if (v == registerView) {
			startActivity(new Intent(this, Register.class));
		} else if (v == titleBar.getLeftButton()) {
			finish();
		}
	}

	/**
	 * The Tencent object is created once and kept. If tencent.a() is false, tencent.a(this, ...)
	 * is called with a listener whose success fetches the profile; otherwise the profile is
	 * fetched at once. Both paths pass relogin true.
	 */
	public void toQQLogin() {
		if (tencent == null) {
			tencent = d.a("YOUR_QQ_APP_ID", getApplicationContext());
		}
		if (!tencent.a()) {
			BaseUiListener listener = new BaseUiListener() {
				public void onComplete(JSONObject values) {
					getSimpleUserInfo(true);
				}
			};
			tencent.a(this, "get_simple_userinfo", listener);
		} else {
			getSimpleUserInfo(true);
		}
	}

	/**
	 * Shows the overlay on the calling thread, then does the request on the pool; worker UI
	 * changes go through runOnUiThread. A ret of 0 proceeds to login. A ret of 100030 with relogin
	 * true calls tencent.b and retries once with relogin false, so a second 100030 only hides the
	 * overlay, as do a null response and any other ret.
	 */
	void getSimpleUserInfo(final boolean relogin) {
		if (progressLayout.getVisibility() == View.GONE) {
			progressLayout.setVisibility(View.VISIBLE);
		}
		ThreadPools.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsonObject = tencent.a(
							"user/get_simple_userinfo", null, "GET");
					if (jsonObject == null) {
						hideProgress();
						return;
					}
					int rt = jsonObject.getInt("ret");
					if (rt == 0) {
						String nickname = jsonObject.getString("nickname");
						String gender = jsonObject.getString("gender");
						String figureUrl = jsonObject
								.getString("figureurl_qq_2");
						// figureurl_qq_2 is used unless it is empty, in which case figureurl_qq_1
						// is used.
						if (TextUtils.isEmpty(figureUrl)) {
							figureUrl = jsonObject.getString("figureurl_qq_1");
						}
						String accessToken = tencent.b();
						String uniqueid = tencent.c();
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(Login.this);
						SharedPreferences.Editor shareEditor = prefs.edit();
						shareEditor.putString("tencent_nickname", nickname);
						shareEditor.putString("tencent_gender", gender);
						shareEditor.putString("tencent_uid", uniqueid);
						shareEditor.putString("tencent_accessToken", accessToken);
						// commit blocks until written; this runs on the pool thread, not the UI
						// thread.
						shareEditor.commit();
						if(!loginStarted){
							loginService.qqLogin(accessToken, uniqueid, nickname,
									gender, figureUrl, new LoginListener());
						}
					} else if (rt == 100030) {
						if (relogin) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									tencent.b(Login.this, "get_simple_userinfo",
											new BaseUiListener() {
												public void onComplete(JSONObject values) {
													getSimpleUserInfo(false);
												}

												public void onCancel() {
													progressLayout.setVisibility(View.GONE);
												}
											});
								}
							});
						} else {
							hideProgress();
						}
					} else {
						hideProgress();
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(Login.this, "QQ登录失败");
							progressLayout.setVisibility(View.GONE);
						}
					});
				}
			}
		});
	}

	private void hideProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Results are forwarded only after toQQLogin has created the Tencent object.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (tencent != null) {
			tencent.a(requestCode, resultCode, data);
		}
	}

	class LoginListener implements UserAuth.RequestCallback {

		/**
		 * Posted through runOnUiThread, so UserAuth may call it from any thread.
		 */
		public void onStart() {
			Login.this.runOnUiThread(new Runnable() {
				public void run() {
					progressLayout.setVisibility(View.VISIBLE);
				}
			});
		}

		public void onComplete(int errCode) {
			// On success, the broadcast lets other screens close before MainTab starts, and the
			// overlay is left unchanged.
			if (errCode == 0) {
				// 使自己和其他页面关闭
				Intent intent = new Intent("application_exit");
				Login.this.sendBroadcast(intent);
				Intent intent2 = new Intent(Login.this, MainTab.class);
				Login.this.startActivity(intent2);
			} else {
				Login.this.runOnUiThread(new Runnable() {
					public void run() {
						ToastUtil.show(Login.this, "登录失败");
						progressLayout.setVisibility(View.GONE);
					}
				});
			}
		}

	}
	
	/**
	 * onComplete and onCancel do nothing unless overridden; onError shows a toast and hides a
	 * visible overlay.
	 */
	class BaseUiListener implements c {

		public void onComplete(JSONObject values) {
		}

		public void onError(f e) {
			ToastUtil.show(Login.this, "QQ登录失败");
			if (progressLayout.getVisibility() == View.VISIBLE) {
				progressLayout.setVisibility(View.GONE);
			}
		}

		public void onCancel() {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(closeReceiver);
		closeReceiver = null;
	}

	/**
	 * Back only finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	public class CloseActivity extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			// Only the "close_activity_action" action finishes the screen.
			if (intent.getAction().equals("close_activity_action")) {
				Login.this.finish();
			}
		}
	}

}
