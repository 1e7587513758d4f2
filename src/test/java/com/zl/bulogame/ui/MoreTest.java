/*
 * Checks the More tab's rows, its notice dot and the update check against a local backend. clicked
 * taps a row and takes the intent it started at once. The notice test pushes a fan notice with
 * pushFan and resumes More by hand, as the tab host would, to see the dot follow the stored unread
 * count. checkVersion taps the version row and waits for a stored version and a dialog.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.JPushReceiverTest;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.util.Md5Util;
import com.zl.bulogame.util.UpdateChecker;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The More tab: its entries and the update check. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/**
	 * Relies on the click starting the activity at once: nothing runs between the tap and the
	 * read, and a row that starts nothing gives null.
	 */
	static Intent clicked(More more, int id) {
		more.findViewById(id).performClick();
		return AppHost.nextStarted();
	}

	@Test
	public void eachEntryOpensItsScreen() throws Exception {
		More more = LoginTest.moreTab();
		Intent profile = clicked(more, R.id.layout_profile);
		assertEquals(GameProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals(28, profile.getIntExtra("discuzId", 0));
		Intent change = clicked(more, R.id.layout_change);
		assertEquals(GameSift.class.getName(), change.getComponent().getClassName());
		assertEquals(28, change.getIntExtra("discuzId", 0));
		// a board picked there is announced to the board tab
		shadowOf(more).receiveResult(change, 11, null);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals("com.zl.bulogame.action.ACTION_CHANGE_DISCU", sent.getAction());
		// an anonymous user is asked for a profile before the notices
		assertEquals(LoginDialog.class.getName(), clicked(more, R.id.btn_sms).getComponent().getClassName());
		assertEquals(LoginDialog.class.getName(), clicked(more, R.id.layout_account).getComponent().getClassName());
	}

	@Test
	public void aSignedInUserReachesTheNoticesAndSettings() throws Exception {
		server.addAccount("alice@example.com", Md5Util.md5("secret1"));
		// Three unread notices are stored before sign-in; opening the notices must reset the count
		// to 0.
		PrefsHelper.putInt("unread_count_notify", 3);
		More more = AccountManagerTest.moreOf(LoginTest.signIn(LoginTest.loginScreen(), "alice@example.com", "secret1"));
		// the account row shows who is signed in
		String nickname = Global.get().getUserinfo().getNickname();
		assertTrue(nickname.length() > 0);
		// The nickname must appear exactly once in the account row.
		assertEquals(1, AppHost.countText(more.findViewById(R.id.layout_account), nickname));
		assertEquals(NotifyActivity.class.getName(), clicked(more, R.id.btn_sms).getComponent().getClassName());
		assertEquals(0, PrefsHelper.getInt("unread_count_notify", -1));
		assertEquals(Settings.class.getName(), clicked(more, R.id.layout_account).getComponent().getClassName());
	}

	/** A notice pushed by the push service: a new fan. */
	private static void pushFan() throws Exception {
		// The d field is in seconds since the epoch, thirty seconds back: currentTimeMillis
		// divided by 1000, minus 30.
		JPushReceiverTest.push("11", "{\"i\":5,\"u\":1,\"n\":\"专区版主\",\"g\":1,\"f\":\"\",\"d\":"
				+ (System.currentTimeMillis() / 1000 - 30) + ",\"tl\":\"专区版主关注了你\",\"c\":\"\"}");
	}

	@Test
	public void theNoticeDotShowsUnreadNoticesAndGoesWhenTheyAreReadFromTheBoard() throws Exception {
		server.addAccount("alice@example.com", Md5Util.md5("secret1"));
		MainTab tabs = AppHost.launch(MainTab.class, LoginTest.signIn(LoginTest.loginScreen(), "alice@example.com", "secret1"));
		AppHost.showCurrentTab(tabs);
		// a notice that comes before the More tab is first shown
		pushFan();
		// The count is awaited before More is first shown, so the dot's first state comes from the
		// stored count and not from a live push.
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PrefsHelper.getInt("unread_count_notify", 0) > 0;
			}
		}, 10000));
		MainTab.setIndicate(3);
		final More more = (More) AppHost.showCurrentTab(tabs);
		final View dot = more.findViewById(R.id.ic_sms_notification);
		assertEquals(View.VISIBLE, dot.getVisibility());
		// the notices opened from the board's button, the More tab shown again
		MainTab.setIndicate(0);
		Activity board = AppHost.showCurrentTab(tabs);
		board.findViewById(R.id.btn_sms).performClick();
		assertEquals(NotifyActivity.class.getName(), LoginTest.waitStarted(10000).getComponent().getClassName());
		// as the tab host resumes the tab it shows again
		new Instrumentation().callActivityOnResume(more);
		assertEquals(View.GONE, dot.getVisibility());
		// one that comes while the tab is open lights it at once
		pushFan();
		// No resume this time: the dot must light while the tab stays open.
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return dot.getVisibility() == View.VISIBLE;
			}
		}, 10000));
	}

	static void checkVersion(More more) throws Exception {
		more.findViewById(R.id.layout_version).performClick();
		// The result is ignored: when the server offers nothing newer, no dialog comes and the
		// wait simply runs its full five seconds.
		AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PrefsHelper.getString("version", "").length() > 0 && ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 5000);
	}

	@Test
	public void theUpdateCheckOffersOnlyANewerVersion() throws Exception {
		More more = LoginTest.moreTab();
		checkVersion(more);
		// the server holds the app's own version: nothing to offer
		assertEquals("1.0", PrefsHelper.getString("version", ""));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// 1.10 beats the stored 1.0 because 10 > 0 in the second part; the dialog's title is the
		// fixed prompt and its message is the published notes.
		server.publishVersion("1.10", "修复了若干问题", "http://d.app.example:5172/files/app-1.10.apk");
		checkVersion(more);
		assertEquals("1.10", PrefsHelper.getString("version", ""));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("发现新版本，是否要升级？", shadowOf(dialog).getTitle().toString());
		assertEquals("修复了若干问题", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void versionsCompareNumberByNumber() {
		// The second argument is the candidate. 1.10 is newer than 1.9 because 10 > 9, though it
		// sorts lower as text. An extra part counts only when it is nonzero, so 1.2.1 beats 1.2
		// but 1.0.0 does not beat 1.0.
		assertTrue(UpdateChecker.isNewerVersion("1.9", "1.10"));
		assertTrue(UpdateChecker.isNewerVersion("1.2", "1.2.1"));
		assertFalse(UpdateChecker.isNewerVersion("1.10", "1.9"));
		assertFalse(UpdateChecker.isNewerVersion("1.0", "1.0.0"));
		// The first part decides before any later one: 2 > 1, so 1.99 is older.
		assertFalse(UpdateChecker.isNewerVersion("2.0", "1.99"));
	}
}
