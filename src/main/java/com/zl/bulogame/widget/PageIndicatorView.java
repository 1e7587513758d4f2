/*
 * ImageView that draws a page indicator as one bitmap: a row of pageCount dots, with the current
 * page drawn in the selected image. initView decodes the selected and unselected drawables once,
 * scales them to the size read from attributes and keeps only the scaled copies. drawPageIndicator
 * then builds a new bitmap from those copies on each call and sets it as the image.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zl.bulogame.util.AppLog;
import com.zl.bulogame.util.BitmapUtil;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.jianhaoyly.R;

public class PageIndicatorView extends ImageView {

	private int indicatorHeight;
	private int indicatorWidth;
	private int indicatorSpacing;

	private int offsetX = 0;
	private int offsetY = 0;

	private Bitmap selectedBitmap;
	private Bitmap unselectedBitmap;

	private Bitmap indicatorBitmap;

	private Context context;
	private int maxCount = 5;

	public PageIndicatorView(Context context) {
		super(context);
		initView(context, null);
	}

	public PageIndicatorView(Context context, AttributeSet attr) {
		super(context, attr);
		initView(context, attr);
	}

	public PageIndicatorView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initView(context, attr);
	}

	private void initView(Context context, AttributeSet attr) {
		this.context = context;

		TypedArray typedArray = null;
		Resources res = this.getResources();

		typedArray = context.obtainStyledAttributes(attr, R.styleable.PageIndicator);
		Bitmap bitmap1 = BitmapFactory.decodeResource(res, R.drawable.advert_indicator_selected);
		Bitmap bitmap2 = BitmapFactory.decodeResource(res, R.drawable.advert_indicator_unselected);

		try {
			// Sizes come from the PageIndicator attributes, falling back to 7dp by 7dp dots with
			// 3dp spacing, converted to pixels.
			indicatorHeight = (int) typedArray.getDimension(3, AppUtil.dipToPx(this.context, 7.0F));
			indicatorWidth = (int) typedArray.getDimension(2, AppUtil.dipToPx(this.context, 7.0F));
			indicatorSpacing = (int) typedArray.getDimension(4, AppUtil.dipToPx(this.context, 3.0F));

			// 按指定的大小放置Bitmap图片
			selectedBitmap = BitmapUtil.scale(bitmap1, indicatorWidth, indicatorHeight);
			unselectedBitmap = BitmapUtil.scale(bitmap2, indicatorWidth, indicatorHeight);

		} finally {
			// The finally block returns the TypedArray and recycles the decoded originals even if
			// scaling throws.
			typedArray.recycle();
			if (bitmap1 != null && !bitmap1.isRecycled()) {
				bitmap1.recycle();
				AppLog.debug("PageIndicatorView", "回收指示器bitmap");
			}

			if (bitmap2 != null && !bitmap2.isRecycled())
				bitmap2.recycle();
		}
	}

	public void drawPageIndicator(int currentPage, int pageCount) {
		// A pageCount of zero or less leaves the current image unchanged.
		if (pageCount > 0) {
			// The width leaves one spacing after each dot, the last one included; for example, 5
			// pages with 7px dots and 3px spacing give a 50px by 7px bitmap.
			indicatorBitmap = Bitmap.createBitmap(indicatorWidth * pageCount + indicatorSpacing * pageCount, indicatorHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(indicatorBitmap);

			int left = 0;
			for (int i = 0; i < pageCount; i++) {
				// A currentPage outside 0 to pageCount - 1 leaves every dot unselected.
				if (currentPage == i)
					canvas.drawBitmap(selectedBitmap, left, 0, null);
				else
					canvas.drawBitmap(unselectedBitmap, left, 0, null);

				left += indicatorWidth;
				left += indicatorSpacing;
			}

			this.setImageBitmap(indicatorBitmap);
		}
	}
}
