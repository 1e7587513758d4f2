/*
 * Holds one user's profile for the afinal SQLite layer in table tb_userinfo and also passes it
 * between Android components as a Parcelable. Most fields are @Property columns with plain getters
 * and setters; photos, topicList and games are raw Lists tagged @a_2 whose getters create an empty
 * list when the field is null. The Parcel constructor and writeToParcel carry only a subset of the
 * fields, in one fixed order that both must share, and CREATOR rebuilds instances through that
 * constructor.
 */
package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

@Table(name="tb_userinfo")
public class Userinfo implements Parcelable{

	@Id
	private int id;
	
	@Property
	private String qqName;

	/**
	 * Its accessors are isBindQQ and setBindQQ, which drop the field's own "is" prefix.
	 */
	@Property
	private boolean isBindQQ;
	
	@Property
	private int identity;
	
	//星座索引， -1 未设置
	@Property
	private int astro = -1;
	
	@Property
	private String marktag_sort;
	
	@Property
	private int photo_num;
	
	@Property
	private int topic_num;
	
	@Property
	private int game_sum;
	
	@Property
	private int discuz_sum;
	
	@Property
	private int favorite_sum;
	
	@Property
	private int loginType;
	
	@Property
	private int level;
	
	@Property
	private int dailyExp;
	@Property
	private int weekExp;
	@Property
	private boolean reload;
	@Property
	private int exp;
	/**用于记录当前每日经验值获得时间*/
	@Property
	private long expUpdateDate;
	
    //背景皮肤
    @Property
    private String skin;
    
    @Property
    private int skinWidth;
    
    @Property
    private int skinHeight;

	@Property
	private boolean isfollow;
	
	@Property
	private boolean isfans;
	
	/** Integer 用户uid*/	
	@Property
	private int uid;
	/**Integer 用户性别*/
	@Property
	private int gender;
	/**Integer 关注数量*/
	@Property
	private int follows_num;
	/**Integer 粉丝数量*/
	@Property
	private int fans_num;
	/** Integer 年龄 */
	@Property
	private int age;

	/** Long 注册时间 */
	@Property
	private long regtime;
	@Property
	private String username;

	/** String 昵称 */
	@Property
	private String nickname;
	/** String 用户签名 */
	@Property
	private String signature;
	/** String 头像 */
	@Property
	private String face;
	/**
	 * Raw List with no element type; getPhotos creates an ArrayList<Photo> when it is null, and
	 * the Parcel constructor reads its elements with Photo's class loader.
	 */
	@a_2
	private List photos;
	
	@a_2
	private List topicList;

	@a_2
	private List games;
	
