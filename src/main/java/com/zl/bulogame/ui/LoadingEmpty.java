/*
 * Placeholder view that switches its hint text and progress bar between loading, failed,
 * ready-to-load and empty states, and hides itself when loading finishes. Its child views are
 * looked up in onFinishInflate. The state methods therefore only work on an instance inflated from
 * a layout that contains tv_hint and pb_progress.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zl.bulogame.jianhaoyly.R;

public class LoadingEmpty extends RelativeLayout {
	
	private TextView hintView;
	private ImageView logoView;
	private ProgressBar progressBar;

	public LoadingEmpty(Context context) {
		super(context);
	}
	
	public LoadingEmpty(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LoadingEmpty(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		hintView = (TextView) findViewById(R.id.tv_hint);
		logoView = (ImageView) findViewById(R.id.iv_logo);
		progressBar = (ProgressBar) findViewById(R.id.pb_progress);
	}
	
	/**
	 * The failed state hides the progress bar and asks for a tap to reload.
	 */
	public void onFailed(){
		hintView.setText("点击重新加载");
		progressBar.setVisibility(View.GONE);
	}
	
	public void onStart(){
		hintView.setText("卖命加载中...");
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public void onFinish(){
		if(getVisibility() == View.VISIBLE){
			setVisibility(View.GONE);
		}
	}
	
	/**
	 * Makes the view visible again if onFinish hid it, then hides the progress bar and offers to
	 * load history.
	 */
	public void onPrep(){
		if(getVisibility() == View.GONE){
			setVisibility(View.VISIBLE);
		}
		hintView.setText("点击加载历史信息");
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Clearing the click listener means taps on the empty state no longer reach whatever handler
	 * the owner set.
	 */
	public void onDataEmpty() {
		hintView.setText("还没有任何内容哦");
		progressBar.setVisibility(View.GONE);
		setOnClickListener(null);
	}
	
}
