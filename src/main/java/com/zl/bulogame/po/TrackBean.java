/*
 * Holds one row of table tb_track for the afinal SQLite layer, with a getter and setter for each
 * field. Its fields match the discuz, type, title, extras and dateline fields of TopicItemModel
 * under underscore names such as discuz_id, and it has no fuid, lastId, topicId or editable field.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * No constructor is declared, so Java supplies the no-argument one, and a new instance starts with
 * every field at 0 or null.
 */
@Table(name="tb_track")
public class TrackBean {
	
	@Id
	private int id;
	
	@Property
	private int discuz_id;
	
	@Property
	private String discuz_name;
	
	@Property
	private String discuz_icon;
	
	@Property
	private int type;
	
	@Property
	private String title;
	
	@Property
	private int extras;
	
	@Property
	private long dateline;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDiscuz_id() {
		return discuz_id;
	}

	public void setDiscuz_id(int discuz_id) {
		this.discuz_id = discuz_id;
	}

	public String getDiscuz_name() {
		return discuz_name;
	}

	public void setDiscuz_name(String discuz_name) {
		this.discuz_name = discuz_name;
	}

	public String getDiscuz_icon() {
		return discuz_icon;
	}

	public void setDiscuz_icon(String discuz_icon) {
		this.discuz_icon = discuz_icon;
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

}
