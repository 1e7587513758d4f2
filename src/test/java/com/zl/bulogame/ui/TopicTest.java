package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.jianhaoyly.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Posting a topic from the board tab: text with emoji and a picture, and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** The intent the board started the publishing screen with. */
	private static Intent published;

	/** The post button of the board opens the publishing screen through its action, as the manifest maps it. */
	static Topic openPublish(GameDiscuz board) throws Exception {
		board.findViewById(R.id.btn_post_topic).performClick();
		published = AppHost.nextStarted();
		Intent intent = new Intent(published);
		assertEquals("com.zl.bulogame.action.PUBLISH_INVITATION", intent.getAction());
		assertEquals(28, intent.getIntExtra("discuz_id", 0));
		intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
		assertEquals(Topic.class.getName(), intent.getComponent().getClassName());
		return AppHost.launch(Topic.class, intent);
	}

	private static void pickAlbumPicture(Topic topic) throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		topic.findViewById(R.id.btn_pic_from_album).performClick();
		Intent pick = AppHost.nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(topic).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}

	@Test
	public void aTopicWithEmojiAndAPictureIsPostedAndShowsOnTheBoard() throws Exception {
		GameDiscuz board = GameDiscuzTest.openBoard();
		ListView topics = (ListView) board.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(topics, "欢迎来到专区"));
		GameDiscuzTest.completeProfile("小明");
		// the own profile, seen once, is kept on the device
		board.findViewById(R.id.btn_profile).performClick();
		MyProfile own = MyProfileTest.next(MyProfile.class);
		MyProfileTest.waitText(own, "小明");
		own.finish();
		Topic topic = openPublish(board);
		// the labels of the board shown go along, to be chosen from
		assertTrue(java.util.Arrays.asList(published.getStringArrayExtra("name")).contains("活动"));
		// the body's counter shows what may be written before a key is pressed
		assertEquals("240字", ((TextView) topic.findViewById(R.id.hint_500)).getText().toString());

		LoginTest.typeAndEnter(topic, R.id.et_title, "今晚一起下副本");
		EditText content = (EditText) topic.findViewById(R.id.et_content);
		content.requestFocus();
		content.setText("八点集合");
		content.setSelection(content.length());
		// an emoji from the panel goes into the text as its code
		topic.findViewById(R.id.iv_emoji).performClick();
		GridView emojis = (GridView) ((android.view.ViewGroup) topic.findViewById(R.id.layout_emoji)).getChildAt(0);
		emojis.performItemClick(null, 0, 0);
		assertTrue(content.getText().toString().matches("八点集合<ef\\d{4}ef>"));

		// a picture from the album
		pickAlbumPicture(topic);

		topic.findViewById(R.id.btn_right).performClick();
		assertTrue(InvitationDetailTest.waitForToast("话题发布成功"));
		assertTrue(topic.isFinishing());
		assertEquals(10, shadowOf(topic).getResultCode());

		// the board hears the result and refreshes: the new topic is first, with its picture
		shadowOf(board).receiveResult(published, 10, null);
		assertTrue(GameDiscuzTest.waitForRow(topics, "今晚一起下副本"));
		assertEquals(View.VISIBLE, InvitationDetailTest.rowWith(topics, "今晚一起下副本").findViewById(R.id.iv_flag_picture).getVisibility());
		// and the own profile lists it
		board.findViewById(R.id.btn_profile).performClick();
		MyProfileTest.waitText(MyProfileTest.next(MyProfile.class), "今晚一起下副本");

		// a finger on its title opens it: the touch goes to the nearest view that takes clicks
		View title = InvitationDetailTest.rowWith(topics, "今晚一起下副本").findViewById(R.id.tv_title);
		while (!title.isClickable()) {
			title = (View) title.getParent();
		}
		while (AppHost.nextStarted() != null) {
		}
		title.performClick();
		Intent opened = AppHost.nextStarted();
		assertEquals(InvitationDetail.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void aRetakeLetGoAtOnceLeavesNoVoiceAndTheTopicGoesUpWithout() throws Exception {
		GameDiscuz board = GameDiscuzTest.openBoard();
		GameDiscuzTest.completeProfile("小明");
		Topic topic = openPublish(board);
		((EditText) topic.findViewById(R.id.et_title)).setText("有声帖");
		((EditText) topic.findViewById(R.id.et_content)).setText("听听看");
		topic.findViewById(R.id.btn_mike).performClick();
		TextView record = (TextView) topic.findViewById(R.id.btn_voice_record);
		TextView hint = (TextView) topic.findViewById(R.id.tv_voice_hint);
		String opened = hint.getText() + "/" + record.getText();
		// a take of more than a second
		Object recorder = ReflectionHelpers.getField(topic, "audioRecorder");
		long t = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		SecretCommunityTest.waitRecording(recorder);
		AppHost.runUntil(AppHost.NEVER, 1500);
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		SecretCommunityTest.waitVisibility(topic.findViewById(R.id.btn_delete_voice), View.VISIBLE);

		// a retake let go at once is too short, and the take it began by deleting is gone too
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		SecretCommunityTest.waitRecording(recorder);
		AppHost.runUntil(AppHost.NEVER, 100);
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		SecretCommunityTest.waitVisibility(topic.findViewById(R.id.btn_delete_voice), View.GONE);
		// the panel reads as it did when it opened
		assertEquals(opened, hint.getText() + "/" + record.getText());
		topic.findViewById(R.id.btn_right).performClick();
		assertTrue(InvitationDetailTest.waitForToast("话题发布成功"));
	}

	@Test
	public void anEmptyTitleOrBodyIsRefusedAndAServerRefusalIsToldSo() throws Exception {
		GameDiscuz board = GameDiscuzTest.openBoard();
		GameDiscuzTest.completeProfile("小明");
		Topic topic = openPublish(board);
		EditText title = (EditText) topic.findViewById(R.id.et_title);
		EditText content = (EditText) topic.findViewById(R.id.et_content);

		// no title: the title field shakes, nothing is sent
		content.setText("只有正文");
		topic.findViewById(R.id.btn_right).performClick();
		assertNotNull(title.getAnimation());
		assertNull(topic.findViewById(R.id.layout_content).getAnimation());
		// a title but no body and no picture: the body shakes
		title.setText("只有标题");
		content.setText("");
		topic.findViewById(R.id.btn_right).performClick();
		assertNotNull(topic.findViewById(R.id.layout_content).getAnimation());
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertFalse(topic.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());

		// the server refuses: the screen says so and stays
		content.setText("正文");
		pickAlbumPicture(topic);
		server.failNext("/invitaion/add", 1, "发帖太快了");
		topic.findViewById(R.id.btn_right).performClick();
		assertTrue(InvitationDetailTest.waitForToast("话题发布失败"));
		assertFalse(topic.isFinishing());
		// the picture, uploaded before the refusal, is taken off
		topic.findViewById(R.id.iv_trashcan).performClick();

		// the session is lost: the prompt shows; cancelled, the post can be sent again
		server.failNext("/invitaion/add", 2, "登录已失效");
		topic.findViewById(R.id.btn_right).performClick();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog prompt = ShadowDialog.getLatestDialog();
				return prompt != null && prompt.isShowing();
			}
		}, 10000));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		topic.findViewById(R.id.btn_right).performClick();
		assertTrue(InvitationDetailTest.waitForToast("话题发布成功"));
		// and goes up without it
		shadowOf(board).receiveResult(published, 10, null);
		ListView topics = (ListView) board.findViewById(R.id.list);
		assertTrue(GameDiscuzTest.waitForRow(topics, "只有标题"));
		assertEquals(View.GONE, InvitationDetailTest.rowWith(topics, "只有标题").findViewById(R.id.iv_flag_picture).getVisibility());
	}
}
