/*
 * Row of the tb_discuz_head table caching a community's header. It stores counts of topics and
 * replies, the chat room, unread messages, the notice and notice id, and one advert's size, value,
 * text and picture. Label categories live in a @Transient list of Maps holding id and name, and
 * are stored through labelsJson. encodeLabel serialises the list before a save, and decodeLabel
 * rebuilds it after a load.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明：圈子头部信息
 */
@Table(name = "tb_discuz_head")
public class GameDiscuzHeadModel {
    @Id
    private int id;
    /**
     * discuz 圈子id
     */
    @Property
    private int discuzId;
    /**
     * discuz 圈子名称
     */
    @Property
    private String discuzName;
    /**
     * 圈子图标
     */
    @Property
    private String discuzIcon;

    /**
     * 言论数
     */
    @Property
    private int topicCount;

    /**
     * 跟帖数
     */
    @Property
    private int replyCount;


    @Transient
    private List labels = new ArrayList();


    /**
     * 标签分类json
     */
    @Property
    private String labelsJson;

    /**
     * 聊天室编号
     */
    @Property
    private int chatRoomId;

    /**
     * 未读信息数
     */
    @Property
    private int unreadMsgCount;

    /**
     * discuz 圈子公告
     */
    @Property
    private String discuzMood;

    /**
     * 圈子通告编号
     */
    @Property
    private int messageId;


    /**
     * 圈子广告高
     */
    @Property
    private int advertHeight;

    /**
     * 圈子广告宽
     */
    @Property
    private int advertWidth;


    @Property
    private int advertValue;


    /**
     * 圈子广告内容
     */
    @Property
    private String advertContent;


    /**
     * 圈子广告图片
     */
    @Property
    private String advertPicture;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public int getDiscuzId() {
        return discuzId;
    }

    public void setDiscuzId(int discuzId) {
        this.discuzId = discuzId;
    }

    public String getDiscuzIcon() {
        return discuzIcon;
    }

    public void setDiscuzIcon(String discuzIcon) {
        this.discuzIcon = discuzIcon;
    }

    public String getDiscuzName() {
        return discuzName;
    }

    public void setDiscuzName(String discuzName) {
        this.discuzName = discuzName;
    }

    public List getLabels() {
        return labels;
    }

    /**
     * Appends one label map rather than replacing the list.
     */
    public void setLabels(Map map) {
        labels.add(map);
    }

    public void encodeLabel() throws JSONException {
        // Each map is written with only its id and name. An empty list gives "[]", and any
        // labelsJson already present is overwritten.
        JSONArray jArray = new JSONArray();
        for (Iterator iterator = labels.iterator(); iterator.hasNext(); ) {
            Map map = (Map) iterator.next();

            JSONObject jObj = new JSONObject();
            // org.json drops a key whose value is null, so a map lacking id writes an object
            // without it. decodeLabel then throws on that entry.
            jObj.put("id", map.get("id"));
            jObj.put("name", map.get("name"));
            jArray.put(jObj);
        }

        labelsJson = jArray.toString();

    }

    public void decodeLabel() throws JSONException {
        // A null or empty labelsJson leaves labels unchanged.
        if (labelsJson != null && !"".equals(labelsJson)) {
            JSONArray jArray = new JSONArray(labelsJson);
            // Entries are appended to the labels already held, so decoding after setLabels, or
            // decoding twice, gives duplicates. A non-numeric id or a missing name throws partway.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                Map map = new HashMap();

                // The id is stored as an Integer, so the maps from decoding hold an Integer id.
                map.put("id", jObj.getInt("id"));
                map.put("name", jObj.getString("name"));
                labels.add(map);
            }
        }
    }

    public String getLabelsJson() {
        return labelsJson;
    }

    public void setLabelsJson(String labelsJson) {
        // Only the string changes here; labels is rebuilt only when decodeLabel is called.
        this.labelsJson = labelsJson;
    }

    public int getChatRoomId() {
        return chatRoomId;
    }

    public void setChatRoomId(int chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public String getDiscuzMood() {
        return discuzMood;
    }

    public void setDiscuzMood(String discuzMood) {
        this.discuzMood = discuzMood;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getAdvertHeight() {
        return advertHeight;
    }

    public void setAdvertHeight(int advertHeight) {
        this.advertHeight = advertHeight;
    }

    public int getAdvertWidth() {
        return advertWidth;
    }

    public void setAdvertWidth(int advertWidth) {
        this.advertWidth = advertWidth;
    }

    public int getAdvertValue() {
        return advertValue;
    }

    public void setAdvertValue(int advertValue) {
        this.advertValue = advertValue;
    }

    public String getAdvertContent() {
        return advertContent;
    }

    public void setAdvertContent(String advertContent) {
        this.advertContent = advertContent;
    }

    public String getAdvertPicture() {
        return advertPicture;
    }

    public void setAdvertPicture(String advertPicture) {
        this.advertPicture = advertPicture;
    }
}
