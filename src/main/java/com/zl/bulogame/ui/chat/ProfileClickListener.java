package com.zl.bulogame.ui.chat;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.ui.MyProfile;

/**
 * Opens MyProfile for the sender of the message bound at construction.
 */
class ProfileClickListener implements OnClickListener {
    final ChatAdapter adapter;
    final private ChatMessage message;

    ProfileClickListener(ChatAdapter adapter, ChatMessage msg) {
        this.adapter = adapter;
        this.message = msg;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(adapter.chatRoom, MyProfile.class);
        // The sender's uid is passed under the "fuid" extra.
        intent.putExtra("fuid", message.getUid());
        adapter.chatRoom.startActivity(intent);
    }
}
