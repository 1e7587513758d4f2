/*
 * A synchronous HTTP client tied to its owning request; its onRequestFailed returns the response
 * body unchanged.
 */
package com.zl.bulogame.data;

import com.loopj.android.http.SyncHttpClient;

/**
 * 同步请求客户端
 */
class RequestClient extends SyncHttpClient {

    final BaseJsonRequest owner;

    RequestClient(BaseJsonRequest owner) {
        this.owner = owner;
    }

    public String onRequestFailed(Throwable error, String content) {
        return content;
    }
}
