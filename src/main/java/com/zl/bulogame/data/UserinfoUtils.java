/*
 * Reads a user's basic profile from a server JSON reply and stores a user, with their photos and
 * topics, in the local FinalDb database. parseUserinfo fills a Userinfo from the "result" object.
 * saveUserinfo first trims the rows kept for other users, then replaces any earlier rows for the
 * same uid. It then saves the user, reads back the stored id and batch-saves the photo and topic
 * lists.
 */
package com.zl.bulogame.data;

import android.content.Context;

import com.zl.bulogame.po.CommentBean;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.CrashHandler;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class UserinfoUtils {
    /**
     * 解析用户数据
     */
    public static Userinfo parseUserinfo(JSONObject jsonObject) {
        Userinfo userinfo = new Userinfo();
        try {
            // A missing key or a wrong type throws JSONException, which is logged; the fields set
            // before the failure keep their values, and the partly filled object is still
            // returned, never null.
            JSONObject resultJson = jsonObject.getJSONObject("result");
            int uid = resultJson.getInt("uid");
            int gender = resultJson.getInt("gender");
            String nickname = resultJson.getString("nickname");
            String face = resultJson.getString("face");
            int loginType = resultJson.getInt("loginType");
            userinfo.setUid(uid);
            userinfo.setGender(gender);
            userinfo.setNickname(nickname);
            userinfo.setFace(face);
            userinfo.setLoginType(loginType);
            // the login answer holds only these: the own profile loads the rest once (UserDao's full parse clears it)
            userinfo.setReload(true);

        } catch (JSONException e) {
            CrashHandler.printError(e);
        }
        return userinfo;
    }

    /**
     * 保存相关用户数据
     */
    public static synchronized void saveUserinfo(Context context, Userinfo userinfo) {
        // A null user is ignored. The method is synchronized on the class, so two saves can't
        // interleave their deletes and inserts.
        if (userinfo != null) {
            try {
                // 先删除多余的
                final FinalDb db = FinalDb.create(context);
                int uid = Global.get().getUid();
                // Counts cached users other than the current one (the uid from Global). Once there
                // are more than 50, one such user and their photos are removed per call: 51 rows
                // drop to 50. The current user is never removed in this step.
                int c = db.getCount(Userinfo.class, "uid!=" + uid);
                if (c > 50) {
                    Userinfo userinfoTemp = (Userinfo) db.getUnique(Userinfo.class,
                            "uid!=" + uid + " limit 1");
                    if (userinfoTemp != null) {
                        db.deleteById(Userinfo.class, userinfoTemp.getId());
                        db.deleteByWhere(Photo.class, "uid=" + userinfoTemp.getUid());
                    }
                }
                // 再删除当前的
                db.deleteByWhere(Userinfo.class, "uid=" + userinfo.getUid());
                db.deleteByWhere(Photo.class, "uid=" + userinfo.getUid());
                db.deleteByWhere(CommentBean.class, "uid=" + userinfo.getUid());

                // 保存用户数据
                db.save(userinfo);
                // The row just saved is read back by uid so that the object carries its database
                // id.
                Userinfo infoTemp = (Userinfo) db.getUnique(Userinfo.class,
                        "uid=" + userinfo.getUid());
                userinfo.setId(infoTemp.getId());

                // 保存相片列表
                if (userinfo.getPhotos() != null
                        && userinfo.getPhotos().size() > 0) {
                    db.batchSave(userinfo.getPhotos());
                }
                // 保存圈子言论列表
                if (userinfo.getTopicList() != null
                        && userinfo.getTopicList().size() > 0) {
                    db.batchSave(userinfo.getTopicList());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
