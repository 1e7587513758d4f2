/*
 * Data holder for one expert-list member. lastid and discuzId have setters but no getters, so
 * outside code can fill them but only this class can read them.
 */
package com.zl.bulogame.po;

/**
 * A member of the forum's expert list, parsed from get_dietitian_lists.
 */
public class UnionMemberBean {
	/**
	 * Fields stay 0 or null until their setter is called; nothing here checks values.
	 */
	private int lastid; //id, used for paging
	private int uid;
	private int discuzId;
	private int age;
	private int gender;
	private String nickname;
	private String face;
	private String signature;

	public void setLastid(int lastid) {
		this.lastid = lastid;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
