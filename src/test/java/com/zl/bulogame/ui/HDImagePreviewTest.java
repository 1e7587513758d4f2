/*
 * Seeds one 480 by 320 picture on a reply by player 7 to topic 1, opens that topic's detail, taps
 * the reply's picture, and checks that the preview starts with only that picture, counts it as
 * page 1/1, and ends with the image drawn and its rate text gone.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.jianhaoyly.R;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A floor's picture opens full size. */
@RunWith(RobolectricTestRunner.class)
public class HDImagePreviewTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	@Test
	public void aFloorsPictureOpensFullSize() throws Exception {
		// The returned string is the picture's address, and the started intent must carry exactly
		// this value.
		String picture = server.seedPicture(480, 320);
		server.seedReply(1, 7, "看看我的截图", picture);
		GameDiscuzTest.openBoard();
		InvitationDetail detail = InvitationDetailTest.open();
		ListView list = (ListView) detail.findViewById(R.id.list);
		assertTrue(InvitationDetailTest.waitFor(list, "看看我的截图", true));

		InvitationDetailTest.rowWith(list, "看看我的截图").findViewById(R.id.reply_picture_sub).performClick();
		Intent started = AppHost.nextStarted();
		assertEquals(HDImagePreview.class.getName(), started.getComponent().getClassName());
		assertArrayEquals(new String[] { picture }, started.getStringArrayExtra("images"));
		final HDImagePreview preview = AppHost.launch(HDImagePreview.class, started);
		// The page counter is checked straight after launch, before the picture has loaded.
		assertEquals("1/1", ((TextView) preview.findViewById(R.id.txt_page)).getText().toString());
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The photo view may not exist yet while the page is being built, so a null view
				// keeps the wait going instead of failing.
				View page = preview.findViewById(R.id.iv_photo);
				return page != null && ((ImageView) page).getDrawable() != null
						&& preview.findViewById(R.id.txt_rate).getVisibility() == View.GONE;
			}
		}, 15000));
	}
}
