package com.zl.bulogame.ui;

import android.content.Intent;
import android.widget.Toast;

import com.zl.bulogame.auth.UserAuth;

class ChatRooms$2 implements UserAuth.VerifyCallback {
	final ChatRooms chatRooms;

	ChatRooms$2(ChatRooms chatrooms) {
		chatRooms = chatrooms;
	}

	@Override
	public void verify(int callback) {
		if (callback == 0 || callback == 2 || (callback == 1 && Global.get()
				.isImproveProfile())) {
			String content = chatRooms.contentEdit.getText().toString();
			chatRooms.contentEdit.getText().clear();
			if (content.length()>0) {
				chatRooms.chatService.sendTextMessage(
						new StringBuilder(String.valueOf(chatRooms.roomId))
								.toString(), content);
				return;
			}
			Toast.makeText(chatRooms, "内容不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(chatRooms, LoginDialog.class);
		chatRooms.startActivity(intent);
	}
}
