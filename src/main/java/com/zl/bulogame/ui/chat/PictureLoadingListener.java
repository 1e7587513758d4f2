/*
 * Receives an asynchronous avatar load started by PrivateLetterAdapter and sets the bitmap on the
 * face view of the holder captured at load time, over the gender default drawn there first.
 */
package com.zl.bulogame.ui.chat;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

class PictureLoadingListener extends SimpleImageLoadingListener {
    final PrivateLetterAdapter adapter;
    private final PrivateLetterAdapter.ViewHolder holder;

    PictureLoadingListener(PrivateLetterAdapter adapter,PrivateLetterAdapter.ViewHolder holder) {
        super();
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A null bitmap leaves the gender default in place.
        if (loadedImage != null) {
            holder.faceView.setImageBitmap(loadedImage);
        }
    }
}
