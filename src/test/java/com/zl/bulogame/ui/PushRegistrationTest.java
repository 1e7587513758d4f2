/*
 * Checks that a device whose push tag was lost gets it back on the next start. The test signs in
 * through LoginTest's helpers, then clears both the stored tag flag and the push library's tags.
 * It then starts a fresh process on the board tab, starts the services and polls the flag for up
 * to 5 seconds.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.util.Md5Util;
import com.zl.bulogame.util.Tools;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The board tab asks InternalService (JPUSH_REG) to set the signed-in user's push tag. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	@Test
	public void aStartWithASignedInUserSetsItsPushTag() throws Exception {
		server.addAccount("alice@example.com", Md5Util.md5("secret1"));
		LoginTest.signIn(LoginTest.loginScreen(), "alice@example.com", "secret1");
		// the push service has lost the tag since
		Context app = RuntimeEnvironment.getApplication();
		// Clearing the flag matters: if it stayed true, the poll below would pass at once without
		// the tag being set again.
		PrefsHelper.putBoolean(PrefsHelper.tagStateKey, false);
		JPushInterface.setAliasAndTags(app, null, new LinkedHashSet<String>());

		// A second process drops in-memory state, so the start works only from what sign-in
		// stored.
		AppHost.newProcess();
		MainTab tabs = AppHost.startApp();
		assertTrue(AppHost.showCurrentTab(tabs) instanceof GameDiscuz);
		AppHost.startServices();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PrefsHelper.getBoolean(PrefsHelper.tagStateKey, false);
			}
		}, 5000));
		// the push service holds the user's tag again
		Set<String> tags = ReflectionHelpers.getStaticField(JPushInterface.class, "tags");
		// The tag is the MD5 of the uid, an underscore and the device MAC; for uid 42 that is the
		// hash of "42_" plus the MAC. Exactly one tag is expected.
		assertEquals(Collections.singleton(Md5Util.md5(Global.get().getUid() + "_" + Tools.getMacAddress(app))), tags);
	}
}
