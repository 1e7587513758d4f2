package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.zl.bulogame.AppHost;
import com.zl.bulogame.jianhaoyly.R;

import com.tencent.weibo.sdk.android.component.Authorize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Sharing a topic: the link from the server, then the QQ and Tencent Weibo stand-ins take it. */
@RunWith(RobolectricTestRunner.class)
public class ShareTopicTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		AppHost.newProcess();
	}

	/** From the start, the board's first topic, shown. */
	private static InvitationDetail openTopic() throws Exception {
		GameDiscuzTest.openBoard();
		InvitationDetail detail = InvitationDetailTest.open();
		assertTrue(InvitationDetailTest.waitFor((ListView) detail.findViewById(R.id.list), "新人报到、组队、提问都可以在这里发帖，聊天室也随时欢迎大家。", true));
		return detail;
	}

	/** Taps the button and waits for the share menu to open and the link's request to end (the menu acts only then). */
	private static View openMenu(final InvitationDetail detail, int button) throws Exception {
		final View menu = detail.findViewById(R.id.layout_share);
		detail.findViewById(button).performClick();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return menu.getVisibility() == View.VISIBLE && detail.requestType == -1;
			}
		}, 15000));
		return menu;
	}

	@Test
	public void theShareMenuHandsTheTopicsLinkToQqAndWeibo() throws Exception {
		InvitationDetail detail = openTopic();
		assertEquals(View.GONE, detail.findViewById(R.id.layout_share).getVisibility());

		// the share button fetches the topic's link, then opens the menu; QQ takes it
		View menu = openMenu(detail, R.id.share);
		detail.findViewById(R.id.layout_qq).performClick();
		assertTrue(InvitationDetailTest.waitForToast("QQ分享成功"));
		assertEquals(View.GONE, menu.getVisibility());

		// Tencent Weibo asks to authorize first; once authorized, the next tap posts
		openMenu(detail, R.id.share);
		detail.findViewById(R.id.layout_tencent_weibo).performClick();
		Intent authorize = AppHost.nextStarted();
		assertEquals(Authorize.class.getName(), authorize.getComponent().getClassName());
		Authorize screen = AppHost.launch(Authorize.class, authorize);
		shadowOf(detail).receiveResult(authorize, shadowOf(screen).getResultCode(), null);
		detail.findViewById(R.id.layout_tencent_weibo).performClick();
		assertTrue(InvitationDetailTest.waitForToast("微博发送成功"));
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void weChatTakesTheTopicsLinkForAChatOrForTheTimeline() throws Exception {
		InvitationDetail detail = openTopic();
		final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();
		ReflectionHelpers.setField(detail.findViewById(R.id.layout_share), "api", new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				sent.add(req);
				return true;
			}
		});
		int[] buttons = { R.id.layout_weixin, R.id.layout_weixin_timeline };
		// the title bar's 更多 and the share button each fetch the topic's link before they open the menu
		int[] openers = { R.id.btn_right, R.id.share };
		for (int i = 0; i < buttons.length; i++) {
			View menu = openMenu(detail, openers[i]);
			detail.findViewById(buttons[i]).performClick();
			assertEquals(View.GONE, menu.getVisibility());
			final int n = i + 1;
			assertTrue(AppHost.runUntil(new Callable<Boolean>() {
				public Boolean call() {
					return sent.size() == n;
				}
			}, 15000));
			// the scene: 0 a chat, 1 the timeline
			assertEquals(i, sent.get(i).scene);
			String link = sent.get(i).message.mediaObject.webpageUrl;
			assertTrue(link, link.endsWith("/openapi/topic?topic_id=1"));
		}
	}
}
