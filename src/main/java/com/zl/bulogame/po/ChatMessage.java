package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message of a chat room: an IMessage with the id of its room, so the chat screens and the
 * shared adapters and time helpers can treat both alike. Parcelable, as JPushReceiver hands a
 * pushed room message to ChatRooms in the "message" extra.
 */
public class ChatMessage extends IMessage {
	private int roomid;

	public ChatMessage() {
	}

	protected ChatMessage(Parcel in) {
		super(in);
		roomid = in.readInt();
	}

	public int getRoomid() {
		return roomid;
	}

	public void setRoomid(int roomid) {
		this.roomid = roomid;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public ChatMessage createFromParcel(Parcel source) {
			return new ChatMessage(source);
		}

		@Override
		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(roomid);
	}
}
