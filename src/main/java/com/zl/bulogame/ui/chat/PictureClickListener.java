/*
 * Opens HDImagePreview for the picture whose URL is the clicked view's tag, after rewriting it
 * with UrlRewriter. PrivateLetterAdapter attaches one shared instance to each sent picture.
 */
package com.zl.bulogame.ui.chat;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.zl.bulogame.UrlRewriter;
import com.zl.bulogame.ui.HDImagePreview;
import com.zl.bulogame.util.Tools;

class PictureClickListener implements OnClickListener{
    final PrivateLetterAdapter adapter;
    PictureClickListener(PrivateLetterAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The click is ignored when the tag converts to an empty string or the adapter has no
        // session.
        String tag = Tools.toStr(v.getTag());
        if(adapter.session!= null && !TextUtils.isEmpty(tag)){
            tag = UrlRewriter.rewriteUrl(tag);
            Intent intent = new Intent();
            // The preview receives a one-element array under "images".
            intent.putExtra("images",new String[]{tag});
            intent.setClass(adapter.session, HDImagePreview.class);
            adapter.session.startActivity(intent);
        }
    }
}
