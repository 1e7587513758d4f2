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
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.InternalService;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.ui.chat.ChatAdapter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
		Context app = RuntimeEnvironment.getApplication();
		MainTab tabs = (MainTab) AppHost.follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()),
				MainTab.class, 30000);
		final Activity board = AppHost.showCurrentTab(tabs);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(board.getWindow().getDecorView(), "欢迎来到专区") > 0;
			}
		}, 20000));
		MainTab.setIndicate(1);
		return (ChatRooms) AppHost.showCurrentTab(tabs);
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
	static void pullDown(ListView list) {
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
		InputStream in = c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		in.close();
		return new JSONObject(body.toString("UTF-8"));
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

		pullDown(list);
		assertTrue(waitForMessages(list, 13));
		assertEquals("消息1", message(list, 0).getContent());
		assertEquals("消息4", message(list, 3).getContent());
		assertEquals("消息13", message(list, 12).getContent());
	}

	@Test
	public void theRoomMarksTheUserOnlineWhileOpenAndOfflineWhenItCloses() throws Exception {
		openRoomTab();
		int uid = PrefsHelper.getInt("user.uid", 0);
		// the board's group-chat button opens the room on its own with these extras (for a signed-in account)
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRooms.class);
		intent.putExtra("roomid", "" + ROOM);
		intent.putExtra("roomName", "聊天室");
		intent.putExtra("discuzId", "28");
		ActivityController<ChatRooms> controller = Robolectric.buildActivity(ChatRooms.class, intent).setup();
		assertTrue(waitForLoad(controller.get()));
		assertTrue(server.roomOnline(ROOM).contains(uid));

		controller.pause().stop().destroy();
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertFalse(server.roomOnline(ROOM).contains(uid));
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
		assertTrue(sent.getLastid() > 0);
		JSONObject read = latest(other).getJSONObject(0);
		assertEquals(typed, read.getString("content"));
		assertEquals(sent.getLastid(), read.getInt("lastid"));
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		String other = otherUser("小红");
		ChatRooms room = openRoomTab();
		loadProfile();
		assertTrue(waitForLoad(room));
		((EditText) room.findViewById(R.id.et_content)).append("");
		assertTrue(room.findViewById(R.id.btn_send).performClick());
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, messageCount(list(room)));
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertEquals(0, latest(other).length());
	}

	// ---------------------------------------------------------------- job 3

	/** A photo in the device's gallery, w x h pixels. */
	static Uri galleryPhoto(int w, int h) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-" + w + "x" + h + ".png");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return Uri.fromFile(f);
	}

	/** Taps "+", picks the album in the photo menu and chooses the photo there. */
	static void sendPhoto(ChatRooms room, Uri photo) throws Exception {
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
		ChatRooms room = openRoomTab();
		loadProfile();
		assertTrue(waitForLoad(room));
		sendPhoto(room, galleryPhoto(60, 40));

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
	}

	@Test
	public void aFailedUploadMarksThePhotoFailedAndItsResendSendsIt() throws Exception {
		String other = otherUser("小红");
		ChatRooms room = openRoomTab();
		loadProfile();
		assertTrue(waitForLoad(room));
		server.failNext("/uploads/chatroom", 1, "上传失败");
		sendPhoto(room, galleryPhoto(60, 40));

		ListView list = list(room);
		ChatMessage failed = message(list, 0);
		assertTrue(waitForState(failed, 2));
		assertEquals(View.VISIBLE, row(list, 0).resendView.getVisibility());
		assertEquals(View.GONE, row(list, 0).sendProgress.getVisibility());
		assertEquals(0, latest(other).length());

		// a failed photo offers only the resend
		assertTrue(row(list, 0).imageView.performLongClick());
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, menu.findViewById(R.id.txt_copy).getVisibility());
		assertTrue(menu.findViewById(R.id.txt_resend).performClick());
		assertEquals(1, failed.inMsgState);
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

		// a received text offers only the copy
		assertTrue(row(list, 0).contentView.performLongClick());
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, menu.findViewById(R.id.txt_resend).getVisibility());
		assertTrue(menu.findViewById(R.id.txt_copy).performClick());
		ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("来看看<ef0001ef>", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aSentPhotoOpensFullSizeWhenTapped() throws Exception {
		ChatRooms room = openRoomTab();
		loadProfile();
		assertTrue(waitForLoad(room));
		sendPhoto(room, galleryPhoto(60, 40));
		ListView list = list(room);
		ChatMessage sent = message(list, 0);
		assertTrue(waitForState(sent, 0));

		assertTrue(row(list, 0).imageView.performClick());
		Intent preview = AppHost.nextStarted();
		assertEquals(HDImagePreview.class.getName(), preview.getComponent().getClassName());
		assertArrayEquals(new String[] { sent.getPicture() }, preview.getStringArrayExtra("images"));
	}
}
