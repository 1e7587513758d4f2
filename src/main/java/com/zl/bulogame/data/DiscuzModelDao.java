/*
 * Stores forum models in the local FinalDb database. encode is called on each model before it is
 * saved and decode on each one after it is loaded, so callers only handle decoded models.
 */
package com.zl.bulogame.data;

import android.content.Context;

import com.zl.bulogame.po.DiscuzModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;

/**
 * 论坛数据访问层
 */
public class DiscuzModelDao {

	private String tag = "DiscuzModelDao";
	private FinalDb db;

	public DiscuzModelDao(Context ctx) {
		db = FinalDb.create(ctx);
	}

	/**
	 * 批量保存论坛
	 * 
	 * @param models
	 * @throws org.json.JSONException
	 */
	public void saveAll(List models) throws JSONException {
		for (int i = 0; i < models.size(); i++) {
			DiscuzModel model = (DiscuzModel) models.get(i);
			model.encode();
			db.save(model);
		}
	}

	/**
	 * 删除所有论坛
	 */
	public void deleteAll() {
		// A null where clause deletes every row of the table.
		db.deleteByWhere(DiscuzModel.class, null);
	}

	/**
	 * 删除对应某个论坛
	 * 
	 * @param id
	 */
	public void deleteByDiscuzId(int id) {
		db.deleteByWhere(DiscuzModel.class, "discuzId=" + id);
	}

	/**
	 * 返回所有论坛
	 * 
	 * @return
	 * @throws org.json.JSONException
	 */
	public List loadAll() throws JSONException {
		// Models come back in whatever order the database returns them, and each is decoded in
		// place.
		List models = db.findAll(DiscuzModel.class);
		for (int i = 0; i < models.size(); i++) {
			DiscuzModel model = (DiscuzModel) models.get(i);
			model.decode();
		}
		return models;
	}
}
