package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.jianhaoyly.R;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A topic's detail: its floors, paging, landlord only, and liking, voting and collecting against the server. */
@RunWith(RobolectricTestRunner.class)
public class InvitationDetailTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** The first row of the list (headers and footer too) that shows this text, or null. */
	static View rowWith(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (AppHost.countText(row, text) > 0) {
				return row;
			}
		}
		return null;
	}

	static boolean waitFor(final ListView list, final String text, final boolean shown) throws Exception {
		return AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return (rowWith(list, text) != null) == shown;
			}
		}, 15000);
	}

	static boolean waitForToast(final String text) throws Exception {
		return LoginTest.waitToast(text, 15000);
	}

	/** Waits until the screen's last request has ended, when its footer takes a tap. */
	static void waitIdle(final InvitationDetail detail) throws Exception {
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return detail.requestType == -1;
			}
		}, 10000));
	}

	/** The detail of the seed's topic 1 on board 28, as the board tab opens it. */
	static InvitationDetail open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvitationDetail.class);
		intent.putExtra("discuz_id", 28);
		intent.putExtra("tie_id", 1);
		return AppHost.launch(InvitationDetail.class, intent);
	}

	@Test
	public void aTopicFromTheBoardShowsItsFloorsPagesAndTheLandlordOnly() throws Exception {
		// floors 2..24: the poster (user 1) answers on the even floors, player 7 on the odd ones
		for (int floor = 2; floor <= 24; floor++) {
			server.seedReply(1, floor % 2 == 0 ? 1 : 7, "第" + floor + "楼的回复", "");
		}
		GameDiscuz board = GameDiscuzTest.openBoard();
		ListView topics = (ListView) board.findViewById(R.id.list);
		assertTrue(waitFor(topics, "欢迎来到专区", true));
		rowWith(topics, "欢迎来到专区").findViewById(R.id.layout_top_content).performClick();
		Intent started = AppHost.nextStarted();
		assertEquals(InvitationDetail.class.getName(), started.getComponent().getClassName());
		InvitationDetail detail = (InvitationDetail) AppHost.launch(InvitationDetail.class, started);

		ListView list = (ListView) detail.findViewById(R.id.list);
		assertTrue(waitFor(list, "新人报到、组队、提问都可以在这里发帖，聊天室也随时欢迎大家。", true));
		assertEquals(1, AppHost.countText(detail.getWindow().getDecorView(), "欢迎来到专区"));
		assertEquals(1, AppHost.countText(detail.getWindow().getDecorView(), "23回复"));
		assertNotNull(rowWith(list, "第10楼的回复"));
		assertEquals(null, rowWith(list, "第11楼的回复"));

		// the footer pages on to the floors after the last one shown
		waitIdle(detail);
		detail.findViewById(R.id.layout_loading).performClick();
		assertTrue(waitFor(list, "第12楼的回复", true));
		assertNotNull(rowWith(list, "第2楼的回复"));
		assertEquals(1, GameDiscuzTest.rowsWith(list, "第10楼的回复"));

		// landlord only: the poster's floors alone, and the footer pages on through them; then all floors again
		TextView choice = (TextView) detail.findViewById(R.id.tv_landlord_only);
		assertEquals(View.GONE, choice.getVisibility());
		detail.findViewById(R.id.iv_landlord_only).performClick();
		assertEquals(View.VISIBLE, choice.getVisibility());
		assertEquals("只看楼主", choice.getText().toString());
		choice.performClick();
		assertTrue(waitFor(list, "第3楼的回复", false));
		assertNotNull(rowWith(list, "第18楼的回复"));
		assertEquals(null, rowWith(list, "第20楼的回复"));
		waitIdle(detail);
		detail.findViewById(R.id.layout_loading).performClick();
		assertTrue(waitFor(list, "第24楼的回复", true));
		assertEquals(null, rowWith(list, "第19楼的回复"));
		// all floors again: refused at first, the footer's retry loads them in place of the poster's
		server.failNext("/invitaion/get_tie_item", 1, "服务器忙");
		detail.findViewById(R.id.iv_landlord_only).performClick();
		detail.findViewById(R.id.tv_landlord_only).performClick();
		final View footer = detail.findViewById(R.id.layout_loading);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(footer, "加载失败，点击重试") == 1 && detail.requestType == -1;
			}
		}, 10000));
		footer.performClick();
		assertTrue(waitFor(list, "第3楼的回复", true));
		assertEquals(null, rowWith(list, "第24楼的回复"));
	}

	@Test
	public void likeVoteAndCollectChangeTheServerAndTheScreen() throws Exception {
		server.seedVote(1, "a", "赞成");
		server.seedVote(1, "b", "反对");
		server.seedReply(1, 7, "沙发", "");
		GameDiscuzTest.openBoard();
		InvitationDetail detail = open();
		ListView list = (ListView) detail.findViewById(R.id.list);
		String text = "新人报到、组队、提问都可以在这里发帖，聊天室也随时欢迎大家。";
		assertTrue(waitFor(list, text, true));

		// like the first floor with its heart: the count goes up; a second tap sends nothing
		View row = rowWith(list, text);
		assertEquals("0", ((android.widget.TextView) row.findViewById(R.id.tv_praise)).getText().toString());
		row.findViewById(R.id.iv_zan).performClick();
		assertTrue(waitForToast("赞+1"));
		assertEquals("1", ((android.widget.TextView) row.findViewById(R.id.tv_praise)).getText().toString());
		ShadowToast.reset();
		row.findViewById(R.id.layout_zan).performClick();
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// vote for the first option
		View vote = row.findViewById(R.id.btn_function1);
		assertEquals("赞成", ((android.widget.Button) vote).getText().toString());
		vote.performClick();
		assertTrue(waitForToast("投票成功"));
		// one vote per screen: the other option sends nothing
		ShadowToast.reset();
		row.findViewById(R.id.btn_function2).performClick();
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// add to favourites
		detail.findViewById(R.id.iv_collect).performClick();
		// a guest who has not completed a profile is sent to the LoginDialog; once completed, the collect goes
		assertEquals(LoginDialog.class.getName(), AppHost.nextStarted().getComponent().getClassName());
		GameDiscuzTest.completeProfile("小明");
		detail.findViewById(R.id.iv_collect).performClick();
		assertTrue(waitForToast("收藏成功"));
		assertEquals(R.drawable.collect_press, org.robolectric.Shadows.shadowOf(
				((android.widget.ImageView) detail.findViewById(R.id.iv_collect)).getDrawable()).getCreatedFromResId());

		// a new visit: the server counts the like, refuses a second vote
		detail.finish();
		detail = open();
		list = (ListView) detail.findViewById(R.id.list);
		assertTrue(waitFor(list, text, true));
		row = rowWith(list, text);
		assertEquals("1", ((android.widget.TextView) row.findViewById(R.id.tv_praise)).getText().toString());
		row.findViewById(R.id.btn_function2).performClick();
		assertTrue(waitForToast("投票失败"));
		// the like is kept on the device: this floor is not liked a second time, the reply's floor still can be
		ShadowToast.reset();
		row.findViewById(R.id.layout_zan).performClick();
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		rowWith(list, "沙发").findViewById(R.id.layout_zan).performClick();
		assertTrue(waitForToast("赞+1"));
	}

	@Test
	public void aFailedPullLeavesTheNextPageWhereItWas() throws Exception {
		for (int i = 1; i <= 12; i++) {
			server.seedReply(1, 1, "回复第" + i + "条", "");
		}
		GameDiscuzTest.openBoard();
		InvitationDetail detail = open();
		final ListView list = (ListView) detail.findViewById(R.id.list);
		assertTrue(waitFor(list, "回复第9条", true));
		server.failNext("/invitaion/get_tie_item", -500, "");
		GameDiscuzTest.pull(list, 600);
		GameDiscuzTest.waitPullClosed(list);
		// the footer's retry brings the rest, each floor once
		detail.findViewById(R.id.layout_loading).performClick();
		assertTrue(waitFor(list, "回复第12条", true));
		assertEquals(1, GameDiscuzTest.rowsWith(list, "回复第5条"));
	}

	@Test
	public void aPullWithoutNetworkShowsTheWarningBarAndTheNextPullThatWorksHidesIt() throws Exception {
		GameDiscuzTest.openBoard();
		InvitationDetail detail = open();
		assertTrue(waitFor((ListView) detail.findViewById(R.id.list), "欢迎来到专区", true));
		android.net.NetworkInfo network = AppHost.goOffline(detail);
		detail.onRefresh();
		final View bar = detail.findViewById(R.id.layout_net_warn);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// back online, a pull loads the topic again and the bar goes
		AppHost.goOnline(detail, network);
		detail.onRefresh();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return bar.getVisibility() == View.GONE;
			}
		}, 10000));
	}

	@Test
	public void theWarningBarOfAPageTriedWithoutNetworkLoadsItAfterOtherRequests() throws Exception {
		for (int i = 1; i <= 12; i++) {
			server.seedReply(1, 1, "回复第" + i + "条", "");
		}
		GameDiscuzTest.openBoard();
		final InvitationDetail detail = open();
		ListView list = (ListView) detail.findViewById(R.id.list);
		assertTrue(waitFor(list, "回复第9条", true));
		android.net.NetworkInfo network = AppHost.goOffline(detail);
		detail.findViewById(R.id.layout_loading).performClick();
		AppHost.goOnline(detail, network);
		// all floors again, by the landlord-only choice, before the bar is tapped
		detail.findViewById(R.id.iv_landlord_only).performClick();
		detail.findViewById(R.id.tv_landlord_only).performClick();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return detail.requestType == -1;
			}
		}, 10000));
		detail.findViewById(R.id.layout_net_warn).performClick();
		assertTrue(waitFor(list, "回复第12条", true));
	}

	@Test
	public void aRefusedLikeCanBeTriedAgainAndADeletedTopicSaysSo() throws Exception {
		GameDiscuzTest.openBoard();
		InvitationDetail detail = open();
		ListView list = (ListView) detail.findViewById(R.id.list);
		String text = "新人报到、组队、提问都可以在这里发帖，聊天室也随时欢迎大家。";
		assertTrue(waitFor(list, text, true));
		View row = rowWith(list, text);
		server.failNext("/topic/like", 1, "稍后再试");
		row.findViewById(R.id.layout_zan).performClick();
		assertTrue(waitForToast("赞操作失败"));
		assertEquals("0", ((android.widget.TextView) row.findViewById(R.id.tv_praise)).getText().toString());
		// so is one that got no answer
		ShadowToast.reset();
		server.failNext("/topic/like", -503, "");
		row.findViewById(R.id.layout_zan).performClick();
		assertTrue(waitForToast("赞操作失败"));
		row.findViewById(R.id.layout_zan).performClick();
		assertTrue(waitForToast("赞+1"));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvitationDetail.class);
		intent.putExtra("discuz_id", 28);
		intent.putExtra("tie_id", 99);
		final InvitationDetail gone = AppHost.launch(InvitationDetail.class, intent);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(gone.getWindow().getDecorView(), "该帖子已被删除") == 1;
			}
		}, 15000));
		AppHost.runUntil(AppHost.NEVER, 300);
		assertTrue(gone.findViewById(R.id.title).isShown());
		assertEquals(View.GONE, gone.findViewById(R.id.layout_loading_empty).getVisibility());
	}
}
