/*
 * Stores a request code with a long timestamp as a row of tb_wode_token through the afinal
 * annotations, keyed by an int id.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "tb_wode_token")
public class GameDiscuzToken {
	@Id
	private int id;
	/**
	 * This annotation applies to reqTimeStamp below; the blank line does not detach it.
	 */
	@Property

	private long reqTimeStamp;
	@Property
	private int reqCode;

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

	public long getReqTimeStamp() {
		return reqTimeStamp;
	}

	public void setReqTimeStamp(long reqTimeStamp) {
		this.reqTimeStamp = reqTimeStamp;
	}

}
