/*
 * Shows the HTML body of one game-info article in a WebView. onCreate reads the forum id (default
 * 28), the article id (default 0) and the title from the intent, then loadDataFromServer sends one
 * GET. The reused HttpHandler parses the reply into content in onSuccess and renders it in
 * onFinish, but only for the first load. release in onDestroy cuts the handler off from the
 * activity, so late callbacks do nothing.
 */
package com.zl.bulogame.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;


import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GameProfileDetail extends BaseActivity implements View.OnClickListener {
    /**
     * 0 means the first load has not finished; it becomes -1 when the request ends or fails
     * offline, and only 0 renders.
     */
    private int loadState = 0;
    /**
     * -1 before an answer, the server's ret after parsing, 1 after a request or parse failure.
     */
    private int resultCode = -1;
    private TitleBar titleBar;
    private WebView webView;
    private AsyncHttpClient httpClient;
    private HttpHandler httpHandler;
    private int discuzId;
    private int invitationId;
    private String itemName;
    /**
     * Article HTML, set only when the server answers ret 0.
     */
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_profile_detail);
        discuzId = getIntent().getIntExtra("discuzId", 28);
        invitationId = getIntent().getIntExtra("invitationId", 0);
        itemName = getIntent().getStringExtra("name");
        httpClient = new AsyncHttpClient();
        httpHandler = new HttpHandler(this);
        titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
        titleBar.getLeftButton().setOnClickListener(this);
        titleBar.getRightButton().setVisibility(View.INVISIBLE);
        titleBar.getTitle().setText(itemName);
        webView = (WebView) findViewById(R.id.webview);
        loadDataFromServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        httpHandler.release();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
        }
    }

    private void loadDataFromServer() {
        if (!Tools.isNetworkAvailable(GameProfileDetail.this)) {
            // Offline only shows a toast; no request is sent and the page stays blank.
            ToastUtil.showToast(this, "无法连接到服务器,请检查网络配置", Toast.LENGTH_SHORT);
            loadState = -1;
        } else {
            String url = "http://d.playhub.example:5172/invitaion/get_long_tie_detail?discuz_id=" + discuzId + "&tie_id=" + invitationId;
            httpClient.setCookieStore(Global.get().getCookie());
            httpClient.get(url, httpHandler);
            CrashHandler.logDebug("GameProfileDetail", "url= " + url);
        }
    }

    private void parseServerResponse(JSONObject response) throws JSONException {
        // A missing "msg", "ret", "result" or "content" throws, which onSuccess routes to
        // onFailure.
        String msg = response.getString("msg");
        resultCode = response.getInt("ret");
        CrashHandler.logDebug("GameProfileDetail", "游戏资料详情服务器reqStatus = " + resultCode);
        CrashHandler.logDebug("GameProfileDetail", "游戏资料详情服务器msg = " + msg);
        switch (resultCode) {
            case 0:
                JSONObject result = response.getJSONObject("result");
                content = result.getString("content");
                break;
        }

    }

    private void firstGet() {
        switch (resultCode) {
            case 0:
                // A null base URL loads the HTML as UTF-8 text/html with no page address for
                // relative links to resolve against; any ret other than 0 leaves the page blank.
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                break;
        }
    }

    private static class HttpHandler extends
            InlineJsonHandler {
        private GameProfileDetail detail;

        public HttpHandler(GameProfileDetail detail) {
            this.detail = detail;
        }

        public void release() {
            // Drops the activity reference, so any callback after onDestroy skips all work.
            detail = null;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
            if (detail != null) {
                try {
                    // Parse errors go to onFailure, so resultCode becomes 1 and onFinish renders
                    // nothing.
                    detail.parseServerResponse(response);
                } catch (Exception e) {
                    CrashHandler.printError(e);
                    onFailure(e, "");
                }
            }
        }

        @Override
        public void onFailure(Throwable throwable, String responseString) {
            CrashHandler.printError(throwable);
            if (detail != null) {
                detail.resultCode = 1;
            }
        }

        @Override
        public void onFinish() {
            if (detail != null) {
                // Renders only on the first load, then resets both fields to -1.
                switch (detail.loadState) {
                    case 0:
                        detail.firstGet();
                        break;
                }
                detail.loadState = -1;
                detail.resultCode = -1;

            }

        }
    }
}
