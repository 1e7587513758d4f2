/*
 * Shows the two sign-in methods, email and QQ, marks which one is active, and lets the user start
 * or leave each. onResume rebuilds the row labels from the global user info, and a row click
 * either logs out or starts a login. For QQ, the tencent object is created on first use and
 * getSimpleUserInfo fetches the profile on a pool thread. The profile is saved to default shared
 * preferences and handed to UserAuth.qqLogin, and LoginListener then either broadcasts
 * application_exit and opens MainTab or shows a failure toast. The progressLayout overlay is shown
 * before network work and hidden through hideProgress from background threads.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.tauth.c;
import com.tencent.tauth.d;
import com.tencent.tauth.f;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.auth.UserAuth;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager extends BaseActivity implements View.OnClickListener {
	
	private TitleBar titleBar;
	private RelativeLayout qqLayout;
	private RelativeLayout localLayout;
	
	private TextView localLoginText;
	private TextView qqLoginText;
	private TextView qqBoundState;
	private TextView localBoundState;

	/**
	 * Null until the first QQ row tap, then reused; onActivityResult forwards results to it only
	 * once it exists.
	 */
	d tencent;
	UserAuth loginService;
	LinearLayout progressLayout;
	/**
	 * When true, a fetched QQ profile is still saved to preferences but not passed to qqLogin.
	 */
	boolean loggingIn;
	/** The user-info request runs on a pool thread; the overlay is hidden on the UI thread. */
	private final Runnable hideProgress = new Runnable() {
		public void run() {
			progressLayout.setVisibility(View.GONE);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since a window feature cannot be requested once content
		// is set.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.activity_account_manager);
		loginService = new UserAuth(getApplicationContext());
		
		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("登录方式");
		titleBar.getLeftButton().setText("返回");
		titleBar.getLeftButton().setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the button's space in the bar layout.
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		
		qqLayout = (RelativeLayout) findViewById(R.id.qq_rl);
		localLayout = (RelativeLayout) findViewById(R.id.local_rl);
		qqLayout.setOnClickListener(this);
		localLayout.setOnClickListener(this);
		
		localLoginText = (TextView) findViewById(R.id.txt_local);
		qqLoginText = (TextView) findViewById(R.id.txt_qq);
		
		qqBoundState = (TextView) findViewById(R.id.qq_bound_state);
		localBoundState = (TextView) findViewById(R.id.local_bound_state);
		
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		// 拦截进度遮罩下方的触摸事件
		progressLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	private void initUI() {
		Userinfo accout = Global.get().getUserinfo();
		if (accout == null || accout.getLoginType() == 1) {// 本地没有帐号信息
			localLoginText.setText("邮箱登录");
			localBoundState.setText("未启用");
			qqLoginText.setText("QQ登录");
			qqBoundState.setText("未启用");
		} else if (accout.getLoginType() == 0) {// 邮箱登陆
			localLoginText.setText("退出邮箱帐号");
			localBoundState.setText(accout.getUsername());
			qqLoginText.setText("QQ登录");
			qqBoundState.setText("未启用");
		} else {// QQ帐号登录
			qqLoginText.setText("退出QQ帐号");
			qqBoundState.setText(accout.getQqName());
			localLoginText.setText("邮箱登录");
			localBoundState.setText("未启用");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Running on every resume picks up a login made in the Login screen or a logout from this
		// one.
		initUI();
		
		Tools.submitBehaviourLog(getApplicationContext(), "Settings", "open", System.currentTimeMillis());
	}

	@Override
	public void onClick(View v) {
		// A row logs out only when the current account is of that row's type (2 for QQ, 0 for
		// email). Otherwise it starts that row's login, even while the other method is signed in.
		if (v == qqLayout) {
			Userinfo account = Global.get().getUserinfo();
			if (account != null && account.getLoginType() == 2) {// 退出帐号
				requestLogout();
			} else {
				toQQLogin();// 进入qq登录页
			}
		} else if (v == localLayout) {
			Userinfo account = Global.get().getUserinfo();
			if (account != null && account.getLoginType() == 0) {// 退出帐号
				requestLogout();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, Login.class);
				startActivity(intent);
			}
		} else if (titleBar.getLeftButton() == v) {
			finish();
		}
	}

	/**
	 * The logout GET carries the global cookie store and app version. Its handler ignores the
	 * reply, and reLogin runs straight away without waiting for it.
	 */
	void requestLogout() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(Global.get().getCookie());
		RequestParams params = new RequestParams();
		params.put("appver", Tools.getVersionName(this));
		client.get("http://u.example:5172/user/member/loginout", params, new AsyncHttpResponseHandler());
		Global.get().reLogin(this);
	}

	/**
	 * QQ登录
	 */
	public void toQQLogin() {
		if (tencent == null) {
			tencent = d.a("YOUR_QQ_APP_ID", getApplicationContext());
		}
		tencent.a(getApplicationContext());
		// When tencent.a() is false, the call goes through a listener whose onComplete override
		// fetches the profile. Otherwise the profile is fetched at once.
		if (!tencent.a()) {
			tencent.a(this, "get_simple_userinfo", new BaseUiListener() {

				@Override
				public void onComplete(JSONObject values) {
					getSimpleUserInfo(false);
				}

			});
		} else {
			getSimpleUserInfo(false);
		}
	}

	/**
	 * fromGlobal only changes the ret 100030 case: true retries through tencent.b on the UI
	 * thread, false just hides the overlay. toQQLogin always passes false.
	 */
	void getSimpleUserInfo(final boolean fromGlobal) {
		if (progressLayout.getVisibility() == View.GONE) {
			progressLayout.setVisibility(View.VISIBLE);
		}

		ThreadPools.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A blocking network call, which is why the whole body runs on a pool thread.
					// A null reply only hides the overlay.
					JSONObject response = tencent.a("user/get_simple_userinfo", null, "GET");
					if (response == null) {
						runOnUiThread(hideProgress);
					} else {
						int code = response.getInt("ret");
						if (code == 0) {
							String nickName = response.getString("nickname");
							String gender = response.getString("gender");
							String avatar = response.getString("figureurl_qq_2");
							// Falls back to figureurl_qq_1 when figureurl_qq_2 is empty. A missing
							// key throws JSONException, which the catch below turns into hiding
							// the overlay.
							if (TextUtils.isEmpty(avatar)) {
								avatar = response.getString("figureurl_qq_1");
							}
							String accessToken = tencent.b();
							String openId = tencent.c();
							// Save information to sharedpreferences
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AccountManager.this);
							SharedPreferences.Editor accountEditor = prefs.edit();
							accountEditor.putString("tencent_nickname", nickName);
							accountEditor.putString("tencent_gender", gender);
							accountEditor.putString("tencent_uid", openId);
							accountEditor.putString("tencent_accessToken", accessToken);
							// commit writes synchronously, which is acceptable here because this
							// runs off the UI thread.
							accountEditor.commit();
							if (!loggingIn) {
								// The overlay stays up after this call. LoginListener hides it on
								// failure, or the screen finishes on success.
								loginService.qqLogin(accessToken, openId, nickName, gender, avatar, new LoginListener());
							}
						} else if (code == 100030) {
							if (fromGlobal) {
								runOnUiThread(new Runnable() {
									public void run() {
										tencent.b(AccountManager.this, "get_simple_userinfo", new BaseUiListener());
									}
								});
							} else {
								runOnUiThread(hideProgress);
							}
						} else {
							if (progressLayout.getVisibility() == View.VISIBLE) {
								runOnUiThread(hideProgress);
							}
						}
					}
				} catch (Exception e) {
					// Any failure, including a missing JSON field, ends with the overlay hidden so
					// the screen accepts touches again.
					if (progressLayout.getVisibility() == View.VISIBLE) {
						runOnUiThread(hideProgress);
					}
				}
			}
		});
	}

	/**
	 * 获取Openid之后的请求接口
	 */
	class BaseUiListener implements c {

		BaseUiListener() {
		}

		@Override
		public void onComplete(JSONObject values) {
			try {
				int ret = values.getInt("ret");
				if (ret == 0) {
					PrefsHelper.putBoolean("key.qq.bound.state", true);
					qqBoundState.setText("已绑定");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(f e) {
			ToastUtil.show(AccountManager.this, "QQ登录失败");
		}

		@Override
		public void onCancel() {
		}
	}

	/**
	 * onStart and the failure branch touch the overlay through runOnUiThread, because UserAuth may
	 * call back off the UI thread.
	 */
	class LoginListener implements UserAuth.RequestCallback {

		@Override
		public void onStart() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressLayout.setVisibility(View.VISIBLE);
				}
			}) ;
		}

		@Override
		public void onComplete(final int resultCode) {
			if (resultCode == 0) {
				// This screen extends BaseActivity, so it finishes on this broadcast along with
				// every other registered BaseActivity. MainTab is then started as the new screen.
				Intent intent = new Intent("application_exit");
				sendBroadcast(intent);
				startActivity(new Intent(AccountManager.this, MainTab.class));
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String tips = "登录失败";
						ToastUtil.show(AccountManager.this, tips);
						progressLayout.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded only after a QQ login has created tencent; otherwise they are
		// dropped.
		if (tencent != null) {
			tencent.a(requestCode, resultCode, data);
		}
	}



}
