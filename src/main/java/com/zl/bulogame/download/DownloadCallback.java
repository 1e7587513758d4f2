/*
 * Receives progress, failure and completion of a download as ThreadProgress reports.
 */
package com.zl.bulogame.download;

public interface DownloadCallback {
	
	void onProgress(ThreadProgress progress);
	
	void onError(Throwable err);
	
	void onSuccess(ThreadProgress progress);
}
