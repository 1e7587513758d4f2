package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.auth.UserAuth;
import com.zl.bulogame.data.GameDiscuzHeadDao;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Userinfo;

import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The board tab: its topics from the server, pull to refresh, the next page and the label filter. */
@RunWith(RobolectricTestRunner.class)
public class GameDiscuzTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** Starts the app and shows the board tab (tab 0). */
	static GameDiscuz openBoard() throws Exception {
		MainTab tabs = AppHost.startApp();
		return (GameDiscuz) AppHost.showCurrentTab(tabs);
	}

	/** Kept while its registration is answered: async-http 1.4.4 holds handlers weakly. */
	private static UserAuth auth;

	/**
	 * The guest completes a profile with this nickname, as LoginDialog's OK does (the dialog itself, with its face
	 * photo, belongs to the account part): the app's own registration call with the nickname.
	 */
	static void completeProfile(String nickname) throws Exception {
		Userinfo info = new Userinfo();
		info.setUid(PrefsHelper.getInt("user.uid", 0));
		info.setNickname(nickname);
		info.setFace("");
		final boolean[] done = new boolean[1];
		auth = new UserAuth(RuntimeEnvironment.getApplication());
		auth.registerAnonymousUser(info, new UserAuth.RequestCallback() {
			public void onStart() {
			}

			public void onComplete(int ret) {
				done[0] = true;
			}
		});
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		}, 15000));
		assertEquals(0, PrefsHelper.getInt("user.type", -1));
	}

	/** How many rows of the list (header and footer too) show exactly this text, whether scrolled into view or not. */
	static int rowsWith(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		int n = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			n += AppHost.countText(adapter.getView(i, null, list), text);
		}
		return n;
	}

	static boolean waitForRow(final ListView list, final String text) throws Exception {
		return AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rowsWith(list, text) > 0;
			}
		}, 15000);
	}

	static void waitNoRow(final ListView list, final String text) throws Exception {
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rowsWith(list, text) == 0;
			}
		}, 15000));
	}

	/** A finger pulls the list down from its top by the given distance and lets go. */
	static void pull(ListView list, int distance) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 10; y <= 10 + distance; y += 20) {
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
	}

	/** Waits until the pull's header has closed again (a pull while it is open is not taken). */
	static void waitPullClosed(final ListView list) throws Exception {
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return (Integer) ReflectionHelpers.getField(list, "headerState") == 3;
			}
		}, 20000));
	}

	@Test
	public void topicsLoadRefreshPageAndFilterByLabel() throws Exception {
		for (int i = 1; i <= 11; i++) {
			server.seedTopic(28, 0, "旧话题" + i, "内容" + i);
		}
		server.seedTopic(28, 1, "周末活动报名", "活动内容");
		GameDiscuz board = openBoard();
		final ListView list = (ListView) board.findViewById(R.id.list);
		// the pinned topic first, then the newest nine, the older not yet
		assertTrue(waitForRow(list, "周末活动报名"));
		assertTrue(waitForRow(list, "旧话题4"));
		assertEquals(0, rowsWith(list, "旧话题3"));
		// the labels not chosen read at the size a label left for another gets, larger than the chosen 综合
		ViewGroup labels = (ViewGroup) board.findViewById(R.id.layout_label);
		assertTrue(((TextView) labels.getChildAt(1)).getTextSize() > ((TextView) labels.getChildAt(0)).getTextSize());
		assertTrue(AppHost.countText(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), "欢迎来到专区") > 0);
		// a volume key is left to the system
		assertFalse(board.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		// pull to refresh shows what was posted since
		server.seedTopic(28, 0, "刚刚发的新话题", "新内容");
		pull(list, 600);
		assertTrue(waitForRow(list, "刚刚发的新话题"));
		assertEquals(1, rowsWith(list, "周末活动报名"));

		// the footer loads the next page, after the last topic shown
		View footer = board.findViewById(R.id.layout_loading);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return board.requestMode == -1;
			}
		}, 10000));
		int pinned = rowsWith(list, "欢迎来到专区");
		footer.performClick();
		assertTrue(waitForRow(list, "旧话题1"));
		assertEquals(1, rowsWith(list, "旧话题3"));
		assertEquals(1, rowsWith(list, "旧话题4"));
		assertEquals(pinned, rowsWith(list, "欢迎来到专区"));

		// the activity button shows the topics under the label "活动" only
		board.findViewById(R.id.btn_activity).performClick();
		waitNoRow(list, "旧话题5");
		assertTrue(waitForRow(list, "周末活动报名"));
	}

	@Test
	public void aLabelWhoseLoadFailsIsLoadedAgainByTheFootersRetry() throws Exception {
		server.seedTopic(28, 1, "周末活动报名", "活动内容");
		server.seedTopic(28, 2, "新手攻略", "攻略内容");
		GameDiscuz board = openBoard();
		final ListView list = (ListView) board.findViewById(R.id.list);
		assertTrue(waitForRow(list, "欢迎来到专区"));
		server.failNext("/category/getdiscuz_v3", -500, "");
		board.findViewById(R.id.btn_activity).performClick();
		final View footer = board.findViewById(R.id.layout_loading);
		NewsTest.waitFooter(list, "加载失败，点击重试");
		// the retry loads the label's topics in place of the board's, not after them
		footer.performClick();
		assertTrue(waitForRow(list, "周末活动报名"));
		waitNoRow(list, "欢迎来到专区");

		// so does a pull after another label's failed load, with the rows a label shows (the text under the title)
		ViewGroup labels = (ViewGroup) board.findViewById(R.id.layout_label);
		labels.getChildAt(0).performClick();
		assertTrue(waitForRow(list, "欢迎来到专区"));
		server.failNext("/category/getdiscuz_v3", -500, "");
		for (int i = 0; i < labels.getChildCount(); i++) {
			if ("攻略".equals(((TextView) labels.getChildAt(i)).getText().toString())) {
				labels.getChildAt(i).performClick();
			}
		}
		NewsTest.waitFooter(list, "加载失败，点击重试");
		pull(list, 600);
		assertTrue(waitForRow(list, "攻略内容"));
		waitNoRow(list, "欢迎来到专区");
	}

	@Test
	public void aFailedLabelIsLoadedAgainOnlyWhileItShows() throws Exception {
		for (int i = 1; i <= 10; i++) {
			server.seedTopic(28, 0, "旧话题" + i, "内容" + i);
		}
		server.seedTopic(28, 1, "周末活动报名", "活动内容");
		GameDiscuz board = openBoard();
		final ListView list = (ListView) board.findViewById(R.id.list);
		assertTrue(waitForRow(list, "旧话题3"));
		server.failNext("/category/getdiscuz_v3", -500, "");
		board.findViewById(R.id.btn_activity).performClick();
		final View footer = board.findViewById(R.id.layout_loading);
		NewsTest.waitFooter(list, "加载失败，点击重试");
		// 综合 shows its stored page: the footer then loads on after it
		((ViewGroup) board.findViewById(R.id.layout_label)).getChildAt(0).performClick();
		AppHost.runUntil(AppHost.NEVER, 1000);
		footer.performClick();
		assertTrue(waitForRow(list, "旧话题1"));

		// a label chosen without network is loaded by the warning bar's tap once the network is back
		NetworkInfo network = AppHost.goOffline(board);
		board.findViewById(R.id.btn_activity).performClick();
		View bar = board.findViewById(R.id.layout_net_warn);
		NewsTest.waitFooter(list, "无法连接到服务器,请检查网络配置");
		AppHost.goOnline(board, network);
		bar.performClick();
		assertTrue(waitForRow(list, "周末活动报名"));
		waitNoRow(list, "旧话题1");
	}

	@Test
	public void aNewStartSoonAfterShowsTheStoredPageUntilPulled() throws Exception {
		GameDiscuz board = openBoard();
		assertTrue(waitForRow((ListView) board.findViewById(R.id.list), "欢迎来到专区"));
		// the page is stored (its head last) off the main thread
		final GameDiscuzHeadDao heads = new GameDiscuzHeadDao(RuntimeEnvironment.getApplication());
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				List stored = heads.findHeadsByDiscuzId(28);
				return stored != null && !stored.isEmpty();
			}
		}, 15000));

		// the server has a new topic: a new start shows the stored page without asking
		server.seedTopic(28, 0, "重启前发的话题", "内容");
		AppHost.newProcess();
		board = openBoard();
		ListView list = (ListView) board.findViewById(R.id.list);
		assertTrue(waitForRow(list, "欢迎来到专区"));
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertEquals(0, rowsWith(list, "重启前发的话题"));
		int shown = rowsWith(list, "欢迎来到专区");

		// pulling asks the server, which is failing once: the list stays as it was; the next pull brings the topic
		server.failNext("/category/getdiscuz_v3", 1, "服务器忙");
		pull(list, 600);
		waitPullClosed(list);
		assertEquals(0, rowsWith(list, "重启前发的话题"));
		assertEquals(shown, rowsWith(list, "欢迎来到专区"));
		pull(list, 600);
		assertTrue(waitForRow(list, "重启前发的话题"));
	}

	@Test
	public void theRefreshAfterAPostOffersTheNextPageOfABoardThatHasGrown() throws Exception {
		GameDiscuz board = openBoard();
		ListView list = (ListView) board.findViewById(R.id.list);
		assertTrue(waitForRow(list, "已显示全部内容"));
		for (int i = 1; i <= 11; i++) {
			server.seedTopic(28, 0, "新话题" + i, "内容" + i);
		}
		// the posting screen comes back with its result: the board refreshes, its footer loads the rest
		board.onActivityResult(0, 10, null);
		assertTrue(waitForRow(list, "新话题11"));
		assertTrue(waitForRow(list, "点击查看更多"));
		board.findViewById(R.id.layout_loading).performClick();
		assertTrue(waitForRow(list, "新话题1"));
	}

	@Test
	public void aFailedFirstLoadOffersARetry() throws Exception {
		server.failNext("/category/getdiscuz_v3", 1, "服务器忙");
		final GameDiscuz board = openBoard();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(board.findViewById(R.id.layout_loading_empty), "点击重新加载") == 1;
			}
		}, 15000));
		ListView list = (ListView) board.findViewById(R.id.list);
		assertEquals(1, rowsWith(list, "加载失败，点击重试"));
		board.findViewById(R.id.layout_loading_empty).performClick();
		assertTrue(waitForRow(list, "欢迎来到专区"));
	}

	@Test
	public void aPullWithoutNetworkShowsTheWarningBarWhoseTapLoadsTheNextPage() throws Exception {
		for (int i = 1; i <= 10; i++) {
			server.seedTopic(28, 0, "旧话题" + i, "内容" + i);
		}
		GameDiscuz board = openBoard();
		ListView list = (ListView) board.findViewById(R.id.list);
		assertTrue(waitForRow(list, "旧话题2"));
		assertEquals(0, rowsWith(list, "旧话题1"));
		NetworkInfo network = AppHost.goOffline(board);
		pull(list, 600);
		View bar = board.findViewById(R.id.layout_net_warn);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// the network is back: a tap on the bar loads on after the last topic shown
		AppHost.goOnline(board, network);
		bar.performClick();
		assertTrue(waitForRow(list, "旧话题1"));
	}

	@Test
	public void theAdvertShowsOverTheTopicsAndOpensItsTopic() throws Exception {
		int topic = server.seedTopic(28, 0, "周年庆活动说明", "活动内容");
		server.seedAdvert(28, server.seedPicture(480, 120), 480, 120, topic);
		final GameDiscuz board = openBoard();
		final View advert = board.findViewById(R.id.layout_advert_hint);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return advert.getVisibility() == View.VISIBLE
						&& ((ImageView) advert.findViewById(R.id.iv_advert_picture)).getDrawable() != null;
			}
		}, 15000));
		advert.performClick();
		Intent started = AppHost.nextStarted();
		assertEquals(InvitationDetail.class.getName(), started.getComponent().getClassName());
		assertEquals(topic, started.getIntExtra("tie_id", 0));
		// its close button hides it
		advert.findViewById(R.id.iv_close).performClick();
		assertEquals(View.GONE, advert.getVisibility());
	}

	@Test
	public void theNoticeButtonOpensTheNoticesAndItsDotStaysOffOnceTheyAreSeen() throws Exception {
		PrefsHelper.putInt("unread_count_notify", 2);
		GameDiscuz board = MyProfileTest.signedInBoard();
		View dot = board.findViewById(R.id.ic_sms_notification);
		assertEquals(View.VISIBLE, dot.getVisibility());
		board.findViewById(R.id.btn_sms).performClick();
		MyProfileTest.next(NotifyActivity.class);
		// news of another kind asks the board to count again: the seen notices are not counted
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("refresh_dyncmic_unread_action"));
		AppHost.runUntil(AppHost.NEVER, 300);
		assertEquals(View.GONE, dot.getVisibility());
	}

	@Test
	public void aTopicFromNearlyAWeekAgoShowsItsDateNotToday() throws Exception {
		server.addTopic(server.addUser("阿明"), "上周的帖子", "内容", 7 * 86400 - 3600);
		ListView list = (ListView) openBoard().findViewById(R.id.list);
		assertTrue(waitForRow(list, "上周的帖子"));
		String date = ((android.widget.TextView) InvitationDetailTest.rowWith(list, "上周的帖子").findViewById(R.id.tv_date)).getText().toString();
		assertFalse(date, date.startsWith("今天"));
	}
}
