package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat message as the chat screens show it: sender, text, picture or audio, and the state of a
 * message being sent. showType is the server's "type" (1 text, 2 picture). Parcelable, as a pushed
 * message reaches the open chat screen in the "message" extra of a broadcast.
 */
public class IMessage implements Parcelable {
	private int lastid;
	private int uid;
	private int gender;
	private String nickname;
	private String face;
	private String content;
	private String picture;
	private int width;
	private int height;
	private String audio;
	private long dateline;
	private int showType;
	private boolean comMsg; //是当前用户的消息
	/** Sending state of a message sent from here: 1 sending, 0 done; 0 for received ones. */
	public int inMsgState;
	public boolean inShowTime;
	/**
	 * Names a message sent from here until the server answers; empty for received ones, so a
	 * search by UUID passes over them.
	 */
	public String inUUID = "";

	public IMessage() {
	}

	protected IMessage(Parcel in) {
		lastid = in.readInt();
		uid = in.readInt();
		gender = in.readInt();
		nickname = in.readString();
		face = in.readString();
		content = in.readString();
		picture = in.readString();
		width = in.readInt();
		height = in.readInt();
		audio = in.readString();
		dateline = in.readLong();
		showType = in.readInt();
		comMsg = in.readInt() == 1;
		inMsgState = in.readInt();
		inShowTime = in.readInt() == 1;
		inUUID = in.readString();
	}

	/**
	 * Messages are equal when their lastid, the server's id of a message, matches; so a list's
	 * contains finds a pushed message the list already shows. Unsent messages (lastid 0) are
	 * equal only to themselves.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof IMessage) {
			IMessage m = (IMessage) o;
			return lastid != 0 && lastid == m.lastid;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return lastid;
	}

	public int getLastid() {
		return lastid;
	}

	public void setLastid(int lastid) {
		this.lastid = lastid;
	}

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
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

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public int getShowType() {
		return showType;
	}

	public void setShowType(int showType) {
		this.showType = showType;
	}

	public boolean isComMsg() {
		return comMsg;
	}

	public void setComMsg(boolean comMsg) {
		this.comMsg = comMsg;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public IMessage createFromParcel(Parcel source) {
			return new IMessage(source);
		}

		@Override
		public IMessage[] newArray(int size) {
			return new IMessage[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(lastid);
		dest.writeInt(uid);
		dest.writeInt(gender);
		dest.writeString(nickname);
		dest.writeString(face);
		dest.writeString(content);
		dest.writeString(picture);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeString(audio);
		dest.writeLong(dateline);
		dest.writeInt(showType);
		dest.writeInt(comMsg ? 1 : 0);
		dest.writeInt(inMsgState);
		dest.writeInt(inShowTime ? 1 : 0);
		dest.writeString(inUUID);
	}
}
