/*
 * Robolectric tests that seed guide categories and articles on a local BackendServer, open the
 * guide screens, and check the category labels, the article titles and the HTML an article page
 * loads. Each test gets a started, reset server and a fresh app process from setUp. The labels and
 * titles helpers flatten the screen into comma-joined strings, so order is checked with one
 * comparison. open taps a row and launches whatever activity that tap started, and loadedPage
 * waits for the detail's WebView to receive its page.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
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
import org.robolectric.util.ReflectionHelpers;

/** The game guide: its categories and articles from the server, and an article in GameProfileDetail. */
@RunWith(RobolectricTestRunner.class)
public class GameProfileTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		// The server is reset first, so the new process reads only what this test seeds.
		AppHost.newProcess();
	}

	/** The category labels over the list, in their order. */
	private static String labels(Activity profile) {
		LinearLayout tools = (LinearLayout) profile.findViewById(R.id.layout_tools);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tools.getChildCount(); i++) {
			// Each layout_tools child is read as a TextView. Two labels 新手 and 副本 give "新手,副本",
			// and no children give "", which the empty-board test relies on.
			sb.append(sb.length() > 0 ? "," : "").append(((TextView) tools.getChildAt(i)).getText());
		}
		return sb.toString();
	}

	/** The titles of the list's article rows, in their order. */
	private static String titles(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds every row fresh, so rows scrolled out of view
			// count too.
			View row = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.tv_title);
			// Header and footer rows have no tv_title and are skipped.
			if (title != null) {
				sb.append(sb.length() > 0 ? "," : "").append(title.getText());
			}
		}
		return sb.toString();
	}

	private static boolean waitForLabels(final Activity profile) throws Exception {
		// Returns false after 15 seconds instead of asserting, leaving the assertion to the
		// caller.
		return AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) profile.findViewById(R.id.layout_tools)).getChildCount() > 0;
			}
		}, 15000);
	}

	/** Clicks the list row at position (header rows counted) and opens the activity it starts. */
	private static Activity open(ListView list, int position) throws Exception {
		// Position includes header rows, so callers pass getHeaderViewsCount() for the first
		// article.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		Intent next = AppHost.nextStarted();
		// The intent the tap started is launched by its component's class name, whatever activity
		// that is.
		return AppHost.launch(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next);
	}

	private static String loadedPage(final Activity detail) throws Exception {
		final WebView web = (WebView) detail.findViewById(R.id.webview);
		// The wait's result is ignored. If nothing loaded, null is returned and the caller's
		// assertEquals fails on it.
		AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		}, 15000);
		// data is the HTML passed to the WebView's last loadDataWithBaseURL call.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void theBoardsGuideShowsItsCategoriesAndOpensAnArticle() throws Exception {
		// The number after the category name is its sort key, as the sort-order test shows.
		server.addGuide(28, "新手", 1, "第一次冒险", "<p>先到村口找长老</p>");
		server.addGuide(28, "新手", 1, "职业选择", "<p>战士血厚</p>");
		server.addGuide(28, "副本", 2, "地下城", "<p>带够药水</p>");
		GameDiscuz board = GameDiscuzTest.openBoard();
		((View) ReflectionHelpers.getField(board, "headView")).findViewById(R.id.btn_game_profile).performClick();
		Intent intent = AppHost.nextStarted();
		assertEquals(GameProfile.class.getName(), intent.getComponent().getClassName());
		GameProfile profile = AppHost.launch(GameProfile.class, intent);

		assertTrue(waitForLabels(profile));
		assertEquals("新手,副本", labels(profile));
		ListView list = (ListView) profile.findViewById(R.id.list);
		// The first category's articles show before any label is tapped.
		assertEquals("第一次冒险,职业选择", titles(list));
		// the second category's articles
		((LinearLayout) profile.findViewById(R.id.layout_tools)).getChildAt(1).performClick();
		assertEquals("地下城", titles(list));

		Activity detail = open(list, list.getHeaderViewsCount());
		assertTrue(detail instanceof GameProfileDetail);
		assertEquals("<p>带够药水</p>", loadedPage(detail));
		// The detail screen shows the article's category name exactly once.
		assertEquals(1, AppHost.countText(detail.getWindow().getDecorView(), "副本"));
	}

	@Test
	public void categoriesComeInTheirSortOrderWhateverTheServersOrder() throws Exception {
		// Seeded with sort keys 3, 1, 2, so the expected order below differs from the order of
		// adding.
		server.addGuide(28, "活动", 3, "周年庆", "<p>礼包</p>");
		server.addGuide(28, "装备", 1, "武器图鉴", "<p>长剑</p>");
		server.addGuide(28, "任务", 2, "主线", "<p>第一章</p>");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameProfile.class);
		intent.putExtra("discuzId", 28);
		GameProfile profile = AppHost.launch(GameProfile.class, intent);
		assertTrue(waitForLabels(profile));
		assertEquals("装备,任务,活动", labels(profile));
		// Only the first label's article shows at first.
		assertEquals("武器图鉴", titles((ListView) profile.findViewById(R.id.list)));
	}

	@Test
	public void aBoardWithoutGuideShowsAllLoadedAndAServerErrorOffersRetry() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameProfile.class);
		intent.putExtra("discuzId", 28);
		final GameProfile empty = AppHost.launch(GameProfile.class, intent);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(empty.getWindow().getDecorView(), "已显示全部内容") > 0;
			}
		}, 15000));
		assertEquals("", labels(empty));

		// The next call to this path fails with code 1, so the first load ends in the footer's
		// retry text.
		server.failNext("/invitaion/get_long_tie_cat", 1, "busy");
		final GameProfile failed = AppHost.launch(GameProfile.class, intent);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(failed.getWindow().getDecorView(), "加载失败，点击重试") > 0;
			}
		}, 15000));
		// the footer's retry loads the guide the board now has
		server.addGuide(28, "新手", 1, "第一次冒险", "<p>先到村口找长老</p>");
		failed.findViewById(R.id.layout_loading).performClick();
		assertTrue(waitForLabels(failed));
	}

	@Test
	public void theOtherVersionsGuideLoadsAndOpensAnArticleToo() throws Exception {
		server.addGuide(28, "新手", 1, "第一次冒险", "<p>先到村口找长老</p>");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameProfileV2.class);
		// Launched with only a name extra and no discuzId, yet it shows the guide seeded for board
		// 28.
		intent.putExtra("name", "资料");
		GameProfileV2 profile = AppHost.launch(GameProfileV2.class, intent);
		assertTrue(waitForLabels(profile));
		assertEquals("新手", labels(profile));
		ListView list = (ListView) profile.findViewById(R.id.list);
		assertEquals("第一次冒险", titles(list));
		// each row sums its article up
		assertEquals(1, AppHost.countText(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), "先到村口找长老"));
		Activity detail = open(list, list.getHeaderViewsCount());
		assertTrue(detail instanceof GameProfileDetail);
		assertEquals("<p>先到村口找长老</p>", loadedPage(detail));
	}
}
