/*
 * Holds one red-envelope entry: its community, room, ids, date and the prize. The prize is gold
 * (jinbi), items (daoju, stored as a JSON array string) or both, as given by prizeType.
 * getPropArray parses the item string on demand.
 */
package com.zl.bulogame.po;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 类说明：红包bean
 */
public class CouponBean {
	private String title;
	
	private int discuzId;
	/**
	 * 红包类型
	 */
	private int type;	
	
	private int hid;	
	
	private int roomId;
	
	private int lastId;

	 /** 金币奖励*/
	private int jinbi;
	 /** 道具奖励,json字符串，转换成JSONArray*/
	private String daoju;
	/** 奖励类型，取值见 GOLD、KEY、GOLD_AND_KEY*/
	private int prizeType;
	
	 /**
	  * The allowed prizeType values: 1 for gold, 2 for a gift code, 3 for a gift with gold.
	  */
	 public final static int GOLD  = 1;//金币
     public final static int KEY   = 2;//礼品兑换码
     public final static int GOLD_AND_KEY = 3;//礼品带金币
     
	public int getLastId() {
		return lastId;
	}
	public void setLastId(int lastId) {
		this.lastId = lastId;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * The dateline is a long, unlike the int ids above.
	 */
	private long dateline;
	public long getDateline() {
		return dateline;
	}
	public void setDateline(long dateline) {
		this.dateline = dateline;
	}
	public int getPrizeType() {
		return prizeType;
	}
	public void setPrizeType(int prizeType) {
		this.prizeType = prizeType;
	}
	public int getDiscuzId() {
		return discuzId;
	}
	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}
	public int getHid() {
		return hid;
	}
	public void setHid(int hid) {
		this.hid = hid;
	}
	public int getRoomId() {
		return roomId;
	}
	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}
	public int getJinbi() {
		return jinbi;
	}
	public void setJinbi(int jinbi) {
		this.jinbi = jinbi;
	}
	public String getDaoju() {
		return daoju;
	}
	/**
	 * 获取道具数组
	 * @return 解析失败或为空时返回 null
	 */
	public JSONArray getPropArray() {
		// Parses daoju again on each call and returns a new array. A null, empty or unparseable
		// string gives null, which callers must check; "[]" gives an empty array.
		JSONArray propArray = null;
		if (!TextUtils.isEmpty(daoju)) {
			try {
				propArray = new JSONArray(daoju);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return propArray;
	}
	public void setDaoju(String daoju) {
		this.daoju = daoju;
	}
}
