package com.zl.bulogame;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;

import com.zl.bulogame.ui.MainTab;

import java.io.File;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (`mvn -q test -Dtest=Start`): the host's part only. Starts the backend stand-in, launches the manifest's
 * launcher activity, follows the activities the app starts until the main tabs show, prints what it reached and the
 * registered user's id, and saves the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	@Test
	public void start() throws Exception {
		BackendServer.start();
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity reached = AppHost.follow(launcher, MainTab.class, 30000);
		if (reached instanceof TabActivity) {
			AppHost.showCurrentTab((TabActivity) reached);
		}
		AppHost.runUntil(AppHost.NEVER, 5000);
		System.out.println("screen reached: " + reached.getClass().getName());
		System.out.println("registered user id: " + PrefsHelper.getInt("user.uid", 0));
		File png = new File("target/start.png");
		AppHost.screenshot(reached, png);
		System.out.println("screen saved: " + png.getAbsolutePath());
	}
}
