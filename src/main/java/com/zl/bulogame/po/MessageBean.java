package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

/**
 * One private letter. A row of tb_message; msgid and pmid name it on the server, frontId is the
 * id the server echoes back for a letter sent from here.
 */
@Table(name = "tb_message")
public class MessageBean {
	@Id
	private int id;
	@Property
	private int msgid;
	@Property
	private int pmid;
	@Property
	private int sender; //uid
	@Property
	private int receiver; //fuid
	@Property
	private String content;
	@Property
	private long dateline;
	@Property
	private String picture;
	@Property
	private String picture_thumb;
	@Property
	private int width;
	@Property
	private int height;
	@Property
	private int frontId;
	@Property
	private boolean comMsg; //自己发的消息
	@a_2
	private boolean showTime;
	/** Upload state of a letter being sent: 1 sending, 3 failed, 0 sent. */
	@a_2
	public int inUploadState;

	/**
	 * Letters are equal when msgid and pmid match, the pair the server names a letter by, so a
	 * list's contains finds a reloaded copy of a letter it already shows.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MessageBean) {
			MessageBean bean = (MessageBean) o;
			return msgid == bean.msgid && pmid == bean.pmid;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return msgid * 31 + pmid;
	}

	public int getMsgid() {
		return msgid;
	}

	public void setMsgid(int msgid) {
		this.msgid = msgid;
	}

	public int getPmid() {
		return pmid;
	}

	public void setPmid(int pmid) {
		this.pmid = pmid;
	}

	public int getSender() {
		return sender;
	}

	public void setSender(int sender) {
		this.sender = sender;
	}

	public void setReceiver(int receiver) {
		this.receiver = receiver;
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

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public void setPicture_thumb(String picture_thumb) {
		this.picture_thumb = picture_thumb;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFrontId() {
		return frontId;
	}

	public void setFrontId(int frontId) {
		this.frontId = frontId;
	}

	public boolean isComMsg() {
		return comMsg;
	}

	public void setComMsg(boolean comMsg) {
		this.comMsg = comMsg;
	}

	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}
}
