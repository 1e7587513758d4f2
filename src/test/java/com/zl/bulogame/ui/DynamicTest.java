package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Dynamic tab: the feed of the followed users' posts, refreshed, paged and kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class DynamicTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** Shows the Dynamic tab of the tabs the board runs in. */
	private static Dynamic showDynamic(GameDiscuz board) throws Exception {
		MainTab.setIndicate(2);
		return (Dynamic) AppHost.showCurrentTab((MainTab) board.getParent());
	}

	/** Pulls the list down from its top and lets go, as a finger would. */
	static void pull(PullToRefreshListView list) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 30, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 900, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 900, 0));
	}

	static DT_Friend feed(Dynamic tab) {
		return (DT_Friend) tab.getSupportFragmentManager().findFragmentById(R.id.layout_dynamic_content);
	}

	private static View footer(DT_Friend feed) {
		return ReflectionHelpers.getField(feed, "footerView");
	}

	@Test
	public void theFeedShowsRefreshesAndStaysOnTheDevice() throws Exception {
		GameDiscuz board = MyProfileTest.signedInBoard();
		int me = PrefsHelper.getInt("user.uid", 0);
		int a = server.addUser("阿明");
		server.addTopic(a, "阿明的攻略", "先打左边的怪", 60, server.seedPicture(80, 60));
		server.setFollow(me, a, true);

		// a first feed the server fails offers the loading view's retry
		server.failNext("/user/friend/get_follows_dynamic", -500, "");
		Dynamic tab = showDynamic(board);
		MyProfileTest.waitText(tab, "点击重新加载");
		tab.findViewById(R.id.layout_loading_empty).performClick();
		MyProfileTest.waitText(tab, "阿明的攻略");
		// drawn again in its row after that row showed another user's face, 阿明's (none) is the row's default
		ListView rows = (ListView) tab.findViewById(R.id.listView);
		View held = rows.getChildAt(rows.getHeaderViewsCount() - rows.getFirstVisiblePosition());
		((ImageView) held.findViewById(R.id.member_face)).setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		held = rows.getAdapter().getView(rows.getHeaderViewsCount(), held, rows);
		assertNull(((ImageView) held.findViewById(R.id.member_face)).getDrawable());
		// and after a picture failed to load there, its picture shows
		held.findViewById(R.id.picture_iv).setVisibility(View.GONE);
		held = rows.getAdapter().getView(rows.getHeaderViewsCount(), held, rows);
		assertEquals(View.VISIBLE, held.findViewById(R.id.picture_iv).getVisibility());
		MyTopicTest.tapPullHeader(rows);

		server.addTopic(a, "阿明的新帖", "今天通关了", 0);
		pull((PullToRefreshListView) tab.findViewById(R.id.listView));
		MyProfileTest.waitText(tab, "阿明的新帖");

		// within a day the tab shows what the device kept, without asking the server: each user's latest post
		server.failNext("/user/friend/follows_dynamic_list", 1, "closed");
		Dynamic again = showDynamic(board);
		MyProfileTest.waitText(again, "阿明的新帖");
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertTrue(server.failing("/user/friend/follows_dynamic_list"));
		assertEquals(1, feed(again).followList.size());
	}

	@Test
	public void withNoFollowedPostsTheWelcomeRowStays() throws Exception {
		GameDiscuz board = MyProfileTest.signedInBoard();
		final Dynamic tab = showDynamic(board);
		final View loading = tab.findViewById(R.id.layout_loading_empty);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return loading.getVisibility() != View.VISIBLE;
			}
		}, 20000));
		MyProfileTest.waitText(tab, "欢迎加入游戏迷");
		// Back on the tab is the tabs' own: they ask before closing
		MainTab tabs = (MainTab) board.getParent();
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(tabs.isFinishing());
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreFollowedUsersLoadTenAtATime() throws Exception {
		GameDiscuz board = MyProfileTest.signedInBoard();
		int me = PrefsHelper.getInt("user.uid", 0);
		// user 1 of the list posted last, user 12 first; user 1 also before them all; users 9 and 10 in the
		// same second, at the first page's end, 10 followed again last (the list keeps follow order for a tie)
		int tenth = 0;
		for (int i = 12; i >= 1; i--) {
			int uid = server.addUser("玩家" + i);
			server.addTopic(uid, "玩家" + i + "的帖子", "内容", i == 10 ? 9 * 60 : i * 60);
			server.setFollow(me, uid, true);
			if (i == 1) {
				server.addTopic(uid, "玩家1的旧帖", "内容", 13 * 60);
			}
			tenth = i == 10 ? uid : tenth;
		}
		server.setFollow(me, tenth, false);
		server.setFollow(me, tenth, true);
		// and one who has posted nothing: no row, and no page to wait for
		server.setFollow(me, server.addUser("潜水员"), true);
		Dynamic tab = showDynamic(board);
		final DT_Friend feed = feed(tab);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return feed.followList != null && feed.followList.size() == 10;
			}
		}, 20000));

		// a page the server fails to give leaves the footer ready for another try
		server.failNext("/user/friend/get_follows_dynamic", -500, "");
		footer(feed).performClick();
		final View spinner = ReflectionHelpers.getField(feed, "progressBar");
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !server.failing("/user/friend/get_follows_dynamic") && spinner.getVisibility() == View.GONE;
			}
		}, 20000));
		assertEquals("点击查看更多", ((TextView) footer(feed).findViewById(R.id.bt_load)).getText().toString());

		// a pull made while that page loads is not taken, and its header closes
		footer(feed).performClick();
		while (spinner.getVisibility() != View.VISIBLE) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		pull(feed.listView);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return feed.followList.size() == 12;
			}
		}, 20000));
		GameDiscuzTest.waitPullClosed(feed.listView);
		assertEquals("玩家12的帖子", ((com.zl.bulogame.po.FollowBean) feed.followList.get(11)).getTitle());

		footer(feed).performClick();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "已显示全部内容".equals(((TextView) footer(feed).findViewById(R.id.bt_load)).getText().toString());
			}
		}, 10000));
		assertEquals(12, feed.followList.size());
	}

	@Test
	public void aUserFollowedJustNowComesInTheOrderOfTheirPosts() throws Exception {
		GameDiscuz board = MyProfileTest.signedInBoard();
		int a = server.addUser("阿明");
		server.addTopic(a, "阿明的新帖", "内容", 3600);
		server.setFollow(PrefsHelper.getInt("user.uid", 0), a, true);
		int b = server.addUser("阿强");
		server.addTopic(b, "阿强的旧帖", "内容", 2 * 86400);
		// 阿强, whose topic is now on the board, is followed now from his profile
		board.onRefresh();
		ListView topics = (ListView) board.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(topics, "阿强的旧帖"));
		InvitationDetailTest.rowWith(topics, "阿强的旧帖").findViewById(R.id.iv_portrait).performClick();
		MyProfile profile = MyProfileTest.next(MyProfile.class);
		MyProfileTest.waitText(profile, "阿强");
		profile.followButton.performClick();
		MyProfileTest.waitText(profile, "已关注");

		final DT_Friend feed = feed(showDynamic(board));
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return feed.followList != null && feed.followList.size() == 2;
			}
		}, 20000));
		feed.onLastItemVisible();
		assertEquals("已显示全部内容", ((TextView) footer(feed).findViewById(R.id.bt_load)).getText().toString());
	}
}