	/**
	 * Builds "id:<id> uid:<uid> nickname:<nickname> ", with a trailing space after each part; for
	 * example, id 3, uid 42 and a null nickname give "id:3 uid:42 nickname:null ".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id:").append(id).append(" ");
		sb.append("uid:").append(uid).append(" ");
		sb.append("nickname:").append(nickname).append(" ");
		return sb.toString();
	}
	
	/**
	 * @return the expUpdateDate
	 */
	public long getExpUpdateDate() {
		return expUpdateDate;
	}
	/**
	 * @param expUpdateDate the expUpdateDate to set
	 */
	public void setExpUpdateDate(long expUpdateDate) {
		this.expUpdateDate = expUpdateDate;
	}
	/**
	 * @return the loginType
	 */
	public int getLoginType() {
		return loginType;
	}
	/**
	 * @param loginType the loginType to set
	 */
	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}
	/**
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}
	/**
	 * @param level the level to set
	 */
	public void setLevel(int level) {
		this.level = level;
	}
	public int getExp() {
		return exp;
	}
	public void setExp(int exp) {
		this.exp = exp;
	}
	public int getDailyExp() {
		return dailyExp;
	}
	public void setDailyExp(int dailyExp) {
		this.dailyExp = dailyExp;
	}
	public int getWeekExp() {
		return weekExp;
	}
	public void setWeekExp(int weekExp) {
		this.weekExp = weekExp;
	}
	public boolean isReload() {
		return reload;
	}
	public void setReload(boolean reload) {
		this.reload = reload;
	}
	public String getSkin() {
		return skin;
	}
	public void setSkin(String skin) {
		this.skin = skin;
	}
	public int getSkinWidth() {
		return skinWidth;
	}
	public void setSkinWidth(int skinWidth) {
		this.skinWidth = skinWidth;
	}
	public int getSkinHeight() {
		return skinHeight;
	}
	public void setSkinHeight(int skinHeight) {
		this.skinHeight = skinHeight;
	}
	public String getQqName() {
		return qqName;
	}
	public void setQqName(String qqName) {
		this.qqName = qqName;
	}

	public boolean isBindQQ() {
		return isBindQQ;
	}

	public void setBindQQ(boolean isBindQQ) {
		this.isBindQQ = isBindQQ;
	}

	public int getIdentity() {
		return identity;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	public String getMarktag_sort() {
		return marktag_sort;
	}

	public void setMarktag_sort(String marktag_sort) {
		this.marktag_sort = marktag_sort;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public int getPhoto_num() {
		return photo_num;
	}

	public void setPhoto_num(int photo_num) {
		this.photo_num = photo_num;
	}

	public int getTopic_num() {
		return topic_num;
	}

	public void setTopic_num(int topic_num) {
		this.topic_num = topic_num;
	}

	public int getGame_sum() {
		return game_sum;
	}

	public void setGame_sum(int game_sum) {
		this.game_sum = game_sum;
	}

	public int getDiscuz_sum() {
		return discuz_sum;
	}

	public void setDiscuz_sum(int discuz_sum) {
		this.discuz_sum = discuz_sum;
	}

	public int getFavorite_sum() {
		return favorite_sum;
	}

	public void setFavorite_sum(int favorite_sum) {
		this.favorite_sum = favorite_sum;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isIsfollow() {
		return isfollow;
	}

	public void setIsfollow(boolean isfollow) {
		this.isfollow = isfollow;
	}

	public boolean isIsfans() {
		return isfans;
	}

	public void setIsfans(boolean isfans) {
		this.isfans = isfans;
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

	public int getFollows_num() {
		return follows_num;
	}

	public void setFollows_num(int follows_num) {
		this.follows_num = follows_num;
	}

	public int getFans_num() {
		return fans_num;
	}

	public void setFans_num(int fans_num) {
		this.fans_num = fans_num;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getAstro() {
		return astro;
	}

	public void setAstro(int astro) {
		this.astro = astro;
	}

	public void setPhotos(List photos) {
		this.photos = photos;
	}

	public long getRegtime() {
		return regtime;
	}

	public void setRegtime(long regtime) {
		this.regtime = regtime;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	/**
	 * Creates an empty list when photos is null, so callers can add to the result directly; after
	 * setPhotos(null), the next call again returns a fresh empty list.
	 */
	public List getPhotos() {
		if (photos == null) {
			photos = new ArrayList<Photo>();
		}
		return photos;
	}
	
	/**
	 * Uses the same lazy creation as getPhotos; the returned list is the stored one, so adding to
	 * it changes this object.
	 */
	public List getTopicList() {
		if(topicList == null){
			topicList = new ArrayList<>();
		}
		return topicList;
	}

	public void setTopicList(List topicList) {
		this.topicList = topicList;
	}

	public List getGames() {
		if (games == null) {
			games = new ArrayList<>();
		}
		return games;
	}

	public void setGames(List games) {
		this.games = games;
	}

	/**
	 * Android looks up this static field by the name CREATOR to rebuild Userinfo objects from a
	 * Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Userinfo createFromParcel(Parcel source) {
			return new Userinfo(source);
		}

		@Override
		public Userinfo[] newArray(int size) {
			// Returns an array of nulls of the requested length for the caller to fill.
			return new Userinfo[size];
		}
	};

	/**
	 * An instance built this way still starts with astro at -1 from its field initializer.
	 */
	public Userinfo() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes: uid, gender, follows_num, fans_num, age,
	 * regtime, nickname, signature, face, skin, level, loginType, then photos. Adding a field
	 * means adding it at the same position on both sides; otherwise later values are read from the
	 * wrong slots. Fields not listed, such as id, exp or isBindQQ, come back at their defaults,
	 * and astro comes back at -1.
	 */
	public Userinfo(Parcel in) {
		uid = in.readInt();
		gender = in.readInt();
		follows_num = in.readInt();
		fans_num = in.readInt();
		age = in.readInt();
		regtime = in.readLong();
		nickname = in.readString();
		signature = in.readString();
		face = in.readString();
		skin = in.readString();
		level = in.readInt();
		loginType = in.readInt();
		// A null photos list passed to writeList reads back as null here, and getPhotos then
		// replaces it with an empty list.
		photos = in.readArrayList(Photo.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		// 0 means the parcelled data holds no special objects such as file descriptors.
		return 0;
	}

	/**
	 * flags is not read. The write order here is the contract the Parcel constructor depends on,
	 * and topicList, games and most counter and experience fields are not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(uid);
		dest.writeInt(gender);
		dest.writeInt(follows_num);
		dest.writeInt(fans_num);
		dest.writeInt(age);
		dest.writeLong(regtime);
		dest.writeString(nickname);
		dest.writeString(signature);
		dest.writeString(face);
		dest.writeString(skin);
		dest.writeInt(level);
		dest.writeInt(loginType);
		dest.writeList(photos);
	}

}
