package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zl.bulogame.auth.UserAuth;

class ChatRooms$3 implements UserAuth.VerifyCallback {
	final ChatRooms chatRooms;

	ChatRooms$3(ChatRooms chatrooms) {
		chatRooms = chatrooms;
	}

	@Override
	public void verify(int state) {
		if (state == 0 || state == 2 || (state == 1 && Global.get()
				.isImproveProfile())) {
			if (chatRooms.emojiLayout.getVisibility() == View.VISIBLE)
				chatRooms.emojiLayout.setVisibility(View.GONE);
			InputMethodManager inputmethodmanager = (InputMethodManager) chatRooms
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputmethodmanager.isActive())
				inputmethodmanager.hideSoftInputFromWindow(
						chatRooms.getCurrentFocus().getApplicationWindowToken(),
						0);
			chatRooms.photoPicker.setTitle("添加照片");
			chatRooms.photoPicker.show(chatRooms.photoOptions);
			return;
		}
		Intent intent = new Intent(chatRooms, LoginDialog.class);
		chatRooms.startActivity(intent);
	}
}
