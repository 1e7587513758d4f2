package com.zl.bulogame.download;

/**
 * 下载进度监听器
 *
 */
public interface ProgressListener {
	/**
	 * 进度条更新回调
	 * @param progress
	 */
	void onProgress(DownloadProgress progress);
	/**
	 * 下载结束回调
	 * @param progress
	 */
	void onComplete(DownloadProgress progress);
}
