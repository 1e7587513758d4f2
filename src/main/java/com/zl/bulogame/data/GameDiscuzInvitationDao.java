/*
 * Caches forum post lists in FinalDb. Posts are appended one at a time, cleared per label id, and
 * read back for one forum and label pair, with a debug log of each lookup.
 */
package com.zl.bulogame.data;

import android.content.Context;

import com.zl.bulogame.po.GameDiscuzInvitationModel;
import com.zl.bulogame.util.CrashHandler;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 论坛帖子数据访问层
 */
public class GameDiscuzInvitationDao {
	private String tag = "GameDiscuzDao";
	private FinalDb db;

	public GameDiscuzInvitationDao(Context ctx) {
		db = FinalDb.create(ctx);
	}

	/**
	 * 保存帖子列表
	 * 
	 * @param models
	 */
	public void saveInvitations(List models) {
		for (int i = 0; i < models.size(); i++) {
			db.save(models.get(i));
		}
	}

	/**
	 * 根据标签Id删除帖子列表
	 * 
	 * @param labelId
	 */
	public void deleteInvitationsByLabel(int labelId) {
		// Deletion matches on the label only, so the same label id under other forum ids is
		// cleared too.
		db.deleteByWhere(GameDiscuzInvitationModel.class, "labelId=" + labelId);
	}

	/**
	 * 查找帖子列表
	 * 
	 * @param discuzId
	 * @return
	 */
	public List findInvitations(int discuzId, int labelId) {
		CrashHandler.logDebug(tag, "查询discuz = " + discuzId + " label = "
				+ labelId);
		return db.findAllByWhere(GameDiscuzInvitationModel.class, "labelId="
				+ labelId + " and discuzId=" + discuzId);
	}

}
