package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.FansBean;
import com.zl.bulogame.po.FollowBean;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.concurrent.Callable;

import backend.BackendServer;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The own follow and fans lists, from the own profile: paging, unfollowing, removing fans, the local counts. */
@RunWith(RobolectricTestRunner.class)
public class FollowFansTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** the signed-in user's row as stored on the device */
	static Userinfo stored() {
		return FinalDb.create(RuntimeEnvironment.getApplication()).getUnique(Userinfo.class,
				"uid=?", PrefsHelper.getInt("user.uid", 0));
	}

	private static View row(Activity a, String nickname) {
		ListView list = (ListView) a.findViewById(R.id.lv_fans_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			TextView name = (TextView) child.findViewById(R.id.nickname_tv);
			if (name != null && nickname.equals(name.getText().toString())) {
				return child;
			}
		}
		return null;
	}

	/** Drawn again in its row after that row showed another user's face, a user with none shows the default one. */
	private static void assertDefaultFaceInAReusedRow(Activity a, String nickname) {
		ListView list = (ListView) a.findViewById(R.id.lv_fans_list);
		View held = row(a, nickname);
		((ImageView) held.findViewById(R.id.face_iv)).setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		View again = list.getAdapter().getView(list.getPositionForView(held), held, list);
		assertTrue(((ImageView) again.findViewById(R.id.face_iv)).getDrawable() instanceof StateListDrawable);
	}

	private static void waitGone(final Activity a, final String text) throws Exception {
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(a.getWindow().getDecorView(), text) == 0;
			}
		}, 20000));
	}

	/** Opens the own profile from the board and from it the list behind the given counter. */
	private static <T extends Activity> T open(GameDiscuz board, int counter, Class<T> cls) throws Exception {
		board.findViewById(R.id.btn_profile).performClick();
		MyProfile profile = MyProfileTest.next(MyProfile.class);
		profile.findViewById(counter).performClick();
		return MyProfileTest.next(cls);
	}

	private static void waitFooter(final FollowActivity list, final String text) throws Exception {
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(list.loadMoreText.getText().toString());
			}
		}, 20000));
	}

	/** Waits until the device's feed holds n posts of user uid (the feed is stored off the main thread). */
	private static void waitFeedRows(final int uid, final int n) throws Exception {
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return FinalDb.create(RuntimeEnvironment.getApplication()).findAllByWhere(FollowBean.class, "uid=?", null, uid)
						.size() == n;
			}
		}, 20000));
	}

	@Test
	public void theFollowListShowsAndUnfollows() throws Exception {
		GameDiscuz board = MyProfileTest.signedInBoard();
		int me = PrefsHelper.getInt("user.uid", 0);
		int a = server.addUser("阿明");
		int b = server.addUser("小红");
		server.setFollow(me, a, true);
		server.setFollow(me, b, true);
		server.setFollow(b, a, true);
		server.addTopic(a, "阿明的攻略", "先打左边的怪", 60);
		// the Dynamic tab keeps the followed users' posts on the device
		MainTab.setIndicate(2);
		final Dynamic feed = (Dynamic) AppHost.showCurrentTab((MainTab) board.getParent());
		MyProfileTest.waitText(feed, "阿明的攻略");
		waitFeedRows(a, 1);

		FollowActivity list = open(board, R.id.layout_follow, FollowActivity.class);
		MyProfileTest.waitText(list, "阿明");
		MyProfileTest.waitText(list, "小红");
		MyProfileTest.waitText(list, "粉丝2");
		MyProfileTest.waitText(list, "已显示全部内容");
		assertEquals(2, stored().getFollows_num());
		assertDefaultFaceInAReusedRow(list, "小红");

		// a removal refused for want of network forgets its pick: the next takes only its own
		removeWithNetwork(list, "小红", false);
		removeWithNetwork(list, "阿明", true);
		waitGone(list, "阿明");
		assertFalse(server.follows(me, a));
		assertTrue(server.follows(me, b));
		assertEquals(1, stored().getFollows_num());
		// the unfollowed user's posts leave the device's feed, and the open feed's pull shows them no more
		waitFeedRows(a, 0);
		DynamicTest.pull((PullToRefreshListView) feed.findViewById(R.id.listView));
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return DynamicTest.feed(feed).followList.isEmpty();
			}
		}, 20000));
	}

	@Test
	public void theFansListShowsAndAFanIsRemoved() throws Exception {
		GameDiscuz board = MyProfileTest.signedInBoard();
		int me = PrefsHelper.getInt("user.uid", 0);
		int a = server.addUser("阿明");
		int b = server.addUser("小红");
		server.setFollow(b, me, true);
		server.setFollow(a, me, true);

		FansActivity list = open(board, R.id.layout_fans, FansActivity.class);
		MyProfileTest.waitText(list, "阿明");
		MyProfileTest.waitText(list, "小红");
		// the newest fan first
		assertEquals("阿明", ((FansBean) list.fans.get(0)).getNickname());
		assertEquals(2, stored().getFans_num());
		assertDefaultFaceInAReusedRow(list, "阿明");

		removeWithNetwork(list, "阿明", false);
		removeWithNetwork(list, "小红", true);
		waitGone(list, "小红");
		assertFalse(server.follows(b, me));
		assertTrue(server.follows(a, me));
		assertEquals(1, stored().getFans_num());
	}

	/** Picks the user in edit mode and taps the right button, which removes the picks (or refuses with no network). */
	private static void removeWithNetwork(Activity list, String nickname, boolean online) throws Exception {
		TextView edit = ((TitleBar) list.findViewById(R.id.layout_title_bar)).getRightButton();
		edit.performClick();
		AppHost.runUntil(AppHost.NEVER, 200);
		assertTrue(row(list, nickname).findViewById(R.id.oper_iv).performClick());
		if (online) {
			edit.performClick();
		} else {
			android.net.NetworkInfo network = AppHost.goOffline(list);
			edit.performClick();
			AppHost.goOnline(list, network);
		}
	}

	@Test
	public void longListsComeInPagesOfTenAndAnEmptyOrBrokenOneSaysSo() throws Exception {
		GameDiscuz board = MyProfileTest.signedInBoard();
		int me = PrefsHelper.getInt("user.uid", 0);
		for (int i = 1; i <= 12; i++) {
			server.setFollow(me, server.addUser("玩家" + i), true);
		}
		final FollowActivity list = open(board, R.id.layout_follow, FollowActivity.class);
		waitFooter(list, "点击查看更多");
		assertEquals(10, list.fans.size());
		// newest follow first
		assertEquals("玩家12", list.fans.get(0).getNickname());
		list.footerView.performClick();
		waitFooter(list, "已显示全部内容");
		assertEquals(12, list.fans.size());
		assertEquals(12, stored().getFollows_num());
		list.finish();

		FansActivity fans = open(board, R.id.layout_fans, FansActivity.class);
		MyProfileTest.waitText(fans, "还没有任何内容哦");
		assertEquals(0, stored().getFans_num());
		fans.finish();

		// a server that breaks down offers to try again
		server.failNext("/user/friend/fans_list", -503, "");
		MyProfileTest.waitText(open(board, R.id.layout_fans, FansActivity.class), "点击重新加载");
		// so does the follow list with no network
		AppHost.goOffline(board);
		MyProfileTest.waitText(open(board, R.id.layout_follow, FollowActivity.class), "点击重新加载");
	}

	@Test
	public void aFollowedUsersProfileShowsTheirPhotosAndTopics() throws Exception {
		GameDiscuz board = MyProfileTest.signedInBoard();
		int me = PrefsHelper.getInt("user.uid", 0);
		int a = server.addUser("阿明");
		server.setFollow(me, a, true);
		server.addTopic(a, "阿明的攻略", "先打左边的怪", 60);
		server.addPhoto(a, "http://p.app-server.example:5172/files/a1.jpg");
		server.addPhoto(a, "http://p.app-server.example:5172/files/a2.jpg");

		FollowActivity list = open(board, R.id.layout_follow, FollowActivity.class);
		MyProfileTest.waitText(list, "阿明");
		row(list, "阿明").performClick();
		MyProfile profile = MyProfileTest.next(MyProfile.class);
		MyProfileTest.waitText(profile, "阿明的攻略");
		assertEquals("2", ((TextView) profile.findViewById(R.id.txt_photo_num)).getText().toString());
		assertEquals("1", ((TextView) profile.findViewById(R.id.txt_fans_num)).getText().toString());
		assertEquals("已关注", ((TextView) profile.findViewById(R.id.txt_follow)).getText().toString());

		// their wall shows the two photos in the order added (as the owner's wall adds a new one last), with no cell
		// to add one
		profile.findViewById(R.id.layout_photo).performClick();
		PhotoWall wall = MyProfileTest.next(PhotoWall.class);
		assertEquals(2, wall.gridView.getAdapter().getCount());
		assertEquals("http://p.app-server.example:5172/files/a1.jpg", wall.photos.get(0).getUrl());

		// unfollowed from the list, the profile kept on the device shows it, count too
		wall.finish();
		profile.finish();
		removeWithNetwork(list, "阿明", true);
		waitGone(list, "阿明");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MyProfile.class);
		open.putExtra("fuid", a);
		MyProfile kept = AppHost.launch(MyProfile.class, open);
		MyProfileTest.waitText(kept, "阿明的攻略");
		assertEquals("关注", ((TextView) kept.findViewById(R.id.txt_follow)).getText().toString());
		assertEquals("0", ((TextView) kept.findViewById(R.id.txt_fans_num)).getText().toString());
	}
}
