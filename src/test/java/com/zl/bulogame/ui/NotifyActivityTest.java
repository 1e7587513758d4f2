/*
 * Drives the notices screen that the More tab opens after a QQ sign-in, mixing notices seeded on
 * the server for the signed-in uid with a notice pushed to the device and kept in the local db.
 * The tests check the merged order, paging when the list is scrolled to its end, refresh, and
 * which screen a tapped notice opens. They also check how notices stored on one visit combine with
 * newer ones on later visits. Two more tests cover the separate Notification screen: its offline
 * prompt, and leaving it before its answer comes.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.jpush.android.api.d;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.JPushReceiverTest;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.NotifyBean;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.concurrent.Callable;

import backend.BackendServer;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The notices screen, from the notice button of the More tab. */
@RunWith(RobolectricTestRunner.class)
public class NotifyActivityTest {

	private BackendServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the app, signs in with QQ as the sign-in dialog does, and opens the More tab. */
	private More moreTab() throws Exception {
		MainTab tabs = AppHost.startApp();
		AppHost.showCurrentTab(tabs);
		JPushReceiverTest.signIn();
		// Selects the More tab's index before the tab is shown again, so the second call returns
		// that tab.
		MainTab.setIndicate(3);
		return (More) AppHost.showCurrentTab(tabs);
	}

	private NotifyActivity open(More more) throws Exception {
		// The notice button starts NotifyActivity; the intent is launched by hand because starting
		// it does not run it.
		more.findViewById(R.id.btn_sms).performClick();
		Intent next = AppHost.nextStarted();
		assertEquals(NotifyActivity.class.getName(), next.getComponent().getClassName());
		return AppHost.launch(NotifyActivity.class, next);
	}

	private static String title(ListView list, int row) {
		// Adds the header count to the row index; a row holds either a pushed NotifyBean or a
		// NotifyModel, and the title is read from whichever it is.
		Object item = list.getAdapter().getItem(row + list.getHeaderViewsCount());
		return item instanceof com.zl.bulogame.po.NotifyBean ? ((com.zl.bulogame.po.NotifyBean) item).getTitle()
				: ((com.zl.bulogame.po.NotifyModel) item).getTitle();
	}

	private boolean waitFor(Callable<Boolean> condition) throws Exception {
		return AppHost.runUntil(condition, 10000);
	}

