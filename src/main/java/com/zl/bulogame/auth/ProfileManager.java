/*
 * Manages the user's profile and the installed-game scan against the server. updateProfile posts
 * edits asynchronously, and fetchProfile loads details synchronously; each leaves its result to a
 * handler that broadcasts it. startScan fetches the server's game list and its version, and
 * ScanAppvcHandler hands these to ScanJoiner. ScanJoiner finds which listed games are installed
 * and reports their ids in a request whose reply is not read. One list object is shared: startScan
 * creates it, the handler fills it, and ScanJoiner reads or refills it.
 */
package com.zl.bulogame.auth;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.InstalledGameFinder;
import com.zl.bulogame.util.InstalledGameFinder.GameEntry;
import com.zl.bulogame.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息管理.
 */
public class ProfileManager {

    Context context;

    private SyncHttpClient syncClient;

    public ProfileManager(Context context) {
        this.context = context;
        syncClient = new ProfileSyncClient(this);
    }

    /**
     * 更新个人信息,包括昵称，性别，头像.
     */
    public void updateProfile(String nickName, int gender, String iconPath) {
        // Without a network the call does nothing and no broadcast is sent.
        if (Tools.isNetworkAvailable(context)) {
            RequestParams params = new RequestParams();
            params.put("nickname", nickName);
            params.put("gender", String.valueOf(gender));
            // iconPath must not be null, because the File constructor rejects it. The avatar is
            // attached, with face set to "1", only if the file exists; if attaching fails, the
            // edit is still sent without it.
            File iconFile = new File(iconPath);
            if (iconFile != null && iconFile.exists()) {
                try {
                    params.put("image", iconFile);
                    params.put("face", "1");
                } catch (FileNotFoundException e) {
                    CrashHandler.printError(e);
                }
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.setCookieStore(Global.get().getCookie());
            client.post("http://u.app-server.example:5172/user/profile/edit_v2", params, new EditProfileHandler(this, nickName, gender));
        }
    }

    /**
     * 刷新用户信息.
     */
    public void fetchProfile() {
        RequestParams params = new RequestParams();
        params.put("discuz_id", String.valueOf(PrefsHelper.getInt("key_discuz_id", 28)));
        params.put("bundleID", "jianhaoyly");
        params.put("jutt", "1");
        CookieStore cookieStore = Global.get().getCookie();
        syncClient.setCookieStore(cookieStore);
        // The sync client runs the request on the calling thread, so this call returns only after
        // the handler has broadcast its result.
        syncClient.get("http://u.app-server.example:5172/user/profile/detail_v2", params, new ProfileDetailHandler(this));
    }

    /**
     * 扫描安装列表.
     */
    public void startScan(Context context) {
        int appvc = PrefsHelper.getInt("key.scan.appvc", 1);
        List<GameEntry> gameEntries = new ArrayList<GameEntry>();
        ScanJoiner scanJoiner = new ScanJoiner(context, gameEntries);
        requestAppvcList(context, gameEntries, appvc, scanJoiner);
    }

    /**
     * 获取安装列表.
     */
    private void requestAppvcList(Context context, List<GameEntry> gameEntries, int appvc, ScanJoiner scanJoiner) {
        if (Tools.isNetworkAvailable(context)) {
            // Also synchronous, so startScan returns after the list reply is handled. With no
            // network nothing happens, and the scan time is not updated.
            SyncHttpClient asyncClient = new ScanSyncClient(this);
            asyncClient.setCookieStore(Global.get().getCookie());
            asyncClient.get("http://u.app-server.example:5172/preload/scanappvc?vc=" + appvc, new ScanAppvcHandler(this, gameEntries, scanJoiner, appvc));
        }
    }

    /**
     * 同步安装列表.
     */
    private void syncScanJoin(Context context, String joinData) {
        if (Tools.isNetworkAvailable(context)) {
            String url = "http://u.app-server.example:5172/user/discuz/scanjoin?discuz_id=" + joinData;
            AsyncHttpClient client = new AsyncHttpClient();
            client.setCookieStore(Global.get().getCookie());
            // A null handler means the reply to this request is never read.
            client.get(url, null);
        }
    }

    class ScanJoiner {

        Context context;
        List<GameEntry> scanResults;

        public ScanJoiner(Context context, List<GameEntry> list) {
            this.context = context;
            this.scanResults = list;
        }

        /**
         * 将扫描结果，登录到服务器.
         */
        void applyScanResult(int oldAppVC, int newVC) {
            List<GameEntry> canfindEntries = null;
            // Worked cases: stored 1 and server 1 use finder.loadInstalledGames instead of the
            // list. Stored 3 and server 3 reload the saved list. Stored 3 and server 5 match the
            // list just fetched. Stored 5 and server 3 send nothing but still record the scan
            // time.
            if (oldAppVC == newVC) {
              //如果版本相同.
                InstalledGameFinder finder = new InstalledGameFinder(context);
                if (oldAppVC == 1) {
                    canfindEntries = finder.loadInstalledGames();
                } else {// 从本地载入游戏列表.
                    // ScanAppvcHandler saves the fetched data before calling here, so this reads
                    // back the same entries it just added; clearing first keeps them from
                    // doubling. On a JSON error, the entries parsed so far are kept.
                    String data = PrefsHelper.getString("key.scan.data", "");
                    if (!TextUtils.isEmpty(data)) {
                        scanResults.clear();
                        JSONArray jarray;
                        try {
                            jarray = new JSONArray(data);
                            int count = jarray.length();
                            for (int index = 0; index < count; index++) {
                                JSONObject item = jarray.getJSONObject(index);
                                GameEntry gameEntry = new GameEntry();
                                gameEntry.name = item.getString("name");
                                gameEntry.discuzId = item.getInt("discuz_id");
                                scanResults.add(gameEntry);
                            }
                        } catch (JSONException e) {
                        }
                    }
                    canfindEntries = finder.matchInstalledGames(scanResults);
                }

            } else if (newVC > oldAppVC) {
                InstalledGameFinder finder = new InstalledGameFinder(context);
                canfindEntries = finder.matchInstalledGames(scanResults);
            }
            if (canfindEntries != null) {//同步安装列表.
                StringBuilder builder = new StringBuilder();
                for (GameEntry entry : canfindEntries) {
                    // Ids are joined with a trailing comma, so 12 and 40 give "12,40,". An empty
                    // match still sends a request with an empty id list.
                    builder.append(entry.discuzId).append(",");
                }
                syncScanJoin(context, builder.toString());
            }

           // 更新标记.
            PrefsHelper.putLong("key.game.scan.time", System.currentTimeMillis());
        }
    }
}
