/*
 * Receives broadcasts from the push library and routes them by action. Custom messages go by their
 * type field: "20" is saved on a pool thread by PushMessageSaver, "40" is parsed into a chat
 * message and rebroadcast, and any other type goes to NotifyMessageSaver. One action stores ad
 * details through PrefsHelper. Another opens SplashScreen when the top activity is outside this
 * code's package.
 */
package com.zl.bulogame;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.d;

import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.data.ChatMessageParser;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.ui.MainTab;
import com.zl.bulogame.ui.SplashScreen;
import com.zl.bulogame.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (d.a.equals(intent.getAction())) {
			bundle.getString(d.k);
		} else if (d.b.equals(intent.getAction())) {
			bundle.getString(d.k);
		} else if (d.e.equals(intent.getAction())) {
			// type selects the handler; content is the payload, which handlers that need JSON
			// parse themselves.
			String type = bundle.getString(d.q_2);
			String content = bundle.getString(d.t);
			if ("20".equals(type)) {
				handleRoomNotice(context.getApplicationContext(), type, content);
			} else if ("40".equals(type)) {
				// 聊天室消息
				handleChatMessage(context.getApplicationContext(), type, content);
			} else {
				handleDefaultMessage(context.getApplicationContext(), type,
						content);
			}
		} else if (d.f.equals(intent.getAction())) {
			String title = bundle.getString(d.p_2);
			String msg = bundle.getString(d.t);
			saveAdInfo(context, title, msg);
		} else if (d.g.equals(intent.getAction())) {
			// isLoggedIn tests whether the top activity belongs to this package; when it does not,
			// the splash screen is started in a new task, which a receiver context requires.
			if (!isLoggedIn(context)) {
				Intent i = new Intent();
				i.setClass(context, SplashScreen.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		} else if (d.B.equals(intent.getAction())) {

		}

	}

	/**
	 * True only when both names are non-empty and the top activity's name starts with this class's
	 * package name, e.g. "com.zl.bulogame.ui.MainTab" gives true.
	 */
	public boolean isLoggedIn(Context context) {
		// the top activity's class is named in the code's package; the application's (the manifest's) is another
		String cmd = JPushReceiver.class.getPackage().getName();
		String top = Tools.getTopActivityName(context);
		if (TextUtils.isEmpty(cmd) || TextUtils.isEmpty(top)) {
			return false;
		}
		return top.startsWith(cmd);
	}

	/**
	 * A parse failure or a room id of 0 or less drops the message silently; otherwise the parsed
	 * ChatMessage goes out as the "message" extra.
	 */
	private void handleChatMessage(Context context, String type, String content) {
		JSONObject data;
		ChatMessage message = null;
		try {
			data = new JSONObject(content);
			message = ChatMessageParser.parseRoomMessage(data);
		} catch (JSONException e) {
		}
		if (message == null || message.getRoomid() <= 0) {
			return;
		}
		Intent intent = new Intent("refresh_chat_rooms_action_2801");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * Saving runs on the pool rather than the receiver's thread; type is not passed on.
	 */
	private void handleRoomNotice(Context context, String type, String content) {
		ThreadPools.getInstance().execute(
				new PushMessageSaver(this, context, content));
	}

	private void handleDefaultMessage(Context context, String type,
			String content) {
		ThreadPools.getInstance().execute(
				new NotifyMessageSaver(this, type, content, context));
	}

	/**
	 * Expects JSON with keys b, t, p and c. All four are read before any preference is written, so
	 * a missing key leaves the stored ad unchanged. A non-empty picture URL wins and clears
	 * ad.content; otherwise the summary is kept and the URL is cleared.
	 */
	private void saveAdInfo(Context context, String title, String content) {
		try {
			JSONObject data = new JSONObject(content);
			int boardId = data.getInt("b");
			int topicId = data.getInt("t");
			String pictureUrl = data.getString("p");
			String summary = data.getString("c");
			PrefsHelper.putInt("ad.discuz.id", boardId);
			PrefsHelper.putInt("ad.topic.id", topicId);
			PrefsHelper.putString("ad.title", title);
			if (!TextUtils.isEmpty(pictureUrl)) {
				PrefsHelper.putString("ad.content", "");
				PrefsHelper.putString("ad.picture.url", pictureUrl);
			} else {
				PrefsHelper.putString("ad.content", summary);
				PrefsHelper.putString("ad.picture.url", "");
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Posts an auto-cancelling notification that opens MainTab on tab 2, reusing a running
	 * instance; posting again with the same nID replaces the earlier notification.
	 */
	public void showNotification(Context context, String content, int nID) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence from = context.getResources().getString(
				R.string.app_name);

		String msg = content;

		Intent notificationIntent = new Intent();
		notificationIntent.setComponent(new ComponentName(context,
				MainTab.class));
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notificationIntent.putExtra("tab_index", 2);
		// Request code 0 and no flags, so a matching existing PendingIntent is reused as it is.
		PendingIntent pt = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		Notification n = new Notification(R.drawable.icon_32, msg, System.currentTimeMillis());
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.setLatestEventInfo(context, from, msg, pt);
		nm.notify(nID, n);
	}
}
