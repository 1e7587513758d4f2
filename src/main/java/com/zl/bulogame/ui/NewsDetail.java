/*
 * Shows a news article by loading the URL from the "url" extra into a WebView, with the title bar
 * text taken from the "title" extra. The left title-bar button closes the screen. The WebView is
 * destroyed in onDestroy.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zl.bulogame.util.AppLog;
import com.zl.bulogame.jianhaoyly.R;

/**
 * 新闻详细
 */
public class NewsDetail extends Activity implements View.OnClickListener{

    private TitleBar titleBar;
    private WebView webView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        url = getIntent().getStringExtra("url");

        AppLog.d("NewsDetail", "新闻url=" + url);
        titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
        titleBar.getLeftButton().setOnClickListener(this);
        titleBar.getRightButton().setVisibility(View.INVISIBLE);
        titleBar.getTitle().setText(getIntent().getStringExtra("title"));

        webView = (WebView) findViewById(R.id.webview);
        // SINGLE_COLUMN lays the page out as one column that fits the screen width.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadUrl(url);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView when the activity ends so its resources are released.
        webView.destroy();
        AppLog.d("NewsDetail", "NewsDetail回收");
    }
}
