/*
 * Shows a page in a WebView: the URL comes from the launching intent's "urlStr" extra and is
 * loaded with JavaScript and zoom enabled, and navigation is handed to WebViewActivityClient.
 */
package com.weibo.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zl.bulogame.jianhaoyly.R;

public class WebViewActivity extends Activity
{
  /**
   * Exposed to page scripts as "Methods"; it declares no methods of its own.
   */
  public class JsMethods
  {

    public JsMethods()
    {
      super();
    }
  }


  public WebViewActivity()
  {
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setContentView(R.layout.webview);
    WebView webview = (WebView)findViewById(R.id.web);

    Intent oauthIntent = getIntent();
    if(!oauthIntent.equals(null))
    {
      Bundle oauthBundle = oauthIntent.getExtras();
      if(oauthBundle != null && oauthBundle.containsKey("urlStr"))
      {
        String urlStr = oauthBundle.getString("urlStr");
        WebSettings webSetting = webview.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setSupportZoom(true);
        webview.requestFocus();
        webview.loadUrl(urlStr);
      }
    }

    // Registered even when no URL was given.
    webview.addJavascriptInterface(new JsMethods(), "Methods");
    webview.setWebViewClient(new WebViewActivityClient(this));
  }
}
