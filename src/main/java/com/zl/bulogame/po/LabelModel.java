/*
 * Maps a category label to a row of the afinal SQLite table tb_catetory_label, holding a category
 * id, token and name with plain accessors.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "tb_catetory_label")
public class LabelModel {
    /**
     * Annotated as the key but has no accessor in this class, so other classes cannot read or set
     * it except by reflection.
     */
    @Id
    private int id;
    @Property
    private int categoryId;
    @Property
    private int categoryToken;
    @Property
    private String categoryName;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryToken() {
        return categoryToken;
    }

    public void setCategoryToken(int categoryToken) {
        this.categoryToken = categoryToken;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
