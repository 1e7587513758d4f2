/*
 * Installs itself as the process-wide default uncaught exception handler, appends each crash's
 * stack trace to an err.log file in the report storage directory, and then ends the process. init
 * must be called before a crash occurs: it stores the context used to build the log path and keeps
 * the earlier default handler. That earlier handler is used only when writing the log fails.
 * printError is also called by StorageUtils2 for its own errors.
 */
package com.zl.bulogame.util;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

//android程序的错误捕获
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * The earlier default handler is captured before this one replaces it, so a failed log write
	 * can still be passed back to it.
	 */
	public void init(Context context) {
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// When the log was written, or no earlier handler exists, the process waits five seconds
		// and then kills itself instead of passing the exception on; an interrupted sleep is
		// logged and the kill still happens.
		if (!saveCrashLog(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			Tools.isNetworkAvailable(context);
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Log.e("CrashHandler", "Error : ", e);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	/**
	 * Returns true only when the trace was written and flushed; a null throwable or any write
	 * failure returns false.
	 */
	private boolean saveCrashLog(Throwable ex) {
		boolean result = false;
		if (ex != null) {
			FileWriter fileWriter = null;
			try {
				ex.printStackTrace();
				StringWriter stringWriter = new StringWriter();
				PrintWriter pw = new PrintWriter(stringWriter);
				ex.printStackTrace(pw);
				// The file is opened in append mode, so traces from successive crashes pile up in
				// one file, separated by blank lines.
				String path = Tools.getStorageDirectory(context, "report") + "/err" + ".log";
				fileWriter = new FileWriter(path, true);
				fileWriter.append(stringWriter.toString() + "\n" + "\n" + "\n");
				fileWriter.flush();
				result = true;
			} catch (Exception e) {
				printError(e);
			} finally {
				if (fileWriter != null) {
					try {
						fileWriter.close();
					} catch (IOException e) {
						printError(e);
					}
				}
			}
		}

		return result;
	}

	public static void logDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logInfo(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void printError(Throwable error) {
		error.printStackTrace();
	}
}
