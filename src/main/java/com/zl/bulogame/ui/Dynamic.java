package com.zl.bulogame.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.zl.bulogame.jianhaoyly.R;

/**
 * 圈子: the third tab of MainTab, hosting the friends' feed (DT_Friend).
 */
public class Dynamic extends FragmentActivity implements OnClickListener {

	/** Shown by DT_Friend when the server reports the login as expired. */
	Dialog offlineDialog;
	private OfflineView offlineView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dynamic);

		offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.dialog_alert_offline, null);
		offlineView.getOk().setOnClickListener(this);
		offlineView.getCancel().setOnClickListener(this);
		offlineDialog = new Dialog(this, R.style.theme_dialog);
		offlineDialog.setContentView(offlineView);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.layout_dynamic_content, new DT_Friend()).commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back belongs to the tabs, which ask before closing, as More leaves it to them
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 登陆失效对话框按钮
		case R.id.btn_ok:
			offlineView.reLogin();
		case R.id.btn_cancel:
			offlineDialog.dismiss();
			break;
		}
	}
}
