package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	/** Seeds board 31 with one topic, then opens the board tab on the first board and waits for its rows. */
	private GameDiscuz openBesideBoard31(String topic) throws Exception {
		server.seedBoard(31, "星际远航专区", 3101);
		server.seedTopic(31, 0, topic, "内容");
		GameDiscuz board = GameDiscuzTest.openBoard();
		assertTrue(GameDiscuzTest.waitForRow((ListView) board.findViewById(R.id.list), "欢迎来到专区"));
		return board;
	}

	@Test
	public void anotherBoardChosenInGameSiftShowsOnTheBoardTab() throws Exception {
		GameDiscuz board = openBesideBoard31("远航新手指南");
		ListView topics = (ListView) board.findViewById(R.id.list);

		ListView boards = choose(board, "星际远航专区");
		// each board's row counts its topics
		assertEquals(1, AppHost.countText(InvitationDetailTest.rowWith(boards, "星际远航专区"), "帖子数 1"));
		assertEquals(31, PrefsHelper.getInt("key_discuz_id", 0));
		assertTrue(GameDiscuzTest.waitForRow(topics, "远航新手指南"));
		assertEquals(0, GameDiscuzTest.rowsWith(topics, "欢迎来到专区"));
	}

	/** The board's logo opens the board list; the board of that name is chosen and the board tab gets the answer. */
	private static ListView choose(GameDiscuz board, String name) throws Exception {
		board.findViewById(R.id.game_logo).performClick();
		Intent started = AppHost.nextStarted();
		assertEquals(GameSift.class.getName(), started.getComponent().getClassName());
		GameSift sift = AppHost.launch(GameSift.class, started);
		ListView boards = (ListView) sift.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(boards, name));
		MyTopicTest.clickRow(boards, name);
		assertTrue(sift.isFinishing());
		assertEquals(11, shadowOf(sift).getResultCode());
		shadowOf(board).receiveResult(started, 11, null);
		return boards;
	}

	@Test
	public void backOnAStoredBoardTheChatRoomTakesItsNameAgain() throws Exception {
		server.seedBoard(31, "星际远航专区", 3101);
		GameDiscuz board = GameDiscuzTest.openBoard();
		ListView topics = (ListView) board.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(topics, "欢迎来到专区"));
		choose(board, "星际远航专区");
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "星际远航".equals(PrefsHelper.getString("key_discuz_name", ""));
			}
		}, 15000));
		// the first board again, shown from what the device stored
		choose(board, "勇者传说专区");
		assertTrue(GameDiscuzTest.waitForRow(topics, "欢迎来到专区"));
		MainTab.setIndicate(1);
		ChatRooms room = (ChatRooms) AppHost.showCurrentTab((MainTab) board.getParent());
		assertEquals("勇者传说", ((TitleBar) room.findViewById(R.id.layout_title_bar)).getTitle().getText().toString());
	}

	@Test
	public void aLabelChosenOnOneBoardIsNoLongerShownChosenOnTheNext() throws Exception {
		server.seedBoard(31, "星际远航专区", 3101, "4:新闻", "5:视频", "6:组队");
		server.seedTopic(28, 2, "打龙攻略", "内容");
		final GameDiscuz board = GameDiscuzTest.openBoard();
		ListView list = (ListView) board.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(list, "欢迎来到专区"));
		final ViewGroup labels = (ViewGroup) board.findViewById(R.id.layout_label);
		labels.getChildAt(3).performClick();
		assertEquals("攻略", ((TextView) labels.getChildAt(3)).getText().toString());
		// the label's topics loaded, its request done
		assertTrue(GameDiscuzTest.waitForRow(list, "打龙攻略"));
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return board.requestMode == -1;
			}
		}, 15000));
		choose(board, "星际远航专区");
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "视频".equals(((TextView) labels.getChildAt(3)).getText().toString());
			}
		}, 15000));
		// 综合 is the one chosen: the label in the place of 攻略 reads at the size of those not chosen
		assertTrue(((TextView) labels.getChildAt(3)).getTextSize() > ((TextView) labels.getChildAt(0)).getTextSize());
	}

	@Test
	public void aBoardChosenLongAfterTheLastLoadClosesItsRefreshHeader() throws Exception {
		GameDiscuz board = openBesideBoard31("远航第一帖");
		ListView topics = (ListView) board.findViewById(R.id.list);
		// the last load eleven minutes ago
		PrefsHelper.putLong("label-0", System.currentTimeMillis() - 11 * 60 * 1000);
		choose(board, "星际远航专区");
		// as the tabs resume the board on coming back from the choice
		new Instrumentation().callActivityOnResume(board);
		assertTrue(GameDiscuzTest.waitForRow(topics, "远航第一帖"));
		GameDiscuzTest.waitPullClosed(topics);
	}

	@Test
	public void aBoardChosenFromMoreIsRefreshedOnAReturnLongAfter() throws Exception {
		GameDiscuz board = openBesideBoard31("远航第一帖");
		ListView topics = (ListView) board.findViewById(R.id.list);
		MainTab.setIndicate(3);
		More more = (More) AppHost.showCurrentTab((MainTab) board.getParent());
		Intent change = MoreTest.clicked(more, R.id.layout_change);
		ListView boards = (ListView) AppHost.launch(GameSift.class, change).findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(boards, "星际远航专区"));
		MyTopicTest.clickRow(boards, "星际远航专区");
		shadowOf(more).receiveResult(change, 11, null);
		assertTrue(GameDiscuzTest.waitForRow(topics, "远航第一帖"));
		// back on the board tab eleven minutes later
		server.seedTopic(31, 0, "远航新帖", "内容");
		PrefsHelper.putLong("label-0", System.currentTimeMillis() - 11 * 60 * 1000);
		new Instrumentation().callActivityOnResume(board);
		assertTrue(GameDiscuzTest.waitForRow(topics, "远航新帖"));
	}

	@Test
	public void aFailedBoardListIsLoadedAgainFromTheWarningBar() throws Exception {
		// the board choice and the subscription list (Community's) load the same list
		for (Class<? extends Activity> screen : Arrays.asList(GameSift.class, DiscuzSubscribe.class)) {
			server.failNext("/invitaion/get_discuz_lists", 1, "busy");
			Activity shown = AppHost.launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
			final View warn = shown.findViewById(R.id.layout_net_warn);
			assertTrue(AppHost.runUntil(new Callable<Boolean>() {
				public Boolean call() {
					return warn.getVisibility() == View.VISIBLE;
				}
			}, 15000));
			warn.performClick();
			assertTrue(GameDiscuzTest.waitForRow((ListView) shown.findViewById(R.id.list), "勇者传说专区"));
		}
	}
}
