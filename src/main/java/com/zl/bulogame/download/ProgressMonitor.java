/*
 * Polls a task on its own thread every manager.interval milliseconds and calls
 * updateProgress(false) each round. It stops when all bytes are counted, no threads remain or
 * running turns false. Only when the received count reaches the total does it remove the task from
 * runningTasks, set status 13 and send a final updateProgress(true). An exit caused by stopping or
 * by an error leaves those as they are.
 */
package com.zl.bulogame.download;

import com.zl.bulogame.util.CrashHandler;

/*
	 * 任务进度监听
	 */
class ProgressMonitor implements Runnable {
	final DownloadTask manager;
	
	ProgressMonitor(DownloadTask manager){
		this.manager=manager;
	}
	
	@Override
	public void run() {
		manager.startTime = System.currentTimeMillis();

		while (manager.downloadInfo.getReceivedCount() < manager.downloadInfo.getTotalCount()&& (!manager.threads.isEmpty())&&manager.running) {
			//未完成或者线程还存在
			manager.updateProgress(false);
			try {
				Thread.sleep(manager.interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		//退出循环，任务完成时更新最终状态
		CrashHandler.logDebug("DownloadManager", "退出monitor循环");
		CrashHandler.logDebug("DownloadManager", "receivedCount" + manager.downloadInfo.getReceivedCount());
		CrashHandler.logDebug("DownloadManager", "contentLength" + manager.downloadInfo.getTotalCount());
		// ThreadCallback sets the received count to the total when the last thread finishes, so
		// exiting because the threads ran out also passes this check.
		if (manager.downloadInfo.getReceivedCount() >= manager.downloadInfo.getTotalCount()) {
			CrashHandler.logDebug("DownloadManager","移除内存下载队列的任务");
			//清除当前任务
			DownloadTask.runningTasks.remove(manager.taskUrl);
			//更新状态
			DownloadTask.updateStatus(manager, 13);
			manager.updateProgress(true);
		}

	}
}
