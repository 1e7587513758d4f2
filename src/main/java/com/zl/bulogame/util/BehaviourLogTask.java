/*
 * Appends one pipe-separated behaviour record to behavious.log in the report storage directory
 * each time it runs. Tools.submitBehaviourLog is what hands it to TaskExecutor. The record holds
 * the event, time and description, followed by device, app and user fields. Every failure is only
 * passed to CrashHandler.printError.
 */
package com.zl.bulogame.util;

import android.content.Context;

import com.zl.bulogame.ui.Global;

import java.io.File;
import java.io.FileWriter;

class BehaviourLogTask implements Runnable {
	private final Context context;
	private final String event;
	private final String descr;
	private final long time;
	
	BehaviourLogTask(Context context, String event, long time, String descr) {
		this.context = context;
		this.event = event;
		this.time = time;
		this.descr = descr;
	}
	
	@Override
	public void run() {
		CrashHandler.logDebug("Tools", "线程" + Thread.currentThread().getName() + "开始执行");
		FileWriter output = null;
		try {
			String dir = Tools.getStorageDirectory(context, "report");
			File file = new File(dir + "/behavious.log");
			if(!file.exists()) {
				file.createNewFile();
				CrashHandler.logDebug("Tools", "创建用户行为统计log");
			}
			StringBuilder log = new StringBuilder();
			// Fields follow the same order as Tools.buildLogLine, and every field, including the
			// last, ends with a pipe. The uid is 0 when Global has no user info.
			log.append(event + "|").append(time + "|")
				.append(descr + "|")
				.append( Tools.getDeviceId2(context)+ "|")
				.append( Tools.getMacAddress(context) + "|")
				.append( Tools.getManufacturer() + "|")
				.append( Tools.getModel() + "|")
				.append( Tools.getOsVersion() + "|")
				.append( Tools.getAndroidId(context) + "|")
				.append( Tools.getVersionName(context) + "|")
				.append( context.getPackageName() + "|")
				.append((Global.get().getUserinfo() == null ? 0 : Global.get().getUserinfo().getUid())+ "|");
			// The writer opens in append mode, so earlier records stay and each run adds exactly
			// one line.
			output = new FileWriter(file, true);
			output.write(log.toString() + "\n");
		} catch(Exception e) {
			CrashHandler.printError(e);
		} finally {
			try {
				output.flush();
				output.close();
			} catch(Exception e) {
				CrashHandler.printError(e);
			}
			CrashHandler.logDebug("Tools", "线程" + Thread.currentThread().getName() + "执行完毕");
		}
	}
	
}
