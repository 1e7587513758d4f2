/*
 * Signs the device's user in against the member service and keeps the local account state in step.
 * Each request method checks the network, builds form parameters, posts them and hands the answer
 * to a handler. That handler stores cookies, uid and login type in preferences, registers the push
 * alias and reports one code to a RequestCallback. verifyLogin reads that stored state back: a
 * known login type answers at once, a stored cookie or uid triggers a profile fetch, and otherwise
 * it reports -1. Anonymous registration may chain a face upload that then gives the final code.
 */
package com.zl.bulogame.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.data.UserinfoUtils;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.Md5Util;
import com.zl.bulogame.util.StorageUtils2;
import com.zl.bulogame.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.json.JSONObject;

public class UserAuth {
    /**
     * Package-visible so the handlers in this package can open the database and start services
     * with it.
     */
    Context context;
    /**
     * Shared by profile fetch, face upload and both registrations; login and QQ login each use a
     * fresh client instead.
     */
    private AsyncHttpClient client;
    // async-http 1.4.4 holds a response handler only weakly once its request is done, so an answer
    // (registration, login, face upload) would be lost if nothing else kept its handler until the main thread runs it
    private JsonHttpResponseHandler pending;
    /**
     * Raised by VerifyRequestCallback.onStart and lowered by its onComplete; while it is raised,
     * verifyLogin returns without calling its callback.
     */
    boolean loggingIn = false;

    /**
     * Callback interface for registration verify
     *
     */
    public interface VerifyCallback {
        /**
         * 
         * @param code
         *            1:anonymous, 2:qq login, 0:account register, -1: none
         */
        void verify(int code);
    }

    /**
     * onStart is forwarded only by the login and registration handlers; profile fetch and face
     * upload report only through onComplete.
     */
    public interface RequestCallback {
        void onStart();

        /**
         * on complete handler
         * 
         * @param code
         *            server error code, 0 = ok, 16 = no network,
         *            48 = request failed, -1 = unreadable response
         */
        void onComplete(int code);
    }

    /**
     * Listener of the verifyLogin form that only waits for a signed-in user.
     */
    public interface UserListener {
        void onLoginCompleted();
    }

    public UserAuth(Context ctx) {
        context = ctx;
        client = new AsyncHttpClient();
    }

    /**
     * Settles the login type without user input where it can. A stored type is passed to cb at
     * once, e.g. 2 gives verify(2) even offline. With no type but a stored cookie value, or a uid
     * read back from storage, it fetches the profile, and VerifyRequestCallback maps the outcome
     * to the new login type or -1. With neither it reports -1. The view, which may be null, is the
     * progress indicator that callback shows and hides.
     */
    public void verifyLogin(final View view, final VerifyCallback cb) {
        if (loggingIn) {
            return;
        }

        int type = PrefsHelper.getInt("user.type", -1);
        if (type == -1) {
            String uid = PrefsHelper.getString("key.cookie.value", "");
            if (TextUtils.isEmpty(uid)) {
                uid = StorageUtils2.readUidSafe(context);
            }
            // Writing the value back keeps preferences filled when it came from storage, so a
            // later verifyLogin finds it there.
            if (!TextUtils.isEmpty(uid)) {
                PrefsHelper.putString("key.cookie.value", uid);
                fetchProfile(new VerifyRequestCallback(this, view, cb));
            } else {
                cb.verify(-1);
            }
        } else {
            // login type already known
            cb.verify(type);
        }
    }

    /**
     * Calls listener.onLoginCompleted() once a user of any login type is signed in; with no user
     * (code -1) nothing is called.
     */
    public void verifyLogin(final View view, final UserListener listener) {
        verifyLogin(view, new VerifyCallback() {
            @Override
            public void verify(int code) {
                if (code != -1) {
                    listener.onLoginCompleted();
                }
            }
        });
    }

    /**
     * Loads the signed-in user's details with the app's stored cookies; ProfileHandler saves them
     * and sets user.type, so a later verifyLogin no longer needs the network. Without a network it
     * reports 16 and sends nothing.
     */
    void fetchProfile(RequestCallback cb) {
        if (! Tools.isNetworkAvailable(context)) {
            cb.onComplete(16);
            return;
        }

        RequestParams params = new RequestParams();
        // discuz_id falls back to 28 when no value is stored; every request here sends it under
        // the same rule.
        params.put("discuz_id", PrefsHelper.getInt("key_discuz_id", 28) + "");
        params.put("bundleID", "jianhaoyly");
        params.put("jutt", "1");
        // use the app's cookie store
        Global instance = Global.get();
        CookieStore cookies = instance.getCookie();
        client.setCookieStore(cookies);
        client.get("http://u.service.example:5172/user/profile/detail_v2", params, pending = new ProfileHandler(this, cb));
    }

