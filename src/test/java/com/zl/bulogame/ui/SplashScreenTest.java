package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start: launcher, splash, anonymous registration and the main tabs, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/**
	 * Uses the package manager's launch intent, so the manifest's launcher entry is what gets
	 * started; follow gives up after 30000 ms and returns the activity it reached.
	 */
	private Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		return AppHost.follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), MainTab.class,
				30000);
	}

	@Test
	public void firstRunRegistersAndShowsTheBoardTopicsFromTheServer() throws Exception {
		Activity reached = launch();
		assertTrue(reached instanceof MainTab);
		// A nonzero uid means the registration answer was stored.
		assertNotEquals(0, PrefsHelper.getInt("user.uid", 0));

		final Activity board = AppHost.showCurrentTab((MainTab) reached);
		assertTrue(board instanceof GameDiscuz);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Polls the board's whole view tree for up to 20000 ms until the server's topic
				// text appears.
				return AppHost.countText(board.getWindow().getDecorView(), "欢迎来到专区") > 0;
			}
		}, 20000));
	}

	@Test
	public void aSecondStartWithTheStoredIdentitySkipsRegistration() throws Exception {
		assertTrue(launch() instanceof MainTab);
		int uid = PrefsHelper.getInt("user.uid", 0);

		// a second registration would now fail and keep the splash up
		server.failNext("/user/member/anonymousreg_v3", 1, "no second registration");
		assertTrue(launch() instanceof MainTab);
		// An unchanged uid together with reaching MainTab shows the stored identity was used and
		// no registration request was made.
		assertEquals(uid, PrefsHelper.getInt("user.uid", 0));

		// the splash stays its second before the main tabs
		long start = System.currentTimeMillis();
		AppHost.launch(SplashScreen.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
		Intent next = LoginTest.waitStarted(5000);
		assertNotNull(next);
		assertEquals(MainTab.class.getName(), next.getComponent().getClassName());
		// 900 ms is the lower bound checked for the splash's wait before MainTab is started.
		assertTrue(System.currentTimeMillis() - start >= 900);
	}

	@Test
	public void theIdentityKeptOnTheDeviceIsTakenUpAgainAfterTheAppDataIsCleared() throws Exception {
		assertTrue(launch() instanceof MainTab);
		int uid = PrefsHelper.getInt("user.uid", 0);
		// Mode 0 is private mode; clearing this file drops the stored uid, yet the next launch
		// brings the same uid back.
		RuntimeEnvironment.getApplication().getSharedPreferences("bulogame", 0).edit().clear().commit();
		AppHost.newProcess();
		assertTrue(launch() instanceof MainTab);
		assertEquals(uid, PrefsHelper.getInt("user.uid", 0));

		// a broken answer for its profile: the splash goes on as for a first start
		RuntimeEnvironment.getApplication().getSharedPreferences("bulogame", 0).edit().clear().commit();
		AppHost.newProcess();
		// A -503 answer to the profile request must not stop the start; MainTab is still reached.
		server.failNext("/user/profile/detail_v2", -503, "");
		assertTrue(launch() instanceof MainTab);
	}

	@Test
	public void aFailedRegistrationKeepsTheSplashWithItsToast() throws Exception {
		server.failNext("/user/member/anonymousreg_v3", 1, "registration closed");
		Activity reached = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class),
				MainTab.class, 5000);
		// With a 5000 ms limit, follow returns the SplashScreen still showing, because MainTab was
		// never started.
		assertTrue(reached instanceof SplashScreen);
		assertEquals("匿名注册失败", ShadowToast.getTextOfLatestToast());
		assertEquals(0, PrefsHelper.getInt("user.uid", 0));

		// so does one that gets no answer
		ShadowToast.reset();
		server.failNext("/user/member/anonymousreg_v3", 0, null);
		reached = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class), MainTab.class, 5000);
		assertTrue(reached instanceof SplashScreen);
		assertEquals("匿名注册失败", ShadowToast.getTextOfLatestToast());
	}
}
