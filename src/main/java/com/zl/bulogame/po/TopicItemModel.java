/*
 * Holds one topic row for the afinal SQLite layer, mapped to table tb_topic_item, with a getter
 * and setter for each field so the library and callers can fill and read it. Every field except
 * editable is tagged @Property; editable carries @a_2 instead.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

@Table(name = "tb_topic_item")
public class TopicItemModel {
	
	@Id
	private int id;
	
	@Property
	private int fuid;
	
	@Property
	private int lastId;
	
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
	
	@Property
	private int extras;
	
	@Property
	private long dateline;
	
	@a_2
	private boolean editable;
	
	@Property
	private int topicId;
	
	/**
	 * Explicit no-argument constructor; fields start at Java defaults (0, null, false).
	 */
	public TopicItemModel(){
		
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFuid() {
		return fuid;
	}

	public void setFuid(int fuid) {
		this.fuid = fuid;
	}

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

	public String getDiscuzName() {
		return discuzName;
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

	public int getType() {
		return type;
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

	public int getExtras() {
		return extras;
	}

	public void setExtras(int extras) {
		this.extras = extras;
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

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
}
