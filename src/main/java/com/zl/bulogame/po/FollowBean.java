/*
 * Stores one feed post as a row of tb_follow: afinal's @Table maps the class, @Id the local key
 * and each @Property field a column. CommentBean extends it with only its own @Table, so the same
 * columns also fill tb_comment. The class holds data only; its accessors copy values in and out
 * unchanged.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A post in the followed users' feed (FollowDao) with its optional latest reply kept as JSON
 * text. temp 1 marks the local welcome post of the system helper.
 */
@Table(name = "tb_follow")
public class FollowBean {
	/**
	 * Local row key, apart from uid and topic_id; no accessor in this class touches it.
	 */
	@Id
	private int id;
	@Property
	private int mtype;
	@Property
	private int uid;
	@Property
	private String nickname;
	@Property
	private String face;
	@Property
	private int topic_id;
	@Property
	private String title;
	@Property
	private String content;
	@Property
	private String pic;
	@Property
	private int width;
	@Property
	private int height;
	/**
	 * dateline is the one long column; the other numbers are ints.
	 */
	@Property
	private long dateline;
	@Property
	private int discuz_id;
	@Property
	private String discuz_name;
	@Property
	private int replay_count;
	@Property
	private int floor;
	@Property
	private int gender;
	@Property
	private int level;
	@Property
	private int score;
	/**
	 * A String column, so the nested reply object is stored as its JSON text and must be parsed
	 * again after a read; it stays null until setReply is called.
	 */
	@Property
	private String reply;
	/**
	 * An int that defaults to 0, so only a bean given setTemp(1) is taken as the welcome post.
	 */
	@Property
	private int temp;

	public int getMtype() {
		return mtype;
	}

	public void setMtype(int mtype) {
		this.mtype = mtype;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public int getTopic_id() {
		return topic_id;
	}

	public void setTopic_id(int topic_id) {
		this.topic_id = topic_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public int getDiscuz_id() {
		return discuz_id;
	}

	public void setDiscuz_id(int discuz_id) {
		this.discuz_id = discuz_id;
	}

	public void setDiscuz_name(String discuz_name) {
		this.discuz_name = discuz_name;
	}

	public int getReplay_count() {
		return replay_count;
	}

	public void setReplay_count(int replay_count) {
		this.replay_count = replay_count;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	/**
	 * level and score have setters only; this class never reads them back.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public int getTemp() {
		return temp;
	}

	public void setTemp(int temp) {
		this.temp = temp;
	}
}
