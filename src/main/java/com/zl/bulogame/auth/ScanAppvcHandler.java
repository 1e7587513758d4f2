/*
 * Parses the scan-list reply text itself, then saves the new version and raw data to preferences.
 * It appends each entry to the shared list and hands the stored and new versions to ScanJoiner. A
 * nonzero ret or a failed request does nothing, and no join is sent.
 */
package com.zl.bulogame.auth;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.util.InstalledGameFinder.GameEntry;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see ProfileManager#requestAppvcList(Context, List, int, ScanJoiner).
 */
class ScanAppvcHandler extends JsonHttpResponseHandler {

    final ProfileManager owner;
    private final List<GameEntry> scanList;
    private final ProfileManager.ScanJoiner scanJoiner;
    private final int appvc;

    ScanAppvcHandler(ProfileManager owner, List<GameEntry> scanList, ProfileManager.ScanJoiner scanJoiner, int appvc) {
        this.owner = owner;
        this.scanList = scanList;
        this.scanJoiner = scanJoiner;
        this.appvc = appvc;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String result) {
        try {
            JSONObject object = new JSONObject(result);
            int ret = object.getInt("ret");
            if (ret == 0) {
                object = object.getJSONObject("result");
                int vc = object.getInt("vc");
                JSONArray jarray = object.getJSONArray("data");
                // Saved before the items are parsed. A bad item later leaves the new version and
                // data stored, the list partly filled and applyScanResult never called. If the
                // server's vc is unchanged, the next scan then sees equal versions.
                PrefsHelper.putInt("key.scan.appvc", vc);
                PrefsHelper.putString("key.scan.data", jarray.toString());
                int count = jarray.length();
                for (int index = 0; index < count; index++) {
                    JSONObject item = jarray.getJSONObject(index);
                    GameEntry gameEntry = new GameEntry();
                    gameEntry.name = item.getString("name");
                    gameEntry.discuzId = item.getInt("discuz_id");
                    scanList.add(gameEntry);
                }
                scanJoiner.applyScanResult(appvc, vc);
            }
        } catch (JSONException e) {
        }
    }
}
