/*
 * Turns each DownloadProgress into a DOWNLOAD_PROGRESS broadcast and logs the figures. The
 * broadcast carries the total, the received bytes under the key receive, the completion flag and
 * the URL. onComplete does nothing, so receivers learn of completion only from the complete extra.
 */
package com.zl.bulogame.download;

import android.content.Context;
import android.content.Intent;

import com.zl.bulogame.util.CrashHandler;

public class ProgressBroadcaster implements ProgressListener {
	
	private Context context;
	
	public ProgressBroadcaster(Context context){
		this.context=context;
	}


	@Override
	public void onProgress(DownloadProgress progress) 
	{
		long total = progress.getTotal();
		long received = progress.getReceived();
		
		Intent intent = new Intent("com.zl.bulogame.action.DOWNLOAD_PROGRESS");
		intent.putExtra("total", total);
		intent.putExtra("receive", received);
		intent.putExtra("complete", progress.isComplete());
		intent.putExtra("url", progress.getUrl());
		context.sendBroadcast(intent);
		
		//Log打印用户下载信息
		CrashHandler.logDebug("DownloadProgressListener","总大小："+total);
		CrashHandler.logDebug("DownloadProgressListener","已下载："+received);
		// received is cast to float before dividing, so 512 of 1024 logs 50.0 rather than 0. A
		// total of 0 logs NaN or Infinity.
		CrashHandler.logDebug("DownloadProgressListener","已下载："+(float)received/total*100+"%");
	}

	@Override
	public void onComplete(DownloadProgress progress) {
		
	}

}
