/*
 * Receives a sender's face bitmap from ImageLoader and puts it into the faceView of the row holder
 * captured when the load started. A null bitmap leaves the current image as it is.
 */
package com.zl.bulogame.ui.chat;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

class FaceLoadingListener2 extends SimpleImageLoadingListener {
    final ChatAdapter adapter;
    final private ChatAdapter.ViewHolder holder;

    FaceLoadingListener2(ChatAdapter adapter, ChatAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            holder.faceView.setImageBitmap(loadedImage);
        }
    }
}
