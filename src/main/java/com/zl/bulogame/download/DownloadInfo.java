package com.zl.bulogame.download;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

/**
 * The stored record of a download, one per taskUrl. status is 10 while downloading, 11 when
 * suspended and 13 when complete; receivedCount of totalCount bytes are in localFilePath.
 */
@Table(name = "tb_download_info")
public class DownloadInfo {
	@Id
	private int id;
	@Property
	private String taskUrl;
	@Property
	private String taskName;
	@Property
	private String taskLogoUrl;
	@Property
	private String localFilePath;
	@Property
	private int status;
	@Property
	private long receivedCount;
	@Property
	private long totalCount;
	/** True for a record made for a task never started before; it is not stored. */
	@a_2
	private boolean newTask;

	public String getTaskUrl() {
		return taskUrl;
	}

	public void setTaskUrl(String taskUrl) {
		this.taskUrl = taskUrl;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskLogoUrl() {
		return taskLogoUrl;
	}

	public void setTaskLogoUrl(String taskLogoUrl) {
		this.taskLogoUrl = taskLogoUrl;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getReceivedCount() {
		return receivedCount;
	}

	public void setReceivedCount(long receivedCount) {
		this.receivedCount = receivedCount;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public boolean isNewTask() {
		return newTask;
	}

	public void setNewTask(boolean newTask) {
		this.newTask = newTask;
	}
}
