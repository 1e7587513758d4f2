package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * One row of the followed users' order: the uid and the dateline of its latest post.
 * FollowDao saves the list newest first and pages through it by row id.
 */
@Table(name = "tb_follow_seq")
public class FollowSeq {
	@Id
	private int id;
	@Property
	private int uid;
	@Property
	private long dateline;

	public int getId() {
		return id;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}
}
