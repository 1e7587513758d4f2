/*
 * Receives the result of an asynchronous avatar load started by ChatMessageAdapter and puts the
 * bitmap into the face view of the row holder captured when the load began.
 */
package com.zl.bulogame.ui.chat;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

class AvatarLoadingListener extends SimpleImageLoadingListener {
    final ChatMessageAdapter adapter;
    private final ChatMessageAdapter.ViewHolder holder;

    AvatarLoadingListener(ChatMessageAdapter adapter,ChatMessageAdapter.ViewHolder holder) {
        super();
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A null bitmap is ignored, so the face view keeps whatever image it already shows.
        if (loadedImage != null) {
            holder.faceView.setImageBitmap(loadedImage);
        }
    }
}
