package com.zl.bulogame.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.InternalService;
import com.zl.bulogame.JPushReceiverTest;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.ui.chat.ChatAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The board's chat room (tab 1): reading, sending text and photos, and the rows' actions. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomsTest {

	static final int ROOM = 2801;

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** Starts the app, shows the board tab (it picks the board) and then the room tab. */
	static ChatRooms openRoomTab() throws Exception {
		MainTab tabs = AppHost.startApp();
		final Activity board = AppHost.showCurrentTab(tabs);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(board.getWindow().getDecorView(), "欢迎来到专区") > 0;
			}
		}, 20000));
		MainTab.setIndicate(1);
		return (ChatRooms) AppHost.showCurrentTab(tabs);
	}

	/** The room tab, once the user's profile has loaded (so the room sends) and the room's first messages are shown. */
	static ChatRooms openLoadedRoom() throws Exception {
		ChatRooms room = openRoomTab();
		loadProfile();
		assertTrue(waitForLoad(room));
		return room;
	}

	static ListView list(Activity room) {
		return (ListView) room.findViewById(R.id.lv_private_letter);
	}

	/** The messages the room's list holds, oldest first (the pull header is not one). */
	static ChatMessage message(ListView list, int i) {
		return (ChatMessage) list.getItemAtPosition(list.getHeaderViewsCount() + i);
	}

	static int messageCount(ListView list) {
		return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount();
	}

	static boolean waitForMessages(final ListView list, final int n) throws Exception {
		return AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return messageCount(list) == n;
			}
		}, 20000);
	}

	/** Drags the list down from its top far enough to release into a refresh, as a finger would. */
	static void pullDown(final ListView list) throws Exception {
		// scrolled up to the oldest first
		list.setSelection(0);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getFirstVisiblePosition() == 0;
			}
		}, 5000));
		long t = SystemClock.uptimeMillis();
		int[] ys = { 10, 20, 400, 800 };
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			list.onTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
	}

	/** A tap into a text box: it takes the focus and gets the click. */
	static void tapInto(EditText edit) {
		edit.requestFocus();
		shadowOf((Activity) edit.getContext()).setCurrentFocus(edit);
		edit.performClick();
	}

	/** Waits until the room's first load has shown its list. */
	static boolean waitForLoad(Activity room) throws Exception {
		final ListView list = list(room);
		return AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE;
			}
		}, 20000);
	}

	/**
	 * The app's own service fetches the signed-in user's profile (as its LOAD_USERINFO action does), so the user
	 * counts as one who has filled in a profile: the room lets such a user send.
	 */
	static void loadProfile() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.startService(new Intent("com.zl.bulogame.action.LOAD_USERINFO").setClass(app, InternalService.class));
		AppHost.startServices();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Global.get().getUserinfo(true) != null;
			}
		}, 20000));
	}

	// ---------------------------------------------------------------- another user, over HTTP

	/** Calls the backend as another device would; returns the JSON answer. */
	static JSONObject call(String path, String token, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + BackendServer.HOST + ":" + BackendServer.API_PORT
				+ path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (token != null) {
			c.setRequestProperty("Cookie", "access_token=" + token);
		}
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		return new JSONObject(new String(DownloadManagerUiTest.read(c.getInputStream()), "UTF-8"));
	}

	/** Registers another user named nickname; returns its token. Call before the app signs in. */
	static String otherUser(String nickname) throws Exception {
		return call("/user/member/anonymousreg_v3", null, "alias", nickname, "nickname", nickname, "gender", "2")
				.getJSONObject("result").getString("token");
	}

	static void say(String token, String content) throws Exception {
		assertEquals(0, call("/chatroom/sendmsg", token, "roomid", "" + ROOM, "content", content).getInt("ret"));
	}

	/** The room's latest messages as another user's next load reads them. */
	static JSONArray latest(String token) throws Exception {
		return call("/chatroom/getmsg", token, "roomid", "" + ROOM, "flag", "0", "limit", "10").getJSONArray("result");
	}

	// ---------------------------------------------------------------- job 1

	@Test
	public void theRoomTabLoadsTheLatestMessagesNewestLastAndAPullLoadsOlderOnes() throws Exception {
		String other = otherUser("小明");
		for (int i = 1; i <= 13; i++) {
			say(other, "消息" + i);
		}
		ChatRooms room = openRoomTab();
		ListView list = list(room);
		assertTrue(waitForMessages(list, 10));
		assertEquals("消息4", message(list, 0).getContent());
		assertEquals("消息13", message(list, 9).getContent());
		assertEquals("小明", message(list, 9).getNickname());
		assertFalse(message(list, 9).isComMsg());
		// the newest is in view
		final ListView rows = list;
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getLastVisiblePosition() >= rows.getHeaderViewsCount() + 9;
			}
		}, 5000));

		pullDown(list);
		assertTrue(waitForMessages(list, 13));
		assertEquals("消息1", message(list, 0).getContent());
		assertEquals("消息4", message(list, 3).getContent());
		assertEquals("消息13", message(list, 12).getContent());
		pullPastTheOldest(list);

		assertAllRead(room);
	}

	/** All is read: back on the board, its refresh lights no new-message dot on the chat tab. */
	public static void assertAllRead(ChatRooms room) throws Exception {
		MainTab tabs = (MainTab) room.getParent();
		MainTab.setIndicate(0);
		GameDiscuz board = (GameDiscuz) AppHost.showCurrentTab(tabs);
		// the board stores its room in the step that compares the read mark
		PrefsHelper.putInt("key_chat_room_id", 0);
		board.onRefresh();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PrefsHelper.getInt("key_chat_room_id", 0) != 0;
			}
		}, 15000));
		assertEquals(View.GONE, tabs.findViewById(R.id.iv_new_message).getVisibility());
	}

	/** A pull past the oldest message asks for nothing and closes its header. */
	static void pullPastTheOldest(ListView list) throws Exception {
		int count = messageCount(list);
		pullDown(list);
		AppHost.runUntil(AppHost.NEVER, 500);
		assertEquals(0, AppHost.countText(list, "正在刷新..."));
		assertEquals(count, messageCount(list));
	}

	@Test
	public void theRoomMarksTheUserOnlineWhileOpenAndOfflineWhenItCloses() throws Exception {
		GameDiscuzTest.openBoard();
		final int uid = PrefsHelper.getInt("user.uid", 0);
		assertFalse(server.roomOnline(ROOM).contains(uid));
		// the board's group-chat button opens the room on its own with these extras (for a signed-in account)
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRooms.class);
		intent.putExtra("roomid", "" + ROOM);
		intent.putExtra("roomName", "聊天室");
		intent.putExtra("discuzId", "28");
		ActivityController<ChatRooms> controller = Robolectric.buildActivity(ChatRooms.class, intent).setup();
		assertTrue(waitForLoad(controller.get()));
		assertTrue(server.roomOnline(ROOM).contains(uid));

		controller.pause().stop().destroy();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !server.roomOnline(ROOM).contains(uid);
			}
		}, 20000));
	}

	@Test
	public void boardOnesGroupChatButtonOpensTheRoomAndBackLeavesIt() throws Exception {
		// only board 1 shows the button
		server.seedBoard(1, "一号专区", 101);
		server.seedTopic(1, 0, "欢迎来到专区", "一号");
		PrefsHelper.putInt("key_discuz_id", 1);
		GameDiscuz board = MyProfileTest.signedInBoard();
		View button = board.findViewById(R.id.btn_group_chat);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		ChatRooms room = MyProfileTest.next(ChatRooms.class);
		room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(room.isFinishing());
	}

	// ---------------------------------------------------------------- job 2

	@Test
	public void aTextWithEmojiShowsSendingThenSentAndOthersReadIt() throws Exception {
		String other = otherUser("小红");
		ChatRooms room = openRoomTab();
		loadProfile();
		final ListView list = list(room);
		assertTrue(waitForLoad(room));

		EditText edit = (EditText) room.findViewById(R.id.et_content);
		tapInto(edit);
		edit.append("大家好");
		assertTrue(room.findViewById(R.id.btn_emoji).performClick());
		EmojiLayout emoji = (EmojiLayout) room.findViewById(R.id.layout_emoji);
		assertEquals(View.VISIBLE, emoji.getVisibility());
		GridView grid = (GridView) emoji.getChildAt(0);
		grid.performItemClick(null, 0, 0);
		String typed = edit.getText().toString();
		assertTrue(typed, typed.matches("大家好<ef\\d{4}ef>"));

		assertTrue(room.findViewById(R.id.btn_send).performClick());
		assertEquals("", edit.getText().toString());
		assertEquals(1, messageCount(list));
		ChatMessage sent = message(list, 0);
		assertEquals(typed, sent.getContent());
		assertTrue(sent.isComMsg());
		assertEquals(1, sent.inMsgState);
		assertTrue(waitForState(sent, 0));
		assertEquals(View.GONE, row(list, 0).sendProgress.getVisibility());
		assertEquals(View.VISIBLE, row(list, 0).dateView.getVisibility());
		assertTrue(sent.getLastid() > 0);
		JSONObject read = latest(other).getJSONObject(0);
		assertEquals(typed, read.getString("content"));
		assertEquals(sent.getLastid(), read.getInt("lastid"));
	}

	@Test
	public void anEmptyMessageIsNotSentButSpacesAre() throws Exception {
		String other = otherUser("小红");
		ChatRooms room = openLoadedRoom();
		((EditText) room.findViewById(R.id.et_content)).append("");
		assertTrue(room.findViewById(R.id.btn_send).performClick());
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, messageCount(list(room)));
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertEquals(0, latest(other).length());

		// spaces are text to the app: they go, and end sent
		((EditText) room.findViewById(R.id.et_content)).append("   ");
		assertTrue(room.findViewById(R.id.btn_send).performClick());
		assertTrue(waitForState(message(list(room), 0), 0));
	}

	// ---------------------------------------------------------------- job 3

	/** A photo in the device's gallery, w x h pixels. */
	static Uri galleryPhoto(int w, int h) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-" + w + "x" + h + ".png");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return Uri.fromFile(f);
	}

	/** Taps "+", picks the album in the photo menu and chooses the photo there. */
	static void sendPhoto(Activity room, Uri photo) throws Exception {
		assertTrue(room.findViewById(R.id.btn_add).performClick());
		assertEquals(View.VISIBLE, room.findViewById(R.id.select_pic_ll).getVisibility());
		assertTrue(room.findViewById(R.id.btn_pic_from_album).performClick());
		Intent pick = AppHost.nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
	}

	/** The row on screen showing the i-th message. */
	static ChatAdapter.ViewHolder row(ListView list, int i) {
		View row = list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
		return (ChatAdapter.ViewHolder) row.getTag();
	}

	/** Waits until the message reaches the state, then lets the row show it (the state is set off the main thread). */
	static boolean waitForState(final IMessage m, final int state) throws Exception {
		boolean reached = AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return m.inMsgState == state;
			}
		}, 20000);
		AppHost.runUntil(AppHost.NEVER, 200);
		return reached;
	}

	@Test
	public void aPickedPhotoUploadsAndShowsInTheRoom() throws Exception {
		String other = otherUser("小红");
		ChatRooms room = openLoadedRoom();
		// Back closes the photo menu, in the room
		assertTrue(room.findViewById(R.id.btn_add).performClick());
		room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		final View menu = room.findViewById(R.id.select_pic_ll);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return menu.getVisibility() == View.GONE;
			}
		}, 2000));
		assertEquals(1, ((MainTab) room.getParent()).getTabHost().getCurrentTab());
		sendPhoto(room, galleryPhoto(120, 80));

		ListView list = list(room);
		assertEquals(1, messageCount(list));
		ChatMessage sent = message(list, 0);
		assertEquals(2, sent.getShowType());
		assertEquals(1, sent.inMsgState);
		AppHost.runUntil(AppHost.NEVER, 0);
		assertEquals(View.VISIBLE, row(list, 0).imageView.getVisibility());
		assertTrue(waitForState(sent, 0));
		assertTrue(sent.getPicture(), sent.getPicture().matches("http://.*/files/.*"));

		JSONObject read = latest(other).getJSONObject(0);
		assertEquals(2, read.getInt("type"));
		assertEquals(sent.getPicture(), read.getString("picture"));
		// drawn again, the sent photo keeps its proportions
		View again = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		ViewGroup.LayoutParams size = ((ChatAdapter.ViewHolder) again.getTag()).imageView.getLayoutParams();
		assertEquals(3 * size.height, 2 * size.width);

		// a second photo, not yet sent, drawn in the row that showed the first, shows itself
		final ListView rows = list;
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return row(rows, 0).imageView.getDrawable() != null;
			}
		}, 20000));
		server.failNext("/uploads/chatroom", 1, "上传失败");
		sendPhoto(room, galleryPhoto(30, 80));
		assertTrue(waitForState(message(list, 1), 2));
		View held = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		View shown = list.getAdapter().getView(list.getHeaderViewsCount() + 1, held, list);
		android.graphics.drawable.Drawable picture = ((ChatAdapter.ViewHolder) shown.getTag()).imageView.getDrawable();
		assertTrue(picture.getIntrinsicHeight() > picture.getIntrinsicWidth());
		// and, not sent, it opens no preview as the sent one there did
		assertFalse(((ChatAdapter.ViewHolder) shown.getTag()).imageView.performClick());
	}

	@Test
	public void aFailedUploadMarksThePhotoFailedAndItsResendSendsIt() throws Exception {
		String other = otherUser("小红");
		ChatRooms room = openLoadedRoom();
		server.failNext("/uploads/chatroom", 1, "上传失败");
		sendPhoto(room, galleryPhoto(60, 40));

		ListView list = list(room);
		ChatMessage failed = message(list, 0);
		assertTrue(waitForState(failed, 2));
		assertEquals(View.VISIBLE, row(list, 0).resendView.getVisibility());
		assertEquals(View.GONE, row(list, 0).sendProgress.getVisibility());
		assertEquals(0, latest(other).length());
		// it opens no preview
		assertFalse(row(list, 0).imageView.performClick());

		// a failed photo offers only the resend
		assertTrue(row(list, 0).imageView.performLongClick());
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, menu.findViewById(R.id.txt_copy).getVisibility());
		assertTrue(menu.findViewById(R.id.txt_resend).performClick());
		assertEquals(1, failed.inMsgState);
		// while it is sent again, a long press offers no second resend
		assertTrue(row(list, 0).imageView.performLongClick());
		menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, menu.findViewById(R.id.txt_resend).getVisibility());
		assertTrue(waitForState(failed, 0));
		assertEquals(1, messageCount(list));
		assertEquals(failed.getPicture(), latest(other).getJSONObject(0).getString("picture"));
	}

	// ---------------------------------------------------------------- job 4

	@Test
	public void anotherUsersRowOpensTheirProfileAndCopiesTheirText() throws Exception {
		String other = otherUser("小明");
		say(other, "来看看<ef0001ef>");
		int otherUid = latest(other).getJSONObject(0).getInt("uid");
		ChatRooms room = openRoomTab();
		ListView list = list(room);
		assertTrue(waitForMessages(list, 1));

		assertTrue(row(list, 0).faceView.performClick());
		Intent profile = AppHost.nextStarted();
		assertEquals(MyProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals(otherUid, profile.getIntExtra("fuid", 0));
		// drawn in a row that showed another user's face, theirs (they have none) is the default one
		View faceRow = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		((ChatAdapter.ViewHolder) faceRow.getTag()).faceView.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		faceRow = list.getAdapter().getView(list.getHeaderViewsCount(), faceRow, list);
		assertTrue(((ChatAdapter.ViewHolder) faceRow.getTag()).faceView.getDrawable() instanceof StateListDrawable);
		// their profile says they have posted nothing
		MyProfile shown = AppHost.launch(MyProfile.class, profile);
		MyProfileTest.waitText(shown, "小明");
		assertEquals(View.VISIBLE, shown.findViewById(R.id.lv_topic_empty).getVisibility());

		// a received text offers only the copy
		assertTrue(row(list, 0).contentView.performLongClick());
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, menu.findViewById(R.id.txt_resend).getVisibility());
		assertTrue(menu.findViewById(R.id.txt_copy).performClick());
		ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("来看看<ef0001ef>", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void theMembersButtonListsTheBoardsMembersAndOpensTheirProfiles() throws Exception {
		ChatRooms room = openRoomTab();
		room.findViewById(R.id.btn_right).performClick();
		final ListView list = (ListView) RegisterTest.follow(UnionMember2.class).findViewById(R.id.list);
		// the board's moderator and the user, who joined the board when the app registered
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return NewsTest.rows(list) == 2;
			}
		}, 10000));
		int position = list.getHeaderViewsCount() + 1;
		View row = list.getAdapter().getView(position, null, list);
		assertEquals("游客" + PrefsHelper.getInt("user.uid", 0),
				((TextView) row.findViewById(R.id.tv_nickname)).getText().toString());

		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent profile = AppHost.nextStarted();
		assertEquals(MyProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals("专区版主", profile.getStringExtra("nickname"));
	}

	@Test
	public void aSentPhotoOpensFullSizeWhenTapped() throws Exception {
		ChatRooms room = openLoadedRoom();
		sendPhoto(room, galleryPhoto(60, 40));
		ListView list = list(room);
		ChatMessage sent = message(list, 0);
		assertTrue(waitForState(sent, 0));

		assertTrue(row(list, 0).imageView.performClick());
		Intent preview = AppHost.nextStarted();
		assertEquals(HDImagePreview.class.getName(), preview.getComponent().getClassName());
		assertArrayEquals(new String[] { sent.getPicture() }, preview.getStringArrayExtra("images"));
	}

	// ---------------------------------------------------------------- the rules the jobs rest on

	@Test
	public void aFailedFirstLoadOffersARetryAndAnOfflineAnswerShowsTheOfflineView() throws Exception {
		String other = otherUser("小明");
		say(other, "在吗");
		server.failNext("/chatroom/getmsg", 1, "服务器忙");
		ChatRooms room = openRoomTab();
		final LoadingEmpty empty = (LoadingEmpty) room.findViewById(R.id.layout_loading_empty);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(empty, "点击重新加载") > 0;
			}
		}, 20000));
		ListView list = list(room);
		assertEquals(0, messageCount(list));

		assertTrue(empty.performClick());
		assertTrue(waitForMessages(list, 1));
		assertEquals("在吗", message(list, 0).getContent());

		server.failNext("/chatroom/getmsg", 2, "登录已失效,请重新登录");
		assertTrue(empty.performClick());
		final View offline = room.findViewById(R.id.alert_offline_dialog);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return offline.getVisibility() == View.VISIBLE;
			}
		}, 20000));
	}

	@Test
	public void aRefusedPullKeepsTheListAndTheNextPullLoadsTheOlderOnes() throws Exception {
		String other = otherUser("小明");
		for (int i = 1; i <= 12; i++) {
			say(other, "消息" + i);
		}
		ChatRooms room = openRoomTab();
		ListView list = list(room);
		assertTrue(waitForMessages(list, 10));

		server.failNext("/chatroom/getmsg", 4, "没有更多了");
		pullDown(list);
		GameDiscuzTest.waitPullClosed(list);
		assertEquals(10, messageCount(list));
		assertEquals("消息3", message(list, 0).getContent());

		pullDown(list);
		assertTrue(waitForMessages(list, 12));
		assertEquals("消息1", message(list, 0).getContent());
	}

	@Test
	public void aRefusedTextIsMarkedFailedAndItsMenuResendsIt() throws Exception {
		String other = otherUser("小红");
		ChatRooms room = openLoadedRoom();
		ListView list = list(room);

		server.failNext("/chatroom/sendmsg", 6, "发言太快了");
		EditText edit = (EditText) room.findViewById(R.id.et_content);
		edit.append("第一句");
		assertTrue(room.findViewById(R.id.btn_send).performClick());
		ChatMessage failed = message(list, 0);
		assertTrue(waitForState(failed, 2));
		assertEquals(View.VISIBLE, row(list, 0).resendView.getVisibility());
		assertEquals(0, latest(other).length());

		// a failed text offers both the copy and the resend
		assertTrue(row(list, 0).contentView.performLongClick());
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.txt_copy).getVisibility());
		assertTrue(menu.findViewById(R.id.txt_resend).performClick());
		assertTrue(waitForState(failed, 0));
		assertEquals(View.GONE, row(list, 0).resendView.getVisibility());
		assertEquals("第一句", latest(other).getJSONObject(0).getString("content"));

		// another's message comes by push
		JPushReceiverTest.push("40", server.roomMessage(ROOM, "阿飞", "人呢"));
		assertTrue(waitForMessages(list, 2));
		// an answer that the user is offline fails the message and shows the offline view
		server.failNext("/chatroom/sendmsg", 2, "登录已失效,请重新登录");
		edit.append("第二句");
		assertTrue(room.findViewById(R.id.btn_send).performClick());
		assertTrue(waitForState(message(list, 2), 2));
		assertEquals(View.VISIBLE, room.findViewById(R.id.alert_offline_dialog).getVisibility());
		// the refused messages leave what the room showed read once the user leaves the tab
		ReflectionHelpers.callInstanceMethod(Activity.class, room, "performPause");
		assertAllRead(room);
	}

	@Test
	public void aTextOrPhotoSentWhenTheServerCantBeReachedIsMarkedFailed() throws Exception {
		ChatRooms room = openLoadedRoom();
		ListView list = list(room);
		server.failNext("/chatroom/sendmsg", 0, null);
		((EditText) room.findViewById(R.id.et_content)).append("第一句");
		assertTrue(room.findViewById(R.id.btn_send).performClick());
		assertTrue(waitForState(message(list, 0), 2));
		server.failNext("/uploads/chatroom", 0, null);
		sendPhoto(room, galleryPhoto(60, 40));
		assertTrue(waitForState(message(list, 1), 2));
	}

	@Test
	public void loadedMessagesKnowTheUsersOwnAndShowEmojiCodesAsPictures() throws Exception {
		String other = otherUser("小明");
		say(other, "你好<ef0001ef>世界<ef0002ef>");
		ChatRooms room = openRoomTab();
		loadProfile();
		assertTrue(waitForMessages(list(room), 1));
		((EditText) room.findViewById(R.id.et_content)).append("我来了");
		assertTrue(room.findViewById(R.id.btn_send).performClick());
		assertTrue(waitForState(message(list(room), 1), 0));

		// the room opened again reads both back from the server
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRooms.class);
		ChatRooms again = Robolectric.buildActivity(ChatRooms.class, intent).setup().get();
		ListView list = list(again);
		assertTrue(waitForMessages(list, 2));
		ChatMessage theirs = message(list, 0);
		ChatMessage mine = message(list, 1);
		assertFalse(theirs.isComMsg());
		assertEquals("小明", theirs.getNickname());
		assertEquals(1, theirs.getShowType());
		assertTrue(mine.isComMsg());
		assertEquals("我来了", mine.getContent());
		assertEquals(theirs.getLastid() + 1, mine.getLastid());
		assertEquals(0, mine.inMsgState);

		CharSequence shown = row(list, 0).contentView.getText();
		assertEquals("你好<ef0001ef>世界<ef0002ef>", shown.toString());
		ImageSpan[] pictures = ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(2, pictures.length);
		Set<String> spans = new HashSet<String>();
		for (ImageSpan picture : pictures) {
			spans.add(((Spanned) shown).getSpanStart(picture) + "-" + ((Spanned) shown).getSpanEnd(picture));
		}
		// each code, brackets and all, is covered by its picture
		assertEquals(new HashSet<String>(Arrays.asList("2-12", "14-24")), spans);
	}

	@Test
	public void aTextAndAPhotoAreSentEvenIfMemoryIsCollectedWhileTheirAnswersWait() throws Exception {
		ChatRooms room = openLoadedRoom();
		ListView list = list(room);
		((EditText) room.findViewById(R.id.et_content)).append("在吗");
		assertTrue(room.findViewById(R.id.btn_send).performClick());
		sendPhoto(room, galleryPhoto(30, 20));

		// the answers arrive and wait for the main thread while the collector runs
		for (int i = 0; i < 30; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertTrue(waitForState(message(list, 0), 0));
		assertTrue(waitForState(message(list, 1), 0));
	}
}
