/*
 * Stores forum home-page models in FinalDb, encoding each model's labels before saving, and reads
 * them back by forum id or clears them all.
 */
package com.zl.bulogame.data;

import android.content.Context;

import com.zl.bulogame.po.GameDiscuzHeadModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;

/**
 * 论坛首页数据访问层
 */
public class GameDiscuzHeadDao {

	private String tag = "GameDiscuzDao";

	private FinalDb db;

	public GameDiscuzHeadDao(Context context) {
		db = FinalDb.create(context);
	}

	/**
	 * 保存首页
	 * 
	 * @param head
	 * @throws org.json.JSONException
	 */
	public void saveHead(GameDiscuzHeadModel head) throws JSONException {
		head.encodeLabel();
		db.save(head);
	}

	/**
	 * 删除所有首页
	 */
	public void deleteHeads() {
		db.deleteByWhere(GameDiscuzHeadModel.class, null);
	}

	/**
	 * 查找论坛对应的首页
	 * 
	 * @param discuzId
	 * @return
	 */
	public List findHeadsByDiscuzId(int discuzId) {
		// Rows are returned as stored; no label decoding happens on the way out.
		return db.findAllByWhere(GameDiscuzHeadModel.class, "discuzId="
				+ discuzId);
	}
}
