/*
 * Processes the synchronous profile-detail reply. On success it parses and saves the user record,
 * evicts the cached avatar image and stores the uid in preferences. It also calls
 * Global.setJpushTag if the tag-state flag is still false. In every case the finish callback
 * broadcasts the outcome in an errorCode extra.
 */
package com.zl.bulogame.auth;

import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.data.UserDao;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.InlineJsonHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see ProfileManager#fetchProfile().
 */
class ProfileDetailHandler extends InlineJsonHandler {
    final ProfileManager owner;
    /**
     * Broadcast code: 0 on success, -1 for a nonzero ret or a malformed reply, 16 when the request
     * itself failed.
     */
    int resultCode = 0;

    ProfileDetailHandler(ProfileManager owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject jobj) {
        try {
            int ret = jobj.getInt("ret");
            if (ret == 0) {
                JSONObject result = jobj.getJSONObject("result");
                UserDao userDao = new UserDao(owner.context);
                Userinfo info = userDao.parseUserInfo(result);
                userDao.saveUser(info);
                MemoryCacheUtil.removeFromCache(info.getFace(), ImageLoader.getInstance().getMemoryCache());
                // 保存用户id.
                PrefsHelper.putInt("user.uid", info.getUid());
                if (!PrefsHelper.getBoolean(PrefsHelper.tagStateKey, false)) {//设置tag
                    Global.get().setJpushTag(String.valueOf(info.getUid()));
                }
                resultCode = 0;
            } else {
                resultCode = -1;
            }
        } catch (JSONException e) {
            resultCode = -1;
        }
    }

    @Override
    public void onFailure(Throwable e, String errorResponse) {
        resultCode = 16;
    }

    @Override
    public void onFinish() {
        // Sent from onFinish rather than from the success and failure callbacks, so one broadcast
        // covers both paths and carries whichever code they set.
        Intent intent = new Intent("com.zl.bulogame.action.LOAD_USERINFO_FINISH");
        intent.putExtra("errorCode", resultCode);
        owner.context.sendBroadcast(intent);
    }
}
