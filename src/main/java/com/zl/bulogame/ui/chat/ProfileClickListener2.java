/*
 * Opens MyProfile for the sender of the message bound to a chat row's avatar, passing the
 * message's uid as the "fuid" extra. A new instance is made on every bind, so it holds that row's
 * current message.
 */
package com.zl.bulogame.ui.chat;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.ui.MyProfile;

class ProfileClickListener2 implements OnClickListener{
    final ChatMessageAdapter adapter;
    private final IMessage message;
    ProfileClickListener2(ChatMessageAdapter adapter,IMessage msg) {
        super();
        this.adapter = adapter;
        this.message = msg;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(adapter.session, MyProfile.class);
        intent.putExtra("fuid", message.getUid());
        adapter.session.startActivity(intent);
    }
}
