/*
 * Row of the tb_my_community table, mapped through afinal annotations, describing one community
 * with its name, icon, notice, latest thread and topic count. The list of featured users (darens)
 * is marked @Transient and mirrored in darensJson. encodeDarenJson turns the list into JSON before
 * a save, and decodeDarenJson rebuilds the list after a load. Each entry is a Map holding face,
 * uid and gender.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  类说明：我的圈子表
 */
@Table(name = "tb_my_community")
public class CommunityModel {
	@Id
	private int id;
	/**
	 * discuz 圈子名称
	 */
	@Property
	private String discuzName;
	/**
	 * 圈子图标
	 */
	@Property
	private String discuzIcon;
	@Transient
	private List darens = new ArrayList();
	
	@Property
	private String darensJson = "";
	/**
	 * 圈子的id
	 */
	@Property
	private int discuzId;
	/**
	 * 圈子公告
	 */
	@Property
	private String discuzMood;
	/**
	 * 最新会话ID
	 */
	@Property
	private int latestInvitationId;
	/**
	 * 最新会话主题
	 */
	@Property
	private String latestInvitationTitle = "";
	
	/**
	 * 圈子言论数
	 */
	@Property
	private int topicNum;
	/**
	 * 类型
	 */
	@Property
	private int type;
	
	/**
	 * These keys are shared by encode and decode, so renaming one changes both the stored JSON and
	 * the map entries.
	 */
	@Transient
	private static final String USER_ICON = "face";
	@Transient
	private static final String USER_ID = "uid";
	@Transient
	private static final String GENDER = "gender";
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDiscuzName() {
		return discuzName;
	}
	public void setDiscuzName(String discuzName) {
		this.discuzName = discuzName;
	}
	public String getDiscuzIcon() {
		return discuzIcon;
	}
	public void setDiscuzIcon(String discuzIcon) {
		this.discuzIcon = discuzIcon;
	}
	public List getDarens() {
		return darens;
	}
	/**
	 * Appends one map rather than replacing the list; a null list is recreated first.
	 */
	public void setDarens(Map map) {
		if(null == darens) darens = new ArrayList();
		darens.add(map);
	}
	public int getDiscuzId() {
		return discuzId;
	}
	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}
	
	public String getDiscuzMood() {
		return discuzMood;
	}
	public void setDiscuzMood(String discuzMood) {
		this.discuzMood = discuzMood;
	}

	public int getLatestInvitationId() {
		return latestInvitationId;
	}
	public void setLatestInvitationId(int latestInvitationId) {
		this.latestInvitationId = latestInvitationId;
	}
	public String getLatestInvitationTitle() {
		return latestInvitationTitle;
	}
	public void setLatestInvitationTitle(String latestInvitationTitle) {
		this.latestInvitationTitle = latestInvitationTitle;
	}

	public String getDarensJson() {
		return darensJson;
	}
	public void setDarensJson(String darensJson) {
		this.darensJson = darensJson;
	}
	/**
	 * 解码达人JSON字段
	 * @throws JSONException
	 */
	public void decodeDarenJson() throws JSONException{
		// A null or empty string leaves darens unchanged.
		if(null != darensJson && !"".equals(darensJson)){
			JSONArray jArray = new JSONArray(darensJson);
			if(jArray.length() > 0){

			}
			// Entries are appended to whatever darens already holds, so decoding twice doubles the
			// list. A missing key throws partway, keeping the entries added before it.
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObj = jArray.getJSONObject(i);
				Map map = new HashMap();
				map.put(USER_ICON, jObj.getString(USER_ICON));
				map.put(USER_ID, jObj.getInt(USER_ID));
				map.put(GENDER, jObj.getInt(GENDER));
				darens.add(map);
			}
		}
	}
	public void encodeDarenJson() throws JSONException{
		JSONArray jArray = new JSONArray();
		for (Iterator iterator = darens.iterator(); iterator
				.hasNext();) {
			Map map = (Map) iterator.next();
			// Each map must hold Integer values for uid and gender; a missing value fails when it
			// is unboxed, and a different type throws ClassCastException.
			int userId = (Integer) map.get(USER_ID);
			int gender = (Integer) map.get(GENDER);
			String userIcon = (String)map.get(USER_ICON);
			//编码
			JSONObject dObj = new JSONObject();
			dObj.put(USER_ID, userId);
			dObj.put(USER_ICON, userIcon);
			dObj.put(GENDER, gender);
			jArray.put(dObj);
		}
		// An empty list encodes to "[]", not to the empty string.
		darensJson = jArray.toString();
	}
	public int getTopicNum() {
		return topicNum;
	}
	public void setTopicNum(int newTopicNum) {
		this.topicNum = newTopicNum;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
