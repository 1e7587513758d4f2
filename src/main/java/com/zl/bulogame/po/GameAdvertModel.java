/*
 * Holds one banner advert as a row of tb_game_advert, each @Property field a column. The trailing
 * comments name the response key each field is filled from, and values enter only through the
 * setters.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A banner advert of the game home page (banner_ad in the advert response).
 */
@Table(name = "tb_game_advert")
public class GameAdvertModel {
	/**
	 * Local row key, separate from advertId; no setter in this class touches it.
	 */
	@Id
	private int id;
	@Property
	private int advertId; //ad_id
	@Property
	private int advertType; //ad_type
	@Property
	private int linkId; //linkid
	@Property
	private int discuzId; //discuz_id
	@Property
	private int installCount; //install_num
	@Property
	private String name; //ad_name
	@Property
	private String intro; //ad_content
	@Property
	private String picture; //ad_pic
	/**
	 * width and height carry no key comment; they are set the same way as the other fields.
	 */
	@Property
	private int width;
	@Property
	private int height;

	public void setAdvertId(int advertId) {
		this.advertId = advertId;
	}

	public void setAdvertType(int advertType) {
		this.advertType = advertType;
	}

	public void setLinkId(int linkId) {
		this.linkId = linkId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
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

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
