/*
 * Shows a feed of anonymous posts in a pull-to-refresh list. The feed has latest and hottest tabs,
 * a label menu driven by broadcasts, and like, favourite and report actions on each row. On start
 * and on each tab switch, the list is filled from TopicCache on a background thread. An empty
 * cache, a stale first row, a pull, a footer tap or a label choice sends a GET through the one
 * shared AsyncHttpClient. requestType marks the request in flight: HttpHandler handles the JSON
 * response according to it, and its onFinish resets it and requestStatus to -1. A successful feed
 * load with no label chosen is written back to the cache.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.db.TopicCache;
import com.zl.bulogame.executor.BackgroundExecutor;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.SecretInvitationModel;
import com.zl.bulogame.util.AppLog;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.BitmapUtil;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.TextFormatUtil;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecretCommunity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshListView.OnRefreshListener {
	/**
	 * Registered in onCreate and unregistered in onDestroy; it shows or hides the cover view and
	 * applies label choices sent from the side menu.
	 */
	private HideMenuBroadCastReceiver hideMenuReceiver;
	private PullToRefreshListView listView;
	private PullAdapter listAdapter;
	private FooterView footerView;
	private View cover_top_gameprofile;
	private LoadingEmpty loadingEmptyView;
	private View netWarnView;
	private MyHandler uiHandler;
	private HttpHandler responseHandler;
	private AsyncHttpClient httpClient;
	private LayoutInflater layoutInflater;
	/**
	 * Rows the adapter shows. Rows are tapped by index into this list, so it must only change on
	 * the UI thread.
	 */
	private List topicList;
	private Advert advertView;
	private TextView hottestTab, latestTab,labelNameView;
	TopicCache topicCache;
	/**
	 * sortType 2 is latest and 1 is hottest; it also keys the cache. requestType: -1 idle, 0 first
	 * load of a tab, 1 pull refresh, 2 next page, 3 report, 4 like, 5 favourite, 6 label load.
	 * contentWidthPx is 20dp, passed as the width argument to TextFormatUtil.format.
	 */
	int sortType = 2, requestType = -1, contentWidthPx;
	private Dialog offlineDialog;
	private OfflineView offlineView;
	private DisplayImageOptions pictureOptions;
	/**
	 * Posts parsed from the latest feed response. firstGet reads its size to decide whether more
	 * pages exist, and HttpHandler.onFinish clears it after every request.
	 */
	private List pendingTopics;// 待展示
	/**
	 * Each maps a row view to the post id it last showed. Recycled views overwrite their own key,
	 * so a like or favourite result updates only rows that still show that post.
	 */
	private Map praiseCountViewMap, collectCountViewMap;
	/**
	 * Posts liked or favourited in this session. Key and value are both the post id, and only
	 * presence is tested, via get(id, -1) == -1. Entries are added before the request and deleted
	 * if it fails.
	 */
	private SparseIntArray praisedIds, collectedIds;
	/** The secret whose like or favourite is on its way. */
	private int tappedId;
	/**
	 * labelId 0 means no label is chosen and the tabs are shown. requestStatus: -1 none, 0
	 * success, 1 network or parse failure, 2 logged out, 4 no newer content, other values are
	 * server errors. lastTopicId is the paging cursor, and discuzId is sent with every request.
	 */
	private int labelId, requestFlag, requestStatus = -1,lastTopicId,discuzId=30;
	private boolean reloadOnRetry;// a tab's first load failed: the footer's retry loads it again
	private ImageView slideMenuButton,postFeatherButton;
	private int[] repeatTextureIds,lineTextureIds;
	int screenWidth;
	private int touchStartY;
	private boolean noMoreData,menuShowing;
	/**
	 * JSON array text of side-menu labels, read from prefs with "[]" as the default. A non-empty
	 * array shows the menu button, which also allows the swipe gesture.
	 */
	String slideBarLabelsJson;
	private int touchStartX;
	AlphaAnimation fadeInAnimation;
	private int currentMenuId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secret_community);
		// Used by fixSize to cap picture widths and by nothing else shown.
		screenWidth=getResources().getDisplayMetrics().widthPixels;
		// Rows cycle through these five textures by position. For example, row 7 uses index 7 % 5
		// = 2, the purple pair.
		repeatTextureIds=new int[]{R.drawable.repeat_texture_blue,
				R.drawable.repeat_texture_green,
				R.drawable.repeat_texture_purple,
				R.drawable.repeat_texture_red,
				R.drawable.repeat_texture_yellow};
		lineTextureIds=new int[]{R.drawable.ic_texture_blue_line,
				R.drawable.ic_texture_green_line,
				R.drawable.ic_texture_purple_line,R.drawable.ic_texture_red_line,R.drawable.ic_texture_yellow_line};
		topicCache = new TopicCache(getApplicationContext());
		// Shared by every row; pictures fade in over 500 ms once loaded.
		fadeInAnimation=new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(500);
		contentWidthPx = AppUtil.dipToPx((Context) this, 20);
		layoutInflater = getLayoutInflater();
		topicList = new ArrayList();
		pictureOptions = buildPictureOptions();
		httpClient = new AsyncHttpClient();
		responseHandler = new HttpHandler(this);
		uiHandler = new MyHandler(this);
		listAdapter = new PullAdapter();
		praiseCountViewMap = new HashMap();
		praisedIds = new SparseIntArray();
		collectCountViewMap = new HashMap();
		collectedIds = new SparseIntArray();
		pendingTopics = new ArrayList();
		// The footer starts in its loading state because the first data arrives asynchronously.
		// Its clicks go to onClick for retry or next page.
		footerView = (FooterView) layoutInflater.inflate(
				R.layout.footer_view, null);
		footerView.setOnClickListener(this);
		footerView.startLoading();
		loadingEmptyView = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
		loadingEmptyView.setOnClickListener(this);
		loadingEmptyView.onStart();
		netWarnView = findViewById(R.id.layout_net_warn);
		netWarnView.setOnClickListener(this);
		postFeatherButton=(ImageView)findViewById(R.id.iv_post_feather);
		postFeatherButton.setOnClickListener(this);
		// Inflated and hidden but never added to the list.
		advertView = (Advert) layoutInflater.inflate(R.layout.advert, null);
		advertView.setVisibility(View.GONE);
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.addFooterView(footerView);
		listView.setAdapter(listAdapter);
		hottestTab = (TextView) findViewById(R.id.tv_tab_hottest);
		hottestTab.setOnClickListener(this);
		latestTab = (TextView) findViewById(R.id.tv_tab_latest);
		labelNameView=(TextView)findViewById(R.id.tv_tab_label_name);
		latestTab.setOnClickListener(this);
		offlineView = (OfflineView) layoutInflater.inflate(
				R.layout.alert_offline_dialog, null);
		offlineView.reset();
		offlineView.getOk().setOnClickListener(this);
		offlineView.getCancel().setOnClickListener(this);
		offlineDialog = new Dialog(this, R.style.theme_dialog);
		offlineDialog.setContentView(offlineView);
		
		slideMenuButton=(ImageView)findViewById(R.id.btn_slide_menu);
		slideMenuButton.setOnClickListener(this);
		// Hidden until refreshSlideBar finds labels, which also gates the swipe in
		// dispatchTouchEvent.
		slideMenuButton.setVisibility(View.GONE);
		//侧滑布局初始化
		cover_top_gameprofile=findViewById(R.id.cover_top_gameprofile);
		cover_top_gameprofile.setOnClickListener(this);
		hideMenuReceiver=new HideMenuBroadCastReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("hid_left_menu_action");
		// The matching unregister is in onDestroy, so each onCreate must pair with exactly one
		// onDestroy.
		registerReceiver(hideMenuReceiver,filter);
		menuShowing=false;
		// Runs after every view and collection above exists, because its result message touches
		// them.
		loadDataFromCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// These run after super.onDestroy, so responses or messages arriving later still reach
		// HttpHandler and MyHandler.
		uiHandler.release();
		responseHandler.release();
		unregisterReceiver(hideMenuReceiver);
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 101 from a launched screen triggers a pull refresh, so new content shows
		// without a manual pull.
		switch (resultCode) {
		case 101:
			autoRefresh();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.layout_net_warn :
				// Retrying from the network warning reloads the whole tab (0) if its first load
				// failed, otherwise it fetches the next page (2).
				if (requestType == -1) {
					netWarnView.setVisibility(View.GONE);
					footerView.startLoading();
					requestType = reloadOnRetry ? 0 : 2;
					loadDataFromServer();
				}
				break;
			case R.id.btn_slide_menu:
				sendShowOrHideMenuBroadcast();
				AppLog.debug("SecretCommunity","发送了menu广播");
				cover_top_gameprofile.setVisibility(View.VISIBLE);
				break;
			case R.id.iv_post_feather:
				Intent intent=new Intent(getApplicationContext(),SecretTopic.class);
				intent.putExtra("discuz_id", discuzId);
				startActivityForResult(intent, 100);
				break;
			case R.id.tv_tab_latest :
				// Switching tabs resets paging, marks the activity idle and refills from the cache
				// for the new sort. An empty cache falls through to a server load.
				if (sortType != 2) {
					latestTab
							.setTextColor(getResources()
									.getColor(
											R.color.secret_label_text_color));
					hottestTab.setTextColor(getResources().getColor(
							R.color.midLittleBlack));
					sortType = 2;
					noMoreData=false;
					requestType = -1;
					loadingEmptyView.onStart();
					loadDataFromCache();
				}
				break;
			case R.id.tv_tab_hottest :
				if (sortType != 1) {
					hottestTab
							.setTextColor(getResources()
									.getColor(
											R.color.secret_label_text_color));
					latestTab.setTextColor(getResources().getColor(
							R.color.midLittleBlack));
					sortType = 1;
					noMoreData=false;
					requestType = -1;
					loadingEmptyView.onStart();
					loadDataFromCache();
				}
				break;
			case R.id.cover_top_gameprofile:
				sendShowOrHideMenuBroadcast();
				AppLog.debug("SecretCommunity", "cover_top发送了menu广播");
				cover_top_gameprofile.setVisibility(View.GONE);
				break;
			// No break here, so after reLogin the dialog is also dismissed by the cancel case.
			case R.id.btn_ok :
				offlineView.reLogin();
			case R.id.btn_cancel :
				offlineDialog.dismiss();
				break;
			// Footer tap. It is ignored once the server has said there is nothing more, or while
			// any request is running.
			case R.id.layout_loading :
				if (!noMoreData && requestType == -1) {
					footerView.startLoading();
					requestType = reloadOnRetry ? 0 : 2;
					loadDataFromServer();
				}
				break;
			case R.id.layout_zan :
				// The row's position, stored in getView, indexes topicList.
				int clickIndex = (Integer) view.getTag();
				SecretInvitationModel model = (SecretInvitationModel) topicList
						.get(clickIndex);
				// The post is marked liked before the response arrives, so a second tap cannot
				// send a duplicate. tappedId lets HttpHandler.onFinish undo the mark if the like
				// fails.
				if (requestType == -1
						&& praisedIds.get(model.getInvitationId(), -1) == -1) {// 没赞过
					AppLog.debug("SecretCommunity", "赞一下");
					requestType = 4;
					praisedIds.put(model.getInvitationId(),
							model.getInvitationId());
					tappedId = model.getInvitationId();
					// The post id is sent as both topic_id and floor, and parsePraiseResponse
					// reads the id back from content.floor.
					String url = "http://u.forum.example:5172/topic/like?discuz_id="+discuzId+"&topic_id="
							+ model.getInvitationId() + "&floor="
							+ model.getInvitationId();
					httpClient.setCookieStore(Global.get().getCookie());
					httpClient.get(url, responseHandler);
				}
				break;
			case R.id.layout_collect :
				int collectClickIndex = (Integer) view.getTag();
				SecretInvitationModel collectModel = (SecretInvitationModel) topicList
						.get(collectClickIndex);
				// Same optimistic scheme as likes: mark first, remember tappedId, and roll back in
				// onFinish or parseCollectResponse on failure.
				if (requestType == -1
						&& collectedIds.get(collectModel.getInvitationId(), -1) == -1) {// 没收藏过
					requestType = 5;
					collectedIds.put(collectModel.getInvitationId(),
							collectModel.getInvitationId());
					tappedId = collectModel.getInvitationId();
					String url="http://u.forum.example:5172/user/favorite/add_topic_haha?topic_id="+collectModel.getInvitationId()+"&discuz_id="+discuzId;
					httpClient.get(url, responseHandler);
					AppLog.debug("SecretCommunity", "url = " + url);
				}
				break;
			case R.id.layout_report :
				// A report changes no local state, so it has no duplicate guard beyond the idle
				// check.
				if (requestType == -1) {
					requestType = 3;
					int reportClickIndex = (Integer) view.getTag();
					SecretInvitationModel reportedModel = (SecretInvitationModel) topicList
							.get(reportClickIndex);
					String url = "http://u.forum.example:5172/index.php/invitaion/jubao?discuz_id="+discuzId+"&topic_id="
							+ reportedModel.getInvitationId() + "&type=0";
					httpClient.setCookieStore(Global.get().getCookie());
					httpClient.get(url, responseHandler);
					AppLog.debug("SecretCommunity", "url = " + url);
				}
				break;
			case R.id.layout_loading_empty :
				// Tapping the empty or error placeholder always retries a full first load.
				if (requestType == -1) {
					requestType = 0;
					netWarnView.setVisibility(View.GONE);
					loadingEmptyView.onStart();
					loadDataFromServer();
				}
				break;
		}
	}

	/**
	 * Binds topicList to the list. The item id is the position, which onItemClick relies on.
	 */
	class PullAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return topicList.size();
		}

		@Override
		public Object getItem(int position) {
			return topicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// View-holder pattern: the finds and listener wiring happen once per inflated row, and
			// recycled rows reuse the holder from the view's tag.
			if (view == null) {
				view = layoutInflater.inflate(
						R.layout.secret_community_item, null);
				holder = new ViewHolder();
				holder.genderIcon = (ImageView) view
						.findViewById(R.id.iv_gender);	
				holder.portraitIcon = (ImageView) view
						.findViewById(R.id.iv_portrait);
				holder.pictureView = (ImageView) view
						.findViewById(R.id.iv_picture);
				holder.nicknameView = (TextView) view
						.findViewById(R.id.tv_nickname);
				holder.contentView = (TextView) view
						.findViewById(R.id.tv_content);
				holder.collectCountView = (TextView) view
						.findViewById(R.id.tv_collect_count);
				holder.locationView=(TextView)view.findViewById(R.id.tv_location);
				holder.zanCountView = (TextView) view
						.findViewById(R.id.tv_zan_count);
				holder.readCountView = (TextView) view
						.findViewById(R.id.tv_read_count);
				holder.replyCountView = (TextView) view
						.findViewById(R.id.tv_reply_count);
				holder.collectLayout = view
						.findViewById(R.id.layout_collect);
				holder.collectLayout.setOnClickListener(SecretCommunity.this);
				holder.reportLayout = view
						.findViewById(R.id.layout_report);
				holder.reportLayout.setOnClickListener(SecretCommunity.this);
				holder.zanLayout = view.findViewById(R.id.layout_zan);
				holder.zanLayout.setOnClickListener(SecretCommunity.this);
				holder.zanIcon = (ImageView) view
						.findViewById(R.id.iv_zan);
				holder.topLayout=view.findViewById(R.id.layout_top);
				holder.profileLine = view.findViewById(R.id.iv_profile_line);
				holder.profileLayout = view.findViewById(R.id.layout_profile);
				
				// The portrait view's tag carries a per-row image listener created with the
				// picture view. The image load below reuses it, so each recycled row keeps one
				// listener.
				holder.portraitIcon.setTag(new MyImageLoadingListener(
						holder.pictureView) {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						getDisplayView().setImageResource(R.drawable.transparent_background);
					}

					@Override
					public void onLoadingComplete(String imageUrl, View view,
							Bitmap bitmap) {
						// The picture view's tag holds the URL the row currently wants. A late
						// result for a URL the recycled row no longer shows is dropped here.
						if (imageUrl.equals(getDisplayView().getTag())) {
							getDisplayView().setImageBitmap(bitmap);
							getDisplayView().startAnimation(fadeInAnimation);
						}
					}
				});
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			SecretInvitationModel model = (SecretInvitationModel) topicList
					.get(position);
			if (model.getGender() == 1) {
				holder.genderIcon.setImageResource(R.drawable.ic_gender_male_bule);
			}else if (model.getGender() == 0) {
				holder.genderIcon.setImageResource(R.drawable.ic_gender_female_red);
			}
				
			
			// Rebinding the recycled zanLayout to this post replaces its previous mapping, which
			// keeps the like-count lookup in step with what is on screen.
			praiseCountViewMap.put(((LinearLayout) (holder.zanLayout)),
					model.getInvitationId());
			collectCountViewMap.put(((TextView) holder.collectCountView),
					model.getInvitationId());
			// The icon follows praisedIds, so a liked post keeps its pressed icon when scrolled
			// out and back.
			if (praisedIds.get(model.getInvitationId(), -1) == -1) {
				holder.zanIcon.setImageResource(R.drawable.ic_secret_zan_normal);
			} else {
				holder.zanIcon.setImageResource(R.drawable.ic_secret_zan_pressed);
			}
			holder.nicknameView.setText(model.getNickname());
			holder.contentView.setText(model.getInvitationContent());
			holder.collectCountView.setText(model.getCollectCount() + "");
			holder.readCountView.setText(model.getReadCount()+"人阅读");
			holder.replyCountView.setText(model.getReplyCount()+"人回复");
			holder.zanCountView.setText(model.getLikeCount() + "");
			holder.locationView.setText(model.getLocation());
			AppLog.debug("SecretCommunity", "face"+model.getPortrait());
			String portraitRes = model.getPortrait();
			// The portrait is the name of a drawable resource. getIdentifier returns 0 when no
			// drawable has that name.
			holder.portraitIcon.setImageResource(getResources().getIdentifier(portraitRes, "drawable", getPackageName()));
			holder.collectLayout.setTag(Integer.valueOf(position));
			holder.reportLayout.setTag(Integer.valueOf(position));			
			holder.zanLayout.setTag(Integer.valueOf(position));
			//图片--------
			holder.pictureView.setTag(model.getPicture());
			if( (model.getPicture()!=null)&&ToastUtil.isValid(model.getPicture()) ){	
				AppLog.debug("SecretCommunity", model.getPicture());
				holder.pictureView.setVisibility(View.VISIBLE);
				// The layout size comes from the server's width and height, so the row keeps its
				// final height before the bitmap arrives.
				int[] fixedSize=fixSize(model.getWidth(), model.getHeight());
				ViewGroup.LayoutParams imgLayoutParams = holder.pictureView.getLayoutParams();
				imgLayoutParams.width = fixedSize[0];
				imgLayoutParams.height = fixedSize[1];
				MyImageLoadingListener portraitTag = (MyImageLoadingListener) holder.portraitIcon.getTag();
				ImageLoader.getInstance().loadImage(model.getPicture(), pictureOptions, portraitTag);
			}else {
				holder.pictureView.setVisibility(View.GONE);
				BitmapUtil.clearImage(holder.pictureView);
			}
			// Both arrays have five entries, so the profile background and its line always get the
			// same colour.
			holder.profileLayout.setBackgroundResource(repeatTextureIds[position%repeatTextureIds.length]);
			holder.profileLine.setBackgroundResource(lineTextureIds[position%lineTextureIds.length]);
			return view;
		}
	}

	static class ViewHolder {
		ImageView genderIcon,portraitIcon, pictureView, zanIcon;
		TextView nicknameView, contentView, collectCountView,locationView,
				zanCountView, readCountView, replyCountView;
		View  collectLayout, reportLayout,
				zanLayout;
		View topLayout,profileLayout,profileLine;
	}

	/**
	 * Receives every request's JSON. The work is split: onSuccess parses by requestType, and
	 * onFinish then updates the views and resets the state for the next request.
	 */
	private static class HttpHandler extends InlineJsonHandler {
		private SecretCommunity activity;

		public HttpHandler(SecretCommunity acivity) {
			this.activity = acivity;
		}

		public void release() {
			WeakReference reference = new WeakReference(activity);
		}

		@Override
		public void onStart() {
			
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (activity == null)
				return;
			try {
				// Feed loads share one parser, and the other request types each have their own.
				switch (activity.requestType) {
					case 0 :
					case 1 :
					case 2 :
					case 6 :
						activity.parseServerResponse(response);
						break;
					case 3 :
						activity.parseReportResponse(response);
						break;
					case 4 :
						activity.parsePraiseResponse(response);
						break;
					case 5 :
						activity.parseCollectResponse(response);
						break;
				}
			} catch (Exception e) {
				AppLog.error(e);
				onFailure(e, "");
			}
		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			AppLog.error(e);
			if(activity!=null)
			   activity.requestStatus = 1;
		}

		@Override
		public void onFinish() {
			if (activity == null)
				return;
			// Case 0 falls into 6, and case 1 falls into 2, so every feed load ends in firstGet.
			// Only types 0 and 6 scroll to the top, and only types 0 and 1 may write the cache.
			switch (activity.requestType) {
				case 0 :
					activity.saveCache();
				case 6 :
					activity.firstGet();
					activity.listView.setSelection(0);
					break;
				case 1 :
					activity.saveCache();
					activity.pullToRefresh();
				case 2 :
					activity.firstGet();
					break;
				case 4 :
					// Undoing the optimistic mark on any non-zero status (including 1 from
					// onFailure) lets the user like the post again.
					if (activity.requestStatus == 0) {
						// praise++
						ToastUtil.show(activity, "赞+1");
					} else {
						// refused or unanswered: it can be liked again
						activity.praisedIds.delete(activity.tappedId);
						ToastUtil.show(activity, "赞操作失败");
					}
					break;
				case 5 :
					if (activity.requestStatus == 0) {
						ToastUtil.show(activity, "收藏成功");
					} else {
						activity.collectedIds.delete(activity.tappedId);
						ToastUtil.show(activity, "收藏失败");
					}
			}
			// pendingTopics is cleared only after firstGet has read its size, and requestType
			// returns to -1 last, which reopens item actions.
			activity.pendingTopics.clear();
			activity.requestType  = -1;
			activity.requestStatus = -1;
		}
	}

	/**
	 * Runs on the UI thread the activity was created on, carrying cache results and load triggers
	 * back from BackgroundExecutor.
	 */
	static class MyHandler extends Handler {
		private SecretCommunity activity;

		public MyHandler(SecretCommunity acivity) {
			this.activity = acivity;
		}

		public void release() {
			WeakReference reference = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activity == null)
				return;
			switch (msg.what) {
				case 0 :
					// Message 0 is posted one second after a pull ends, so the header shows its
					// outcome before closing.
					activity.listView.onRefreshComplete();
					break;
				case 100 :					
					// Message 100 carries the cached list. After showing it, checkTimeout may
					// start a server refresh if the data is old.
					activity.topicList.clear();
					activity.topicList.addAll((Collection) msg.obj);
					activity.footerView.stopLoading("点击查看更多");							
					activity.listAdapter.notifyDataSetChanged();	
					activity.loadingEmptyView.onFinish();
					activity.refreshSlideBar();
					activity.checkTimeout();
					break;
				case 101 :
				case 102 :
					// 102 also switches to a pull refresh with the header showing. 101 uses the
					// requestType the sender already set, which is 0 from loadDataFromCache.
					if (msg.what == 102) {
						activity.requestType = 1;
						activity.listView.autoRefresh();
					}
					activity.loadDataFromServer();
					break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position,
			long id) {
		// The adapter's item id is the position in topicList, so it serves directly as the index.
		if (id < 0) return;// the pull's header, tapped while it refreshes
		Intent intent = new Intent(this, InvitationDetail.class);
		intent.putExtra("discuz_id", discuzId);
		intent.putExtra("where", 100);
		intent.putExtra("tie_id",
				((SecretInvitationModel) topicList.get((int) id))
						.getInvitationId());
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		// Called by the list when the user pulls. The header is already showing, so only the type
		// and the load are needed.
		requestType = 1;
		loadDataFromServer();
	}

	private void autoRefresh() {
		// Programmatic pull: it shows the header as if pulled, then loads.
		requestType = 1;
		listView.autoRefresh();
		loadDataFromServer();
	}
	private DisplayImageOptions buildPictureOptions() {
		return new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.transparent_background)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	private void checkTimeout() {
		// updateTime is the millisecond stamp set on each post when parsed, so the first row tells
		// when the cached page was fetched. For example, a now of 1,700 s and an updateTime of
		// 1,000,000 ms (1,000 s) give an offset of 700, which is over 600 and triggers a refresh.
		long updateTime = ((SecretInvitationModel) topicList.get(0))
				.getUpdateTime();
		long now = System.currentTimeMillis() / 1000, updateTimeSec = updateTime / 1000, offset = now
				- updateTimeSec;
		// 缓存超过600秒则从服务器刷新
		if (offset > 600) {
			if (requestType == -1) {
				requestType = 1;
				listView.autoRefresh();
				loadDataFromServer();
				AppLog.debug("SecretCommunity", "哈哈数据超时, 服务器获取");
			}
		}
		AppLog.debug("SecretCommunity", "超时时长= " + offset + "秒");
	}
	private int [] fixSize(int width,int height){
		AppLog.debug("SecretCommunity", "原始宽"+width);
		AppLog.debug("SecretCommunity", "原始高"+height);
		int fixedSize[]=new int[2];
		// Wide images are scaled to the screen width with the aspect ratio kept. For a 1080 px
		// screen, 2160x1000 gives a rate of 2.0 and 1080x500, while 800x600 is kept as is.
		if(width>=screenWidth){
			Double zoomRate=Double.valueOf(width)/Double.valueOf(screenWidth);
			double mHeight=Double.valueOf(height)/zoomRate;
			fixedSize[0]=screenWidth;
			fixedSize[1]=(int)mHeight;
		}else {
			fixedSize[0]=width;
			fixedSize[1]=height;
		}
		return fixedSize;
	}
	private void loadDataFromCache() {
		reloadOnRetry = false;
		// The cache read and text formatting run off the UI thread. Results return through
		// uiHandler: 100 with a list, or 101 to fall back to the server.
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				slideBarLabelsJson=PrefsHelper.getString("key_slidebar_menu", "[]");
				List topicList = null;
				// The cache is keyed by sort type, which parseServerResponse stores in each post's
				// labelId field.
				topicList = topicCache.getTopics(sortType);
				if (topicList != null && topicList.size() > 0) {
					AppLog.debug("SecretCommunity", "有哈哈缓存数据");
					SecretInvitationModel topicModel;
					// The content text is formatted again for each cached post; the formatting
					// step is in the loop's update clause and runs after each next().
					for (Iterator iterator = topicList.iterator(); iterator
							.hasNext(); topicModel
							.setInvitationContent(TextFormatUtil.format(
									getApplicationContext(), topicModel
											.getInvitationContentStr(),
									contentWidthPx))) {
						topicModel = (SecretInvitationModel) iterator.next();
					}
					Message msg = new Message();
					msg.obj = topicList;
					msg.what = 100;
					uiHandler.sendMessage(msg);
				} else {
					AppLog.debug("SecretCommunity", "没有哈哈缓存数据, 网络访问");
					// Set from the background thread before the 101 message, so the server load
					// that message starts sees type 0.
					requestType=0;
					uiHandler.sendEmptyMessage(101);
				}
			}
		});
	}

	private void loadDataFromServer() {
		// With no network, no request is sent. The failure is shown according to the type and
		// requestType goes back to -1 at once, since HttpHandler.onFinish will not run.
		if (!AppUtil.isNetworkAvailable((Context) SecretCommunity.this)) {// 检查网络
			switch (requestType) {
				case 0 :
				case 2 :
				case 6 :
					footerView.stopLoading("无法连接到服务器,请检查网络配置");
					netWarnView.setVisibility(View.VISIBLE);
					break;
				case 1 :
					listView.onRefreshFail();
					uiHandler.sendEmptyMessageDelayed(0, 1000);
					netWarnView.setVisibility(View.VISIBLE);
					break;
			}
			if (requestType == 0) {
				// Makes the next footer or warning retry reload the whole tab instead of asking
				// for a next page.
				reloadOnRetry = true;// as firstGet does for a tab's failed first load
			}
			loadingEmptyView.onFailed();
			requestType = -1;
		} else {
			// Full loads reset paging. A next page sends the sortId of the last shown post as
			// lastid, or 0 when the list is empty.
			switch (requestType) {
			case 0:
			case 1:
			case 6:
				requestFlag = 0;
				lastTopicId=0;
				noMoreData=false;
				break;
			case 2:
				requestFlag = 0;
				lastTopicId=topicList.size()>0?((SecretInvitationModel)topicList.get(topicList.size()-1)).getSortId():0;
				break;
			}
			int hot = 0;
			// The server's hot flag is 1 for the hottest tab and 0 for latest.
			if(sortType==1){
				hot=1;//最热
			}
			String url="http://u.forum.example:5172/index.php/category/getdiscuz_haha?discuz_id="+discuzId+"&flag="+requestFlag+"&lastid="+lastTopicId+"&hot="+hot+"&labelid="+labelId+"&version="+AppUtil.getVersion(getApplicationContext());
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(url, responseHandler);
			AppLog.debug("SecretCommunity", "url = " + url);	
		}
	}
	private void refreshSlideBar() {
		try {
			// A parse failure is only logged and leaves the button as it was.
			JSONArray slideBarLabels=new JSONArray(slideBarLabelsJson);
			if(slideBarLabels.length()>0){
				slideMenuButton.setVisibility(View.VISIBLE);
	        }else {
				slideMenuButton.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
		 AppLog.error(e);
		}
	}	
	private void saveCache() {
		// Only successful, unlabelled loads are cached, because the cache is keyed by sort type
		// alone. The list and sort are copied here, on the UI thread, so later changes do not
		// reach the background write.
		if (requestStatus != 0 || labelId != 0) return;// 只缓存服务器获取成功的数据
		final List topicsToSave = new ArrayList(topicList);
		final int sortToSave = sortType;
		BackgroundExecutor.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						AppLog.debug("SecretCommunity", "缓存哈哈数据");
						PrefsHelper.putString("key_slidebar_menu", slideBarLabelsJson);
						// Deleting before saving replaces that sort's cached page instead of
						// adding to it.
						topicCache.deleteTopics(sortToSave);
						topicCache.saveTopics(topicsToSave);
					}
				});
	}
	private void sendShowOrHideMenuBroadcast(){
		Intent intent=new Intent();
		intent.setAction("show_or_hide_left_menu_action");
		// Sends the last menu id from the receiver, so the side menu can restore its selection.
		intent.putExtra("mCurrentMenuId", currentMenuId);
		sendBroadcast(intent);
	}
	private void parseCollectResponse(JSONObject response)
			throws JSONException {
		String msg = response.getString("msg");
		requestStatus = response.getInt("ret");
		AppLog.debug("SecretCommunity", "收藏秘密reqStatus = " + requestStatus);
		AppLog.debug("SecretCommunity", "收藏秘密msg = " + msg);
		JSONObject result = response.getJSONObject("result");
		// The id comes from the response rather than tappedId, so the count update targets the
		// post the server confirmed.
		int collectedId = result.getInt("topic_id");
		if (requestStatus == 0) {
			int collectCount = 0;
			for (Iterator iterator = topicList.iterator(); iterator.hasNext();) {
				SecretInvitationModel model = (SecretInvitationModel) iterator
						.next();
				if (model.getInvitationId() == collectedId) {
					collectCount = model.getCollectCount() + 1;
					model.setCollectCount(collectCount);
					break;
				}
			}

			// Every row view still mapped to this id shows the new count, because those rows are
			// on screen.
			for (Iterator iterator = collectCountViewMap.keySet().iterator(); iterator
					.hasNext();) {
				TextView target = (TextView) iterator.next();
				if (collectedId == ((Integer) collectCountViewMap.get(target))
						.intValue()) {
					target.setText(collectCount + "");
				}
			}
		} else {
			collectedIds.delete(collectedId);
		}
	}

	private void parsePraiseResponse(JSONObject response)
			throws JSONException {
		String msg = response.getString("msg");
		requestStatus = response.getInt("status");
		AppLog.debug("SecretCommunity", "赞秘密reqStatus = " + requestStatus);
		AppLog.debug("SecretCommunity", "赞秘密msg = " + msg);
		JSONObject result = response.getJSONObject("content");
		// The liked post's id is read back from content.floor, matching the floor value sent in
		// the request.
		int topicId = result.getInt("floor");
		if (requestStatus == 0) {
			int likeCount = 0;
			for (Iterator iterator = topicList.iterator(); iterator.hasNext();) {
				SecretInvitationModel model = (SecretInvitationModel) iterator
						.next();
				if (model.getInvitationId() == topicId) {
					likeCount = model.getLikeCount() + 1;
					model.setLikeCount(likeCount);
					break;
				}
			}

			for (Iterator iterator1 = praiseCountViewMap.keySet().iterator(); iterator1
					.hasNext();)
			{
				LinearLayout target = (LinearLayout) iterator1.next();
				// The zan layout is expected to hold the icon as child 0 and the count as child 1.
				ImageView icon_top = (ImageView) target.getChildAt(0);
				TextView tv_top = (TextView) target.getChildAt(1);
				if (topicId == ((Integer) praiseCountViewMap.get(target))
						.intValue()) {
					tv_top.setText(likeCount + "");
					icon_top.setImageResource(R.drawable.ic_secret_zan_pressed);
				}
			}
		} else {
			praisedIds.delete(topicId);
		}
	}

	private void parseServerResponse(JSONObject response)
			throws JSONException{
		String msg = response.getString("msg");
		JSONArray topicArray = null;
		// "ret" 0 is success, 1 failure and 2 not logged in. Other values only reach firstGet's
		// switch.
		requestStatus = response.getInt("ret");// 0成功，1失败，2未登录
		AppLog.debug("SecretCommunity", "坛子服务器reqStatus = " + requestStatus);
		AppLog.debug("SecretCommunity", "坛子服务器msg = " + msg);
		if (requestStatus == 0) {// 服务器获取成功, 刷新缓存
			JSONObject result = response.getJSONObject("result");
			slideBarLabelsJson = result.getJSONArray("label").toString();
			AppLog.debug("SecretCommunity", "侧边栏"+slideBarLabelsJson);
			topicArray = result.getJSONArray("topic_list");
			for (int i = 0; i < topicArray.length(); i++) {
				JSONObject topic = topicArray.getJSONObject(i);
				// Posts with state -1 are skipped and never shown or cached.
				if (topic.getInt("state") == -1) {
					continue;
				}
				SecretInvitationModel model = new SecretInvitationModel();
				// 获取和设置帖子内容data
				model.setInvitationTitle(TextFormatUtil.format(
						getApplicationContext(), topic.getString("title"),
						contentWidthPx));
				model.setInvitationContent(TextFormatUtil.format(
						getApplicationContext(), topic.getString("content"),
						contentWidthPx));
				// 最后回复
				model.setLatestReplyContent(TextFormatUtil.format(
						getApplicationContext(),
						topic.getString("last_reply_content"), contentWidthPx));
				model.setLatestReplyTime(topic.getLong("last_reply_time"));
				model.setLikeCount(topic.getInt("zan_num"));
				model.setCollectCount(topic.getInt("like_num"));
				model.setNickname(topic.getString("nickname"));
				model.setPortrait(topic.getString("face"));
				model.setReplyCount(topic.getInt("reply_num"));
				model.setReadCount(topic.getInt("read_num"));
				model.setInvitationId(topic.getInt("topic_id"));
				model.setSortId(topic.getInt("sort_id"));
				model.setTopicType(topic.getInt("topic_type"));
				model.setGender(topic.getInt("gender"));
				// 设置帖子其他信息
				model.setHasJinhua(topic.getInt("jinhua"));
				model.setHasPicture(topic.getInt("ispic"));
				model.setHasAudio(topic.getInt("is_audio"));
				model.setIsTop(topic.getInt("is_top"));
				model.setAge(topic.getInt("age"));
				model.setHasAward(topic.getInt("is_award"));
				model.setIsVote(topic.getInt("is_vote"));
				model.setPicture(topic.getString("pic"));
				model.setLocation(topic.getString("location"));
				model.setWidth(topic.getInt("width"));
				model.setHeight(topic.getInt("height"));
				model.setVipType(topic.getInt("viptype"));
				// 临时字段, 标识帖子所属的排序类型
				model.setLabelId(sortType);
				model.setDiscuzId(discuzId);
				// 临时字段, 用于缓存有效时间检测
				model.setUpdateTime(System.currentTimeMillis());
				pendingTopics.add(model);
			}

			// Full loads replace the list when posts came back, and next-page loads append. An
			// empty full or label load clears the list, but an empty pull refresh keeps what is
			// shown.
			if ((requestType == 0
					|| requestType == 1 || requestType == 6)
					&& pendingTopics.size() > 0) {
				topicList.clear();
				topicList.addAll(pendingTopics);
			} else if (requestType == 2
					&& pendingTopics.size() > 0) {
				AppLog.debug("SecretCommunity", "scroll to load");
				topicList.addAll(pendingTopics);
			} else if ((requestType == 0 || requestType == 6)
					&& pendingTopics.size() < 1) {
				topicList.clear();
			}
		}
	}

	private void parseReportResponse(JSONObject response)
			throws JSONException {
		String msg = response.getString("msg");
		requestStatus = response.getInt("ret");
		AppLog.debug("SecretCommunity", "举报服务器reqStatus = " + requestStatus);
		AppLog.debug("SecretCommunity", "举报服务器msg = " + msg);
		if (requestStatus == 0) {
			ToastUtil.show(this, "举报成功");
		} else {
			ToastUtil.show(this, "举报失败");
		}
	}

	private void firstGet() {	
		// Only a failed first load (type 0) makes the next retry reload the whole tab; any other
		// outcome makes it fetch the next page.
		reloadOnRetry = requestStatus != 0 && requestType == 0;
		switch (requestStatus) {
			case 0 :// 服务器获取成功
				// Fewer than 10 new posts are taken as the last page, which stops further footer
				// loads until paging is reset.
				if (pendingTopics.size() < 10) {
					noMoreData=true;
					footerView.stopLoading("已显示全部内容");
				} else {
					footerView.stopLoading("点击查看更多");
				}
				listAdapter.notifyDataSetChanged();
				loadingEmptyView.onFinish();
				// Next-page loads leave the side-bar button alone; full loads reapply it from the
				// labels just parsed.
				if (requestType != 2) {
					refreshSlideBar();						
				}
				break;
			case 2 : // 账号已失效
				offlineDialog.show();
				break;
			case 4 :// 已无最新内容
				noMoreData=true;
				footerView.stopLoading("已显示全部内容");		 
				break;
			// Failures, including status 1 from a network or parse error, leave the footer as a
			// retry button.
			default :
				footerView.stopLoading("加载失败，点击重试");
				loadingEmptyView.onFailed();
				break;
		 }
	}

	private void pullToRefresh() {
		// Status 0 also hides the network warning, since the server was reached. Every branch
		// closes the header one second later through message 0.
		if (requestStatus == 0) {
			listView.onRefreshSuccess();
			uiHandler.sendEmptyMessageDelayed(0, 1000);
			netWarnView.setVisibility(View.GONE);
		} else if (requestStatus == 4) {
			listView.onRefreshLatest();
			uiHandler.sendEmptyMessageDelayed(0, 1000);
		} else {
			listView.onRefreshFail();
			uiHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without a call to super, key presses get none of Activity's default onKeyDown handling.
		return false;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		AppLog.debug("SecretCommunity", "SecretCommunity dispatchTouchEvent");
		switch (ev.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		AppLog.debug("SecretCommunity", "ACTION_DOWN");
    		touchStartX=(int) ev.getX();
    		touchStartY=(int)ev.getY();
    		break;
    	case MotionEvent.ACTION_UP:
    		// Lifting a finger always hides the cover. When a swipe had shown it, the up event is
    		// not passed on, so the views below do not treat it as a tap.
    		if(menuShowing){
    			AppLog.debug("SecretCommunity", "ACTION_UP:"+((int) ev.getX()-touchStartX));
    			cover_top_gameprofile.setVisibility(View.GONE);
				menuShowing=false;
				return false;
    		}
    		AppLog.debug("SecretCommunity", "ACTION_UP:"+((int) ev.getX()-touchStartX));
			cover_top_gameprofile.setVisibility(View.GONE);
			menuShowing=false;
			break;
    	case MotionEvent.ACTION_MOVE:
    		AppLog.debug("SecretCommunity", "ACTION_MOVE: "+ev.getX());
    		AppLog.debug("SecretCommunity", "startx :"+touchStartX);
    		// Vertical movement over 50 px before any swipe goes to the list untouched, so
    		// scrolling works.
    		if(Math.abs((int)ev.getY()-touchStartY)>50&&(!menuShowing)){
    		    return super.dispatchTouchEvent(ev);
    		}	
    		if((!menuShowing)) {
    			// Before the menu shows, horizontal movement up to 100 px is passed on normally.
    			// Only a larger sideways drag counts as a swipe.
    			if(Math.abs((int) ev.getX()-touchStartX)<=100){//如果差距大于100了，就说明是侧边滑动，确定下来是侧滑事件
    				break;
				}
			}
    		//判断是横向切换还是个人中心
    		if(slideMenuButton.getVisibility()==View.GONE){
    			return super.dispatchTouchEvent(ev);
    		}
    		AppLog.debug("SecretCommunity", " 从左向右划 :"+(int)ev.getX());
    		// From here the move is swallowed and the cover is shown until the finger lifts.
    		menuShowing=true;
    		cover_top_gameprofile.setVisibility(View.VISIBLE);
    		return false;
    	default:
    		break;
		}
		return super.dispatchTouchEvent(ev);
	} 
	public class HideMenuBroadCastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// showtop shows the cover, status 1 hides it, and any other message is a label choice
			// from the side menu.
			boolean showtop=intent.getBooleanExtra("showtop", false);
			AppLog.debug("SecretCommunity", "Secret社区广播 showTop = " + showtop);
			if (showtop) {
				cover_top_gameprofile.setVisibility(View.VISIBLE);
				return;
			}
			int status=intent.getIntExtra("status", 0);
			if(status==1){
				cover_top_gameprofile.setVisibility(View.GONE);
			}else {//点击了标签
				sendShowOrHideMenuBroadcast();
				cover_top_gameprofile.setVisibility(View.GONE);	
				int labelid=intent.getIntExtra("labelId", -1);
				String labelname=intent.getStringExtra("labelName");
				AppLog.debug("SecretCommunity", "点击标签-"+labelname+" "+labelid);
				// Picking the label already shown does nothing, so no reload runs.
				if(labelid!=labelId){	
					labelId=labelid;
					noMoreData=false;
					sortType=2;
					// Label 0 returns to the cached tabs on the latest sort. Any other label hides
					// the tabs and always loads from the server, because labelled results are
					// never cached.
					switch (labelId) {
	          		   case 0:
	          			latestTab.setTextColor(getResources().getColor(
								R.color.secret_label_text_color));
	          			hottestTab.setTextColor(getResources().getColor(
								R.color.midLittleBlack));
	          			hottestTab.setVisibility(View.VISIBLE);
						latestTab.setVisibility(View.VISIBLE);
						labelNameView.setVisibility(View.GONE);
						loadDataFromCache();
						break;
	  				   default:
	  				    	requestType = 6;
	  				    	hottestTab.setVisibility(View.GONE);
							latestTab.setVisibility(View.GONE);
							labelNameView.setVisibility(View.VISIBLE);
							labelNameView.setText(labelname);
							loadingEmptyView.onStart();
							loadDataFromServer();
							break;
					}				     
				}
				// Stored for the next menu broadcast, so the side menu can restore its selection.
				currentMenuId=intent.getIntExtra("mCurrentMenuId",0);
				AppLog.debug("SecretCommunity", "接收到menu之后，发送了menu广播");
			}
		}
	}
}
