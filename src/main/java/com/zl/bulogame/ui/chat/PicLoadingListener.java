/*
 * Listener for a follow item's attached picture that keeps MyImageLoadingListener's handling
 * except on failure. On failure it hides the picture view of the captured holder.
 */
package com.zl.bulogame.ui.chat;

import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zl.bulogame.ui.MyImageLoadingListener;

class PicLoadingListener extends MyImageLoadingListener {
	final FollowAdapter adapter; 
	private final FollowAdapter.ViewHolder holder;
	PicLoadingListener(FollowAdapter adapter,FollowAdapter.ViewHolder holder) {
		super();
		this.adapter = adapter;
		this.holder = holder;
	}
	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		holder.pictureView.setVisibility(View.GONE);
	}
}
