package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.ui.chat.ChatMessageAdapter;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The other version of the room screen, opened by its own extras: reading and sending through its own service. */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** Starts the app to its tabs (the user is registered, the board picked), then opens the room's session. */
	static ChatSession openSession() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AppHost.startApp();
		Intent intent = new Intent(app, ChatSession.class);
		intent.putExtra("chatRoomId", ChatRoomsTest.ROOM);
		intent.putExtra("chatRoomName", "勇者传说专区");
		intent.putExtra("discuzId", 28);
		return AppHost.launch(ChatSession.class, intent);
	}

	static IMessage message(ListView list, int i) {
		return (IMessage) list.getItemAtPosition(list.getHeaderViewsCount() + i);
	}

	@Test
	public void theSessionLoadsTheRoomNewestLastAndAPullLoadsOlderOnes() throws Exception {
		String other = ChatRoomsTest.otherUser("小明");
		for (int i = 1; i <= 12; i++) {
			ChatRoomsTest.say(other, "消息" + i);
		}
		ChatSession session = openSession();
		assertEquals("勇者传说专区", ((TitleBar) session.findViewById(R.id.layout_title_bar)).getTitle().getText().toString());
		ListView list = ChatRoomsTest.list(session);
		assertTrue(ChatRoomsTest.waitForMessages(list, 10));
		assertEquals("消息3", message(list, 0).getContent());
		assertEquals("消息12", message(list, 9).getContent());

		ChatRoomsTest.pullDown(list);
		assertTrue(ChatRoomsTest.waitForMessages(list, 12));
		assertEquals("消息1", message(list, 0).getContent());
		assertEquals("消息12", message(list, 11).getContent());
		ChatRoomsTest.pullPastTheOldest(list);
	}

	@Test
	public void aTextWithEmojiIsSentThroughTheSessionsServiceAndAnEmptyOneIsNot() throws Exception {
		String other = ChatRoomsTest.otherUser("小红");
		ChatSession session = openSession();
		ChatRoomsTest.loadProfile();
		assertTrue(ChatRoomsTest.waitForLoad(session));
		ListView list = ChatRoomsTest.list(session);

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
		View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		assertEquals(View.GONE, ((ChatMessageAdapter.ViewHolder) row.getTag()).progressBar.getVisibility());
		JSONObject read = ChatRoomsTest.latest(other).getJSONObject(0);
		assertEquals(typed, read.getString("content"));
		assertEquals(sent.getLastid(), read.getInt("lastid"));
	}

	@Test
	public void aRowDrawnAgainShowsItsOwnFaceAndPhoto() throws Exception {
		ChatRoomsTest.say(ChatRoomsTest.otherUser("小明"), "你好");
		ChatSession session = openSession();
		ChatRoomsTest.loadProfile();
		assertTrue(ChatRoomsTest.waitForLoad(session));
		ListView list = ChatRoomsTest.list(session);
		assertTrue(ChatRoomsTest.waitForMessages(list, 1));
		// drawn in a row that showed another user's face, theirs (they have none) is the default one
		int first = list.getHeaderViewsCount();
		View row = list.getAdapter().getView(first, null, list);
		((ChatMessageAdapter.ViewHolder) row.getTag()).faceView.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		row = list.getAdapter().getView(first, row, list);
		assertTrue(((ChatMessageAdapter.ViewHolder) row.getTag()).faceView.getDrawable() instanceof StateListDrawable);

		// a photo not yet sent, drawn in the row of a sent one, shows itself and opens no preview
		ChatRoomsTest.sendPhoto(session, ChatRoomsTest.galleryPhoto(120, 80));
		assertTrue(ChatRoomsTest.waitForState(message(list, 1), 0));
		server.failNext("/uploads/chatroom", 1, "上传失败");
		ChatRoomsTest.sendPhoto(session, ChatRoomsTest.galleryPhoto(30, 80));
		assertTrue(ChatRoomsTest.waitForState(message(list, 2), 2));
		View failed = list.getChildAt(first + 2 - list.getFirstVisiblePosition());
		assertFalse(((ChatMessageAdapter.ViewHolder) failed.getTag()).imageView.performClick());
		final View held = list.getChildAt(first + 1 - list.getFirstVisiblePosition());
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ChatMessageAdapter.ViewHolder) held.getTag()).imageView.getDrawable() != null;
			}
		}, 20000));
		ChatMessageAdapter.ViewHolder shown = (ChatMessageAdapter.ViewHolder) list.getAdapter().getView(first + 2, held, list)
				.getTag();
		Drawable picture = shown.imageView.getDrawable();
		assertTrue(picture.getIntrinsicHeight() > picture.getIntrinsicWidth());
		assertFalse(shown.imageView.performClick());
	}
}
