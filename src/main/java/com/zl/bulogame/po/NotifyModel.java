package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * An activity notice of the notice list. mtype 1 is plain text, 2 links a news page and 3 a
 * topic; linkdata holds the link as JSON ({"url"} or {"discuz_id", "topic_id"}).
 */
@Table(name = "tb_notify_model")
public class NotifyModel {
	@Id
	private int id;
	@Property
	private int noticeId; //the server's id of the notice
	@Property
	private int mtype;
	@Property
	private String title;
	@Property
	private String content;
	@Property
	private String pic;
	@Property
	private String linkdata;
	@Property
	private long dateline;

	public int getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(int noticeId) {
		this.noticeId = noticeId;
	}

	public int getMtype() {
		return mtype;
	}

	public void setMtype(int mtype) {
		this.mtype = mtype;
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

	public String getLinkdata() {
		return linkdata;
	}

	public void setLinkdata(String linkdata) {
		this.linkdata = linkdata;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}
}
