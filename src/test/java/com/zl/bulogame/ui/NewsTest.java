/*
 * Drives the news screen against a local backend: each test seeds news items on the server, opens
 * the screen, and reads the list through its adapter rather than through drawn views. The helpers
 * skip header and footer rows, so counts and positions refer to news rows only. The waits poll
 * through AppHost for up to fifteen seconds until a row count or a footer text appears. A failure
 * is queued on the server for a path before the tap that calls that path.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.jianhaoyly.R;

import java.net.URL;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The news: recommended rows and category labels, a category's list with its pages, refresh, and an article. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		// Reset before a new app process starts, so no news or queued failure from an earlier test
		// reaches the new screen.
		server.reset();
		AppHost.newProcess();
	}

	private static News open() throws Exception {
		// A plain intent with no extras, so the screen opens on its first label.
		return AppHost.launch(News.class, new Intent(RuntimeEnvironment.getApplication(), News.class));
	}

	private static String labels(Activity news) {
		LinearLayout strip = (LinearLayout) news.findViewById(R.id.layout_label);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strip.getChildCount(); i++) {
			// The cast needs every child of the strip to be a TextView; three labels read as
			// "A,B,C".
			sb.append(sb.length() > 0 ? "," : "").append(((TextView) strip.getChildAt(i)).getText());
		}
		return sb.toString();
	}

	/** The texts of one view id over the list's rows (footer left out), in order. */
	private static String column(ListView list, int id) {
		StringBuilder sb = new StringBuilder();
		// Starts past the header rows and stops before the footer rows: with one header, two news
		// rows and one footer the count is 4, so i runs from 1 to 2.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so the text comes from the
			// adapter's binding and not from what is on screen.
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
			sb.append(sb.length() > 0 ? "," : "").append(t.getText());
		}
		return sb.toString();
	}

	/** The list's row at position, header rows not counted. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
	}

	static View footer(ListView list) {
		// Takes the adapter's last item as the footer, which holds the load-more, retry or
		// all-shown text.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** Waits until the list's footer reads this text. */
	static void waitFooter(final ListView list, final String text) throws Exception {
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The text must appear exactly once in the footer.
				return AppHost.countText(footer(list), text) == 1;
			}
		}, 15000));
	}

	static int rows(ListView list) {
		// Twelve news rows with one header and one footer give 14 - 1 - 1 = 12.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static boolean waitForRows(final ListView list, final int n) throws Exception {
		// Returns the result instead of asserting, so each caller asserts it.
		return AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == n;
			}
		}, 15000);
	}

	private static TextView label(Activity news, int i) {
		// Index 0 is the recommended label; 1 and up are the categories in the order the strip
		// shows them.
		return (TextView) ((LinearLayout) news.findViewById(R.id.layout_label)).getChildAt(i);
	}

	@Test
	public void recommendedRowsLabelsAndAnArticle() throws Exception {
		server.addNews(1, "攻略", "新手入门", "从村口开始");
		server.addNews(1, "攻略", "职业选择", "战士还是法师");
		server.addNews(2, "活动", "周年庆典", "登录送礼包");
		final News news = open();
		final ListView list = (ListView) news.findViewById(R.id.list);
		// Three items in two categories make two rows; the column check below shows one headline
		// per category.
		assertTrue(waitForRows(list, 2));
		assertEquals("推荐,攻略,活动", labels(news));
		// the newest headline first: a row alone shows as one shot, one with more under it as a big picture
		assertEquals("周年庆典,职业选择", column(list, R.id.tv_one_shot_title));
		View first = row(list, 0);
		View second = row(list, 1);
		assertEquals(View.VISIBLE, first.findViewById(R.id.layout_one_shot).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.layout_big_picture).getVisibility());
		assertEquals("新手入门", ((TextView) second.findViewById(R.id.tv_title_1)).getText().toString());
		// The second slot stays hidden because that category has only one item under its headline.
		assertEquals(View.GONE, second.findViewById(R.id.layout_2).getVisibility());

		second.findViewById(R.id.layout_1).performClick();
		Intent intent = AppHost.nextStarted();
		assertEquals(NewsDetail.class.getName(), intent.getComponent().getClassName());
		NewsDetail detail = AppHost.launch(NewsDetail.class, intent);
		String url = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl();
		// Reads the page at the WebView's last loaded URL and checks that it holds the chosen
		// article's title.
		assertTrue(new String(DownloadManagerUiTest.read(new URL(url).openStream()), "UTF-8").contains("新手入门"));
		assertEquals(1, AppHost.countText(detail.getWindow().getDecorView(), "推荐"));
	}

	@Test
	public void aCategoryListsTenAtATimeAndLoadsMoreUntilAllAreShown() throws Exception {
		for (int i = 1; i <= 12; i++) {
			server.addNews(1, "攻略", "攻略" + i, "第" + i + "篇");
		}
		final News news = open();
		final ListView list = (ListView) news.findViewById(R.id.list);
		// All twelve items share one category, so the recommended list has a single row.
		assertTrue(waitForRows(list, 1));
		// a label whose first load fails is loaded by the footer's retry
		server.failNext("/index.php/news/lists", 1, "busy");
		label(news, 1).performClick();
		waitFooter(list, "加载失败，点击重试");
		// back on the recommended rows, the finished footer asks for nothing
		label(news, 0).performClick();
		assertTrue(waitForRows(list, 1));
		server.failNext("/index.php/news/lists", 1, "busy");
		footer(list).performClick();
		AppHost.runUntil(AppHost.NEVER, 1000);
		// The queued failure still waits after a second, so the finished footer's tap sent no
		// request.
		assertTrue(server.failing("/index.php/news/lists"));
		server.failNext("/index.php/news/lists", 1, "busy");
		label(news, 1).performClick();
		waitFooter(list, "加载失败，点击重试");
		footer(list).performClick();
		// The retry brings the first page of ten, newest first, so the last item added heads the
		// list.
		assertTrue(waitForRows(list, 10));
		assertEquals("攻略12", ((TextView) row(list, 0).findViewById(R.id.tv_title))
				.getText().toString());
		assertEquals(1, AppHost.countText(footer(list), "点击查看更多"));

		// a page that fails offers a retry, which loads it
		server.failNext("/index.php/news/lists", 1, "busy");
		footer(list).performClick();
		waitFooter(list, "加载失败，点击重试");
		footer(list).performClick();
		// The second page adds the remaining two, and the oldest item ends the list.
		assertTrue(waitForRows(list, 12));
		assertEquals("攻略1", ((TextView) row(list, 11).findViewById(R.id.tv_title))
				.getText().toString());
		assertEquals(1, AppHost.countText(footer(list), "已显示全部内容"));

		// back to the recommended rows, from the cache of the first load
		label(news, 0).performClick();
		// Coming back to the first label gives its one row again without waiting on a new load.
		assertTrue(waitForRows(list, 1));
		// a refresh after a label's failed first load shows that label's rows
		server.failNext("/index.php/news/lists", 1, "busy");
		label(news, 1).performClick();
		waitFooter(list, "加载失败，点击重试");
		// Called directly in place of a pull, while the label's footer still offers its retry.
		news.onRefresh();
		assertTrue(waitForRows(list, 10));
		assertEquals("攻略12", ((TextView) row(list, 0).findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void aLabelChosenWithoutNetworkIsLoadedByTheFootersRetry() throws Exception {
		for (int i = 1; i <= 10; i++) {
			server.addNews(1, "攻略", "攻略" + i, "第" + i + "篇");
		}
		server.addNews(2, "活动", "周年庆典", "登录送礼包");
		final News news = open();
		final ListView list = (ListView) news.findViewById(R.id.list);
		assertTrue(waitForRows(list, 2));
		label(news, 1).performClick();
		assertTrue(waitForRows(list, 10));
		// The returned network state is handed back to goOnline so the connection can be restored.
		android.net.NetworkInfo network = AppHost.goOffline(news);
		label(news, 2).performClick();
		AppHost.goOnline(news, network);
		// The label tapped while offline had no rows; the footer's retry loads its single item.
		footer(list).performClick();
		assertTrue(waitForRows(list, 1));
		assertEquals("周年庆典", ((TextView) row(list, 0).findViewById(R.id.tv_title)).getText().toString());

		// a label tapped while the one before still loads shows its own rows: the first answer is in
		// before the second tap, and is handled after it
		label(news, 1).performClick();
		// Gives the first label's answer time to arrive before the second tap; the looper then
		// handles it after that tap, and the single row shows the later label won.
		Thread.sleep(1000);
		label(news, 2).performClick();
		AppHost.runUntil(AppHost.NEVER, 2000);
		assertEquals(1, rows(list));
		assertEquals("周年庆典", ((TextView) row(list, 0).findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void aRefreshAddsOnlyNewerRowsAndSaysWhenNothingIsNew() throws Exception {
		server.addNews(1, "攻略", "新手入门", "从村口开始");
		server.addNews(2, "活动", "周年庆典", "登录送礼包");
		final News news = open();
		final ListView list = (ListView) news.findViewById(R.id.list);
		assertTrue(waitForRows(list, 2));

		server.addNews(3, "公告", "停服维护", "周二上午");
		server.addNews(4, "赛事", "全国总决赛", "本周六");
		// The two new items bring two new categories, so the refresh adds both rows on top and two
		// labels to the strip.
		news.onRefresh();
		assertTrue(waitForRows(list, 4));
		assertEquals("全国总决赛,停服维护,周年庆典,新手入门", column(list, R.id.tv_one_shot_title));
		assertEquals("推荐,攻略,活动,公告,赛事", labels(news));

		// Waits for the pull header to close before the next refresh begins.
		GameDiscuzTest.waitPullClosed(list);
		news.onRefresh();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The tip view is a private field of the list, read by reflection.
				return "当前已是最新".equals(((TextView) ReflectionHelpers.getField(list, "tipsTextView")).getText().toString());
			}
		}, 15000));
		assertEquals(4, rows(list));
		// the list still shows all there is, after a failed refresh too
		assertEquals(1, AppHost.countText(news.findViewById(R.id.layout_loading), "已显示全部内容"));
		GameDiscuzTest.waitPullClosed(list);
		server.failNext("/index.php/news/lists", 1, "busy");
		news.onRefresh();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "更新失败".equals(((TextView) ReflectionHelpers.getField(list, "tipsTextView")).getText().toString());
			}
		}, 15000));
		assertEquals(1, AppHost.countText(news.findViewById(R.id.layout_loading), "已显示全部内容"));
	}

	@Test
	public void aServerErrorOnTheFirstLoadShowsTheRetryView() throws Exception {
		server.failNext("/index.php/news/lists", 1, "busy");
		final News news = open();
		final View empty = news.findViewById(R.id.layout_loading_empty);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A failed first load leaves the list empty and the empty view offers the reload
				// text.
				return AppHost.countText(empty, "点击重新加载") == 1;
			}
		}, 15000));
		assertEquals(0, rows((ListView) news.findViewById(R.id.list)));
		// a tap on the empty view loads again
		server.addNews(1, "攻略", "新手入门", "从村口开始");
		// News is added before the tap, so the reload finds one row.
		empty.performClick();
		assertTrue(waitForRows((ListView) news.findViewById(R.id.list), 1));
	}
}
