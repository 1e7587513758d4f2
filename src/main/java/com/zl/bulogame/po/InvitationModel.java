/*
 * Holds one floor of a topic ready for display: author, styled text, picture, audio, praise count,
 * and a quoted comment and vote list in loosely typed collections. Accessors pass values in and
 * out unchanged; nothing here parses or checks them.
 */
package com.zl.bulogame.po;

import android.text.SpannableString;
import java.util.List;
import java.util.Map;

/**
 * One floor of a topic as shown by InvitationDetail, built from the floor list response.
 * subComment holds the quoted comment (nickname, user_id, tie_id, floor, content, gender) and
 * functions the vote entries (name, option, num). Not stored.
 */
public class InvitationModel {
	/**
	 * discuzId has a setter only; nothing in this class reads it back.
	 */
	private int discuzId;
	private int topicId; //tie_id
	private int floor;
	private int userId;
	private String nickname;
	private String face;
	private int gender;
	/**
	 * A SpannableString rather than a String, so the text carries its display spans and the view
	 * can show it without building them again.
	 */
	private SpannableString content;
	private String picture;
	private int width;
	private int height;
	/**
	 * rank and state are likewise set only; no getter here reads them.
	 */
	private int rank;
	private int state;
	private int platform;
	private long time; //dateline
	private String audio;
	/**
	 * audioDuration is a bare int; this class gives no unit for it.
	 */
	private int audioDuration;
	private int praiseCount;
	/**
	 * A raw Map, so readers must cast each value they take out; it stays null until setSubComment
	 * is called.
	 */
	private Map subComment;
	/**
	 * A raw List, read the same way with casts; null until setFunctions is called.
	 */
	private List functions;

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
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

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public SpannableString getContent() {
		return content;
	}

	public void setContent(SpannableString content) {
		this.content = content;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public int getAudioDuration() {
		return audioDuration;
	}

	public void setAudioDuration(int audioDuration) {
		this.audioDuration = audioDuration;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public Map getSubComment() {
		return subComment;
	}

	public void setSubComment(Map subComment) {
		this.subComment = subComment;
	}

	public List getFunctions() {
		return functions;
	}

	public void setFunctions(List functions) {
		this.functions = functions;
	}
}
