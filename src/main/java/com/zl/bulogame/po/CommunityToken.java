/*
 * Row of the tb_wode_token table. It keeps, for one request code, three timestamps: when the list
 * was updated, when the content was updated and when the local copy was updated. It holds plain
 * fields with getters and setters and no logic.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 类说明：言论token
 */
@Table(name = "tb_wode_token")
public class CommunityToken {
	@Id
	private int id;
	/**
	 * 请求码
	 */
	@Property
	private int reqCode;
	/**
	 * 列表更新时间戳
	 */
	@Property
	private long listTimeStamp;
	/**
	 * 内容更新时间戳
	 */
	@Property
	private long contentTimeStamp;
	/**
	 * 本地更新时间戳
	 */
	@Property
	private long localTimeStamp;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getReqCode() {
		return reqCode;
	}
	public void setReqCode(int reqCode) {
		this.reqCode = reqCode;
	}
	public long getListTimeStamp() {
		return listTimeStamp;
	}
	public void setListTimeStamp(long listTimeStamp) {
		this.listTimeStamp = listTimeStamp;
	}
	public long getContentTimeStamp() {
		return contentTimeStamp;
	}
	public void setContentTimeStamp(long contentTimeStamp) {
		this.contentTimeStamp = contentTimeStamp;
	}
	public long getLocalTimeStamp() {
		return localTimeStamp;
	}
	public void setLocalTimeStamp(long localTimeStamp) {
		this.localTimeStamp = localTimeStamp;
	}
	
}
