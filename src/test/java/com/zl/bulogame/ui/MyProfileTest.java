package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Userinfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A user's profile, reached from the board tab: own profile and face change, another's profile and follow. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** Starts the app up to the board tab. */
	static GameDiscuz board() throws Exception {
		MainTab tabs = AppHost.startApp();
		final GameDiscuz board = (GameDiscuz) AppHost.showCurrentTab(tabs);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(board.getWindow().getDecorView(), "欢迎来到专区") > 0;
			}
		}, 20000));
		return board;
	}

	/** Runs the app until the view under the activity shows the text. */
	static void waitText(final Activity a, final String text) throws Exception {
		assertTrue("no " + text, AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(a.getWindow().getDecorView(), text) > 0;
			}
		}, 20000));
	}

	/** Launches the next activity the app started, which must be of the class. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Class<T> cls) throws Exception {
		Intent next = LoginTest.waitStarted(20000);
		assertNotNull(next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return AppHost.launch(cls, next);
	}

	/**
	 * Starts the app up to the board tab and signs the guest in from the profile button: the button's login
	 * dialog asks for a face, nickname and gender.
	 */
	static GameDiscuz signedInBoard() throws Exception {
		GameDiscuz board = board();
		board.findViewById(R.id.btn_profile).performClick();
		final LoginDialog login = next(LoginDialog.class);
		login.findViewById(R.id.btn_camera).performClick();
		login.findViewById(R.id.btn_pic_from_camera).performClick();
		takePhoto(login);
		((EditText) login.findViewById(R.id.et_nickname)).setText("小明");
		login.findViewById(R.id.layout_male).performClick();
		login.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing() && Global.get().getUserinfo(true) != null;
			}
		}, 20000));
		return board;
	}

	/** Opens the signed-in user's own profile from the board's profile button. */
	static MyProfile ownProfile() throws Exception {
		signedInBoard().findViewById(R.id.btn_profile).performClick();
		return next(MyProfile.class);
	}

	/** Opens the profile of the first topic's poster from the avatar in the board's list. */
	static MyProfile posterProfile() throws Exception {
		signedInBoard().findViewById(R.id.iv_portrait).performClick();
		return next(MyProfile.class);
	}

	/** Plays the camera the app starts: a picture is written where it is told, and the camera returns. */
	static void camera(Activity a) throws Exception {
		Intent camera = AppHost.nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap bm = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		FileOutputStream fo = new FileOutputStream(new File(out.getPath()));
		bm.compress(Bitmap.CompressFormat.PNG, 100, fo);
		fo.close();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
	}

	/** Plays the camera and then the crop screen the picker starts, which crops the picture in place. */
	static void takePhoto(Activity a) throws Exception {
		camera(a);
		Intent crop = AppHost.nextStarted();
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void ownProfileLoadsAndTheFaceCanBeChanged() throws Exception {
		final MyProfile profile = ownProfile();
		int uid = PrefsHelper.getInt("user.uid", 0);
		waitText(profile, "小明");
		waitText(profile, "这家伙很懒，什么也没留下～");
		assertEquals(View.GONE, profile.findViewById(R.id.btn_follow).getVisibility());

		// the sign-in uploaded a face already: the new one replaces it
		final String before = Global.get().getUserinfo().getFace();
		profile.faceView.performClick();
		profile.findViewById(R.id.btn_pic_from_camera).performClick();
		takePhoto(profile);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				String face = Global.get().getUserinfo().getFace();
				return face.contains("/files/") && !face.equals(before);
			}
		}, 20000));
		assertTrue(server.face(uid).equals(Global.get().getUserinfo().getFace()));

		// after a pull, the wall picture changes too, and the photo wall opened next shows the new one
		final Userinfo shown = profile.userinfo;
		profile.onRefresh();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return profile.userinfo != shown;
			}
		}, 20000));
		profile.wallView.performClick();
		profile.findViewById(R.id.btn_pic_from_camera).performClick();
		takePhoto(profile);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Global.get().getUserinfo().getSkin().contains("/files/");
			}
		}, 20000));
		profile.findViewById(R.id.layout_photo).performClick();
		Userinfo onWall = AppHost.nextStarted().getParcelableExtra("Userinfo");
		assertEquals(Global.get().getUserinfo().getSkin(), onWall.getSkin());
	}

	@Test
	public void aFaceOrWallPictureThatGetsNoAnswerSaysSo() throws Exception {
		MyProfile profile = ownProfile();
		waitText(profile, "小明");
		// the face's upload, the wall picture's upload, then the wall's record of it
		String[] paths = { "/uploads/face", "/uploads/walls", "/user/photo/walls" };
		View[] pictures = { profile.faceView, profile.wallView, profile.wallView };
		for (int i = 0; i < paths.length; i++) {
			server.failNext(paths[i], 0, null);
			pictures[i].performClick();
			profile.findViewById(R.id.btn_pic_from_camera).performClick();
			takePhoto(profile);
			waitNetworkMessage(profile);
		}
		// so does a wall picture uploaded just as the network goes: its record is not sent
		profile.wallView.performClick();
		profile.findViewById(R.id.btn_pic_from_camera).performClick();
		takePhoto(profile);
		AppHost.goOffline(profile);
		waitNetworkMessage(profile);
	}

	/** Waits for the network's message, with the overlay gone. */
	private static void waitNetworkMessage(final MyProfile profile) throws Exception {
		ShadowToast.reset();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "网络不给力额..".equals(ShadowToast.getTextOfLatestToast())
						&& profile.progressLayout.getVisibility() == View.GONE;
			}
		}, 20000));
	}

	@Test
	public void anotherUsersProfileLoadsAndFollows() throws Exception {
		GameDiscuz board = signedInBoard();
		board.findViewById(R.id.iv_portrait).performClick();
		final MyProfile profile = next(MyProfile.class);
		waitText(profile, "有问题就在专区里发帖吧");
		waitText(profile, "欢迎来到专区");
		// his topic's row names him in the male colour, as the board does
		View row = InvitationDetailTest.rowWith((ListView) profile.findViewById(R.id.lv_topic), "欢迎来到专区");
		assertEquals(profile.getResources().getColor(R.color.male_moderator_name_color),
				((TextView) row.findViewById(R.id.name_tv)).getCurrentTextColor());
		assertEquals("0", ((TextView) profile.findViewById(R.id.txt_fans_num)).getText().toString());
		MyTopicTest.tapPullHeader((ListView) profile.findViewById(R.id.lv_topic));

		profile.followButton.performClick();
		waitText(profile, "已关注");
		assertEquals("1", ((TextView) profile.findViewById(R.id.txt_fans_num)).getText().toString());
		assertTrue(server.follows(PrefsHelper.getInt("user.uid", 0), 1));

		// opened again within the half hour, the kept profile shows the follow with its count
		profile.finish();
		board.findViewById(R.id.iv_portrait).performClick();
		MyProfile kept = next(MyProfile.class);
		waitText(kept, "已关注");
		assertEquals("1", ((TextView) kept.findViewById(R.id.txt_fans_num)).getText().toString());
	}

	@Test
	public void aRefusedProfileSaysWhyAndIsTriedAgainAndALoadedOneIsKeptForHalfAnHour() throws Exception {
		GameDiscuz board = signedInBoard();
		server.failNext("/user/profile/detail_v2", 1, "用户不存在");
		board.findViewById(R.id.iv_portrait).performClick();
		final MyProfile refused = next(MyProfile.class);
		assertTrue(LoginTest.waitToast("用户不存在", 20000));
		// its loading view offers to try again
		waitText(refused, "点击重新加载");
		assertEquals(View.VISIBLE, refused.findViewById(R.id.layout_loading_empty).getVisibility());
		refused.findViewById(R.id.layout_loading_empty).performClick();
		waitText(refused, "有问题就在专区里发帖吧");
		refused.finish();

		// now on the device: a third visit shows it without asking
		ShadowToast.reset();
		server.failNext("/user/profile/detail_v2", 1, "用户不存在");
		board.findViewById(R.id.iv_portrait).performClick();
		MyProfile kept = next(MyProfile.class);
		waitText(kept, "有问题就在专区里发帖吧");
		waitText(kept, "欢迎来到专区");
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// a pull with no network says so and closes its header
		AppHost.goOffline(kept);
		ListView topics = (ListView) kept.findViewById(R.id.lv_topic);
		GameDiscuzTest.pull(topics, 600);
		assertTrue(LoginTest.waitToast("网络不给力额..", 10000));
		GameDiscuzTest.waitPullClosed(topics);
	}
}
