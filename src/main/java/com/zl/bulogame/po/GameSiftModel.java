/*
 * Maps one filter option, a numeric siftId with its display name, to a row of tb_game_sift. The id
 * column is a local primary key, separate from siftId.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "tb_game_sift")
public class GameSiftModel {
	@Id
	private int id;// 筛选游戏表的唯一标识

	@Property
	private int siftId;

	@Property
	private String siftName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSiftId() {
		return siftId;
	}

	public void setSiftId(int siftId) {
		this.siftId = siftId;
	}

	public String getSiftName() {
		return siftName;
	}

	public void setSiftName(String siftName) {
		this.siftName = siftName;
	}

}
