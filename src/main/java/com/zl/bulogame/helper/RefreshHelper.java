package com.zl.bulogame.helper;

import android.content.Context;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.zl.bulogame.ui.LoadingEmpty;
import com.zl.bulogame.widget.PullToRefreshListView;

import org.json.JSONObject;

/**
 * Drives the views of a pull-to-refresh list around its requests: the loading view for a first
 * load, the list header for a pull refresh. After each response status tells the screen what
 * happened: it is the response's ret (0 success, 2 the session is offline and the user must log in
 * again, other values failures), or -1 when there was no JSON answer.
 */
public class RefreshHelper {
	/** A first load, shown by the loading view. */
	private static final int MODE_LOAD = 1;
	/** A pull refresh, shown by the list header. */
	private static final int MODE_REFRESH = 2;

	private PullToRefreshListView listView;
	private LoadingEmpty loadingEmpty;
	private int mode = MODE_LOAD;
	public int status;

	public RefreshHelper(Context context) {
	}

	public void setListView(PullToRefreshListView listView) {
		this.listView = listView;
	}

	public void bindListView(PullToRefreshListView listView) {
		setListView(listView);
	}

	public void setLoadingEmpty(LoadingEmpty loadingEmpty) {
		this.loadingEmpty = loadingEmpty;
	}

	public void bindLoadingView(LoadingEmpty loadingEmpty) {
		setLoadingEmpty(loadingEmpty);
	}

	/** The next request is a pull refresh. */
	public void putRefreshParams(RequestParams params) {
		mode = MODE_REFRESH;
	}

	/** The next request is a first load. */
	public void putLoadParams(RequestParams params) {
		mode = MODE_LOAD;
	}

	public void appendParams(RequestParams params) {
		putLoadParams(params);
	}

	public void onRequestStart() {
		if (mode == MODE_LOAD && loadingEmpty != null) {
			loadingEmpty.setVisibility(View.VISIBLE);
			loadingEmpty.onStart();
		}
	}

	public void onStart() {
		onRequestStart();
	}

	/** Sets status from the response and shows it on the views. */
	public void handleResult(JSONObject json) {
		status = json != null ? json.optInt("ret", -1) : -1;
		if (mode == MODE_REFRESH) {
			if (listView != null) {
				if (status == 0) {
					listView.onRefreshSuccess();
				} else {
					listView.onRefreshFail();
				}
			}
		} else if (loadingEmpty != null) {
			if (status == 0) {
				loadingEmpty.onFinish();
				loadingEmpty.setVisibility(View.GONE);
			} else {
				loadingEmpty.onFailed();
			}
		}
	}

	public void parseStatus(JSONObject json) {
		handleResult(json);
	}

	public void onRequestFinish() {
		if (mode == MODE_REFRESH && listView != null) {
			listView.onRefreshComplete();
		}
	}

	public void onFinish() {
		onRequestFinish();
	}
}
