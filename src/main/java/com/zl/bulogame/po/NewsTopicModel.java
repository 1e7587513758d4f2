/*
 * Plain data holder for one news item, with a getter and setter for each field and no logic of its
 * own. Every setter stores its argument as given, and nothing here checks ranges or nulls, so
 * readers get back exactly what the filling code put in.
 */
package com.zl.bulogame.po;

/**
 * One news item: a topic inside a NewsModel row, or a row of a label's news list.
 * NewsModel keeps its topics as JSON in topicsJson.
 */
public class NewsTopicModel {
	/**
	 * Kept apart from newsId; the two are set independently and nothing here ties one to the
	 * other.
	 */
	private int lastId;
	private int newsId;
	private int categoryId;
	private String title;
	private String image;
	/**
	 * Held as a long, so a value beyond the int range fits without loss.
	 */
	private long dateline;
	private String content;
	private String author;
	private String source;
	private String newsUrl;
	private String description;

	public int getLastId() {
		return lastId;
	}

	public void setLastId(int lastId) {
		this.lastId = lastId;
	}

	public int getNewsId() {
		return newsId;
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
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
}
