package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.crop.CropImage;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Userinfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Completing an anonymous user's profile (nickname, gender, face) in LoginDialog, from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** More's account row, for an anonymous user, opens the profile dialog. */
	static LoginDialog openDialog(More more) throws Exception {
		more.findViewById(R.id.layout_account).performClick();
		Intent next = AppHost.nextStarted();
		assertEquals(LoginDialog.class.getName(), next.getComponent().getClassName());
		return AppHost.launch(LoginDialog.class, next);
	}

	/** Takes a face photo through the picker's camera entry, playing the camera and the crop screen. */
	static void takeFace(LoginDialog dialog) throws Exception {
		dialog.findViewById(R.id.btn_camera).performClick();
		dialog.findViewById(R.id.btn_pic_from_camera).performClick();
		ShadowActivity shadow = shadowOf(dialog);
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream out = new FileOutputStream(new File(output.getPath()));
		Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		// the crop screen crops the photo in place
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		// for a face of the size the dialog asks
		assertEquals(480, crop.intent.getIntExtra("outputX", 0));
		assertEquals(480, crop.intent.getIntExtra("outputY", 0));
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
		// the camera and the crop screen have been played: they leave the queue of started activities
		while (AppHost.nextStarted() != null) {
		}
	}

	/** Fills in and sends the dialog; returns once it has closed. */
	static void complete(final LoginDialog dialog, String nickname, boolean female) throws Exception {
		takeFace(dialog);
		dialog.findViewById(female ? R.id.layout_female : R.id.layout_male).performClick();
		LoginTest.typeAndEnter(dialog, R.id.et_nickname, nickname);
		dialog.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return dialog.isFinishing();
			}
		}, 10000));
	}

	@Test
	public void anAnonymousUserCompletesTheProfileAndSettingsOpen() throws Exception {
		More more = LoginTest.moreTab();
		int uid = PrefsHelper.getInt("user.uid", 0);
		complete(openDialog(more), "小林", true);

		Userinfo me = Global.get().getUserinfo(true);
		assertEquals(uid, me.getUid());
		assertEquals("小林", me.getNickname());
		assertEquals(0, me.getGender());
		assertTrue(me.getFace().contains("/files/"));
		assertEquals(1, me.getLoginType());

		// the account row now opens the settings, and the profile shows the name and gender
		more.findViewById(R.id.layout_account).performClick();
		Intent next = AppHost.nextStarted();
		assertEquals(Settings.class.getName(), next.getComponent().getClassName());
		Settings settings = AppHost.launch(Settings.class, next);
		settings.findViewById(R.id.layout_profile).performClick();
		final MyProfile profile = AppHost.launch(MyProfile.class, AppHost.nextStarted());
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(profile.getWindow().getDecorView(), "小林") > 0;
			}
		}, 10000));
		// the gender shows as the badge's colour
		assertEquals(R.drawable.bg_user_info_famale,
				shadowOf(profile.findViewById(R.id.txt_gender).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aGuestWhoseProfileTheStartStoredCompletesItAsWell() throws Exception {
		LoginTest.moreTab();
		// the app's data cleared: the start takes up the kept identity again and stores the guest's profile
		RuntimeEnvironment.getApplication().getSharedPreferences("bulogame", 0).edit().clear().commit();
		AppHost.newProcess();
		// the profile button asks a guest for the profile
		GameDiscuz board = MyProfileTest.board();
		board.findViewById(R.id.btn_profile).performClick();
		complete(AppHost.launch(LoginDialog.class, AppHost.nextStarted()), "小林", true);
		// the own profile shows the completed one, not the guest's held since the start
		board.findViewById(R.id.btn_profile).performClick();
		MyProfileTest.waitText(MyProfileTest.next(MyProfile.class), "小林");
		assertTrue(Global.get().getUserinfo(true).getFace().contains("/files/"));
	}

	@Test
	public void aCompletionThatGetsNoAnswerClosesTheDialog() throws Exception {
		More more = LoginTest.moreTab();
		// the registration: nothing is stored
		server.failNext("/user/member/anonymousreg_v3", 0, null);
		complete(openDialog(more), "小林", true);
		Userinfo stored = Global.get().getUserinfo(true);
		assertTrue(stored == null || !"小林".equals(stored.getNickname()));
		// the face's upload, after the registration: the name is stored, the face is not
		server.failNext("/uploads/face", 0, null);
		complete(openDialog(more), "小林", true);
		assertEquals("小林", Global.get().getUserinfo(true).getNickname());
		assertFalse(String.valueOf(Global.get().getUserinfo().getFace()).contains("/files/"));
	}

	@Test
	public void eachMissingFieldIsRefusedWithItsOwnMessage() throws Exception {
		LoginDialog dialog = openDialog(LoginTest.moreTab());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) dialog.findViewById(R.id.et_nickname)).setText("小林");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("你还没选择性别", ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.layout_male).performClick();
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("你还没选择头像呢", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());

		// a face taken, then an album pick given up: the face stays, and the dialog is sent
		takeFace(dialog);
		dialog.findViewById(R.id.btn_camera).performClick();
		dialog.findViewById(R.id.btn_pic_from_album).performClick();
		ShadowActivity.IntentForResult album = shadowOf(dialog).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		shadowOf(dialog).receiveResult(album.intent, Activity.RESULT_CANCELED, null);
		dialog.findViewById(R.id.btn_ok).performClick();
		final LoginDialog sent = dialog;
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sent.isFinishing();
			}
		}, 10000));
	}
}
