/*
 * Drives the signed-in user's photo wall, reached from their own profile. A camera shot is
 * uploaded, then the wall's list, the server's photos for the uid, the local Photo table and the
 * profile's count are checked before the photo is deleted in edit mode. The second test makes each
 * of the two upload calls get no answer in turn and checks that the overlay closes with the
 * network toast.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Photo;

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

/** The own photo wall, from the own profile: a photo is uploaded, shown on the wall and the profile, and deleted. */
@RunWith(RobolectricTestRunner.class)
public class PhotoWallTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	private static void click(GridView grid, int position) throws Exception {
		// Lets the grid lay out its children first, since the click passes the child view found by
		// its on-screen index.
		AppHost.runUntil(AppHost.NEVER, 200);
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
	}

	@Test
	public void aPhotoIsUploadedShownAndDeleted() throws Exception {
		GameDiscuz board = MyProfileTest.signedInBoard();
		int me = PrefsHelper.getInt("user.uid", 0);
		board.findViewById(R.id.btn_profile).performClick();
		MyProfile profile = MyProfileTest.next(MyProfile.class);
		profile.findViewById(R.id.layout_photo).performClick();
		final PhotoWall wall = MyProfileTest.next(PhotoWall.class);

		// the owner's grid ends with the cell that adds a photo
		GridView grid = wall.gridView;
		// With no photos, position 0 is the cell that adds one.
		click(grid, 0);
		wall.findViewById(R.id.btn_pic_from_camera).performClick();
		MyProfileTest.camera(wall);
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return wall.photos.size() == 1;
			}
		}, 20000));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		List<String> onServer = server.photos(me);
		assertEquals(1, onServer.size());
		// The wall's photo URL must match the one the server keeps for this uid.
		assertEquals(onServer.get(0), wall.photos.get(0).getUrl());
		assertEquals(1, stored().size());

		// the profile counts it
		board.findViewById(R.id.btn_profile).performClick();
		MyProfile again = MyProfileTest.next(MyProfile.class);
		assertEquals("1", ((TextView) again.findViewById(R.id.txt_photo_num)).getText().toString());

		// edit, pick the photo, delete
		TextView edit = ((TitleBar) wall.findViewById(R.id.layout_title_bar)).getRightButton();
		edit.performClick();
		click(grid, 0);
		// drawn again (as on scrolling back), the photo still shows as picked
		View cell = grid.getAdapter().getView(0, grid.getChildAt(0), grid);
		assertEquals(R.drawable.unfollow_enable,
				shadowOf(((ImageView) cell.findViewById(R.id.btn_del)).getDrawable()).getCreatedFromResId());
		// The second tap on the edit button deletes the picked photo on the server and in the
		// local table.
		edit.performClick();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return wall.photos.isEmpty();
			}
		}, 20000));
		assertTrue(server.photos(me).isEmpty());
		assertTrue(stored().isEmpty());
	}

	@Test
	public void anUploadThatGetsNoAnswerClosesItsOverlayWithTheNetworkMessage() throws Exception {
		MyProfileTest.signedInBoard().findViewById(R.id.btn_profile).performClick();
		MyProfileTest.next(MyProfile.class).findViewById(R.id.layout_photo).performClick();
		final PhotoWall wall = MyProfileTest.next(PhotoWall.class);
		// the picture's upload, then the album's record of it
		for (String path : new String[] { "/uploads/ablum", "/user/photo/upload" }) {
			ShadowToast.reset();
			// No answer and no message for this path, which the app shows as the network toast.
			server.failNext(path, 0, null);
			click(wall.gridView, 0);
			wall.findViewById(R.id.btn_pic_from_camera).performClick();
			MyProfileTest.camera(wall);
			assertTrue(LoginTest.waitToast("网络不给力额..", 20000));
			assertEquals(View.GONE, wall.progressLayout.getVisibility());
		}
		// Neither failed upload leaves a photo on the wall.
		assertTrue(wall.photos.isEmpty());
	}

	private static List<Photo> stored() {
		// The local Photo rows stored for the uid now in prefs.
		return FinalDb.create(RuntimeEnvironment.getApplication()).findAllByWhere(Photo.class,
				"uid=?", null, PrefsHelper.getInt("user.uid", 0));
	}
}
