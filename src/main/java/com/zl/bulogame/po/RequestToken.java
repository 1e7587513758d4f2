/*
 * Persists a request code with a server time, a local time and an int more as a row of
 * tb_request_token through the afinal annotations. The fields are only set and read.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "tb_request_token")
public class RequestToken {
	@Id
	private int id;

	@Property
	private int reqCode;

	/**
	 * 服务器时间
	 */
	@Property
	private long serverDatetime;
	/**
	 * Stored beside serverDatetime. Any offset between the two clocks must be worked out by
	 * callers, since nothing here subtracts them.
	 */
	@Property
	private long localDatetime;
	/**
	 * Int column whose values are not set or checked in this class.
	 */
	@Property
	private int more;

	public int getMore() {
		return more;
	}

	public void setMore(int more) {
		this.more = more;
	}

	public long getServerDatetime() {
		return serverDatetime;
	}

	public void setServerDatetime(long serverDatetime) {
		this.serverDatetime = serverDatetime;
	}

	public long getLocalDatetime() {
		return localDatetime;
	}

	public void setLocalDatetime(long localDatetime) {
		this.localDatetime = localDatetime;
	}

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

}
