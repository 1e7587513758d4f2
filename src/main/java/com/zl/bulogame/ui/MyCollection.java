/*
 * Shows the user's saved favorites from a local cache and refreshes them from the server. onCreate
 * fills the shared items list from the FinalDb table at once. It starts a first network fetch only
 * when no refresh is recorded in prefs or the last one is over a day old. Item1ListRequest runs
 * the first fetch, pull-to-refresh and load-more. Item1DataAdapter turns each JSON reply into
 * CollectionModel rows, and onComplete either replaces or extends items and the cache. Tapping a
 * row opens InvitationDetail for that topic.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.EmojiParser;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.data.BaseJsonRequest;
import com.zl.bulogame.data.PagedLoader;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.CollectionModel;
import com.zl.bulogame.widget.PullToRefreshListView;
import com.zl.bulogame.widget.PullToRefreshListView.OnLastItemVisibleListener;
import com.zl.bulogame.widget.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollection extends Activity implements OnClickListener,
		OnItemClickListener, OnLastItemVisibleListener, OnRefreshListener {
	private TitleBar titleBar;
	private PullToRefreshListView listView;
	private LayoutInflater inflater;

	private LoadingEmpty emptyView;// 提示界面
	private PullAdapter pullAdapter;
	/**
	 * This list backs PullAdapter and holds CollectionModel rows. Load-more reads its last element
	 * to build the paging cursor.
	 */
	private List items;
	private View footerView;
	private ProgressBar footerProgress;
	private TextView footerText;
	private FinalDb db;
	private Item1ListRequest requestHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_collection);

		db = FinalDb.create(this);

		pullAdapter = new PullAdapter();
		inflater = getLayoutInflater();

		items = new ArrayList();

		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("我的收藏");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);

		listView = (PullToRefreshListView) findViewById(R.id.list);
		footerView = getLayoutInflater().inflate(R.layout.footer_view, null);
		footerView.setOnClickListener(this);
		listView.setOnLastItemVisibleListener(this);
		listView.setOnRefreshListener(this);

		emptyView = (LoadingEmpty) findViewById(R.id.layout_loading_empty);

		footerProgress = (ProgressBar) footerView
				.findViewById(R.id.iv_progress);
		footerText = (TextView) footerView.findViewById(R.id.bt_load);
		// The footer starts in its disabled "all shown" state. onLastItemVisible switches it to a
		// clickable load-more prompt when more pages can be fetched.
		footerText.setText("已显示全部内容");
		listView.addFooterView(footerView);
		listView.setAdapter(pullAdapter);
		listView.setOnItemClickListener(this);

		emptyView.setOnClickListener(this);

		// This bundle tells the loader which list, empty view, footer and JSON parser it drives.
		PagedLoader.PagedLoaderViews od = new PagedLoader.PagedLoaderViews();
		od.setRefreshList(listView);
		od.setEmptyView(emptyView);
		od.setLoadMoreView(footerView);
		od.setAdapter(new Item1DataAdapter());
		requestHelper = new Item1ListRequest(MyCollection.this, od);
		// The cached rows are shown before the network decision, so the list is filled even when
		// no fetch is made.
		loadAndRefreshLocalData();

		final long currentTime = System.currentTimeMillis();
		long modelTime = PrefsHelper.getLong(
				"key.mycollection.last.refresh.time", 0L);
		// The window is 86,400,000 ms. A refresh 23 hours ago hides the empty view and skips the
		// fetch. A stored 0 means no refresh was ever recorded, so a fetch always starts.
		if (modelTime != 0 && (currentTime - modelTime) <= 24 * 60 * 60 * 1000) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			String url = "http://u.appserver.example:5172/user/favorite/my";
			RequestParams localRequestParams = new RequestParams();
			localRequestParams.put("flag", "0");
			localRequestParams.put("lastid", "0");
			requestHelper.firstGet(url, localRequestParams);
		}
	}

	void loadAndRefreshLocalData() {
		List<CollectionModel> models = db.findAll(CollectionModel.class);
		if (models.size() > 0) {
			items.addAll(models);
		}
		// Setting the adapter again rebinds the list to the items just loaded.
		listView.setAdapter(pullAdapter);
	}

	class Item1DataAdapter implements BaseJsonRequest.JsonAdapter {
		/**
		 * Any missing key or wrong type ends the loop and returns the rows parsed so far. For
		 * example, if the third entry lacks "title", two rows come back.
		 */
		public List adapter(JSONObject jsonData) {
			CollectionModel item = null;
			List items = new ArrayList();
			try {
				JSONArray message = jsonData.getJSONArray("result");
				for (int i = 0; i < message.length(); i++) {
					JSONObject json = message.getJSONObject(i);
					item = new CollectionModel();
					item.setLastId(json.getInt("lastid"));
					item.setDiscuzId(json.getInt("discuz_id"));
					item.setDiscuzName(json.getString("discuz_name"));
					item.setDiscuzIcon(json.getString("discuz_icon"));
					item.setType(json.getInt("type"));
					item.setTitle(json.getString("title"));
					item.setDateline(json.getLong("dateline"));
					item.setTopicId(json.getInt("topic_id"));
					item.setUid(json.getInt("uid"));
					item.setNickname(json.getString("nickname"));
					items.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				CrashHandler.printError(e);
			} catch (Exception e) {
				e.printStackTrace();
				CrashHandler.printError(e);
			}
			return items;
		}
	}

	class Item1ListRequest extends PagedLoader {
		public Item1ListRequest(Context context, PagedLoader.PagedLoaderViews od) {
			super(context, od);
		}

		@Override
		protected void onComplete(List newItems) {
			// The refresh time is saved on every success, including load-more, which restarts the
			// one-day window.
			final long modelTime = System.currentTimeMillis();
			PrefsHelper.putLong("key.mycollection.last.refresh.time",
					modelTime);
			// 3 = load more: keep the cached list and append
			if (getReqModel() != 3) {
				// On a first fetch or a refresh, the in-memory list and the cached rows are
				// replaced by this page. Load-more pages are never written to the cache, so the
				// next launch shows only the latest full reload.
				items.clear();
				db.deleteByWhere(CollectionModel.class, null);
				db.batchSave(newItems);
			}
			items.addAll(newItems);
			pullAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onFaild(String msg, int code) {
			super.onFaild(msg, code);
		}
	}

	@Override
	public void onRefresh() {
		String url = "http://u.appserver.example:5172/user/favorite/my";
		RequestParams localRequestParams = new RequestParams();
		localRequestParams.put("flag", "0");
		localRequestParams.put("msgid", "0");
		requestHelper.pullToRefresh(url, localRequestParams);
	}

	@Override
	public void onLastItemVisible() {
		// The footer offers a load-more prompt only when the loader reports more pages, the list
		// is not empty and the footer spinner is hidden. Otherwise it is disabled, so it cannot
		// fire a second request while one is still running.
		if (requestHelper.isNotMore()) {
			footerText.setText("已显示全部内容");
			footerView.setOnClickListener(null);
		} else {
			if (items.size() != 0
					&& footerProgress.getVisibility() != View.VISIBLE) {
				footerText.setText("点击查看更多");
				footerView.setOnClickListener(this);
			} else {
				footerText.setText("已显示全部内容");
				footerView.setOnClickListener(null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.layout_loading:
			if (items.size() == 0) {
				footerText.setText("已显示全部内容");
				footerView.setOnClickListener(null);
				return;
			}
			// The paging cursor is the lastid of the last row shown. For example, lastid 57 sends
			// flag "1" and lastid "57". A cursor of zero or less sends nothing.
			CollectionModel model = (CollectionModel) items.get(items.size() - 1);
			final long modifyTime = model.getLastId();
			if (modifyTime <= 0) {
				return;
			}
			String url = "http://u.appserver.example:5172/user/favorite/my";
			RequestParams localRequestParams = new RequestParams();
			localRequestParams.put("flag", "1");
			localRequestParams.put("lastid", modifyTime + "");
			requestHelper.loadMore(url, localRequestParams);
			break;
		// Tapping the empty view retries the first fetch with the same parameters that onCreate
		// uses.
		case R.id.layout_loading_empty:
			String url2 = "http://u.appserver.example:5172/user/favorite/my";
			RequestParams localRequestParams2 = new RequestParams();
			localRequestParams2.put("flag", "0");
			localRequestParams2.put("lastid", "0");
			requestHelper.firstGet(url2, localRequestParams2);
			break;
		}
	}

	private class PullAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are the row's index in items, and onItemClick relies on this.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern: each row is inflated once, and its three child views are kept in the
			// tag for reuse.
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.my_collection_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.date = (TextView) convertView.findViewById(R.id.tv_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CollectionModel item = (CollectionModel)items.get(position);

			// Emoji in the title are rendered at 20dp, converted to pixels for this screen.
			holder.name.setText(EmojiParser.toEmojiSpannable(MyCollection.this, item.getTitle(),
					Tools.dpToPx(MyCollection.this, 20.0F)));
			holder.date.setText(Tools.formatRelativeTime(MyCollection.this,
					item.getDateline(), false));
			ImageLoader.getInstance().displayImage(item.getDiscuzIcon(),
					holder.icon);

			return convertView;
		}
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView date;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (id < 0) return;// the pull's header, tapped while it refreshes
		// Because getItemId returns the index, id selects the right entry even when header rows
		// shift the click position.
		CollectionModel item = (CollectionModel)items.get((int)id);
		
		Intent intent = new Intent(this,InvitationDetail.class);
		intent.putExtra("discuz_id", item.getDiscuzId());
		intent.putExtra("tie_id", item.getTopicId());
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Emptying the list and releasing the list's views when the activity ends lets the loaded
		// rows and images be reclaimed.
		super.onDestroy();
		if (items != null) {
			items.clear();
		}

		ViewRecycler.recycleListView(listView);

		System.gc();
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed so the caller sees RESULT_OK.
		setResult(RESULT_OK);
		super.onBackPressed();
		finish();
	}
}
