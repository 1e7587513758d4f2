package com.zl.bulogame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root container of the chat input screens, which shrink above the soft keyboard. It adds no
 * behaviour of its own to RelativeLayout; screens only hold it to release it on destroy.
 */
public class KeyboardLayout extends RelativeLayout {

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
