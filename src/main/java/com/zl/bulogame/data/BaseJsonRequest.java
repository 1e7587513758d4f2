/*
 * Runs a JSON GET request off the calling thread and reports its stages through overridable hooks.
 * request hands a RequestTask to the shared thread pool, and the task calls reqServer. reqServer
 * checks the network, loads the global cookie store into the synchronous client and sends the GET
 * with a JsonResponseHandler. That handler posts numbered messages to RequestHandler, which calls
 * onStart, onFaild, onSuccess, onComplete, onFinish and onRefreshComplete. onComplete only fires
 * when a JsonAdapter has been set before the request.
 */
package com.zl.bulogame.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.Tools;

import java.lang.ref.SoftReference;
import java.util.List;

import org.json.JSONObject;

/**
 * 网络json请求
 */
public abstract class BaseJsonRequest {
    protected Handler handler;
    protected SyncHttpClient client;
    protected Context context;
    protected JsonAdapter adapter;

    public BaseJsonRequest(Context ctx) {
        this.context = ctx;
        // A Handler built without a Looper argument binds to the constructing thread's Looper, so
        // this object must be created on a thread that has one, and every hook runs on that
        // thread.
        handler = new RequestHandler(this);
        client = new RequestClient(this);
    }

    /**
     * 请求服务器
     *
     * @param url
     * @param params
     */
    public void request(String url, RequestParams params) {
        ThreadPools.getInstance().execute(new RequestTask(this, url, params));
    }

    protected void onStart() {
    }

    /**
     * @param msg
     * @param code 错误代码
     */
    protected void onFaild(String msg, int code) {
    }

    protected void onFinish() {
    }

    protected void onSuccess(int statusCode, JSONObject result) {
    }

    protected void onComplete(List t) {
    }

    protected void onRefreshComplete() {
    }

    /**
     * 发送请求
     */
    protected void reqServer(String url, RequestParams params) {
        boolean available = Tools.isNetworkAvailable(context);
        // With no network a failure with code -100 is posted, and the request is not sent.
        if (!available) {
            Message msg = handler.obtainMessage(1001);
            msg.obj = "无法连接到服务器,请检查网络配置";
            msg.arg1 = -100;
            msg.sendToTarget();
            return;
        }
        // The cookie store is read from Global on every call, so each request uses whatever store
        // Global holds at that moment.
        client.setCookieStore(Global.get().getCookie());
        client.get(url, params, new JsonResponseHandler(this));
    }

    private static class RequestHandler extends Handler {
        /**
         * The soft reference lets the request object be collected while messages are still
         * pending; handleMessage then drops those messages.
         */
        SoftReference ref;

        public RequestHandler(BaseJsonRequest c) {
            ref = new SoftReference(c);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseJsonRequest c = (BaseJsonRequest) ref.get();
            if (c == null) {
                return;
            }

            switch (msg.what) {
                case 1000:
                    c.onStart();
                    break;

                case 1001:
                    c.onFaild(msg.obj.toString(), msg.arg1);
                    break;

                case 1002:
                    c.onSuccess(msg.arg1, (JSONObject) msg.obj);
                    break;

                case 1003:
                    c.onComplete((List) msg.obj);
                    break;

                // 1005 is posted to arrive a second later, and because this case falls through,
                // onRefreshComplete runs once now and again when that message arrives.
                case 1004:
                    sendEmptyMessageDelayed(1005, 1000);

                    c.onFinish();
                    // 继续执行刷新完成回调

                case 1005:
                    c.onRefreshComplete();
                    break;
            }

        }

    }

    public void setJsonAdapter(JsonAdapter adapter){
        this.adapter=adapter;
    }

    /**
     * Turns a response object whose ret is 0 into the list that onComplete receives.
     */
    public interface JsonAdapter{
        List adapter(JSONObject json);

    }
}
