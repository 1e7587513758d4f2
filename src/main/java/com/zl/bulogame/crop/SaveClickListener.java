package com.zl.bulogame.crop;

import android.view.View;

/**
 * The crop screen's save button: crops, writes the result and finishes.
 */
class SaveClickListener implements View.OnClickListener {
	private final CropImage cropImage;

	SaveClickListener(CropImage cropImage) {
		this.cropImage = cropImage;
	}

	@Override
	public void onClick(View v) {
		cropImage.cropAndSave();
	}
}
