/*
 * Plain in-memory bean with no table annotations, so nothing here saves it. It groups a
 * leaderboard leader's face, nickname, uid, score and places, and the current user's own score,
 * places and prize. It also holds a forum's id, name and icon, plus the latest round's name, date,
 * start and end times, room and level. viewType selects between the two constants below, but
 * nothing here restricts it to them.
 */
package com.zl.bulogame.po;

public class MyTopHistory {

	/**
	 * Values meant for viewType. TopHistory declares the same 0 and 1, so a viewType copied from a
	 * TopHistory keeps its meaning here.
	 */
	public static final int TYPE_LABEL = 0;
	public static final int TYPE_ITEM = 1;
	/** 头像 **/
	private String topFace;
	/** 昵称 **/
	private String topNickname;
	private int topUid;
	private int topScore;
	private int topPlaces;

	/**
	 * The user's own result, kept beside the top* fields so one row can show both. Nothing here
	 * compares or derives the two.
	 */
	private int myscore;
	private int myplaces;
	private String myprize;

	private int hid;
	private int viewType;

	private int discuzId;
	private String discuzName;
	private String discuzIcon;

	private int lastId;// 最新的游戏id
	private String name;// 最新的游戏名称
	/**
	 * Kept as free text next to the long sdateline and edateline; no conversion between the date
	 * forms happens here.
	 */
	private String date;
	private long sdateline;// 比赛开始时间
	private long edateline;// 比赛结束时间
	private int roomid;// 场id
	private String roomname;// 场景名称
	/**
	 * Raw level number. TopHistory.TableTopScore.getLevelString turns such a number into a tier
	 * name, but this class offers no such mapping.
	 */
	private int level;

	public int getTopUid() {
		return topUid;
	}

	public void setTopUid(int topUid) {
		this.topUid = topUid;
	}

	public String getTopNickname() {
		return topNickname;
	}

	public void setTopNickname(String topNickname) {
		this.topNickname = topNickname;
	}

	public String getTopFace() {
		return topFace;
	}

	public void setTopFace(String topFace) {
		this.topFace = topFace;
	}

	public int getTopScore() {
		return topScore;
	}

	public void setTopScore(int topScore) {
		this.topScore = topScore;
	}

	public int getTopPlaces() {
		return topPlaces;
	}

	public void setTopPlaces(int topPlaces) {
		this.topPlaces = topPlaces;
	}

	public int getMyscore() {
		return myscore;
	}

	public void setMyscore(int myscore) {
		this.myscore = myscore;
	}

	public int getMyplaces() {
		return myplaces;
	}

	public void setMyplaces(int myplaces) {
		this.myplaces = myplaces;
	}

	public String getMyprize() {
		return myprize;
	}

	public void setMyprize(String myprize) {
		this.myprize = myprize;
	}

	public int getHid() {
		return hid;
	}

	public void setHid(int hid) {
		this.hid = hid;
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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
