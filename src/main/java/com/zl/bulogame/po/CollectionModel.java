/*
 * Holds one collected topic as a row of the tb_collection table; afinal's @Table, @Id and
 * @Property annotations map the class and its fields to the table and its columns. Values go in
 * and out through plain setters and getters, with no logic of their own.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A topic in the user's collection list (MyCollection). The whole list is cached and
 * replaced on each first load or refresh.
 */
@Table(name = "tb_collection")
public class CollectionModel {
	/**
	 * Local row key, kept apart from the server's ids below; no accessor in this class sets or
	 * reads it.
	 */
	@Id
	private int id;
	@Property
	private int lastId; //lastid, the paging cursor
	@Property
	private int discuzId;
	@Property
	private String discuzName;
	@Property
	private String discuzIcon;
	@Property
	private int type;
	@Property
	private String title;
	/**
	 * dateline is stored as a long, the only 64-bit column here; the other numbers are ints.
	 */
	@Property
	private long dateline;
	@Property
	private int topicId;
	@Property
	private int uid;
	@Property
	private String nickname;

	public int getLastId() {
		return lastId;
	}

	public void setLastId(int lastId) {
		this.lastId = lastId;
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public void setDiscuzName(String discuzName) {
		this.discuzName = discuzName;
	}

	public String getDiscuzIcon() {
		return discuzIcon;
	}

	public void setDiscuzIcon(String discuzIcon) {
		this.discuzIcon = discuzIcon;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
