/*
 * Walks the account screens as a user would: sign in with an email account through LoginTest's
 * helpers, open the More tab, go through Settings to AccountManager with RegisterTest.follow, sign
 * out, check that the local user data is gone, then sign in again and get the same user back. The
 * second test checks that a QQ session lookup ends by hiding the progress overlay.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tencent.tauth.d;
import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.Md5Util;

import java.util.concurrent.Callable;

import backend.BackendServer;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account manager: leaving the email account and signing in again. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** Opens the main tabs the app started and their More tab. */
	static More moreOf(Intent mainTab) throws Exception {
		// The first showCurrentTab builds the tab bar and shows the default tab; setIndicate(3)
		// makes the second show More.
		MainTab tabs = AppHost.launch(MainTab.class, mainTab);
		AppHost.showCurrentTab(tabs);
		MainTab.setIndicate(3);
		return (More) AppHost.showCurrentTab(tabs);
	}

	@Test
	public void loggingOutClearsTheLocalDataAndSigningInRestoresTheUser() throws Exception {
		// The account is added with the MD5 of its password, and the sign-in uses the plain
		// password.
		server.addAccount("alice@example.com", Md5Util.md5("secret1"));
		More more = moreOf(LoginTest.signIn(LoginTest.loginScreen(), "alice@example.com", "secret1"));
		// Kept so that signing in again can be checked to give the same user id.
		final int uid = PrefsHelper.getInt("user.uid", 0);
		assertEquals("alice", ((TextView) more.findViewById(R.id.txt_nickname)).getText().toString());

		more.findViewById(R.id.layout_account).performClick();
		RegisterTest.follow(Settings.class).findViewById(R.id.layout_binder).performClick();
		AccountManager manager = RegisterTest.follow(AccountManager.class);
		assertEquals("退出邮箱帐号", ((TextView) manager.findViewById(R.id.txt_local)).getText().toString());
		assertEquals("alice@example.com",
				((TextView) manager.findViewById(R.id.local_bound_state)).getText().toString());

		manager.findViewById(R.id.local_rl).performClick();
		Login login = RegisterTest.follow(Login.class);
		// Polls until the stored user id is reset to 0.
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PrefsHelper.getInt("user.uid", 0) == 0;
			}
		}, 10000));
		// After signing out, user.type is absent (the -1 default comes back), the cookie is empty,
		// no Userinfo rows remain and Global holds no user.
		assertEquals(-1, PrefsHelper.getInt("user.type", -1));
		assertEquals("", PrefsHelper.getString("key.cookie.value", ""));
		assertEquals(0, FinalDb.create(RuntimeEnvironment.getApplication()).findAll(Userinfo.class).size());
		assertNull(Global.get().getUserinfo());

		Intent next = LoginTest.signIn(login, "alice@example.com", "secret1");
		assertEquals(MainTab.class.getName(), next.getComponent().getClassName());
		assertEquals(uid, PrefsHelper.getInt("user.uid", 0));
		assertEquals("alice", ((TextView) moreOf(next).findViewById(R.id.txt_nickname)).getText().toString());
	}

	@Test
	public void aQqSessionThatHasLapsedTakesTheOverlayAwayAgain() throws Exception {
		AccountManager manager = AppHost.launch(AccountManager.class,
				new Intent(RuntimeEnvironment.getApplication(), AccountManager.class));
		manager.tencent = d.a("YOUR_QQ_APP_ID", manager.getApplicationContext());
		manager.tencent.a(manager.getApplicationContext());
		// The overlay found below must reach GONE within 10 s of the lookup starting.
		manager.getSimpleUserInfo(false);
		final View overlay = manager.findViewById(R.id.progress_ll);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return overlay.getVisibility() == View.GONE;
			}
		}, 10000));
	}
}
