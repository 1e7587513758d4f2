/*
 * Holds a community page header: a list of label categories and a list of adverts, each set and
 * read as a whole.
 */
package com.zl.bulogame.po;

import java.util.List;

/**
 * 类说明：圈子头部信息（top）
 */
public class CommunityHead {
	/**
	 * 標签分类
	 */
	private List labels;
	/**
	 * 广告列表
	 */
	private List adverts;
	
	public List getAdverts() {
		return adverts;
	}
	public void setAdverts(List adverts) {
		this.adverts = adverts;
	}
	public List getLabels() {
		return labels;
	}
	public void setLabels(List labels) {
		this.labels = labels;
	}
}
