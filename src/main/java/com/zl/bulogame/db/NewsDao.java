package com.zl.bulogame.db;

import android.content.Context;

import com.zl.bulogame.po.NewsModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;

/**
 * Cache of the news list. Each row keeps its topics as JSON (see NewsModel.encode/decode).
 */
public class NewsDao {
	private FinalDb db;

	public NewsDao(Context context) {
		db = FinalDb.create(context);
	}

	/** The cached news in the order they were inserted, with their topics decoded. */
	public List query() throws JSONException {
		List<NewsModel> news = db.findAll(NewsModel.class, "id");
		for (NewsModel model : news) {
			model.decode();
		}
		return news;
	}

	public int getCount() {
		return db.getCount(NewsModel.class, null);
	}

	public void clear() {
		db.deleteByWhere(NewsModel.class, null);
	}

	/** Saves the news in list order, each with its topics encoded first. */
	public void insert(List news) throws JSONException {
		for (int i = 0; i < news.size(); i++) {
			NewsModel model = (NewsModel) news.get(i);
			model.encode();
			db.save(model);
		}
	}
}
