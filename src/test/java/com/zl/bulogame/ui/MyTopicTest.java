package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;

import backend.BackendServer;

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

	@Test
	public void myTopicsListWhatTheServerHoldsPagedAndOpenTheTopic() throws Exception {
		GameDiscuzTest.openBoard();
		int me = PrefsHelper.getInt("user.uid", 0);
		int first = 0;
		for (int i = 1; i <= 11; i++) {
			int topic = server.seedTopic(28, 0, "讨论" + i, "内容" + i);
			server.seedReply(topic, me, "我也来说两句", "");
			first = first == 0 ? topic : first;
		}
		// someone else's reply leaves my list alone
		server.seedReply(1, 7, "路过", "");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTopic.class);
		intent.putExtra("fuid", me);
		MyTopic screen = AppHost.launch(MyTopic.class, intent);
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(list, "讨论11"));
		assertTrue(GameDiscuzTest.waitForRow(list, "讨论2"));
		assertEquals(0, GameDiscuzTest.rowsWith(list, "讨论1"));
		assertEquals(0, GameDiscuzTest.rowsWith(list, "欢迎来到专区"));

		// the footer loads the next page
		screen.findViewById(R.id.layout_loading).performClick();
		assertTrue(GameDiscuzTest.waitForRow(list, "讨论1"));
		assertEquals(1, GameDiscuzTest.rowsWith(list, "讨论2"));

		Intent open = clickRow(list, "讨论1");
		assertEquals(InvitationDetail.class.getName(), open.getComponent().getClassName());
		assertEquals(first, open.getIntExtra("tie_id", 0));
		assertEquals(28, open.getIntExtra("discuz_id", 0));
	}
}
