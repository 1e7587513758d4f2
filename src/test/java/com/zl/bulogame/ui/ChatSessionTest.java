/*
 * Drives the ChatSession screen under Robolectric against a local BackendServer, reusing
 * ChatRoomsTest's helpers for a second user's HTTP calls, list waits, pulls and photo picks. Each
 * test starts from a freshly started and reset server and a new app process, opens the session
 * with its room extras, then checks loading order, pushes, sending and failures through the list's
 * ViewHolders and what the second user reads back. A message's inMsgState is asserted as 1 right
 * after a send, 0 once sent and 2 after a refused or unreachable call.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.JPushReceiverTest;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.ui.chat.ChatMessageAdapter;

import java.util.Set;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The other version of the room screen, opened by its own extras: reading and sending through its own service. */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionTest {

	/**
	 * Replaced before each test, so failures queued with failNext and messages said in one test
	 * belong to that test only.
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// The server is started and reset before newProcess, so the app of this test meets an
		// empty room.
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** Starts the app to its tabs (the user is registered, the board picked), then opens the room's session. */
	static ChatSession openSession() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AppHost.startApp();
		Intent intent = new Intent(app, ChatSession.class);
		// The session takes the room id and board id as ints, unlike the string extras ChatRooms
		// is opened with; the name is what the title bar must show.
		intent.putExtra("chatRoomId", ChatRoomsTest.ROOM);
		intent.putExtra("chatRoomName", "勇者传说专区");
		intent.putExtra("discuzId", 28);
		ChatSession session;
		// the room's answer waits until the screen is shown, as on a device, where the window is laid out first
		// (the stand-in answers under its own lock when it runs in this process)
		synchronized (BackendServer.start()) {
			// Setup runs while this thread holds the server's monitor, so the room's answer cannot
			// arrive before the activity is laid out.
			session = Robolectric.buildActivity(ChatSession.class, intent).setup().get();
		}
		// Called after the monitor is released, so any call it makes to the server is not held up
		// by the lock above.
		AppHost.startServices();
		return session;
	}

	/** The session, once the user's profile has loaded (so the session sends) and its first messages are shown. */
	static ChatSession openLoadedSession() throws Exception {
		ChatSession session = openSession();
		// The profile must load before the first load is awaited, since without it the session
		// refuses to send.
		ChatRoomsTest.loadProfile();
		assertTrue(ChatRoomsTest.waitForLoad(session));
		return session;
	}

	static IMessage message(ListView list, int i) {
		// Skips the pull header, so i = 0 is the oldest message the list holds.
		return (IMessage) list.getItemAtPosition(list.getHeaderViewsCount() + i);
	}

	@Test
	public void theSessionLoadsTheRoomNewestLastAndAPullLoadsOlderOnes() throws Exception {
		String other = ChatRoomsTest.otherUser("小明");
		// Twelve messages against a first load of ten: the list opens on 消息3 to 消息12, and the pull
		// adds 消息1 and 消息2 for twelve.
		for (int i = 1; i <= 12; i++) {
			ChatRoomsTest.say(other, "消息" + i);
		}
		ChatSession session = openSession();
		assertEquals("勇者传说专区", ((TitleBar) session.findViewById(R.id.layout_title_bar)).getTitle().getText().toString());
		ListView list = ChatRoomsTest.list(session);
		assertTrue(ChatRoomsTest.waitForMessages(list, 10));
		assertEquals("消息3", message(list, 0).getContent());
		// the newest is in view
		final ListView shown = list;
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shown.getLastVisiblePosition() >= shown.getHeaderViewsCount() + 9;
			}
		}, 2000));
		assertEquals("消息12", message(list, 9).getContent());

		ChatRoomsTest.pullDown(list);
		assertTrue(ChatRoomsTest.waitForMessages(list, 12));
		assertEquals("消息1", message(list, 0).getContent());
		assertEquals("消息12", message(list, 11).getContent());
		// A further pull must ask for nothing and leave all twelve.
		ChatRoomsTest.pullPastTheOldest(list);
	}

	@Test
	public void aPushedMessageJoinsTheListWithItsTime() throws Exception {
		ChatSession session = openSession();
		ListView list = ChatRoomsTest.list(session);
		assertTrue(ChatRoomsTest.waitForLoad(session));
		// The room opened empty, so the pushed message is the first and only row.
		JPushReceiverTest.push("40", server.roomMessage(ChatRoomsTest.ROOM, "阿飞", "有人一起打副本吗"));
		assertTrue(ChatRoomsTest.waitForMessages(list, 1));
		// the first message in the room shows its time
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals(View.VISIBLE, ((ChatMessageAdapter.ViewHolder) row.getTag()).dateText.getVisibility());
	}

	@Test
	public void aTextWithEmojiIsSentThroughTheSessionsServiceAndAnEmptyOneIsNot() throws Exception {
		String other = ChatRoomsTest.otherUser("小红");
		ChatSession session = openLoadedSession();
		ListView list = ChatRoomsTest.list(session);

		// Nothing is typed yet: the send must give the toast and add no row.
		assertTrue(session.findViewById(R.id.btn_send).performClick());
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ChatRoomsTest.messageCount(list));

		EditText edit = (EditText) session.findViewById(R.id.et_content);
		ChatRoomsTest.tapInto(edit);
		edit.append("晚上好");
		assertTrue(session.findViewById(R.id.btn_emoji).performClick());
		EmojiLayout emoji = (EmojiLayout) session.findViewById(R.id.layout_emoji);
		((GridView) emoji.getChildAt(0)).performItemClick(null, 1, 1);
		String typed = edit.getText().toString();
		assertTrue(typed, typed.matches("晚上好<ef\\d{4}ef>"));

		assertTrue(session.findViewById(R.id.btn_send).performClick());
		assertEquals(1, ChatRoomsTest.messageCount(list));
		IMessage sent = message(list, 0);
		assertEquals(1, sent.inMsgState);
		assertTrue(ChatRoomsTest.waitForState(sent, 0));
		// Children are indexed among visible rows, hence subtracting getFirstVisiblePosition from
		// the adapter position.
		View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		assertEquals(View.GONE, ((ChatMessageAdapter.ViewHolder) row.getTag()).progressBar.getVisibility());
		// the room's first message shows its time
		assertEquals(View.VISIBLE, ((ChatMessageAdapter.ViewHolder) row.getTag()).dateText.getVisibility());
		JSONObject read = ChatRoomsTest.latest(other).getJSONObject(0);
		assertEquals(typed, read.getString("content"));
		// The lastid the other user reads equals the sent message's, so the sent message carries
		// the server's id.
		assertEquals(sent.getLastid(), read.getInt("lastid"));
	}

	@Test
	public void aRowDrawnAgainShowsItsOwnFaceAndPhoto() throws Exception {
		ChatRoomsTest.say(ChatRoomsTest.otherUser("小明"), "你好");
		ChatSession session = openLoadedSession();
		ListView list = ChatRoomsTest.list(session);
		assertTrue(ChatRoomsTest.waitForMessages(list, 1));
		// drawn in a row that showed another user's face, theirs (they have none) is the default one
		int first = list.getHeaderViewsCount();
		View row = list.getAdapter().getView(first, null, list);
		((ChatMessageAdapter.ViewHolder) row.getTag()).faceView.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		row = list.getAdapter().getView(first, row, list);
		assertTrue(((ChatMessageAdapter.ViewHolder) row.getTag()).faceView.getDrawable() instanceof StateListDrawable);

		// Back closes the photo menu
		assertTrue(session.findViewById(R.id.btn_add).performClick());
		session.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		final View menu = session.findViewById(R.id.select_pic_ll);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return menu.getVisibility() == View.GONE;
			}
		}, 2000));

		// a sent photo keeps its proportions and opens full size
		ChatRoomsTest.sendPhoto(session, ChatRoomsTest.galleryPhoto(120, 80));
		IMessage sent = message(list, 1);
		assertTrue(ChatRoomsTest.waitForState(sent, 0));
		ChatMessageAdapter.ViewHolder drawn = (ChatMessageAdapter.ViewHolder) list.getAdapter()
				.getView(first + 1, null, list).getTag();
		assertEquals(3 * drawn.imageView.getLayoutParams().height, 2 * drawn.imageView.getLayoutParams().width);
		assertTrue(((ChatMessageAdapter.ViewHolder) list.getChildAt(first + 1 - list.getFirstVisiblePosition())
				.getTag()).imageView.performClick());
		assertArrayEquals(new String[] { sent.getPicture() }, AppHost.nextStarted().getStringArrayExtra("images"));

		// a photo not yet sent, drawn in the row of a sent one, shows itself and opens no preview
		server.failNext("/uploads/chatroom", 1, "上传失败");
		ChatRoomsTest.sendPhoto(session, ChatRoomsTest.galleryPhoto(30, 80));
		assertTrue(ChatRoomsTest.waitForState(message(list, 2), 2));
		View failed = list.getChildAt(first + 2 - list.getFirstVisiblePosition());
		// An unsent photo has no URL to preview, so its click is not handled.
		assertFalse(((ChatMessageAdapter.ViewHolder) failed.getTag()).imageView.performClick());
		final View held = list.getChildAt(first + 1 - list.getFirstVisiblePosition());
		// The sent photo's row must have its picture before it is reused, or an empty drawable
		// would prove nothing.
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ChatMessageAdapter.ViewHolder) held.getTag()).imageView.getDrawable() != null;
			}
		}, 20000));
		// Rebinding that row to the failed 30x80 photo must show a picture taller than wide, that
		// is its own, not the 120x80 one left in it.
		ChatMessageAdapter.ViewHolder shown = (ChatMessageAdapter.ViewHolder) list.getAdapter().getView(first + 2, held, list)
				.getTag();
		Drawable picture = shown.imageView.getDrawable();
		assertTrue(picture.getIntrinsicHeight() > picture.getIntrinsicWidth());
		assertFalse(shown.imageView.performClick());
	}

	@Test
	public void theRoomsPushesAreTakenAgainAfterAPause() throws Exception {
		ChatSession session = openLoadedSession();
		Instrumentation instrumentation = new Instrumentation();
		// Pause then resume through Instrumentation; after the resume the push library's static
		// tags, read by reflection, must hold chatroom_2801.
		instrumentation.callActivityOnPause(session);
		instrumentation.callActivityOnResume(session);
		Set<String> tags = ReflectionHelpers.getStaticField(JPushInterface.class, "tags");
		assertTrue(tags.contains("chatroom_" + ChatRoomsTest.ROOM));
	}

	@Test
	public void aTextSentWhenTheServerCantBeReachedIsMarkedFailed() throws Exception {
		ChatSession session = openLoadedSession();
		// Code 0 with no message stands for a server that cannot be reached, not one that refuses.
		server.failNext("/chatroom/sendmsg", 0, null);
		((EditText) session.findViewById(R.id.et_content)).append("第一句");
		assertTrue(session.findViewById(R.id.btn_send).performClick());
		assertTrue(ChatRoomsTest.waitForState(message(ChatRoomsTest.list(session), 0), 2));
	}
}
