/*
 * Carries one url and parameter set to the shared pool and, when run, calls the owner's reqServer
 * there, so the network check and the blocking GET run off the caller's thread.
 */
package com.zl.bulogame.data;

import com.loopj.android.http.RequestParams;

/**
 * 网络请求任务
 */
class RequestTask implements Runnable{
    final BaseJsonRequest owner;
    private final String url;
    private final RequestParams params;

    RequestTask(BaseJsonRequest owner, String url, RequestParams params) {
        this.owner = owner;
        this.url = url;
        this.params = params;
    }

    @Override
    public void run() {

        owner.reqServer(url, params);
    }
}
