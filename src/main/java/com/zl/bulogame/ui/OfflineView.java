package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zl.bulogame.jianhaoyly.R;

/**
 * 登录失效提示: shown when the server answers ret 2 (the session is no longer valid). Its OK
 * button (btn_ok) signs the user out and opens the login screen; its cancel button (btn_cancel)
 * closes the prompt.
 * <p>
 * Placed in a screen's layout (alert_offline_dialog) it starts hidden and show() brings it up;
 * while it is up the back key is taken by it. Screens that put it in a Dialog instead set their
 * own button listeners through getOk()/getCancel(); reset() makes a copy inflated from the hidden
 * layout visible again for that use.
 */
public class OfflineView extends RelativeLayout implements View.OnClickListener {

	private View okButton;
	private View cancelButton;

	public OfflineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		okButton = findViewById(R.id.btn_ok);
		cancelButton = findViewById(R.id.btn_cancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// Touches on the prompt must not reach the screen below it.
		setClickable(true);
	}

	public View getOk() {
		return okButton;
	}

	public View getCancel() {
		return cancelButton;
	}

	public void show() {
		setVisibility(View.VISIBLE);
		bringToFront();
	}

	/**
	 * Makes the prompt visible again, as it is shown inside a dialog.
	 */
	public void reset() {
		setVisibility(View.VISIBLE);
	}

	/**
	 * Signs the user out and opens the login screen, from the activity that hosts this view.
	 */
	public void reLogin() {
		Activity activity = findActivity(getContext());
		if (activity != null) {
			Global.get().reLogin(activity);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			reLogin();
		}
		setVisibility(View.GONE);
	}

	/**
	 * The prompt is modal: the back key is consumed while it is shown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && getVisibility() == View.VISIBLE) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A view inside a Dialog gets the dialog's themed wrapper as its context, so the wrappers are
	 * unwound until the activity is found.
	 */
	private static Activity findActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
