/*
 * Exercises email registration for the device's existing user, signing in with those details, and
 * the forgot-password screen. Tests drive screens by clicking views; follow then takes each Intent
 * the app started, checks its target and launches it. The accountManager, loginScreen and
 * registerScreen helpers chain these steps from a fresh start. Local checks are read at once from
 * the latest toast. Server answers are awaited with waitToast, and server.failNext makes one
 * request to a path fail so the error path can be seen.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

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

/**
 * Registering a name and password for the device's user, then signing in with it; the password reminder. A user
 * who has completed the profile reaches both from More, Settings, the account manager and its email row.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets a reset backend and a new app process, so accounts and stored preferences
		// from one test never reach the next.
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	static <T extends android.app.Activity> T follow(Class<T> cls) throws Exception {
		Intent next = AppHost.nextStarted();
		// Fails the test if the app started a different Activity than the one the caller expects
		// next.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return AppHost.launch(cls, next);
	}

	/** From the start: completes the profile, then opens More's settings and their account manager. */
	static AccountManager accountManager() throws Exception {
		More more = LoginTest.moreTab();
		// The nickname 小林 set here is what the signed-in user shows after registering in the first
		// test.
		LoginDialogTest.complete(LoginDialogTest.openDialog(more), "小林", false);
		more.findViewById(R.id.layout_account).performClick();
		Settings settings = follow(Settings.class);
		settings.findViewById(R.id.layout_binder).performClick();
		return follow(AccountManager.class);
	}

	/** The account manager's email row opens the login screen for a user with no account yet. */
	static Login loginScreen() throws Exception {
		accountManager().findViewById(R.id.local_rl).performClick();
		return follow(Login.class);
	}

	static Register registerScreen() throws Exception {
		Login login = loginScreen();
		// The register button must be visible on this login screen, which is reached for a user
		// with no account yet.
		assertEquals(View.VISIBLE, login.findViewById(R.id.btn_register).getVisibility());
		login.findViewById(R.id.btn_register).performClick();
		return follow(Register.class);
	}

	/**
	 * Fills the name, password and confirmation in that order, then submits; the result is seen
	 * only through toasts or the screen finishing.
	 */
	static void register(Register register, String name, String password, String again) {
		LoginTest.typeAndEnter(register, R.id.input_username, name);
		LoginTest.type(register, R.id.password, password);
		LoginTest.type(register, R.id.input_confirm_password, again);
		register.findViewById(R.id.btn_register).performClick();
	}

	@Test
	public void aRegisteredNameAndPasswordSignInAsTheSameUser() throws Exception {
		Login login = loginScreen();
		// The uid is read before registering so sign-in can be shown to return the same user
		// rather than a new one.
		int uid = PrefsHelper.getInt("user.uid", 0);
		login.findViewById(R.id.btn_register).performClick();
		final Register register = follow(Register.class);
		register(register, "lin@example.com", "secret1", "secret1");
		// Registration runs as a server request, so success is taken as the Register screen
		// finishing within 10 s.
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return register.isFinishing();
			}
		}, 10000));
		assertEquals(0, PrefsHelper.getInt("user.type", -1));
		assertEquals("lin@example.com", Global.get().getUserinfo().getUsername());

		Intent next = LoginTest.signIn(login, "lin@example.com", "secret1");
		assertEquals(MainTab.class.getName(), next.getComponent().getClassName());
		// The same uid as before shows the name and password were bound to the device's user.
		assertEquals(uid, PrefsHelper.getInt("user.uid", 0));
		assertEquals("小林", Global.get().getUserinfo().getNickname());
		assertEquals(0, Global.get().getUserinfo().getLoginType());
	}

	@Test
	public void badPasswordsAndATakenNameAreRefused() throws Exception {
		// This account exists beforehand so the later attempt with the same email is refused by
		// the server.
		server.addAccount("taken@example.com", Md5Util.md5("secret1"));
		final Register register = registerScreen();
		register(register, "lin@", "secret1", "secret1");
		// These four refusals are local: the toast is already there, with no waiting. Five
		// characters are too short and 33 too long, while "secret1" (7) passes.
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		register(register, "lin@example.com", "12345", "12345");
		assertEquals("密码太短了!", ShadowToast.getTextOfLatestToast());
		register(register, "lin@example.com", "123456789012345678901234567890123", "123456789012345678901234567890123");
		assertEquals("密码太长了!", ShadowToast.getTextOfLatestToast());
		register(register, "lin@example.com", "secret1", "secret2");
		assertEquals("两次输入的密码不一样!", ShadowToast.getTextOfLatestToast());

		register(register, "taken@example.com", "secret1", "secret1");
		assertTrue(LoginTest.waitToast("该邮箱已被注册", 10000));
		assertFalse(register.isFinishing());
		// A refused registration leaves login type 1 and no username.
		assertEquals(1, Global.get().getUserinfo(true).getLoginType());
		assertNull(Global.get().getUserinfo().getUsername());

		// a registration that gets no answer says so
		server.failNext("/user/member/bindid", 0, null);
		register(register, "lin@example.com", "secret1", "secret1");
		assertTrue(LoginTest.waitToast("网络不给力额..", 10000));
		// The screen stays open after the failure, so the user can send again.
		assertFalse(register.isFinishing());
	}

	@Test
	public void forgotPasswordShowsTheServersAnswer() throws Exception {
		server.addAccount("lin@example.com", Md5Util.md5("secret1"));
		Login login = LoginTest.loginScreen();
		login.findViewById(R.id.btn_forgot_pwd).performClick();
		final ForgotPassword forgot = follow(ForgotPassword.class);

		// "nobody" has no @, so it fails the local email check before any request.
		LoginTest.type(forgot, R.id.input_username, "nobody");
		forgot.findViewById(R.id.btn_forgot).performClick();
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());

		LoginTest.typeAndEnter(forgot, R.id.input_username, "nobody@example.com");
		forgot.findViewById(R.id.btn_forgot).performClick();
		assertTrue(LoginTest.waitToast("该邮箱还没有注册", 10000));
		assertFalse(forgot.isFinishing());

		// a request that gets no answer says so
		LoginTest.type(forgot, R.id.input_username, "lin@example.com");
		server.failNext("/user/member/forgotpass", 0, null);
		// failNext spoils only one request: the same email succeeds on the next click.
		forgot.findViewById(R.id.btn_forgot).performClick();
		assertTrue(LoginTest.waitToast("网络不给力额..", 10000));
		assertFalse(forgot.isFinishing());

		forgot.findViewById(R.id.btn_forgot).performClick();
		assertTrue(LoginTest.waitToast("找回密码邮件已经发出,赶快去查看邮箱吧!", 10000));
		assertTrue(forgot.isFinishing());
		// A successful reminder finishes the screen and starts no other Activity.
		assertNull(AppHost.nextStarted());
	}
}
