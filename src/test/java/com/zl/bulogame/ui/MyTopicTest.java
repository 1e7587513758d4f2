package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;

import backend.BackendServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My topics: the topics the user took part in, from the server, paged, each opening its detail. */
@RunWith(RobolectricTestRunner.class)
public class MyTopicTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** Clicks the list row that shows this text, as a finger does; returns the activity it started. */
	static Intent clickRow(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (AppHost.countText(adapter.getView(i, null, list), text) > 0) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return AppHost.nextStarted();
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** A tap on the pull's header (shown while it refreshes), which the list hands on as a row with id -1, opens nothing. */
	static void tapPullHeader(ListView list) {
		while (AppHost.nextStarted() != null) {
		}
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		assertEquals(null, AppHost.nextStarted());
	}

	/** In edit mode, picks the row that shows this text. */
	private static void pick(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (AppHost.countText(row, text) > 0) {
				row.findViewById(R.id.oper_iv).performClick();
			}
		}
	}

	/** The row with this title shows its emoji code as the emoji's picture, as the board does. */
	static void assertPictureIn(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name);
			CharSequence name = row == null ? "" : row.getText();
			if (title.equals(name.toString())) {
				assertTrue(name instanceof Spanned && ((Spanned) name).getSpans(0, name.length(), ImageSpan.class).length == 1);
				return;
			}
		}
		throw new AssertionError("no row shows " + title);
	}

	@Test
	public void myTopicsListWhatTheServerHoldsPagedAndOpenTheTopic() throws Exception {
		GameDiscuzTest.openBoard();
		int me = PrefsHelper.getInt("user.uid", 0);
		int first = 0;
		for (int i = 1; i <= 11; i++) {
			int topic = server.seedTopic(28, 0, "讨论" + i + (i == 11 ? "<ef0003ef>" : ""), "内容" + i);
			server.seedReply(topic, me, "我也来说两句", "");
			first = first == 0 ? topic : first;
		}
		// someone else's reply leaves my list alone
		server.seedReply(1, 7, "路过", "");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTopic.class);
		intent.putExtra("fuid", me);
		MyTopic screen = AppHost.launch(MyTopic.class, intent);
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(list, "讨论11<ef0003ef>"));
		assertTrue(GameDiscuzTest.waitForRow(list, "讨论2"));
		assertPictureIn(list, "讨论11<ef0003ef>");
		tapPullHeader(list);
		assertEquals(0, GameDiscuzTest.rowsWith(list, "讨论1"));
		assertEquals(0, GameDiscuzTest.rowsWith(list, "欢迎来到专区"));

		// scrolled to its end, the list offers the footer, which loads the next page
		screen.onLastItemVisible();
		assertEquals(1, AppHost.countText(screen.findViewById(R.id.layout_loading), "点击查看更多"));
		screen.findViewById(R.id.layout_loading).performClick();
		assertTrue(GameDiscuzTest.waitForRow(list, "讨论1"));
		assertEquals(1, GameDiscuzTest.rowsWith(list, "讨论2"));

		Intent open = clickRow(list, "讨论1");
		assertEquals(InvitationDetail.class.getName(), open.getComponent().getClassName());
		assertEquals(first, open.getIntExtra("tie_id", 0));
		assertEquals(28, open.getIntExtra("discuz_id", 0));

		// another user's list leaves mine kept on the device
		Intent other = new Intent(RuntimeEnvironment.getApplication(), MyTopic.class);
		other.putExtra("fuid", 7);
		assertTrue(GameDiscuzTest.waitForRow((ListView) AppHost.launch(MyTopic.class, other).findViewById(R.id.list),
				"欢迎来到专区"));
		assertTrue(GameDiscuzTest.waitForRow((ListView) AppHost.launch(MyTopic.class, intent).findViewById(R.id.list),
				"讨论11<ef0003ef>"));
	}

	/** Waits for the screen's loading view to offer a new try, and taps it. */
	static void tapRetry(Activity screen) throws Exception {
		final View retry = screen.findViewById(R.id.layout_loading_empty);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return retry.getVisibility() == View.VISIBLE && AppHost.countText(retry, "点击重新加载") == 1;
			}
		}, 15000));
		retry.performClick();
	}

	@Test
	public void aRefusedFirstLoadOffersARetry() throws Exception {
		GameDiscuzTest.openBoard();
		server.failNext("/user/trace/discuz", 1, "服务器忙");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTopic.class);
		intent.putExtra("fuid", 1);
		MyTopic screen = AppHost.launch(MyTopic.class, intent);
		tapRetry(screen);
		assertTrue(GameDiscuzTest.waitForRow((ListView) screen.findViewById(R.id.list), "欢迎来到专区"));
	}

	@Test
	public void removingMyTopicsInEditModeDeletesThemOnTheServer() throws Exception {
		MyProfile profile = MyProfileTest.ownProfile();
		int me = Global.get().getUid();
		for (String title : new String[] { "留下", "删掉" }) {
			server.seedReply(server.seedTopic(28, 0, title, "内容"), me, "我也来说两句", "");
		}
		profile.findViewById(R.id.layout_topic).performClick();
		MyTopic screen = MyProfileTest.next(MyTopic.class);
		final ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(list, "删掉"));

		TextView edit = (TextView) screen.findViewById(R.id.btn_right);
		assertEquals("编辑", edit.getText().toString());
		edit.performClick();
		assertEquals("移除", edit.getText().toString());
		pick(list, "删掉");
		// a pull in edit mode draws the rows anew, unpicked: 移除 then takes none
		GameDiscuzTest.pull(list, 600);
		GameDiscuzTest.waitPullClosed(list);
		edit.performClick();
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertEquals(1, GameDiscuzTest.rowsWith(list, "删掉"));
		assertEquals("编辑", edit.getText().toString());
		// a removal refused for want of network forgets its pick
		edit.performClick();
		pick(list, "留下");
		android.net.NetworkInfo network = AppHost.goOffline(screen);
		edit.performClick();
		AppHost.goOnline(screen, network);
		edit.performClick();
		pick(list, "删掉");
		edit.performClick();
		GameDiscuzTest.waitNoRow(list, "删掉");
		assertEquals(1, GameDiscuzTest.rowsWith(list, "留下"));
		assertEquals("编辑", edit.getText().toString());

		// a new visit shows the kept page without it, and a pull asks the server, which no longer holds it
		profile.findViewById(R.id.layout_topic).performClick();
		ListView fresh = (ListView) MyProfileTest.next(MyTopic.class).findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(fresh, "留下"));
		assertEquals(0, GameDiscuzTest.rowsWith(fresh, "删掉"));
		server.seedReply(server.seedTopic(28, 0, "新来的", "内容"), me, "沙发", "");
		GameDiscuzTest.pull(fresh, 600);
		assertTrue(GameDiscuzTest.waitForRow(fresh, "新来的"));
		assertEquals(0, GameDiscuzTest.rowsWith(fresh, "删掉"));
	}

	@Test
	public void removingAnOwnTopicShowsOnTheOwnProfileWhenItShowsAgain() throws Exception {
		GameDiscuz board = MyProfileTest.signedInBoard();
		int me = Global.get().getUid();
		server.addTopic(me, "留下", "内容", 120);
		server.addTopic(me, "删掉", "内容", 60);
		// a topic the user only replied in is no topic of the user's
		server.seedReply(1, me, "我也来说两句", "");
		board.findViewById(R.id.btn_profile).performClick();
		MyProfile profile = MyProfileTest.next(MyProfile.class);
		final ListView topics = (ListView) profile.findViewById(R.id.lv_topic);
		GameDiscuzTest.pull(topics, 600);
		assertTrue(GameDiscuzTest.waitForRow(topics, "删掉"));
		profile.findViewById(R.id.layout_topic).performClick();
		MyTopic screen = MyProfileTest.next(MyTopic.class);
		final ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(list, "删掉"));
		TextView edit = (TextView) screen.findViewById(R.id.btn_right);
		edit.performClick();
		pick(list, "删掉");
		pick(list, "欢迎来到专区");
		// Back while it removes: the answer comes after the screen has gone
		Instrumentation back = new Instrumentation();
		synchronized (BackendServer.start()) {
			edit.performClick();
			back.callActivityOnDestroy(screen);
		}
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return FollowFansTest.stored().getTopic_num() == 1;
			}
		}, 15000));

		// the profile shows again, with what the device holds
		back.callActivityOnRestart(profile);
		back.callActivityOnResume(profile);
		assertEquals("1", ((TextView) profile.findViewById(R.id.txt_topic_num)).getText().toString());
		assertEquals(0, GameDiscuzTest.rowsWith(topics, "删掉"));
		assertEquals(1, GameDiscuzTest.rowsWith(topics, "留下"));
	}
}
