/*
 * Shares a link to QQ from the current activity: getInstance keeps one helper but rebinds it to
 * the given activity and replaces its SDK object on every call, shareToQq packs the non-empty
 * fields into a Bundle and hands it to that object, and the inner listener turns the reported
 * result into a toast.
 */
package com.zl.bulogame;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.c;
import com.tencent.tauth.d;
import com.tencent.tauth.f;
import com.zl.bulogame.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QqShareHelper {
    private static QqShareHelper instance;
    private d tencent;
    private Activity activity;

    private QqShareHelper() {

    }

    public static QqShareHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new QqShareHelper();
        }

        // Replaced even when the instance exists, so the helper always points at the latest
        // activity; toasts from a pending share go to it too.
        instance.tencent = d.a("QQ_APP_ID", activity.getApplicationContext());
        instance.activity = activity;
        return instance;
    }

    public d getTencent() {
        return tencent;
    }

    public void shareToQq(String title, String url, String imageUrl, String summary) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(title)){
            bundle.putString("title", title);
        }
        if (!TextUtils.isEmpty(imageUrl)){
            bundle.putString("imageUrl", imageUrl);
        }
        if (!TextUtils.isEmpty(summary)){
            bundle.putString("summary", summary);
        }
        // An empty or null url falls back to a fixed download link, so targetUrl is always set,
        // unlike title, imageUrl and summary.
        if (TextUtils.isEmpty(url)){
            bundle.putString("targetUrl", "http://www.app-site.example/app.apk");
        } else {
            bundle.putString("targetUrl", url);
        }
        bundle.putString("appName", "游戏迷");
        bundle.putString("site", "游戏迷QQ_APP_ID");
        tencent.a(activity, bundle, new QqShareListener());
    }

    public void shareToQqDefault(String url, String imageUrl) {
        String summary = "游戏迷联手地铁跑酷重磅推出全国比赛模式。";
        shareToQq("游戏迷", url, imageUrl, summary);
    }

    private class QqShareListener implements c {
        @Override
        public void onComplete(JSONObject jsonObject) {
            try {
                // ret 0 sets the shared bound flag in PrefsHelper and shows the success toast; any
                // other ret shows the msg field; a missing key is only logged.
                int ret = jsonObject.getInt("ret");
                String msg = jsonObject.getString("msg");
                if (ret == 0) {
                    PrefsHelper.putBoolean("key.tencent.bound.state", true);
                    ToastUtil.show(activity, "QQ分享成功");
                } else {
                    ToastUtil.show(activity, msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(f error) {
            ToastUtil.show(activity, error.b);
        }

        @Override
        public void onCancel() {

        }
    }
}
