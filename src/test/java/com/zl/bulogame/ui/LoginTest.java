/*
 * Drives the login screen against a local backend. moreTab and loginScreen walk from app start
 * through the More tab and the profile dialog to Login, and send, signIn and the wait helpers fill
 * its fields, press its buttons and poll the app for the next activity or toast. Each test
 * compares the stored user.uid and user.type preferences and the global user info before and
 * after, so a sign-in is judged by what the app keeps, not only by the screen it opens.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.util.Md5Util;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing in with a name and password, registering one, and the password reminder, reached from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// The server is emptied before the new app process starts, so every test sees only the
		// accounts it adds itself.
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** From the start to the More tab of the main tabs, as an anonymous user. */
	static More moreTab() throws Exception {
		MainTab tabs = AppHost.startApp();
		// The first showCurrentTab brings up the tab selected at start; only then is the index
		// moved to 3 and shown again, and it is that second call's activity that is cast to More.
		AppHost.showCurrentTab(tabs);
		MainTab.setIndicate(3);
		return (More) AppHost.showCurrentTab(tabs);
	}

	/** More's account row sends an anonymous user to the profile dialog; its QQ row opens the login screen. */
	static Login loginScreen() throws Exception {
		More more = moreTab();
		more.findViewById(R.id.layout_account).performClick();
		Intent next = AppHost.nextStarted();
		assertEquals(LoginDialog.class.getName(), next.getComponent().getClassName());
		LoginDialog dialog = (LoginDialog) AppHost.launch(LoginDialog.class, next);
		dialog.findViewById(R.id.layout_qq_login).performClick();
		next = AppHost.nextStarted();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		return AppHost.launch(Login.class, next);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Types the text and ends it with the keyboard's Enter, as a user finishing a one-line field does. */
	static void typeAndEnter(Activity a, int id, String text) {
		EditText field = (EditText) a.findViewById(id);
		field.setText(text);
		// The cursor goes to the end first so Enter lands after the typed text; Enter is sent as a
		// down and then an up event, which together make one key press.
		field.setSelection(text.length());
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** Runs the app until it asks for an activity; returns it or null. */
	static Intent waitStarted(long millis) throws Exception {
		// A one-element array lets the anonymous Callable hand the intent out, since it can only
		// capture final locals; it stays null if nothing starts before millis run out.
		final Intent[] next = new Intent[1];
		AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = AppHost.nextStarted();
				return next[0] != null;
			}
		}, millis);
		return next[0];
	}

	/**
	 * Polls the latest toast's text until it equals text; the result is the one runUntil returns,
	 * which tests assert is true.
	 */
	static boolean waitToast(final String text, long millis) throws Exception {
		return AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}, millis);
	}

	/**
	 * Only the name field is finished with Enter; the password is just typed, the login button
	 * pressed, and nothing is waited for.
	 */
	static void send(Login login, String name, String password) {
		typeAndEnter(login, R.id.input_username, name);
		type(login, R.id.input_password, password);
		login.findViewById(R.id.btn_login).performClick();
	}

	static Intent signIn(Login login, String name, String password) throws Exception {
		send(login, name, password);
		return waitStarted(10000);
	}

	@Test
	public void theRightPairOpensTheMainTabsAsThatUser() throws Exception {
		// The account is stored with the MD5 digest of the password, while the screen is given the
		// plain password.
		server.addAccount("alice@example.com", Md5Util.md5("secret1"));
		Login login = loginScreen();
		int anonymous = PrefsHelper.getInt("user.uid", 0);

		Intent next = signIn(login, "alice@example.com", "secret1");
		assertEquals(MainTab.class.getName(), next.getComponent().getClassName());
		assertTrue(PrefsHelper.getInt("user.uid", 0) != anonymous);
		assertEquals(0, PrefsHelper.getInt("user.type", -1));
		assertEquals("alice@example.com", Global.get().getUserinfo().getUsername());
		assertEquals("alice", Global.get().getUserinfo().getNickname());

		// the user's own profile shows what the server holds, not only what the login answer carried
		server.addTopic(PrefsHelper.getInt("user.uid", 0), "爱丽丝的攻略", "内容", 60);
		More more = AccountManagerTest.moreOf(next);
		more.findViewById(R.id.layout_account).performClick();
		RegisterTest.follow(Settings.class).findViewById(R.id.layout_profile).performClick();
		MyProfileTest.waitText(RegisterTest.follow(MyProfile.class), "爱丽丝的攻略");
	}

	@Test
	public void aWrongPairIsRefusedAndTheUserStays() throws Exception {
		server.addAccount("alice@example.com", Md5Util.md5("secret1"));
		Login login = loginScreen();
		int anonymous = PrefsHelper.getInt("user.uid", 0);

		send(login, "alice@example.com", "secret2");
		assertTrue(waitToast("登录失败", 10000));
		assertNull(AppHost.nextStarted());
		assertEquals(anonymous, PrefsHelper.getInt("user.uid", 0));
		assertEquals(1, PrefsHelper.getInt("user.type", -1));
	}

	@Test
	public void emptyOrMalformedFieldsAreRefusedBeforeAnyCall() throws Exception {
		Login login = loginScreen();
		send(login, "alice@", "secret1");
		// Each refusal is read right after the click with no waiting, so it must come from the
		// screen itself and not from a request.
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		send(login, "alice@example.com", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		// A second of running gives any request sent despite the refusals time to start an
		// activity, which the next line rules out.
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertNull(AppHost.nextStarted());
	}

	@Test
	public void qqSignInLogsInTheQqIdentity() throws Exception {
		Login login = loginScreen();
		int anonymous = PrefsHelper.getInt("user.uid", 0);
		login.findViewById(R.id.btn_login_qq).performClick();
		Intent next = waitStarted(10000);
		assertEquals(MainTab.class.getName(), next.getComponent().getClassName());
		assertTrue(PrefsHelper.getInt("user.uid", 0) != anonymous);
		assertEquals(2, PrefsHelper.getInt("user.type", -1));
		assertEquals("QQ test user", Global.get().getUserinfo().getQqName());
		assertEquals("QQ test user", ((android.widget.TextView) AccountManagerTest.moreOf(next).findViewById(R.id.txt_nickname))
				.getText().toString());
	}
}
