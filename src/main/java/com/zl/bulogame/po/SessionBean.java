/*
 * Persists one chat session as a row of tb_session and implements Serializable, so the bean can be
 * handed on in serialized form. Identity rests on pmid alone through equals and hashCode. Two
 * beans with the same pmid but different id, content or counters are therefore equal, and a
 * HashSet or HashMap keeps only one of them.
 */
package com.zl.bulogame.po;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

/**
 * SessionBean聊天记录
 */
@Table(name = "tb_session")
public class SessionBean implements Serializable {
	/**
	 * Fixed value so the serialized form stays readable when fields change compatibly; it also
	 * carries a_2 like the other non-column members.
	 */
	@a_2
	private static final long serialVersionUID = -5817463970761993721L;
	@Id
	private int id;
	@Property
	private int fuid;
	@Property
	private String nickname;
	@Property
	private String face;
	@Property
	private String content;// 内容
	@Property
	private long dateline;// 时间戳
	@Property
	private int msgid;
	@Property
	private int gender;
	/**
	 * Two separate unread counters, this one and funreadnum. Neither is derived from the other
	 * here.
	 */
	@Property
	private int unreadCount;// 未读数量
	@Property
	private int pmid;
	@Property
	private int funreadnum;// 未读信息数量

	/**
	 * Only pmid is compared, and the row id and all message fields are ignored. A bean with pmid 5
	 * equals any other bean with pmid 5; any non-SessionBean, and null, is unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof SessionBean) {
			SessionBean bean = (SessionBean) o;
			return (pmid == bean.pmid) ? true : false;
		}
		return false;
	}

	/**
	 * Returns pmid itself, so beans equal under equals share a hash. Changing pmid while a bean
	 * sits in a hash-based collection leaves it under its old hash, where lookups miss it.
	 */
	@Override
	public int hashCode() {
		return pmid;
	}

	public int getPmid() {
		return pmid;
	}

	public void setPmid(int pmid) {
		this.pmid = pmid;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getFuid() {
		return fuid;
	}

	public void setFuid(int fuid) {
		this.fuid = fuid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public int getMsgid() {
		return msgid;
	}

	public void setMsgid(int msgid) {
		this.msgid = msgid;
	}

	public int getFunreadnum() {
		return funreadnum;
	}

	public void setFunreadnum(int funreadnum) {
		this.funreadnum = funreadnum;
	}
}
