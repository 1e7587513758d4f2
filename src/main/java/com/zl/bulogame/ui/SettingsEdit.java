/*
 * Lets the user edit nickname, signature and age and saves them to the server. onCreate fills the
 * inputs from the cached Userinfo. The save button calls modifyBaseinfo, which checks the network
 * and the age, then posts the fields with Global's cookies. On ret 0 it writes the values into the
 * Userinfo object and the local user table, calls Global.getUserinfo(true) and closes. On ret 2 it
 * shows the offline dialog, and on any other ret it restores the old values and shows the server's
 * message.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.data.UserDao;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsEdit extends BaseActivity implements OnClickListener {

	private String tag = "SettingsEdit";
	EditText nicknameInput;// 帐户名输入框
	EditText signInput;// 签名输入框
	EditText ageInput;// 年龄输入框

	private int identity = -1;// -1表示未设置，不提交
	
	Userinfo userinfo;
	OfflineView offlineView;// 掉线框
	LinearLayout progressLayout;// 进度条
	/** Kept while its answer waits: async-http 1.4.4 holds a response handler only weakly. */
	private JsonHttpResponseHandler pending;

	private TitleBar titleBar;
	private Button leftButton ;
	private Button rightButton ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_edit);

        offlineView = (OfflineView) findViewById(R.id.alert_offline_dialog);

        titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("修改资料");
		titleBar.getLeftButton().setText("返回");
		titleBar.getRightButton().setText("保存");
		leftButton = titleBar.getLeftButton();
		rightButton = titleBar.getRightButton();
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		
		
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		((TextView) progressLayout.findViewById(R.id.show_tv)).setText("正在提交...");
		// Returning true consumes every touch on the overlay, so the views under the progress
		// layout cannot be tapped while a save is running.
		progressLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		nicknameInput = (EditText) findViewById(R.id.input_nickname);
		signInput = (EditText) findViewById(R.id.input_sign);
		ageInput = (EditText) findViewById(R.id.input_age);
		// Selects the whole age on focus so that typing replaces it.
		ageInput.setSelectAllOnFocus(true);
		
		userinfo = Global.get().getUserinfo();
		// Without a cached user the inputs stay empty, and the later null checks skip the object
		// and database updates.
		if (userinfo != null) {
			nicknameInput.setText(userinfo.getNickname());
			signInput.setText(userinfo.getSignature());
			ageInput.setText(ageText());
			
		}

	}

	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			finish();
		} else if (v == rightButton) {
			modifyBaseinfo();
		}

	}

	private void modifyBaseinfo() {
		// Without a network nothing is sent; only a toast is shown.
		if (!Tools.isNetworkAvailable((Context) this)) {
			ToastUtil.show(this, "网络不给力额..");
		} else {
			final String nickname = nicknameInput.getText().toString();
			final String signature = signInput.getText().toString();
			final String age = ageInput.getText().toString();

			// An empty age passes and is sent as an empty string, while anything Tools.toInt maps
			// to 0 (its fallback value here) is refused, for example "0".
			if (!TextUtils.isEmpty(age) ) {
                int new_age = Tools.toInt(age,0);
                if(new_age==0){
                    ToastUtil.show(this, "年龄必须大于0");
                    return;
                }

            }

			RequestParams params = new RequestParams();
			params.put("nickname", nickname);
			params.put("signature", signature);
			params.put("age", age);
			
			if (identity != -1) {
			    params.put("identity", new StringBuilder().append(identity).toString());
            }
			

			// Each save creates a new client and gives it Global's cookie store, so the request
			// carries those cookies.
			AsyncHttpClient client = new AsyncHttpClient();
			client.setCookieStore(Global.get().getCookie());

			client.post("http://u.app-backend.example:5172/user/profile/edit_v2", params, pending = new InlineJsonHandler() {
				@Override
				public void onStart() {
					progressLayout.setVisibility(View.VISIBLE);
				};

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {

						// A missing ret or msg throws JSONException, which only shows a generic
						// toast and leaves the inputs as typed.
						int ret = response.getInt("ret");
						String msg = response.getString("msg");

						if (ret == 0) {
                            //接口成功请求
		                    //更新用户资料
							if (userinfo != null) {
		                    userinfo.setNickname(nickname);
		                    userinfo.setSignature(signature);
					        userinfo.setAge(Tools.toInt(age,0));
							}
							// 同时 禁用nickname编辑框
							nicknameInput.setFocusable(false);

				            // 修改完资料后本地数据库更新
							if (userinfo != null) {
							UserDao userDao = new UserDao(getApplication());
                            // Each column is written separately, and age is passed as the raw
                            // input string, for example "" for an empty field.
                            userDao.updateUserColumn(userinfo.getId(), "nickname", nickname);
				            userDao.updateUserColumn(userinfo.getId(), "signature", signature);
                            userDao.updateUserColumn(userinfo.getId(), "age", age);
							}
                            
                            Global.get().getUserinfo(true);
                            
							// 修改完关闭页面
							finish();
						} else if (ret == 2) {
							offlineView.show();
						} else {
							nicknameInput.setText(userinfo.getNickname());
							signInput.setText(userinfo.getSignature());
							ageInput.setText(ageText());
							Toast.makeText(SettingsEdit.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(SettingsEdit.this, "出了点小问题，我们会尽快解决。", Toast.LENGTH_SHORT).show();
					}

				}

				@Override
				public void onFailure(Throwable error, String content) {
					// On a network failure the inputs return to the saved values if a user is
					// cached.
					if (userinfo != null) {
						nicknameInput.setText(userinfo.getNickname());
						signInput.setText(userinfo.getSignature());
						ageInput.setText(ageText());
					}
					Toast.makeText(SettingsEdit.this, "网络不给力额..", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinish() {
					// Hides the overlay after either success or failure, so the screen accepts
					// touches again.
					progressLayout.setVisibility(View.GONE);
				}

			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The same back-key rule as the account screen applies here: a visible offline dialog
			// gets the key first.
			if (offlineView.getVisibility() == View.VISIBLE) {
				return offlineView.onKeyDown(keyCode, event);
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/** No age (0) shows empty, which saves as none; the save refuses 0. */
	private String ageText() {
		// For example, an age of 30 shows "30", and 0 or a negative age shows an empty field.
		return userinfo.getAge() > 0 ? userinfo.getAge() + "" : "";
	}

}
