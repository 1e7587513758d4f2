/*
 * Parses private-message session JSON into SessionBean and SessionSeq objects and stores them in
 * the local FinalDb database. parseSession normalizes each session to the other party: it compares
 * the sender uid with the logged-in uid captured at construction to decide which side's uid, name,
 * face and gender to keep. The replace methods wipe and rewrite whole tables. The sequence queries
 * page backwards through tb_session_seq by row id, starting from the row of a given pmid and
 * taking 50 rows at a time.
 */
package com.zl.bulogame.data;

import android.content.Context;
import android.text.TextUtils;

import com.zl.bulogame.po.FollowSeq;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.po.SessionSeq;
import com.zl.bulogame.ui.Global;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionDao {
	private FinalDb db;
	private Context appContext;
	/**
	 * Read once in the constructor. If the logged-in user changes, a new SessionDao is needed for
	 * parseSession to pick the correct side.
	 */
	private int myUid;

	public SessionDao(Context context) {
		this.appContext = context.getApplicationContext();
		this.db = FinalDb.create(this.appContext);
		this.myUid = Global.get().getUid();
	}

	public Comparator seqComparator = new SessionSeqComparator(this);

	public String buildSessionSeqString(int pmid) {
		StringBuilder sb = new StringBuilder();
		SessionSeq seq = (SessionSeq) db.getUnique(SessionSeq.class, "pmid=" + pmid);
		// When no row is stored for pmid, last is 0 and the query asks for ids below 0.
		int last = seq != null ? seq.getId() : 0;
		String sql = String
				.format(Locale.getDefault(),
						"select id,pmid from tb_session_seq where id < %d order by id desc limit %d",
						last, 50);
		List<DbModel> list = db.findDbModelListBySQL(sql, FollowSeq.class);
		for (int i = 0; i < list.size(); i++) {
			// Example: rows with pmid 9 and then 4 produce "9|4|", with a trailing separator after
			// every entry.
			sb.append(list.get(i).getInt("pmid")).append("|");
		}
		return sb.toString();
	}

	public boolean hasMoreSeq(int pmid) {
		SessionSeq seq = (SessionSeq) db.getUnique(SessionSeq.class, "pmid=" + pmid);
		int last = seq != null ? seq.getId() : 0;
		// Counts rows older than the given pmid's row, using the same starting id and 50-row limit
		// as buildSessionSeqString.
		String sql = String.format(Locale.getDefault(),
				"id < %d order by id desc limit %d", last, 50);
		return db.getCount(SessionSeq.class, sql) > 0;
	}

	public void replaceSessions(List sessions) {
		// The delete runs for any input, with no null or empty check.
		db.deleteByWhere(SessionBean.class, null);
		db.batchSave(sessions);
	}

	public void replaceSessionSeqs(List seqs) {
		db.deleteByWhere(SessionSeq.class, null);
		db.batchSave(seqs);
	}

	public List parseSessionSeqs(JSONArray array) {
		int count = array.length();
		List<SessionSeq> list = new ArrayList<SessionSeq>(count);
		for (int i = 0; i < count; i++) {
			try {
				JSONObject json = array.getJSONObject(i);
				SessionSeq seq = new SessionSeq();
				seq.setPmid(json.getInt("pmid"));
				// Entries missing pmid or dateline are left out of the list.
				seq.setDateline(json.getLong("dateline"));
				list.add(seq);
			} catch (JSONException e) {
			}
			Collections.sort(list,seqComparator);
		}
		return list;
	}

	public SessionBean parseSession(JSONObject json) {
		SessionBean sbean = null;
		try {
			sbean = new SessionBean();
			sbean.setMsgid(json.getInt("msgid"));
			sbean.setPmid(json.getInt("pmid"));
			sbean.setFunreadnum(json.getInt("funreadnum"));
			sbean.setDateline(json.getLong("dateline"));
			// If the session's uid is the logged-in uid, the f_ fields describe the other party;
			// otherwise the plain fields do. Either way, fuid ends up as the other user's uid.
			if (myUid == json.getInt("uid")) {// 我开启的会话
				sbean.setFuid(json.getInt("fuid"));
				sbean.setNickname(json.getString("f_nickname"));
				sbean.setFace(json.getString("f_face"));
				sbean.setGender(json.getInt("f_gender"));
			} else {// 我被动接受的会话
				sbean.setFuid(json.getInt("uid"));
				sbean.setNickname(json.getString("nickname"));
				sbean.setFace(json.getString("face"));
				sbean.setGender(json.getInt("gender"));
			}
			String content = json.getString("content");
			// An empty content becomes the other party's nickname followed by a picture notice, so
			// the list still shows a line of text.
			sbean.setContent(TextUtils.isEmpty(content) ? sbean.getNickname()
					+ "发了一张图片" : content);
		} catch (JSONException e) {
			// Unlike parseNotify, any missing key gives null here, and parseSessions leaves that
			// entry out.
			sbean = null;
		}
		return sbean;
	}

	public List parseSessions(JSONArray array) {
		int count = array.length();
		List<SessionBean> list = new ArrayList<SessionBean>(count);
		for (int i = 0; i < count; i++) {
			try {
				SessionBean sbean = parseSession(array.getJSONObject(i));
				if (sbean != null) {
					list.add(sbean);
				}
			} catch (JSONException e) {
			}
		}
		return list;
	}

	public SessionBean findSessionByFuid(int fuid) {
		// Looks up the stored session with this other party by fuid and returns whatever getUnique
		// finds.
		SessionBean bean = (SessionBean) db.getUnique(SessionBean.class, "fuid=" + fuid);
		return bean;
	}

}