    /**
     * Called only from RegisterHandler after a successful registration and with that handler's
     * callback, so its code becomes the registration's final result.
     */
    private void uploadFace(int uid, File file, RequestCallback cb) {

        if (!Tools.isNetworkAvailable(context)) {
            cb.onComplete(16);
            return;
        }

        RequestParams params = new RequestParams();
        try {
            params.put("image", file);
            params.put("face", "1");
        } catch (FileNotFoundException e) {
            CrashHandler.printError(e);
        }
        
        // use the app's cookie store
        Global instance = Global.get();
        CookieStore cookies = instance.getCookie();
        client.setCookieStore(cookies);
        
        // Assigning pending replaces any earlier handler reference, so only the latest request's
        // handler is held here.
        client.post("http://p.service.example:5172/uploads/face", params, pending = new FaceUploadHandler(this, uid, cb));
    }

    /**
     * Registers a guest account from the given Userinfo's uid, nickname and gender plus device
     * identity and stored location. RegisterHandler then stores the new user and uploads info's
     * face file if it names one.
     */
    public void registerAnonymousUser(Userinfo info, RequestCallback cb) {

        if (!Tools.isNetworkAvailable(context)) {
            cb.onComplete(16);
            return;
        }

        RequestParams params = new RequestParams();
        String mac = Tools.getMacAddress(context);
        String serial = Tools.getDeviceId2(context);
        // alias: md5 of imei + mac
        String alias = Md5Util.md5(serial+mac);
        // Device time is sent in whole seconds: 1,234,567 ms becomes 1234.
        long devicetime = System.currentTimeMillis() / 1000;
        String appver = Tools.getVersionName(context);

        params.put("mac", mac);
        params.put("imei", serial);
        params.put("os", "1");
        params.put("alias", alias);
        params.put("discuz_id", PrefsHelper.getInt("key_discuz_id", 28) + "");
        params.put("devicetime", devicetime + "");
        params.put("appver", appver);
        params.put("bundleID", "jianhaoyly");
        params.put("jutt", "1");

        params.put("uid", info.getUid() + "");
        params.put("nickname", info.getNickname());
        params.put("gender", info.getGender() + "");
        
        // Location is sent as the stored text, which is empty when no latitude or longitude was
        // saved.
        params.put("lat", PrefsHelper.getString("latitude", ""));
		params.put("lng", PrefsHelper.getString("longitude", ""));

        client.post("http://u.service.example:5172/user/member/anonymousreg_v3", params, pending = new RegisterHandler(cb, alias, info.getFace()));
    }

    /**
     * Signs in with a user name and password. The password is sent only as its MD5 hash, and the
     * name goes to LoginHandler so an account login (type 0) can store it as the username.
     */
    public void login(String name, String pwd, RequestCallback cb) {

        if (!Tools.isNetworkAvailable(context)) {
            cb.onComplete(16);
            return;
        }

        RequestParams params = new RequestParams();

        String mac = Tools.getMacAddress(context);
        String serial = Tools.getDeviceId2(context);
        // alias: md5 of imei + mac
        String alias = Md5Util.md5(serial+mac);
        long devicetime = System.currentTimeMillis() / 1000;
        String appver = Tools.getVersionName(context);
        String discuz = PrefsHelper.getInt("key_discuz_id", 28) + "";

        params.put("mac", mac);
        params.put("imei", serial);
        params.put("devicetime", devicetime + "");
        params.put("username", name);
        params.put("password", Md5Util.md5(pwd));
        params.put("alias", alias);
        params.put("appver", appver);
        params.put("discuz_id", discuz);
        params.put("bundleID", "jianhaoyly");
        params.put("jutt", "1");

        // A new client with no cookie store set is used, so this request does not send the app's
        // stored cookies.
        AsyncHttpClient loginClient = new AsyncHttpClient();
        // LoginHandler reads the extra array by index: [0] is the name and [1] is the push alias.
        loginClient.post("http://u.service.example:5172/user/member/login", params, pending = new LoginHandler(cb, new String[] { name, alias }));
    }

