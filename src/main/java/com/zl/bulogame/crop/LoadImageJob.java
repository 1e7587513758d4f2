package com.zl.bulogame.crop;

import java.util.concurrent.CountDownLatch;

/**
 * Runs on the background thread behind the "正在载入图片" dialog. It has the UI thread centre the
 * freshly shown bitmap, waits for that, then has the crop box set up, so the dialog closes only
 * after the box is in place.
 */
class LoadImageJob implements Runnable {
	private final CropImage cropImage;

	LoadImageJob(CropImage cropImage) {
		this.cropImage = cropImage;
	}

	@Override
	public void run() {
		final CountDownLatch latch = new CountDownLatch(1);
		cropImage.handler.post(new Runnable() {
			@Override
			public void run() {
				if (cropImage.imageView.getScale() == 1.0F) {
					cropImage.imageView.center(true, true);
				}
				latch.countDown();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		cropImage.handler.post(cropImage.setupTask);
	}
}
