/*
 * Checks the favourites screen against a local backend. Favourites seeded on the server appear a
 * page at a time, the footer loads the rest, and a row opens that topic. A second opening shows
 * the stored list until a pull. Leaving the screen before its page comes lets no exception escape.
 * open launches the screen straight from an intent carrying the user's uid as fuid.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My favourites: the user's favourite topics from the server, paged, kept on the device for a day. */
@RunWith(RobolectricTestRunner.class)
public class MyCollectionTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	static MyCollection open(int me) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyCollection.class);
		intent.putExtra("fuid", me);
		return AppHost.launch(MyCollection.class, intent);
	}

	@Test
	public void myFavouritesListWhatTheServerHoldsPagedAndOpenTheTopic() throws Exception {
		More more = LoginTest.moreTab();
		// The guest becomes a user through the login dialog, and only then is the uid read and the
		// favourites seeded under it.
		LoginDialogTest.complete(LoginDialogTest.openDialog(more), "小林", false);
		int me = PrefsHelper.getInt("user.uid", 0);
		int first = 0;
		for (int i = 1; i <= 11; i++) {
			int topic = server.seedTopic(28, 0, "收藏" + i + (i == 11 ? "<ef0003ef>" : ""), "内容" + i);
			server.seedFavorite(me, topic);
			// first keeps only the first pass's id: the 0 is replaced by topic 1's id and then
			// left alone.
			first = first == 0 ? topic : first;
		}
		// More's account row opens the settings, whose 收藏 row lists the favourites
		more.findViewById(R.id.layout_account).performClick();
		RegisterTest.follow(Settings.class).findViewById(R.id.layout_collect).performClick();
		MyCollection screen = RegisterTest.follow(MyCollection.class);
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(list, "收藏11<ef0003ef>"));
		assertTrue(GameDiscuzTest.waitForRow(list, "收藏2"));
		MyTopicTest.assertPictureIn(list, "收藏11<ef0003ef>");
		MyTopicTest.tapPullHeader(list);
		// With eleven favourites, the first page shows 收藏11 and 收藏2 but not 收藏1, so only paging
		// brings the oldest in.
		assertEquals(0, GameDiscuzTest.rowsWith(list, "收藏1"));

		// scrolled to its end, the list offers the footer
		screen.onLastItemVisible();
		assertEquals(1, AppHost.countText(screen.findViewById(R.id.layout_loading), "点击查看更多"));
		screen.findViewById(R.id.layout_loading).performClick();
		assertTrue(GameDiscuzTest.waitForRow(list, "收藏1"));
		// 收藏2 still shows once, so the next page adds rows without repeating the first page.
		assertEquals(1, GameDiscuzTest.rowsWith(list, "收藏2"));

		Intent topic = MyTopicTest.clickRow(list, "收藏1");
		assertEquals(InvitationDetail.class.getName(), topic.getComponent().getClassName());
		assertEquals(first, topic.getIntExtra("tie_id", 0));
	}

	@Test
	public void aSecondVisitTheSameDayShowsTheStoredListUntilPulled() throws Exception {
		GameDiscuzTest.openBoard();
		int me = PrefsHelper.getInt("user.uid", 0);
		// Topic 1 is the one whose welcome title the list is then awaited for.
		server.seedFavorite(me, 1);
		MyCollection screen = open(me);
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(list, "欢迎来到专区"));
		screen.finish();

		server.seedFavorite(me, server.seedTopic(28, 0, "新收藏的话题", "内容"));
		screen = open(me);
		list = (ListView) screen.findViewById(R.id.list);
		// A second and a half of running gives any unasked load time to show the new favourite,
		// and none may show it.
		AppHost.runUntil(AppHost.NEVER, 1500);
		assertEquals(1, GameDiscuzTest.rowsWith(list, "欢迎来到专区"));
		assertEquals(0, GameDiscuzTest.rowsWith(list, "新收藏的话题"));

		GameDiscuzTest.pull(list, 600);
		assertTrue(GameDiscuzTest.waitForRow(list, "新收藏的话题"));
		// The pulled list adds the new favourite while the old one still shows exactly once.
		assertEquals(1, GameDiscuzTest.rowsWith(list, "欢迎来到专区"));
	}

	@Test
	public void myFavouritesAndMyTopicsLeftBeforeTheirPageComesLeaveTheAppRunning() throws Exception {
		GameDiscuzTest.openBoard();
		int me = PrefsHelper.getInt("user.uid", 0);
		server.seedFavorite(me, 1);
		server.seedReply(1, me, "我也来说两句", "");
		final Intent favourites = new Intent(RuntimeEnvironment.getApplication(), MyCollection.class).putExtra("fuid", me);
		// escapedDuring must return null while both screens are left before their answers come;
		// the MyTopic intent copies the favourites intent, fuid included, with only its class
		// changed.
		assertNull(AppHost.escapedDuring(new Callable<Void>() {
			public Void call() {
				AppHost.leaveAtOnce(MyCollection.class, favourites);
				AppHost.leaveAtOnce(MyTopic.class, new Intent(favourites).setClass(RuntimeEnvironment.getApplication(), MyTopic.class));
				return null;
			}
		}));
	}
}
