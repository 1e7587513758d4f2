/*
 * Full-screen pager that shows the image URLs passed in the launching Intent's "images" extra,
 * starting at the "position" extra, with a "current/total" page label. The inner adapter reuses
 * page layouts. destroyItem detaches a page, passes it to ViewRecycler.releaseView and pools it.
 * instantiateItem takes the most recently pooled layout before it inflates a new one. Each page
 * loads its image through the shared ImageLoader with one set of display options, and shows a
 * percentage label while the load runs.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.jianhaoyly.R;

import java.util.ArrayList;
import java.util.List;

public class HDImagePreview extends Activity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {

	/**
	 * Pool of detached page layouts. destroyItem fills it and instantiateItem drains it from the
	 * end; its initial capacity is the URL count.
	 */
	private List recycledViews;
	private DisplayImageOptions displayOptions;
	private String[] imageUrls;
	private TextView pageText;
	private ViewPager pager;
	private int position;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hd_image_preview);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Both extras are read once here. The "images" array must be supplied, because its length
		// is used below and by the adapter.
		imageUrls = getIntent().getStringArrayExtra("images");
		position = getIntent().getIntExtra("position", 0);
		displayOptions = buildImageOptions();
		recycledViews = new ArrayList(imageUrls.length);
		pageText = (TextView) findViewById(R.id.txt_page);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ViewPagerAdapter());
		// The listener is attached only after setCurrentItem, so the label for the starting page
		// is written directly below rather than by onPageSelected.
		pager.setCurrentItem(position);
		pager.setOnPageChangeListener(this);
		// The label is one-based: position 2 of 10 URLs shows "3/10".
		pageText.setText(new StringBuilder().append(position + 1).append("/")
				.append(imageUrls.length).toString());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewRecycler.releaseView(pager);
	}

	protected void finalize() throws Throwable {
		super.finalize();
		CrashHandler.logDebug("HDImagePreview", "图片预览对象回收了");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * resetViewBeforeLoading keeps a recycled layout from showing the previous page's bitmap while
	 * the new one loads. The transparent background serves both as placeholder and for an empty
	 * URI.
	 */
	private DisplayImageOptions buildImageOptions() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheOnDisc()
				.cacheInMemory()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showStubImage(R.drawable.transparent_background)
				// 设置加载图片为为空的时候显示的图片
				.showImageForEmptyUri(R.drawable.transparent_background)
				.build();
	}

	public void onPageScrollStateChanged(int position) {
	}

	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Same one-based label as in onCreate, refreshed on every page change.
	 */
	public void onPageSelected(int position) {
		pageText.setText(new StringBuilder().append(position + 1).append("/")
				.append(imageUrls.length).toString());
	}

	class ViewPagerAdapter extends PagerAdapter {

		public int getCount() {
			return imageUrls.length;
		}

		/**
		 * The last pooled layout is removed, so the pool shrinks by one. A new layout is inflated
		 * with a null parent because it is added to the container below.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			View imageLayout = null;
			if (recycledViews.size() > 0) {
				imageLayout = (View) recycledViews.remove(recycledViews.size() - 1);
			} else {
				imageLayout = LayoutInflater.from(
						HDImagePreview.this).inflate(R.layout.photo_preview_item, null);
			}
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.iv_photo);
			TextView rateText = (TextView) imageLayout.findViewById(R.id.txt_rate);
			// Relative entries are rewritten in place in imageUrls, so the ViewRecycler.toFullUrl
			// conversion runs only the first time an index is shown.
			if (!ViewRecycler.isFullUrl(imageUrls[position])) {
				imageUrls[position] = ViewRecycler.toFullUrl(imageUrls[position]);
			}
			ImageLoader.getInstance().displayImage(imageUrls[position],
					imageView, displayOptions, new MyImageLoadingListener(
							rateText) {

						// lastPercent keeps the label from repeating or moving backwards. The text
						// changes only when the new integer percent is larger, and current ==
						// total always forces 100%.
						private int lastPercent = 0;
						private int percent = 0;

						// The percentage label is visible from the start of a load until
						// onLoadingComplete hides it.
						public void onLoadingStarted(String imageUri, View view) {
							getTextView().setVisibility(View.VISIBLE);
						}

						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							getTextView().setVisibility(View.GONE);
						}

						public void onLoadingProgress(int total, int current) {
							// Integer division truncates: 512 of 2048 gives 25, 2047 of 2048 gives
							// 99, and only the equal case reaches 100.
							percent = current * 100 / total;
							if (total == current) {
								lastPercent = 100;
								getTextView().setText(new StringBuilder().append(
										lastPercent).append("%").toString());
							} else if (percent > lastPercent) {
								lastPercent = percent;
								getTextView().setText(new StringBuilder().append(
										lastPercent).append("%").toString());
							}
						}

					});
			container.addView(imageLayout);
			return imageLayout;
		}

		/**
		 * Pages are keyed by their own view, because instantiateItem returns the layout it added.
		 */
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * A detached layout goes back into the pool after ViewRecycler.releaseView, and the next
		 * instantiateItem reuses it.
		 */
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			View imageLayout = (View) object;
			container.removeView(imageLayout);
			ViewRecycler.releaseView(imageLayout);
			recycledViews.add(imageLayout);
		}

	}

}
