/*
 * Opens HDImagePreview for the photo whose URL is the clicked view's tag, after rewriting it with
 * UrlRewriter. ChatMessageAdapter shares one instance among all sent photo rows.
 */
package com.zl.bulogame.ui.chat;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.zl.bulogame.UrlRewriter;
import com.zl.bulogame.ui.HDImagePreview;
import com.zl.bulogame.util.Tools;

class ImagePreviewClickListener2 implements OnClickListener{
    final ChatMessageAdapter adapter;
    ImagePreviewClickListener2(ChatMessageAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Tools.toStr turns the tag into text. When the result is empty or the adapter has no
        // session, the click does nothing.
        String tag = Tools.toStr(v.getTag());
        if(adapter.session!= null && !TextUtils.isEmpty(tag)){
            
            tag = UrlRewriter.rewriteUrl(tag);
            
            Intent intent = new Intent();
            // The preview takes an array under "images"; here the array holds the single rewritten
            // URL.
            intent.putExtra("images",new String[]{tag});
            intent.setClass(adapter.session, HDImagePreview.class);
            adapter.session.startActivity(intent);
        }
    }
}
