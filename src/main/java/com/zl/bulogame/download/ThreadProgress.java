/*
 * Carries one DownloadThread's report to its callbacks: the thread, the length of the latest
 * chunk, and a running byte total that only grows.
 */
package com.zl.bulogame.download;

public class ThreadProgress {
	private DownloadThread thread=null;
	private long chunk=0;
	
	private long downloaded=0;

	public DownloadThread getThread() {
		return thread;
	}

	public void setThread(DownloadThread thread) {
		this.thread = thread;
	}

	public long getChunk() {
		return chunk;
	}

	public void setChunk(long chunk) {
		this.chunk = chunk;
	}
	
	public void addDownloaded(long chunk){
		this.downloaded+=chunk;
	}
	
	

}
