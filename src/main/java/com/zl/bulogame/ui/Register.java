/*
 * An account registration screen. It checks the e-mail and password fields locally, then posts the
 * username and an MD5 hash of the password to the server's bind endpoint. On server code 0 it
 * updates the stored user row and the in-memory user to login type 0 and closes. Any other code
 * shows the server message, and network errors show a toast.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.data.UserDao;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.Md5Util;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends BaseActivity implements View.OnClickListener {
	private Button registerButton;
	private EditText usernameInput;
	private EditText confirmPasswordInput;
	private EditText passwordInput;
	private TitleBar titleBar;
	LinearLayout progressLayout;
	/** Kept while its answer waits: async-http 1.4.4 holds a response handler only weakly. */
	private JsonHttpResponseHandler pending;
	
	/**
	 * Toast texts for the lower and upper password length checks in `onClick`.
	 */
	private String shortPasswordMessage = "密码太短了!";
	private String longPasswordMessage = "密码太长了!";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		
		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("帐号注册");
		titleBar.getLeftButton().setVisibility(View.VISIBLE);
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		((TextView) progressLayout.findViewById(R.id.show_tv)).setText("注册中...");
		// Returning true consumes every touch, so the visible progress overlay blocks taps on the
		// form underneath while a request runs.
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		registerButton = (Button) findViewById(R.id.btn_register);
		registerButton.setOnClickListener(this);
		
		usernameInput = (EditText) findViewById(R.id.input_username);
		passwordInput = (EditText) findViewById(R.id.password);
		confirmPasswordInput = (EditText) findViewById(R.id.input_confirm_password);
		
		usernameInput.requestFocus();
	}
	
	@Override
	public void onClick(View v) {
		if (v == registerButton) {
			String username = usernameInput.getText().toString();
			String password = passwordInput.getText().toString();
			String confirmPassword = confirmPasswordInput.getText().toString();

			// Checks run in order and only the first failure is shown; passwords of 6 to 32
			// characters pass. For example, an invalid e-mail with a 3-character password reports
			// only the e-mail problem.
			if (!Tools.isValidEmail(username)) {
				Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_LONG).show();
			}else if (password.length() < 6) {
				Toast.makeText(this, shortPasswordMessage, Toast.LENGTH_LONG).show();
			} else if (password.length() > 32) {
				Toast.makeText(this, longPasswordMessage, Toast.LENGTH_LONG).show();
			} else if (!confirmPassword.equals(password)) {
				Toast.makeText(this, "两次输入的密码不一样!", Toast.LENGTH_LONG).show();
			} else {
				register(username, password);
			}
		}else if (v == titleBar.getLeftButton()) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideInputMethod();
	}
	
	void hideInputMethod() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard using the window token of the confirm-password field.
		inputMethodManager.hideSoftInputFromWindow(confirmPasswordInput.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	
	/**
	 * `username` is final because the success callback writes it to the database and the user
	 * object.
	 */
	private void register(final String username, String password){
		
		// Without a network connection no request is built, and only a toast is shown.
		if(!Tools.isNetworkAvailable(this)){
			ToastUtil.showToast(Register.this, "网络不给力额..");
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("appver", Tools.getVersionName(this));
		params.put("username", username);
		// Only the MD5 hash of the password is sent.
		params.put("password", Md5Util.md5(password));
		// The integer preference (default 28) is sent as a decimal string.
		params.put("discuz_id", PrefsHelper.getInt("key_discuz_id", 28)+"");
		params.put("bundleID", "jianhaoyly");
		params.put("jutt", "1");
		
		AsyncHttpClient httpClient = new AsyncHttpClient();
		// Uses the app-wide cookie store, so the current session's cookies go with the bind
		// request.
		httpClient.setCookieStore(Global.get().getCookie());
		String url = "http://u.appserver.example:5172/user/member/bindid";
		httpClient.post(url, params, pending = new InlineJsonHandler(){
			
			@Override
			public void onStart() {
				progressLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
				progressLayout.setVisibility(View.GONE);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				try {
					int ret = jsonObject.getInt("ret");
					String msg = jsonObject.getString("msg");
					
					// The database row and the in-memory `Userinfo` are both updated, and
					// "user.type" is set to 0, so the three stay in step before the screen closes.
					if(ret == 0){
						//绑定成功
						Userinfo userinfo = Global.get().getUserinfo();
						
						UserDao insertDatabase = new UserDao(getApplicationContext());
						insertDatabase.updateUserColumn(userinfo.getId(), "username", username);
						insertDatabase.updateUserColumn(userinfo.getId(), "loginType", Integer.valueOf(0));
						
						userinfo.setLoginType(0);
						userinfo.setUsername(username);
						PrefsHelper.putInt("user.type", 0);
						
						finish();
					}else{
						Toast.makeText(Register.this, msg, Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					Toast.makeText(Register.this, "内部错误", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				ToastUtil.showToast(Register.this, "网络不给力额..");
			}

		});
		
		
	}
	
	
}
