package com.zl.bulogame.db;

import android.content.Context;

import com.zl.bulogame.po.NotifyModel;
import com.zl.bulogame.util.CrashHandler;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity notices: parsed from the notice list response and kept in the database.
 */
public class NotifyStore {

	/** Every stored notice, newest first. */
	public static List loadAll(Context context) {
		return FinalDb.create(context).findAll(NotifyModel.class, "dateline desc");
	}

	/**
	 * One notice per entry of {id, mtype, title, content, pic, linkdata, dateline}; linkdata may
	 * be a JSON object or its text. An entry missing a key is skipped.
	 */
	public static List parse(JSONArray array) {
		List notices = new ArrayList(array.length());
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject json = array.getJSONObject(i);
				NotifyModel notice = new NotifyModel();
				notice.setNoticeId(json.getInt("id"));
				notice.setMtype(json.getInt("mtype"));
				notice.setTitle(json.getString("title"));
				notice.setContent(json.getString("content"));
				notice.setPic(json.getString("pic"));
				notice.setLinkdata(json.getString("linkdata"));
				notice.setDateline(json.getLong("dateline"));
				notices.add(notice);
			} catch (JSONException e) {
				CrashHandler.printError(e);
			}
		}
		return notices;
	}

	/** Stores the notices; a stored notice with the same server id is replaced. */
	public static void saveAll(Context context, List notices) {
		FinalDb db = FinalDb.create(context);
		for (int i = 0; i < notices.size(); i++) {
			NotifyModel notice = (NotifyModel) notices.get(i);
			db.deleteByWhere(NotifyModel.class, "noticeId=?", notice.getNoticeId());
			db.save(notice);
		}
	}
}
