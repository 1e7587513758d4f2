package com.zl.bulogame.crop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop box drawn over CropImageView. cropRectF is the box in bitmap pixels; imageMatrix maps
 * it to the view, giving drawRect. The area outside the box is dimmed.
 */
class CropHighlightView {

	static final int GROW_NONE = 1;
	static final int GROW_LEFT_EDGE = 1 << 1;
	static final int GROW_RIGHT_EDGE = 1 << 2;
	static final int GROW_TOP_EDGE = 1 << 3;
	static final int GROW_BOTTOM_EDGE = 1 << 4;
	static final int MOVE = 1 << 5;

	/** Touches this close to an edge, in view pixels, grab it. */
	private static final float HYSTERESIS = 20F;
	/** The box never gets narrower than this, in bitmap pixels. */
	private static final float MIN_SIZE = 25F;

	enum ModifyMode {
		None, Move, Grow
	}

	private final View owner;
	Matrix imageMatrix;
	/** Set for the box the view should zoom to when it lays out. */
	boolean zoomNeeded;
	Rect drawRect;
	RectF cropRectF;
	private RectF imageRect;
	private boolean keepAspect;
	private float aspectRatio;
	private ModifyMode mode = ModifyMode.None;
	private final Paint dimPaint = new Paint();
	private final Paint outlinePaint = new Paint();
	private final Paint handlePaint = new Paint();

	CropHighlightView(View owner) {
		this.owner = owner;
	}

	void setup(Matrix matrix, Rect imageBounds, RectF cropRect, boolean maintainAspectRatio) {
		imageMatrix = new Matrix(matrix);
		cropRectF = cropRect;
		imageRect = new RectF(imageBounds);
		keepAspect = maintainAspectRatio;
		aspectRatio = cropRect.width() / cropRect.height();
		drawRect = computeLayout();
		zoomNeeded = true;

		dimPaint.setARGB(125, 50, 50, 50);
		outlinePaint.setStrokeWidth(3F);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setColor(0xFFFF8A00);
		handlePaint.setColor(0xFFFF8A00);
		handlePaint.setAntiAlias(true);
	}

	/**
	 * Recomputes drawRect after imageMatrix changed.
	 */
	void updateBounds() {
		drawRect = computeLayout();
	}

	void setMode(ModifyMode mode) {
		if (mode != this.mode) {
			this.mode = mode;
			owner.invalidate();
		}
	}

	void draw(Canvas canvas) {
		int width = owner.getWidth();
		int height = owner.getHeight();
		Rect r = drawRect;
		canvas.drawRect(0, 0, width, r.top, dimPaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, dimPaint);
		canvas.drawRect(r.right, r.top, width, r.bottom, dimPaint);
		canvas.drawRect(0, r.bottom, width, height, dimPaint);
		canvas.drawRect(r, outlinePaint);
		if (mode == ModifyMode.Grow) {
			float radius = 8F;
			canvas.drawCircle(r.left, r.exactCenterY(), radius, handlePaint);
			canvas.drawCircle(r.right, r.exactCenterY(), radius, handlePaint);
			canvas.drawCircle(r.exactCenterX(), r.top, radius, handlePaint);
			canvas.drawCircle(r.exactCenterX(), r.bottom, radius, handlePaint);
		}
	}

	/**
	 * GROW_NONE (1) for a touch away from the box, MOVE (32) inside it, otherwise GROW_NONE with
	 * the bits of the edges near the touch.
	 */
	int hitTest(float x, float y) {
		Rect r = computeLayout();
		int result = GROW_NONE;
		boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
		boolean horizontalCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
		if (Math.abs(r.left - x) < HYSTERESIS && verticalCheck) {
			result |= GROW_LEFT_EDGE;
		}
		if (Math.abs(r.right - x) < HYSTERESIS && verticalCheck) {
			result |= GROW_RIGHT_EDGE;
		}
		if (Math.abs(r.top - y) < HYSTERESIS && horizontalCheck) {
			result |= GROW_TOP_EDGE;
		}
		if (Math.abs(r.bottom - y) < HYSTERESIS && horizontalCheck) {
			result |= GROW_BOTTOM_EDGE;
		}
		if (result == GROW_NONE && r.contains((int) x, (int) y)) {
			result = MOVE;
		}
		return result;
	}

