/*
 * Notice list screen that merges two local sources into one list sorted newest first: the pushed
 * NotifyBean rows and the server notices kept by NotifyStore. It keeps that list in step with the
 * server. Every server answer is saved to NotifyStore first, and loadStored then rebuilds the list
 * from storage, so the rows shown always match what is stored. Only one request is tracked at a
 * time, in pending. loadingMore, noMore and pageCursor steer paging towards older notices, and
 * RefreshHelper drives the pull-to-refresh and empty-state views for every request that is not a
 * load-more.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.db.NotifyStore;
import com.zl.bulogame.helper.RefreshHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.NotifyBean;
import com.zl.bulogame.po.NotifyModel;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知列表, opened by the notice buttons of More, GameDiscuz and Community: the notices pushed to
 * this device (NotifyMessageSaver) together with those the server holds (/activitymsg/getamlist,
 * kept by NotifyStore), newest first. Pull to refresh, scroll to the end for older ones, tap one to
 * open what it points to. Written after Notification, the other version of this screen.
 */
public class NotifyActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshListView.OnRefreshListener, PullToRefreshListView.OnLastItemVisibleListener {

	private static final String LIST_URL = "http://api.notify-service.example:5172/activitymsg/getamlist";
	private static final String ITEMS_URL = "http://api.notify-service.example:5172/activitymsg/getam";

