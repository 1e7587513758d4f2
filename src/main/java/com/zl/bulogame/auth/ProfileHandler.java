/*
 * Handles the profile-detail answer. On ret 0 it parses the result into a Userinfo, stores it
 * locally, evicts its face image from the memory cache, records uid and login type in preferences
 * and reports 0 to the callback. Other server codes pass through, a malformed body gives -1 and a
 * failed request gives 48.
 */
package com.zl.bulogame.auth;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.data.UserDao;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class ProfileHandler extends JsonHttpResponseHandler {

    final UserAuth auth;
    private final UserAuth.RequestCallback callback;

    ProfileHandler(UserAuth auth, UserAuth.RequestCallback callback) {
        this.auth = auth;
        this.callback = callback;
    }
    
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            int ret = response.getInt("ret");
            if (ret == 0) {
                JSONObject result = response.getJSONObject("result");
                Userinfo info = null;

                UserDao dao = new UserDao(auth.context);
                info = dao.parseUserInfo(result);
                dao.saveUser(info);

                MemoryCacheUtil.removeFromCache(info.getFace(), ImageLoader.getInstance().getMemoryCache());

                // Storing user.type lets a later verifyLogin answer from preferences without
                // fetching the profile again.
                PrefsHelper.putInt("user.uid", info.getUid());
                PrefsHelper.putInt("user.type", info.getLoginType());
                
                // The push tag is set only while the tag-state flag is false; the tag is the uid
                // as decimal text, e.g. uid 1024 gives "1024".
                if(!PrefsHelper.getBoolean(PrefsHelper.tagStateKey, false)){
                	String alias = info.getUid()+"";
                	Global.get().setJpushTag(alias);
                }
                //fetch profile success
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
