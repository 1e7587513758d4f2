/*
 * Opens HDImagePreview for a tapped chat picture. The view's tag, turned into a string, is taken
 * as the picture address, passed through UrlRewriter, and sent as a one-element "images" string
 * array. Nothing happens when the adapter has no chat room or the tag gives an empty string.
 */
package com.zl.bulogame.ui.chat;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.zl.bulogame.UrlRewriter;
import com.zl.bulogame.ui.HDImagePreview;
import com.zl.bulogame.util.Tools;

class ImagePreviewClickListener implements OnClickListener {
    final ChatAdapter adapter;

    ImagePreviewClickListener(ChatAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        String img = Tools.toStr(v.getTag());
        if(adapter.chatRoom!=null&&!TextUtils.isEmpty(img)){
            img = UrlRewriter.rewriteUrl(img);
            // The preview receives an array even though it holds just this one picture.
            String[] photos = new String[]{img};
            Intent intent = new Intent();
            intent.putExtra("images", photos);
            intent.setClass(adapter.chatRoom, HDImagePreview.class);
            adapter.chatRoom.startActivity(intent);
        }
    }
}
