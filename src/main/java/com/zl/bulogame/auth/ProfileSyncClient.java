/*
 * Synchronous client used by fetchProfile; its onRequestFailed returns the failure content
 * unchanged.
 */
package com.zl.bulogame.auth;

import com.loopj.android.http.SyncHttpClient;

/**
 * @see ProfileManager#fetchProfile().
 */
class ProfileSyncClient extends SyncHttpClient {

    final ProfileManager owner;

    ProfileSyncClient(ProfileManager owner) {
        this.owner = owner;
    }

    public String onRequestFailed(Throwable error, String content) {
        return content;
    }
}
