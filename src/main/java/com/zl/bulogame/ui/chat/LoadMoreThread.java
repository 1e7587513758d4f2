package com.zl.bulogame.ui.chat;

import android.view.View;

import com.zl.bulogame.ui.PrivateLetter;

/**
 * Started by a private-letter row's "load more" bar, which marks a gap in the conversation: the
 * messages between the previous row's msgid and this row's msgid are missing. The bar shows its
 * spinner and PrivateLetter fetches that chunk on this thread (its blocking client may not run on
 * the UI thread); the answer's handler posts the rows back, and the spinner goes when the fetch is over.
 */
class LoadMoreThread extends Thread {
	private final PrivateLetterAdapter.ResendClickListener listener;

	LoadMoreThread(PrivateLetterAdapter.ResendClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		final PrivateLetter session = listener.adapter.session;
		session.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.holder.loadProgress.setVisibility(View.VISIBLE);
			}
		});
		session.loadMoreMessage(listener.position, listener.previousMessageId, listener.messageId);
		// a fetch that fails or is refused redraws no row, so the spinner goes here
		session.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.holder.loadProgress.setVisibility(View.GONE);
			}
		});
	}
}
