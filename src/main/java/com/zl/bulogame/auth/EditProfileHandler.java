/*
 * Applies the server's answer to a profile edit (nickname, gender, optional avatar) to local
 * storage and announces the outcome by broadcast. If Global holds a Userinfo, it updates both the
 * database columns and that object. If not, it saves a new record whose uid comes from
 * preferences. Success, ret 2 and every other outcome, including parse and network errors, map to
 * three different broadcast actions.
 */
package com.zl.bulogame.auth;

import android.content.Intent;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.data.UserDao;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see ProfileManager#updateProfile(String, int, String).
 */
class EditProfileHandler extends JsonHttpResponseHandler {

    final ProfileManager owner;
    private final String nickName;
    private final int gender;

    /**
     * nickName and gender are the values the request sent. The reply does not echo them, so they
     * are kept here and written locally once the server accepts.
     */
    EditProfileHandler(ProfileManager owner, String nickName, int gender) {
        this.owner = owner;
        this.nickName = nickName;
        this.gender = gender;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject jobj) {
        try {
            int ret = jobj.getInt("ret");
            if (ret == 0) {
                // Read before the branch on the cached profile, so a success reply without
                // "result" ends in the failure broadcast.
                JSONObject result = jobj.getJSONObject("result");
                UserDao userDao = new UserDao(owner.context);
                Userinfo info = Global.get().getUserinfo();
                if (info != null) {//数据库有个人信息的，更新数据表中的信息.
                    userDao.updateUserColumn(info.getId(), "nickname", nickName);
                    userDao.updateUserColumn(info.getId(), "gender", Integer.valueOf(gender));
                    info.setNickname(nickName);
                    info.setGender(gender);
                    if (result.has("face")) {
                        String icon = result.getString("face");
                        userDao.updateUserColumn(info.getId(), "face", icon);
                        info.setFace(icon);
                        // Drops the cached bitmap for this avatar address so that the next display
                        // loads the image again instead of showing the old one.
                        MemoryCacheUtil.removeFromCache(icon, ImageLoader.getInstance().getMemoryCache());
                    }
                } else {
                    Userinfo userinfo = new Userinfo();
                    // The uid is 0 when the preference was never stored.
                    userinfo.setUid(PrefsHelper.getInt("user.uid", 0));
                    userinfo.setGender(gender);
                    userinfo.setNickname(nickName);
                    if (result.has("face")) {
                        userinfo.setFace(result.getString("face"));
                    }
                    FinalDb fb = FinalDb.create(owner.context);
                    fb.save(userinfo);
                }
                owner.context.sendBroadcast(new Intent("com.zl.bulogame.action.IMPROVE_INFO_FINISH"));
            } else if (ret == 2) {
                owner.context.sendBroadcast(new Intent("application_exit"));
            } else {
                owner.context.sendBroadcast(new Intent("com.zl.bulogame.action.IMPROVE_INFO_FAILD"));
            }
        } catch (JSONException e) {
            owner.context.sendBroadcast(new Intent("com.zl.bulogame.action.IMPROVE_INFO_FAILD"));
        }
    }

    @Override
    public void onFailure(Throwable error, String content) {
        owner.context.sendBroadcast(new Intent("com.zl.bulogame.action.IMPROVE_INFO_FAILD"));
    }
}
