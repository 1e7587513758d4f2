/*
 * Connects each DownloadThread back to its DownloadTask. Byte counts for each chunk are added to
 * the shared DownloadInfo under manager.lock, a finished thread is removed from the task's thread
 * list, and errors go to DownloadTask.handleError.
 */
package com.zl.bulogame.download;

import com.zl.bulogame.util.CrashHandler;

class ThreadCallback implements DownloadCallback{
	
	final DownloadTask manager;
	
	ThreadCallback(DownloadTask manager){
		this.manager=manager;
	}
	
	@Override
	public void onSuccess(ThreadProgress progress) 
	{
		//用于progressmonitor获取下载情况
		synchronized (manager.lock) {
			// All threads of a task call this at the same time. Without the lock, two chunks could
			// read the same old count and one would be lost.
			long received = manager.downloadInfo.getReceivedCount() + progress.getChunk();
			manager.downloadInfo.setReceivedCount(received);
		}
	}
	
	//当thread执行完毕后调用
	@Override
	public void onProgress(ThreadProgress threadProgress) {
		try {
			//从当前任务的线程列表中删除这个线程
			manager.removeThread(threadProgress.getThread());
			if(manager.threads.isEmpty()){
				// Once the last thread is gone the count is forced to the total, so
				// ProgressMonitor sees the task as complete.
				manager.downloadInfo.setReceivedCount(manager.downloadInfo.getTotalCount());
			}
			CrashHandler.logDebug("DownloadManager", "线程"+threadProgress.getThread().getThreadId()+"----->>>下载完毕");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void onError(Throwable error) {
		CrashHandler.logDebug("DownloadManager", "异常-剩余线程数："+manager.threads.size());
		DownloadTask.handleError(manager,error);
		
	}
}
