/*
 * Runs one chat room screen: it loads a room's message history page by page, pulls older pages on
 * demand, appends messages that arrive by broadcast, and sends text or photos through
 * ChatRoomService once the login check allows it. onResume reads the selected circle id from
 * PrefsHelper, derives roomId from it, clears the list and starts a first request; MyListRequest
 * then merges each parsed batch (DataAdapter turns the JSON into messages) into the shared list.
 * The same messages list and adapter are handed to ChatAdapter and ChatRoomService, so the loader,
 * the receiver and the service all change one list.
 */
package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.auth.UserAuth;
import com.zl.bulogame.data.BaseJsonRequest;
import com.zl.bulogame.data.ChatMessageParser;
import com.zl.bulogame.data.PagedLoader;
import com.zl.bulogame.util.MessageTimeHelper;
import com.zl.bulogame.util.PhotoPicker;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.ui.chat.ChatAdapter;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRooms extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
		EmojiLayout.OnEmojiClickListener, PullToRefreshListView.OnRefreshListener {

	private FrameLayout loadingLayout;
	private LoadingEmpty loadingEmpty;
	private PullToRefreshListView listView;
	private OfflineView offlineView;

	/**
	 * Set to 1 when the member screen is opened, so the following onPause keeps MainTab's bottom
	 * menu hidden; onResume resets it to 0.
	 */
	private int suppressBottomMenu = 0;
	private TitleBar titleBar;
	private ChatMessageParser messageParser;
	private ChatAdapter adapter;
	private MyListRequest listRequest;
	/**
	 * Kept oldest first: pulled pages are inserted at index 0 and newer ones appended, which is
	 * why onRefresh reads element 0 as the oldest.
	 */
	private List messages;

	private Button sendButton;
	private Button emojiButton;
	private Button chooseButton;

	EditText contentEdit;
	EmojiLayout emojiLayout;

	/**
	 * Pixel size of 22dp, used as both width and height of every emoji drawable put into the input
	 * field.
	 */
	private int faceSize;
	private String roomName;
	/**
	 * Built in onResume as the circle id followed by "01", e.g. circle 35 gives "3501".
	 */
	public String roomId;
	private int discuzId;
	/**
	 * The "where" extra; 0 means the screen lives inside MainTab, so leaving switches to tab 0
	 * instead of finishing.
	 */
	private int entryPoint;

	private UpdateChatRoomsMessage messageReceiver;
	private UserAuth loginChecker;
	public ChatRoomService chatService;

	PhotoPicker photoPicker;
	PhotoPicker.PickOptions photoOptions;
	PhotoPicker.PickCallback photoCallback = new PhotoPickCallback(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.chatting_msg);
		faceSize = Tools.dpToPx(getApplicationContext(), 22);
		entryPoint = getIntent().getIntExtra("where", 0);
		
		// photo picker
		photoPicker = new PhotoPicker(this);
		photoOptions = new PhotoPicker.PickOptions().setReturnBitmap(false)
				.setCrop(false).setCallback(photoCallback);

		loadingLayout = (FrameLayout) findViewById(R.id.layout_loading);
		loadingEmpty = (LoadingEmpty) loadingLayout
				.findViewById(R.id.layout_loading_empty);
		offlineView = (OfflineView) findViewById(R.id.alert_offline_dialog);
		listView = (PullToRefreshListView) findViewById(R.id.lv_private_letter);

		loadingEmpty.setOnClickListener(this);
		listView.setOnRefreshListener(this);

		emojiLayout = (EmojiLayout) findViewById(R.id.layout_emoji);
		emojiLayout.setOnEmojiClickListener(this);
		chooseButton = (Button) findViewById(R.id.btn_add);
		emojiButton = (Button) findViewById(R.id.btn_emoji);
		sendButton = (Button) findViewById(R.id.btn_send);
		contentEdit = (EditText) findViewById(R.id.et_content);

		chooseButton.setOnClickListener(this);
		emojiButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		contentEdit.setOnClickListener(this);
		contentEdit.requestFocus();

		messageReceiver = new UpdateChatRoomsMessage();
		IntentFilter filter = new IntentFilter(
				"refresh_chat_rooms_action_2801");
		// Stays registered for the whole activity life and is unregistered in onDestroy.
		registerReceiver(messageReceiver, filter);

		PagedLoader.PagedLoaderViews pagedLoader = new PagedLoader.PagedLoaderViews();
		pagedLoader.setRefreshList(listView);
		pagedLoader.setEmptyView(loadingEmpty);
		pagedLoader.setAdapter(new DataAdapter());
		listRequest = new MyListRequest(this, pagedLoader);

		loginChecker = new UserAuth(getApplicationContext());
		messageParser = new ChatMessageParser();
		messages = new ArrayList();
		adapter = new ChatAdapter(ChatRooms.this, listView, messages);
		listView.setAdapter(adapter);

		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getLeftButton().setVisibility(View.VISIBLE);
		titleBar.getRightButton().setVisibility(View.VISIBLE);
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setOnClickListener(this);
		titleBar.getRightButton().setText("成员");
		titleBar.getTitle().setText("聊天室");

		// Gets the same list and adapter as the screen, so messages it sends show up in the list
		// shown here.
		chatService = new ChatRoomService.Builder().setActivity(this)
				.setListView(listView).setAdapter(adapter).setDataList(messages)
				.setOfflineView(offlineView).build();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Hides the list behind the loading layout; MyListRequest.onComplete shows the list again when
	 * the request model is 1. flag 0 with limit 10 asks for the first page.
	 */
	void firstRequest() {
		loadingLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);

		RequestParams params = new RequestParams();
		params.put("roomid", roomId + "");
		params.put("flag", "0");
		params.put("limit", "10");
		params.put("jutt", "4");
		listRequest.firstGet("http://u.example:5172/chatroom/getmsg", params);
	}

	/**
	 * Uses the lastid of the oldest shown message as the cursor with flag 1, e.g. an oldest lastid
	 * of 57 sends lastid=57. When the list is empty or that id is 1 or less, no request is made.
	 */
	@Override
	public void onRefresh() {
		if (messages.size() != 0) {
			ChatMessage first = (ChatMessage) messages.get(0);
			if (first.getLastid() > 1) {
				RequestParams params = new RequestParams();
				params.put("roomid", roomId + "");
				params.put("flag", "1");
				params.put("lastid", first.getLastid() + "");
				params.put("limit", "10");
				params.put("jutt", "4");
				listRequest.pullToRefresh("http://u.example:5172/chatroom/getmsg", params);
				return;
			}
		}
		// nothing older to ask for: the pull header closes again
		listView.onRefreshComplete();
	}

	@Override
	protected void onResume() {
		super.onResume();
		suppressBottomMenu = 0;
		if (getParent() instanceof MainTab) {
			((MainTab) getParent()).hideBottomMenu();
		}
		int id = PrefsHelper.getInt("key_discuz_id", 0);
		// A stored id of 0 always reloads, even when discuzId is already 0; a changed id clears
		// the old room's messages before the new first request and switches the push registration
		// to the new roomId.
		if (id == 0 || id != discuzId) {
			// 如果选择了新的圈子
			discuzId = id;
			roomId = discuzId + "01";
			// 获取版块名称
			roomName = PrefsHelper.getString("key_discuz_name", "");
			titleBar.getTitle().setText(roomName);
			// 清空原有的旧数据并刷新
			messages.clear();
			adapter.notifyDataSetChanged();
			// 获取新的聊天数据
			firstRequest();
			Global.get().regChatroomJpush(roomId);
		}

	}

	/**
	 * Stores the largest lastid shown, e.g. ids 40, 52 and 0 give 52, and only when it is above
	 * the saved "key_message_id".
	 */
	@Override
	protected void onPause() {
		super.onPause();
		hideInputMethod();
		// what the room showed is read, pushed messages too (own unsent ones have no id)
		int newest = 0;
		for (Object m : messages) {
			newest = Math.max(newest, ((ChatMessage) m).getLastid());
		}
		if (newest > PrefsHelper.getInt("key_message_id", 0)) {
			PrefsHelper.putInt("key_message_id", newest);
		}
		if (getParent() instanceof MainTab && suppressBottomMenu == 0) {
			((MainTab) getParent()).showBottomMenu();
		}
	}

	@Override
	protected void onDestroy() {
		// Order: unregister the receiver, shut down the service, drop the push registration, then
		// send the offline message for the room.
		super.onDestroy();
		super.unregisterReceiver(messageReceiver);
		if (chatService != null) {
			chatService.destory();
		}
		Global.get().unregChatroomJpush();
		chatService.sendOfflineMessage(roomId + "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (photoPicker != null) {
			photoPicker.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			hideInputMethod();
			if (entryPoint == 0) {
				MainTab.setIndicate(0);
			} else {
				finish();
			}
			break;
		// The flag is set after startActivity because onPause, which reads it, runs only once the
		// new screen takes over.
		case R.id.btn_right:
			Intent intent = new Intent();
			intent.setClass(this, UnionMember2.class);
			intent.putExtra("discuzId", discuzId);
			startActivity(intent);
			suppressBottomMenu = 1;
			break;
		case R.id.btn_send:
			loginChecker.verifyLogin(null, new SendTextVerifyCallback(this));
			break;
		case R.id.btn_add:
			loginChecker.verifyLogin(null, new PickPhotoVerifyCallback(this));

			break;
		// Showing the panel switches the window to pan mode and forces the keyboard down, so panel
		// and keyboard are not both open.
		case R.id.btn_emoji:
			InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (emojiLayout.getVisibility() == View.VISIBLE) {
				emojiLayout.setVisibility(View.GONE);
			} else {
				emojiLayout.setVisibility(View.VISIBLE);
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				(manager).hideSoftInputFromWindow(getCurrentFocus()
						.getApplicationWindowToken(), 0); // 强制隐藏键盘
			}
			break;
		// Tapping the field closes the emoji panel and lets the window resize for the keyboard
		// again.
		case R.id.et_content:
			emojiLayout.setVisibility(View.GONE);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			break;
		// The empty or error view doubles as a retry button.
		case R.id.layout_loading_empty:
			firstRequest();
			break;
		default:
			break;
		}
	}

	/**
	 * Returning false leaves the touch to the view's own handling after the panel is closed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (emojiLayout.getVisibility() == View.VISIBLE) {
			emojiLayout.setVisibility(View.GONE);
		}
		return false;
	}

	/**
	 * Back is always consumed (returns true). While the offline view is up it does nothing;
	 * otherwise it first closes the emoji panel, then lets the photo picker handle it, and only
	 * then leaves.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean bRet = true;
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (offlineView.getVisibility() != View.VISIBLE) {
				if (this.emojiLayout.getVisibility() == View.VISIBLE)
					this.emojiLayout.setVisibility(View.GONE);
				else if (!photoPicker.onKeyDown(keyCode, keyEvent)) {
					if (entryPoint == 0) {
						MainTab.setIndicate(0);
					} else {
						finish();
					}
				}
			}
		} else {
			bRet = super.onKeyDown(keyCode, keyEvent);
		}
		return bRet;
	}

	@Override
	public void onEmojiDeleteClick() {
		if (contentEdit.isFocused()) {
			KeyEvent keyEvent1 = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL);
			contentEdit.dispatchKeyEvent(keyEvent1);
		}
	}

	@Override
	public void onEmojiClick(int resId) {
		if (contentEdit.isFocused()) {
			setFace(contentEdit, resId);
		}
	}

	/**
	 * Resource names have the form "package:type/name", so the part after "/" is the emoji name,
	 * e.g. "smile". The text "<smile>" is inserted at the cursor and its 7 characters are covered
	 * with an ImageSpan, so the field shows the picture while the text to send keeps the tag.
	 */
	private void setFace(EditText editText, int resId) {

		int selStart = editText.getSelectionStart();
		Resources resources = getResources();
		String resourceName = resources.getResourceName(resId);
		String[] ss = resourceName.split("/");
		// 解析出名字
		String emotionName = ss[1];
		Editable spannable = editText.getText();

		// 插入de表情
		int insertPosition = selStart;
		String insertEmotionName = "<" + emotionName + ">";
		spannable.insert(insertPosition, insertEmotionName);

		// 通过文件名 找到文件图片
		Drawable drawable = resources.getDrawable(resId);
		drawable.setBounds(0, 0, faceSize, faceSize);
		ImageSpan imageSpan = new ImageSpan(drawable, emotionName + ".gif",
				DynamicDrawableSpan.ALIGN_BOTTOM);

		// 加入图片
		int start = insertPosition;
		int end = start + insertEmotionName.length();
		// EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the tag out of the span.
		spannable.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

	}

	void hideInputMethod() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only hides the keyboard when it is currently serving contentEdit.
		if (im.isActive(contentEdit))
			im.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
	}

	class MyListRequest extends PagedLoader {

		public MyListRequest(Context context, PagedLoader.PagedLoaderViews views) {
			super(context, views);
		}

		@Override
		protected void onComplete(List datas) {
			// Request model 2 is a pull for older messages, so its batch goes in front; every
			// other batch goes at the end.
			if (datas.size() > 0) {

				if (getReqModel() == 2) {
					ChatRooms.this.messages.addAll(0, datas);
				} else {
					ChatRooms.this.messages.addAll(datas);
				}

				// 保存本批最后一条消息的id (a pull's batch is older than what is shown)
				if (getReqModel() != 2) {
					ChatMessage message = (ChatMessage) datas
							.get(datas.size() - 1);
					PrefsHelper.putInt("key_message_id", message.getLastid());
				}

				// 标记需要显示消息发送时间的项
				MessageTimeHelper.markChatMessageTimes(messages, 10 * 60);
				ChatRooms.this.adapter.notifyDataSetChanged();
			}

			// After the first load, shows the list and scrolls to its last row.
			if (getReqModel() == 1) {
				listView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				// the newest message shows, as after a send or a push
				listView.setSelection(listView.getCount() - 1);
			}
		}

		@Override
		protected void onFaild(String msg, int errorType) {
			super.onFaild(msg, errorType);
			// Error type 2 is the one that brings up the offline view; other errors are left to
			// PagedLoader.
			if (errorType == 2) {
				offlineView.show();
			}
		}
	}

	class DataAdapter implements BaseJsonRequest.JsonAdapter {

		@Override
		public List adapter(JSONObject json) {
			List messages = null;
			try {
				JSONArray jsonArray = json.getJSONArray("result");
				messages = messageParser.parseMessages(jsonArray);
			} catch (JSONException e) {
			}
			return messages;
		}
	}

	/** Sends the picked photo to the room. */
	static class PhotoPickCallback implements PhotoPicker.PickCallback {
		final ChatRooms chatRooms;

		PhotoPickCallback(ChatRooms chatrooms) {
			chatRooms = chatrooms;
		}

		/**
		 * Only the file path is sent; the Bitmap argument is not used.
		 */
		@Override
		public void onBack(Bitmap photo, String photoPath) {
			chatRooms.chatService.sendPhotoMessage(
					String.valueOf(chatRooms.roomId),
					photoPath);
		}
	}

	/** Sends the typed text once the user may speak, else opens the profile dialog. */
	static class SendTextVerifyCallback implements UserAuth.VerifyCallback {
		final ChatRooms chatRooms;

		SendTextVerifyCallback(ChatRooms chatrooms) {
			chatRooms = chatrooms;
		}

		@Override
		public void verify(int state) {
			// States 0 and 2 may send; state 1 may send only when Global reports an improved
			// profile; anything else opens LoginDialog.
			if (state == 0 || state == 2 || (state == 1 && Global.get()
					.isImproveProfile())) {
				String content = chatRooms.contentEdit.getText().toString();
				// The field is cleared before the length check, so an empty send leaves it empty
				// and only shows the toast; whitespace still counts as content.
				chatRooms.contentEdit.getText().clear();
				if (content.length()>0) {
					chatRooms.chatService.sendTextMessage(
							String.valueOf(chatRooms.roomId), content);
					return;
				}
				Toast.makeText(chatRooms, "内容不能为空", Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(chatRooms, LoginDialog.class);
			chatRooms.startActivity(intent);
		}
	}

	/** Opens the photo picker once the user may speak, else opens the profile dialog. */
	static class PickPhotoVerifyCallback implements UserAuth.VerifyCallback {
		final ChatRooms chatRooms;

		PickPhotoVerifyCallback(ChatRooms chatrooms) {
			chatRooms = chatrooms;
		}

		@Override
		public void verify(int state) {
			if (state == 0 || state == 2 || (state == 1 && Global.get()
					.isImproveProfile())) {
				// Closes the emoji panel and the keyboard before the picker opens, so neither
				// stays over it.
				if (chatRooms.emojiLayout.getVisibility() == View.VISIBLE)
					chatRooms.emojiLayout.setVisibility(View.GONE);
				InputMethodManager inputmethodmanager = (InputMethodManager) chatRooms
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputmethodmanager.isActive())
					inputmethodmanager.hideSoftInputFromWindow(
							chatRooms.getCurrentFocus().getApplicationWindowToken(),
							0);
				chatRooms.photoPicker.setTitle("添加照片");
				chatRooms.photoPicker.show(chatRooms.photoOptions);
				return;
			}
			Intent intent = new Intent(chatRooms, LoginDialog.class);
			chatRooms.startActivity(intent);
		}
	}

	private class UpdateChatRoomsMessage extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ChatMessage message = intent.getParcelableExtra("message");

			// 如果数据集合中不存在就添加
			if (!messages.contains(message)) {
				messages.add(message);
				// Only the new last entry is checked for a time label, with the 600 gap the loader
				// uses, then the list scrolls to it.
				MessageTimeHelper.ensureTimeShown(messages, messages.size() - 1, 600);
				adapter.notifyDataSetChanged();
				listView.setSelection(listView.getCount() - 1);
			}
		}

	}

}
