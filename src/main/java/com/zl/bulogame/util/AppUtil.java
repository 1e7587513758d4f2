package com.zl.bulogame.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

/**
 * The screens' helpers for sizes, time texts, the keyboard, the network and picture files,
 * under the names those screens call them by. Each does the work of the matching Tools method.
 */
public class AppUtil {

	public static int dipToPx(Context context, float dp) {
		return Tools.dpToPx(context, dp);
	}

	public static int dip2px(Context context, float dp) {
		return Tools.dpToPx(context, dp);
	}

	public static int dp2px(Context context, float dp) {
		return Tools.dpToPx(context, dp);
	}

	/** The inSampleSize that decodes a width x height picture at about reqWidth x reqHeight. */
	public static int computeThumbSize(int width, int height, int reqWidth, int reqHeight) {
		return Tools.calculateInSampleSize(width, height, reqWidth, reqHeight);
	}

	/** time is in seconds; see Tools.formatRelativeTime. */
	public static String formatTime(Context context, long time, boolean forceYear) {
		return Tools.formatRelativeTime(context, time, forceYear);
	}

	/** The app's directory named name on the SD card, or in internal storage without one. */
	public static String getDirPath(Context context, String name) {
		return Tools.getStorageDirectory(context, name);
	}

	public static String getVersion(Context context) {
		return Tools.getVersionName(context);
	}

	public static void hideSoftInput(Activity activity) {
		Tools.hideSoftInput(activity);
	}

	public static void showSoftInput(Activity activity) {
		Tools.showSoftInput2(activity);
	}

	public static boolean isNetworkAvailable(Context context) {
		return Tools.isNetworkAvailable(context);
	}

	/** Shrinks a camera shot at path in place; returns path, or null when it failed. */
	public static String processPicture(Context context, String path) {
		return Tools.compressImageFile(context, path);
	}

	/** Saves the picture behind uri, shrunk, to path; returns path, or null when it failed. */
	public static String savePictureFromUri(Context context, String path, Uri uri) {
		return Tools.compressUriToPath(context, path, uri);
	}
}
