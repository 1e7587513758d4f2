package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.JPushReceiverTest;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.data.SessionDao;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.MessageBean;
import com.zl.bulogame.po.SessionBean;

import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowToast;

/** Private letters, opened from another user's profile: history, sending text and pictures, the local copy. */
@RunWith(RobolectricTestRunner.class)
public class PrivateLetterTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** From the first topic's poster (the board's moderator, uid 1) to the letters to them. */
	private static PrivateLetter openLetters(MyProfile profile) throws Exception {
		MyProfileTest.waitText(profile, "专区版主");
		profile.findViewById(R.id.btn_send_sms).performClick();
		PrivateLetter letters = MyProfileTest.next(PrivateLetter.class);
		AppHost.runUntil(AppHost.NEVER, 300);
		return letters;
	}

	/** The push service delivers the moderator's letter (msgid, in conversation pmid). */
	private static void pushLetter(int msgid, int pmid, String text) {
		JPushReceiverTest.push("20", "{\"i\":" + msgid + ",\"m\":" + pmid + ",\"d\":1700000000,\"u\":1,\"f\":\"\",\"g\":1,"
				+ "\"n\":\"专区版主\",\"c\":\"" + text + "\",\"p\":\"\",\"l\":0}");
	}

	private static void send(PrivateLetter letters, String text) {
		((EditText) letters.findViewById(R.id.et_content)).setText(text);
		letters.findViewById(R.id.btn_send).performClick();
	}

	private static boolean delivered(PrivateLetter letters) {
		for (Object o : letters.messages) {
			if (((MessageBean) o).inUploadState != 0) {
				return false;
			}
		}
		return true;
	}

	private static void waitDelivered(final PrivateLetter letters, final int count) throws Exception {
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return letters.messages.size() == count && delivered(letters);
			}
		}, 20000));
	}

	@Test
	public void aTextIsSentKeptLocallyAndAnEmptyOneIsNot() throws Exception {
		GameDiscuz board = MyProfileTest.signedInBoard();
		board.findViewById(R.id.iv_portrait).performClick();
		MyProfile profile = MyProfileTest.next(MyProfile.class);
		final PrivateLetter letters = openLetters(profile);
		int me = PrefsHelper.getInt("user.uid", 0);
		assertEquals(View.GONE, letters.findViewById(R.id.layout_loading).getVisibility());

		// the emoji panel, opened before the box is touched, puts a code into the box
		letters.findViewById(R.id.btn_emoji).performClick();
		GridView emojis = (GridView) ((ViewGroup) letters.findViewById(R.id.layout_emoji)).getChildAt(0);
		emojis.performItemClick(null, 0, 0);
		assertTrue(((EditText) letters.findViewById(R.id.et_content)).getText().toString().matches("<ef\\d{4}ef>"));

		send(letters, "");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, letters.messages.size());

		send(letters, "版主你好");
		waitDelivered(letters, 1);
		MyProfileTest.waitText(letters, "版主你好");
		assertEquals(Arrays.asList("版主你好"), server.letters(me, 1));
		View row = ((ListView) letters.listView).getChildAt(((ListView) letters.listView).getChildCount() - 1);
		assertEquals(View.GONE, row.findViewById(R.id.iv_msg_resend).getVisibility());
		// the conversation is stored as a session with its last letter
		final SessionDao sessions = new SessionDao(RuntimeEnvironment.getApplication());
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				SessionBean stored = sessions.findSessionByFuid(1);
				return stored != null && "版主你好".equals(stored.getContent());
			}
		}, 20000));
		SessionBean session = sessions.findSessionByFuid(1);
		assertEquals(((MessageBean) letters.messages.get(0)).getPmid(), session.getPmid());
		assertEquals("版主你好", session.getContent());
		// the user's own letter is no new one: the tabs' dot stays off (the send's broadcast follows the stored session)
		AppHost.runUntil(AppHost.NEVER, 300);
		assertEquals(View.GONE, ((Activity) board.getParent()).findViewById(R.id.icon_new).getVisibility());

		// the conversation comes back from the device's store, even with the server refusing
		letters.finish();
		server.failNext("/user/msg/get_private_msg", 1, "closed");
		PrivateLetter again = openLetters(profile);
		MyProfileTest.waitText(again, "版主你好");
		assertEquals(1, again.messages.size());
	}

	@Test
	public void aPictureIsUploadedAndSent() throws Exception {
		MyProfile profile = MyProfileTest.posterProfile();
		final PrivateLetter letters = openLetters(profile);
		letters.findViewById(R.id.btn_add).performClick();
		letters.findViewById(R.id.btn_pic_from_camera).performClick();
		MyProfileTest.camera(letters);
		// the next picture's camera opens while the first is being sent
		letters.findViewById(R.id.btn_add).performClick();
		letters.findViewById(R.id.btn_pic_from_camera).performClick();
		waitDelivered(letters, 1);
		List<String> sent = server.letters(PrefsHelper.getInt("user.uid", 0), 1);
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).contains("/files/"));
		assertEquals(sent.get(0), ((MessageBean) letters.messages.get(0)).getPicture());
		// it shows a quarter of the screen wide
		ListView list = letters.listView;
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals(letters.getResources().getDisplayMetrics().widthPixels / 4,
				row.findViewById(R.id.image_iv).getLayoutParams().width);

		// the conversation the picture began takes the answer pushed into it
		int pmid = server.sendLetter(1, PrefsHelper.getInt("user.uid", 0), "收到图片了");
		pushLetter(900, pmid, "收到图片了");
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return letters.messages.size() == 2;
			}
		}, 10000));

		// that picture, not yet sent, drawn in the row that showed the sent one, opens no preview
		server.failNext("/uploads/privatemsg", 1, "上传失败");
		MyProfileTest.camera(letters);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return letters.messages.size() == 3 && ((MessageBean) letters.messages.get(2)).inUploadState == 3;
			}
		}, 20000));
		row = list.getAdapter().getView(list.getHeaderViewsCount() + 2, row, list);
		assertFalse(row.findViewById(R.id.image_iv).performClick());
	}

	@Test
	public void theHistoryLoadsAndAGapIsFilledOnRequest() throws Exception {
		MyProfile profile = MyProfileTest.posterProfile();
		int me = PrefsHelper.getInt("user.uid", 0);
		int pmid = 0;
		for (int i = 1; i <= 55; i++) {
			pmid = server.sendLetter(1, me, "第" + i + "封");
		}
		// the conversation as the sessions list stored it, its letters not yet on the device
		SessionBean session = new SessionBean();
		session.setPmid(pmid);
		session.setFuid(1);
		session.setNickname("专区版主");
		new SessionDao(RuntimeEnvironment.getApplication()).replaceSessions(new ArrayList<Object>(Arrays.asList(session)));
		// a letter of another conversation, kept on the device
		MessageBean other = new MessageBean();
		other.setPmid(pmid + 100);
		other.setMsgid(1);
		other.setContent("别的会话");
		FinalDb db = FinalDb.create(RuntimeEnvironment.getApplication());
		db.save(other);

		final PrivateLetter letters = openLetters(profile);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return letters.messages.size() == 50;
			}
		}, 20000));
		assertEquals(1, db.findAllByWhere(MessageBean.class, "pmid=?", null, pmid + 100).size());
		assertEquals("第6封", ((MessageBean) letters.messages.get(0)).getContent());
		assertEquals("第55封", ((MessageBean) letters.messages.getLast()).getContent());

		// the first row's earlier letters are missing: its bar fetches them
		ListView list = letters.listView;
		list.setSelection(0);
		AppHost.runUntil(AppHost.NEVER, 300);
		View first = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		assertEquals(View.VISIBLE, first.findViewById(R.id.layout_get_more).getVisibility());
		// a refused fetch leaves the bar as it was, its spinner gone
		server.failNext("/user/msg/get_private_msg_chunk", 1, "服务器忙");
		first.findViewById(R.id.btn_load).performClick();
		final View spinner = first.findViewById(R.id.pb_load);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !server.failing("/user/msg/get_private_msg_chunk") && spinner.getVisibility() == View.GONE;
			}
		}, 20000));
		assertEquals(50, letters.messages.size());
		first.findViewById(R.id.btn_load).performClick();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return letters.messages.size() == 55;
			}
		}, 20000));
		assertEquals("第1封", ((MessageBean) letters.messages.get(0)).getContent());

		// opened again from the device's letters, the conversation shows its newest; so does a letter pushed into it
		letters.finish();
		final PrivateLetter again = openLetters(profile);
		assertTrue(again.messages.size() >= 50);
		assertNewestShown(again);
		int talk = server.sendLetter(1, me, "第56封");
		pushLetter(9000, talk, "第56封");
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "第56封".equals(((MessageBean) again.messages.getLast()).getContent());
			}
		}, 10000));
		assertNewestShown(again);
	}

	private static void assertNewestShown(final PrivateLetter letters) throws Exception {
		final ListView list = letters.listView;
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getLastVisiblePosition() >= list.getHeaderViewsCount() + letters.messages.size() - 1;
			}
		}, 5000));
	}

	@Test
	public void aLetterFromThePeerShowsInAConversationNotYetBegun() throws Exception {
		final PrivateLetter letters = openLetters(MyProfileTest.posterProfile());
		int pmid = server.sendLetter(1, PrefsHelper.getInt("user.uid", 0), "你好呀");
		pushLetter(900, pmid, "你好呀");
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return letters.messages.size() == 1;
			}
		}, 10000));
	}

	@Test
	public void aRefusedLetterIsMarkedForResending() throws Exception {
		final PrivateLetter letters = openLetters(MyProfileTest.posterProfile());
		server.failNext("/user/msg/send_private_msgv2", 1, "发送失败");
		send(letters, "在吗");
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return letters.messages.size() == 1 && ((MessageBean) letters.messages.get(0)).inUploadState == 3;
			}
		}, 20000));
		AppHost.runUntil(AppHost.NEVER, 300);
		ListView list = letters.listView;
		assertEquals(View.VISIBLE, list.getChildAt(list.getChildCount() - 1).findViewById(R.id.iv_msg_resend).getVisibility());
		assertTrue(server.letters(PrefsHelper.getInt("user.uid", 0), 1).isEmpty());

		// a second refused letter, then one sent: both refused letters stay for resending
		server.failNext("/user/msg/send_private_msgv2", 1, "发送失败");
		send(letters, "在不在");
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return letters.messages.size() == 2 && ((MessageBean) letters.messages.get(1)).inUploadState == 3;
			}
		}, 20000));
		send(letters, "回我一下");
		// its answer joins the list, which is then sorted: the delivered letter first
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				MessageBean first = (MessageBean) letters.messages.get(0);
				return "回我一下".equals(first.getContent()) && first.inUploadState == 0;
			}
		}, 20000));
		assertEquals(3, letters.messages.size());

		// a refused letter drawn in the row that showed the sent one shows its own text
		int sent = 0;
		while (((MessageBean) letters.messages.get(sent)).inUploadState != 0) {
			sent++;
		}
		int refused = (sent + 1) % 3;
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + sent, null, list);
		row = list.getAdapter().getView(list.getHeaderViewsCount() + refused, row, list);
		assertEquals(((MessageBean) letters.messages.get(refused)).getContent(),
				((TextView) row.findViewById(R.id.content_tv)).getText().toString());
	}
}
