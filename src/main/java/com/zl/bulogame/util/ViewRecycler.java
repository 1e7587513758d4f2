package com.zl.bulogame.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.zl.bulogame.UrlRewriter;

import java.io.ByteArrayOutputStream;

/**
 * Lets go of the images of closing screens and recycled rows, and prepares bitmaps and picture
 * addresses for showing: rounded corners, copies, share thumbnails and full-size URLs.
 */
public class ViewRecycler {

	public static void recycle(View view) {
		BitmapUtil.releaseImages(view);
	}

	public static void recycleListView(View view) {
		BitmapUtil.releaseImages(view);
	}

	public static void recycleView(View view) {
		BitmapUtil.releaseImages(view);
	}

	public static void release(View view) {
		BitmapUtil.releaseImages(view);
	}

	public static void releaseView(View view) {
		BitmapUtil.releaseImages(view);
	}

	/** A copy of bitmap that stays usable after the original is recycled. */
	public static Bitmap convertBitmap(Bitmap bitmap) {
		return bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	public static Bitmap decodeBitmap(String path, int sampleSize) {
		return BitmapUtil.decodeThumb(path, sampleSize);
	}

	/**
	 * True when url already names the full-size picture, i.e. UrlRewriter finds no small-size
	 * part ("/s/") to rewrite in it.
	 */
	public static boolean isFullUrl(String url) {
		return url == null || url.equals(UrlRewriter.rewriteUrl(url));
	}

	/** The address of the full-size picture for a small-size one. */
	public static String toFullUrl(String url) {
		return UrlRewriter.rewriteUrl(url);
	}

	/** A new bitmap with the corners of bitmap rounded by radius pixels. */
	public static Bitmap roundCorners(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static Bitmap toRoundCorner(Bitmap bitmap, float radius) {
		return roundCorners(bitmap, radius);
	}

	/** The bitmap as PNG bytes, for a share thumbnail; recycles it afterwards when asked. */
	public static byte[] toThumbData(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (recycle) {
			bitmap.recycle();
		}
		return out.toByteArray();
	}
}
