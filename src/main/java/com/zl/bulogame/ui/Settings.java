/*
 * Shows the account screen: the current login type and name, plus rows that open the profile
 * editor, photo wall, own topics, collections, profile and account binding. onCreate finds the
 * views and routes the back button and the six rows to onClick. Each time the screen comes back to
 * the front, onResume refreshes the login display through initView and submits a behaviour log
 * entry.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.Tools;

/**
 * <p>
 * 设置
 * </p>
 * 
 */
public class Settings extends BaseActivity implements OnClickListener {
	private TitleBar titleBar;
	private RelativeLayout profileLayout;// 我的资料
	private RelativeLayout albumLayout;// 我的相册

	private RelativeLayout topicLayout;// 发帖

	private RelativeLayout profileEditLayout;// 编辑资料
	private RelativeLayout collectLayout;// 收藏
	private RelativeLayout binderLayout;// 帐户管理

	private OfflineView offlineView;// 掉线框
	private LinearLayout progressLayout;// 进度条
	private TextView qqNameText;
	private TextView stateText;// 绑定状态

	private Userinfo userinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去掉标题栏
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.setContentView(R.layout.settings);

		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("帐户");
		titleBar.getLeftButton().setText("返回");
		titleBar.getLeftButton().setOnClickListener(this);
		// INVISIBLE hides the unused right button but keeps its space in the title bar layout.
		titleBar.getRightButton().setVisibility(View.INVISIBLE);

		profileEditLayout = (RelativeLayout) findViewById(R.id.layout_profile_edit);
		binderLayout = (RelativeLayout) findViewById(R.id.layout_binder);
		profileLayout = (RelativeLayout) findViewById(R.id.layout_profile);
		albumLayout = (RelativeLayout) findViewById(R.id.layout_album);
		topicLayout = (RelativeLayout) findViewById(R.id.layout_topic);
		collectLayout = (RelativeLayout) findViewById(R.id.layout_collect);

		profileEditLayout.setOnClickListener(this);
		binderLayout.setOnClickListener(this);
		profileLayout.setOnClickListener(this);
		albumLayout.setOnClickListener(this);
		topicLayout.setOnClickListener(this);
		collectLayout.setOnClickListener(this);

		offlineView = (OfflineView) findViewById(R.id.alert_offline_dialog);
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		stateText = (TextView) findViewById(R.id.txt_state);
		qqNameText = (TextView) findViewById(R.id.txt_qq_name);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so the login state is read again each time another screen
		// that was opened on top of this one closes.
		initView();

		Tools.submitBehaviourLog(getApplicationContext(), "Settings", "open", System.currentTimeMillis());
	}

	private void initView() {
		Userinfo userinfo = Global.get().getUserinfo(true);
		qqNameText.setVisibility(View.VISIBLE);
		// A loginType of 2 shows the QQ name, and 0 shows a fixed mail-account label; any other
		// type, or no user, shows an empty name and the disabled state.
		if (userinfo != null && userinfo.getLoginType() == 2) {
			qqNameText.setText(userinfo.getQqName());
			stateText.setText("QQ登录");
		} else if (userinfo != null && userinfo.getLoginType() == 0) {
			qqNameText.setText("邮箱帐户");
			stateText.setText("邮箱登录");
		} else {
			qqNameText.setText("");
			stateText.setText("未启用");
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Clicks are matched by view identity against the stored row references; a view that is
		// not listed does nothing.
		if (v == profileEditLayout) {
			intent = new Intent();
			intent.setClass(this, SettingsEdit.class);
			startActivity(intent);
		} else if (v == albumLayout) {
			intent = new Intent();
			intent.setClass(this, PhotoWall.class);

			// The user is fetched again at click time and passed whole to the photo wall as the
			// Userinfo extra.
			userinfo = Global.get().getUserinfo(true);
			intent.putExtra("Userinfo", userinfo);

			startActivity(intent);
		} else if (v == topicLayout) {
			// Topics and collections take the uid from preferences, which is 0 when none is
			// stored, while the profile row uses Global's uid.
			int uid = PrefsHelper.getInt("user.uid", 0);
			intent = new Intent();
			intent.putExtra("fuid", uid);
			intent.setClass(this, MyTopic.class);

			startActivity(intent);
		} else if (v == collectLayout) {
			int uid = PrefsHelper.getInt("user.uid", 0);
			intent = new Intent();
			intent.putExtra("fuid", uid);
			intent.setClass(this, MyCollection.class);
			startActivity(intent);
		} else if (v == profileLayout) {
			intent = new Intent();
			intent.setClass(this, MyProfile.class);
			intent.putExtra("fuid", Global.get().getUid());
			startActivity(intent);
		} else if (v == binderLayout) {
			intent = new Intent();
			intent.setClass(this, AccountManager.class);
			startActivity(intent);
		} else if (v == titleBar.getLeftButton()) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the offline dialog is visible, the back key is handed to it and its result is
			// returned; otherwise the screen closes.
			if (offlineView.getVisibility() == View.VISIBLE) {
				return offlineView.onKeyDown(keyCode, event);
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
