package com.zl.bulogame.util;

/**
 * Debug log output, imported statically by the screens that log much.
 */
public class LogUtil {

	public static void logDebug(String tag, String msg) {
		CrashHandler.logDebug(tag, msg);
	}
}
