/*
 * Shows the topics of one user, named by the fuid extra, in a pull-to-refresh list backed by a
 * local FinalDb cache. Cached rows fill the list first. A paged loader then fetches from the
 * server on first open or after a day, on pull, on retry and on the footer's load-more, and its
 * completion callback replaces or extends the shared topics list and the cache. When users view
 * their own topics, an edit mode lets them pick rows by lastid into selectedIds and post those ids
 * for removal, after which the rows, their cached comments and the profile's topic count are
 * updated.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.data.BaseJsonRequest;
import com.zl.bulogame.data.PagedLoader;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.CommentBean;
import com.zl.bulogame.po.TopicItemModel;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.EmojiParser;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for footer, retry, item taps, pull refresh and reaching the list's end;
 * title-bar buttons go through the two separate listeners below, which are swapped on entering and
 * leaving edit mode.
 */
public class MyTopic extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener,
		PullToRefreshListView.OnLastItemVisibleListener,
		PullToRefreshListView.OnRefreshListener {

	LinearLayout progressLayout;

	PullAdapter adapter;

	/**
	 * A single list read by PullAdapter and changed by the loader's onComplete and by a successful
	 * removal; adapter positions index straight into it.
	 */
	List<TopicItemModel> topics;

	PullToRefreshListView listView;

	private View footerView;

	private ProgressBar footerProgress;

	private TextView loadText;

	private LoadingEmpty loadingEmpty;

	private LayoutInflater inflater;

	private FinalDb db;

	private Item1ListRequest request;

	private int userId;

	/**
	 * Toggling a row's icon on puts its lastid here as both key and value, and toggling it off
	 * deletes it; the values are what deletable() sends.
	 */
	SparseIntArray selectedIds;

	TitleBar titleBar;

	/**
	 * Read by getView to swap each row's date for the pick icon.
	 */
	boolean editMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_invitation);
		db = FinalDb.create(this);
		selectedIds = new SparseIntArray();
		adapter = new PullAdapter();
		inflater = getLayoutInflater();
		topics = new ArrayList<TopicItemModel>();
		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getLeftButton().setOnClickListener(normalClickListener);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		loadingEmpty = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
		listView = (PullToRefreshListView) findViewById(R.id.list);
		footerView = getLayoutInflater().inflate(R.layout.footer_view, null);
		footerView.setOnClickListener(this);
		listView.setOnLastItemVisibleListener(this);
		listView.setOnRefreshListener(this);
		loadingEmpty.setOnClickListener(this);
		footerProgress = (ProgressBar) footerView
				.findViewById(R.id.iv_progress);
		loadText = (TextView) footerView.findViewById(R.id.bt_load);
		loadText.setText("已显示全部内容");
		listView.addFooterView(footerView);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		// swallow touches while the progress overlay is shown
		progressLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// A missing extra gives 0; when it matches the logged-in uid the screen shows the user's
		// own topics and offers editing.
		userId = getIntent().getIntExtra("fuid", 0);
		if (userId == Global.get().getUid()) {
			titleBar.getTitle().setText("我的帖子");
			// only the user's own topics can be removed: the edit button enters edit mode
			titleBar.getRightButton().setText("编辑");
			titleBar.getRightButton().setVisibility(View.VISIBLE);
			titleBar.getRightButton().setOnClickListener(normalClickListener);
		} else {
			titleBar.getTitle().setText("TA的帖子");
		}

		PagedLoader.PagedLoaderViews views = new PagedLoader.PagedLoaderViews();
		views.setRefreshList(listView);
		views.setEmptyView(loadingEmpty);
		views.setLoadMoreView(footerView);

		views.setAdapter(new Item1DataAdapter());
		request = new Item1ListRequest(this, views);
		// Cached rows show before any network answer arrives.
		loadAndRefreshLocalData();
		// The time is written by onComplete after each load; 24 * 3600000 ms is 86,400,000, so a
		// load finished 25 hours ago triggers a fresh first page with lastid 0, while one 2 hours
		// old keeps the cache and hides the loading view.
		long lastRefreshTime = PrefsHelper.getLong(
				"key.mytopic.last.refresh.time" + userId, 0L);
		long currentTime = System.currentTimeMillis();
		// refresh from the server at most once a day
		if (lastRefreshTime == 0 || currentTime - lastRefreshTime > 24 * 3600000) {
			loadingEmpty.setVisibility(View.VISIBLE);

			RequestParams params = new RequestParams();
			params.put("flag", "0");
			params.put("lastid", "0");
			params.put("fuid", new StringBuilder().append(userId).toString());
			request.firstGet("http://api.forum.example:5172/user/trace/discuz",
					params);
		} else {
			loadingEmpty.setVisibility(View.GONE);
		}
	}

	/**
	 * Appends the rows cached under this fuid to topics and attaches the adapter again so the list
	 * shows them; an empty cache leaves topics unchanged.
	 */
	void loadAndRefreshLocalData() {
		List<TopicItemModel> models = db.findAllByWhere(TopicItemModel.class,
				"fuid=" + userId);
		if (models.size() > 0) {
			topics.addAll(models);
		}
		listView.setAdapter(adapter);
	}

	/**
	 * Title-bar handler outside edit mode: the right button enters edit mode, and the left one
	 * returns RESULT_OK and closes.
	 */
	View.OnClickListener normalClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == titleBar.getRightButton()) {
				editMode = true;
				titleBar.getRightButton().setText("移除");
				titleBar.getRightButton().setOnClickListener(editClickListener);
				titleBar.getLeftButton().setText("取消");
				titleBar.getLeftButton().setOnClickListener(editClickListener);
				// Row taps would open the topic, so they are off while picking.
				listView.setOnItemClickListener(null);
				// Rows whose lastid is still in selectedIds are shown unpicked again.
				for (int i = topics.size() - 1; i >= 0; i--) {
					TopicItemModel item = topics.get(i);
					int index = selectedIds.get(item.getLastId(), -1);
					if (index != -1) {
						item.setEditable(false);
					}
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (v == titleBar.getLeftButton()) {
				setResult(RESULT_OK);
				finish();
			}
		}
	};

	/**
	 * Title-bar handler inside edit mode; both buttons restore the normal labels, listeners and
	 * row taps.
	 */
	View.OnClickListener editClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == titleBar.getRightButton()) {
				editMode = false;
				titleBar.getRightButton().setText("编辑");
				titleBar.getRightButton()
						.setOnClickListener(normalClickListener);
				titleBar.getLeftButton().setText("返回");
				titleBar.getLeftButton().setOnClickListener(normalClickListener);
				listView.setOnItemClickListener(MyTopic.this);
				for (int i = topics.size() - 1; i >= 0; i--) {
					TopicItemModel item = topics.get(i);
					int index = selectedIds.get(item.getLastId(), -1);
					if (index != -1) {
						item.setEditable(false);
					}
				}
				// selectedIds is still filled here, so deletable() sends the picked ids; its
				// callbacks clear it.
				deletable();
			} else if (v == titleBar.getLeftButton()) {
				editMode = false;
				titleBar.getRightButton().setText("编辑");
				titleBar.getRightButton()
						.setOnClickListener(normalClickListener);
				titleBar.getLeftButton().setText("返回");
				titleBar.getLeftButton().setOnClickListener(normalClickListener);
				listView.setOnItemClickListener(MyTopic.this);
				for (int i = topics.size() - 1; i >= 0; i--) {
					TopicItemModel item = topics.get(i);
					int index = selectedIds.get(item.getLastId(), -1);
					if (index != -1) {
						item.setEditable(false);
					}
				}
				// Cancel drops the picks without any request.
				selectedIds.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	};

	@Override
	public void onRefresh() {
		// Pull-to-refresh asks for the first page again with flag 0; onComplete then replaces the
		// list and cache unless the loader's mode is 3.
		RequestParams params = new RequestParams();
		params.put("flag", "0");
		params.put("msgid", "0");
		params.put("fuid", new StringBuilder().append(userId).toString());
		request.pullToRefresh("http://api.forum.example:5172/user/trace/discuz",
				params);
	}

	@Override
	public void onLastItemVisible() {
		if (request.isNotMore()) {
			loadText.setText("已显示全部内容");
			footerView.setOnClickListener(null);
		} else {
			// 0 is View.VISIBLE, so while the footer spinner shows or the list is empty, the
			// footer is not clickable.
			if (topics.size() == 0 || footerProgress.getVisibility() == 0) {
				loadText.setText("已显示全部内容");
				footerView.setOnClickListener(null);
			} else {
				loadText.setText("点击查看更多");
				footerView.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		// Asks for the next page: flag 1 with the last shown row's lastid as the cursor, so a last
		// row with lastid 57 sends lastid=57 and fuid; a lastid of 0 or below sends nothing.
		case R.id.layout_loading:
			if (topics.size() == 0) {
				loadText.setText("已显示全部内容");
				footerView.setOnClickListener(null);
			} else {
				TopicItemModel model = topics.get(topics.size() - 1);
				if (model.getLastId() > 0) {
					RequestParams params = new RequestParams();
					params.put("flag", "1");
					params.put("lastid", new StringBuilder().append(
							model.getLastId()).toString());
					params.put("fuid",
							new StringBuilder().append(userId).toString());
					request.loadMore(
							"http://api.forum.example:5172/user/trace/discuz",
							params);
				}
			}
			break;
		// Tapping the loading/empty view retries the first page with the same parameters as
		// onCreate.
		case R.id.layout_loading_empty:
			RequestParams params = new RequestParams();
			params.put("flag", "0");
			params.put("lastid", "0");
			params.put("fuid", new StringBuilder().append(userId).toString());
			request.firstGet("http://api.forum.example:5172/user/trace/discuz",
					params);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		if (id < 0) return;// the pull's header, tapped while it refreshes
		// getItemId returns the adapter position, so id indexes topics directly regardless of the
		// header.
		TopicItemModel item = topics.get((int) id);
		Intent intent = new Intent(this, InvitationDetail.class);
		intent.putExtra("discuz_id", item.getDiscuzId());
		intent.putExtra("tie_id", item.getTopicId());
		startActivity(intent);
	}

	/**
	 * Draws one row per topic; each row's id is its position.
	 */
	class PullAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return topics.size();
		}

		@Override
		public Object getItem(int arg0) {
			return topics.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder holder = null;
			// New rows get a ViewHolder stored as the tag and recycled rows reuse it, so every
			// field below must be set on each call.
			if (arg1 == null) {
				arg1 = inflater.inflate(R.layout.my_invitation_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) arg1.findViewById(R.id.iv_icon);
				holder.name = (TextView) arg1.findViewById(R.id.tv_name);
				holder.date = (TextView) arg1.findViewById(R.id.tv_date);
				holder.operIcon = (ImageView) arg1.findViewById(R.id.oper_iv);
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}

			final TopicItemModel item = topics.get(arg0);
			holder.name.setText(EmojiParser.toEmojiSpannable(MyTopic.this, item.getTitle(),
					Tools.dpToPx(MyTopic.this, 20.0F)));
			holder.date.setText(Tools.formatRelativeTime(MyTopic.this,
					item.getDateline(), false));
			ImageLoader.getInstance().displayImage(item.getDiscuzIcon(),
					holder.icon);

			if (editMode) {
				holder.date.setVisibility(View.GONE);
				holder.operIcon.setVisibility(View.VISIBLE);

				if (item.isEditable()) {
					holder.operIcon.setImageResource(R.drawable.unfollow_enable);
				} else {
					holder.operIcon.setImageResource(R.drawable.refresh_success);
				}

				// The listener is replaced on each bind so it always toggles the item now shown;
				// it flips the icon and adds or removes the lastid in selectedIds without
				// redrawing the list.
				holder.operIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (item.isEditable()) {
							item.setEditable(false);
							((ImageView) v)
									.setImageResource(R.drawable.refresh_success);
							selectedIds.delete(item.getLastId());
						} else {
							item.setEditable(true);
							((ImageView) v)
									.setImageResource(R.drawable.unfollow_enable);
							selectedIds.put(item.getLastId(), item.getLastId());
						}
					}
				});
			} else {
				holder.date.setVisibility(View.VISIBLE);
				holder.operIcon.setVisibility(View.GONE);
			}
			return arg1;
		}

	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView date;
		ImageView operIcon;
	}

	/**
	 * PagedLoader bound to this list's views; its callbacks feed topics and the cache.
	 */
	class Item1ListRequest extends PagedLoader {

		public Item1ListRequest(Context context,
				com.zl.bulogame.data.PagedLoader.PagedLoaderViews views) {
			super(context, views);
		}

		@Override
		protected void onComplete(List items) {
			// Stamps the refresh time that onCreate compares against the one-day limit.
			PrefsHelper.putLong("key.mytopic.last.refresh.time" + userId,
					System.currentTimeMillis());
			// Any mode but 3 replaces topics and the cached rows for this fuid with the new page;
			// mode 3 only appends.
			if (getReqModel() != 3) {
				topics.clear();
				// the new rows show no pick, so none is kept for 移除
				selectedIds.clear();
				db.deleteByWhere(TopicItemModel.class, "fuid=?", userId);
				db.batchSave(items);
			}
			topics.addAll(items);
			MyTopic.this.adapter.notifyDataSetChanged();
		}

		@Override
		protected void onFaild(String errorMsg, int error) {
			super.onFaild(errorMsg, error);
		}
	}

	/**
	 * Turns the response's result array into TopicItemModel rows tagged with this fuid, which the
	 * cache query in loadAndRefreshLocalData matches on. A missing key or bad value stops parsing
	 * and returns the rows built so far, possibly none.
	 */
	class Item1DataAdapter implements BaseJsonRequest.JsonAdapter {

		@Override
		public List adapter(JSONObject object) {
			List<TopicItemModel> items = new ArrayList<TopicItemModel>();
			try {
				JSONArray array = object.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					TopicItemModel item = new TopicItemModel();

					item.setLastId(obj.getInt("lastid"));
					item.setDiscuzId(obj.getInt("discuz_id"));
					item.setDiscuzName(obj.getString("discuz_name"));
					item.setDiscuzIcon(obj.getString("discuz_icon"));
					item.setType(obj.getInt("type"));
					item.setTitle(obj.getString("title"));
					item.setExtras(obj.getInt("extras"));
					item.setDateline(obj.getLong("dateline"));
					item.setTopicId(obj.getInt("topic_id"));

					item.setFuid(userId);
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

	/**
	 * Posts the picked ids for removal. Without a network, or with nothing picked, it only
	 * redraws; in the first case it also drops the picks.
	 */
	final void deletable() {
		if (!Tools.isNetworkAvailable(this)) {
			ToastUtil.show(this, "网络不给力额..");
			selectedIds.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			final int size = selectedIds.size();
			if (selectedIds.size() == 0) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// SparseIntArray keeps keys sorted, so the ids go out in ascending lastid order,
				// each followed by a bar: picks 40 and 12 give 12|40|.
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < size; i++) {
					sb.append(selectedIds.valueAt(i)).append("|");
				}
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("id", sb.toString());
				// The shared session cookies go with the request.
				client.setCookieStore(Global.get().getCookie());
				// inline, so that the topics are removed before onFinish clears the selection
				client.post("http://api.forum.example:5172/user/trace/delete_topic", params,
						new InlineJsonHandler() {
							@Override
							public void onStart() {
								// The overlay swallows touches until onFinish hides it.
								progressLayout.setVisibility(View.VISIBLE);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									int state = response.getInt("ret");
									// Only ret 0 changes local state; any other ret or a malformed
									// reply leaves rows in place, and onFinish still clears the
									// picks.
									if (state == 0) {
										int own = 0; // rows of type 2 are topics the user only replied in
										// Walking backward keeps the remaining indexes valid while
										// rows are removed.
										for (int i = topics.size() - 1; i >= 0; i--) {
											TopicItemModel item = topics.get(i);
											int index = selectedIds.get(item
													.getLastId(), -1);
											if (index != -1) {
												own += item.getType() == 1 ? 1 : 0;
												topics.remove(i);
												// nor does the kept page show it again, nor the own profile's list
												db.deleteById(TopicItemModel.class, item.getId());
												db.deleteByWhere(CommentBean.class, "uid=? and topic_id=?", userId, item.getTopicId());
											}
										}
										Userinfo info = Global.get()
												.getUserinfo();
										// Only type 1 rows lower the count, floored at 0:
										// topic_num 5 with two type 1 and one type 2 rows removed
										// gives 3, and topic_num 1 with two type 1 rows removed
										// gives 0.
										int count = info.getTopic_num() - own;
										info
												.setTopic_num(count > 0 ? count
														: 0);
										// stored, as the own profile reads it again when it shows
										Global.get().updateUserInfo(info);
									}
								} catch (JSONException e) {
								}
							}

							@Override
							public void onFinish() {
								selectedIds.clear();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								progressLayout.setVisibility(View.GONE);
							}

						});
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ViewRecycler.release(listView);
		System.gc();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Returns RESULT_OK to the caller, as the left title button does.
		setResult(RESULT_OK);
		finish();
	}
}
