/*
 * Shows one private-message conversation. onCreate reads the conversation id and display name from
 * the launching Intent, wires the input controls, loads stored messages for that id into a
 * pull-to-refresh list and puts the name in the title bar. onClick only reacts to the title bar's
 * back button, by closing the screen. The back key is swallowed while the offline alert is
 * showing, and onDestroy tears down the service object if one has been set.
 */
package com.zl.bulogame.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.zl.bulogame.data.ChatMessageLoader;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.ui.adapter.ChatMessageAdapter;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.List;

/**
 * 聊天面板
 * 
 * 
 */
public class ChatSessionExp extends BaseActivity implements View.OnClickListener {

	private TitleBar titleBar;
	private LoadingEmpty loadingEmpty;
	private PullToRefreshListView listView;
	private Button btnAdd;
	private Button btnEmoji;
	private Button btnSend;
	private EditText contentEdit;
	private FrameLayout loadingLayout;

	private List messages;
	private ChatMessageAdapter adapter;
	private String name;
	/**
	 * Conversation id from the "pmid" extra; it is 0 when the extra is missing and is passed
	 * unchanged to the message loader.
	 */
	public int pmid;
	private OfflineView offlineView;
	public ChatSessionServiceExp service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, because Android rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.chatting_msg);
		pmid = getIntent().getIntExtra("pmid", 0);
		name = getIntent().getStringExtra("name");

		loadingLayout = (FrameLayout) findViewById(R.id.layout_loading);
		loadingEmpty = (LoadingEmpty) loadingLayout.findViewById(R.id.layout_loading_empty);
		offlineView = (OfflineView) findViewById(R.id.alert_offline_dialog);
		listView = (PullToRefreshListView) findViewById(R.id.listview1);
		loadingEmpty.setOnClickListener(this);

		btnAdd = (Button) findViewById(R.id.btn_add);
		btnEmoji = (Button) findViewById(R.id.btn_emoji);
		btnSend = (Button) findViewById(R.id.btn_send);
		contentEdit = (EditText) findViewById(R.id.et_content);

		btnAdd.setOnClickListener(this);
		btnEmoji.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		contentEdit.setOnClickListener(this);
		contentEdit.requestFocus();

		// The adapter wraps this same list object, so the rows are whatever the loader returned
		// for pmid.
		messages = ChatMessageLoader.load(getApplicationContext(), pmid);
		adapter = new ChatMessageAdapter(this, listView, messages);
		listView.setAdapter(adapter);

		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getLeftButton().setVisibility(View.VISIBLE);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getTitle().setText(name);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nothing in this class assigns the public service field, so it stays null unless other
		// code sets it; the check keeps teardown from failing.
		if(service != null){
			service.destory();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// While the offline alert is visible, returning true consumes the back key and the
			// screen stays open; otherwise default handling runs.
			if (offlineView.getVisibility() == View.VISIBLE) {
				return true;
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}
}
