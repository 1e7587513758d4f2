package com.zl.bulogame.util;

import android.util.Log;

/**
 * Log output of the screens, written to the Android log under the caller's tag.
 */
public class AppLog {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void log(Throwable error) {
		CrashHandler.printError(error);
	}

	public static void error(Throwable error) {
		CrashHandler.printError(error);
	}

	public static void e(Throwable error) {
		CrashHandler.printError(error);
	}
}
