/*
 * Robolectric tests drive the Dietitian list against a local BackendServer. Each test seeds
 * dietitians, opens the app and its current tab before the list, and checks the rows, the profile
 * intent a row starts, a pull that reloads, or how a failed list request is shown.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.jianhaoyly.R;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dietitian list of the board: its rows from the server, a row to the profile, and a lost session. */
@RunWith(RobolectricTestRunner.class)
public class DietitianTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// The server starts and is emptied before AppHost makes a new app process, so neither
		// server data nor app state carries over from another test.
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** The app starts and shows its board (which stores the board the list is of); then the list opens. */
	private static Dietitian open() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MainTab tabs = AppHost.startApp();
		AppHost.showCurrentTab(tabs);
		// The list is launched only after the tab has been shown, so it reads what that tab set
		// up.
		return AppHost.launch(Dietitian.class, new Intent(app, Dietitian.class));
	}

	@Test
	public void theBoardsDietitiansListARowOpensTheProfileAndAPullRefreshes() throws Exception {
		server.addDietitian("李营养", 0, 31, "少油少盐");
		// addDietitian answers with JSON; the uid under result is kept to check the fuid extra
		// that a tap on this row sends.
		int uid = new JSONObject(server.addDietitian("王教练", 1, 28, "练前吃香蕉")).getJSONObject("result")
				.getInt("uid");
		Dietitian screen = open();
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(NewsTest.waitForRows(list, 2));
		MyTopicTest.tapPullHeader(list);
		// Adapter positions count the header views, so with one header the second dietitian added
		// sits at position 2.
		int position = list.getHeaderViewsCount() + 1;
		View row = list.getAdapter().getView(position, null, list);
		assertEquals("王教练", ((TextView) row.findViewById(R.id.tv_nickname)).getText().toString());
		// tv_gender shows 28, the third value passed to addDietitian, not the second.
		assertEquals("28", ((TextView) row.findViewById(R.id.tv_gender)).getText().toString());
		assertEquals("练前吃香蕉", ((TextView) row.findViewById(R.id.tv_mood)).getText().toString());

		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		Intent intent = AppHost.nextStarted();
		assertEquals(MyProfile.class.getName(), intent.getComponent().getClassName());
		assertEquals(uid, intent.getIntExtra("fuid", 0));
		assertEquals("王教练", intent.getStringExtra("nickname"));

		// a pull shows one who joined since
		server.addDietitian("赵营养", 0, 26, "多喝水");
		ChatRoomsTest.pullDown(list);
		assertTrue(NewsTest.waitForRows(list, 3));
		// No 正在刷新... text left means the pull's header closed once the rows came.
		assertEquals(0, AppHost.countText(list, "正在刷新..."));
	}

	@Test
	public void aLostSessionShowsTheOfflinePromptAndNoRows() throws Exception {
		server.addDietitian("李营养", 0, 31, "少油少盐");
		// The next request to the list's path answers code 2, which the screen shows as the
		// offline prompt.
		server.failNext("/invitaion/get_dietitian_lists", 2, "登录已失效");
		Dietitian screen = open();
		final View prompt = screen.findViewById(R.id.alert_offline_dialog);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return prompt.getVisibility() == View.VISIBLE;
			}
		}, 15000));
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertEquals(0, NewsTest.rows(list));
	}

	@Test
	public void aRefusedLoadIsTriedAgainFromTheLoadingView() throws Exception {
		server.addDietitian("李营养", 0, 31, "少油少盐");
		// Code 1 leaves the loading view's retry, which asks again and gets the one row.
		server.failNext("/invitaion/get_dietitian_lists", 1, "服务器忙");
		Dietitian screen = open();
		MyTopicTest.tapRetry(screen);
		assertTrue(NewsTest.waitForRows((ListView) screen.findViewById(R.id.list), 1));
	}
}
