/*
 * Describes one anonymous forum post as a row of the afinal table tb_secret_invitation: author,
 * counts, flags and picture size. It can also be passed between Android components as a
 * Parcelable. Title, content and latest reply are held as SpannableString fields marked a_2, each
 * with a String twin annotated as a column. encode fills the twins from the spannables. Parceling
 * writes 20 ints, one long and six strings, including only the String twins, so encode must run
 * first or the parcel carries whatever text the twins last held. A copy rebuilt from a Parcel has
 * null spannables and null location, and updateTime, readCount and collectCount read back as 0.
 */
package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

@Table(name = "tb_secret_invitation")
public class SecretInvitationModel implements Parcelable {
    @Id
    private int id; //主键
    @Property
    private int userId; //用户ID
    @Property
    private int replyCount; //回复数
    @Property
    private int likeCount; //点赞数
    @Property
    private long latestReplyTime; //最新的回复时间
    /**
     * Not written to the parcel; encode copies its characters into latestReplyContentStr, which
     * is.
     */
    @a_2
    private SpannableString latestReplyContent; //最新的回复表情内容
    /**
     * Not parceled, so a copy rebuilt from a Parcel has 0 here.
     */
    @Property
    private long updateTime; //更新时间
    @Property
    private String nickname; //昵称
    /**
     * Like the other spannables, it reaches the parcel only as invitationTitleStr after encode.
     */
    @a_2
    private SpannableString invitationTitle; //匿名帖标题
    @Property
    private String portrait; //用户头像路径
    @Property
    private int invitationId; //匿名帖ID
    @Property
    private int sortId; //分类ID
    @a_2
    private SpannableString invitationContent; //匿名贴内容
    @Property
    private int topicType;
    @Property
    private int gender; //性别
    @Property
    private int age; //年龄
    @Property
    private int vipType; //vip类型
    @Property
    private int hasPicture; //是否有图片
    @Property
    private int hasJinhua; //是否有精华印
    @Property
    private int width; //帖子图片宽
    @Property
    private int height; //帖子图片高
    @Property
    private String picture; //帖子图片路径
    @Property
    private int labelId; //话题ID
    @Property
    private int hasAudio; //是否有语音
    @Property
    private int discuzId; //discuz论坛ID
    @Property
    private int isTop; //是否置顶
    /**
     * Not parceled: copies rebuilt from a Parcel have a null location.
     */
    @Property
    private String location; //地址
    @Property
    private int hasAward; //是否有奖励
    /**
     * Neither readCount nor collectCount is parceled; both read back as 0 in a rebuilt copy.
     */
    @Property
    private int readCount; //浏览数
    @Property
    private int isVote; //是否有投票
    @Property
    private int collectCount; //收藏人数

    /**
     * No-argument constructor for building an instance field by field, alongside the Parcel
     * constructor.
     */
    public SecretInvitationModel() {
    }
    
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

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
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

    public int getVipType() {
        return vipType;
    }

    public void setVipType(int vipType) {
        this.vipType = vipType;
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

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Plain-text twins of the three spannable fields, annotated as columns; these are the only
     * form of that text that goes into the parcel.
     */
    @Property
    private String latestReplyContentStr;
    @Property
    private String invitationTitleStr;
    @Property
    private String invitationContentStr;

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

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }
    
    public int getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }

    /**
     * Concatenation with an empty string turns a null spannable into the text "null" rather than
     * null, so a post with no latest reply gets latestReplyContentStr equal to "null". Only the
     * characters survive, and any spans are dropped.
     */
    public void encode() {
        invitationContentStr = "" + invitationContent;
        invitationTitleStr = "" + invitationTitle;
        latestReplyContentStr = "" + latestReplyContent;
    }
    
    /**
     * Android reads this public static CREATOR field to rebuild instances, which it does through
     * the Parcel constructor, and to allocate typed arrays.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SecretInvitationModel createFromParcel(Parcel source) {
            return new SecretInvitationModel(source);
        }

        @Override
        public SecretInvitationModel[] newArray(int size) {
            return new SecretInvitationModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order and types must match the Parcel constructor exactly: 20 ints, one long, then six
        // strings. Adding or moving a field on one side only shifts every later read.
        dest.writeInt(this.id);
        dest.writeInt(this.userId);
        dest.writeInt(this.replyCount);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.invitationId);
        dest.writeInt(this.sortId);
        dest.writeInt(this.topicType);
        dest.writeInt(this.gender);
        dest.writeInt(this.age);
        dest.writeInt(this.hasPicture);
        dest.writeInt(this.hasJinhua);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.labelId);
        dest.writeInt(this.hasAudio);
        dest.writeInt(this.discuzId);
        dest.writeInt(this.isTop);
        dest.writeInt(this.hasAward);
        dest.writeInt(this.isVote);
        dest.writeInt(this.vipType);
        // The single long comes after all twenty ints, so the constructor must read it at that
        // same point.
        dest.writeLong(this.latestReplyTime);
        dest.writeString(this.nickname);
        // Only the String twins are written, so spannable text that encode has not yet copied is
        // absent from the parcel.
        dest.writeString(this.latestReplyContentStr);
        dest.writeString(this.invitationTitleStr);
        dest.writeString(this.invitationContentStr);
        dest.writeString(this.portrait);
        dest.writeString(this.picture);
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them. Fields that are never written
     * keep their defaults: 0 for updateTime, readCount and collectCount, and null for location and
     * the spannables.
     */
    public SecretInvitationModel(Parcel in) {
        this.id = in.readInt();
        this.userId = in.readInt();
        this.replyCount = in.readInt();
        this.likeCount = in.readInt();
        this.invitationId = in.readInt();
        this.sortId = in.readInt();
        this.topicType = in.readInt();
        this.gender = in.readInt();
        this.age = in.readInt();
        this.hasPicture = in.readInt();
        this.hasJinhua = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.labelId = in.readInt();
        this.hasAudio = in.readInt();
        this.discuzId = in.readInt();
        this.isTop = in.readInt();
        this.hasAward = in.readInt();
        this.isVote = in.readInt();
        this.vipType = in.readInt();
        this.latestReplyTime = in.readLong();
        this.nickname = in.readString();
        // Only text is restored; the matching SpannableString fields are not rebuilt from these
        // strings here.
        this.latestReplyContentStr = in.readString();
        this.invitationTitleStr = in.readString();
        this.invitationContentStr = in.readString();
        this.portrait = in.readString();
        this.picture = in.readString();
    }
}
