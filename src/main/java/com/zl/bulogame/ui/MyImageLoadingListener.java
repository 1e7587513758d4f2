/*
 * Carries an ImageView or TextView for callers to read back. Each constructor sets at most one of
 * them, and since no callbacks are overridden, every loading event keeps
 * SimpleImageLoadingListener's default behaviour.
 */
package com.zl.bulogame.ui;

import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class MyImageLoadingListener extends SimpleImageLoadingListener {

	public ImageView displayView;
	public TextView textView;
	
    public MyImageLoadingListener(){
    	
    }
	
	public MyImageLoadingListener(ImageView mDisplayView) {
		displayView = mDisplayView;
	}
	
    public MyImageLoadingListener(TextView mTextView) {
    	textView = mTextView;
	}

	public ImageView getDisplayView() {
		return displayView;
	}

	public void setDisplayView(ImageView displayView) {
		this.displayView = displayView;
	}

	public TextView getTextView() {
		return textView;
	}

}
