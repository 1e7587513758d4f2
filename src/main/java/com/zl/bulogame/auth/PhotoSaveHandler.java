/*
 * Handles the second stage of an album upload, in which the server stores the photo record. The
 * returned id and final address are written into the same Photo the first stage built, which then
 * goes to the owner's callback as the finished result. A nonzero ret is passed on as the error
 * code, while parse and network errors use -1.
 */
package com.zl.bulogame.auth;

import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.po.Photo;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see PhotoUploader#uploadPhoto(Photo).
 */
class PhotoSaveHandler extends InlineJsonHandler {
    final PhotoUploader owner;
    private final Photo photo;

    PhotoSaveHandler(PhotoUploader owner, Photo photo) {
        this.owner = owner;
        this.photo = photo;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
        try {
            int ret = obj.getInt("ret");
            String msg = obj.getString("msg");
            if (ret == 0) {
                JSONObject result = obj.getJSONObject("result");
                String url = result.getString("url");
                int id = result.getInt("id");
                photo.setUrl(url);
                photo.setPhotoId(id);
                owner.callback.success(photo);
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
