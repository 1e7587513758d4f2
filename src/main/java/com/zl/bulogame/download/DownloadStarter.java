/*
 * Handles one start request. It loads the saved record for the task URL, decides whether to
 * reject, restart or resume it, and then starts the download threads and the progress monitor. A
 * new record is filled from the task's fields, split into threads, saved and announced with a
 * DOWNLOAD_START broadcast. An existing record is only set back to status 10 and updated. Any
 * exception goes to DownloadTask.handleError.
 */
package com.zl.bulogame.download;

import android.content.Intent;

import com.zl.bulogame.util.CrashHandler;

import org.apache.http.client.HttpClient;

class DownloadStarter implements Runnable {
	
	private final HttpClient client;
	final DownloadTask manager;
	
	
	DownloadStarter(DownloadTask manager,HttpClient client){
		this.manager=manager;
		this.client=client;
	}
	

	/**
	 * Status 10 means downloading and 13 means completed. A task already at 10 and running is
	 * rejected, so one URL never starts twice; one that an ended process left at 10 goes on.
	 */
	@Override
	public void run() {
		try {
			
			CrashHandler.logDebug("DownloadManager", "下载地址"+manager.taskUrl);
			manager.downloadInfo=DownloadInfoDao.getInstance().getByUrl(manager.taskUrl);
			
			if(manager.downloadInfo!= null && manager.downloadInfo.getStatus()==10
					&& DownloadTask.runningTasks.containsKey(manager.taskUrl))
			{
				CrashHandler.logDebug("DownloadManager", "任务下载中，拒绝任务");
				//当前任务正在执行中
				return;
			}
			
			if(manager.downloadInfo!=null && manager.downloadInfo.getStatus()==13){
				CrashHandler.logDebug("DownloadManager", "任务已完成，拒绝任务");
				//当前任务已经完成下载
				//删除记录，重新下载
				DownloadInfoDao.getInstance().deleteByUrl(manager.taskUrl);
				// Cleared so that the step below builds a fresh record and the file is fetched
				// again from the start.
				manager.downloadInfo = null;
			}
			
			// 设置当前正在运行
			DownloadTask.runningTasks.put(manager.taskUrl, manager);
			// 没有下载信息时创建新任务
			if(manager.downloadInfo==null){
				manager.downloadInfo = new DownloadInfo();
				manager.downloadInfo.setNewTask(true);
			}

			if (manager.downloadInfo.isNewTask()) {
				manager.downloadInfo.setNewTask(false);
				manager.downloadInfo.setTaskUrl(manager.taskUrl);
				manager.downloadInfo.setLocalFilePath(manager.localFilePath);
				manager.downloadInfo.setStatus(10);
				manager.downloadInfo.setTaskLogoUrl(manager.taskLogoUrl);
				manager.downloadInfo.setTaskName(manager.taskName);

				// 创建下载线程
				DownloadTask.createThreads(manager, client);
				
				//保存下载信息
				DownloadInfoDao.getInstance().save(manager.downloadInfo);
				
				
				//发送消息-开始下载
				Intent intent = new Intent("com.zl.bulogame.action.DOWNLOAD_START");
				intent.putExtra("url",manager.taskUrl);
				manager.context.sendBroadcast(intent);
			} else {
				manager.downloadInfo.setStatus(10);
				DownloadInfoDao.getInstance().update(manager.downloadInfo);
			}
			
			// Threads start before the monitor because the monitor's loop ends at once while
			// manager.threads is empty.
			manager.startDownloadThreads();
			manager.startMonitor();
		}catch(Exception e){
			DownloadTask.handleError(manager,e);
		}finally {
			// Runs in finally, so the client passed in is shut down on rejection, error and normal
			// return alike. Each DownloadThread uses its own client from
			// DownloadTask.getHttpClient, so the threads are not affected.
			client.getConnectionManager().shutdown();
		}

	}
}
