package com.zl.bulogame.db;

import android.content.Context;

import com.zl.bulogame.po.SecretInvitationModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * Cache of the secret community's topic lists, one list per sort type (stored as the topics'
 * labelId).
 */
public class TopicCache {
	private FinalDb db;

	public TopicCache(Context context) {
		db = FinalDb.create(context);
	}

	public List getTopics(int sortType) {
		return db.findAllByWhere(SecretInvitationModel.class, "labelId=?", null, sortType);
	}

	public void deleteTopics(int sortType) {
		db.deleteByWhere(SecretInvitationModel.class, "labelId=?", sortType);
	}

	/**
	 * Saves the topics in list order. Each is encoded first, so its spans are stored as the text
	 * columns that getTopics' callers read back.
	 */
	public void saveTopics(List topics) {
		if (topics == null) {
			return;
		}
		for (int i = 0; i < topics.size(); i++) {
			SecretInvitationModel topic = (SecretInvitationModel) topics.get(i);
			topic.encode();
			db.save(topic);
		}
	}
}
