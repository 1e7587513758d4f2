package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.jianhaoyly.R;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The board square and its subscription list. No screen of the app opens Community, so the test opens it
 * directly; the subscription list is reached from it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	@Test
	public void theSquareListsBoardsAndShowsOnlyTheSubscribedOnes() throws Exception {
		server.seedBoard(31, "星际远航专区", 3101);
		server.seedIcon(31, server.seedPicture(40, 40));
		server.seedTopic(31, 0, "远航新手指南", "先造船");
		GameDiscuzTest.openBoard();
		Community square = AppHost.launch(Community.class, new Intent(RuntimeEnvironment.getApplication(),
				Community.class));
		ListView boards = (ListView) square.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(boards, "星际远航专区"));
		assertTrue(GameDiscuzTest.waitForRow(boards, "远航新手指南"));
		assertTrue(GameDiscuzTest.waitForRow(boards, "勇者传说专区"));
		// a row shown again for the board without an icon keeps none of the other board's
		int withIcon = 0;
		int without = 0;
		for (int i = 0; i < boards.getAdapter().getCount(); i++) {
			View row = boards.getAdapter().getView(i, null, boards);
			withIcon = AppHost.countText(row, "星际远航专区") > 0 ? i : withIcon;
			without = AppHost.countText(row, "勇者传说专区") > 0 ? i : without;
		}
		View recycled = boards.getAdapter().getView(withIcon, null, boards);
		final android.widget.ImageView boardIcon = (android.widget.ImageView) recycled.findViewById(R.id.iv_discuz_icon);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return boardIcon.getDrawable() != null
						&& shadowOf(boardIcon.getDrawable()).getCreatedFromResId() != R.drawable.transparent_background;
			}
		}, 15000));
		boards.getAdapter().getView(without, recycled, boards);
		assertNull(boardIcon.getDrawable());
		// a tap on a header row opens nothing
		MyTopicTest.tapPullHeader(boards);
		// a tap on a board opens that board
		GameDiscuz board = AppHost.launch(GameDiscuz.class, MyTopicTest.clickRow(boards, "星际远航专区"));
		assertTrue(GameDiscuzTest.waitForRow((ListView) board.findViewById(R.id.list), "远航新手指南"));

		square.findViewById(R.id.btn_subscribe).performClick();
		Intent started = AppHost.nextStarted();
		assertEquals(DiscuzSubscribe.class.getName(), started.getComponent().getClassName());
		DiscuzSubscribe subscribe = AppHost.launch(DiscuzSubscribe.class, started);
		ListView list = (ListView) subscribe.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(list, "星际远航专区"));
		final android.widget.ImageView icon = (android.widget.ImageView) InvitationDetailTest.rowWith(list,
				"星际远航专区").findViewById(R.id.iv_icon);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// the loaded picture, no longer the stub shown while it loads
				return icon.getDrawable() != null
						&& shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.transparent_background;
			}
		}, 15000));
		// every board the square listed counts as subscribed; leave the second one
		InvitationDetailTest.rowWith(list, "星际远航专区").findViewById(R.id.iv_subscribe).performClick();
		subscribe.findViewById(R.id.btn_left).performClick();
		assertEquals(100, shadowOf(subscribe).getResultCode());
		Intent result = shadowOf(subscribe).getResultIntent();
		assertEquals("28_", result.getStringExtra("discuzIds"));

		// the square now lists the subscribed board alone
		shadowOf(square).receiveResult(started, 100, result);
		final ListView shown = boards;
		GameDiscuzTest.waitNoRow(shown, "星际远航专区");
		assertEquals(1, GameDiscuzTest.rowsWith(boards, "勇者传说专区"));
	}
}
