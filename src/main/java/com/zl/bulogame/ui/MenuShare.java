/*
 * A panel that sits over other content and offers share targets. After XML inflation it looks up
 * its child views and exposes four of them through getters, so the host can attach its own click
 * handling. Its own onClick acts only on the hide button, which hides the whole panel. shareUrl
 * wraps a URL as a webpage message with a fixed title and description, attaches a thumbnail made
 * from the bitmap, and sends it through the API client that init creates in every constructor.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.jianhaoyly.R;

public class MenuShare extends RelativeLayout implements OnClickListener {
	private View hideShareButton;
	private IWXAPI api;
	private View winXinSession;
	private View winXinTimeLine;
	private View collect;
	private View reportStop;

	public MenuShare(Context context) {
		super(context);
		init(context);
	}

	public MenuShare(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MenuShare(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// All three constructors route here, so shareUrl always has a client, however the view is
		// built.
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
	}

	public View getWinXinSession() {
		return winXinSession;
	}

	public View getWinXinTimeLine() {
		return winXinTimeLine;
	}

	public View getCollect() {
		return collect;
	}

	public View getReportStop() {
		return reportStop;
	}

	/**
	 * Child views exist only after inflation, so the getters return null until this has run.
	 * Registering the panel itself as a click listener makes it consume taps on its background;
	 * those reach the default branch and do nothing.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		setOnClickListener(this);
		hideShareButton = (Button) findViewById(R.id.btn_hide_share);
		hideShareButton.setOnClickListener(this);
		winXinSession = findViewById(R.id.layout_weixin);
		winXinTimeLine = findViewById(R.id.layout_weixin_timeline);
		collect = findViewById(R.id.layout_collect);
		reportStop = findViewById(R.id.layout_report);
	}

	@Override
	public void onClick(View view) {
		// Only the hide button acts here. Taps on the panel and its other targets are left to any
		// listeners the host sets through the getters.
		switch (view.getId()) {
		case R.id.btn_hide_share:
			setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	/**
	 * 分享网页到微信，sendFlag 为发送场景
	 */
	public void shareUrl(String uid, String targetTitle, String webpageUrl,
			Bitmap bitmap, int sendFlag) {
		WXWebpageObject wxWebpageObject = new WXWebpageObject();
		wxWebpageObject.webpageUrl = webpageUrl;
		WXMediaMessage msg = new WXMediaMessage(wxWebpageObject);
		msg.title = "游乐园";
		msg.description = "游乐园联手地铁跑酷重磅推出全国比赛模式";
		// The thumbnail is the only part of the message taken from the caller besides the URL;
		// title and description stay fixed whatever is passed in.
		msg.thumbData = ViewRecycler.toThumbData(bitmap, false);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("com.zl.bulogame");
		req.message = msg;
		// The caller chooses the send scene through sendFlag, so the same message can target
		// different destinations.
		req.scene = sendFlag;
		api.sendReq(req);
	}

	/**
	 * The transaction tag is the type followed by the current milliseconds. For example, type
	 * "com.zl.bulogame" at 1234 ms gives "com.zl.bulogame1234", and a null type gives just "1234".
	 */
	private String buildTransaction(String type) {
		return type == null ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
