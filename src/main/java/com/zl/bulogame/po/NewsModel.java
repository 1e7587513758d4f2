/*
 * Holds one news item as a row of the afinal table tb_news, together with a list of topic objects
 * that is stored as JSON text in topicsJson. decode parses topicsJson into NewsTopicModel objects
 * appended to topics. encode rebuilds topicsJson from topics using the same eleven keys. The list
 * and the text are separate state, and changing one leaves the other as it was. So topics must be
 * encoded before topicsJson is stored, and topicsJson decoded before topics is read.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.a_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 新闻的bean
 */
@Table(name = "tb_news")
public class NewsModel {
    @Id
    private int id;
    @Property
    private int lastId; //last_id
    @Property
    private int adType; //ad_type广告类型
    @Property
    private int discuzId; //cat_id话题分类ID
    @Property
    private int extId; //aid
    @Property
    private long dateline; //发帖时间
    @Property
    private String newsUrl; //news_url
    @Property
    private String description; //description
    @Property
    private String image; //图片
    /**
     * Text form of topics, written by encode and read by decode; it is set to an empty string when
     * encode runs with a null list.
     */
    @Property
    private String topicsJson; //话题列表(保存成json)
    /**
     * Raw list expected to hold NewsTopicModel objects; encode casts every element, so any other
     * type throws ClassCastException there.
     */
    @a_2
    private List topics; //topicsJson的Java对象
    @Property
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List getTopics() {
        return topics;
    }

    public void setTopics(List topics) {
        this.topics = topics;
    }

    public int getLastId() {
        return lastId;
    }

    public void setLastId(int lastId) {
        this.lastId = lastId;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getDiscuzId() {
        return discuzId;
    }

    public void setDiscuzId(int discuzId) {
        this.discuzId = discuzId;
    }

    public int getExtId() {
        return extId;
    }

    public void setExtId(int extId) {
        this.extId = extId;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTopicsJson() {
        return topicsJson;
    }

    public void setTopicsJson(String topicsJson) {
        this.topicsJson = topicsJson;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * json的字符串转换成java对象
     * 
     * @throws JSONException
     */
    public void decode() throws JSONException {
        // Null or empty text returns at once and leaves topics, including any earlier entries,
        // unchanged.
        if (topicsJson == null || "".equals(topicsJson)) {
            return;
        }

        // Throws JSONException if topicsJson is not a JSON array, before topics is created or
        // touched.
        JSONArray jsonArray = new JSONArray(topicsJson);
        JSONObject jsonObject = null;
        // An existing list is kept and appended to: decoding a three-topic array twice without
        // clearing leaves six entries.
        if (topics == null) {
            topics = new ArrayList();
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            // The typed getters throw JSONException when a key is missing or its value cannot be
            // converted, so one bad element ends the loop with the earlier topics already added.
            jsonObject = jsonArray.getJSONObject(i);
            NewsTopicModel newsTopicModel = new NewsTopicModel();
            newsTopicModel.setAuthor(jsonObject.getString("author"));
            newsTopicModel.setCategoryId(jsonObject.getInt("cat_id"));
            newsTopicModel.setContent(jsonObject.getString("content"));
            newsTopicModel.setDateline(jsonObject.getLong("dateline"));
            newsTopicModel.setDescription(jsonObject.getString("description"));
            newsTopicModel.setImage(jsonObject.getString("image"));
            newsTopicModel.setLastId(jsonObject.getInt("last_id"));
            newsTopicModel.setNewsId(jsonObject.getInt("news_id"));
            newsTopicModel.setNewsUrl(jsonObject.getString("news_url"));
            newsTopicModel.setSource(jsonObject.getString("source"));
            newsTopicModel.setTitle(jsonObject.getString("title"));
            topics.add(newsTopicModel);
        }
    }
    
    /**
     * 把topics对象转换成json
     * 
     * @throws JSONException
     */
    public void encode() throws JSONException {
        // A null list becomes an empty string, which decode then treats as nothing to parse.
        if (topics == null) {
            topicsJson = "";
            return;
        }
        JSONArray topicsJSONArray = new JSONArray();
        JSONObject topicJSONObject;
        for (NewsTopicModel model : (List<NewsTopicModel>) topics) {
            topicJSONObject = new JSONObject();
            // Keys and value types match the ones decode reads; a null string field makes put drop
            // that key, and decode's getString then throws on that element.
            topicJSONObject.put("cat_id", model.getCategoryId());
            topicJSONObject.put("dateline", model.getDateline());
            topicJSONObject.put("last_id", model.getLastId());
            topicJSONObject.put("news_id", model.getNewsId());
            topicJSONObject.put("author", model.getAuthor());
            topicJSONObject.put("content", model.getContent());
            topicJSONObject.put("description", model.getDescription());
            topicJSONObject.put("image", model.getImage());
            topicJSONObject.put("news_url", model.getNewsUrl());
            topicJSONObject.put("source", model.getSource());
            topicJSONObject.put("title", model.getTitle());
            topicsJSONArray.put(topicJSONObject);
        }
        // Replaces the earlier JSON text entirely, unlike decode, which appends to the list.
        topicsJson = topicsJSONArray.toString();
    }
}