    /**
     * Signs in with a QQ token and openid along with the profile fields the QQ side supplied. The
     * nickname is handed on so LoginHandler can store it as the QQ name for type 2.
     */
    public void qqLogin(String accessToken, String openId, String nick, String gender, String icon, RequestCallback cb) {

        if (!Tools.isNetworkAvailable(context)) {
            cb.onComplete(16);
            return;
        }

        RequestParams params = new RequestParams();

        String mac = Tools.getMacAddress(context);
        String serial = Tools.getDeviceId2(context);
        // alias: md5 of imei + mac
        String alias = Md5Util.md5(serial + mac);
        long devicetime = System.currentTimeMillis() / 1000;
        String appver = Tools.getVersionName(context);
        String discuz = PrefsHelper.getInt("key_discuz_id", 28) + "";

        params.put("t", "qq");
        params.put("openid", openId);
        params.put("nickname", nick);
        params.put("gender", gender);
        params.put("head", icon);
        params.put("access_token", accessToken);
        params.put("mac", mac);
        params.put("imei", serial);
        params.put("devicetime", devicetime + "");
        params.put("alias", alias);
        params.put("appver", appver);
        params.put("discuz_id", discuz);
        params.put("bundleID", "jianhaoyly");
        params.put("jutt", "1");
        // When a user is already loaded its uid is sent too; with no loaded user the parameter is
        // left out.
        if (Global.get().getUserinfo() != null) {
            params.put("uid", Global.get().getUserinfo().getUid() + "");
        }

        AsyncHttpClient loginClient = new AsyncHttpClient();
        String[] extra = { nick, alias };
        
        // use the app's cookie store
        Global instance = Global.get();
        CookieStore cookies = instance.getCookie();
        loginClient.setCookieStore(cookies);
        
        loginClient.post("http://u.service.example:5172/user/member/authlogin", params, pending = new LoginHandler(cb, extra));
    }

    /**
     * Creates a guest account from device data alone. It posts to the same registration endpoint
     * as registerAnonymousUser but sends no uid, nickname, gender or location.
     */
    public void quickRegister(RequestCallback cb) {

        if (!Tools.isNetworkAvailable(context)) {
            cb.onComplete(16);
            return;
        }

        RequestParams params = new RequestParams();
        String mac = Tools.getMacAddress(context);
        String serial = Tools.getDeviceId2(context);
        // alias: md5 of imei + mac
        String alias = Md5Util.md5(serial + mac);
        long devicetime = System.currentTimeMillis() / 1000;
        String appver = Tools.getVersionName(context);

        params.put("mac", mac);
        params.put("imei", serial);
        params.put("os", "1");
        params.put("alias", alias);
        params.put("discuz_id", PrefsHelper.getInt("key_discuz_id", 28) + "");
        params.put("devicetime", devicetime + "");
        params.put("appver", appver);
        params.put("bundleID", "jianhaoyly");
        params.put("jutt", "1");
        client.post("http://u.service.example:5172/user/member/anonymousreg_v3", params, pending = new QuickRegisterHandler(cb, alias));
    }
    
    /* QuickRegisterHandler begin */
    
    class QuickRegisterHandler extends InlineJsonHandler {
        private RequestCallback cb;
        String alias;

        public QuickRegisterHandler(RequestCallback cb, String alias) {
            this.cb = cb;
            this.alias = alias;
        }

        @Override
        public void onStart() {
            cb.onStart();
        }

        /**
         * On ret 0 it reads uid and login type, registers the push alias with the uid, saves
         * response cookies and stores uid and type in preferences. It then writes the cookie value
         * to storage and reports 0. Any exception, including a missing field, is reported as -1.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                int ret = response.getInt("ret");
                if (ret == 0) {
                    JSONObject result = response.getJSONObject("result");
                    int uid = result.getInt("uid");
                    int type = result.getInt("loginType");
                    Global.get().registerJPushService(alias, uid + "");

                    Global.get().saveCookie(headers);
                    PrefsHelper.putInt("user.uid", uid);
                    PrefsHelper.putInt("user.type", type);
                    
                    Global.get().addSystemHelper();

                    // Read only after saveCookie(headers) has run, then copied to StorageUtils2;
                    // verifyLogin falls back to StorageUtils2.readUidSafe when this preference is
                    // empty.
                    String cookie = PrefsHelper.getString("key.cookie.value", "");
                    StorageUtils2.writeUid(context, cookie);
                    cb.onComplete(0);
                } else {
                    cb.onComplete(ret);
                }
            } catch (Exception e) {
                cb.onComplete(-1);
            }
        }

        /**
         * Any transport failure is reported as 48, kept apart from -1, which means a body this
         * handler could not read.
         */
        @Override
        public void onFailure(Throwable error, String content) {
            cb.onComplete(48);
        }

    }
    
    /* QuickRegisterHandler end */


