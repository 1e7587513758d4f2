/*
 * Carries one pending text message and its row holder to session.sendMessage; PrivateLetterAdapter
 * submits it to ThreadPools rather than sending from getView.
 */
package com.zl.bulogame.ui.chat;

import com.zl.bulogame.po.MessageBean;

class UploadRunnable implements Runnable {
    final PrivateLetterAdapter adapter;
    private final PrivateLetterAdapter.ViewHolder holder;
    private final MessageBean message;
    UploadRunnable(PrivateLetterAdapter adapter, PrivateLetterAdapter.ViewHolder holder,MessageBean message) {
        this.adapter = adapter;
        this.holder = holder;
        this.message = message;
    }

    @Override
    public void run() {
        adapter.session.sendMessage(holder, message);
    }
}
