/*
 * Extends ListView with a pull-down header that sits above the first row, hidden by a top padding
 * of minus its measured height, and lets mostly sideways drags pass by. A drag that starts with
 * the first row in view moves the header through DONE, PULL_TO_REFRESH and RELEASE_TO_REFRESH in
 * onTouchEvent, and changeHeaderViewByState redraws it after each change. Lifting in
 * RELEASE_TO_REFRESH enters LOADING and calls the OnRefreshListener. The caller reports the
 * outcome with onRefreshSuccess, onRefreshFail or onRefreshLatest, then calls onRefreshComplete,
 * since touch moves are ignored while LOADING.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zl.bulogame.util.Tools;
import com.zl.bulogame.jianhaoyly.R;

// 下拉刷新组件
public class PullListViewSuit4ViewPager extends ListView implements
		OnScrollListener {
	
	private final static String TAG = "PullToRefreshListView";

	/**
	 * Header states. onTouchEvent also skips a state value of 4, which no constant here names, the
	 * same way it skips LOADING.
	 */
	private final static int DONE = 3;
	private final static int LOADING = 2;

	private final static int RELEASE_TO_REFRESH = 0;
	private final static int PULL_TO_REFRESH = 1;
	
	private String downStr = "下拉刷新";
	private String releaseStr = "松开即可刷新";
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * Absolute X and Y travel summed over the current gesture, reset on each ACTION_DOWN in
	 * onInterceptTouchEvent.
	 */
	private float horizontalDistance;
	private float verticalDistance;

	private OnRefreshListener refreshListener;
	private OnLastItemVisibleListener lastItemVisibleListener;
	private boolean lastItemVisible;

	/**
	 * True once a start point is stored in startY with the first row visible; cleared on
	 * ACTION_UP.
	 */
	private boolean pullStarted;
	private boolean refreshing;
	/**
	 * Set on entering RELEASE_TO_REFRESH so that a later return to PULL_TO_REFRESH plays the arrow
	 * back down once; cleared there or on ACTION_UP.
	 */
	private boolean flipPending;
	/**
	 * Set by a move that began in PULL_TO_REFRESH or RELEASE_TO_REFRESH; tells onTouchEvent to
	 * consume that move instead of letting the list scroll.
	 */
	private boolean moveHandled;
	private int startY;
	private int headerState;
	private int headerWidth;
	/**
	 * Measured in init; both the hidden padding (-headerHeight) and the release threshold (a third
	 * of the drag reaching headerHeight) depend on it.
	 */
	private int headerHeight;
	private boolean refreshable;

	private Context context;
	private LinearLayout headerView;
	private ImageView arrowImageView;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private ProgressBar progressBar;
	private ImageView releaseImageView;

	private RotateAnimation arrowUpAnimation;
	private RotateAnimation arrowDownAnimation;
	// 抬起时为true，移动过程中为false
	private boolean canIntercept =true;

	public PullListViewSuit4ViewPager(Context context) {
		super(context);
		init(context);
		setOnScrollListener(this);
	}

	public PullListViewSuit4ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		setOnScrollListener(this);
	}

	/**
	 * Turns pull handling in onTouchEvent and the end-of-list callback on or off;
	 * setOnRefreshListener also turns it on.
	 */
	public void setRefreshable(boolean able) {
		this.refreshable = able;
	}

	private void init(Context context) {

		this.context = context;

		// Inflated with no parent, so it has no layout params yet and measureView supplies
		// defaults.
		headerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head_view, null);
		arrowImageView = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headerView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headerView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headerView.findViewById(R.id.head_lastUpdatedTextView);
		releaseImageView = (ImageView) headerView.findViewById(R.id.iv_release);

		// Measuring before any layout pass is what makes headerHeight known here; the header is
		// then pushed fully above the list.
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		headerWidth = headerView.getMeasuredWidth();

		headerView.setPadding(0, -1 * headerHeight, 0, 0);
		headerView.invalidate();

		Log.i("size", "width:" + headerWidth + " height:" + headerHeight);

		addHeaderView(headerView);
		// The arrow turns 180 degrees about its centre in 150 ms and keeps its end pose: up on
		// entering RELEASE_TO_REFRESH, back down on returning to PULL_TO_REFRESH.
		arrowUpAnimation = new RotateAnimation(0f, -180f, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		arrowUpAnimation.setInterpolator(new LinearInterpolator());
		arrowUpAnimation.setDuration(150);
		arrowUpAnimation.setFillAfter(true);

		arrowDownAnimation = new RotateAnimation(-180f, 0f, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		arrowDownAnimation.setInterpolator(new LinearInterpolator());
		arrowDownAnimation.setDuration(150);
		arrowDownAnimation.setFillAfter(true);

		// Starts hidden, and pulls stay off until setRefreshable(true) or setOnRefreshListener.
		headerState = DONE;
		refreshable = false;
		moveHandled = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// When not refreshable, every event goes straight to the ListView.
		if (refreshable) {

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				// Only a press while the first row, the header, is in view starts a pull; a press
				// further down leaves pullStarted false.
				if (getFirstVisiblePosition() == 0 && !pullStarted) {	
					pullStarted = true;
					startY = (int) event.getY();

					Log.i(TAG, "在down时候记录当前位置");
				}
				break;

			case MotionEvent.ACTION_UP:
				// Lifting in PULL_TO_REFRESH snaps the header back out of sight; lifting in
				// RELEASE_TO_REFRESH shows it at full height in LOADING and calls the listener. An
				// UP while already LOADING changes nothing.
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
				
				canIntercept=true;
				break;
				
			case MotionEvent.ACTION_MOVE:
				
				canIntercept =false;
				int moveY = (int) event.getY(); // 根据y移动位置，设置显示头

				// If no start point was taken on DOWN, the first move with the first row visible
				// becomes the start.
				if (!pullStarted && getFirstVisiblePosition() == 0) {
					Log.i(TAG, "在move时候记录下位置");
					pullStarted = true;
					startY = moveY;
				}

				// Moves are ignored while LOADING, or when no start point exists because the first
				// row was never in view.
				if (headerState == LOADING || !pullStarted || headerState == 4) {
					break;
				}

				if (getFirstVisiblePosition() == 0) { // 第一个条目可见，进行下拉刷新操作
					if (headerState == RELEASE_TO_REFRESH) {
						moveHandled = true;

						// The drag distance is divided by 3 with integer truncation. With
						// headerHeight 60 and startY 100, moveY 250 gives 150/3 = 50 < 60, so the
						// header drops back to PULL_TO_REFRESH; moveY 100 or less closes it to
						// DONE.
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

					// May run in the same event right after the block above, but a state just
					// reached there cannot flip straight back, because the tests are opposite.
					// With 60 high, moveY 300 from 100 gives 200/3 = 66 ≥ 60 and switches to
					// RELEASE_TO_REFRESH.
					if (headerState == PULL_TO_REFRESH) {
						moveHandled = true;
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

					// A downward drag from DONE opens the pull. This move is not marked handled,
					// so it still reaches super.onTouchEvent, and the release test waits for the
					// next move.
					if (headerState == DONE) {
						if (moveY - startY > 0) {
							headerState = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
					}

					// Padding follows a third of the drag. With 60 high, a 150 drag gives -60 + 50
					// = -10, showing all but 10 px. In RELEASE_TO_REFRESH, a 200 drag gives 66 -
					// 60 = 6 px of space above the header content.
					if (headerState == PULL_TO_REFRESH) {
						headerView.setPadding(0, -1 * headerHeight + (moveY - startY) / 3, 0, 0);
					}

					if (headerState == RELEASE_TO_REFRESH) { 
						headerView.setPadding(0, (moveY - startY) / 3 - headerHeight, 0, 0);
					}

					// Returning true without calling super keeps the list from scrolling while the
					// header is being pulled.
					if (moveHandled) {
						moveHandled = false;
						return true;
					}
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Applies headerState to the header views; callers set the state first. The two pull states
	 * leave padding to onTouchEvent, LOADING opens the header to full height and DONE hides it
	 * again.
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
			tipsTextView.setText(downStr);//下拉刷新 
			Log.i(TAG, "当前状态，done");
			break;
		}
	}

	/**
	 * Measures a view before layout. Width comes from getChildMeasureSpec with a zero parent spec.
	 * Height is exact when the params give a positive height and unspecified otherwise, so
	 * WRAP_CONTENT yields the content height.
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

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		refreshable = true;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * Only this method leads from LOADING back to DONE. It hides the header, stamps the
	 * last-updated text from the current time in seconds, hides the result icon and scrolls back
	 * to the origin.
	 */
	public void onRefreshComplete() {
		headerState = DONE;
		lastUpdatedTextView.setText("最近更新:" + Tools.formatRelativeTime(context, System.currentTimeMillis()/1000, false));
		releaseImageView.setVisibility(View.GONE);
		changeHeaderViewByState(); 
		invalidate();
        scrollTo(0, 0);
	}
	
	/**
	 * 刷新成功
	 */
	public void onRefreshSuccess() {
		// Only the label and icons change; headerState stays LOADING and the header stays open
		// until onRefreshComplete.
		refreshing = false;
		tipsTextView.setText("更新成功");
		progressBar.setVisibility(View.INVISIBLE);
		releaseImageView.setImageResource(R.drawable.refresh_success);
		releaseImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * 刷新失败
	 */
	public void onRefreshFail() {
		tipsTextView.setText("更新失败");
		refreshing = false;
		progressBar.setVisibility(View.INVISIBLE);
		releaseImageView.setImageResource(R.drawable.refresh_failed);
		releaseImageView.setVisibility(View.VISIBLE);
	}
	
	public void onRefreshLatest(){
		// Same display as onRefreshSuccess with its own label; the state is left untouched.
		tipsTextView.setText("当前已是最新");
		progressBar.setVisibility(View.INVISIBLE);
		releaseImageView.setImageResource(R.drawable.refresh_success);
		releaseImageView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 自动刷新
	 */
	public void autoRefresh(){
		// Opens the loading header without a pull. The refresh listener is not called here, and
		// pulls stay ignored until onRefreshComplete.
		headerState = LOADING;
		changeHeaderViewByState();
		invalidate();
	}

	public void setDownStr(String downStr){
		this.downStr = downStr;
	}

	public void setReleaseStr(String releaseStr){
		this.releaseStr = releaseStr;
	}

	private void onRefresh() {
		refreshing = true; 
		// With no listener set, the header still enters LOADING and stays there until
		// onRefreshComplete.
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// The last item counts as visible once the window reaches the last or second-to-last
		// position: 20 items, first 12 and 7 visible give 19 ≥ 19. The flag is only updated while
		// a listener is set.
		if (lastItemVisibleListener != null) {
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

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires each time scrolling comes to rest with that flag set, and only while refreshable.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastItemVisibleListener != null
				&& lastItemVisible && refreshable) {
			lastItemVisibleListener.onLastItemVisible();
		}
	}

	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Travel is summed over the gesture, so moves of (10,2) then (8,3) total 18 sideways
			// against 5 vertical.
			verticalDistance = horizontalDistance = 0;
			lastTouchX = ev.getX();
			lastTouchY = ev.getY();
			return super.onInterceptTouchEvent(ev);
		case MotionEvent.ACTION_MOVE:
			float dX = ev.getX();
			float dY = ev.getY();
			horizontalDistance += Math.abs(dX - lastTouchX);
			verticalDistance += Math.abs(dY - lastTouchY);

			lastTouchX = dX;
			lastTouchY = dY;

			// 横向滑动为主时不拦截，交给外层（如ViewPager）处理
			if (horizontalDistance > verticalDistance){
				// While sideways travel leads, the list does not claim the gesture from its rows.
				// Once vertical travel catches up, the ListView's own interception decides again.
				return false;
			}
			
			break;
		}
		

		
		return super.onInterceptTouchEvent(ev);
	}
}
