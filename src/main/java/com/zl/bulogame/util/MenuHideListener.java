/*
 * Animation listener for the menu slide-out: when the animation ends it sets the picker's whole
 * selection overlay to GONE, while the start and repeat callbacks do nothing.
 */
package com.zl.bulogame.util;

import android.view.View;
import android.view.animation.Animation;

class MenuHideListener implements Animation.AnimationListener{
	final PhotoPicker picker;

	MenuHideListener(PhotoPicker photopicker){
		super();
		picker = photopicker;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		picker.selectLayout.setVisibility(View.GONE);	
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

}
