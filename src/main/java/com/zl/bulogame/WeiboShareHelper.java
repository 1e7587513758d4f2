/*
 * Posts to Weibo through one shared helper, or starts authorization when the helper cannot post
 * yet. getInstance builds the handler from a stored access token only on first creation, then
 * rebinds activity and context on each call. publishMicroblog either starts SSO authorization and
 * returns false, or prefixes the text, fills a default image and posts through the handler,
 * returning true. A successful login, by SSO or through the Authorize screen started with request
 * code 100, rebuilds the handler from the new token and sets the shared bound flag.
 */
package com.zl.bulogame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.weibo.sdk.android.a.b.i;
import com.tencent.weibo.sdk.android.a.h;
import com.tencent.weibo.sdk.android.b.a_2;
import com.tencent.weibo.sdk.android.c.b;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.c;
import com.zl.bulogame.util.ToastUtil;

public class WeiboShareHelper {
    private static WeiboShareHelper instance;
    private Context context;
    private h weiboHandler;
    Activity activity;
    b publishCallback = new WeiboPublishCallback(this);

    private WeiboShareHelper() {

    }

    public static WeiboShareHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new WeiboShareHelper();
            // Read only here, on first creation; if no token was saved the handler stays null
            // until authorization succeeds.
            String accessToken = i.a(activity.getApplicationContext(), "ACCESS_TOKEN");
            if (!TextUtils.isEmpty(accessToken)) {
                a_2 tAccessToken = new a_2(accessToken);
                instance.weiboHandler = new h(tAccessToken);
            }
        }
        instance.activity = activity;
        instance.context = activity.getApplicationContext();
        return instance;
    }

    private boolean isTokenInvalid() {
        // True only when a handler exists and its a(context) returns false; a null handler gives
        // false.
        return weiboHandler != null && !weiboHandler.a(context);
    }

    public boolean publishMicroblog(String content, String imageUrl, b callback) {
        boolean posted = false;
        // A false check, including the null-handler case, routes to authorization; the else branch
        // therefore always has a non-null weiboHandler.
        if (!isTokenInvalid()) {
            // Long.valueOf throws NumberFormatException if the APP_KEY property is missing or not
            // numeric.
            long appKey = Long.valueOf(i.a().getProperty("APP_KEY"));
            String appSecret = i.a().getProperty("APP_KEY_SEC");
            authorizeSso(appKey, appSecret);
        } else {
            content = "游戏迷联手地铁跑酷重磅推出全国比赛模式。" + content;
            if (TextUtils.isEmpty(imageUrl)){
                imageUrl = "http://www.app-site.example/400.png";
            }
            weiboHandler.a(context, content, "json",
                    0.0, 0.0, imageUrl, 0, 0,
                    callback != null ? callback : publishCallback, null, 4);
            posted = true;
        }
        return posted;
    }

    private void authorizeSso(long appKey, String appSecret) {
        com.tencent.weibo.sdk.android.component.sso.a_2.a(context, appKey, appSecret, new WeiboAuthListener());
        com.tencent.weibo.sdk.android.component.sso.a_2.a(activity, "");
    }

    /**
     * Only request code 100 with RESULT_OK counts; the activity has to pass its onActivityResult
     * arguments here, since that is where the Authorize screen reports back.
     */
    public void handleAuthResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            PrefsHelper.putBoolean("key.tencent.bound.state", true);
            String accessToken = i.a(context, "ACCESS_TOKEN");
            a_2 tAccessToken = new a_2(accessToken);
            weiboHandler = new h(tAccessToken);
        }
    }

    class WeiboAuthListener implements com.tencent.weibo.sdk.android.component.sso.b {
        @Override
        public void onWeiBoNotInstalled() {
            Intent intent = new Intent(activity, Authorize.class);
            activity.startActivityForResult(intent, 100);
        }

        @Override
        public void onWeiboVersionMisMatch() {
            Intent intent = new Intent(activity, Authorize.class);
            // Started with request code 100 so the result reaches handleAuthResult.
            activity.startActivityForResult(intent, 100);
        }

        @Override
        public void onAuthFail(int result, String err) {
            ToastUtil.show(activity, "授权失败: " + err);
        }

        @Override
        public void onAuthPassed(String name, c token) {
            // 存储授权信息
            i.a(activity, "ACCESS_TOKEN", token.a);
            i.a(activity, "EXPIRES_IN", String.valueOf(token.b));
            i.a(activity, "OPEN_ID", token.d);
            i.a(activity, "REFRESH_TOKEN", "");
            i.a(activity, "CLIENT_ID", i.a().getProperty("APP_KEY"));
            // Stored in whole seconds since the epoch, e.g. 1700000123456 ms becomes 1700000123.
            i.a(activity, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000l));
            PrefsHelper.putBoolean("key.tencent.bound.state", true);
            a_2 tAccessToken = new a_2(token.a);
            weiboHandler = new h(tAccessToken);
        }
    }
}
