/*
 * Shows the follow list of the user given by the "fuid" extra, in pages of ten, and lets the
 * current user unfollow entries from their own list. Loading runs in two steps: loadFansIdList
 * fetches every followed uid into followIds and sets pageCount, then loadFollowForServer asks for
 * the profiles of the next ten ids from getNextSeq, appends them to fans and advances currentPage.
 * The footer row is clickable only while pages remain, and it is switched off during each page
 * request so two cannot overlap. In edit mode the row icons toggle uids in selectedUids; leaving
 * edit mode passes them to unfollows, which on success removes them from the list and the local
 * database.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import com.zl.bulogame.po.FollowBean;
import com.zl.bulogame.po.FollowSeq;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.widget.PullToRefreshListView;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FollowActivity extends BaseActivity implements OnClickListener {
    private TitleBar titleBar;
    private PullToRefreshListView fansListView;
    private DisplayImageOptions imageOptions;
    FansParser fansParser = new FansParser();

    LoadingEmpty loadingEmpty;
    LinearLayout progressLayout;
    
    View footerView;
	TextView loadMoreText;
	private ProgressBar footerProgress;
	
	/**
	 * Every followed uid from the id-list request, in server order; getNextSeq slices it page by
	 * page.
	 */
	List<Integer> followIds;
	
	/**
	 * Pages of ten already loaded; pageCount is the total rounded up, so both start at 0 and
	 * paging ends when they meet.
	 */
	int currentPage;
	int pageCount;
	
    private boolean editMode = false;

	int targetUid;
	
	/**
	 * Uids ticked for removal in edit mode, stored as both key and value, so membership is tested
	 * with get(uid, -1) and the request reads valueAt.
	 */
	SparseIntArray selectedUids;
	// async-http 1.4.4 holds a response handler only weakly while its answer waits for the main thread: the last one is kept here
	JsonHttpResponseHandler pending;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_follow);

        selectedUids = new SparseIntArray();
        imageOptions = buildImageOptions();
        titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("关注");
		titleBar.getLeftButton().setText("返回");
		titleBar.getRightButton().setText("编辑");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setOnClickListener(this);
		
		fansListView = (PullToRefreshListView) findViewById(R.id.lv_fans_list);
		
		footerView=getLayoutInflater().inflate(R.layout.footer_view, null);
		footerView.setOnClickListener(this);
		footerProgress = (ProgressBar)footerView.findViewById(R.id.iv_progress);
		loadMoreText = (TextView)footerView.findViewById(R.id.bt_load);
		loadMoreText.setText("卖命加载中...");
		
		fansListView.addFooterView(footerView);
		
		loadingEmpty = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
		loadingEmpty.setOnClickListener(this);
		loadingEmpty.onStart();
		
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		// Consumes every touch so the list underneath cannot be used while this overlay is shown
		// during an unfollow request.
		progressLayout.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		
		});
       
		// Edit is offered only when the shown list belongs to the current user; other users' lists
		// stay read-only.
		targetUid = getIntent().getIntExtra("fuid", 0);
		if(targetUid == Global.get().getUid()){
			titleBar.getRightButton().setVisibility(View.VISIBLE);
		}else{
			titleBar.getRightButton().setVisibility(View.INVISIBLE);
		}
		
        // fans and adapter must exist before loadFansIdList, whose callbacks append to the list
        // and notify the adapter.
        fans = new ArrayList<FansBean>();
        adapter = new MyAdapter();
        fansListView.setAdapter(adapter);
        
        loadFansIdList();
    }

	/**
	 * Page p covers indexes p*10 up to p*10+10, cut at the list end, each id followed by a comma;
	 * e.g. with 23 ids and currentPage 2 it yields the ids at 20, 21 and 22. Returns an empty
	 * string once every page is loaded, including when there are no ids.
	 */
	String getNextSeq(){
		if(currentPage != pageCount){
			int start = currentPage*10;
			int end = start + 10;
			if(end > followIds.size()){
				end = followIds.size();
			}
			StringBuilder builder = new StringBuilder();
			for(;start<end;start++){
				builder.append(followIds.get(start)).append(",");
			}
			return builder.toString();
		}
		return "";
	}
	
	/**
	 * Footer states for a page request in progress and for an idle footer.
	 */
	void startLoadMore(){
		loadMoreText.setText("卖命加载中...");
		footerProgress.setVisibility(View.VISIBLE);
	}
	
	void stopLoadMore(){
		loadMoreText.setText("点击查看更多");
		footerProgress.setVisibility(View.GONE);
	}
    
    /**
     * Dispatches clicks from the two title bar buttons, the footer row and the loading panel,
     * matched by identity.
     */
    @Override
	public void onClick(View v) {
		if(v == titleBar.getLeftButton()){
			finish();
		}else if(v == titleBar.getRightButton()){
			// Leaving edit mode clears the editable mark on each ticked row so its icon resets,
			// then hands the selection to unfollows, which empties selectedUids when done.
			if(editMode){
				editMode = false;
				titleBar.getRightButton().setText("编辑");
				int size = fans.size();
				FansBean fans;
				for(int i=size-1;i>=0;i--){
					fans = this.fans.get(i);
					if(selectedUids.get(fans.getUid(), -1) != -1){
						fans.setEditable(false);
					}
				}
				unfollows();
			}else{
				// Entering edit mode only redraws the rows so getView shows the toggle icons.
				editMode = true;
				titleBar.getRightButton().setText("移除");
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}
		}else if(v == footerView){
			// Mode 2 drives the footer spinner instead of the full-screen panel.
			loadFollowForServer(2);
		}else if(v == loadingEmpty){
			// Tapping the panel after a failure starts again from the id list.
			loadFansIdList();
		}
	}
    
    /**
     * Fetches every followed uid for targetUid in one request, then starts the first page. The
     * status field carries the outcome to onFinish: 1 for a network or parse failure, 4 for a
     * nonzero ret, and 0 once the first page request has been started, in which case onFinish
     * leaves the UI to that request.
     */
    private void loadFansIdList(){
    	if(!Tools.isNetworkAvailable(getApplicationContext())){
			loadMoreText.setText("网络不给力额..");
			loadingEmpty.onFailed();
			return;
		}
    	
    	RequestParams params = new RequestParams();
    	params.put("fuid", targetUid+"");
    	
    	AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(Global.get().getCookie());
		
		client.get("http://api.community.example:5172/user/friend/follow_list", params, pending = new InlineJsonHandler() {
			int status = -1;
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					int ret = response.getInt("ret");
					if (ret == 0) {
						JSONArray uids = response.getJSONArray("result");
						int temp;
						int size = uids.length();
						
						// 自已的关注人数
						Userinfo current = Global.get().getUserinfo();
						// When the list is the current user's own, the id count is the real
						// follows number, so the cached profile and the stored user row are set to
						// it.
						if(current!=null&&current.getUid() == targetUid){
							current.setFollows_num(size);
							UserDao userDao = new UserDao(FollowActivity.this);
							userDao.updateUserColumn(current.getId(), "follows_num", size);
						}
						
						followIds = new ArrayList<Integer>(size);
						for(int i=0;i<size;i++){
							temp = uids.getInt(i);
							followIds.add(temp);
						}
						// Pages of ten rounded up: 23 ids give 2 + 1 = 3 pages, 20 give 2, 0 give
						// 0.
						pageCount = size/10;
						pageCount += size%10>0?1:0;
						
						currentPage = 0;
						
						loadFollowForServer(0);
						status = 0;
					} else {
						status = 4;
					}
				} catch (JSONException e) {
					status = 1;
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				status = 1;
			}

			@Override
			public void onFinish() {
				if (status == 1) {
					loadingEmpty.onFailed();
					loadMoreText.setText("网络不给力额..");
				} else if(status == 4){
					loadingEmpty.onFinish();
					loadMoreText.setText("已显示全部内容");
				}
			}
		});
    }
    
    
    /**
	 * 加载有关数据
	 * */
	final void loadFollowForServer(final int loadMode) {
		if (!Tools.isNetworkAvailable(FollowActivity.this)) {
			if(loadMode == 2){
				stopLoadMore();
			}else {
				loadingEmpty.onFailed();
			}
			return;
		}

		// Disabled before the request so repeated clicks cannot send duplicate page requests;
		// onFinish enables it again only if pages remain.
		footerView.setOnClickListener(null);
		RequestParams params = new RequestParams();
		params.put("fuid", targetUid+"");
		// The ids are read here, before the reply moves currentPage on.
		params.put("uids", getNextSeq());
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(Global.get().getCookie());
		client.get("http://api.community.example:5172/user/geo/get_uid_info", params,
				pending = new InlineJsonHandler() {
					int status = -1;
					@Override
					public void onStart() {
						if (loadMode == 2) {
							startLoadMore();
						} else {
							loadingEmpty.onStart();
						}
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int ret = response.getInt("ret");
							if (ret == 0) {
								JSONArray datas = response
										.getJSONObject("result").getJSONArray(
												"data");// 当前请求数据
								List<FansBean> list = fansParser.parseFansList(datas);
								fans.addAll(list);
								adapter.notifyDataSetChanged();
								// Advanced only after the rows are added, so getNextSeq then
								// yields the next ten.
								++currentPage;
								status = 0;
							} else {
								status = 4;
							}
						} catch (JSONException e) {
							status = 1;
						}
					}
					@Override
					public void onFailure(Throwable error, String content) {
						status = 1;
					}
					
					@Override
					public void onFinish() {
						if (loadMode == 2) {
							stopLoadMore();
						}
						
						// With status 0 the footer stays clickable while currentPage is below
						// pageCount; a nonzero ret (4) is treated as the end of the list, and any
						// other outcome shows an error. Each case except 0 with pages left leaves
						// the footer unclickable.
						if (status == 0) {
							if(loadMode == 0){
								loadingEmpty.onFinish();
							}
							if(currentPage<pageCount){
								footerView.setOnClickListener(FollowActivity.this);
								loadMoreText.setText("点击查看更多");
							}else{
								footerView.setOnClickListener(null);
								loadMoreText.setText("已显示全部内容");
							}
						} else if(status == 4){
							if(loadMode == 0){
								loadingEmpty.onDataEmpty();
							}
							footerView.setOnClickListener(null);
							loadMoreText.setText("已显示全部内容");
						}else {
							if(loadMode == 0){
								loadingEmpty.onFailed();
							}
							loadMoreText.setText("未知错误");
							footerView.setOnClickListener(null);
						}
					}
				});
	}
	
	/**
	 * 移除选中
	 */
	private void unfollows(){
		if(!Tools.isNetworkAvailable(this)){
			ToastUtil.showToast(this, "网络不给力额..");
			selectedUids.clear();
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			return;
		}
		// Captured here for the follows update in the success handler, since onFinish empties
		// selectedUids.
		final int unfollowNum = selectedUids.size();
		if(unfollowNum == 0){
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			return;
		}
		int size = selectedUids.size();
		StringBuilder builder = new StringBuilder();
		for(int i=0;i<size;i++){
			builder.append(selectedUids.valueAt(i)).append("|");
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("fuid",builder.toString());
		client.setCookieStore(Global.get().getCookie());
		client.post("http://api.community.example:5172/user/friend/cancelfollow", params, pending = new InlineJsonHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response){
				try{
					int ret = response.getInt("ret");
					if(ret == 0){
						// 从本地中删除,同时把关注数-移除数
						FinalDb fd = FinalDb.create(getApplicationContext());
						
						Userinfo userinfo;
						FansBean fans;
						
						StringBuilder builder = new StringBuilder();
						
						// Walks backwards so removing index i does not shift the rows still to be
						// checked.
						for(int i=FollowActivity.this.fans.size()-1;i>=0;i--){
							fans = FollowActivity.this.fans.get(i);
							if(selectedUids.get(fans.getUid(), -1)!=-1){
								FollowActivity.this.fans.remove(i);
								builder.append(fans.getUid()).append(",");
								// 设置关注对象用户界面的[关注关键字为0]
								userinfo = (Userinfo) fd.getUnique(Userinfo.class, "uid="+fans.getUid());
								if(userinfo!=null){
									// 更新关注标志
									fd.updateColumnById(Userinfo.class, userinfo.getId(), "isfollow", false);
									fd.updateColumnById(Userinfo.class, userinfo.getId(), "fans_num", userinfo.getFans_num() - 1);
								}
							}
						}
						
						// Drops the trailing comma so the ids fit the IN clause; e.g. "12,40,"
						// becomes "12,40".
						builder.delete(builder.length()-1, builder.length());
						// 在本地删除seq
						fd.deleteByWhere(FollowSeq.class, "uid in("+builder.toString()+")");
						// 删除关注关系关系
						fd.deleteByWhere(FollowBean.class, "uid in("+builder.toString()+")");
						
						// 跟新自已本地的关注数
						Userinfo current = Global.get().getUserinfo();
			            // Floored at 0 so the count never goes negative when the cached number is
			            // lower than the removals.
			            int follows = current.getFollows_num() - unfollowNum;
			            if (follows <= 0) {
			                follows = 0;
			            }
			            // 更新自已的缓存数据
			            current.setFollows_num(follows);
			            // 更新数据库数据
			            UserDao userDao = new UserDao(getApplicationContext());
			            userDao.updateUserColumn(current.getId(), "follows_num", follows);
					}
				}catch(JSONException e){
					ToastUtil.showToast(FollowActivity.this, "未知错误");
				}catch(Exception e){
					e.printStackTrace();
					ToastUtil.showToast(FollowActivity.this, "未知错误");
				}
			}

			@Override
			public void onFinish() {
				// Runs after success or failure alike, so the selection is always dropped, the
				// rows redrawn and the blocking overlay hidden.
				selectedUids.clear();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
				progressLayout.setVisibility(View.GONE);
			}

			@Override
			public void onStart() {
				progressLayout.setVisibility(View.VISIBLE);
			}
			
		});
		
		
	}
	
	
	/**
	 * The view is cleared before each load so a reused row does not keep the previous face; images
	 * are cached on disk, decoded as ARGB_8888, subsampled by a whole-number factor and drawn with
	 * corners of radius 5.
	 */
	private DisplayImageOptions buildImageOptions(){
		return new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new RoundedBitmapDisplayer(5))
		.build();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(fans != null){
			fans.clear();
		}
		ViewRecycler.recycle(fansListView);
		System.gc();
	}
    
    /**
     * Sets RESULT_OK before the default back handling closes the activity.
     */
    @Override
    public void onBackPressed() {
    	setResult(Activity.RESULT_OK);
    	super.onBackPressed();
    	finish();
    }

    /**
     * Rows shown by the adapter; pages are appended and unfollowed users removed in place.
     */
    List<FansBean> fans;
    MyAdapter adapter;

    /**
     * Binds fans to rows by position and also serves as the row click listener that opens a user's
     * profile outside edit mode.
     */
    class MyAdapter extends BaseAdapter implements OnClickListener {

        public int getCount() {
            return fans.size();
        }

        public Object getItem(int position) {
            return fans.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the given row view and its ViewHolder, so each field must be set on every path to
         * avoid showing another row's state.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(FollowActivity.this).inflate(R.layout.fans_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            final FansBean fans = (FansBean) FollowActivity.this.fans.get(position);
            holder.nicknameView.setText(fans.getNickname());
            holder.signatureView.setText(fans.getSignature());
            holder.fansView.setText("粉丝" + fans.getFans_num());
            holder.followView.setText("关注" + fans.getFollows_num());
            // The icon shows whether this row is ticked; each tap flips the bean's editable flag
            // and adds or removes its uid in selectedUids, keeping the two in step.
            if(editMode){
            	holder.operView.setVisibility(View.VISIBLE);
            	if(fans.isEditable()){ // 可编辑,选中
            		holder.operView.setImageResource(R.drawable.unfollow_enable);
            	}else{
            		holder.operView.setImageResource(R.drawable.refresh_success);
            	}
            	holder.operView.setOnClickListener(new OnClickListener(){
            		@Override
            		public void onClick(View view) {
            			if (fans.isEditable()) { //可移除标记,减掉
            				fans.setEditable(false);
            				((ImageView)view).setImageResource(R.drawable.refresh_success);
            				selectedUids.delete(fans.getUid());
						}else{ // 未选中,加上
							fans.setEditable(true);
							((ImageView)view).setImageResource(R.drawable.unfollow_enable);
							selectedUids.put(fans.getUid(), fans.getUid());
						}
					}
            		
            	});
            }else{
            	holder.operView.setVisibility(View.GONE);
            }
            // A failed load falls back to a default picture chosen by gender, 1 giving one image
            // and any other value the other.
            if(ToastUtil.isNotBlank(fans.getFace())){
				ImageLoader.getInstance().displayImage(fans.getFace(), holder.faceView,imageOptions,
						new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						((ImageView) view).setImageBitmap(loadedImage);
					}
					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) {
						if(fans.getGender() == 1){
							((ImageView) view).setImageResource(R.drawable.portrait_goatee_rounded);
						}else{
							((ImageView) view).setImageResource(R.drawable.portrait_lip_rounded);
						}
					}
				});
			}else{
				// no face: the default one, not the face a reused row showed
				holder.faceView.setImageResource(R.drawable.btn_default_face_selector);
			}
            
            // Row taps are off in edit mode; otherwise the bean is stored on the face view's tag
            // for onClick to read back.
            if(editMode){
            	convertView.setOnClickListener(null);
            }else{
            	holder.faceView.setTag(fans);
            	convertView.setOnClickListener(this);
            }
            return convertView;
        }
        
        /**
         * Gets the bean through the row's ViewHolder tag and opens its profile with uid, nickname
         * and face; uids of 0 or less are ignored.
         */
        @Override
		public void onClick(View v) {
        	ViewHolder holder = (ViewHolder) v.getTag();
			FansBean fans = (FansBean) holder.faceView.getTag();
			if(fans.getUid()>0){
				/* 跳转到用户个人界面 */
				Intent intent = new Intent();
				intent.setClass(FollowActivity.this, MyProfile.class);
				intent.putExtra("fuid", fans.getUid());
				intent.putExtra("nickname", fans.getNickname());
				intent.putExtra("face", fans.getFace());
				startActivity(intent);
			}
		}

    }

    /**
     * Holds the row's child views, looked up once when the row is inflated.
     */
    class ViewHolder {

        TextView followView;

        TextView fansView;

        TextView signatureView;

        TextView nicknameView;

        ImageView faceView;

        LinearLayout genderLayout;

        TextView genderView;

        ImageView operView;

        public ViewHolder(View footerView) {
            faceView = (ImageView) footerView.findViewById(R.id.face_iv);
            nicknameView = (TextView) footerView.findViewById(R.id.nickname_tv);
            signatureView = (TextView) footerView.findViewById(R.id.signature_tv);
            genderLayout = (LinearLayout) footerView.findViewById(R.id.gender_ll);
            genderView = (TextView) footerView.findViewById(R.id.tv_gender);
            fansView = (TextView) footerView.findViewById(R.id.fans_tv);
            followView = (TextView) footerView.findViewById(R.id.follow_tv);
            operView = (ImageView) footerView.findViewById(R.id.oper_iv);
        }
    }

}
