/*
 * A banner view that can be dismissed and whose children are bound once inflation ends. showAdvert
 * fills in an image, a text, or both, chosen by a display type, and then makes the banner visible.
 * The close icon and hide() both remove it from layout with GONE.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zl.bulogame.jianhaoyly.R;

public class Advert extends RelativeLayout implements View.OnClickListener {
	private TextView hintText;
	private ImageView pictureView;
	private ImageView closeButton;
	private DisplayImageOptions displayOptions;
	
	public Advert(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Advert(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Advert(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		hintText = (TextView) findViewById(R.id.tv_advert_hint);
		pictureView = (ImageView) findViewById(R.id.iv_advert_picture);
		closeButton = (ImageView) findViewById(R.id.iv_close);
		closeButton.setOnClickListener(this);
		displayOptions = buildPictureOptions();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			this.setVisibility(GONE);
			break;
		}
	}
	
	/**
	 * Resetting the view before loading stops a previous picture from showing under a new one. The
	 * transparent stub fills the gap until the image arrives, and results are cached in memory and
	 * on disk.
	 */
	private DisplayImageOptions buildPictureOptions() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.transparent_background)
				.build();
	}
	
	/**
	 * Type 1 treats content as an image URL, 2 as hint text, and 3 uses the same string for both.
	 * Any other type changes nothing but still makes the banner visible, showing whatever was
	 * there before.
	 */
	public void showAdvert(String content, int displayType) {
		switch (displayType) {
			case 1:
				ImageLoader.getInstance().displayImage(content, pictureView, displayOptions);
				break;
			case 2:
				hintText.setText(content);
				break;
			case 3:
				ImageLoader.getInstance().displayImage(content, pictureView, displayOptions);
				hintText.setText(content);
				break;
		}
		this.setVisibility(VISIBLE);
	}
	
	public void hide() {
		this.setVisibility(GONE);
	}
}
