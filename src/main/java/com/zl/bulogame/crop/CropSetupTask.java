package com.zl.bulogame.crop;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Places the starting crop box on the UI thread: centred, four fifths of the bitmap's shorter
 * side, shaped by aspectX:aspectY when both are given (then the box keeps that shape while it is
 * resized).
 */
class CropSetupTask implements Runnable {
	private final CropImage cropImage;

	CropSetupTask(CropImage cropImage) {
		this.cropImage = cropImage;
	}

	@Override
	public void run() {
		if (cropImage.sourceBitmap == null || cropImage.isFinishing()) {
			return;
		}
		int width = cropImage.sourceBitmap.getWidth();
		int height = cropImage.sourceBitmap.getHeight();
		Rect imageRect = new Rect(0, 0, width, height);

		int cropWidth = Math.min(width, height) * 4 / 5;
		int cropHeight = cropWidth;
		boolean fixedAspect = cropImage.aspectX != 0 && cropImage.aspectY != 0;
		if (fixedAspect) {
			if (cropImage.aspectX > cropImage.aspectY) {
				cropHeight = cropWidth * cropImage.aspectY / cropImage.aspectX;
			} else {
				cropWidth = cropHeight * cropImage.aspectX / cropImage.aspectY;
			}
		}
		int x = (width - cropWidth) / 2;
		int y = (height - cropHeight) / 2;
		RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);

		CropHighlightView hv = new CropHighlightView(cropImage.imageView);
		hv.setup(cropImage.imageView.getImageMatrix(), imageRect, cropRect, fixedAspect);
		cropImage.imageView.highlights.clear();
		cropImage.imageView.addHighlight(hv);
		cropImage.cropHighlight = hv;
	}
}
