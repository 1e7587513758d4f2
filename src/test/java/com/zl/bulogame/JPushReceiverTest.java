/*
 * Drives the app's push receiver end to end: setUp gives each test a reset backend and a fresh app
 * process, a test may open the main tabs and sign in first, and then push broadcasts a custom
 * message that the manifest's receiver picks up when the main looper runs. Results are read from
 * the state the receiver writes: FinalDb rows for messages, sessions and notices, PrefsHelper
 * counters and advert fields, the posted notifications, and the views of open screens. signIn and
 * push are public static so other tests can reuse them.
 */
package com.zl.bulogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cn.jpush.android.api.d;

import com.zl.bulogame.auth.UserAuth;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.MessageBean;
import com.zl.bulogame.po.NotifyBean;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.ui.ChatRooms;
import com.zl.bulogame.ui.ChatRoomsTest;
import com.zl.bulogame.ui.Dynamic;
import com.zl.bulogame.ui.GameDiscuz;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.MainTab;
import com.zl.bulogame.ui.PrivateLetter;
import com.zl.bulogame.ui.SplashScreen;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Pushes as the JPush service delivers them: a broadcast of the stand-in's actions to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class JPushReceiverTest {

	/** Kept while its sign-in is answered, as the sign-in dialog keeps it: async-http 1.4.4 holds handlers weakly. */
	private static UserAuth auth;

	/**
	 * The shared backend from BackendServer.start(); it is reset in setUp, and roomMessage builds
	 * room pushes from it.
	 */
	private BackendServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		// Runs after the backend reset so no settings, user or cookies from an earlier test are
		// still held when this test starts the app.
		AppHost.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	private MainTab start() throws Exception {
		return AppHost.startApp();
	}

	/** Signs in with the QQ account as the sign-in dialog does, so the user's profile is stored. */
	public static void signIn() throws Exception {
		// Held in the static field rather than a local, so the object stays strongly reachable
		// until the sign-in answer arrives.
		auth = new UserAuth(RuntimeEnvironment.getApplication());
		// The callback does nothing; the end of the sign-in is found by polling Global for a
		// stored profile.
		auth.qqLogin("token-1", "openid-1", "小明", "1", "", new UserAuth.RequestCallback() {
			public void onStart() {
			}

			public void onComplete(int code) {
			}
		});
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Global.get().getUserinfo() != null;
			}
		}, 10000));
	}

	/** The push service's part: a custom message of this type and text. */
	public static void push(String type, String content) {
		Context app = RuntimeEnvironment.getApplication();
		// The action and extra keys are the imported class's constants, and the package name is
		// the category, so the receiver declared in the manifest matches this broadcast.
		Intent intent = new Intent(d.e);
		intent.addCategory(app.getPackageName());
		intent.putExtra(d.q_2, type);
		intent.putExtra(d.t, content);
		// The broadcast is delivered only when the main looper runs, which is why each caller then
		// waits through AppHost.runUntil.
		app.sendBroadcast(intent);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * runUntil returns false rather than throwing on time-out, so callers wrap this in assertTrue.
	 */
	private boolean waitFor(Callable<Boolean> condition) throws Exception {
		return AppHost.runUntil(condition, 10000);
	}

	@Test
	public void aPrivateMessageIsStoredNotifiedAndShownInItsConversation() throws Exception {
		final MainTab tabs = start();
		AppHost.showCurrentTab(tabs);
		signIn();
		final FinalDb db = FinalDb.create(app);
		// The later lookups use the same 9 and 555 that this JSON carries under "m" and "u".
		push("20", "{\"i\":71,\"m\":9,\"d\":1700000000,\"u\":555,\"f\":\"\",\"g\":1,\"n\":\"阿飞\",\"c\":\"今晚开黑吗\",\"p\":\"\",\"l\":0}");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications()).getAllNotifications().size() > 0;
			}
		}));
		// the unread broadcast sent before the notification
		shadowOf(Looper.getMainLooper()).idle();
		// One push gives exactly one stored message, a session with 1 unread and an unread letter
		// counter of 1.
		List<?> messages = db.findAllByWhere(MessageBean.class, "pmid=9");
		assertEquals(1, messages.size());
		SessionBean session = (SessionBean) db.getUnique(SessionBean.class, "fuid=555");
		assertEquals(1, session.getUnreadCount());
		assertEquals(1, PrefsHelper.getInt("unread_count_sms", 0));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.icon_new).getVisibility());
		assertEquals("您有新私信!", shadowOf(shadowOf(notifications()).getAllNotifications().get(0)).getContentText());

		// the sender's profile opens the conversation with these extras
		Intent open = new Intent(app, PrivateLetter.class);
		open.putExtra("fuid", 555);
		open.putExtra("nickname", "阿飞");
		open.putExtra("gender", 1);
		open.putExtra("face", "");
		// launch also starts any service the screen asks for, then the wait polls until the pushed
		// text appears in the conversation's views.
		final Activity letter = AppHost.launch(PrivateLetter.class, open);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(letter.getWindow().getDecorView(), "今晚开黑吗") > 0;
			}
		}));
	}

	@Test
	public void aRoomMessageShowsInTheOpenRoomAndLightsTheChatTabWhenTheRoomIsNotShown() throws Exception {
		MainTab tabs = start();
		// Waiting for the board's welcome text means its first load has finished before the tab is
		// switched.
		final GameDiscuz board = (GameDiscuz) AppHost.showCurrentTab(tabs);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(board.getWindow().getDecorView(), "欢迎来到专区") > 0;
			}
		}));
		// After setIndicate(1) the next showCurrentTab shows tab 1, which the following assert
		// checks is ChatRooms.
		MainTab.setIndicate(1);
		final Activity room = AppHost.showCurrentTab(tabs);
		assertTrue(room instanceof ChatRooms);
		// the room's first load is done before the message is pushed
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return room.findViewById(R.id.lv_private_letter).getVisibility() == View.VISIBLE;
			}
		}));

		// roomMessage builds the push content for room 2801 with this sender and text.
		push("40", server.roomMessage(2801, "阿飞", "有人一起打副本吗"));
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(room.getWindow().getDecorView(), "有人一起打副本吗") > 0;
			}
		}));
		// the first message in the room shows its time
		android.widget.ListAdapter rows = ((android.widget.ListView) room.findViewById(R.id.lv_private_letter)).getAdapter();
		int shown = 0;
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			if (AppHost.countText(row, "有人一起打副本吗") > 0) {
				assertEquals(View.VISIBLE, row.findViewById(R.id.date_tv).getVisibility());
				shown++;
			}
		}
		assertEquals(1, shown);

		// back on the board (leaving the tab pauses the room), what the room showed is read
		ReflectionHelpers.callInstanceMethod(Activity.class, room, "performPause");
		ChatRoomsTest.assertAllRead((ChatRooms) room);
		// the room is not shown: the next message lights the chat tab once the board refreshes
		final View dot = tabs.findViewById(R.id.iv_new_message);
		// The dot starts gone, so seeing it visible later proves the second push lit it.
		assertEquals(View.GONE, dot.getVisibility());
		push("40", server.roomMessage(2801, "阿飞", "人呢"));
		// The refresh is called directly right after the push, as the board would do on its own.
		board.onRefresh();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dot.getVisibility() == View.VISIBLE;
			}
		}));
	}

	/** Pushes a notice and returns the text of the notification it posts, or null when none comes. */
	private String pushNotice(String type, String content) throws Exception {
		return pushNotice(type, content, 15000);
	}

	/** Pushes a notice and waits up to the time for its notification. */
	private String pushNotice(String type, String content, long millis) throws Exception {
		// Clearing first means any notification found afterwards was posted for this push, not one
		// left from an earlier push.
		notifications().cancelAll();
		push(type, content);
		AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications()).getAllNotifications().size() > 0;
			}
		}, millis);
		List<android.app.Notification> posted = shadowOf(notifications()).getAllNotifications();
		// Returns null when nothing was posted in time, as for push types that post no
		// notification.
		return posted.isEmpty() ? null : shadowOf(posted.get(0)).getContentText().toString();
	}

	@Test
	public void aNewReplyNoticeIsStoredAndItsNotificationOpensTheMainTabsAtTheCircleTab() throws Exception {
		String text = pushNotice("12", "{\"i\":301,\"g\":1,\"u\":555,\"f\":\"\",\"n\":\"阿飞\",\"d\":1700000000,"
				+ "\"tl\":\"阿飞回复了你\",\"b\":28,\"t\":1,\"c\":\"同意楼主\"}");
		assertEquals("游戏迷提示您：有新回帖", text);
		NotifyBean stored = (NotifyBean) FinalDb.create(app).getUnique(NotifyBean.class, "msgid=301");
		// The row stores type 2 although the push type was "12", so stored types are not the push
		// types.
		assertEquals(2, stored.getType());
		assertEquals(1, PrefsHelper.getInt("unread_count_notify", 0));

		// Sending the PendingIntent records an activity start, which nextStarted then takes.
		shadowOf(notifications()).getAllNotifications().get(0).contentIntent.send();
		Intent opened = AppHost.nextStarted();
		MainTab tabs = (MainTab) AppHost.launch(MainTab.class, opened);
		// The tabs opened from the notification land on index 2, which must show Dynamic.
		assertEquals(2, tabs.getTabHost().getCurrentTab());
		assertTrue(AppHost.showCurrentTab(tabs) instanceof Dynamic);

		// with the tabs already open on the board, the notification brings them to the circle tab
		tabs.getTabHost().setCurrentTab(0);
		// as the room leaves the tab bar while its member list is open
		tabs.hideBottomMenu();
		shadowOf(notifications()).getAllNotifications().get(0).contentIntent.send();
		// Called through reflection because the tabs already exist, so the intent goes to the
		// running activity instead of a new one; it must select tab 2 and show the tab bar again.
		ReflectionHelpers.callInstanceMethod(tabs, "onNewIntent", ClassParameter.from(Intent.class, AppHost.nextStarted()));
		assertEquals(2, tabs.getTabHost().getCurrentTab());
		assertEquals(View.VISIBLE, tabs.getTabWidget().getVisibility());
	}

	@Test
	public void aReplyNoticeLeavesTheUnreadLetterNotificationShown() throws Exception {
		start();
		signIn();
		push("20", "{\"i\":71,\"m\":9,\"d\":1700000000,\"u\":555,\"f\":\"\",\"g\":1,\"n\":\"阿飞\",\"c\":\"在吗\",\"p\":\"\",\"l\":0}");
		push("12", "{\"i\":301,\"g\":1,\"u\":555,\"f\":\"\",\"n\":\"阿飞\",\"d\":1700000000,"
				+ "\"tl\":\"阿飞回复了你\",\"b\":28,\"t\":1,\"c\":\"同意楼主\"}");
		// Two notifications must be posted together: the reply notice does not cancel or replace
		// the letter's notification.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications()).getAllNotifications().size() == 2;
			}
		}));
	}

	@Test
	public void eachNoticeTypeGetsItsTextAndARepeatedNoticeIsCountedOnItsStoredRow() throws Exception {
		// Worked count: four pushes (types "11", "13", "10" and "11" again) leave 3 rows, since
		// the repeated msgid 11 adds to its row's count, which becomes 2, while the unread notice
		// counter reaches 4, one per push.
		assertEquals("游戏迷提示您：有新粉丝", pushNotice("11", "{\"i\":11,\"u\":7,\"n\":\"小红\",\"g\":0,\"f\":\"\","
				+ "\"d\":1700000001,\"tl\":\"小红关注了你\",\"c\":\"\"}"));
		assertEquals("版主推荐", pushNotice("13", "{\"i\":13,\"u\":1,\"n\":\"版主\",\"g\":1,\"f\":\"\","
				+ "\"d\":1700000002,\"t\":\"版主推荐\",\"c\":\"你的帖子上了精华\",\"pt\":0}"));
		assertEquals("游戏迷提示您：您有新通知", pushNotice("10", "{\"i\":10,\"u\":1,\"tl\":\"活动\",\"c\":\"周末双倍经验\","
				+ "\"f\":\"\",\"d\":1700000003}"));
		assertEquals("游戏迷提示您：有新粉丝", pushNotice("11", "{\"i\":11,\"u\":7,\"n\":\"小红\",\"g\":0,\"f\":\"\","
				+ "\"d\":1700000004,\"tl\":\"小红关注了你\",\"c\":\"\"}"));
		FinalDb db = FinalDb.create(app);
		assertEquals(3, db.findAll(NotifyBean.class).size());
		assertEquals(2, ((NotifyBean) db.getUnique(NotifyBean.class, "msgid=11")).getCount());
		assertEquals(4, PrefsHelper.getInt("unread_count_notify", 0));

		// a competition notice only marks the hall for refresh; a notice missing its keys is not a fan notice
		pushNotice("14", "{\"i\":14,\"u\":1,\"n\":\"版主\",\"g\":1,\"f\":\"\",\"d\":1700000005,\"t\":\"比赛\","
				+ "\"c\":\"开赛了\",\"b\":28,\"r\":3}", 3000);
		pushNotice("99", "{\"i\":99}", 3000);
		// a message whose extras lack the type is dropped, the receiver going on
		pushNotice(null, "{\"i\":99}", 3000);
		// The counts stay at 3 rows and 4 unread after the three pushes above; only the
		// competition hall refresh flag changed.
		assertEquals(3, db.findAll(NotifyBean.class).size());
		assertEquals(4, PrefsHelper.getInt("unread_count_notify", 0));
		assertTrue(PrefsHelper.getBoolean("refresh_competition_hall", false));
	}

	@Test
	public void anAdvertIsKeptAndOpeningANotificationStartsTheAppOnlyWhenItIsNotInFront() throws Exception {
		// A second kind of push: its own action constant, with the title in a separate extra and
		// the JSON in the same content extra.
		Intent advert = new Intent(d.f);
		advert.putExtra(d.p_2, "新版本活动");
		advert.putExtra(d.t, "{\"b\":28,\"t\":1,\"p\":\"\",\"c\":\"登录送礼包\"}");
		app.sendBroadcast(advert);
		// Waits on a condition that never holds, just to let the receiver run for 200 ms.
		AppHost.runUntil(AppHost.NEVER, 200);
		// From the JSON: "b" 28 and "t" 1 give the board and topic ids, "c" gives the content, and
		// a picture lookup with default "x" returning "" shows an empty picture URL is stored, not
		// left out.
		assertEquals(28, PrefsHelper.getInt("ad.discuz.id", 0));
		assertEquals(1, PrefsHelper.getInt("ad.topic.id", 0));
		assertEquals("新版本活动", PrefsHelper.getString("ad.title", ""));
		assertEquals("登录送礼包", PrefsHelper.getString("ad.content", ""));
		assertEquals("", PrefsHelper.getString("ad.picture.url", "x"));

		// a picture advert keeps its picture instead of its text
		advert.putExtra(d.t, "{\"b\":28,\"t\":2,\"p\":\"http://img.example/a.png\",\"c\":\"登录送礼包\"}");
		app.sendBroadcast(advert);
		AppHost.runUntil(AppHost.NEVER, 200);
		// The "x" default shows the content is stored as empty, not removed, once the advert has a
		// picture.
		assertEquals("", PrefsHelper.getString("ad.content", "x"));
		assertEquals("http://img.example/a.png", PrefsHelper.getString("ad.picture.url", ""));

		app.sendBroadcast(new Intent(d.g));
		AppHost.runUntil(AppHost.NEVER, 200);
		// With no running task set up, the app starts SplashScreen with FLAG_ACTIVITY_NEW_TASK,
		// needed to start an activity from outside one.
		Intent started = AppHost.nextStarted();
		assertEquals(SplashScreen.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// with the app's tabs in front, opening the notification starts nothing again
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainTab.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		app.sendBroadcast(new Intent(d.g));
		AppHost.runUntil(AppHost.NEVER, 200);
		assertNull(AppHost.nextStarted());
	}

	@Test
	public void aRepeatedPrivateMessageIsStoredOnceAndAPictureUpdatesTheConversationWithItsOwnText() throws Exception {
		start();
		signIn();
		final FinalDb db = FinalDb.create(app);
		String first = "{\"i\":71,\"m\":9,\"d\":1700000000,\"u\":555,\"f\":\"\",\"g\":1,\"n\":\"阿飞\",\"c\":\"在吗\",\"p\":\"\",\"l\":0}";
		// Each round clears notifications and waits for a new one, so the second delivery is fully
		// handled before the rows are counted.
		for (int n = 0; n < 2; n++) {
			notifications().cancelAll();
			push("20", first);
			assertTrue(waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(notifications()).getAllNotifications().size() > 0;
				}
			}));
		}
		// The duplicate push (same "i" 71) adds no message and no unread: still 1 and 1.
		assertEquals(1, db.findAllByWhere(MessageBean.class, "pmid=9").size());
		assertEquals(1, PrefsHelper.getInt("unread_count_sms", 0));

		push("20", "{\"i\":72,\"m\":9,\"d\":1700000100,\"u\":555,\"f\":\"\",\"g\":1,\"n\":\"阿飞\",\"c\":\"\","
				+ "\"p\":\"http://img.example/p.png\",\"l\":0}");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits on the counter rather than on a notification, since the earlier
				// notification is still posted.
				return PrefsHelper.getInt("unread_count_sms", 0) == 2;
			}
		}));
		assertEquals(2, db.findAllByWhere(MessageBean.class, "pmid=9").size());
		List<?> sessions = db.findAllByWhere(SessionBean.class, "pmid=9");
		assertEquals(1, sessions.size());
		// The session takes the picture message's id 72 and a text made from the sender's nickname
		// instead of the empty "c".
		assertEquals("阿飞发了一张图片", ((SessionBean) sessions.get(0)).getContent());
		assertEquals(72, ((SessionBean) sessions.get(0)).getMsgid());
	}
}
