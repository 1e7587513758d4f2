package com.zl.bulogame.po;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

/**
 * A pushed or listed notice (NotifyDao). type tells its kind, msgid names it on the server, and
 * count says how often the same msgid arrived. Serializable, as it travels in the "notify" extra
 * of the refresh broadcast.
 */
@Table(name = "tb_notify")
public class NotifyBean implements Serializable {
	@a_2
	private static final long serialVersionUID = 1L;
	@Id
	private int id;
	@Property
	private int type;
	@Property
	private int msgid;
	@Property
	private int fuid;
	@Property
	private int gender;
	@Property
	private String nickname;
	@Property
	private String title;
	@Property
	private String face;
	@Property
	private String content;
	@Property
	private long dateline;
	@Property
	private String append; //附加数据(json)
	@Property
	private int count;
	/** Extra values of some kinds that are not stored, e.g. "b" and "r" of type 14. */
	@a_2
	public int arg0;
	@a_2
	public int arg1;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMsgid() {
		return msgid;
	}

	public void setMsgid(int msgid) {
		this.msgid = msgid;
	}

	public int getFuid() {
		return fuid;
	}

	public void setFuid(int fuid) {
		this.fuid = fuid;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public String getAppend() {
		return append;
	}

	public void setAppend(String append) {
		this.append = append;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
