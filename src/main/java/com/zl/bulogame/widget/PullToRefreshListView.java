package com.zl.bulogame.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新组件: the list most screens use. It is PullListViewSuit4ViewPager under the name its callers import, with
 * their listener types and isRefreshing().
 */
public class PullToRefreshListView extends PullListViewSuit4ViewPager {

	private boolean refreshing;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnRefreshListener extends PullListViewSuit4ViewPager.OnRefreshListener {
	}

	public interface OnLastItemVisibleListener extends PullListViewSuit4ViewPager.OnLastItemVisibleListener {
	}

	@Override
	public void setOnRefreshListener(final PullListViewSuit4ViewPager.OnRefreshListener listener) {
		super.setOnRefreshListener(new PullListViewSuit4ViewPager.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshing = true;
				listener.onRefresh();
			}
		});
	}

	@Override
	public void onRefreshComplete() {
		refreshing = false;
		super.onRefreshComplete();
	}

	@Override
	public void onRefreshSuccess() {
		refreshing = false;
		super.onRefreshSuccess();
	}

	@Override
	public void onRefreshFail() {
		refreshing = false;
		super.onRefreshFail();
	}

	@Override
	public void onRefreshLatest() {
		refreshing = false;
		super.onRefreshLatest();
	}

	@Override
	public void autoRefresh() {
		refreshing = true;
		super.autoRefresh();
	}

	/**
	 * True from the start of a refresh (pulled or automatic) until its result is shown.
	 */
	public boolean isRefreshing() {
		return refreshing;
	}
}
