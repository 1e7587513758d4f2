package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choosing another board from the board tab's logo: the tab then shows that board's topics. */
@RunWith(RobolectricTestRunner.class)
public class GameSiftTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	@Test
	public void anotherBoardChosenInGameSiftShowsOnTheBoardTab() throws Exception {
		server.seedBoard(31, "星际远航专区", 3101);
		server.seedTopic(31, 0, "远航新手指南", "先造船");
		GameDiscuz board = GameDiscuzTest.openBoard();
		ListView topics = (ListView) board.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(topics, "欢迎来到专区"));

		board.findViewById(R.id.game_logo).performClick();
		Intent started = AppHost.nextStarted();
		assertEquals(GameSift.class.getName(), started.getComponent().getClassName());
		GameSift sift = AppHost.launch(GameSift.class, started);
		ListView boards = (ListView) sift.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(boards, "勇者传说专区"));
		assertTrue(GameDiscuzTest.waitForRow(boards, "星际远航专区"));

		MyTopicTest.clickRow(boards, "星际远航专区");
		assertTrue(sift.isFinishing());
		assertEquals(11, shadowOf(sift).getResultCode());
		assertEquals(31, PrefsHelper.getInt("key_discuz_id", 0));

		shadowOf(board).receiveResult(started, 11, null);
		assertTrue(GameDiscuzTest.waitForRow(topics, "远航新手指南"));
		assertEquals(0, GameDiscuzTest.rowsWith(topics, "欢迎来到专区"));
	}
}
