package com.zl.bulogame.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A small popup tied to an anchor view. Subclasses build their content in onCreate(), which runs
 * inside the constructor, by calling setContentView. A touch outside the popup dismisses it.
 */
public class BetterPopupWindow {
	private final View anchor;
	private final PopupWindow window;
	private View root;
	private final WindowManager windowManager;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
		this.window.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					BetterPopupWindow.this.window.dismiss();
					return true;
				}
				return false;
			}
		});
		this.windowManager = (WindowManager) anchor.getContext().getSystemService(
				Context.WINDOW_SERVICE);
		onCreate();
	}

	/**
	 * Called from the constructor; subclasses inflate their content here.
	 */
	protected void onCreate() {
	}

	public void setContentView(View root) {
		this.root = root;
		this.window.setContentView(root);
	}

	/**
	 * Shows the popup horizontally centred on the screen, above the anchor when there is room and
	 * below it otherwise. The offsets are added to the computed position.
	 */
	public void showLikeQuickAction(int xOffset, int yOffset) {
		if (root == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		// A background is needed for outside touches to reach the interceptor.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();
		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		int xPos = (screenWidth - rootWidth) / 2 + xOffset;
		int yPos = anchorRect.top - rootHeight + yOffset;
		if (rootHeight > anchorRect.top) {
			// No room above the anchor.
			yPos = anchorRect.bottom + yOffset;
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void dismiss() {
		window.dismiss();
	}
}
