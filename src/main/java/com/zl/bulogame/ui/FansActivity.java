/*
 * Shows the fans of the user whose id comes in the "fuid" extra, ten profiles per page.
 * loadFansIdList fetches every fan uid into fanIds and derives pageCount. loadFansForServer then
 * requests the uids that getNextSeq picks for the current page, appends the parsed beans to fans
 * and advances pageIndex. The footer view drives and reports later pages, while the LoadingEmpty
 * view covers the first one. On one's own fans, the right title button toggles an edit mode:
 * marked rows collect in selectedUids, and blacklist sends them together, drops those rows and
 * lowers the cached fan count.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.data.FansParser;
import com.zl.bulogame.data.UserDao;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.FansBean;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.widget.PullToRefreshListView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FansActivity extends BaseActivity implements View.OnClickListener,PullToRefreshListView.OnLastItemVisibleListener{
	/**
	 * Outcome codes recorded by the response handlers and acted on in their onFinish; a resultCode
	 * of -1 there means no outcome was recorded.
	 */
	static final int HTTP_SUCCESS = 0;
	static final int HTTP_FAILED = 1;
	static final int HTTP_DATA_EMPTY = 4;
	FansParser fansParser = new FansParser();
	DisplayImageOptions imageOptions;
	private TitleBar titleBar;
	private PullToRefreshListView fansListView;
	LoadingEmpty emptyView;
	View footerView;
	TextView loadMoreText;
	private ProgressBar footerProgress; 
	LinearLayout progressLayout;
	/**
	 * All fan uids as Integer, in server order; null until the id list request succeeds.
	 */
	List fanIds;
	/**
	 * Uids marked in edit mode, each stored as both key and value so that valueAt gives the uid
	 * back.
	 */
	SparseIntArray selectedUids;
	/**
	 * pageCount is the number of ten-uid pages in fanIds and pageIndex the number already loaded;
	 * both stay 0 until the id list arrives, so getNextSeq returns an empty string before then.
	 */
	int pageCount;
	int pageIndex;
	/**
	 * FansBean rows shown by the adapter, appended page by page and pruned after a successful
	 * blacklist request.
	 */
	List fans;
	// async-http 1.4.4 holds a response handler only weakly while its answer waits for the main thread: the last one is kept here
	JsonHttpResponseHandler pending;
	int userId;
	MyAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.activity_fans);
		imageOptions = buildImageOptions();
		selectedUids = new SparseIntArray();
		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("粉丝");
		titleBar.getLeftButton().setText("返回");
		titleBar.getRightButton().setText("编辑");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setOnClickListener(this);
		fansListView = (PullToRefreshListView) findViewById(R.id.lv_fans_list);
		fansListView.setOnLastItemVisibleListener(this);
		footerView=getLayoutInflater().inflate(R.layout.footer_view, null);
		footerView.setOnClickListener(this);
		footerProgress=(ProgressBar)footerView.findViewById(R.id.iv_progress);
		loadMoreText=(TextView)footerView.findViewById(R.id.bt_load);
		loadMoreText.setText("卖命加载中...");
		fansListView.addFooterView(footerView);
		emptyView = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
		emptyView.setOnClickListener(this);
		emptyView.onStart();
		
		progressLayout=(LinearLayout)findViewById(R.id.progress_ll);
		// Swallow touches while the progress overlay is shown
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		// 0 when the extra is missing; the edit button is shown only when the listed user is the
		// signed-in one.
		userId = getIntent().getIntExtra("fuid", 0);
		if(userId == Global.get().getUid()){
			titleBar.getRightButton().setVisibility(View.VISIBLE);
		}else{
			titleBar.getRightButton().setVisibility(View.GONE);
		}
		fans = new ArrayList();
		adapter = new MyAdapter();
        fansListView.setAdapter(adapter);
        loadFansIdList();
	}
	/**
	 * Set whenever the signed-in user's stored fans_num is rewritten here.
	 */
	boolean fansCountChanged;
	@Override
	public void onLastItemVisible() {
		if(pageIndex<pageCount&&footerProgress.getVisibility() == View.GONE){
			footerView.setOnClickListener(this);
		}else{
			footerView.setOnClickListener(null);
		}
	}
	// Comma-separated uids of the next page of ten
	String getNextSeq() {
		// Example with 23 uids: pageIndex 1 ends at 20 and sends uids 10 to 19; pageIndex 2 finds
		// 30 above 23, so it ends at 23 and sends uids 20 to 22. Every uid is followed by a comma,
		// the last one too.
		if (pageIndex != pageCount) {
			int size = 0;
			if (pageIndex * 10
					+ 10 > fanIds.size()) {
				size = fanIds.size();
			} else {
				size = pageIndex * 10
						+ 10;
			}
			StringBuilder builder = new StringBuilder();
			for (int i = pageIndex * 10; i < size; i++) {
				builder.append(fanIds.get(i)).append(",");
			}
			return builder.toString();
		} 
		return "";
	}
	void startLoadMore(){
		// The footer click is removed so a second tap cannot start an overlapping page request.
		footerView.setOnClickListener(null);
		loadMoreText.setText("卖命加载中...");
		footerProgress.setVisibility(View.VISIBLE);
	}
	/**
	 * Restores the footer's idle state; the page handler's onFinish may then overwrite the text
	 * and listener with the final state.
	 */
	void stopLoadMore(){
		loadMoreText.setText("点击查看更多");
		footerProgress.setVisibility(View.GONE);
		footerView.setOnClickListener(this);
	}
	@Override
	public void onClick(View arg0) {
		if(arg0==titleBar.getLeftButton()){
			finish();
		}else if (arg0==titleBar.getRightButton()) {
			// Leaving edit mode: marked rows are reset to unmarked before the marked uids are
			// sent, so they do not stay marked whatever the request does.
			if(editMode){
				editMode = false;
				titleBar.getRightButton().setText("编辑");
				for (int i = fans.size()-1; i >=0; i--) {
					FansBean bean = (FansBean)fans.get(i);
					if(selectedUids.get(bean.getUid(), -1)!=-1){
						bean.setEditable(false);
					}
				}
				blacklist();
			}else{
				// Entering edit mode only redraws, so getView shows the mark icons and stops row
				// clicks from opening profiles.
				editMode = true;
				titleBar.getRightButton().setText("拉黑");
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if (arg0==footerView) {
			// Index 2 makes loadFansForServer report through the footer rather than the empty
			// view.
			startLoadMore();
			loadFansForServer(2);
		}else if(arg0==emptyView){
			loadFansIdList();
		}
	}
	/**
	 * Faces are downsampled by an integer factor, cached on disc and given corners rounded by 5
	 * pixels. The view is cleared before each load so a reused row does not keep an old face.
	 */
	private DisplayImageOptions buildImageOptions() {
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new RoundedBitmapDisplayer(5)).build();
		return imageOptions;
	}
	/**
	 * True while rows can be marked; read by the adapter on each getView.
	 */
	boolean editMode = false; 
	private void blacklist(){
		// Without network the marks are dropped, the rows are redrawn and nothing is sent.
		if (!Tools.isNetworkAvailable(this)) {
			ToastUtil.showToast(this,"网络不给力额.." );
			selectedUids.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		// Captured before the request and later subtracted from the cached fan count.
		int size = selectedUids.size();
		if(size==0){
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		StringBuilder builder = new StringBuilder();
		// Joins the marked uids with a trailing separator, e.g. marks 7 and 9 give "7|9|".
		for (int i = 0; i < size; i++) {
			builder.append(selectedUids.valueAt(i)).append("|");
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams parames = new RequestParams();
		parames.put("fuid", builder.toString());
		// Uses the shared cookie store held by Global for the request's cookies.
		client.setCookieStore(Global.get().getCookie());
		client.post("http://api.example:5172/user/friend/cancelfans", parames,
				pending = new InlineJsonHandler() {
					@Override
					public void onStart() {
						// The overlay swallows touches until onFinish hides it.
						progressLayout.setVisibility(View.VISIBLE);
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int ret = response.getInt("ret");
							// Only ret 0 removes the marked rows; walking backwards keeps the
							// indexes not yet visited valid while removing.
							if (ret == 0) {
								for (int i = fans.size()-1; i >=0; i--) {
									FansBean bean = (FansBean)fans.get(i);
									if(selectedUids.get(bean.getUid(), -1)!=-1){
										fans.remove(i);
									}
								}
								Userinfo user = Global.get().getUserinfo();
								// Clamped at zero, e.g. a cached count of 2 minus 3 marked uids
								// stores 0.
								int count = user.getFans_num()-size;
								if(count<=0){
									count = 0;
								}
								user.setFans_num(count);
								UserDao userDao = new UserDao(
										getApplicationContext());
								userDao.updateUserColumn(user.getId(),
										"fans_num", Integer.valueOf(count));
								fansCountChanged = true;
							} 
						} catch (JSONException e) {
						}
					}
					@Override
					public void onFinish() {
						// The library calls this after onSuccess or onFailure, so onSuccess still
						// sees the marks; clearing here also drops them when the request fails.
						selectedUids.clear();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						progressLayout.setVisibility(View.GONE);
					}
				});
	}
	private void loadFansIdList(){
		// Without network only the empty view reports failure; no request is made.
		if (!Tools.isNetworkAvailable(getApplicationContext())) {
			emptyView.onFailed();
			return;
		}
		RequestParams parames = new RequestParams();
		parames.put("fuid", userId+"");
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(Global.get().getCookie());
		client.get("http://api.example:5172/user/friend/fans_list", parames,
				pending = new InlineJsonHandler() {
					int resultCode = -1;
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int ret = response.getInt("ret");
							if (ret == 0) {
								JSONArray array = response.getJSONArray("result");
								// The id array's length becomes the fan count, stored only when
								// these are the signed-in user's own fans.
								int fansCount = array.length();
								Userinfo user = Global.get().getUserinfo();
								if(user!=null&&user.getUid()==userId){
									user.setFans_num(fansCount);
									UserDao userDao = new UserDao(FansActivity.this);
									userDao.updateUserColumn(user.getId(),
											"fans_num", Integer.valueOf(fansCount));
									fansCountChanged = true;
								}
								fanIds = new ArrayList(fansCount);
								for (int i = 0; i < fansCount; i++) {
									fanIds.add(Integer.valueOf(array.getInt(i)));
								}
								// Rounds up: 23 uids give 2 full pages plus 1 partial, so 3; 20
								// give 2; 0 give 0, and the first page request then sends no uids.
								pageCount = (fansCount / 10);
								pageCount =(( fansCount % 10) > 0) ? pageCount+1 : pageCount;
								pageIndex = 0;
								// The first page is requested from inside this handler, so the
								// empty view's success state is left to that request.
								loadFansForServer(0);
								resultCode = HTTP_SUCCESS;
							} else {
								resultCode = HTTP_DATA_EMPTY;
							}
						} catch (JSONException e) {
							resultCode = HTTP_FAILED;
						}
					}
					
					@Override
					public void onFailure(Throwable error, String content) {
						resultCode = HTTP_FAILED;
					}

					@Override
					public void onFinish() {
						// A success leaves the views alone, since the page request started above
						// updates them.
						if (resultCode == HTTP_FAILED) {
							emptyView.onFailed();
							loadMoreText.setText("网络不给力额..");
						} else if (resultCode == HTTP_DATA_EMPTY) {
							emptyView.onDataEmpty();
							loadMoreText.setText("已显示全部内容");
						}
					}
				});
	}
	/**
	 * An index of 2 means a footer load-more and reports through the footer. The id list passes 0
	 * for the first page, which reports through the empty view.
	 */
	final void loadFansForServer(int index) {
		// Without network a load-more just returns the footer to idle, while a first load shows
		// the failure view.
		if (!Tools.isNetworkAvailable(this)) {
			if(index == 2){
				stopLoadMore();
			}else{
				emptyView.onFailed();
			}
			return;
		}
		RequestParams params = new RequestParams();
		params.put("fuid", userId+"");
		params.put("uids", getNextSeq());
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(Global.get().getCookie());
		client.get("http://api.example:5172/user/geo/get_uid_info", params, pending = new InlineJsonHandler() {
			int resultCode = -1;
			@Override
			public void onStart() {
				if(index == 2){
					startLoadMore();
				}else{
					emptyView.onStart();
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					int ret = response.getInt("ret");
					if (ret == 0) {
						JSONObject obj = response.getJSONObject("result");
						JSONArray array = obj.getJSONArray("data");
						List list = fansParser.parseFansList(array);
						fans.addAll(list);
						adapter.notifyDataSetChanged();
						// pageIndex advances only on ret 0, so a failed page keeps its index and
						// is the one requested next.
						pageIndex+=1;
						resultCode = HTTP_SUCCESS;
					} else {
						resultCode = HTTP_DATA_EMPTY;
					}
				} catch (JSONException e) {
					resultCode = HTTP_FAILED;
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				resultCode = HTTP_FAILED;
			}

			@Override
			public void onFinish() {
				// stopLoadMore runs first so the branches below can override its text and click
				// listener.
				if(index == 2){
					stopLoadMore();
				}
				if (resultCode == HTTP_SUCCESS) {
					emptyView.onFinish();
					// Compared after onSuccess has advanced pageIndex, e.g. with 3 pages the
					// footer offers more after pages 1 and 2 and shows the end after page 3.
					if(pageIndex<pageCount){
						footerView.setOnClickListener(FansActivity.this);
						loadMoreText.setText("点击查看更多");
					}else{
						footerView.setOnClickListener(null);
						loadMoreText.setText("已显示全部内容");
					}
				}else if(resultCode==HTTP_DATA_EMPTY){
					// The empty or failure view appears only for the first page; for later pages
					// the rows already loaded stay visible.
					if(index == 0){
						emptyView.onDataEmpty();
					}
					footerView.setOnClickListener(null);
					loadMoreText.setText("已显示全部内容");
				}else{
					if(index == 0){
						emptyView.onFailed();
					}
					loadMoreText.setText("网络不给力额..");
					footerView.setOnClickListener(null);
				}
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the rows and passes the list view to ViewRecycler before asking for a garbage
		// collection.
		if(fans!=null){
			fans.clear();
		}
		ViewRecycler.recycle(fansListView);
		System.gc();
	}
	@Override
	public void onBackPressed() {
		// The result is set before the back press finishes the activity, since a result set
		// afterwards would not reach the caller.
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
		finish();
	}
	/**
	 * Binds fans to rows and, as the row click listener, opens the tapped fan's profile.
	 */
	class MyAdapter extends BaseAdapter implements View.OnClickListener{

		@Override
		public int getCount() {
			return fans.size();
		}

		@Override
		public Object getItem(int position) {
			return fans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(FansActivity.this).inflate(
						R.layout.fans_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every text view is rebound here because a recycled row still holds the previous
			// fan's data.
			final FansBean bean = (FansBean) getItem(position);
			holder.nickname.setText(bean.getNickname());
			holder.signature.setText(bean.getSignature());
			holder.fansText.setText("粉丝"+bean.getFans_num());
			holder.followText.setText("关注"+bean.getFollows_num());
			if(editMode){
				holder.operIcon.setVisibility(View.VISIBLE);
				// editable marks a row as selected: the unfollow icon shows a marked row, and a
				// tap flips the mark and adds or removes the uid in selectedUids.
				if(bean.isEditable()){
					holder.operIcon.setImageResource(R.drawable.unfollow_enable);
				}else{
					holder.operIcon.setImageResource(R.drawable.refresh_success);
				}
				holder.operIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(bean.isEditable()){
							bean.setEditable(false);
							((ImageView)arg0).setImageResource(R.drawable.refresh_success);
							selectedUids.delete(bean.getUid());
						}else{
							bean.setEditable(true);
							((ImageView)arg0).setImageResource(R.drawable.unfollow_enable);
							selectedUids.put(bean.getUid(), bean.getUid());
						}
					}
				});
			}else{
				holder.operIcon.setVisibility(View.GONE);
			}
			// A failed download falls back to a portrait picked by gender, 1 giving one picture
			// and every other value the other.
			if(ToastUtil.isNotEmpty(bean.getFace())){
				ImageLoader.getInstance().displayImage(bean.getFace(), holder.face,
						imageOptions, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								((ImageView) view).setImageBitmap(loadedImage);
							}
	
							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								if (bean.getGender() == 1) {
									((ImageView) view).setImageResource(R.drawable.portrait_goatee_rounded);
								} else {
									((ImageView) view).setImageResource(R.drawable.portrait_lip_rounded);
								}
							}
						});
			}else{
				// no face: the default one, not the face a reused row showed
				holder.face.setImageResource(R.drawable.btn_default_face_selector);
			}
			// In edit mode row clicks are removed so taps only toggle marks; otherwise the bean is
			// stored on the face view for onClick to read.
			if(editMode){
				convertView.setOnClickListener(null);
			}else{
				holder.face.setTag(bean);
				convertView.setOnClickListener(this);
			}
			return convertView;
		}
		@Override
		public void onClick(View v) {
			// The row's tag is its ViewHolder, and the bean comes from the face tag set in
			// getView; only a positive uid opens MyProfile with the uid, nickname and face.
			ViewHolder holder = (ViewHolder) v.getTag();
			FansBean bean = (FansBean)holder.face.getTag();
			if(bean.getUid()>0){
				Intent intent = new Intent();
				intent.setClass(FansActivity.this, MyProfile.class);
				intent.putExtra("fuid", bean.getUid());
				intent.putExtra("nickname", bean.getNickname());
				intent.putExtra("face", bean.getFace());
				startActivity(intent);
			}
		}
	}
	/**
	 * Caches a row's child views so getView looks them up once per inflated row.
	 */
	class ViewHolder {
		ImageView face;
		TextView nickname;
		TextView signature;
		LinearLayout genderLayout;
		TextView genderText;
		TextView fansText;
		TextView followText;
		ImageView operIcon;
		public ViewHolder(View v) {
			face = (ImageView) v.findViewById(R.id.face_iv);
			nickname = (TextView) v.findViewById(R.id.nickname_tv);
			signature = (TextView) v.findViewById(R.id.signature_tv);
			genderLayout = (LinearLayout) v.findViewById(R.id.gender_ll);
			genderText = (TextView) v.findViewById(R.id.tv_gender);
			fansText = (TextView) v.findViewById(R.id.fans_tv);
			followText = (TextView) v.findViewById(R.id.follow_tv);
			operIcon = (ImageView) v.findViewById(R.id.oper_iv);
		}
	}

}
