/*
 * Drives a paged list screen on top of BaseJsonRequest. The caller uses one of three entry points:
 * first load, pull to refresh or load more. Each one records its mode in reqModel, lets an
 * initializer adjust the request params if one is set, and sends the request. The overridden
 * callbacks read reqModel to choose which widgets to update: the LoadingEmpty view for a first
 * load, the PullToRefreshListView for a refresh, and the progress bar and text of the load-more
 * footer for load more. A failure with status 4 sets noMore, which blocks loadMore; onFinish of a
 * first load or a refresh clears it again. PagedLoaderViews collects the widgets and the
 * JsonAdapter through chained setters.
 */
package com.zl.bulogame.data;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.ui.LoadingEmpty;
import com.zl.bulogame.widget.PullToRefreshListView;

import org.json.JSONObject;

/**
 * 该辅助类的作用在于简化PullToRefreshListView/加载更多 样式的列表的请求协助
 */
public class PagedLoader extends BaseJsonRequest {
	/**
	 * Every callback branches on this value, so each entry point sets it before calling request.
	 */
	private int reqModel = 1;// 1为第一次请求 ，2为下拉刷新 3为加载更多
	/**
	 * Set only by a status 4 failure. While it is true, loadMore returns without sending a
	 * request.
	 */
	private boolean noMore;
	private PagedLoaderViews config;

	public PagedLoader(Context context, PagedLoaderViews config) {
		super(context);
		this.config = config;
		// The adapter is read from config at construction, so setAdapter must be called on the
		// config first; a later setAdapter call is not seen. A null config throws here.
		super.setJsonAdapter(config.adapter);
	}

	public boolean isNotMore() {
		return noMore;
	}

	public int getReqModel() {
		return reqModel;
	}

	public void firstGet(String url, RequestParams params) {
		reqModel = 1;
		if (config.firstParamsListener != null) {
			config.firstParamsListener.prepare(params);
		}
		super.request(url, params);
	}

	public void pullToRefresh(String url, RequestParams params) {
		reqModel = 2;
		if (config.refreshParamsListener != null) {
			config.refreshParamsListener.prepare(params);
		}
		super.request(url, params);
	}

	public void loadMore(String url, RequestParams params) {
		// Returns without touching reqModel or the widgets, so the footer keeps its last text.
		if (noMore) {
			return;
		}
		reqModel = 3;
		if (config.loadMoreParamsListener != null) {
			config.loadMoreParamsListener.prepare(params);
		}
		super.request(url, params);
	}

	@Override
	protected void onStart() {
		// Only a first load shows the loading view, and only load more updates the footer; a
		// refresh changes nothing here.
		if (reqModel == 1) {
			if (config.emptyView != null) {
				config.emptyView.setVisibility(View.VISIBLE);
				config.emptyView.onStart();
			}
		} else if (reqModel == 3) {
			if (config.progressBar != null) {
				config.progressBar.setVisibility(View.VISIBLE);
			}
			if (config.loadMoreText != null) {
				config.loadMoreText.setText("卖命加载中...");
			}
		}
	}

	@Override
	protected void onFaild(String m, int status) {
		// 状态4表示没有更多数据
		if (status == 4) {
			// Also removes the footer's click listener. This class never sets that listener, so
			// restoring it is up to the caller.
			noMore = true;
			if (config.loadMoreButton != null) {
				config.loadMoreButton.setOnClickListener(null);
			}
		}
		// Status 4 also reaches these branches, so a first load answered with status 4 still shows
		// the failed state.
		if (reqModel == 2) {
			if (config.refreshList != null) {
				config.refreshList.onRefreshFail();
			}
		} else if (reqModel == 1) {
			if (config.emptyView != null) {
				// onSuccess, which comes first for any answer, has hidden it
				config.emptyView.setVisibility(View.VISIBLE);
				config.emptyView.onFailed();
			}
		}
	}

	@Override
	protected void onSuccess(int id, JSONObject json) {
		if (reqModel == 2) {
			if (config.refreshList != null) {
				config.refreshList.onRefreshSuccess();
			}
		} else if (reqModel == 1) {
			if (config.emptyView != null) {
				config.emptyView.onFinish();
				config.emptyView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onRefreshComplete() {
		if (reqModel == 2) {
			if (config.refreshList != null) {
				config.refreshList.onRefreshComplete();
			}
		}
	}

	@Override
	protected void onFinish() {
		// A finished first load or refresh starts paging over, so noMore is cleared and loadMore
		// works again.
		if (reqModel == 1) {
			noMore = false;
		} else if (reqModel == 3) {
			if (config.progressBar != null) {
				config.progressBar.setVisibility(View.GONE);
			}
			if (config.loadMoreText != null) {
				// The footer text follows noMore after the page loads: the all-shown message once
				// status 4 has arrived, otherwise the tap-for-more message.
				if (isNotMore()) {
					config.loadMoreText.setText("已显示全部内容");
				} else {
					config.loadMoreText.setText("点击查看更多");
				}
			}

		} else if (reqModel == 2) {
			noMore = false;
		}

	}

	/**
	 * Edits, in place, the same RequestParams object that was passed to the entry point, just
	 * before it is sent.
	 */
	public static interface RequestParamsInitializer {
		void prepare(RequestParams params);
	}

	public static class PagedLoaderViews {
		private RequestParamsInitializer firstParamsListener;
		private RequestParamsInitializer refreshParamsListener;
		private RequestParamsInitializer loadMoreParamsListener;

		private LoadingEmpty emptyView;
		private PullToRefreshListView refreshList;
		private View loadMoreButton;
		private ProgressBar progressBar;
		private TextView loadMoreText;
		private JsonAdapter adapter;

		public PagedLoaderViews setEmptyView(LoadingEmpty emptyView) {
			this.emptyView = emptyView;
			return this;
		}

		public PagedLoaderViews setRefreshList(
				PullToRefreshListView refreshList) {
			this.refreshList = refreshList;
			return this;
		}

		public PagedLoaderViews setLoadMoreView(View loadMoreView) {
			this.loadMoreButton = loadMoreView;
			// Needs a view that contains R.id.iv_progress and R.id.bt_load. If either is absent,
			// findViewById leaves that field null and the callbacks skip it.
			this.progressBar = (ProgressBar) loadMoreView
					.findViewById(R.id.iv_progress);
			this.loadMoreText = (TextView) loadMoreView
					.findViewById(R.id.bt_load);
			return this;
		}

		public PagedLoaderViews setAdapter(JsonAdapter adapter) {
			this.adapter = adapter;
			return this;
		}

	}
}
