package com.zl.bulogame.ui.chat;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.ui.MyProfile;

/**
 * Opens MyProfile for the sender of the message bound at construction, or for the uid given by a
 * private-letter row.
 */
class ProfileClickListener implements OnClickListener {
    final ChatAdapter adapter;
    final private ChatMessage message;
    private PrivateLetterAdapter letterAdapter;
    private int uid;

    ProfileClickListener(ChatAdapter adapter, ChatMessage msg) {
        this.adapter = adapter;
        this.message = msg;
    }

    /**
     * For a private-letter row, which carries the sender's uid itself.
     */
    ProfileClickListener(PrivateLetterAdapter letterAdapter, int uid) {
        this(null, null);
        this.letterAdapter = letterAdapter;
        this.uid = uid;
    }

    @Override
    public void onClick(View v) {
        if (letterAdapter != null) {
            Intent intent = new Intent();
            intent.setClass(letterAdapter.session, MyProfile.class);
            intent.putExtra("fuid", uid);
            letterAdapter.session.startActivity(intent);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(adapter.chatRoom, MyProfile.class);
        // The sender's uid is passed under the "fuid" extra.
        intent.putExtra("fuid", message.getUid());
        adapter.chatRoom.startActivity(intent);
    }
}