	@Test
	public void listsPushedAndServerNoticesNewestFirstRefreshesLoadsMoreAndOpensTheirTargets() throws Exception {
		More more = moreTab();
		int me = Global.get().getUid();
		// twelve older notices on the server, one a reply on the board's first topic
		for (int i = 1; i <= 11; i++) {
			// Ages run from nineteen hours for notice 1 down to nine hours for notice 11; the
			// reply, sixty seconds old, is newer than all of them.
			server.notice(me, 1, "通知" + i, "内容" + i, "{}", 3600 * (20 - i));
		}
		server.notice(me, 3, "新回帖", "有人回复了你的帖子", "{\"discuz_id\":28,\"topic_id\":1}", 60);
		// a new fan pushed to this device a little after
		Intent push = new Intent(d.e);
		push.putExtra(d.q_2, "11");
		// The payload's d time is thirty seconds before now, so the pushed fan notice sorts ahead
		// of the reply.
		push.putExtra(d.t, "{\"i\":5,\"u\":1,\"n\":\"专区版主\",\"g\":1,\"f\":\"\",\"d\":"
				+ (System.currentTimeMillis() / 1000 - 30) + ",\"tl\":\"专区版主关注了你\",\"c\":\"\"}");
		app.sendBroadcast(push);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the receiver has stored the pushed notice, so the screen finds it
				// when it opens.
				return FinalDb.create(app).getUnique(NotifyBean.class, "msgid=5") != null;
			}
		}));

		final NotifyActivity notices = open(more);
		final PullToRefreshListView list = (PullToRefreshListView) notices.findViewById(R.id.list);
		// A first page of ten server notices plus the one pushed gives eleven rows.
		waitForRows(list, 11);
		assertEquals("专区版主关注了你", title(list, 0));
		assertEquals("新回帖", title(list, 1));
		assertEquals("通知11", title(list, 2));

		// scrolled to the end: the two oldest follow
		list.setSelection(list.getAdapter().getCount() - 1);
		AppHost.runUntil(AppHost.NEVER, 300);
		// Reaching the last row alone does not load more; the idle scroll state does, and it
		// brings the last two of the twelve.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForRows(list, 13);
		assertEquals("通知1", title(list, 12));

		// a notice made since shows on refresh
		server.notice(0, 1, "维护公告", "今晚停服维护", "{}", 0);
		notices.onRefresh();
		waitForRows(list, 14);
		assertEquals("维护公告", title(list, 0));

		// the reply opens its topic, the fan their profile
		list.performItemClick(null, 2 + list.getHeaderViewsCount(), 0);
		Intent topic = AppHost.nextStarted();
		assertEquals(InvitationDetail.class.getName(), topic.getComponent().getClassName());
		assertEquals(1, topic.getIntExtra("tie_id", 0));
		assertEquals(28, topic.getIntExtra("discuz_id", 0));
		// Position 1 is the fan notice, whose "u" value of 1 becomes the profile's fuid.
		list.performItemClick(null, 1 + list.getHeaderViewsCount(), 0);
		Intent profile = AppHost.nextStarted();
		assertEquals(MyProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals(1, profile.getIntExtra("fuid", 0));
	}

	@Test
	public void aReturnAfterManyNewNoticesPagesThroughTheOnesSinceTheStoredOnes() throws Exception {
		More more = moreTab();
		int me = Global.get().getUid();
		for (int i = 1; i <= 10; i++) {
			server.notice(me, 1, "旧通知" + i, "内容", "{}", 7200 - i);
		}
		NotifyActivity first = open(more);
		final ListView stored = (ListView) first.findViewById(R.id.list);
		waitForRows(stored, 10);
		first.finish();

		// fifteen more since: the first page brings the newest ten, the end of the list the five between
		for (int i = 1; i <= 15; i++) {
			server.notice(me, 1, "新通知" + i, "内容", "{}", 3600 - i);
		}
		final PullToRefreshListView list = (PullToRefreshListView) open(more).findViewById(R.id.list);
		// Ten of the new notices plus the ten stored on the first visit give twenty rows; the end
		// of the list then brings the five in between, for twenty-five.
		waitForRows(list, 20);
		scrollToEnd(list);
		waitForRows(list, 25);
	}

	@Test
	public void storedNoticesWithGapsBetweenThemArePagedThroughToTheOldest() throws Exception {
		More more = moreTab();
		int me = Global.get().getUid();
		for (int i = 1; i <= 25; i++) {
			server.notice(me, 1, "通知" + i, "内容", "{}", 7200 - i);
		}
		NotifyActivity first = open(more);
		PullToRefreshListView shown = (PullToRefreshListView) first.findViewById(R.id.list);
		waitForRows(shown, 10);
		scrollToEnd(shown);
		waitForRows(shown, 20);
		first.finish();
		// fifteen more since, of which a visit without scrolling keeps the newest ten
		for (int i = 1; i <= 15; i++) {
			server.notice(me, 1, "新通知" + i, "内容", "{}", 3600 - i);
		}
		NotifyActivity second = open(more);
		// Ten of the new notices plus the twenty stored give thirty rows, with a gap of five new
		// notices between them.
		waitForRows((ListView) second.findViewById(R.id.list), 30);
		second.finish();

		// the first page is all stored: the end brings the five between, then (past a page all stored) the oldest five
		final NotifyActivity third = open(more);
		PullToRefreshListView list = (PullToRefreshListView) third.findViewById(R.id.list);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The private page cursor, read by reflection, must be set before the scroll, or
				// the end of the list would not page from it.
				return (Integer) ReflectionHelpers.getField(third, "pageCursor") != 0;
			}
		}));
		scrollToEnd(list);
		waitForRows(list, 35);
		scrollToEnd(list);
		// The first scroll fills the gap of five; the second passes a page that is already stored
		// and brings the oldest five, for forty.
		waitForRows(list, 40);
	}

	private void waitForRows(final ListView list, final int n) throws Exception {
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Counts header rows out but not footers.
				return list.getAdapter().getCount() - list.getHeaderViewsCount() == n;
			}
		}));
	}

	/** Scrolls to the last row and lets the list settle, as a finger's fling does. */
	private void scrollToEnd(final PullToRefreshListView list) throws Exception {
		list.setSelection(list.getAdapter().getCount() - 1);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getLastVisiblePosition() == list.getAdapter().getCount() - 1;
			}
		}));
		// Reports the scroll as idle once the last row is visible, which starts the next page.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void aFailedLoadOffersToRetryAndAnEmptyListSaysSo() throws Exception {
		More more = moreTab();
		server.failNext("/activitymsg/getamlist", 1, "busy");
		final NotifyActivity notices = open(more);
		final LoadingEmpty loading = (LoadingEmpty) notices.findViewById(R.id.layout_loading_empty);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(loading, "点击重新加载") == 1;
			}
		}));
		// No notices are seeded, so the reload brings an empty list and the view stays up with the
		// empty text.
		loading.performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(loading, "还没有任何内容哦") == 1;
			}
		}));
		assertEquals(android.view.View.VISIBLE, loading.getVisibility());
	}

	@Test
	public void aLostSessionShowsTheOfflinePrompt() throws Exception {
		More more = moreTab();
		// The 2 makes the next two calls to this path fail, with code "offline".
		server.failNext("/activitymsg/getamlist", 2, "offline");
		final android.view.View prompt = open(more).findViewById(R.id.alert_offline_dialog);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return prompt.getVisibility() == android.view.View.VISIBLE;
			}
		}));
	}

	@Test
	public void theNewsNoticesScreenShowsTheOfflinePromptWhenItsPullFindsTheSessionGone() throws Exception {
		server.failNext("/activitymsg/getamlist", 2, "offline");
		// Launched directly, without the sign-in the other tests make.
		Notification notices = AppHost.launch(Notification.class, new Intent(app, Notification.class));
		MyTopicTest.tapPullHeader((ListView) notices.findViewById(R.id.list));
		ChatRoomsTest.pullDown((ListView) notices.findViewById(R.id.list));
		final android.view.View prompt = notices.findViewById(R.id.alert_offline_dialog);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return prompt.getVisibility() == android.view.View.VISIBLE;
			}
		}));
	}

	@Test
	public void theNewsNoticesScreenLeftBeforeItsAnswerLeavesTheAppRunning() throws Exception {
		moreTab();
		// a pushed notice's id waits to be fetched when the screen shows
		com.zl.bulogame.PrefsHelper.putString("key_notify_id_list", "1");
		// The screen is left at once; the call must return null.
		org.junit.Assert.assertNull(AppHost.escapedDuring(new Callable<Void>() {
			public Void call() {
				AppHost.leaveAtOnce(Notification.class, new Intent(app, Notification.class));
				return null;
			}
		}));
	}
}
