/*
 * Carries one user's summary for a list row: ids, counts, face, signature and other profile
 * fields, read and written through plain accessors with no checks.
 */
package com.zl.bulogame.po;

/**
 * A fan or followed user in the fans and follows lists, parsed by FansParser.
 * Not stored; editable only marks the row for the list's edit mode.
 */
public class FansBean {
	private int uid;
	private int gender;
	private String nickname;
	private String face;
	private String signature;
	private int fans_num;
	private int follows_num;
	private int level;
	private int astro;
	/**
	 * False by default, so a new row starts outside edit mode until setEditable(true) is called;
	 * it is a view flag, not part of the user's data.
	 */
	private boolean editable;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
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

	public int getFans_num() {
		return fans_num;
	}

	public void setFans_num(int fans_num) {
		this.fans_num = fans_num;
	}

	public int getFollows_num() {
		return follows_num;
	}

	public void setFollows_num(int follows_num) {
		this.follows_num = follows_num;
	}

	/**
	 * level and astro have setters only; nothing in this class reads them back.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	public void setAstro(int astro) {
		this.astro = astro;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
