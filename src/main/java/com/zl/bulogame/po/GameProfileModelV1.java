/*
 * Maps one pregnancy-information category to a row of the afinal SQLite table tb_game_profile,
 * keyed by id, with its order, category ID, name and a JSON text of its contents as columns. The
 * categoryList field is marked a_2 and holds those contents as objects. Nothing in this class
 * converts between categoryList and categoryListJson, so callers must keep the two in step
 * themselves.
 */
package com.zl.bulogame.po;

import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

/**
 * 孕期资讯
 */
@Table(name = "tb_game_profile")
public class GameProfileModelV1 {
    @Id
    private int id; //主键
    @Property
    private int orderId; //主序列号
    @Property
    private int discuzId; //孕期资讯分类ID
    @Property
    private String categoryName; //分类名称
    @Property
    private String categoryListJson; //分类内容(保存成json)
    /**
     * Raw List, so its element type is unchecked; it is never filled from categoryListJson here.
     */
    @a_2
    private List categoryList; //转换成对象之后的内容

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getDiscuzId() {
        return discuzId;
    }

    public void setDiscuzId(int discuzId) {
        this.discuzId = discuzId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryListJson() {
        return categoryListJson;
    }

    public void setCategoryListJson(String categoryListJson) {
        this.categoryListJson = categoryListJson;
    }

    public List getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List categoryList) {
        this.categoryList = categoryList;
    }
}
