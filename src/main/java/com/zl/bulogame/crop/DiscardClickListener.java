package com.zl.bulogame.crop;

import android.app.Activity;
import android.view.View;

/**
 * The crop screen's discard button: leaves without a result.
 */
class DiscardClickListener implements View.OnClickListener {
	private final CropImage cropImage;

	DiscardClickListener(CropImage cropImage) {
		this.cropImage = cropImage;
	}

	@Override
	public void onClick(View v) {
		cropImage.setResult(Activity.RESULT_CANCELED);
		cropImage.finish();
	}
}
