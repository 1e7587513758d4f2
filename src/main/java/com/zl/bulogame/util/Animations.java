/*
 * Builds 300 ms vertical slide animations that move a view 35 dp, converted to pixels by
 * Tools.dpToPx.
 */
package com.zl.bulogame.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class Animations {

	public static Animation createSlideInAnimation(Context c) {
    	Animation anim = null;
    	// Slide-in starts 35 dp below the view and ends at its own position; fill-after keeps the
    	// view at the end position once the animation stops.
    	anim = new TranslateAnimation(0, 0, Tools.dpToPx(c, 35.0F), 0);
    	anim.setFillAfter(true);
        anim.setDuration(300);
    	return anim;
	}
	public static Animation createSlideOutAnimation(Context c) {
    	Animation anim = null;
    	// Slide-out runs the reverse path, ending 35 dp lower.
    	anim = new TranslateAnimation(0, 0, 0, Tools.dpToPx(c, 35.0F));
    	anim.setFillAfter(true);
        anim.setDuration(300);
    	return anim;
	}
}
