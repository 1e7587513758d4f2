/*
 * Lets the user request a password-reset email for an account email address. onCreate wires the
 * title bar and submit button, and opens the soft keyboard on the input after a short delay. A tap
 * on submit passes through onClick, which checks the email format, then through commit, which
 * checks the network and posts the address. The response handler owns the progress overlay and
 * either closes the screen on success or shows the server's message.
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
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

public class ForgotPassword extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Title bar whose left button closes the screen and whose right button is hidden.
	 */
	private TitleBar titleBar;
	/**
	 * Email input; its text is sent as the "username" form field.
	 */
	EditText usernameInput;
	private Button forgotButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.forgot_pwd);

		// Progress overlay, shown only while a request is in flight.
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		TextView tv = (TextView) progressLayout.findViewById(R.id.show_tv);
		tv.setText("正在提交...");
		// Swallow touches so the views below cannot be used while submitting
		progressLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});

		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("找回密码");
		titleBar.getLeftButton().setText("返回");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);

		usernameInput = (EditText) findViewById(R.id.input_username);
		forgotButton = (Button) findViewById(R.id.btn_forgot);
		forgotButton.setOnClickListener(this);
		usernameInput.requestFocus();

		// One-shot timer: it fires once after 300 ms, forces the keyboard open for the input, then
		// cancels itself so its thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(usernameInput,
						InputMethodManager.SHOW_FORCED);
				inputManager.toggleSoftInput(
						InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
				timer.cancel();
			}
		}, 300);
	}
	LinearLayout progressLayout;
	/** Kept while its answer waits: async-http 1.4.4 holds a response handler only weakly. */
	private JsonHttpResponseHandler pending;

	@Override
	public void onClick(View v) {
		// An invalid email only shows a toast, so no request is made.
		if (v == forgotButton) {
			String emailStr = usernameInput.getText().toString();
			if (!Tools.isValidEmail(emailStr)) {
				Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_LONG).show();
			} else {
				commit(emailStr);
			}
		} else if (v == titleBar.getLeftButton()) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideInputMethod();
	}

	void hideInputMethod() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void commit(String emailStr) {
		// Without a network only a toast appears, and the overlay is never shown.
		if (!Tools.isNetworkAvailable(this)) {
			ToastUtil.showToast(this, "网络不给力额..");
		} else {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			String url = "http://u.playhub.example:5172/user/member/forgotpass";
			params.put("username", emailStr);
			// Each submit creates a new handler and replaces the one held in pending.
			client.post(url, params, pending = new InlineJsonHandler() {

				@Override
				public void onStart() {
					// async-http calls onStart before sending and onFinish after the outcome, so
					// the overlay covers exactly the request.
					progressLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						// msg is read before ret is checked, so a reply missing either key lands
						// in the catch, even when ret is 0.
						int ret = (int) response.getInt("ret");
						String msg = response.getString("msg");
						if (ret == 0) {
							ToastUtil.showToast(ForgotPassword.this,
									"找回密码邮件已经发出,赶快去查看邮箱吧!");
							// On ret 0 the screen closes after the toast.
							finish();
						} else {
							ToastUtil.showToast(ForgotPassword.this, msg);
						}
					} catch (JSONException e) {
						Toast.makeText(ForgotPassword.this, "受了内伤，让时间会给我治疗吧", Toast.LENGTH_SHORT).show();
					}
				}

				public void onFailure(java.lang.Throwable e,
						java.lang.String responseBody) {

					ToastUtil.showToast(ForgotPassword.this, "网络不给力额..");
				}

				public void onFinish() {
					progressLayout.setVisibility(View.GONE);
				}

			});

		}
	}

}
