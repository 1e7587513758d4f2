/*
 * Adds the same pull-down header to an ExpandableListView: hidden above the first row by negative
 * top padding, moved through DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and LOADING by
 * onTouchEvent, and redrawn by changeHeaderViewByState. Unlike the ListView variant, onTouchEvent
 * runs the list's own handling first and keeps its result. Lifting past the threshold calls the
 * OnRefreshListener, and pulls stay ignored until onRefreshComplete. The end-of-list callback
 * needs scrolling to stop at the very last position twice in a row at the same screen height.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zl.bulogame.jianhaoyly.R;

// 可拉动条目listview
public class PullToRefreshExpandableListView extends ExpandableListView implements
		OnScrollListener {
	
	private final static String TAG = "PullToRefreshListView";  
	/**
	 * Header states. onTouchEvent also skips a state value of 4, which no constant here names,
	 * just like LOADING.
	 */
	private final static int DONE = 3;
	private final static int LOADING = 2;

	private final static int RELEASE_TO_REFRESH = 0;
	private final static int PULL_TO_REFRESH = 1;

	private String downStr = "下拉刷新";
	private String releaseStr = "松开即可刷新";

	private OnRefreshListener refreshListener;
	private OnLastItemVisibleListener lastItemVisibleListener;
	private boolean lastItemVisible;

	/**
	 * True once a start point is stored in startY with the first row visible; cleared on
	 * ACTION_UP.
	 */
	private boolean pullStarted;

	/**
	 * Set on entering RELEASE_TO_REFRESH so the arrow turns back down once on returning to
	 * PULL_TO_REFRESH.
	 */
	private boolean flipPending;
	private boolean moveHandled;
	private int startY;
	private int headerState;
	private int headerWidth;
	/**
	 * Measured in init; the hidden padding and the release threshold (a third of the drag reaching
	 * it) both depend on it.
	 */
	private int headerHeight;
	private boolean refreshable;
	/**
	 * Result of super.onTouchEvent for the current event, returned unless a header move is
	 * consumed.
	 */
	private boolean superTouchResult;
	private Context context;
	private LinearLayout headerView;
	private ImageView arrowImageView;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private ProgressBar progressBar;

	private RotateAnimation arrowUpAnimation;
	private RotateAnimation arrowDownAnimation;

	public PullToRefreshExpandableListView(Context context) {
		super(context);
		init(context);
		setOnScrollListener(this);
	}

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		setOnScrollListener(this);
	}

	private void init(Context context) {
		this.context = context;

		// Inflated without a parent, so measureView falls back to default params; the measured
		// height then hides the header.
		headerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head_view, null);
		arrowImageView = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headerView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headerView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headerView.findViewById(R.id.head_lastUpdatedTextView);

		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		headerWidth = headerView.getMeasuredWidth();

		headerView.setPadding(0, -1 * headerHeight, 0, 0);
		headerView.invalidate();

		Log.i("size", "width:" + headerWidth + " height:" + headerHeight);

		addHeaderView(headerView);
		// The arrow turns 180 degrees about its centre, 250 ms up and 200 ms back, keeping its end
		// pose.
		arrowUpAnimation = new RotateAnimation(0f, -180f, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		arrowUpAnimation.setInterpolator(new LinearInterpolator());
		arrowUpAnimation.setDuration(250);
		arrowUpAnimation.setFillAfter(true);

		arrowDownAnimation = new RotateAnimation(-180f, 0f, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		arrowDownAnimation.setInterpolator(new LinearInterpolator());
		arrowDownAnimation.setDuration(200);
		arrowDownAnimation.setFillAfter(true);

		// Pulls stay off until setOnRefreshListener.
		headerState = DONE;
		refreshable = false;
		moveHandled = false;
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) { 
		// Calling super first means the list handles every event, including moves that pull the
		// header; only the returned value differs.
		superTouchResult = super.onTouchEvent(event);

		if (refreshable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press starts a pull only with the first row in view.
				if (getFirstVisiblePosition() == 0 && !pullStarted) {	
					pullStarted = true;
					startY = (int) event.getY();
					Log.i(TAG, "在down时候记录当前位置‘");
				}
				break;

			case MotionEvent.ACTION_UP:
				// Lifting in PULL_TO_REFRESH hides the header again; lifting in RELEASE_TO_REFRESH
				// opens it in LOADING and calls the listener.
				if (headerState != LOADING && headerState != 4){
					if (headerState == PULL_TO_REFRESH) {
						headerState = DONE;
						changeHeaderViewByState();
						Log.i(TAG, "由下拉刷新状态，到done状态");
					}
					
					if (headerState == RELEASE_TO_REFRESH) {
						headerState = LOADING;
						changeHeaderViewByState();
						onRefresh();
						Log.i(TAG, "由松开刷新状态，到done状态");
					}
				}
				
				pullStarted = false;
				flipPending = false;
				break; 
				
			case MotionEvent.ACTION_MOVE:  // 根据y移动位置，设置显示头
				int moveY = (int) event.getY();

				if (!pullStarted && getFirstVisiblePosition() == 0) {
					Log.i(TAG, "在move时候记录下位置");
					pullStarted = true;
					startY = moveY;
				}

				// Moves are ignored while LOADING or when no start point was ever taken.
				if (headerState == LOADING || !pullStarted || headerState == 4) {
					break;
				}

				if (getFirstVisiblePosition() == 0) { // 第一个条目可见，进行下拉刷新操作
					if (headerState == RELEASE_TO_REFRESH) {
						moveHandled = true;

						// With headerHeight 80 and startY 50, moveY 260 gives 210/3 = 70 < 80, so
						// the header returns to PULL_TO_REFRESH; moveY 50 or less closes it.
						if ((moveY - startY) / 3 < headerHeight && moveY - startY > 0) {
							headerState = PULL_TO_REFRESH;
							changeHeaderViewByState();
							Log.i(TAG, "由松开刷新状态转变到下拉刷新状态");
						} else if (moveY - startY <= 0) { // 一下子推到顶
							headerState = DONE;
							changeHeaderViewByState();

							Log.i(TAG, "由松开刷新状态转变到done状态");
						}
					}

					if (headerState == PULL_TO_REFRESH) {
						moveHandled = true;
						// With 80 high, a 240 drag gives 80 ≥ 80 and switches to
						// RELEASE_TO_REFRESH.
						if ((moveY - startY) / 3 >= headerHeight) {
							headerState = RELEASE_TO_REFRESH;
							flipPending = true;
							changeHeaderViewByState();

							Log.i(TAG, "由done或者下拉刷新状态转变到松开刷新");

						} else if (moveY - startY <= 0) { // 一下子推到顶
							headerState = DONE;
							changeHeaderViewByState();

							Log.i(TAG, "由DOne或者下拉刷新状态转变到done状态");
						}
					}

					// Opening from DONE does not mark the move handled, so the stored super result
					// is returned for it.
					if (headerState == DONE) {
						if (moveY - startY > 0) {
							headerState = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
					}

					// With 80 high and a 120 drag, the padding is -80 + 40 = -40, so half the
					// header shows.
					if (headerState == PULL_TO_REFRESH) {
						headerView.setPadding(0, -1 * headerHeight + (moveY - startY) / 3, 0, 0);
					}

					if (headerState == RELEASE_TO_REFRESH) { 
						headerView.setPadding(0, (moveY - startY) / 3 - headerHeight, 0, 0);
					}

					// Returns true in place of the stored super result; super has already
					// processed this move.
					if (moveHandled) {
						moveHandled = false;
						return true;
					}
				}

				break;
			}
		}

		return superTouchResult;

	}

	/**
	 * Applies headerState to the header views after callers set it. LOADING opens the header
	 * fully, DONE hides it, and the pull states leave padding to onTouchEvent.
	 */
	private void changeHeaderViewByState() {
		switch (headerState) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(arrowUpAnimation);
			// 释放刷新
			tipsTextView.setText(releaseStr);
			Log.i(TAG, "当前状态，松开刷新");
			break;

		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			if (flipPending) {
				flipPending = false;
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(arrowDownAnimation);
				// 下拉刷新
				tipsTextView.setText(downStr);
			} else {
				tipsTextView.setText(downStr);
			}
			Log.i(TAG, "当前状态，下拉刷新");
			break;
			
		case LOADING:
			headerView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextView.setText("正在刷新...");
			Log.i(TAG, "当前状态,正在刷新...");
			
			break;
		case DONE:
			headerView.setPadding(0, -1 * headerHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setImageResource(R.drawable.head_arrow);
			tipsTextView.setText(downStr);
			Log.i(TAG, "当前状态，done");
			break;
		}
	}

	/**
	 * Measures before layout: height is exact for a positive params height and unspecified
	 * otherwise, so WRAP_CONTENT gives the content height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/** Called by the listener once its data is loaded; closes the header so that pulls are taken again. */
	public void onRefreshComplete() {
		headerState = DONE;
		changeHeaderViewByState();
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// The only setter here that enables pulls.
		refreshable = true;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public void setDownStr(String downStr){
		this.downStr = downStr;
	}

	public void setReleaseStr(String releaseStr){
		this.releaseStr = releaseStr;
	}
	
	private void onRefresh() {
		// With no listener set, the header stays in LOADING until onRefreshComplete.
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

		if (this.lastItemVisibleListener != null) {
			// True when the window reaches the last or second-to-last position, and updated only
			// while a listener is set.
			lastItemVisible = (totalItemCount > 0)
					&& (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
		}
	}

	public interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		this.lastItemVisibleListener = listener;
	}
	
	/**
	 * Last bottom stop recorded by onScrollStateChanged; 0 and 0 mean none.
	 */
	private int lastVisiblePosition = 0;
    private int lastChildTop = 0;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// Needs both the onScroll flag and the final position actually in view. Unlike the
		// ListView variant, refreshable is not checked.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastItemVisibleListener != null
				&& lastItemVisible && view.getLastVisiblePosition()==view.getCount()-1) {
			
			// The last child's top on screen shows where the list came to rest.
			View v = view.getChildAt(view.getChildCount() - 1);   
			int [] location = new int[2];
			v.getLocationOnScreen(location);
			int y = location[1];			
			Log.d("x"+location[0], "y"+location[1]);

            // Example: the list rests with position 29 at y 1500, which differs from the stored
            // values, so they are recorded and the method returns. A second stop at (29, 1500)
            // fires the listener; a stop at (29, 1480) does not.
            if (view.getLastVisiblePosition() != lastVisiblePosition
                    && lastChildTop != y) {
                // 第一次停在底部：记录位置
            	lastVisiblePosition = view.getLastVisiblePosition();
            	lastChildTop = y;
                return;
            }else if (view.getLastVisiblePosition() == lastVisiblePosition  // 再次停在同一位置
                    && lastChildTop == y) {  
                lastItemVisibleListener.onLastItemVisible();
            }
            // Any stop that neither records nor fires clears the record, including the stop that
            // just fired.
            lastVisiblePosition = 0;
            lastChildTop = 0;
		}
	}
}
