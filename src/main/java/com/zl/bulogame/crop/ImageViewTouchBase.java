package com.zl.bulogame.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows one bitmap through a matrix made of two parts: the base matrix fits the
 * bitmap into the view (at most 2x), and the supplementary matrix holds the user's zoom and pan.
 * getScale() is the zoom of the supplementary part, so 1 means "fitted".
 */
class ImageViewTouchBase extends ImageView {

	/**
	 * The bitmap currently shown, or null.
	 */
	static final class DisplayedBitmap {
		private Bitmap bitmap;

		Bitmap getBitmap() {
			return bitmap;
		}
	}

	final DisplayedBitmap displayedBitmap = new DisplayedBitmap();
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] matrixValues = new float[9];
	private final Handler handler = new Handler();
	private float maxZoom = 1.0F;
	private Runnable onLayoutRunnable;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A bitmap set before the first layout is applied now that the view has a size.
		Runnable r = onLayoutRunnable;
		if (r != null) {
			onLayoutRunnable = null;
			r.run();
		}
		if (displayedBitmap.bitmap != null) {
			fitBaseMatrix(displayedBitmap.bitmap);
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * Shows bitmap fitted to the view; with resetSupp the user's zoom and pan are dropped too.
	 * Before the view has a size this waits for the first layout.
	 */
	public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp) {
		if (getWidth() <= 0) {
			onLayoutRunnable = new Runnable() {
				@Override
				public void run() {
					setImageBitmapResetBase(bitmap, resetSupp);
				}
			};
			return;
		}
		if (bitmap != null) {
			fitBaseMatrix(bitmap);
		} else {
			baseMatrix.reset();
		}
		super.setImageBitmap(bitmap);
		displayedBitmap.bitmap = bitmap;
		if (resetSupp) {
			suppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		maxZoom = computeMaxZoom();
	}

	/**
	 * Takes the bitmap off the view. The bitmap itself is left to its owner.
	 */
	public void clear() {
		setImageBitmapResetBase(null, true);
	}

	/**
	 * Moves the image so it is centred on each requested axis where it is smaller than the view,
	 * and otherwise leaves no empty band at an edge.
	 */
	public void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = displayedBitmap.bitmap;
		if (bitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);

		float deltaX = 0;
		float deltaY = 0;
		if (vertical) {
			int viewHeight = getHeight();
			if (rect.height() < viewHeight) {
				deltaY = (viewHeight - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = viewHeight - rect.bottom;
			}
		}
		if (horizontal) {
			int viewWidth = getWidth();
			if (rect.width() < viewWidth) {
				deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	public float getScale() {
		suppMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Zooms to newZoom (capped at the maximum) around the given view point, then recentres.
	 */
	protected void zoomTo(float newZoom, float centerX, float centerY) {
		if (newZoom > maxZoom) {
			newZoom = maxZoom;
		}
		float deltaScale = newZoom / getScale();
		suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	/**
	 * Zooms to newZoom in steps over durationMs milliseconds.
	 */
	public void animateZoomTo(final float newZoom, final float centerX, final float centerY,
			final float durationMs) {
		final float oldScale = getScale();
		final float incrementPerMs = (newZoom - oldScale) / durationMs;
		final long startTime = System.currentTimeMillis();
		handler.post(new Runnable() {
			@Override
			public void run() {
				float currentMs = Math.min(durationMs, System.currentTimeMillis() - startTime);
				zoomTo(oldScale + incrementPerMs * currentMs, centerX, centerY);
				if (currentMs < durationMs) {
					handler.post(this);
				}
			}
		});
	}

	protected void postTranslate(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
	}

	public void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	private Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/**
	 * Scales the bitmap to fit the view, enlarging it at most twice, and centres it.
	 */
	private void fitBaseMatrix(Bitmap bitmap) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		float scale = Math.min(Math.min(viewWidth / w, 2.0F), Math.min(viewHeight / h, 2.0F));
		baseMatrix.reset();
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
	}

	/**
	 * Up to four times the zoom at which one bitmap pixel covers one view pixel.
	 */
	private float computeMaxZoom() {
		Bitmap bitmap = displayedBitmap.bitmap;
		if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) {
			return 1.0F;
		}
		float fw = (float) bitmap.getWidth() / getWidth();
		float fh = (float) bitmap.getHeight() / getHeight();
		return Math.max(1.0F, Math.max(fw, fh) * 4);
	}
}
