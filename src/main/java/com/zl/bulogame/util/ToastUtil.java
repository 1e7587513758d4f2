package com.zl.bulogame.util;

import android.app.Activity;
import android.text.TextUtils;

/**
 * Toasts shown from any thread, on the activity's UI thread, plus the small string tests the
 * screens use before showing a text or loading an image.
 */
public class ToastUtil {

	/**
	 * Shows msg on the activity's UI thread. The optional length is a Toast duration; without one
	 * the toast is long (see ToastRunnable).
	 */
	public static void showToast(Activity activity, String msg, int... length) {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new ToastRunnable(length, activity, msg));
	}

	public static void show(Activity activity, String msg, int... length) {
		showToast(activity, msg, length);
	}

	public static void showWithDuration(Activity activity, String msg, int duration) {
		showToast(activity, msg, duration);
	}

	/** True for a string with at least one character. */
	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/** True for a string with at least one character that is not white space. */
	public static boolean isNotBlank(String s) {
		return s != null && s.trim().length() > 0;
	}

	/** True for a value the server really filled: neither empty nor the text "null". */
	public static boolean isValid(String s) {
		return !TextUtils.isEmpty(s) && !"null".equals(s);
	}
}
