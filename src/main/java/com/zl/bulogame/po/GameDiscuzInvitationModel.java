/*
 * Holds one forum post for a listing and maps it through the afinal annotations to a row of
 * tb_discuz_invitation: counters, author fields, picture size and 0/1 style flags are plain
 * columns. The title, body and latest reply are kept twice. One copy is a SpannableString field
 * marked a_2 instead of @Property, used for display. The other is a String column. encode() copies
 * the spannable text into the String columns, so it has to run after the spannable setters and
 * before saving if the columns are to match. Nothing in the class copies text the other way.
 */
package com.zl.bulogame.po;

import android.text.SpannableString;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

@Table(name = "tb_discuz_invitation")
public class GameDiscuzInvitationModel {

	/**
	 * Local primary key of the row. It is separate from invitationId, so one post saved twice can
	 * get two ids.
	 */
	@Id
	private int id;// 唯一标识

	@Property
	private int discuzId;

	@Property
	private int invitationId;// 帖子id

	@Property
	private int userId;// 用户uid

	@Property
	private int replyCount;// 回复数

	@Property
	private int likeCount;// 赞数

	@Property
	private long latestReplyTime;// 最新回复时间

	@Property
	private String nickname;

	@Property
	private int visitCount;

	@a_2
	private SpannableString latestReplyContent;// 帖子最新的回复内容

	@a_2
	private SpannableString invitationTitle;// 帖子标题

	@a_2
	private SpannableString invitationContent;
	/**
	 * Written by encode() from invitationTitle, or set directly through its setter. The two fields
	 * are not kept in step automatically.
	 */
	@Property
	private String invitationTitleStr;// 帖子标题

	@Property
	private String invitationContentStr;// 帖子内容

	@Property
	private String portrait;// 用户自定义头像
	@Property
	private int sortId;

	@Property
	private int topicType;
	@Property
	private int gender;// 性别
	@Property
	private int age;
	@Property
	private int width;
	@Property
	private int height;
	@Property
	private String picture;
	/**
	 * Flag stored as an int; the field comment gives its values as 0/1. Nothing here checks it
	 * against picture, width or height.
	 */
	@Property
	private int hasPicture;// 是否有图片 0/1
	@Property
	private int labelId;// 帖子标签
	@Property
	private int isTop;// 是否置顶
	@Property
	private int hasJinhua;// 是否精华

	@Property
	private int hasAudio;
	/**
	 * String form of latestReplyContent, produced by encode() like the other ...Str fields.
	 */
	@Property
	private String latestReplyContentStr;

	@Property
	private int hasAward;

	@Property
	private int isVote;// 是不是投票

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public long getLatestReplyTime() {
		return latestReplyTime;
	}

	public void setLatestReplyTime(long latestReplyTime) {
		this.latestReplyTime = latestReplyTime;
	}

	public SpannableString getLatestReplyContent() {
		return latestReplyContent;
	}

	public void setLatestReplyContent(SpannableString latestReplyContent) {
		this.latestReplyContent = latestReplyContent;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public SpannableString getInvitationTitle() {
		return invitationTitle;
	}

	public void setInvitationTitle(SpannableString invitationTitle) {
		this.invitationTitle = invitationTitle;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public int getInvitationId() {
		return invitationId;
	}

	public void setInvitationId(int invitationId) {
		this.invitationId = invitationId;
	}

	public int getSortId() {
		return sortId;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public SpannableString getInvitationContent() {
		return invitationContent;
	}

	public void setInvitationContent(SpannableString invitationContent) {
		this.invitationContent = invitationContent;
	}

	public int getTopicType() {
		return topicType;
	}

	public void setTopicType(int topicType) {
		this.topicType = topicType;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getAge() {
		return age;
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

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getHasPicture() {
		return hasPicture;
	}

	public void setHasPicture(int hasPicture) {
		this.hasPicture = hasPicture;
	}

	public int getHasJinhua() {
		return hasJinhua;
	}

	public void setHasJinhua(int hasJinhua) {
		this.hasJinhua = hasJinhua;
	}

	public int getHasAudio() {
		return hasAudio;
	}

	public void setHasAudio(int hasAudio) {
		this.hasAudio = hasAudio;
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public int getVisitCount() {
		return visitCount;
	}

	public void setVisitCount(int visitCount) {
		this.visitCount = visitCount;
	}

	public int getLabelId() {
		return labelId;
	}

	public void setLabelId(int labelId) {
		this.labelId = labelId;
	}

	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}

	public String getLatestReplyContentStr() {
		return latestReplyContentStr;
	}

	public void setLatestReplyContentStr(String latestReplyContentStr) {
		this.latestReplyContentStr = latestReplyContentStr;
	}

	public String getInvitationTitleStr() {
		return invitationTitleStr;
	}

	public void setInvitationTitleStr(String invitationTitleStr) {
		this.invitationTitleStr = invitationTitleStr;
	}

	public String getInvitationContentStr() {
		return invitationContentStr;
	}

	public void setInvitationContentStr(String invitationContentStr) {
		this.invitationContentStr = invitationContentStr;
	}

	public int getHasAward() {
		return hasAward;
	}

	public void setHasAward(int hasAward) {
		this.hasAward = hasAward;
	}

	public int getIsVote() {
		return isVote;
	}

	public void setIsVote(int isVote) {
		this.isVote = isVote;
	}

	/**
	 * Concatenating with "" calls toString() on each SpannableString, which keeps the text and
	 * drops the spans. A field that was never set is null, and null concatenates to the four
	 * letters "null" rather than staying null. For example, if only invitationTitle was set,
	 * invitationContentStr and latestReplyContentStr both become "null". Call this again after any
	 * spannable setter, or the String columns keep the older text.
	 */
	public void encode() {
		this.invitationContentStr = invitationContent + "";
		this.invitationTitleStr = invitationTitle + "";
		this.latestReplyContentStr = latestReplyContent + "";
	}

}
