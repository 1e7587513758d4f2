/*
 * Turns the server's answer to a profile-picture upload into one completion code for a
 * RequestCallback. Server codes pass through unchanged, a body without the expected fields gives
 * -1 and a failed request gives 48.
 */
package com.zl.bulogame.auth;

import com.zl.bulogame.util.InlineJsonHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.zl.bulogame.po.Userinfo;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class FaceUploadHandler extends InlineJsonHandler {

    final UserAuth auth;
    private final int uid;
    private final UserAuth.RequestCallback callback;

    FaceUploadHandler(UserAuth auth, int uid, UserAuth.RequestCallback callback) {
        this.auth = auth;
        this.uid = uid;
        this.callback = callback;
    }
    
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            int ret = response.getInt("ret");
            if (ret == 0) {
                JSONObject result = response.getJSONObject("result");
                String face = result.getString("face");
                // Evicts the returned face URL from the image loader's memory cache, so views
                // showing it fetch the new picture instead of the cached one.
                MemoryCacheUtil.removeFromCache(face, ImageLoader.getInstance().getMemoryCache());

                FinalDb db = FinalDb.create(auth.context);
                Userinfo info = (Userinfo) db.getUnique(Userinfo.class, "uid=" + uid);
                // Only an existing local row for this uid is updated; with no row the upload still
                // reports 0.
                if (info != null) {
                    db.updateColumnById(Userinfo.class, info.getId(), "face", face);
                }
                callback.onComplete(0);

            } else {
                callback.onComplete(ret);
            }
        } catch (JSONException e) {
            callback.onComplete(-1);
        }
    }

    @Override
    public void onFailure(Throwable e, String content) {
        callback.onComplete(48);
    }
}
