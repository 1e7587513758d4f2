/*
 * Turns the HTTP client's callbacks into messages on the owning request's handler, using the codes
 * RequestHandler dispatches: 1000 start, 1001 failure, 1002 raw success, 1003 adapted list and
 * 1004 finish.
 */
package com.zl.bulogame.data;

import android.os.Message;

import com.zl.bulogame.util.InlineJsonHandler;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json请求处理器
 */
class JsonResponseHandler extends InlineJsonHandler {

    final BaseJsonRequest owner;

    JsonResponseHandler(BaseJsonRequest owner) {
        this.owner = owner;
    }

    @Override
    public void onStart() {

        owner.handler.sendEmptyMessage(1000);
    }

    @Override
    public void onSuccess(int code, Header[] headers, JSONObject obj) {

        // The raw object is posted before ret is checked, so onSuccess runs even when the server
        // reports an error.
        Message msg = owner.handler.obtainMessage(1002);
        msg.obj = obj;
        msg.arg1 = code;
        msg.sendToTarget();
        try {
            int ret = obj.getInt("ret");
            String statusMsg = obj.getString("msg");
            if (ret == 0) {

                if(owner.adapter!=null){

                    // A list is posted for onComplete only when an adapter is set and ret is 0.
                    List t= (List) owner.adapter.adapter(obj);
                    Message m=owner.handler.obtainMessage(1003);
                    m.obj=t;
                    m.sendToTarget();

                }

            } else {// 请求不成功

                Message m = owner.handler.obtainMessage(1001);
                m.arg1 = ret;
                m.obj = statusMsg;
                m.sendToTarget();


            }
        } catch (JSONException e) {

            // A body without ret or msg is reported as failure code -200.
            Message m = owner.handler.obtainMessage(1001);
            m.arg1 = -200;
            m.obj = "数据解析失败";
            m.sendToTarget();

        }
    }

    @Override
    public void onFailure(Throwable error, String content) {

        // Every transport failure is reported as code 500, whatever the actual error was.
        Message msg = owner.handler.obtainMessage(1001);
        msg.obj = "服务器内部错误";
        msg.arg1 = 500;
        msg.sendToTarget();
    }

    @Override
    public void onFinish() {
        owner.handler.sendEmptyMessage(1004);
    }
}
