/*
 * Synchronous client used for the scan-list request; its onRequestFailed returns the failure
 * content unchanged.
 */
package com.zl.bulogame.auth;

import com.loopj.android.http.SyncHttpClient;

/**
 * @see ProfileManager#requestAppvcList(Context, List, int, ScanJoiner).
 */
class ScanSyncClient extends SyncHttpClient {
    final ProfileManager owner;

    ScanSyncClient(ProfileManager owner) {
        this.owner = owner;
    }

    public String onRequestFailed(Throwable error, String content) {
        return content;
    }
}
