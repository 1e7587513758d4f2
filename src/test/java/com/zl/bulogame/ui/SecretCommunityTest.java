/*
 * Drives the secret board, SecretCommunity, against the local backend: its rows, ten-per-page
 * paging, like, favourite and report, and tab reloads after failed or offline loads. It also
 * covers lost-session prompts and the detail screen. Posting goes through SecretTopic: compose
 * fills the form and returns MyGameName's pick by hand, and postAndReturn hands the posting result
 * back to the board. Requests run off the main thread, so tests poll toasts, footers or fields
 * with timeouts. server.failNext makes the next request to a path fail with the given code and
 * message.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.audio.AudioListener;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.SecretInvitationModel;
import com.zl.bulogame.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The secret board: its list and pages, like, favourite and report, and posting a secret with a voice. */
@RunWith(RobolectricTestRunner.class)
public class SecretCommunityTest {

	/**
	 * At 31 characters it clears the posting screen's 25-character minimum, which the
	 * three-character "太短了" fails.
	 */
	private static final String SECRET = "其实我每次打副本都偷偷带着新手朋友一起刷经验值，从来没被发现过";
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** The app starts (the user gets an identity), then the secret board opens. */
	private static SecretCommunity open() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The board is launched straight from an Intent rather than through the tabs.
		AppHost.startApp();
		return AppHost.launch(SecretCommunity.class, new Intent(app, SecretCommunity.class));
	}

	/** Opens the board with no secrets and waits for its first load. */
	private static SecretCommunity openEmpty() throws Exception {
		SecretCommunity board = open();
		// This footer marks a finished load with nothing more to show; waiting for it keeps later
		// steps from racing the first load.
		NewsTest.waitFooter((ListView) board.findViewById(R.id.list), "已显示全部内容");
		return board;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Activity launchNext() throws Exception {
		Intent next = AppHost.nextStarted();
		// Launches whatever Activity the app started next. asSubclass throws ClassCastException if
		// that class is not an Activity.
		return AppHost.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	/** Two secrets are told, then the board opens and shows both, newest first. */
	private SecretCommunity openWithTwoSecrets() throws Exception {
		server.addSecret("小透明", 0, "第一个秘密：我其实不会游泳");
		// Added second, this secret is the newest, so 路人甲 fills row 0 and 小透明 row 1.
		server.addSecret("路人甲", 1, SECRET);
		SecretCommunity board = open();
		assertTrue(NewsTest.waitForRows((ListView) board.findViewById(R.id.list), 2));
		return board;
	}

	@Test
	public void theListShowsSecretsAndTakesLikesFavouritesAndReports() throws Exception {
		SecretCommunity board = openWithTwoSecrets();
		final ListView list = (ListView) board.findViewById(R.id.list);
		MyTopicTest.tapPullHeader(list);
		View newest = NewsTest.row(list, 0);
		assertEquals("路人甲", text(newest, R.id.tv_nickname));
		assertEquals(SECRET, text(newest, R.id.tv_content));
		// The location text carries a leading space.
		assertEquals(" 来自火星", text(newest, R.id.tv_location));
		assertEquals(1, AppHost.countText(NewsTest.footer(list), "已显示全部内容"));

		// a like or favourite that got no answer can be tried again
		server.failNext("/topic/like", -503, "");
		// The first like meets the failed request and shows a failure toast. The row stays
		// likeable, so the second tap is sent and the count reaches 1.
		newest.findViewById(R.id.layout_zan).performClick();
		assertTrue(LoginTest.waitToast("赞操作失败", 15000));
		newest.findViewById(R.id.layout_zan).performClick();
		assertTrue(LoginTest.waitToast("赞+1", 15000));
		assertEquals("1", text(newest, R.id.tv_zan_count));
		server.failNext("/user/favorite/add_topic_haha", -503, "");
		newest.findViewById(R.id.layout_collect).performClick();
		assertTrue(LoginTest.waitToast("收藏失败", 15000));
		newest.findViewById(R.id.layout_collect).performClick();
		assertTrue(LoginTest.waitToast("收藏成功", 15000));
		assertEquals("1", text(newest, R.id.tv_collect_count));
		newest.findViewById(R.id.layout_report).performClick();
		assertTrue(LoginTest.waitToast("举报成功", 15000));
		// the report's request ends after its toast: only then does the board take taps again
		final SecretCommunity idle = board;
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return idle.requestType == -1;
			}
		}, 15000));

		// a second like or favourite of the same secret is not sent again; another secret's favourite is
		ShadowToast.reset();
		newest.findViewById(R.id.layout_zan).performClick();
		newest.findViewById(R.id.layout_collect).performClick();
		// The result is ignored; this only lets 1000 ms of work run so any wrongly sent request
		// would have answered.
		AppHost.runUntil(AppHost.NEVER, 1000);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// The other row's favourite still goes through, so the no-repeat rule holds per secret,
		// not per board.
		NewsTest.row(list, 1).findViewById(R.id.layout_collect).performClick();
		assertTrue(LoginTest.waitToast("收藏成功", 15000));
	}

	@Test
	public void aLostSessionPromptClosesOnCancel() throws Exception {
		// Code 2 with "请重新登录" makes the first list load report a lost session, which brings up the
		// prompt; with null, any showing dialog counts.
		server.failNext("/index.php/category/getdiscuz_haha", 2, "请重新登录");
		SecretCommunity board = open();
		cancelPrompt(null);

		// so does the posting screen's, and the secret can then be sent again
		SecretTopic post = compose(board, SECRET);
		server.failNext("/invitaion/add_haha", 2, "请重新登录");
		// Noting the dialog shown before lets cancelPrompt wait for a new one instead of matching
		// the earlier prompt at once.
		Dialog before = ShadowDialog.getLatestDialog();
		post.findViewById(R.id.btn_right).performClick();
		cancelPrompt(before);
		// After the cancelled prompt the same posting screen still posts successfully.
		postAndReturn(board, post);
	}

	/** Waits for a prompt other than the one shown before and cancels it. */
	private static void cancelPrompt(final Dialog before) throws Exception {
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Dialogs are compared by identity. While no dialog exists, the first test is
				// false and && skips isShowing, so a null dialog is never touched.
				return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 15000));
		Dialog prompt = ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.btn_cancel).performClick();
		// Cancel must close the prompt, not merely be clickable.
		assertFalse(prompt.isShowing());
	}

	@Test
	public void aSecretsDetailHidesItsTellerAndTheFavouritesListStaysTheBoards() throws Exception {
		server.addSecret("小透明", 0, SECRET);
		SecretCommunity board = open();
		// The uid stored at start is the id whose favourites are seeded and then opened.
		int me = PrefsHelper.getInt("user.uid", 0);
		server.seedFavorite(me, 1);
		ListView list = (ListView) board.findViewById(R.id.list);
		assertTrue(NewsTest.waitForRows(list, 1));
		NewsTest.row(list, 0).findViewById(R.id.layout_collect).performClick();
		assertTrue(LoginTest.waitToast("收藏成功", 15000));

		InvitationDetail detail = AppHost.launch(InvitationDetail.class, MyTopicTest.clickRow(list, SECRET));
		MyProfileTest.waitText(detail, "小透明");
		// The detail page shows no 专区版主 label for the teller.
		assertEquals(0, AppHost.countText(detail.getWindow().getDecorView(), "专区版主"));
		// the teller's face leads to no one's profile
		detail.findViewById(R.id.replier_portrait).performClick();
		MyProfileTest.next(MyProfile.class);
		// Tapping the portrait still opens MyProfile, but the server answers that no such user
		// exists.
		assertTrue(LoginTest.waitToast("用户不存在", 15000));
		MyCollection favourites = MyCollectionTest.open(me);
		// The favourites list shows the seeded 欢迎来到专区 entry.
		assertTrue(GameDiscuzTest.waitForRow((ListView) favourites.findViewById(R.id.list), "欢迎来到专区"));
	}

	@Test
	public void tenSecretsAPageAndTheNextOnTheFooter() throws Exception {
		// Twelve secrets fill one page of 10 with 2 left, so the footer offers more.
		for (int i = 1; i <= 12; i++) {
			server.addSecret("路人" + i, 1, "秘密" + i);
		}
		SecretCommunity board = open();
		ListView list = (ListView) board.findViewById(R.id.list);
		assertTrue(NewsTest.waitForRows(list, 10));
		assertEquals(1, AppHost.countText(NewsTest.footer(list), "点击查看更多"));
		// after a failed 最热 load, 最新 comes back from its cache and its footer still pages on
		server.failNext("/index.php/category/getdiscuz_haha", 1, "服务器繁忙");
		// Code 1 with 服务器繁忙 fails the 最热 load, leaving the retry footer.
		board.findViewById(R.id.tv_tab_hottest).performClick();
		NewsTest.waitFooter(list, "加载失败，点击重试");
		board.findViewById(R.id.tv_tab_latest).performClick();
		NewsTest.waitFooter(list, "点击查看更多");
		NewsTest.footer(list).performClick();
		assertTrue(NewsTest.waitForRows(list, 12));
		// Newest first, page one holds 秘密12 down to 秘密3 and page two adds 秘密2 and 秘密1. The last
		// row, index 11, is therefore the oldest.
		assertEquals("秘密1", text(NewsTest.row(list, 11), R.id.tv_content));
		assertEquals(1, AppHost.countText(NewsTest.footer(list), "已显示全部内容"));
	}

	@Test
	public void afterAFailedHottestLoadTheFooterLoadsTheHottest() throws Exception {
		SecretCommunity board = openWithTwoSecrets();
		ListView list = (ListView) board.findViewById(R.id.list);
		// the older secret is liked, so the hottest list begins with it
		NewsTest.row(list, 1).findViewById(R.id.layout_zan).performClick();
		assertTrue(LoginTest.waitToast("赞+1", 15000));
		server.failNext("/index.php/category/getdiscuz_haha", 1, "服务器繁忙");
		board.findViewById(R.id.tv_tab_hottest).performClick();
		NewsTest.waitFooter(list, "加载失败，点击重试");
		NewsTest.footer(list).performClick();
		NewsTest.waitFooter(list, "已显示全部内容");
		assertEquals(2, NewsTest.rows(list));
		// 小透明 in row 0 proves the retry loaded 最热 and not the 最新 list.
		assertEquals("小透明", text(NewsTest.row(list, 0), R.id.tv_nickname));
	}

	@Test
	public void aHottestTabChosenWithoutNetworkIsLoadedByTheWarningBar() throws Exception {
		SecretCommunity board = openWithTwoSecrets();
		ListView list = (ListView) board.findViewById(R.id.list);
		NewsTest.row(list, 1).findViewById(R.id.layout_zan).performClick();
		assertTrue(LoginTest.waitToast("赞+1", 15000));
		// goOffline returns the network state that goOnline needs to restore it.
		NetworkInfo network = AppHost.goOffline(board);
		board.findViewById(R.id.tv_tab_hottest).performClick();
		NewsTest.waitFooter(list, "无法连接到服务器,请检查网络配置");
		AppHost.goOnline(board, network);
		// The warning bar reloads the tab chosen while offline, here 最热.
		board.findViewById(R.id.layout_net_warn).performClick();
		NewsTest.waitFooter(list, "已显示全部内容");
		assertEquals(2, NewsTest.rows(list));
		assertEquals("小透明", text(NewsTest.row(list, 0), R.id.tv_nickname));
	}

	/** Writes the secret's name, text, gender and game icon (picked in MyGameName) on the posting screen. */
	private static SecretTopic compose(SecretCommunity board, String content) throws Exception {
		board.findViewById(R.id.iv_post_feather).performClick();
		// The posting screen is started for a result, so it is found through the next started
		// Intent.
		SecretTopic post = (SecretTopic) launchNext();
		((EditText) post.findViewById(R.id.et_title)).setText("夜猫子");
		((EditText) post.findViewById(R.id.et_content)).setText(content);
		post.findViewById(R.id.iv_gender_female).performClick();
		// The game icon and the gender are both required; the refusal test shows the toasts when
		// they are missing.
		post.findViewById(R.id.iv_logo).performClick();
		Intent pick = AppHost.nextStarted();
		MyGameName games = AppHost.launch(MyGameName.class, pick);
		GridView grid = (GridView) games.findViewById(R.id.gv_game_name);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// Picking a grid item must finish MyGameName at once.
		assertTrue(games.isFinishing());
		// Robolectric leaves results to the test, so MyGameName's result is handed to the posting
		// screen by hand.
		shadowOf(post).receiveResult(pick, shadowOf(games).getResultCode(), shadowOf(games).getResultIntent());
		return post;
	}

	/** Posts and, as Android does, hands the posting screen's result back to the board. */
	private static void postAndReturn(SecretCommunity board, SecretTopic post) throws Exception {
		// The board's request is read before posting so the result goes back for the request made
		// when it opened the posting screen.
		Intent started = shadowOf(board).peekNextStartedActivityForResult().intent;
		post.findViewById(R.id.btn_right).performClick();
		assertTrue(LoginTest.waitToast("话题发布成功", 15000));
		assertTrue(post.isFinishing());
		shadowOf(board).receiveResult(started, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
	}

	@Test
	public void anAnonymousSecretIsPostedAndTheListRefreshesWithIt() throws Exception {
		server.addSecret("路人甲", 1, "第一个秘密：我其实不会游泳");
		SecretCommunity board = open();
		ListView list = (ListView) board.findViewById(R.id.list);
		assertTrue(NewsTest.waitForRows(list, 1));
		SecretTopic post = compose(board, SECRET);
		postAndReturn(board, post);
		assertTrue(NewsTest.waitForRows(list, 2));
		View newest = NewsTest.row(list, 0);
		assertEquals("夜猫子", text(newest, R.id.tv_nickname));
		assertEquals(SECRET, text(newest, R.id.tv_content));
	}

	/** Waits until the recorder has begun its take (it starts on its own thread). */
	static void waitRecording(final Object recorder) throws Exception {
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The recorder is read by reflection, so its recording field must be a boolean,
				// which is boxed here to Boolean.
				return (Boolean) ReflectionHelpers.getField(recorder, "recording");
			}
		}, 10000));
	}

	/** Waits until the view shows or hides, as the recorder's message to the screen sets it. */
	static void waitVisibility(final View view, final int visibility) throws Exception {
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == visibility;
			}
		}, 10000));
	}

	@Test
	public void aRecordedVoiceGoesUpWithTheSecret() throws Exception {
		SecretCommunity board = openEmpty();
		SecretTopic post = compose(board, SECRET);
		post.findViewById(R.id.btn_mike).performClick();
		View record = post.findViewById(R.id.btn_voice_record);
		long t = SystemClock.uptimeMillis();
		// The down event on the record button starts a take; the up event later reuses the same
		// times and point.
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// the microphone's take, in the file the recorder was given
		byte[] take = new byte[3000];
		for (int i = 0; i < take.length; i++) {
			// Each byte is i*7 cut to 8 bits, for example i=37 gives 259, kept as 3. The varied
			// pattern lets the byte comparison below prove the upload is this file.
			take[i] = (byte) (i * 7);
		}
		final File out = new File(Tools.getStorageDirectory(post, "audio"), "temp.3gp");
		// The bytes are written only after the recorder has begun, so the file holds them when the
		// take ends.
		waitRecording(ReflectionHelpers.getField(post, "voiceManager"));
		FileOutputStream fos = new FileOutputStream(out);
		fos.write(take);
		fos.close();
		// The button is held for 1200 ms; the posted audio_length checked below is 1.
		AppHost.runUntil(AppHost.NEVER, 1200);
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		// The delete-voice button appears once the recorder reports the take ended.
		waitVisibility(post.findViewById(R.id.btn_delete_voice), View.VISIBLE);
		// played back to its end, the take is still there to post or delete
		post.findViewById(R.id.iv_mike).performClick();
		((AudioListener) ReflectionHelpers.getField(post, "audioListener")).onPlaybackFinish();
		AppHost.runUntil(AppHost.NEVER, 300);
		assertEquals(View.VISIBLE, post.findViewById(R.id.btn_delete_voice).getVisibility());

		postAndReturn(board, post);
		ListView list = (ListView) board.findViewById(R.id.list);
		assertTrue(NewsTest.waitForRows(list, 1));
		// The posted topic's id comes from the board's first model; it is queried below on the API
		// port.
		int topic = ((SecretInvitationModel) ((List<?>) ReflectionHelpers.getField(board, "topicList")).get(0)).getInvitationId();
		JSONObject first = new JSONObject(new String(DownloadManagerUiTest.read(new URL("http://" + BackendServer.HOST + ":"
				+ BackendServer.API_PORT + "/invitaion/get_tie_item?topic_id=" + topic).openStream()), "UTF-8"))
				.getJSONObject("result").getJSONArray("list").getJSONObject(0);
		assertEquals(1, first.getInt("audio_length"));
		// The downloaded audio must equal the take byte for byte.
		assertArrayEquals(take, DownloadManagerUiTest.read(new URL(first.getString("audio")).openStream()));
	}

	/** Picks a 300x200 picture from the album. */
	private static void pickAlbumPicture(SecretTopic post) throws Exception {
		post.findViewById(R.id.btn_pic_from_album).performClick();
		Intent pick = AppHost.nextStarted();
		// The album is asked for through an ACTION_PICK Intent.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// the album hands over a 300x200 picture
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(300, 200,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 300x200 image is encoded as PNG with the JDK's ImageIO.
		javax.imageio.ImageIO.write(image, "png", png);
		android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
				new java.util.function.Supplier<InputStream>() {
					public InputStream get() {
						// A new stream is made on each call, so the picture can be read more than
						// once.
						return new java.io.ByteArrayInputStream(png.toByteArray());
					}
				});
		// The album's answer is a content URI, handed back as a RESULT_OK result.
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void aPictureFromTheAlbumGoesUpWithTheSecret() throws Exception {
		SecretCommunity board = openEmpty();
		SecretTopic post = compose(board, SECRET);
		pickAlbumPicture(post);
		postAndReturn(board, post);
		ListView list = (ListView) board.findViewById(R.id.list);
		assertTrue(NewsTest.waitForRows(list, 1));
		SecretInvitationModel posted = (SecretInvitationModel) ((List<?>) ReflectionHelpers.getField(board,
				"topicList")).get(0);
		// The posted model keeps the picture's 300x200 size.
		assertEquals(300, posted.getWidth());
		assertEquals(200, posted.getHeight());
		assertEquals(View.VISIBLE, NewsTest.row(list, 0).findViewById(R.id.iv_picture).getVisibility());
		// The picture URL must download at least one byte.
		assertTrue(DownloadManagerUiTest.read(new URL(posted.getPicture()).openStream()).length > 0);
	}

	@Test
	public void aPictureTakenOffAfterARefusedPostStaysOff() throws Exception {
		SecretCommunity board = openEmpty();
		SecretTopic post = compose(board, SECRET);
		pickAlbumPicture(post);
		// The first post is refused while the picture is attached.
		server.failNext("/invitaion/add_haha", 1, "服务器繁忙");
		post.findViewById(R.id.btn_right).performClick();
		assertTrue(LoginTest.waitToast("话题发布失败", 15000));
		// Removing the picture after the refusal must hold for the next post: the row shows no
		// picture.
		post.findViewById(R.id.iv_trashcan).performClick();
		postAndReturn(board, post);
		ListView list = (ListView) board.findViewById(R.id.list);
		assertTrue(NewsTest.waitForRows(list, 1));
		assertEquals(View.GONE, NewsTest.row(list, 0).findViewById(R.id.iv_picture).getVisibility());
	}

	@Test
	public void aShortSecretOrOneWithoutGenderOrIconIsRefused() throws Exception {
		SecretCommunity board = openEmpty();
		board.findViewById(R.id.iv_post_feather).performClick();
		SecretTopic post = (SecretTopic) launchNext();
		// an emoji's code is longer than the name may be: the name takes none
		EditText name = (EditText) post.findViewById(R.id.et_title);
		name.requestFocus();
		post.findViewById(R.id.iv_emoji).performClick();
		((GridView) ((android.view.ViewGroup) post.findViewById(R.id.layout_emoji)).getChildAt(0)).performItemClick(null, 0, 0);
		assertEquals("", name.getText().toString());
		name.setText("夜猫子");
		((EditText) post.findViewById(R.id.et_content)).setText("太短了");
		// Checks run in order: content length first, then gender, then game icon, each with its
		// own toast.
		post.findViewById(R.id.btn_right).performClick();
		assertEquals("亲,分享内容不得少于25字", ShadowToast.getTextOfLatestToast());
		((EditText) post.findViewById(R.id.et_content)).setText(SECRET);
		post.findViewById(R.id.btn_right).performClick();
		assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
		post.findViewById(R.id.iv_gender_male).performClick();
		post.findViewById(R.id.btn_right).performClick();
		assertEquals("请选择所玩游戏图标", ShadowToast.getTextOfLatestToast());
		// Each refusal leaves the posting screen open.
		assertTrue(!post.isFinishing());
	}
}
