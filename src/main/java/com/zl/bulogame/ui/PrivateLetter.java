/*
 * Shows one private-letter conversation with a single peer and sends new letters to it. On
 * creation it lists the letters stored locally for the peer's session; if none are stored, it
 * fetches the first page from the server on a pool thread. Text with inline emoji images, or a
 * picture from the album or camera, first enters the shared `messages` list in upload state 1.
 * sendMessage, or upload followed by sendPhotoMessage, then posts the letter, copies the server's
 * ids onto it, rewrites the session row and merges the returned letters into the database and the
 * list. Every merge into the list runs the same steps in order: addMissing, sort with
 * msgIdComparator, filterDatetime, then notify the adapter.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.StorageUtils2;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.data.MessageDao;
import com.zl.bulogame.data.SessionDao;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.MessageBean;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.EmojiLayout.OnEmojiClickListener;
import com.zl.bulogame.ui.chat.PrivateLetterAdapter;
import com.zl.bulogame.ui.chat.PrivateLetterAdapter.ViewHolder;
import com.zl.bulogame.widget.KeyboardLayout;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for three things: clicks on the buttons and the input box,
 * touches (which close the emoji panel), and picks or deletes from the emoji panel.
 */
public class PrivateLetter extends Activity implements OnClickListener,
		OnTouchListener, OnEmojiClickListener {
	/**
	 * Raw list of MessageBean that the adapter shows, handed to it by reference, so each change
	 * must be followed by notifyDataSetChanged. After a merge it is ordered by msgid, with unsent
	 * letters (msgid 0) at the end.
	 */
	LinkedList messages;
	OfflineView offlineView;
	private Button emojiButton;
	private Button addButton;
	private Button sendButton;
	private Button albumButton;
	private Button cameraButton;
	private Button cancelButton;
	private LinearLayout progressLayout;
	private LinearLayout selectPicLayout;
	private EditText contentInput;
	private KeyboardLayout keyboardLayout;
	private EmojiLayout emojiLayout;
	private Userinfo userInfo;
	public SessionBean session;
	private TitleBar titleBar;
	/**
	 * Width and height in pixels of each emoji image drawn in the input box: 22dp, converted in
	 * onCreate.
	 */
	private int faceSize;
	private int screenWidth;
	FinalDb database;
	/**
	 * Turns server JSON into MessageBean lists: loadMessages takes a whole response, parseMessages
	 * a "result" array.
	 */
	MessageDao messageParser;
	private SessionDao sessionStore;
	PullToRefreshListView listView;
	PrivateLetterAdapter adapter;
	/**
	 * Blocking client: a call returns only after its handler has run, so firstLoadMessage is
	 * started on a pool thread. Its onRequestFailed override returns the response body unchanged.
	 */
	private SyncHttpClient httpClient;
	private MyHandler handler;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only adds letters while the
	 * screen exists.
	 */
	private UpdateUnreadMessage unreadReceiver;
	// async-http 1.4.4 holds a response handler only weakly while its answer waits for the main thread: the last one is kept here
	JsonHttpResponseHandler pending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before content is set, or the framework throws, so
		// this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.chatting_msg);
		Display display = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Screen width in pixels, passed to the adapter for its row layout.
		this.screenWidth = metrics.widthPixels;

		handler = new MyHandler(this);
		// Restores the path of a picture file created before the activity was recreated, for
		// example while the camera app was in front, so onActivityResult can still find the file.
		if (savedInstanceState != null
				&& savedInstanceState.getString("tempFile") != null) {
			tempFile = new File(savedInstanceState.getString("tempFile"));
		}

		// The requests of firstLoadMessage, loadMoreMessage and sendMessage all share this one
		// client; upload and sendPhotoMessage each build their own async client.
		httpClient = new SyncHttpClient() {
			public String onRequestFailed(Throwable e, String responseBody) {
				return responseBody;
			}

		};
		sessionStore = new SessionDao(getApplicationContext());
		messageParser = new MessageDao(getApplicationContext());
		database = FinalDb.create(getApplicationContext());

		this.faceSize = Tools.dpToPx(getApplicationContext(), 22.0F);
		offlineView = (OfflineView) findViewById(R.id.alert_offline_dialog);
		listView = (PullToRefreshListView) findViewById(R.id.lv_private_letter);
		emojiLayout = (EmojiLayout) findViewById(R.id.layout_emoji);
		emojiLayout.setOnEmojiClickListener(this);
		emojiButton = (Button) findViewById(R.id.btn_emoji);
		addButton = (Button) findViewById(R.id.btn_add);
		sendButton = (Button) findViewById(R.id.btn_send);
		contentInput = (EditText) findViewById(R.id.et_content);
		emojiButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		contentInput.setOnClickListener(this);

		selectPicLayout = (LinearLayout) findViewById(R.id.select_pic_ll);
		albumButton = (Button) findViewById(R.id.btn_pic_from_album);
		albumButton.setOnClickListener(this);
		cameraButton = (Button) findViewById(R.id.btn_pic_from_camera);
		cameraButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		// Swallows every touch while the progress overlay is shown, so the controls under it can't
		// be used.
		progressLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		unreadReceiver = new UpdateUnreadMessage();
		IntentFilter filter = new IntentFilter("refresh_message_unread_action");
		registerReceiver(unreadReceiver, filter);

		userInfo = Global.get().getUserinfo();

		// A missing "fuid" extra gives 0, and the session lookup below then runs for uid 0.
		int fuid = getIntent().getIntExtra("fuid", 0);
		int gender = getIntent().getIntExtra("gender", 0);
		String nickname = getIntent().getStringExtra("nickname");
		String face = getIntent().getStringExtra("face");
		// A "feedback" extra of 1 adds a greeting letter at the end of the list.
		int flag = getIntent().getIntExtra("feedback", 0);
		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getLeftButton().setVisibility(View.VISIBLE);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		titleBar.getLeftButton().setOnClickListener(this);
		// Java string concatenation renders a missing nickname as "null" in the title.
		titleBar.getTitle().setText(nickname + "的私信");

		// Null when no conversation with this peer is stored yet.
		session = sessionStore.findSessionByFuid(fuid);

		messages = new LinkedList();
		adapter = new PrivateLetterAdapter(this, screenWidth, messages);
		listView.setAdapter(adapter);
		// Stored letters of this conversation come back ordered by dateline, and their time flags
		// are set before the first draw.
		if (session != null) {
			List list = database.findAllByWhere(MessageBean.class, "pmid="
					+ session.getPmid(), "dateline");
			if (list != null && list.size() > 0) {
				this.messages.addAll(list);
				this.filterDatetime(this.messages);
				this.adapter.notifyDataSetChanged();
				// the newest letter shows, once the list is laid out
				this.listView.post(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(listView.getCount() - 1);
					}
				});
			} else {
				// Nothing is stored, so the first page comes from the server; the client blocks,
				// so the work runs on a pool thread.
				ThreadPools.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						firstLoadMessage();
					}
				});
			}
		} else {
			// A fresh session from the intent's extras; its pmid is not set here, so sendMessage
			// posts pmid "0" until a reply supplies one.
			session = new SessionBean();
			session.setFuid(fuid);
			session.setGender(gender);
			session.setNickname(nickname);
			session.setFace(face);
		}

		if (flag == 1) {
			// The greeting is added to the list only; it is neither saved nor posted.
			MessageBean message = buildUHelper();
			messages.add(message);
			adapter.notifyDataSetChanged();
		}
		contentInput.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tempFile != null) {
			// The path goes into the saved state so the picture can still be found if the process
			// is recreated while another app is in front.
			outState.putString("tempFile", tempFile.getPath());
		}
	}

	/**
	 * Builds a greeting letter from the peer (sender is the peer's uid, receiver is the user).
	 * comMsg false marks it as the peer's, the opposite of the letters this screen sends. Its
	 * dateline is the current time in seconds, and its msgid is left unset.
	 */
	public MessageBean buildUHelper() {
		MessageBean message = new MessageBean();
		message.setSender(session.getFuid());
		message.setReceiver(userInfo.getUid());
		message.setDateline(System.currentTimeMillis() / 1000L);
		message.setContent("你好！我是你的朋友小优,如果你在使用过程中有任何的问题和建议，告诉我哦！");
		message.setComMsg(false);
		return message;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard so it doesn't stay open over the next screen.
		this.hideInputMethod();
	}

	/**
	 * Decides which letters show a timestamp. The first letter shows one, and each later letter
	 * shows one only when it is more than 600 seconds after the last letter that showed one. For
	 * datelines 1000, 1300, 1700 and 1750: 1000 shows, 1300 doesn't (300 later), 1700 shows (700
	 * after 1000) and becomes the new base, and 1750 doesn't. A dateline of 0 leaves the base
	 * unset, so the next letter is treated as the first.
	 */
	final void filterDatetime(List items) {
		if (items == null || items.size() == 0) {
			return;
		}
		long before = 0;
		int count = items.size();
		for (int i = 0; i < count; i++) {
			MessageBean info = (MessageBean) items.get(i);
			if (before == 0) {
				info.setShowTime(true);
				before = info.getDateline();
			} else {
				// 600 seconds, since datelines are stored in seconds.
				if ((info.getDateline() - before) <= 10 * 60) {
					info.setShowTime(false);
				} else {
					info.setShowTime(true);
					before = info.getDateline();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		super.unregisterReceiver(unreadReceiver);
		if (this.handler != null) {
			// Drops any pending handler messages so none runs after the activity is gone.
			this.handler.removeCallbacksAndMessages(null);
		}
		ViewRecycler.recycle(keyboardLayout);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_pic_from_camera:
			// A new temp file for the camera: its Uri goes out as EXTRA_OUTPUT so the camera
			// writes the full picture there, and the result returns under request 39.
			tempFile = StorageUtils2.createTempFile(getApplicationContext(),
					".png");
			tempUri = Uri.fromFile(tempFile);
			takePhotoByCamera(tempUri);
			hideSelectView();
			break;
		case R.id.btn_pic_from_album:
			// The temp file is created now; onActivityResult compresses the picked image into it
			// under request 38.
			tempFile = StorageUtils2.createTempFile(getApplicationContext(),
					".png");
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 38);
			hideSelectView();
			break;
		case R.id.et_content:
			// Tapping the input box closes the emoji panel and sets the window back to resizing
			// around the keyboard.
			this.emojiLayout.setVisibility(View.GONE);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			break;
		case R.id.btn_cancel:
			hideSelectView();
			break;
		case R.id.btn_emoji:
			InputMethodManager imm = (InputMethodManager) PrivateLetter.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Toggles the panel. When it opens, the window pans instead of resizing and the
			// keyboard is hidden, so the panel takes the keyboard's place.
			if (this.emojiLayout.getVisibility() == View.VISIBLE) {
				this.emojiLayout.setVisibility(View.GONE);
			} else {
				this.emojiLayout.setVisibility(View.VISIBLE);
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				// the box's window, the activity's own: getCurrentFocus() may report no view
				imm.hideSoftInputFromWindow(contentInput.getApplicationWindowToken(), 0);
			}
			break;
		case R.id.btn_add:
			showSelectView();
			this.hideInputMethod();
			break;
		case R.id.btn_send:
			// The text is read and the box cleared before the empty check, so an empty send also
			// clears the box and only shows a toast.
			String content = contentInput.getText().toString();
			contentInput.getText().clear();
			if (content.length() > 0) {
				final MessageBean info = new MessageBean();
				// Upload states used in this file: 1 waiting, 0 delivered, 3 failed. This case
				// only lists the letter; posting it is sendMessage's work, which needs the row's
				// ViewHolder.
				info.inUploadState = 1;
				info.setSender(userInfo.getUid());
				info.setReceiver(session.getFuid());
				info.setDateline(System.currentTimeMillis() / 1000L);
				info.setContent(content);
				// comMsg true marks the letters the user sends.
				info.setComMsg(true);
				this.messages.addLast(info);
				adapter.notifyDataSetChanged();
				// Scrolls to the new last row.
				listView.setSelection(listView.getCount() - 1);
			} else {
				Toast.makeText(this, "内容不能为空", Toast.LENGTH_LONG).show();
			}
			break;

		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the touched view still handles the event after the panel closes.
		if (this.emojiLayout.getVisibility() == View.VISIBLE) {
			this.emojiLayout.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the open layer in order: first the picture picker, then the emoji panel.
		// While the offline dialog shows, back does nothing. With no layer open, back and all
		// other keys go to the default handling.
		boolean isEnd = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (this.selectPicLayout.getVisibility() == View.VISIBLE) {
				this.selectPicLayout.setVisibility(View.GONE);
			} else if (this.offlineView.getVisibility() == View.VISIBLE) {
				// back is consumed while the offline dialog is shown
			} else if (this.emojiLayout.getVisibility() == View.VISIBLE) {
				this.emojiLayout.setVisibility(View.GONE);
			} else {
				isEnd = super.onKeyDown(keyCode, event);
			}
		} else {
			isEnd = super.onKeyDown(keyCode, event);
		}
		return isEnd;
	}

	@Override
	public void onEmojiDeleteClick() {
		// A synthetic DEL key press removes text at the cursor as the keyboard's delete key would;
		// it only acts while the input box has focus.
		if (this.contentInput.isFocused()) {
			this.contentInput.dispatchKeyEvent(new KeyEvent(
					KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		}
	}

	@Override
	public void onEmojiClick(int position) {
		if (this.contentInput.isFocused()) {
			setFace(this.contentInput, position);
		}
	}

	/**
	 * Inserts the tag "<name>" at the cursor, where name is the part of the resource's full name
	 * after "/". It then covers the tag with an ImageSpan of that drawable, sized faceSize square.
	 * For a resource "pkg:drawable/smile" at cursor 4, the text gains "<smile>" (7 chars) and the
	 * image covers 4 to 11. The box's text keeps the tag, which is what a send reads; the image is
	 * only drawn.
	 */
	private void setFace(EditText editText, int resId) {
		int curIndex = editText.getSelectionStart();
		String faceId = this.getResources().getResourceName(resId)
				.split("/")[1];
		Spannable span = editText.getText().insert(curIndex,
				new StringBuilder("<").append(faceId).append(">").toString());
		Drawable drawable = this.getResources().getDrawable(resId);
		drawable.setBounds(0, 0, faceSize, faceSize);
		ImageSpan seImageSpan = new ImageSpan(drawable,
				new StringBuilder(faceId).append(".gif").toString(),
				ImageSpan.ALIGN_BOTTOM);
		// Exclusive on both ends, so text typed at either edge of the tag is not taken into the
		// image.
		span.setSpan(seImageSpan, curIndex,
				(new StringBuilder("<").append(faceId).append(">").toString())
						.length() + curIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * 显示选择器
	 * */
	private void showSelectView() {
		// Makes the picker visible, then slides it up over 500 ms from one own height below to its
		// place.
		selectPicLayout.setVisibility(View.VISIBLE);
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(500);
		animationSet.addAnimation(animation);
		selectPicLayout.startAnimation(animationSet);
	}

	/**
	 * 隐藏选择器
	 */
	private void hideSelectView() {
		// Slides the picker from its place down by one own height over 500 ms, and sets it gone.
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1.0f);
		animation.setDuration(500);
		animationSet.addAnimation(animation);
		selectPicLayout.startAnimation(animationSet);
		selectPicLayout.setVisibility(View.GONE);
	}

	// temporary file for the picked or captured picture
	File tempFile;
	/**
	 * Uri of tempFile, handed to the camera as its output.
	 */
	private Uri tempUri;

	/**
	 * "scale" and "noFaceDetection" are extras some camera apps read; EXTRA_OUTPUT is the standard
	 * way to name the output file. The result returns under request 39.
	 */
	private void takePhotoByCamera(Uri uri) {
		final Intent intent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, 39);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 38 is the album pick and 39 the camera. Both add a picture letter holding the
		// temp file's path only when the file exists, so a failed save or capture adds nothing.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 38:
			if (resultCode == Activity.RESULT_OK) {
				// The picked image's content Uri; Tools.saveCompressedUri writes a compressed copy
				// into tempFile.
				final Uri selectedImage = data.getData();
				Tools.saveCompressedUri(getApplicationContext(), tempFile,
						selectedImage);
				if (tempFile.exists()) {
					final MessageBean info = new MessageBean();
					info.inUploadState = 1;
					info.setSender(userInfo.getUid());
					info.setReceiver(session.getFuid());
					info.setDateline(System.currentTimeMillis() / 1000L);
					// The local path is what upload later reads to post the file.
					info.setPicture(tempFile.getPath());
					info.setComMsg(true);
					this.messages.addLast(info);
					adapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
				}
			}
			break;
		case 39:
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote straight into tempFile through EXTRA_OUTPUT, so only the file's
				// existence is checked.
				if (tempFile.exists()) {
					final MessageBean info = new MessageBean();
					info.inUploadState = 1;
					info.setSender(userInfo.getUid());
					info.setReceiver(session.getFuid());
					info.setDateline(System.currentTimeMillis() / 1000L);
					info.setPicture(tempFile.getPath());
					info.setComMsg(true);
					this.messages.addLast(info);
					adapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
				}
			}
			break;

		}
	}

	void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only hides the keyboard when it is currently serving the input box.
		if (imm.isActive(contentInput)) {
			imm.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
		}
	}

	/**
	 * 初次加载消息
	 */
	public void firstLoadMessage() {
		// Runs on a pool thread through the blocking client. It asks for the newest page of this
		// conversation: flag 0, msgid 0, up to 50 letters.
		if (!Tools.isNetworkAvailable(this)) {
			ToastUtil.show(PrivateLetter.this, "网络不给力额..");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("pmid", session.getPmid() + "");
		params.put("flag", "0");
		params.put("msgid", "0");
		params.put("limit", "50");
		// 设置cookie
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.get("http://u.chatapp.example:5172/user/msg/get_private_msg", params,
				new InlineJsonHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int ret = response.getInt("ret");
							// In the reply, ret 0 carries letters and ret 2 shows the offline
							// dialog; other values are ignored.
							if (ret == 0) {
								final List list = messageParser
										.loadMessages(response);
								if (list != null && list.size() > 0) {
									// List and view changes are posted to the main thread, because
									// this handler runs on the pool thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											messages.addAll(list);
											filterDatetime(messages);
											adapter.notifyDataSetChanged();
											listView.setSelection(listView
													.getCount() - 1);
										}
									});
								}
							} else if (ret == 2) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										offlineView.show();
									}
								});
							}
						} catch (Exception e) {
							// A reply without "ret", or one the parser rejects, is logged and
							// shown as a load failure.
							CrashHandler.printError(e);
							showLoadFailed();
						}
					}

					@Override
					public void onFailure(Throwable error, String result) {
						showLoadFailed();
					}
				});
	}

	/**
	 * Posts the toast to the main thread, so any request thread can call it.
	 */
	private void showLoadFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PrivateLetter.this, "加载失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 加载更多消息
	 */
	public void loadMoreMessage(final int position, final int startId,
			final int endId) {
		if (!Tools.isNetworkAvailable(this)) {
			ToastUtil.show(PrivateLetter.this, "网络不给力额..");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("startid", startId + "");
		params.put("endid", endId + "");
		params.put("pmid", session.getPmid() + "");
		// 设置cookie
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.get("http://u.chatapp.example:5172/user/msg/get_private_msg_chunk", params,
				new InlineJsonHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int ret = response.getInt("ret");
							if (ret == 0) {
								final List list = messageParser
										.loadMessages(response);
								if (list != null && list.size() > 0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Adds only the letters not already listed, then
											// re-sorts by msgid, because the chunk may belong
											// anywhere in the list.
											addMissing(list);
											Collections.sort(messages,
													msgIdComparator);
											filterDatetime(messages);
											adapter.notifyDataSetChanged();
											listView.setSelection(position);
										}
									});
								}
							} else if (ret == 2) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										offlineView.show();
									}
								});
							}
						} catch (Exception ex) {
							CrashHandler.printError(ex);
							showLoadFailed();
						}
					}

					@Override
					public void onFailure(Throwable error, String result) {
						showLoadFailed();
					}

					@Override
					public void onFinish() {
					}
				});
	}

	/**
	 * First of two steps for a picture letter. It posts the local file as the multipart field
	 * "image". On ret 0 it builds a Photo from the returned url, width and height and hands it to
	 * sendPhotoMessage. Without network, or when the file is missing, the letter is marked failed
	 * (state 3) and its resend icon shown.
	 */
	public void upload(final ViewHolder viewHolder, final MessageBean message) {
		// 检查网络是否可用
		if (!Tools.isNetworkAvailable(this)) {
			ToastUtil.show(PrivateLetter.this, "网络不给力额..");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					message.inUploadState = 3;
					viewHolder.resendIcon.setVisibility(View.VISIBLE);
				}
			});
			return;
		}
		// A fresh async client for each upload, with the same login cookies.
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(Global.get().getCookie());
		RequestParams params = new RequestParams();
		try {
			File file = new File(message.getPicture());
			params.put("image", file);
		} catch (FileNotFoundException e1) {
			ToastUtil.show(PrivateLetter.this, "文件不存在");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					message.inUploadState = 3;
					viewHolder.resendIcon.setVisibility(View.VISIBLE);
				}
			});
			return;
		}

		client.post("http://p.chatapp.example:5172/uploads/privatemsg", params,
				pending = new JsonHttpResponseHandler() {
					// Stays -1 unless the upload succeeded, so onFinish marks the letter failed
					// after a network error, a non-zero ret or an unreadable reply.
					private int uploadStatus = -1;

					@Override
					public void onStart() {
						// Shows the row's progress bar when the request starts.
						if (viewHolder.progressBar.getVisibility() == View.GONE)
							viewHolder.progressBar.setVisibility(View.VISIBLE);

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int ret = response.getInt("ret");
							String msg = response.getString("msg");
							if (ret == 0) {
								JSONObject result = response
										.getJSONObject("result");
								String url = result.getString("image");
								int width = result.getInt("width");
								int height = result.getInt("height");
								Photo photo = new Photo();
								photo.setUid(Global.get().getUid());
								photo.setUrl(url);
								photo.setWidth(width);
								photo.setHeight(height);
								sendPhotoMessage(viewHolder, message, photo);
								uploadStatus = 0;
							}
						} catch (JSONException e) {
							CrashHandler.printError(e);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						CrashHandler.printError(error);
					}

					@Override
					public void onFinish() {
						// On success the bar is left up, because sendPhotoMessage takes over the
						// same row.
						if (uploadStatus != 0) {
							message.inUploadState = 3;
							viewHolder.progressBar.setVisibility(View.GONE);
							viewHolder.resendIcon.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * Second step for a picture letter: posts the uploaded image's url and size with the
	 * conversation's pmid and the peer's uid. On ret 0 the server's ids, dateline and picture
	 * replace the local ones, the local file is deleted, the session row is rewritten and the
	 * returned letters are merged. onFinish then sets the bar and resend icon from the final
	 * state.
	 */
	final void sendPhotoMessage(final ViewHolder viewHolder,
			final MessageBean message, Photo photo) {
		// 检查网络是否可用
		if (!Tools.isNetworkAvailable(this)) {
			ToastUtil.show(PrivateLetter.this, "网络不给力额..");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					message.inUploadState = 3;
					viewHolder.resendIcon.setVisibility(View.VISIBLE);
				}
			});
			return;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(Global.get().getCookie());
		RequestParams params = new RequestParams();
		if (session != null) {
			params.put("pmid", session.getPmid() + "");
			params.put("fuid", session.getFuid() + "");
		} else {
			params.put("pmid", "0");
			params.put("fuid", session.getFuid() + "");
		}
		params.put("image", photo.getUrl());
		params.put("width", photo.getWidth() + "");
		params.put("height", photo.getHeight() + "");
		client.post("http://u.chatapp.example:5172/user/msg/send_private_msgv2", params,
				pending = new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						if (viewHolder.progressBar.getVisibility() == View.GONE)
							viewHolder.progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int ret = response.getInt("ret");
							if (ret == 0) {
								JSONArray array = response
										.getJSONArray("result");
								List<MessageBean> reseponseMessages = messageParser
										.parseMessages(array);
								// The reply's last letter is taken as the one just sent.
								MessageBean info = reseponseMessages
										.get(reseponseMessages.size() - 1);
								message.setMsgid(info.getMsgid());
								message.setPmid(info.getPmid());
								message.setDateline(info.getDateline());
								message.setFrontId(info.getFrontId());
								// the sent picture's own file: tempFile may be the next pick's by now
								File sentFile = new File(message.getPicture());
								message.setPicture(info.getPicture());
								message.inUploadState = 0;
								viewHolder.moreLayout.setVisibility(View.GONE);
								// A new conversation adopts the pmid the server assigned, so later
								// sends and received broadcasts use it.
								if (PrivateLetter.this.session.getPmid() == 0) {
									PrivateLetter.this.session.setPmid(info.getPmid());
								}
								sentFile.delete();
								// The session row is rebuilt with the reply's pmid, msgid and
								// dateline. Its preview text is the user's nickname followed by
								// "发了张图片".
								SessionBean session = new SessionBean();
								session.setPmid(info.getPmid());
								session.setMsgid(info.getMsgid());
								session.setDateline(info.getDateline());
								session.setFuid(PrivateLetter.this.session
										.getFuid());
								session.setNickname(PrivateLetter.this.session
										.getNickname());
								session.setFace(PrivateLetter.this.session
										.getFace());
								session.setGender(PrivateLetter.this.session
										.getGender());

								session.setContent(new StringBuilder(String.valueOf(Global.get().getUserinfo().getNickname())).append("发了张图片").toString());
								// Any stored row with this pmid is deleted before the save, so one
								// row per conversation remains.
								SessionBean existWord = (SessionBean) database
										.getUnique(SessionBean.class, "pmid="
												+ info.getPmid());
								if (existWord == null) {
									database.save(session);
								} else {
									database.deleteById(SessionBean.class,
											existWord.getId());
									database.save(session);
								}
								// Tells other screens that this conversation's session changed.
								Intent intent = new Intent(
										"refresh_session_unread_action");
								intent.putExtra("pmid", session.getPmid());
								sendBroadcast(intent);
								// Each returned letter is matched to stored rows by the where
								// clause the template builds; for msgid 57 and pmid 3 that is
								// "msgid=57 and pmid=3".
								database.merger(
										new FinalDb.Template() {
											String whereFormat = "msgid=%d and pmid=%d";

											@Override
											public String where(Object item) {
												MessageBean message = (MessageBean) item;
												return String.format(
														whereFormat,
														message.getMsgid(),
														message.getPmid());
											}
										},
										(MessageBean[]) reseponseMessages
												.toArray(new MessageBean[reseponseMessages
														.size()]));
								// The returned letters then join the list, which is re-sorted and
								// its time flags recomputed before the redraw is posted.
								addMissing(reseponseMessages);
								Collections.sort(messages, msgIdComparator);
								filterDatetime(messages);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										adapter.notifyDataSetChanged();
										listView.setSelection(listView
												.getCount() - 1);
									}
								});
							} else if (ret == 2) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										offlineView.show();
									}
								});
							}
						} catch (JSONException e) {
						}

					}

					@Override
					public void onFinish() {
						// Runs after success or failure: the bar goes away and the resend icon
						// shows unless the letter reached state 0.
						viewHolder.progressBar.setVisibility(View.GONE);
						if (message.inUploadState == 0) {
							viewHolder.resendIcon.setVisibility(View.GONE);
						} else {
							viewHolder.resendIcon.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// A network failure leaves the letter in state 3, which onFinish then
						// shows as resendable.
						message.inUploadState = 3;
					}
				});
	}

	/**
	 * Returns the msgid of the newest delivered letter, scanning from the end and skipping unsent
	 * letters (msgid 0), or "0" when there is none. For msgids [10, 12, 0] it returns "12".
	 */
	private String getLastId() {
		String id = "0";
		if (messages.size() == 0)
			return id;
		else {
			for (int i = messages.size() - 1; i >= 0; i--) {
				MessageBean item = (MessageBean) messages.get(i);
				if (item.getMsgid() > 0) {
					id = item.getMsgid() + "";
					break;
				}
			}
		}
		return id;
	}

	/**
	 * Posts a text letter with the blocking client. Its callbacks run on the calling thread, which
	 * is why each view change below is posted to the main thread. On ret 0 the letter takes the
	 * server's ids and state 0, the session row is rewritten, and every returned letter is saved
	 * and merged into the list.
	 */
	public void sendMessage(final ViewHolder viewHolder,
			final MessageBean message) {
		// 检查网络是否可用
		if (!Tools.isNetworkAvailable(this)) {
			ToastUtil.show(PrivateLetter.this, "网络不给力额..");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					message.inUploadState = 3;
					viewHolder.resendIcon.setVisibility(View.VISIBLE);
				}
			});
			return;
		}
		// 设置cookie
		httpClient.setCookieStore(Global.get().getCookie());
		RequestParams params = new RequestParams();
		// Only a positive pmid names an existing conversation; otherwise pmid "0" is posted with
		// the peer's uid.
		if (session != null && session.getPmid() > 0) {
			params.put("pmid", session.getPmid() + "");
			params.put("fuid", session.getFuid() + "");
		} else {
			params.put("pmid", "0");
			params.put("fuid", session.getFuid() + "");
		}
		params.put("content", message.getContent());
		// The newest delivered msgid goes along as "startid". The reply's array is merged in full,
		// so any letters it holds besides the sent one join the list too.
		params.put("startid", getLastId());
		Log.i("sendMessage", params.toString());
		httpClient.post("http://u.chatapp.example:5172/user/msg/send_private_msgv2", params,
				new InlineJsonHandler() {
					@Override
					public void onStart() {
						viewHolder.progressBar.post(new Runnable() {
							public void run() {
								viewHolder.progressBar
										.setVisibility(View.VISIBLE);
							}
						});
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							// ret 2 shows the offline dialog; it, any other non-zero ret and any
							// exception all mark the letter failed (state 3).
							int ret = response.getInt("ret");
							if (ret == 0) {
								JSONArray array = response
										.getJSONArray("result");
								final List<MessageBean> reseponseMessages = messageParser
										.parseMessages(array);
								MessageBean info = reseponseMessages
										.get(reseponseMessages.size() - 1);
								message.setMsgid(info.getMsgid());
								message.setPmid(info.getPmid());
								message.setDateline(info.getDateline());
								message.setFrontId(info.getFrontId());
								message.inUploadState = 0;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										viewHolder.moreLayout.setVisibility(View.GONE);
									}
								});
								// A new conversation adopts the server's pmid before the row below
								// is built.
								if (session.getPmid() == 0) {
									session.setPmid(info.getPmid());
								}
								// This local session shadows the field; the field is reached
								// through PrivateLetter.this.
								SessionBean session = new SessionBean();
								session.setPmid(info.getPmid());
								session.setMsgid(info.getMsgid());
								session.setDateline(info.getDateline());
								session.setContent(message.getContent());
								session.setFuid(PrivateLetter.this.session
										.getFuid());
								session.setNickname(PrivateLetter.this.session
										.getNickname());
								session.setFace(PrivateLetter.this.session
										.getFace());
								session.setGender(PrivateLetter.this.session
										.getGender());
								// Delete-then-save keeps a single session row per pmid.
								SessionBean existWord = (SessionBean) database
										.getUnique(SessionBean.class, "pmid="
												+ info.getPmid());
								if (existWord == null) {
									database.save(session);
								} else {
									database.deleteById(SessionBean.class,
											existWord.getId());
									database.save(session);
								}
								Intent intent = new Intent(
										"refresh_session_unread_action");
								intent.putExtra("pmid", session.getPmid());
								sendBroadcast(intent);
								database.merger(
										new FinalDb.Template() {
											String whereFormat = "msgid=%d and pmid=%d";

											@Override
											public String where(Object item) {
												MessageBean message = (MessageBean) item;
												return String.format(
														whereFormat,
														message.getMsgid(),
														message.getPmid());
											}
										},
										(MessageBean[]) reseponseMessages
												.toArray(new MessageBean[reseponseMessages
														.size()]));
								// The list is only changed on the main thread here, where the
								// adapter reads it.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										addMissing(reseponseMessages);
										Collections.sort(messages, msgIdComparator);
										filterDatetime(messages);
										adapter.notifyDataSetChanged();
										listView.setSelection(listView
												.getCount() - 1);
									}
								});
							} else if (ret == 2) {
								message.inUploadState = 3;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										offlineView.show();
									}
								});
							} else {
								message.inUploadState = 3;
							}
						} catch (Exception e) {
							message.inUploadState = 3;
							CrashHandler.printError(e);
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						message.inUploadState = 3;
						CrashHandler.printError(error);
						error.printStackTrace();
					}

					@Override
					public void onFinish() {
						// Hides the bar in both cases, and shows the resend icon only when the
						// letter didn't reach state 0.
						if (message.inUploadState == 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									viewHolder.progressBar.setVisibility(View.GONE);
								}
							});

						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									viewHolder.progressBar.setVisibility(View.GONE);
									viewHolder.resendIcon.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				});
	}

	/**
	 * Reacts to a broadcast naming a letter that is already stored, by msgid and pmid. It loads
	 * that row and appends it when it belongs to this conversation and isn't listed yet. The list
	 * is then re-sorted, its time flags recomputed and the view scrolled to the end.
	 */
	private class UpdateUnreadMessage extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("refresh_message_unread_action")) {
				int msgid = intent.getIntExtra("msgid", 0);
				int pmid = intent.getIntExtra("pmid", 0);
				// A conversation with no pmid yet adopts the pmid of the session stored for the
				// same peer.
				if (PrivateLetter.this.session.getPmid() == 0) {
					// a conversation not yet begun takes the one its peer's letter began
					SessionBean begun = sessionStore.findSessionByFuid(PrivateLetter.this.session.getFuid());
					if (begun != null) {
						PrivateLetter.this.session.setPmid(begun.getPmid());
					}
				}
				// msgid 0 means no letter, and only this conversation's letters are taken.
				if (msgid > 0 && pmid == PrivateLetter.this.session.getPmid()) {
					MessageBean message = (MessageBean) database.getUnique(
							MessageBean.class, "msgid=" + msgid + " and pmid="
									+ pmid);
					// contains relies on MessageBean.equals, so a letter already in the list is
					// not added twice.
					if (message != null && !messages.contains(message)) {
						messages.addLast(message);
						Collections.sort(messages, msgIdComparator);
						filterDatetime(messages);
						adapter.notifyDataSetChanged();
						listView.setSelection(listView.getCount() - 1);
					}
				}
			}
		}
	}

	/**
	 * Adds the letters the list doesn't hold yet (equal by msgid and pmid); the caller sorts. Unsent letters all have
	 * msgid 0 and are never matched by a delivered copy.
	 */
	final void addMissing(List letters) {
		for (Object letter : letters) {
			if (!messages.contains(letter)) {
				messages.addLast(letter);
			}
		}
	}

	/**
	 * Orders by ascending msgid and puts any letter with msgid 0, still unsent, after the
	 * delivered ones. For msgids [5, 0, 3] the sorted order is [3, 5, 0].
	 */
	Comparator msgIdComparator = new Comparator() {
		@Override
		public int compare(Object item1, Object item2) {
			int result = 1;
			MessageBean info1 = (MessageBean) item1;
			MessageBean info2 = (MessageBean) item2;
			if (info1.getMsgid() == 0) {
				result = 1;
			} else if (info2.getMsgid() == 0) {
				result = -1;
			} else if (info1.getMsgid() > info2.getMsgid()) {
				result = 1;
			} else if (info1.getMsgid() < info2.getMsgid()) {
				result = -1;
			} else {
				result = 0;
			}
			return result;
		}
	};

	/**
	 * Holds the activity weakly, so a queued message doesn't keep a closed screen in memory.
	 */
	static class MyHandler extends Handler {
		WeakReference activityRef;

		MyHandler(PrivateLetter activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PrivateLetter activity = (PrivateLetter) activityRef.get();
			// what 1 shows the progress overlay and 4 hides it. what 2 redraws the list,
			// recomputes its time flags and selects the row at the list's size.
			switch (msg.what) {
			case 1: {
				activity.progressLayout.setVisibility(View.VISIBLE);
				break;
			}
			case 2: {
				activity.adapter.notifyDataSetChanged();
				int lastCount = activity.messages.size();
				activity.filterDatetime(activity.messages);
				activity.listView.setSelection(lastCount);
				break;
			}
			case 4: {
				activity.progressLayout.setVisibility(View.GONE);
				break;
			}
			}
		}
	}

}
