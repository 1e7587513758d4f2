/*
 * Image loader callback for a follow item's avatar. A loaded bitmap goes into the holder's face
 * view. A failed load shows a default portrait chosen by the bean's gender: 1 gives one drawable
 * and any other value the other. The holder and bean are captured when getView starts the load.
 */
package com.zl.bulogame.ui.chat;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.FollowBean;

class FaceLoadingListener extends SimpleImageLoadingListener {
	final FollowAdapter adapter; 
	private final FollowAdapter.ViewHolder holder;
	private final FollowBean bean;
	FaceLoadingListener(FollowAdapter adapter,FollowAdapter.ViewHolder holder, FollowBean bean) {
		super();
		this.adapter = adapter;
		this.holder = holder;
		this.bean = bean;
	}
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
		holder.memberFace.setImageBitmap(loadedImage);
	}
	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		if (bean.getGender() == 1) {
			holder.memberFace.setImageResource(R.drawable.portrait_goatee_rounded);
		} else {
			holder.memberFace.setImageResource(R.drawable.portrait_lip_rounded);
		}
	}
}
