/*
 * Image view that draws the crop highlights over the bitmap and lets touch drags move or resize
 * them. Whenever layout, zoom or translation changes the image matrix, each highlight's copy of
 * the matrix is updated and its bounds recomputed, so the highlight stays aligned with the image.
 * Touches are handled only while the owning CropImage, which cropActivity must be, has no crop in
 * progress. A drag selects the first highlight hit, moves or grows it by the pointer delta and
 * pans to keep it visible; on release the view zooms so the highlight fills about 60% of the view.
 */
package com.zl.bulogame.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

class CropImageView extends ImageViewTouchBase {
	Context cropActivity;
	/**
	 * Holds CropHighlightView objects; they are drawn in list order.
	 */
	ArrayList highlights = new ArrayList();
	CropHighlightView activeHighlight = null;
	/**
	 * Value returned by hitTest for the grabbed highlight: 1 is treated as a miss and 32 as a
	 * move; any other value resizes.
	 */
	int hitMode;

	float touchX, touchY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (this.displayedBitmap.getBitmap() != null) {
			for (Iterator it = highlights.iterator(); it.hasNext();) {
				CropHighlightView hv = (CropHighlightView) it.next();
				hv.imageMatrix.set(getImageMatrix());
				hv.updateBounds();
				if (hv.zoomNeeded) {
					zoomToFit(hv);
				}
			}
		}
	}

	@Override
	protected void zoomTo(float newZoom, float centerX, float centerY) {
		super.zoomTo(newZoom, centerX, centerY);
		for (Iterator it = highlights.iterator(); it.hasNext();) {
			CropHighlightView hv = (CropHighlightView) it.next();
			hv.imageMatrix.set(getImageMatrix());
			hv.updateBounds();
		}
	}

	@Override
	protected void postTranslate(float distX, float distY) {
		super.postTranslate(distX, distY);
		for (int i = 0; i < highlights.size(); i++) {
			CropHighlightView hv = (CropHighlightView) highlights.get(i);
			// The same delta is added to each highlight's matrix rather than copying the image
			// matrix.
			hv.imageMatrix.postTranslate(distX, distY);
			hv.updateBounds();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (!((CropImage) cropActivity).cropInProgress) {
			handled = true;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The first highlight hit wins, because the break exits the loop.
					for (int i = 0; i < highlights.size(); i++) {
						CropHighlightView hv = (CropHighlightView) highlights.get(i);
						int edge = hv.hitTest(event.getX(), event.getY());
						if (edge != 1) {
							hitMode = edge;
							activeHighlight = hv;
							touchX = event.getX();
							touchY = event.getY();
							activeHighlight
									.setMode((edge == 32) ? CropHighlightView.ModifyMode.Move
											: CropHighlightView.ModifyMode.Grow);
							break;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					if (activeHighlight != null) {
						zoomToFit(activeHighlight);
						activeHighlight
								.setMode(CropHighlightView.ModifyMode.None);
					}
					activeHighlight = null;
					break;
				case MotionEvent.ACTION_MOVE:
					if (activeHighlight != null) {
						// The delta is measured from the previous event, and the touch point is
						// then updated so each move applies only its own increment.
						activeHighlight.adjust(hitMode, event.getX() - touchX,
								event.getY() - touchY);

						touchX = event.getX();
						touchY = event.getY();
						keepInView(activeHighlight);
					}
					break;
			}
			// Recenters the image on release, and during a drag only when the zoom is 1.0.
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					center(true, true);
					break;
				case MotionEvent.ACTION_MOVE:
					if (getScale() == 1.0F)
						center(true, true);
					break;
			}
		}

		return handled;
	}

	private void keepInView(CropHighlightView hv) {
		Rect r = hv.drawRect;
		// A positive shift when the highlight sticks out on the left, otherwise a negative one if
		// it sticks out on the right; for example, left 10 and r.left -20 give deltaX 30. Top and
		// bottom work the same way.
		int deltaX = Math.max(0, getLeft() - r.left);

		deltaX = (deltaX != 0) ? deltaX : Math.min(0, getRight() - r.right);

		int deltaY = Math.max(0, getTop() - r.top);
		deltaY = (deltaY != 0) ? deltaY : Math.min(0, getBottom() - r.bottom);

		if (deltaX != 0 || deltaY != 0) {
			panBy(deltaX, deltaY);
		}
	}

	private void zoomToFit(CropHighlightView hv) {
		Rect r = hv.drawRect;
		float width = r.width();
		float height = r.height();
		// Example: a 600x800 view and a 200x400 highlight give r1 1.8 and r2 1.2, so at scale 1
		// the new zoom is 1.2; the change of 0.2/1.2, about 17%, exceeds 10%, so it animates. The
		// zoom never drops below 1.0.
		float r1 = getWidth() / width * 0.6F;
		float r2 = getHeight() / height * 0.6F;
		float newZoom = Math.max(1.0F, Math.min(r1, r2) * getScale());

		if (Math.abs(newZoom - getScale()) / newZoom > .1) {
			float[] coordinates = new float[] { hv.cropRectF.centerX(),
					hv.cropRectF.centerY() };
			// Maps the crop center from image to view coordinates so the zoom is anchored on it.
			getImageMatrix().mapPoints(coordinates);
			animateZoomTo(newZoom, coordinates[0], coordinates[1], 300F);
		}

		keepInView(hv);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < highlights.size(); i++) {
			CropHighlightView hv = (CropHighlightView) highlights.get(i);
			hv.draw(canvas);
		}
	}

	public void addHighlight(CropHighlightView hv) {
		highlights.add(hv);
		invalidate();
	}
}
