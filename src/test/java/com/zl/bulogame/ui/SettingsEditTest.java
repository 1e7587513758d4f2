package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.Md5Util;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Editing one's nickname, signature and age from More's settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEditTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// The server is shared, so reset clears accounts and staged failures from earlier tests
		// before this one adds its own.
		server = BackendServer.start();
		server.reset();
		// A new process drops the app's in-memory state, so no sign-in carries over from the
		// previous test.
		AppHost.newProcess();
		// The account is stored with the MD5 of its password, so signing in with the plain
		// "secret1" matches it.
		server.addAccount("alice@example.com", Md5Util.md5("secret1"));
	}

	/** Signs in as alice and opens More's settings. */
	static Settings settings() throws Exception {
		// The chain signs in from a fresh login screen and takes the More tab that the sign-in
		// lands on.
		More more = AccountManagerTest.moreOf(LoginTest.signIn(LoginTest.loginScreen(), "alice@example.com", "secret1"));
		more.findViewById(R.id.layout_account).performClick();
		// follow hands back the activity the click started, as a Settings instance.
		return RegisterTest.follow(Settings.class);
	}

	/**
	 * Returns right after the save tap without waiting for the server; callers poll isFinishing
	 * for success, or read a toast or the fields for a refusal.
	 */
	static SettingsEdit edit(Settings settings, String nickname, String sign, String age) throws Exception {
		settings.findViewById(R.id.layout_profile_edit).performClick();
		SettingsEdit edit = RegisterTest.follow(SettingsEdit.class);
		// The nickname is typed with an enter key and the other two fields without one.
		LoginTest.typeAndEnter(edit, R.id.input_nickname, nickname);
		LoginTest.type(edit, R.id.input_sign, sign);
		LoginTest.type(edit, R.id.input_age, age);
		edit.findViewById(R.id.btn_right).performClick();
		return edit;
	}

	/**
	 * The view under id must be a TextView or the cast throws; EditText fields qualify as well.
	 */
	static String text(android.app.Activity root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void anEditedProfileShowsInMoreAndOnTheProfileAfterARestart() throws Exception {
		final SettingsEdit edit = edit(settings(), "阿丽", "今天也要冒险", "20");
		// The screen finishes only once the save has succeeded, and runUntil polls for that for up
		// to 10000 ms.
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		}, 10000));

		// a restart: a new process, the launcher, the main tabs with the stored identity
		AppHost.newProcess();
		MainTab tabs = AppHost.startApp();
		AppHost.showCurrentTab(tabs);
		// Index 3 is set on MainTab before showCurrentTab, so the tab shown next is More.
		MainTab.setIndicate(3);
		More more = (More) AppHost.showCurrentTab(tabs);
		assertEquals("阿丽", text(more, R.id.txt_nickname));

		more.findViewById(R.id.layout_account).performClick();
		Settings settings = RegisterTest.follow(Settings.class);
		// The state text is checked to show the restarted app still holds the email sign-in.
		assertEquals("邮箱登录", text(settings, R.id.txt_state));
		settings.findViewById(R.id.layout_profile).performClick();
		final MyProfile profile = RegisterTest.follow(MyProfile.class);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(profile, R.id.txt_sign).equals("今天也要冒险");
			}
		}, 10000));
		assertEquals("阿丽", text(profile, R.id.txt_nickname));
		// The age is expected in the view whose id is txt_gender.
		assertEquals("20", text(profile, R.id.txt_gender));
	}

	@Test
	public void aProfileSignedIntoAgainShowsItsSignatureAndAgeForEditing() throws Exception {
		Settings settings = settings();
		final SettingsEdit edit = edit(settings, "阿丽", "今天也要冒险", "20");
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		}, 10000));
		// signed out and in again: the device keeps nothing of the user but what the sign-in brings
		settings.findViewById(R.id.layout_binder).performClick();
		RegisterTest.follow(AccountManager.class).findViewById(R.id.local_rl).performClick();
		Login login = RegisterTest.follow(Login.class);
		More more = AccountManagerTest.moreOf(LoginTest.signIn(login, "alice@example.com", "secret1"));
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the stored user info exists and is no longer flagged for reload, so
				// the edit screen opened next reads what the sign-in fetched.
				Userinfo stored = FollowFansTest.stored();
				return stored != null && !stored.isReload();
			}
		}, 10000));
		more.findViewById(R.id.layout_account).performClick();
		RegisterTest.follow(Settings.class).findViewById(R.id.layout_profile_edit).performClick();
		SettingsEdit again = RegisterTest.follow(SettingsEdit.class);
		assertEquals("今天也要冒险", text(again, R.id.input_sign));
		assertEquals("20", text(again, R.id.input_age));
	}

	@Test
	public void aZeroAgeIsRefusedAnEmptyOneIsSavedAndARefusedEditRestoresTheFields() throws Exception {
		Settings settings = settings();
		SettingsEdit edit = edit(settings, "阿丽", "", "0");
		assertEquals("年龄必须大于0", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// Code 5 with a message: the next edit call fails and that message must come back as the
		// toast.
		server.failNext("/user/profile/edit_v2", 5, "昵称含有不允许的字");
		LoginTest.type(edit, R.id.input_age, "20");
		edit.findViewById(R.id.btn_right).performClick();
		assertTrue(LoginTest.waitToast("昵称含有不允许的字", 10000));
		assertFalse(edit.isFinishing());
		// After the refusal the nickname field is back to the stored value, and the global user
		// info is unchanged.
		assertEquals("alice", text(edit, R.id.input_nickname));
		assertEquals("alice", Global.get().getUserinfo(true).getNickname());
		// so does one that gets no answer, saying so
		server.failNext("/user/profile/edit_v2", 0, null);
		LoginTest.type(edit, R.id.input_nickname, "阿丽");
		edit.findViewById(R.id.btn_right).performClick();
		assertTrue(LoginTest.waitToast("网络不给力额..", 10000));
		assertEquals("alice", text(edit, R.id.input_nickname));

		// an empty age is no age: the edit is saved and the stored profile reads age 0
		LoginTest.type(edit, R.id.input_age, "");
		edit.findViewById(R.id.btn_right).performClick();
		final SettingsEdit saving = edit;
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return saving.isFinishing();
			}
		}, 10000));
		// Once the empty-age save has finished, the stored profile's age is 0.
		assertEquals(0, Global.get().getUserinfo(true).getAge());

		// with no age, the field is empty and an edit of the signature alone is saved
		settings.findViewById(R.id.layout_profile_edit).performClick();
		final SettingsEdit again = RegisterTest.follow(SettingsEdit.class);
		assertEquals("", text(again, R.id.input_age));
		LoginTest.type(again, R.id.input_sign, "只改签名");
		again.findViewById(R.id.btn_right).performClick();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return again.isFinishing();
			}
		}, 10000));
	}

	@Test
	public void anExpiredSessionShowsTheOfflineNotice() throws Exception {
		// Code 2 is the expired-session answer: the offline dialog appears and the edit screen
		// stays open.
		server.failNext("/user/profile/edit_v2", 2, "登录已失效,请重新登录");
		SettingsEdit edit = edit(settings(), "阿丽", "", "20");
		final View offline = edit.findViewById(R.id.alert_offline_dialog);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return offline.getVisibility() == View.VISIBLE;
			}
		}, 10000));
		assertFalse(edit.isFinishing());
	}
}