    /* LoginHandler Begin */

    // inline: the QQ sign-in starts this handler on a worker thread with no Looper, where 1.4.4 cannot post its parse result
    class LoginHandler extends InlineJsonHandler {
        private RequestCallback cb;
        private String[] aliases;

        public LoginHandler(RequestCallback cb, String[] alias) {
            this.cb = cb;
            this.aliases = alias;
        }

        @Override
        public void onStart() {
            cb.onStart();
        }

        /**
         * On ret 0 or 7 it clears residual data and parses the user. It adds the sign-in name for
         * type 0, or the QQ name and binding for type 2, then saves the user and reloads Global's
         * copy. Next it sets the push alias, cookies, stored token, uid and type, and asks the
         * load service for the rest. Any exception gives -1.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                int ret = response.getInt("ret");
                // ret 7 is handled like a successful login
                if (ret == 0 || ret == 7) {
                    Global.get().cleanResidualData();
                    Userinfo info = UserinfoUtils.parseUserinfo(response);
                    if (info.getLoginType() == 0) {
                        info.setUsername(aliases[0]);
                    } else if (info.getLoginType() == 2) {
                        info.setQqName(aliases[0]);
                        info.setBindQQ(true);
                    }
                    // The uid variable holds the result's token, not the numeric uid; the token is
                    // what goes to resetCookie and to StorageUtils2.
                    String uid = "";
                    JSONObject result = response.getJSONObject("result");
                    uid = result.getString("token");
                    UserinfoUtils.saveUserinfo(context, info);

                    Global.get().getUserinfo(true);

                    Global.get().registerJPushService(aliases[1], info.getUid() + "");

                    Global.get().saveCookie(headers);
                    Global.get().resetCookie(uid);

                    Global.get().addSystemHelper();
                    
                    StorageUtils2.writeUid(context, uid);
                    PrefsHelper.putInt("user.uid", info.getUid());
                    PrefsHelper.putInt("user.type", info.getLoginType());
                    // the login answer holds only part of the profile: the internal service loads the rest
                    context.startService(new Intent("com.zl.bulogame.action.LOAD_USERINFO").setPackage(context.getPackageName()));
                    
                    cb.onComplete(0);
                } else {
                    cb.onComplete(ret);
                }
            } catch (Exception e) {
                cb.onComplete(-1);
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            cb.onComplete(48);
        }
    }

    /* LoginHandler End */

    /* RegisterHandler begin */

    class RegisterHandler extends InlineJsonHandler {
        private RequestCallback cb;
        String alias;
        String facePath;

        public RegisterHandler(RequestCallback cb, String a, String f) {
            this.cb = cb;
            alias = a;
            facePath = f;
        }

        @Override
        public void onStart() {
            cb.onStart();
        }

        /**
         * On ret 0 it builds a type-1 Userinfo from the result, replaces any row with that uid,
         * registers the push alias and saves cookies and preferences. It then reports 0, or, when
         * a face file was given, uploads that file with the same callback, so the final code comes
         * from FaceUploadHandler.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                int ret = response.getInt("ret");
                if (ret == 0) {
                    JSONObject result = response.getJSONObject("result");
                    int uid = result.getInt("uid");
                    int gender = result.getInt("gender");
                    String nickname = result.getString("nickname");
                    String face = result.getString("face");

                    Userinfo info = new Userinfo();
                    info.setUid(uid);
                    info.setGender(gender);
                    info.setNickname(nickname);
                    info.setFace(face);
                    info.setLoginType(1);
                    // in place of the guest's row a start may have stored, which lookups by uid would find first
                    FinalDb.create(context).deleteByWhere(Userinfo.class, "uid=?", uid);
                    FinalDb.create(context).save(info);

                    Global.get().registerJPushService(alias, uid + "");

                    Global.get().saveCookie(headers);
                    PrefsHelper.putInt("user.uid", uid);
                    PrefsHelper.putInt("user.type", 0);
                    
                    Global.get().addSystemHelper();

                    String cookie = PrefsHelper.getString("key.cookie.value", "");
                    StorageUtils2.writeUid(context, cookie);
                    if (TextUtils.isEmpty(facePath)) {
                        cb.onComplete(0);
                    } else {
                        // No onComplete here: the upload reports the final code, so a completed
                        // registration can still end with 16 or 48.
                        uploadFace(uid, new File(facePath), cb);
                    }
                } else {
                    cb.onComplete(ret);
                }
            } catch (Exception e) {
                cb.onComplete(-1);
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            cb.onComplete(48);
        }
    }

    /* RegisterHandler end */

}
