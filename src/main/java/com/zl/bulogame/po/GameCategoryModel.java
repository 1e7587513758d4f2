package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A list advert of the game home page (list_ad in the advert response); linkid is its category.
 */
@Table(name = "tb_game_category")
public class GameCategoryModel {
	@Id
	private int id;
	@Property
	private int categoryId; //linkid
	@Property
	private int advertType; //ad_type
	@Property
	private int installCount; //install_num
	@Property
	private String name; //ad_name
	@Property
	private String intro; //ad_content
	@Property
	private String picture; //ad_pic

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setAdvertType(int advertType) {
		this.advertType = advertType;
	}

	public void setInstallCount(int installCount) {
		this.installCount = installCount;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}
}
