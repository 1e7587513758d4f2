package com.zl.bulogame.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Bitmap helpers: scaling, decoding thumbnails, and letting go of the images a view tree shows
 * when its screen closes.
 */
public class BitmapUtil {

	public static Bitmap scale(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** Decodes the file at path with the given inSampleSize; null when it can't be read. */
	public static Bitmap decodeThumb(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Takes the image off an ImageView. The bitmap itself is not recycled, as the image loader's
	 * memory cache may still hand it to other views.
	 */
	public static void clearImage(ImageView imageView) {
		if (imageView != null) {
			imageView.setImageDrawable(null);
		}
	}

	/** Clears the images of every ImageView in the tree under view. */
	public static void releaseImages(View view) {
		if (view == null) {
			return;
		}
		if (view instanceof ImageView) {
			clearImage((ImageView) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				releaseImages(group.getChildAt(i));
			}
		}
	}

	public static void recycle(View view) {
		releaseImages(view);
	}

	public static void recycleBitmaps(View view) {
		releaseImages(view);
	}
}
