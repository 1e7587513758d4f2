/*
 * Describes one community in the user's list with name, icon, latest thread and thread count, plus
 * its member users. The member list is @Transient and round-trips through usersJson: encode writes
 * users out as JSON, and decode rebuilds them. Each entry is a Map holding face and user_id.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明：我的圈子model
 */
public class DiscuzModel {
	@Id
	private int id;
	/**
	 * discuz 圈子id
	 */
	@Property
	private int discuzId;
	/**
	 * discuz 圈子名称
	 */
	@Property
	private String discuzName;
	/**
	 * 圈子图标
	 */
	@Property
	private String  discuzIcon;
	
	/**
	 * 最新会话主题
	 */
	@Property
	private String latestInvitation;
	
	@Transient
	private List users;
	/**
	 * 会话数
	 */
	@Property
	private int invitationCount;
	@Property
	private String usersJson;
	
	public int getDiscuzId() {
		return discuzId;
	}
	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}
	public int getInvitationCount() {
		return invitationCount;
	}
	public void setInvitationCount(int invitationCount) {
		this.invitationCount = invitationCount;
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
	public String getLatestInvitation() {
		return latestInvitation;
	}
	public void setLatestInvitation(String latestInvitation) {
		this.latestInvitation = latestInvitation;
	}
	public List getUsers() {
		return users;
	}
	public void setUsers(List users) {
		this.users = users;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUsersJson() {
		return usersJson;
	}
	public void setUsersJson(String usersJson) {
		this.usersJson = usersJson;
	}
	
	/**
	 * 解码
	 * @throws JSONException 
	 */
	public void decode() throws JSONException{
		// A null or empty string leaves users as it is.
		if(usersJson != null && !"".equals(usersJson)){
			JSONArray jArray = new JSONArray(usersJson);
			if(null == users){
				users = new ArrayList();
			}
			
			// Entries are appended to any existing list, so decoding twice doubles it. An entry
			// without face or an int user_id throws partway, keeping the entries added before it.
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObj = jArray.getJSONObject(i);
				Map map = new HashMap();
				map.put("face", jObj.getString("face"));
				map.put("user_id", jObj.getInt("user_id"));
				users.add(map);
			}
		}
	}
	
	/**
	 * 编码
	 * @throws JSONException
	 */
	public void encode() throws JSONException {
		// A null list encodes to the empty string, while an empty list encodes to "[]"; decode
		// treats only the first as no data.
		if(users != null){
			JSONArray jArray = new JSONArray();
			for (Iterator iterator = users.iterator(); iterator
					.hasNext();) {
				Map map = (Map) iterator.next();
				JSONObject jsonObj = new JSONObject();
				// With org.json, putting a null value removes the key. A map without face
				// therefore writes an object without it, and decode later throws on that entry.
				jsonObj.put("user_id", map.get("user_id"));
				jsonObj.put("face", map.get("face"));
				jArray.put(jsonObj);
			}
			usersJson = jArray.toString();
		}else{
			usersJson = "";
		}
	}
}
