/*
 * Persists one leaderboard history entry in tb_top_history, with the per-room top scores stored as
 * JSON text in topscore. adapter2Table parses that text into TableTopScore objects once and caches
 * them in tables, which carries a_2 instead of @Property. Later calls return the cache even after
 * setTopscore, unless setTables(null) clears it first. TableTopScore holds one room's leader, and
 * its getLevelString turns the level number into a tier name.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "tb_top_history")
public class TopHistory {

	@Id
	private int id;

	@Property
	private int lastId;

	@Property
	private int discuzId;

	@Property
	private String discuzName;

	@Property
	private String discuzIcon;

	@Property
	private int viewType;
	@Property
	private String name;

	@Property
	private String date;

	/**
	 * JSON array text. Each element is an object with roomid, roomname, uid, nickname, face, score
	 * and level, which adapter2Table reads by those names.
	 */
	@Property
	private String topscore;

	@Property
	private long sdateline;

	@Property
	private long edateline;

	@Property
	private int totalUser;

	/**
	 * Values for viewType, matching the ones in MyTopHistory.
	 */
	@a_2
	public static final int TYPE_LABEL = 0;
	@a_2
	public static final int TYPE_ITEM = 1;
	/**
	 * Null until adapter2Table or setTables assigns it. Setting it to null forces the next
	 * adapter2Table call to parse topscore again.
	 */
	@a_2
	private List tables;

	public List getTables() {
		return tables;
	}

	public void setTables(List tables) {
		this.tables = tables;
	}

	// 将topscore中的JSON解析为TableTopScore列表，结果缓存在tables中
	public List adapter2Table() {
		// Any non-null list, even an empty one, counts as cached and is returned without
		// reparsing.
		if (this.tables != null) {
			return this.tables;
		}

		// The list is assigned before parsing. A JSONException is printed and swallowed, so the
		// objects parsed before the failure stay cached and are returned. For example, three
		// elements where the second lacks "score" yield a cached list holding only the first. Text
		// that is not a JSON array leaves the list empty.
		this.tables = new ArrayList();
		try {
			JSONArray jsonArray = new JSONArray(topscore);
			if (jsonArray.length() > 0) {

			}
			for (int index = 0; index < jsonArray.length(); index++) {
				TableTopScore tableTopScore = new TableTopScore();
				JSONObject jsonObject = jsonArray.getJSONObject(index);
				tableTopScore.setRoomid(jsonObject.getInt("roomid"));
				tableTopScore.setRoomname(jsonObject.getString("roomname"));

				tableTopScore.setUid(jsonObject.getInt("uid"));
				tableTopScore.setNickname(jsonObject.getString("nickname"));
				tableTopScore.setFace(jsonObject.getString("face"));

				tableTopScore.setScore(jsonObject.getInt("score"));
				tableTopScore.setLevel(jsonObject.getInt("level"));
				tables.add(tableTopScore);
			}
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return this.tables;
	}

	/**
	 * Static, so adapter2Table can create it without an outer instance. It has no table
	 * annotations and only lives inside the tables list.
	 */
	public static class TableTopScore {
		private int roomid;
		private String roomname;
		private int uid;
		private String nickname;
		private String face;
		private int score;
		private int level;

		public String getFace() {
			return face;
		}

		public void setFace(String face) {
			this.face = face;
		}

		public int getRoomid() {
			return roomid;
		}

		public void setRoomid(int roomid) {
			this.roomid = roomid;
		}

		public String getRoomname() {
			return roomname;
		}

		public void setRoomname(String roomname) {
			this.roomname = roomname;
		}

		public int getUid() {
			return uid;
		}

		public void setUid(int uid) {
			this.uid = uid;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public int getScore() {
			return score;
		}

		public void setScore(int score) {
			this.score = score;
		}

		public int getLevel() {
			return level;
		}

		/**
		 * Levels 2 to 5 map to four tier names. Every other value, such as 1, 0 or a negative,
		 * falls through to the last name, "新手场". For example, level 3 fails the first test and
		 * matches the second, giving "中级场".
		 */
		public String getLevelString() {
			return level == 2 ? "初级场" : level == 3 ? "中级场" : level == 4 ? "高级场"
					: level == 5 ? "超级场" : "新手场";
		}

		public void setLevel(int level) {
			this.level = level;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTopscore() {
		return topscore;
	}

	public void setTopscore(String topscore) {
		this.topscore = topscore;
	}

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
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

	public int getLastId() {
		return lastId;
	}

	public void setLastId(int lastId) {
		this.lastId = lastId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTotalUser() {
		return totalUser;
	}

	public void setTotalUser(int totalUser) {
		this.totalUser = totalUser;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getSdateline() {
		return sdateline;
	}

	public void setSdateline(long sdateline) {
		this.sdateline = sdateline;
	}

	public long getEdateline() {
		return edateline;
	}

	public void setEdateline(long edateline) {
		this.edateline = edateline;
	}
}
