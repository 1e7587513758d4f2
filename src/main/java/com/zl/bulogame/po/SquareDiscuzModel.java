/*
 * Holds one forum entry as a row of tb_discuz. Its top members live in memory as daren, a raw List
 * of maps keyed "face" and "uid". They are persisted as the JSON text column darenJson.
 * encodeDarenJson must run before saving to fill darenJson from daren. decodeDarenJson must run
 * after loading to rebuild daren from that text.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "tb_discuz")
public class SquareDiscuzModel {
	@Id
	private int id;// 贴吧的唯一标识

	@Property
	private int discuzId;

	@Property
	private int categoryId;// 贴吧（游戏）所属分类id

	@Property
	private String name;// 贴吧（游戏）名称

	@Property
	private String icon;// 贴吧（游戏） 图标地址

	@Property
	private int tieCounts;// 贴吧（游戏）总帖数

	@Property
	private int singinCounts;// 贴吧（游戏）吧友 签到总数

	/**
	 * Starts empty, so the two JSON methods can run on a new bean. Each element must be a Map with
	 * a String under "face" and an Integer under "uid", because encodeDarenJson casts them that
	 * way.
	 */
	@a_2
	private List daren = new ArrayList();// 贴吧（游戏）达人

	@a_2
	private String tag = "SquareDiscuzModel";

	@a_2
	private static final String USER_ICON = "face";

	@a_2
	private static final String USER_ID = "uid";

	/**
	 * 将List结构的daren字段转换成Json字符串保存在数据库中，已达到兼容SqLite数据库的目的。
	 */
	@Property
	private String darenJson;// 吧友达人 字段

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getTieCounts() {
		return tieCounts;
	}

	public void setTieCounts(int tieCounts) {
		this.tieCounts = tieCounts;
	}

	public int getSinginCounts() {
		return singinCounts;
	}

	public void setSinginCounts(int singinCounts) {
		this.singinCounts = singinCounts;
	}

	public List getDaren() {
		return daren;
	}

	public void setDaren(List daren) {
		this.daren = daren;
	}

	public String getDarenJson() {
		return darenJson;
	}

	public void setDarenJson(String darenJson) {
		this.darenJson = darenJson;
	}

	/**
	 * Appends to daren instead of replacing it, so a second call, or a call on a bean whose list
	 * already has entries, adds duplicate maps. Throws JSONException when darenJson is not a JSON
	 * array, or when an element lacks face or uid. Entries read before the failing element stay in
	 * daren.
	 */
	public void decodeDarenJson() throws JSONException {
		JSONArray jsonArray = new JSONArray(darenJson);
		if (jsonArray.length() > 0) {

		}
		for (int index = 0; index < jsonArray.length(); index++) {

			JSONObject jObject = jsonArray.getJSONObject(index);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(USER_ICON, jObject.getString(USER_ICON));
			map.put(USER_ID, jObject.getInt(USER_ID));
			daren.add(map);
		}
	}

	/**
	 * Rebuilds darenJson from scratch on each call, so an empty daren gives "[]". A map holding
	 * uid 7 and face a.png becomes one array element with those two keys. A map without "uid"
	 * throws NullPointerException on unboxing, and a uid of another type throws
	 * ClassCastException; neither is caught.
	 */
	public void encodeDarenJson() throws JSONException {

		JSONArray jArray = new JSONArray();
		for (Object e : daren) {

			int uid = ((Integer) ((Map) e).get(USER_ID)).intValue();
			String u = ((String) ((Map) e).get(USER_ICON));

			JSONObject object = new JSONObject();
			object.put(USER_ID, uid);
			object.put(USER_ICON, u);
			jArray.put(object);
		}
		darenJson = jArray.toString();
	}
}