	private TitleBar titleBar;
	private PullToRefreshListView listView;
	private LoadingEmpty loadingEmpty;
	private AsyncHttpClient httpClient;
	private DisplayImageOptions imageOptions;
	private RefreshHelper refreshHelper;
	private ViewAdapter adapter;
	/** NotifyBean and NotifyModel rows, newest first */
	private List notifyList = new ArrayList();
	private String discuzId;
	/** the answer being waited for: 1.4.4 holds its handler only weakly */
	private GetNotifyResponse pending;
	private boolean loadingMore;
	private boolean noMore;
	/** the last notice of the server's page read last (0: none yet since the screen opened) */
	private int pageCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);

		httpClient = new AsyncHttpClient();
		imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheOnDisc().showStubImage(R.drawable.ic_load_image_default)
				.showImageForEmptyUri(R.drawable.ic_load_image_default).showImageOnFail(R.drawable.ic_load_image_default)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		// The board id goes with every request as discuz_id; with no stored id it is sent as "0".
		discuzId = PrefsHelper.getInt("key_discuz_id", 0) + "";

		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("通知");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);

		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setOnLastItemVisibleListener(this);

		loadingEmpty = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
		loadingEmpty.setOnClickListener(this);

		refreshHelper = new RefreshHelper(this);
		refreshHelper.setListView(listView);
		refreshHelper.setLoadingEmpty(loadingEmpty);

		adapter = new ViewAdapter();
		listView.setAdapter(adapter);
		// Loaded before the first request, so the row count can choose between refresh and
		// first-load parameters below.
		loadStored();

		String ids = PrefsHelper.getString("key_notify_id_list", "");
		RequestParams params = new RequestParams();
		if (notifyList.size() > 0) {
			// the stored notices show while the server's are fetched
			loadingEmpty.setVisibility(View.GONE);
			refreshHelper.putRefreshParams(params);
		} else {
			refreshHelper.putLoadParams(params);
		}
		// Notice ids waiting in preferences are fetched by id from the items endpoint. Otherwise
		// the list endpoint is asked for its first page with id 0. A successful answer clears the
		// stored ids.
		if (!TextUtils.isEmpty(ids)) {
			params.put("ids", ids);
			request(ITEMS_URL, params, false);
		} else {
			params.put("id", "0");
			request(LIST_URL, params, false);
		}
	}

	/** The pushed notices and the server's ones kept here, newest first. */
	private void loadStored() {
		notifyList.clear();
		notifyList.addAll(FinalDb.create(getApplicationContext()).findAll(NotifyBean.class));
		notifyList.addAll(NotifyStore.loadAll(getApplicationContext()));
		// Sorts descending by dateline. Comparing instead of subtracting avoids truncating the
		// long difference to an int. Collections.sort is stable, so equal datelines keep pushed
		// rows ahead of stored server rows.
		Collections.sort(notifyList, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				long l = dateline(lhs);
				long r = dateline(rhs);
				return l > r ? -1 : (l < r ? 1 : 0);
			}
		});
		adapter.notifyDataSetChanged();
	}

	private static long dateline(Object notice) {
		// Anything that is not a NotifyBean is taken to be a NotifyModel.
		return notice instanceof NotifyBean ? ((NotifyBean) notice).getDateline() : ((NotifyModel) notice).getDateline();
	}

	/** Asks for this board's notices of the app. */
	private void request(String url, RequestParams params, boolean more) {
		params.put("packname", "jianhaoyly");
		params.put("discuz_id", discuzId);
		// Each call replaces pending, so only the newest handler may clear it in onFinish.
		loadingMore = more;
		pending = new GetNotifyResponse(more);
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.get(url, params, pending);
	}

	@Override
	public void onRefresh() {
		RequestParams params = new RequestParams();
		refreshHelper.putRefreshParams(params);
		params.put("id", "0");
		request(LIST_URL, params, false);
	}

	@Override
	public void onLastItemVisible() {
		// Asks for only one page at a time: nothing happens while a request is pending, while a
		// load-more runs, or after an empty page has marked the end.
		if (loadingMore || noMore || pending != null) {
			return;
		}
		// after the server's page read last, else after the oldest notice shown
		int lastId = pageCursor;
		// Runs only while pageCursor is 0, and takes the smallest noticeId among the shown server
		// notices; for example, ids 52, 40 and 37 give 37.
		for (int i = 0; pageCursor == 0 && i < notifyList.size(); i++) {
			if (notifyList.get(i) instanceof NotifyModel) {
				int id = ((NotifyModel) notifyList.get(i)).getNoticeId();
				lastId = lastId == 0 ? id : Math.min(lastId, id);
			}
		}
		// With no server notice shown and no page read yet, there is no place to continue from, so
		// nothing is asked.
		if (lastId <= 0) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("id", lastId + "");
		request(LIST_URL, params, true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			finish();
		} else if (v == loadingEmpty) {
			RequestParams params = new RequestParams();
			refreshHelper.putLoadParams(params);
			params.put("id", "0");
			request(LIST_URL, params, false);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The pull-to-refresh list counts its header rows in position, so they are removed before
		// indexing notifyList.
		int index = position - listView.getHeaderViewsCount();
		if (index < 0 || index >= notifyList.size()) {
			return;
		}
		Object item = notifyList.get(index);
		Intent intent = null;
		try {
			if (item instanceof NotifyModel) {
				NotifyModel notify = (NotifyModel) item;
				// Type 2 opens the news page only when linkdata has a non-empty url. A missing url
				// key or malformed linkdata throws JSONException, and nothing opens.
				if (notify.getMtype() == 2) {
					String newsUrl = new JSONObject(notify.getLinkdata()).getString("url");
					if (!TextUtils.isEmpty(newsUrl)) {
						intent = new Intent(this, NewsDetail.class);
						intent.putExtra("url", newsUrl);
						intent.putExtra("title", "新闻");
					}
				} else if (notify.getMtype() == 3) {
					JSONObject link = new JSONObject(notify.getLinkdata());
					intent = topicIntent(link.getInt("discuz_id"), link.getInt("topic_id"));
				}
			} else {
				NotifyBean notify = (NotifyBean) item;
				// An empty append becomes {}, so the has checks fail and the type check decides.
				// tid wins over topicid when both are present.
				JSONObject append = new JSONObject(TextUtils.isEmpty(notify.getAppend()) ? "{}" : notify.getAppend());
				if (append.has("tid")) {// 新回帖
					intent = topicIntent(append.getInt("discuzid"), append.getInt("tid"));
				} else if (append.has("topicid")) {// 奖项所在的话题
					intent = topicIntent(append.getInt("discuzid"), append.getInt("topicid"));
				} else if (notify.getType() == 1 || notify.getType() == 8) {// 新粉丝, 新图片
					intent = new Intent(this, MyProfile.class);
					intent.putExtra("fuid", notify.getFuid());
					intent.putExtra("nickname", notify.getNickname());
					intent.putExtra("face", notify.getFace());
				}
			}
		} catch (JSONException e) {
			// A failed JSON read leaves intent null, so the tap does nothing.
			e.printStackTrace();
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	private Intent topicIntent(int discuzId, int topicId) {
		Intent intent = new Intent(this, InvitationDetail.class);
		intent.putExtra("discuz_id", discuzId);
		intent.putExtra("tie_id", topicId);
		return intent;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the activity's reference to the handler of any request still running.
		pending = null;
	}

	class GetNotifyResponse extends InlineJsonHandler {
		/**
		 * A load-more answer leaves RefreshHelper alone, so paging never touches the
		 * pull-to-refresh header or the empty view.
		 */
		private final boolean more;
		/** a page of more that was all stored already: the next is asked for at once */
		private boolean refetch;

		GetNotifyResponse(boolean more) {
			this.more = more;
		}

		@Override
		public void onStart() {
			if (!more) {
				refreshHelper.onRequestStart();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonData) {
			if (jsonData.optInt("ret", -1) == 0) {
				List notices = NotifyStore.parse(jsonData.optJSONArray("result"));
				if (more) {
					// An empty older page sets noMore, which blocks further load-more requests.
					noMore = notices.isEmpty();
				}
				// Holds the row count before saving, so refetch below can tell whether the page
				// added anything.
				int shown = notifyList.size();
				NotifyStore.saveAll(getApplicationContext(), notices);
				// Cleared on every successful answer, so the next start asks the list endpoint
				// unless new ids are stored.
				PrefsHelper.putString("key_notify_id_list", "");
				loadStored();
				if (!notices.isEmpty()) {
					// pages come newest first: the next follows this one's last, stored or not
					pageCursor = ((NotifyModel) notices.get(notices.size() - 1)).getNoticeId();
					// If a load-more page added no rows, it was all stored already. onFinish then
					// asks for the following page at once, continuing from pageCursor.
					refetch = more && notifyList.size() == shown;
				}
			}
			if (!more) {
				refreshHelper.handleResult(jsonData);
			}
			if (jsonData.optInt("ret", -1) == 2) {
				((OfflineView) findViewById(R.id.alert_offline_dialog)).show();
			}
			// The empty view appears only when there are no rows and RefreshHelper's status is 0
			// after handling.
			if (notifyList.isEmpty() && refreshHelper.status == 0) {
				loadingEmpty.setVisibility(View.VISIBLE);
				loadingEmpty.onDataEmpty();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (!more) {
				refreshHelper.handleResult(null);
			}
		}

		@Override
		public void onFinish() {
			if (!more) {
				refreshHelper.onRequestFinish();
			}
			loadingMore = false;
			// An older handler that finishes after a newer request began must not clear the newer
			// one's slot.
			if (pending == this) {
				pending = null;
			}
			// Runs after pending is cleared, since onLastItemVisible refuses while a request is
			// pending.
			if (refetch) {
				onLastItemVisible();
			}
		}
	}

	private class ViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return notifyList.size();
		}

		@Override
		public Object getItem(int position) {
			return notifyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id, so the position serves as one.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Notification.ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.notify_list_item, null);
				holder = new Notification.ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (Notification.ViewHolder) convertView.getTag();
			}

			Object item = notifyList.get(position);
			String title;
			String content;
			String picture;
			if (item instanceof NotifyModel) {
				NotifyModel notify = (NotifyModel) item;
				title = notify.getTitle();
				content = notify.getContent();
				picture = notify.getPic();
			} else {
				NotifyBean notify = (NotifyBean) item;
				title = notify.getTitle();
				content = notify.getContent();
				// Pushed notices carry no picture, so none is passed for them.
				picture = null;
			}
			holder.show(getApplicationContext(), title, content, picture, dateline(item), imageOptions);
			return convertView;
		}
	}
}
