/*
 * Handles the reply to the first stage of an album upload. When the image is stored, it builds a
 * Photo from the returned address, width and height plus the current user's uid. It then passes
 * that Photo to the owner's uploadPhoto, whose handler reports the final success. Every error goes
 * to the owner's shared callback.
 */
package com.zl.bulogame.auth;

import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.ui.Global;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see PhotoUploader#uploadAlbumImage(File, UploadCallback).
 */
class AlbumUploadHandler extends InlineJsonHandler {

    final PhotoUploader owner;

    AlbumUploadHandler(PhotoUploader owner) {
        this.owner = owner;
    }

    @Override
    public void onStart() {
        owner.callback.start();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
        try {
            int ret = obj.getInt("ret");
            // "msg" is read before "ret" is checked, so a success reply without it still ends as
            // the parse failure with code -1.
            String msg = obj.getString("msg");
            if (ret == 0) {
                JSONObject result = obj.getJSONObject("result");
                String image = result.getString("image");
                int width = result.getInt("width");
                int height = result.getInt("height");
                Photo photo = new Photo();
                photo.setUid(Global.get().getUid());
                photo.setUrl(image);
                photo.setWidth(width);
                photo.setHeight(height);
                owner.uploadPhoto(photo);
            } else {
                owner.callback.failure(ret, msg);
            }
        } catch (JSONException e1) {
            owner.callback.failure(-1, "数据解析失败");
        }

    }

    @Override
    public void onFailure(Throwable error, String content) {
        owner.callback.failure(-1, "网络不给力额..");
    }
}