	/**
	 * Applies a drag of (dx, dy) view pixels for the hit value edge from hitTest.
	 */
	void adjust(int edge, float dx, float dy) {
		Rect r = computeLayout();
		if (edge == GROW_NONE) {
			return;
		}
		// view pixels to bitmap pixels
		float xScale = cropRectF.width() / r.width();
		float yScale = cropRectF.height() / r.height();
		if (edge == MOVE) {
			moveBy(dx * xScale, dy * yScale);
			return;
		}
		if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
			dx = 0;
		}
		if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
			dy = 0;
		}
		// Dragging the left or top edge outwards means a negative delta grows the box.
		float xDelta = dx * xScale * (((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1);
		float yDelta = dy * yScale * (((edge & GROW_TOP_EDGE) != 0) ? -1 : 1);
		growBy(xDelta, yDelta);
	}

	/**
	 * The box in bitmap pixels.
	 */
	Rect getCropRect() {
		return new Rect((int) cropRectF.left, (int) cropRectF.top, (int) cropRectF.right,
				(int) cropRectF.bottom);
	}

	private void moveBy(float dx, float dy) {
		cropRectF.offset(dx, dy);
		// keep the box on the bitmap
		cropRectF.offset(Math.max(0, imageRect.left - cropRectF.left),
				Math.max(0, imageRect.top - cropRectF.top));
		cropRectF.offset(Math.min(0, imageRect.right - cropRectF.right),
				Math.min(0, imageRect.bottom - cropRectF.bottom));
		drawRect = computeLayout();
		owner.invalidate();
	}

	/**
	 * Grows the box by dx on each side horizontally and dy vertically (negative shrinks), keeping
	 * the aspect ratio if asked, a minimum size, and the box on the bitmap.
	 */
	private void growBy(float dx, float dy) {
		if (keepAspect) {
			if (dx != 0) {
				dy = dx / aspectRatio;
			} else if (dy != 0) {
				dx = dy * aspectRatio;
			}
		}
		RectF r = new RectF(cropRectF);
		if (dx > 0F && r.width() + 2 * dx > imageRect.width()) {
			dx = (imageRect.width() - r.width()) / 2F;
			if (keepAspect) {
				dy = dx / aspectRatio;
			}
		}
		if (dy > 0F && r.height() + 2 * dy > imageRect.height()) {
			dy = (imageRect.height() - r.height()) / 2F;
			if (keepAspect) {
				dx = dy * aspectRatio;
			}
		}
		r.inset(-dx, -dy);

		if (r.width() < MIN_SIZE) {
			r.inset(-(MIN_SIZE - r.width()) / 2F, 0F);
		}
		float minHeight = keepAspect ? (MIN_SIZE / aspectRatio) : MIN_SIZE;
		if (r.height() < minHeight) {
			r.inset(0F, -(minHeight - r.height()) / 2F);
		}

		if (r.left < imageRect.left) {
			r.offset(imageRect.left - r.left, 0F);
		} else if (r.right > imageRect.right) {
			r.offset(-(r.right - imageRect.right), 0F);
		}
		if (r.top < imageRect.top) {
			r.offset(0F, imageRect.top - r.top);
		} else if (r.bottom > imageRect.bottom) {
			r.offset(0F, -(r.bottom - imageRect.bottom));
		}

		cropRectF.set(r);
		drawRect = computeLayout();
		owner.invalidate();
	}

	private Rect computeLayout() {
		RectF r = new RectF(cropRectF);
		imageMatrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right),
				Math.round(r.bottom));
	}
}
