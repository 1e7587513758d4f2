/*
 * Holds one task's progress snapshot: bytes received, total size, task URL, a completion flag, an
 * error, and title and logo fields. ProgressBroadcaster reads received, total, complete and url to
 * fill its broadcast. Title, logo URL, error and finished have only setters here.
 */
package com.zl.bulogame.download;

/**
 * 下载数据模型
 * 
 */
public class DownloadProgress {

	/**
	 * 已下载
	 */
	private long received = 0;
	/**
	 * 总大小
	 */
	private long total = 0;
	
	private String title="";
	
	private String logoUrl="";
	
	private boolean complete=false;
	

	private Throwable error;
	/*
	 * 下载URL
	 */
	private String url;

	private boolean finished;

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public long getReceived() {
		return received;
	}

	public long getTotal() {
		return total;
	}
	
	public boolean isComplete() {
		return complete;
	}

	public void setReceived(long received) {
		this.received = received;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}


}
