/*
 * Shows a pull-to-refresh list of posts by followed users, filled first from a local store and
 * then from the server. On creation it shows stored items at once, then reads a saved refresh
 * time. With no time, or one older than a day, a pool thread refetches the followed-uid sequence
 * (loadFollowIdList), which chains into loadNewMessage to replace the list with the first page.
 * Otherwise it fetches only when the store has nothing real to show. The footer pages forward by
 * asking the store for up to 10 uids after the last shown item and appending the result
 * (loadMoreMessage). Background results reach the views through numbered messages to
 * CallbackHandler or through runOnUiThread.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.data.FollowDao;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.FollowBean;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.ui.chat.FollowAdapter;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.widget.PullToRefreshListView;
import com.zl.bulogame.widget.PullToRefreshListView.OnLastItemVisibleListener;
import com.zl.bulogame.widget.PullToRefreshListView.OnRefreshListener;

import java.lang.ref.SoftReference;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 好友动态
 */
public class DT_Friend extends Fragment implements OnClickListener, OnItemClickListener, OnLastItemVisibleListener,
		OnRefreshListener {
	PullToRefreshListView listView;
	private LoadingEmpty loadingView;
	private View footerView;
	private ProgressBar progressBar;
	private TextView loadMoreText;
	private SyncHttpClient httpClient;
	/**
	 * The list the adapter shows. refresListData adopts or appends to it, loadNewMessage clears it
	 * before refilling, and paging reads its last item's uid as the cursor.
	 */
	List followList;
	CallbackHandler handler;
	private FollowAdapter adapter;
	Dynamic activity;
	FollowDao dataManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host activity to be a Dynamic; its offlineDialog is used by
		// message 200.
		activity = (Dynamic) getActivity();
		dataManager = new FollowDao(activity.getApplicationContext());
		handler = new CallbackHandler(this);
		// SyncHttpClient runs each request on the calling thread, so every caller below invokes it
		// from a ThreadPools runnable, never from the UI thread.
		httpClient = new SyncHttpClient() {

			public String onRequestFailed(Throwable error, String content) {
				return content;
			}
		};
		final View view = inflater.inflate(R.layout.dynamic_list2, container, false);

		loadingView = (LoadingEmpty) view.findViewById(R.id.layout_loading_empty);
		loadingView.setVisibility(View.GONE);
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.setOnLastItemVisibleListener(this);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		loadingView.setOnClickListener(this);

		footerView = inflater.inflate(R.layout.footer_view, null);
		footerView.setOnClickListener(footerClickListener);
		progressBar = (ProgressBar) footerView.findViewById(R.id.iv_progress);
		loadMoreText = (TextView) footerView.findViewById(R.id.bt_load);
		listView.addFooterView(footerView);
		// The footer starts as "all shown" with the spinner hidden; onLastItemVisible turns it
		// into a "more" button when further uids remain.
		loadMoreText.setText("已显示全部内容");
		progressBar.setVisibility(View.GONE);

		/*
		 * 流程：
		 * 1：先从本地读取数据
		 * 2：检查距离上次更新的时间，如果从未更新或间隔大于一天，则先更新关注id序列表，然后再更新最新关注数据
		 * 3：如果本地没有数据且关注id序列表不为空，那么读取最新的关注数据，显示loadingView
		 */
		List follows = dataManager.loadFollows();
		// Runs before any network call, so stored items appear immediately; the first call also
		// creates the adapter around this very list.
		refresListData(follows);
		// A default of 0 means the id sequence has never been fetched.
		long time = PrefsHelper.getLong("follow.refresh.time", 0);
		if (time == 0) {
			// 首次刷新
			firstLoading();
			ThreadPools.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					loadFollowIdList(0);
				}
			});
		} else if (System.currentTimeMillis() - time > 24 * 60 * 60 * 1000) {
			// 24*60*60*1000 = 86,400,000 ms; a time saved 25 hours ago gives 90,000,000, which is
			// larger, so the sequence is refetched.
			firstLoading();
			ThreadPools.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					loadFollowIdList(0);
				}
			});
		} else {
			// Treats the store as empty when it has no items or just one item whose temp flag is
			// 1.
			if (follows.size() == 0 || (follows.size() == 1 && ((FollowBean) follows.get(0)).getTemp() == 1)) {

				// Cursor 0 and count 10 request the first page of uids; if none are stored,
				// nothing is fetched and the loading view stays hidden.
				final String uids = dataManager.getUidsAfter(0, 10);
				if (!TextUtils.isEmpty(uids)) {
					firstLoading();
					ThreadPools.getInstance().execute(new Runnable() {

						@Override
						public void run() {
							loadNewMessage(0, uids);

						}
					});
				}
			}
		}
		return view;
	}

	/**
	 * 首次加载数据
	 */
	void firstLoading() {
		// Touches views, so it must run on the UI thread; every caller here does.
		loadingView.setVisibility(View.VISIBLE);
		loadingView.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (id < 0) return;// the pull's header, tapped while it refreshes
		// Positions count one header row before the items, so item n sits at position n+1.
		FollowBean item = (FollowBean) followList.get(position - 1);
		Intent intent = new Intent();
		intent.setClass(activity, InvitationDetail.class);
		intent.putExtra("discuz_id", item.getDiscuz_id());
		intent.putExtra("tie_id", item.getTopic_id());
		activity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// After onFailed the loading view serves as a retry button that reruns the full first
		// load.
		if (v == loadingView) {
			firstLoading();
			ThreadPools.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					loadFollowIdList(0);
				}
			});
		}
	}

	private OnClickListener footerClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ignored while a pull refresh is running, since that refresh clears and refills
			// followList.
			if (!listView.isRefreshing()) {
				// Count and last item are read on the UI thread before the pool thread queries the
				// store; with no items the runnable does nothing.
				final int count = followList.size();
				final FollowBean last = count > 0 ? (FollowBean) followList.get(count - 1) : null;
				ThreadPools.getInstance().execute(new Runnable() {

					@Override
					public void run() {
						if (count > 0) {
							FollowBean item = last;
							// The last item's uid is the cursor: the next up to 10 uids after it
							// are fetched and appended.
							String uids = dataManager.getUidsAfter(item.getUid(), 10);
							if (!TextUtils.isEmpty(uids)) {
								loadMoreMessage(2, uids, false);
							} else {
								handler.sendEmptyMessage(1007);
							}
						}
					}
				});

			}
		}
	};

	@Override
	public void onRefresh() {
		// A visible footer spinner means a page load is in flight.
		if (progressBar.getVisibility() == View.GONE) {
			ThreadPools.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					loadFollowIdList(1);
				}
			});

		} else {// a page is loading: the pull is not taken, and its header closes
			listView.onRefreshComplete();
		}
	}

	@Override
	public void onLastItemVisible() {
		// Runs on the UI thread and queries the store directly to decide whether the footer should
		// offer more.
		int count = followList.size();
		if (count > 0) {
			FollowBean item = (FollowBean) followList.get(count - 1);
			String uids = dataManager.getUidsAfter(item.getUid(), 10);
			if (!TextUtils.isEmpty(uids)) {
				loadMoreText.setText("点击查看更多");
				footerView.setOnClickListener(footerClickListener);
			} else {
				loadMoreText.setText("已显示全部内容");
				footerView.setOnClickListener(null);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 刷新列表数据
	 * 
	 * @param follows
	 */
	final void refresListData(List follows) {
		// The first call keeps the passed list object itself, so later appends and clears act on
		// what the adapter holds; only then does notifyDataSetChanged suffice.
		if (followList == null) {
			followList = follows;
		} else {
			followList.addAll(follows);
		}
		if (adapter == null) {
			adapter = new FollowAdapter(activity, followList, true);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 加载更多关注动态，并追加到列表末尾
	 */
	final void loadMoreMessage(int type, final String uid, final boolean temp) {
		if (!Tools.isNetworkAvailable((Context) getActivity()))
			handler.obtainMessage(1006, "网络不给力额..").sendToTarget();
		else {
			// 1004 puts the footer into its loading state before the request starts.
			handler.sendEmptyMessage(1004);
			RequestParams params = new RequestParams();
			params.put("uids", uid);
			// The stored session cookie is attached before each request.
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get("http://api.example:5172/user/friend/get_follows_dynamic", params,
					new InlineJsonHandler() {

						// Stays -1 unless onSuccess sets 0 (ret 0), 1 (bad JSON) or 4 (other ret);
						// ret 2 leaves -1. onFinish sends 1005 only for 0; anything else sends
						// 1006 without text, restoring the "more" label.
						int resultCode = -1;

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							try {
								int ret = response.getInt("ret");
								if (ret == 0) {
									JSONArray jsonArray = response.getJSONArray("result");
									final List followItems = dataManager.parseFollows(jsonArray);
									// Appending is posted to the UI thread because the adapter's
									// list must change there; the store merge below goes ahead on
									// the request thread without waiting.
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											refresListData(followItems);
										}
									});
									// When temp is true the new page is also merged into the
									// store.
									if (temp) {
										FollowBean[] follows = (FollowBean[]) followItems
												.toArray(new FollowBean[followItems.size()]);
										dataManager.mergeFollows(follows);
									}
									resultCode = 0;
								} else if (ret==2) {
									// ret 2 triggers the offline dialog through message 200.
									handler.sendEmptyMessage(200);
								}else 
									resultCode = 4;
							} catch (JSONException e) {
								resultCode = 1;
							}
						}

						@Override
						public void onFinish() {
							if (resultCode == 0) {
								handler.sendEmptyMessage(1005);
							} else {
								handler.obtainMessage(1006).sendToTarget();
							}
						}
					});
		}
	}

	/**
	 * 从服务器获取最新数据，替换列表原有的数据
	 * 
	 * @param i
	 *            0：首次加载，1：下拉刷新，2：加载更多
	 * @param uid
	 *            需要获取关注动态的uid
	 */
	final void loadNewMessage(final int i, final String uid) {
		// The offline code depends on the mode: 1 gives 1003 (pull header fails with a toast), 0
		// gives 1000 (loading view fails), 2 gives 1006 (footer shows the text).
		if (!Tools.isNetworkAvailable((Context) getActivity())) {
			if (i == 1) {
				handler.obtainMessage(1003, "网络不给力额..").sendToTarget();
			} else if (i == 0) {
				handler.obtainMessage(1000, "网络不给力额..").sendToTarget();
			} else if (i == 2) {
				handler.obtainMessage(1006, "网络不给力额..").sendToTarget();
			}
		} else {
			RequestParams params = new RequestParams();
			params.put("uids", uid);
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get("http://api.example:5172/user/friend/get_follows_dynamic", params,
					new InlineJsonHandler() {

						int resultCode = -1;// as in loadMoreMessage: a first load refused or failed offers a retry

						@Override
						public void onFinish() {
							// Success is judged by resultCode: mode 1 sends 1002 or 1003, mode 0
							// sends 1001 or 1000, and mode 2 always sends 1005.
							if (i == 1) {
								handler.sendEmptyMessage(resultCode == 0 ? 1002 : 1003);
							} else if (i == 0) {
								handler.sendEmptyMessage(resultCode == 0 ? 1001 : 1000);
							} else if (i == 2) {
								handler.sendEmptyMessage(1005);
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							try {
								int ret = response.getInt("ret");
								if (ret == 0) {
									JSONArray jsonArray = response.getJSONArray("result");
									/*
									 * 解析出关注动态列表
									 */
									final List followItems = dataManager.parseFollows(jsonArray);
									// Clearing and refilling happen in one UI-thread runnable, so
									// the list is replaced in one step; only a non-empty page is
									// written to the store.
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											/*
											 * 列表有数据则先清除，再显示新数据
											 */
											if (followList != null && followList.size() > 0) {
												followList.clear();
											}
											refresListData(followItems);
										}
									});
									/*
									 * 有数据时保存到数据库
									 */
									if (followItems.size() > 0)
										dataManager.saveFollows(followItems);
									// Set even for an empty page, so onFinish reports success and
									// the list ends up empty.
									resultCode = 0;
								} else if (ret == 2) {
									handler.sendEmptyMessage(200);
								}
							} catch (JSONException e) {
								// A malformed body leaves resultCode at -1, which onFinish reports
								// as failure in modes 0 and 1.
								return;
							}
						}
					});

		}

	}

	/**
	 * 更新关注id序列表，然后加载最新关注动态；type：0：首次加载，1：下拉刷新
	 */
	final void loadFollowIdList(final int type) {
		// Same offline mapping as loadNewMessage for modes 0 and 1.
		if (!Tools.isNetworkAvailable((Context) getActivity())) {
			if (type == 0) {
				handler.obtainMessage(1000, "网络不给力额..").sendToTarget();
			} else if (type == 1) {
				handler.obtainMessage(1003, "网络不给力额..").sendToTarget();
			}
		} else {
			CookieStore cookie = Global.get().getCookie();
			httpClient.setCookieStore(cookie);
			httpClient.get("http://api.example:5172/user/friend/follows_dynamic_list",
					new InlineJsonHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							try {

								int ret = response.getInt("ret");
								if (ret == 0) {
									// The refresh time is saved only after a ret 0 answer, so a
									// failed fetch makes the next start try again.
									PrefsHelper.putLong("follow.refresh.time", System.currentTimeMillis());
									JSONArray jsonArray = response.getJSONArray("result");
									// The uid sequence is stored first, because the following
									// getUidsAfter pages through it from the start.
									dataManager.saveFollowSeqs(jsonArray);
									String uids = dataManager.getUidsAfter(0, 10);
									if (TextUtils.isEmpty(uids) && type == 0) {
										// no followed user has posted: the first load keeps what it shows, as a same-day start does
										handler.sendEmptyMessage(1001);
									} else {
										// Continues on the same thread; loadNewMessage does its
										// own network check and sends the final success or failure
										// code.
										loadNewMessage(type, uids);
									}
								} else {
									if (ret == 2) {
										handler.sendEmptyMessage(200);
									}
									// Calls onFailure directly to reuse its code mapping; with ret
									// 2 both 200 and the failure code are sent.
									onFailure(null, "");
								}
							} catch (JSONException e) {
								onFailure(e, "");
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							if (type == 1) {
								handler.sendEmptyMessage(1003);
							} else if (type == 0) {
								handler.sendEmptyMessage(1000);
							} else if (type == 2) {
								handler.obtainMessage(1006, "未知错误").sendToTarget();
							}
						}
					});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter is dropped and the shared list emptied, so a later refreshed view starts
		// without old items.
		adapter = null;
		if (followList != null) {
			followList.clear();
			followList = null;
		}
		if (listView != null)
			ViewRecycler.recycle(listView);
		System.gc();
	}

	static class CallbackHandler extends Handler {
		/**
		 * A soft reference lets the fragment be collected while messages wait in the queue; get()
		 * then returns null.
		 */
		private SoftReference friendRef;

		public CallbackHandler(DT_Friend friend) {
			friendRef = new SoftReference(friend);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every case reads the fragment's views, so messages must be handled while those views
			// exist.
			DT_Friend friend = (DT_Friend) friendRef.get();
			switch (msg.what) {
			case 200:
				if (friend.activity != null) {
					friend.activity.offlineDialog.show();
				}
				break;
			// 1000 and 1001 end the first-load indicator as failed or finished.
			case 1000:
				friend.loadingView.onFailed();
				break;
			case 1001:
				friend.loadingView.onFinish();
				break;
			// 1002 and 1003 close the pull header; 1003 shows a toast only when obj carries text.
			case 1002:
				friend.listView.onRefreshSuccess();
				friend.listView.onRefreshComplete();
				break;
			case 1003:
				friend.listView.onRefreshFail();
				friend.listView.onRefreshComplete();
				if (msg.obj != null)
					ToastUtil.show(friend.activity, msg.obj.toString());
				break;
			// 1004 to 1006 switch the footer between loading and idle; 1006 shows obj's text when
			// given.
			case 1004:
				friend.loadMoreText.setText("卖命加载中...");
				friend.progressBar.setVisibility(View.VISIBLE);
				break;
			case 1005:
				friend.loadMoreText.setText("点击查看更多");
				friend.progressBar.setVisibility(View.GONE);
				break;
			case 1006:
				if (msg.obj == null) {
					friend.loadMoreText.setText("点击查看更多");
				} else {
					friend.loadMoreText.setText(msg.obj.toString());
				}
				friend.progressBar.setVisibility(View.GONE);
				break;
			// 1007 marks the end of the sequence: the footer stops responding to taps.
			case 1007:
				friend.footerView.setOnClickListener(null);
				friend.progressBar.setVisibility(View.GONE);
				friend.loadMoreText.setText("已显示全部内容");
				break;
			case 1008:
				friend.footerView.setOnClickListener(friend.footerClickListener);
				friend.progressBar.setVisibility(View.GONE);
				friend.loadMoreText.setText("点击查看更多");
				break;
			default:
				break;
			}
		}
	}
}
