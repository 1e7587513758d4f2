package com.zl.bulogame.db;

import android.content.Context;

import com.zl.bulogame.po.LabelModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * Cache of the category labels of a list, kept under the list's token (categoryToken).
 */
public class LabelDao {
	private FinalDb db;

	public LabelDao(Context context) {
		db = FinalDb.create(context);
	}

	public List getLabels(int token) {
		return db.findAllByWhere(LabelModel.class, "categoryToken=?", "id", token);
	}

	public void deleteLabels(int token) {
		db.deleteByWhere(LabelModel.class, "categoryToken=?", token);
	}

	public void insertLabels(List labels) {
		for (int i = 0; i < labels.size(); i++) {
			db.save(labels.get(i));
		}
	}
}
