/*
 * Photo row for the tb_photo table through the afinal annotations, and a Parcelable for passing
 * between components. The parcel constructor and writeToParcel move the same six fields in the
 * same order: id, uid, photoId, url, width, height.
 */
package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

/**
 * A picture of a user's photo wall (photoId is the server's id), or a picture just uploaded for
 * a letter or chat message. Parcelable, as Userinfo carries its photos in its parcel.
 */
@Table(name = "tb_photo")
public class Photo implements Parcelable {
	@Id
	private int id;
	@Property
	private int uid;
	@Property
	private int photoId;
	@Property
	private String url;
	@Property
	private int width;
	@Property
	private int height;
	/** Marked for deletion in the photo wall's edit mode. */
	@a_2
	private boolean selected;

	public Photo() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes. selected is not in the parcel, so a photo
	 * rebuilt here always starts unselected.
	 */
	public Photo(Parcel in) {
		id = in.readInt();
		uid = in.readInt();
		photoId = in.readInt();
		url = in.readString();
		width = in.readInt();
		height = in.readInt();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getPhotoId() {
		return photoId;
	}

	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Required by the Parcelable contract; each photo is rebuilt through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Photo createFromParcel(Parcel source) {
			return new Photo(source);
		}

		@Override
		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds only ints and a string, no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A new field must be written here and read at the same point in the Parcel constructor,
		// or every later field is read shifted.
		dest.writeInt(id);
		dest.writeInt(uid);
		dest.writeInt(photoId);
		dest.writeString(url);
		dest.writeInt(width);
		dest.writeInt(height);
	}
}
