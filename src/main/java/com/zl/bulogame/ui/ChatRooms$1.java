package com.zl.bulogame.ui;

import android.graphics.Bitmap;

import com.zl.bulogame.util.PhotoPicker;

class ChatRooms$1 implements PhotoPicker.PickCallback {
	final ChatRooms chatRooms;

	ChatRooms$1(ChatRooms chatrooms) {
		chatRooms = chatrooms;
	}

	@Override
	public void onBack(Bitmap photo, String photoPath) {
		chatRooms.chatService.sendPhotoMessage(
				new StringBuilder(String.valueOf(chatRooms.roomId)).toString(),
				photoPath);
	}
}
