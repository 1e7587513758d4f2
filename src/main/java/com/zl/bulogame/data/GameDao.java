/*
 * Caches game adverts, categories and featured picks in FinalDb, and keeps request tokens keyed by
 * request code. Each list is saved row by row, and each table is cleared as a whole by its delete
 * method. Tokens are removed per request code or upserted by saveOrUpdateToken.
 */
package com.zl.bulogame.data;

import android.content.Context;

import com.zl.bulogame.po.GameAdvertModel;
import com.zl.bulogame.po.GameCategoryModel;
import com.zl.bulogame.po.GameSiftModel;
import com.zl.bulogame.po.RequestToken;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 游戏数据访问类
 */
public class GameDao {
    private String tag = "GameDao";
    private FinalDb db;

    public GameDao(Context context) {
        db = FinalDb.create(context);
    }

    /**
     * 保存广告
     * 
     * @param advertModels
     */
    public void saveAdverts(List advertModels) {
        // Rows are appended, not replaced; deleteAdverts is how old rows are cleared first.
        for (int i = 0; i < advertModels.size(); i++) {
            db.save(advertModels.get(i));
        }
    }

    /**
     * 保存分类
     * 
     * @param categoryModels
     */
    public void saveCategories(List categoryModels) {
        for (int i = 0; i < categoryModels.size(); i++) {
            db.save(categoryModels.get(i));
        }
    }

    /**
     * 保存游戏精选
     * 
     * @param siftModels
     */
    public void saveSifts(List siftModels) {
        for (int i = 0; i < siftModels.size(); i++) {
            db.save(siftModels.get(i));
        }
    }

    /**
     * 删除广告
     */
    public void deleteAdverts() {
        db.deleteByWhere(GameAdvertModel.class, null);
    }

    /**
     * 删除分类
     */
    public void deleteCategories() {
        db.deleteByWhere(GameCategoryModel.class, null);
    }

    /**
     * 删除精选
     */
    public void deleteSifts() {
        db.deleteByWhere(GameSiftModel.class, null);
    }

    /**
     * 删除令牌
     * 
     * @param reqCode
     */
    public void deleteTokensByReqCode(int reqCode) {
        db.deleteByWhere(RequestToken.class, "reqCode=" + reqCode);
    }

    /**
     * 保存或者更新令牌
     * 
     * @param token
     */
    public void saveOrUpdateToken(RequestToken token) {
        // A request code of 0 is treated as unset, so such tokens are never stored.
        if (token == null || token.getReqCode() == 0)
            return;
        RequestToken where = (RequestToken) db.getUnique(RequestToken.class, "reqCode="
                + token.getReqCode());
        // With no stored row the token is inserted. Otherwise only the two datetimes are copied
        // onto the stored row, which keeps its id and other fields.
        if (where == null) {
            db.save(token);
        } else {
            where.setLocalDatetime(token.getLocalDatetime());
            where.setServerDatetime(token.getServerDatetime());
            db.update(where);
        }
    }
}
