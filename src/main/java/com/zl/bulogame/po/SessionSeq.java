package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * Order of the private-letter sessions: one row per pmid with the dateline of its latest message.
 */
@Table(name = "tb_session_seq")
public class SessionSeq {
	@Id
	private int id;
	@Property
	private int pmid;
	@Property
	private long dateline;

	public int getId() {
		return id;
	}

	public int getPmid() {
		return pmid;
	}

	public void setPmid(int pmid) {
		this.pmid = pmid;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}
}
