/*
 * Shows one user's profile: a header with counts, nickname, signature, age and gender, face and
 * wall background, above a pull-to-refresh list of that user's topics. onCreate first decides
 * whether the page belongs to the logged-in user. For another user it renders a local FinalDb copy
 * that is under 30 minutes old; otherwise it calls loadUserinfo on a pool thread. loadUserinfo
 * reports through numbered messages to messageHandler, which redraws with initView on the main
 * thread. The shared userinfo field is what initView renders and what the click handlers read. On
 * the own profile, PhotoPicker callbacks upload a new face or wall, and the wall upload chains
 * into getPosterId.
 */
package com.zl.bulogame.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.UrlRewriter;
import com.zl.bulogame.data.UserDao;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.CommentBean;
import com.zl.bulogame.po.FollowBean;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.ui.chat.FollowAdapter;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.PhotoPicker;
import com.zl.bulogame.util.PhotoPicker.CropOptions;
import com.zl.bulogame.util.PhotoPicker.PickCallback;
import com.zl.bulogame.util.PhotoPicker.PickOptions;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfile extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,PullToRefreshListView.OnRefreshListener{

	private LinearLayout topicLayoutContainer;
	PullToRefreshListView topicListView;
	private TitleBar titleBar;
	OfflineView offlineView;
	LoadingEmpty loadingEmpty;
	UserDao userinfoHelper;
	/**
	 * Profile being shown. It is replaced by loadUserinfo, onRestart, onActivityResult and both
	 * upload paths, and read by initView, the click handlers and followed.
	 */
	Userinfo userinfo;
	private PhotoPicker imagePicker;
	private PickOptions wallPickerConfig;
	private PickOptions facePickerConfig;
	DisplayImageOptions faceOptions;
	private DisplayImageOptions imageOptions;
	/**
	 * Uid whose profile is shown, taken from the "fuid" extra and defaulting to the logged-in uid.
	 * It is sent with every profile and follow request and passed to the fans, follow and topic
	 * screens.
	 */
	int userId;
	/**
	 * True only when userId equals the logged-in user's uid. It decides the edit or follow
	 * buttons, whether the wall is clickable, the face cache purge in loadUserinfo and the reload
	 * in onRestart.
	 */
	boolean isSelfProfile;
	/**
	 * Set by onRestart on the own profile and cleared by onResume after one redraw, so a return
	 * from another screen redraws exactly once.
	 */
	private boolean needsReload;
	/**
	 * Built on the first initView call that has data; later calls only swap its list and notify.
	 */
	private FollowAdapter topicAdapter;
	/**
	 * Overlay shown while a follow or upload request runs; its touch listener swallows taps so
	 * nothing beneath reacts meanwhile.
	 */
	LinearLayout progressLayout;
	private LinearLayout topicEmptyLayout;
	private TextView topicEmptyText;
	TextView fansNumText;
	private TextView followNumText;
	private TextView photoNumText;
	private TextView topicNumText;
	TextView followText;
	ImageView followIcon;
	ImageView faceView;
	ImageView wallView;
	private LinearLayout sendSmsButton;
	LinearLayout followButton;
	private LinearLayout editButton;
	private TextView nicknameText;
	private TextView genderText;
	private TextView signText;
	private LinearLayout fansLayout;
	private LinearLayout followLayout;
	private LinearLayout photoLayout;
	private LinearLayout topicLayout;
	private LinearLayout prizeLayout;
	// async-http 1.4.4 holds a response handler only weakly while its answer waits for the main thread: the last one is kept here
	JsonHttpResponseHandler pending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so these two
		// calls must stay in this order.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.my_profile);

		userinfoHelper = new UserDao(this);
		faceOptions = buildFaceOptions();
		imageOptions = buildImageOptions();
		imagePicker = new PhotoPicker(this);
		// The wall crop uses a 3:1 pair and 720:240, which keep the same ratio; the face crop
		// below uses 1:1 and 480:480 and also asks for the bitmap back. Both callbacks still
		// upload from the file path.
		wallPickerConfig = new PickOptions()
		.setCallback(wallCallback)
		.setCrop(true)
		.setCropOptions(new CropOptions(3,1,720,240));
		
		facePickerConfig = new PickOptions()
		.setCrop(true)
		.setReturnBitmap(true)
		.setCropOptions(new CropOptions(1,1,480,480))
		.setCallback(faceCallback);

		// Inflated without a parent because it becomes a list header, so the header scrolls
		// together with the topics.
		View headLayout = getLayoutInflater().inflate(R.layout.my_profile_header2, null);
		wallView = (ImageView) headLayout.findViewById(R.id.iv_walls);
		sendSmsButton = (LinearLayout) headLayout.findViewById(R.id.btn_send_sms);
		followButton = (LinearLayout) headLayout.findViewById(R.id.btn_follow);
		editButton = (LinearLayout) headLayout.findViewById(R.id.btn_edit);
		fansLayout = (LinearLayout) headLayout.findViewById(R.id.layout_fans);
		followLayout = (LinearLayout) headLayout.findViewById(R.id.layout_follow);
		photoLayout = (LinearLayout) headLayout.findViewById(R.id.layout_photo);
		topicLayout = (LinearLayout) headLayout.findViewById(R.id.layout_topic);
		prizeLayout = (LinearLayout) headLayout.findViewById(R.id.layout_prize);
		topicLayoutContainer = (LinearLayout) headLayout.findViewById(R.id.topic_ll);
		fansLayout.setOnClickListener(this);
		followLayout.setOnClickListener(this);
		photoLayout.setOnClickListener(this);
		topicLayout.setOnClickListener(this);
		prizeLayout.setOnClickListener(this);
		// Consumes touches that no clickable child takes, so a tap on empty header space is not
		// treated as a list row press.
		headLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		fansNumText = (TextView) headLayout.findViewById(R.id.txt_fans_num);
		followNumText = (TextView) headLayout.findViewById(R.id.txt_follow_num);
		photoNumText = (TextView) headLayout.findViewById(R.id.txt_photo_num);
		topicNumText = (TextView) headLayout.findViewById(R.id.txt_topic_num);
		followText = (TextView) headLayout.findViewById(R.id.txt_follow);
		followIcon = (ImageView) headLayout.findViewById(R.id.icon_follow);
		topicEmptyLayout = (LinearLayout) headLayout.findViewById(R.id.lv_topic_empty);
		topicEmptyText = (TextView) headLayout.findViewById(R.id.txt_topic_empty);
		nicknameText = (TextView) headLayout.findViewById(R.id.txt_nickname);
		genderText = (TextView) headLayout.findViewById(R.id.txt_gender);
		signText = (TextView) headLayout.findViewById(R.id.txt_sign);
		faceView = (ImageView) headLayout.findViewById(R.id.iv_face);
		faceView.setOnClickListener(this);
		offlineView = (OfflineView) findViewById(R.id.alert_offline_dialog);
		topicListView = (PullToRefreshListView) findViewById(R.id.lv_topic);
		// The header is added before any adapter is set; on older Android releases addHeaderView
		// after setAdapter throws. initView sets the adapter later.
		topicListView.addHeaderView(headLayout);
		topicListView.setOnRefreshListener(this);
		topicListView.setOnItemClickListener(this);
		loadingEmpty = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
		loadingEmpty.setVisibility(View.GONE);
		loadingEmpty.setOnClickListener(this);
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getLeftButton().setText("返回");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		Intent intent = getIntent();
		userId = intent.getIntExtra("fuid", Global.get().getUid());//查看指定用户的uid
		// Nickname and face passed in by the caller are shown at once, so the header is not blank
		// while the full profile loads.
		String nickname = intent.getStringExtra("nickname");
		String face = intent.getStringExtra("face");
		if(!TextUtils.isEmpty(nickname)){
			nicknameText.setText(nickname);
		}
		if(!TextUtils.isEmpty(face)){
			ImageLoader.getInstance().displayImage(face, faceView,faceOptions);
		}
		final Userinfo userinfo = Global.get().getUserinfo();
		// The page is another user's when the uid is 0, nobody is logged in, or the uids differ.
		// The local final userinfo here is the logged-in user, not the field.
		if(userId==0 || userinfo==null || userId!=userinfo.getUid()){
			isSelfProfile = false;
			FinalDb db = FinalDb.create(getApplicationContext());
			Userinfo oldUserinfo = db.getUnique(Userinfo.class, "uid="+userId);
			// The cache window is 1800 * 1000 ms, which is 30 minutes. A row updated 20 minutes
			// ago is rendered directly; one updated 31 minutes ago, or a missing row, triggers a
			// network load.
			if(oldUserinfo!=null && (System.currentTimeMillis()-oldUserinfo.getExpUpdateDate())<=1800 * 1000){
				this.userinfo = oldUserinfo;
				// Photos and topics come from their own local tables by uid, and the stored counts
				// are overwritten with the list sizes; for example, 7 photo rows give a photo
				// count of 7.
				List<Photo> photos = db.findAllByWhere(Photo.class, "uid="+this.userinfo.getUid());
				this.userinfo.setPhoto_num(photos.size());
				this.userinfo.setPhotos(photos);
				List<CommentBean> topicList = db.findAllByWhere(CommentBean.class, "uid="+this.userinfo.getUid());
				this.userinfo.setTopic_num(topicList.size());
				this.userinfo.setTopicList(topicList);
				initView();
			}else{
				loadingEmpty.setVisibility(View.VISIBLE);
				// loadUserinfo uses a blocking SyncHttpClient, so it has to run off the main
				// thread. Request type 1 makes it drive the full-screen loadingEmpty state.
				ThreadPools.getInstance().execute(new Runnable() {
					public void run() {
						loadUserinfo((userId+""), 1);
					}
				});
			}
			// The follow button is made visible here, but its click listener is attached in
			// initView, which knows whether the user is already followed.
			sendSmsButton.setOnClickListener(this);
			sendSmsButton.setVisibility(View.VISIBLE);
			followButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
			topicLayoutContainer.setVisibility(View.VISIBLE);
			titleBar.getTitle().setText("个人主页");
			titleBar.getRightButton().setVisibility(View.INVISIBLE);
			topicEmptyText.setText("TA还未发表任何帖子");
		}else{
			isSelfProfile = true;
			wallView.setOnClickListener(this);
			titleBar.getTitle().setText("主页");
			topicEmptyText.setText("你还未发表任何帖子");
			topicLayoutContainer.setVisibility(View.VISIBLE);
			sendSmsButton.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			editButton.setOnClickListener(this);
			// A reload flag on the global user forces a fresh fetch. Otherwise the global object
			// itself becomes the displayed profile, so later edits to it show up on redraw.
			if(userinfo.isReload()){
				loadingEmpty.setVisibility(View.VISIBLE);
				ThreadPools.getInstance().execute(new Runnable() {
					public void run() {
						loadUserinfo((userinfo.getUid()+""), 1);
					}
				});
			}else{
				this.userinfo = userinfo;
				initView();
			}
			// A login type of 1 prompts the user to set up another way of signing in, through the
			// dialog in toBindDialog.
			if(Global.get().getUserinfo().getLoginType()==1){
				toBindDialog();
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onRestart runs before onResume on a return from another screen, so by now userinfo
		// already holds the re-read global user.
		if(needsReload){
			initView();
			needsReload = false;
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(isSelfProfile){
			needsReload = true;
			// The true argument asks Global for a refreshed copy, which picks up edits made in
			// SettingsEdit or elsewhere.
			userinfo = Global.get().getUserinfo(true);
		}
	}
	
	/**
	 * 加载用户信息
	 * @param fuid
	 * @param requestType 1首次加载|2下拉刷新
	 */
	final void loadUserinfo(final String fuid,final int requestType){
		// When there is no network, a first load shows loadingEmpty's failed state (5). A pull
		// refresh instead toasts, marks the refresh failed (1), and closes the pull header a
		// second later (2).
		if(Tools.isNetworkAvailable(this)){
			// SyncHttpClient runs the request and its callbacks on the calling pool thread. That
			// is why every UI change in this handler goes through messageHandler or runOnUiThread.
			// onRequestFailed hands the response body back unchanged.
			SyncHttpClient client = new SyncHttpClient(){
				public String onRequestFailed(Throwable error, String content) {
					return content;
				}
			};
			RequestParams params = new RequestParams();
			params.put("fuid", fuid);
			// The stored discuz id is sent, with the shown default when the preference is absent.
			params.put("discuz_id", PrefsHelper.getInt("key_discuz_id",28)+"");
			params.put("bundleID", "jianhaoyly");
			params.put("jutt", "1");
			client.setCookieStore(Global.get().getCookie());
			client.get("http://u.game-portal.example:5172/user/profile/detail_v2",params,new InlineJsonHandler(){
				// Stays -1 unless the server answers ret 0 (sets 0) or ret 4 (sets 4); onFinish
				// treats every value except 0 as a failure.
				private int requestResult = -1;
				
				@Override
				public void onStart() {
					// Only a first load shows the loading state; a pull refresh already shows its
					// own header spinner.
					if(requestType==1){
						messageHandler.sendEmptyMessage(3);
					}
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						int ret = response.getInt("ret");
						String msg = response.getString("msg");
						// ret 0 parses and stores the profile; 4 is only recorded; 2 means the
						// session is offline; any other code shows the server's msg.
						if(ret==0){
							JSONObject result = response.getJSONObject("result");
							userinfo = userinfoHelper.parseUserInfo(result);
							userinfoHelper.saveUser(userinfo);
							// On the own profile, the face URL is evicted from both image caches
							// so a changed face is fetched again, and the global user is refreshed
							// from storage.
							if(isSelfProfile){
								MemoryCacheUtil.removeFromCache(userinfo.getFace(), ImageLoader.getInstance().getMemoryCache());
								DiscCacheUtil.removeFromCache(userinfo.getFace(), ImageLoader.getInstance().getDiscCache());
								Global.get().getUserinfo(true);
							}
							requestResult = 0;
						}else if(ret==4){
							requestResult = 4;
						}else if(ret==2){
							// This callback runs on the pool thread, so the offline view must be
							// shown on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									offlineView.show();// 用户离线
								}
							});
						}else{
							ToastUtil.showToast(MyProfile.this, msg);
						}
					} catch (JSONException e) {
						CrashHandler.printError(e);
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					CrashHandler.printError(error);
					ToastUtil.showToast(MyProfile.this, "网络不给力额..");
				}
				@Override
				public void onFinish() {
					// Examples: a first load with ret 0 sends 4 (finish and redraw), and with any
					// other result sends 5. A refresh with ret 0 sends 0 (success and redraw),
					// otherwise 1, and both then send 2 after 1000 ms to close the header.
					if(requestType==1){
						messageHandler.sendEmptyMessage(requestResult==0 ? 4 : 5);
					}else if(requestType==2){
						if(requestResult==0){
							messageHandler.sendEmptyMessage(0);
						}else{
							messageHandler.sendEmptyMessage(1);
						}
						messageHandler.sendEmptyMessageDelayed(2, 1000);
					}
				}
			});
		}else{
			if(requestType==1){
				messageHandler.sendEmptyMessage(5);
			}else{
				ToastUtil.showToast(this, "网络不给力额..");
				messageHandler.sendEmptyMessage(1);
				messageHandler.sendEmptyMessageDelayed(2, 1000);
			}
		}
	}
	
	/**
	 * 初始化 View数据
	 */
	void initView(){
		// Does nothing while no profile is loaded, for example during the first network load.
		if(userinfo != null){
			fansNumText.setText(userinfo.getFans_num()+"");
			followNumText.setText(userinfo.getFollows_num()+"");
			// The photo count shown is the size of the photo list, not the stored photo_num.
			photoNumText.setText(userinfo.getPhotos().size()+"");
			topicNumText.setText(userinfo.getTopic_num()+"");
			nicknameText.setText(userinfo.getNickname());
			if(TextUtils.isEmpty(userinfo.getSignature())){
				signText.setText("这家伙很懒，什么也没留下～");
			}else{
				signText.setText(userinfo.getSignature());
			}
			if(!TextUtils.isEmpty(userinfo.getFace())){
				ImageLoader.getInstance().displayImage(userinfo.getFace(), faceView, faceOptions);
			}
			if(!TextUtils.isEmpty(userinfo.getSkin())){
				
				// The target is square, with both sides set from the wall's current width. The
				// bitmap becomes the wall view's background, not its image content.
				ImageSize targetSize = new ImageSize(wallView.getWidth(), wallView.getWidth());
				ImageLoader.getInstance().loadImage(userinfo.getSkin(), targetSize,new SimpleImageLoadingListener(){
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						wallView.setBackgroundDrawable(new BitmapDrawable(loadedImage));
					}
				});
			}
			// The follow state is drawn only for other users. Once followed, the listener is
			// removed, so this screen offers no unfollow.
			if(userinfo.getUid()!=Global.get().getUid()){// 用户是否已关注
				if(userinfo.isIsfollow()){
					followText.setText("已关注");
					followIcon.setVisibility(View.GONE);
					followButton.setBackgroundResource(R.drawable.profile_item_button);
					followButton.setOnClickListener(null);
				}else{
					followText.setText("关注");
					followIcon.setVisibility(View.VISIBLE);
					followButton.setOnClickListener(this);
				}
			}
			// The gender label shows the age, with a male icon and background for gender 1 and the
			// female ones for every other value.
			genderText.setText(userinfo.getAge()+"");
			if(userinfo.getGender()==1){// 性别(1男)
				Drawable drawable= getResources().getDrawable(R.drawable.ic_user_male);
				//这一步必须要做，否则不会显示
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				genderText.setCompoundDrawablePadding(6);
				genderText.setCompoundDrawables(drawable, null, null, null);
				genderText.setBackgroundResource(R.drawable.bg_user_info_male);
				genderText.setPadding(10,2,10,2);
			}else{
				Drawable drawable= getResources().getDrawable(R.drawable.ic_user_famale);
				//这一步必须要做，否则不会显示
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				genderText.setCompoundDrawablePadding(6);
				genderText.setCompoundDrawables(drawable, null, null, null);
				genderText.setBackgroundResource(R.drawable.bg_user_info_famale);
				genderText.setPadding(10,2,10,2);
			}
			// The empty-topics hint sits in the header, so it shows even though the list itself
			// has no rows.
			if(userinfo.getTopicList().size()>0){
				topicEmptyLayout.setVisibility(View.GONE);
			}else{
				topicEmptyLayout.setVisibility(View.VISIBLE);
			}
			if(topicAdapter==null){
				topicAdapter = new FollowAdapter(this, userinfo.getTopicList(),false);
				topicListView.setAdapter(topicAdapter);
			}else{
				topicAdapter.setData(userinfo.getTopicList());
				topicAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there. Codes: 0 refresh
	 * success and redraw, 1 refresh failed, 2 refresh closed, 3 loading started, 4 loading done
	 * and redraw, 5 loading failed.
	 */
	final Handler messageHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				topicListView.onRefreshSuccess();
				initView();
				break;
			case 1:
				topicListView.onRefreshFail();
				break;
			case 2:
				topicListView.onRefreshComplete();
				break;
			case 3:
				loadingEmpty.onStart();
				break;
			case 4:
				loadingEmpty.onFinish();
				initView();
				break;
			case 5:
				loadingEmpty.onFailed();
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads with request type 2, so the result only touches the list header
		// and never loadingEmpty.
		ThreadPools.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				loadUserinfo((userId+""), 2);
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if(id<0) return;// the pull's header, tapped while it refreshes
		// Position would include the header rows, so the adapter's row id is used as the index
		// into the topic list.
		FollowBean bean = (FollowBean) userinfo.getTopicList().get((int)id);
		Intent intent = new Intent();
		intent.setClass(this, InvitationDetail.class);
		intent.putExtra("discuz_id", bean.getDiscuz_id());
		intent.putExtra("tie_id", bean.getTopic_id());
		startActivity(intent);
	}
	
	/**
	 * Face images get a stub while loading, disk caching and subsampled decoding. The other option
	 * set adds 5-pixel rounded corners.
	 */
	private DisplayImageOptions buildFaceOptions(){
		return new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.cacheOnDisc()
		.showStubImage(R.drawable.btn_default_face_selector)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
	}
	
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
	public void onClick(View v) {
		// Title and header buttons are matched by view id, and the header sections by object
		// reference.
		if(v.getId()==R.id.btn_send_sms){// 私信
			// Messaging and following need a logged-in user; otherwise the login screen opens
			// instead.
			if(Global.get().getUserinfo()==null){
				startActivity(new Intent(this,LoginDialog.class));
				return;
			}
			Intent intent = new Intent();
			intent.setClass(this, PrivateLetter.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("fuid", userinfo.getUid());
			intent.putExtra("nickname", userinfo.getNickname());
			intent.putExtra("gender", userinfo.getGender());
			intent.putExtra("face", userinfo.getFace());
			startActivity(intent);
		}else if(v.getId()==R.id.btn_follow){
			if(Global.get().getUserinfo()==null){
				startActivity(new Intent(this,LoginDialog.class));
				return;
			}
			followed();
		}else if(v.getId()==R.id.btn_left){
			// Result code 101 tells the calling screen that the profile was left through the title
			// bar button.
			setResult(101);
			MyProfile.this.finish();
		}else if(v==fansLayout){// 粉丝TA
			Intent intent1 = new Intent();
			intent1.setClass(MyProfile.this, FansActivity.class);
			intent1.putExtra("fuid",userId);
			startActivity(intent1);
		}else if(v==followLayout){// 关注TA
			Intent intent2 = new Intent();
			intent2.putExtra("fuid",userId);
			intent2.setClass(MyProfile.this, FollowActivity.class);
			startActivity(intent2);
		}else if(v==photoLayout){// 照片墙
			Intent intent4 = new Intent();
			intent4.setClass(MyProfile.this, PhotoWall.class);
			// The whole profile is passed on, so the photo wall receives the photo list that is
			// already loaded.
			intent4.putExtra("Userinfo", userinfo);
			startActivity(intent4);
		}else if(v==topicLayout){// 参与的话题
			Intent intent5 = new Intent();
			intent5.putExtra("fuid", userId);
			intent5.setClass(MyProfile.this, MyTopic.class);
			startActivity(intent5);
		}else if(v==editButton){// 更新个人信息
			Intent intent6 = new Intent();
			intent6.setClass(MyProfile.this, SettingsEdit.class);
			startActivity(intent6);
		}else if(faceView==v){
			// Tapping the face changes it on one's own profile; on another user's profile it opens
			// a one-image full-size preview, but only if a face URL exists.
			if(Global.get().getUid()==userinfo.getUid()){// 更新头像
				imagePicker.setTitle("头像更新");
				imagePicker.show(facePickerConfig);
			}else if(!TextUtils.isEmpty(userinfo.getFace())){// 查看图片
				String images[]=new String[1];
				images[0]=userinfo.getFace();
				Intent intent = new Intent();
				intent.setClass(MyProfile.this, HDImagePreview.class);
				intent.putExtra("images",images);
				intent.putExtra("position",0);
				startActivity(intent);
			}
		}else if(v==loadingEmpty){// 点击重新加载
			// Tapping the loadingEmpty view retries the first load with request type 1.
			ThreadPools.getInstance().execute(new Runnable() {
				public void run() {
					loadUserinfo((userId+""), 1);
				}
			});
		}else if(wallView==v){// 个人墙
			// Only the own profile registers the wall listener, so only that profile can reach
			// this branch.
			imagePicker.setTitle("背景墙更新");
			imagePicker.show(wallPickerConfig);
		}
	}


	

	/**
	 * 关注或取消关注
	 */
	private void followed() {
		if(Tools.isNetworkAvailable(this)){
			AsyncHttpClient client = new AsyncHttpClient();
			client.setCookieStore(Global.get().getCookie());
			RequestParams params = new RequestParams();
			params.put("fuid", userId+"");
			String url = null;
			// The endpoint is chosen from the current follow state: cancel when already following,
			// add otherwise.
			if(userinfo.isIsfollow()){
				url = "http://u.game-portal.example:5172/user/friend/cancelfollow";// 取消关注
			}else{
				url = "http://u.game-portal.example:5172/user/friend/addfollow";// 关注
			}
			client.setCookieStore(Global.get().getCookie());
			// Stored in pending as well as passed in, which keeps the handler strongly referenced
			// until its answer is delivered.
			client.get(url,params, pending = new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					progressLayout.setVisibility(View.VISIBLE);
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						int ret = response.getInt("ret");
						if(ret==0){
							UserDao userinfoHelper = new UserDao(MyProfile.this);
							//关注成功
							if(!userinfo.isIsfollow()){
								userinfo.setFans_num(userinfo.getFans_num()+1);
								fansNumText.setText(userinfo.getFans_num()+"");
								
								Userinfo currentUser = Global.get().getUserinfo();
								currentUser.setFollows_num(currentUser.getFollows_num()+1);
								userinfoHelper.updateUserColumn(currentUser.getId(), "follows_num", currentUser.getFollows_num());
								
								userinfo.setIsfollow(!userinfo.isIsfollow());
								userinfoHelper.updateUserColumn(userinfo.getId(), "isfollow", userinfo.isIsfollow());
								userinfoHelper.updateUserColumn(userinfo.getId(), "fans_num", userinfo.getFans_num());
								
								
								followText.setText("已关注");
								followIcon.setVisibility(View.GONE);
								followButton.setBackgroundResource(R.drawable.profile_item_button);
								followButton.setOnClickListener(null);
							}
						}else if(ret==2){
							offlineView.show();
						}
					} catch (JSONException e) {
					}catch(Exception e){}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					Toast.makeText(MyProfile.this, "无法连接到网络，请检查网络配置", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onFinish() {
					// Runs after success or failure alike, so the overlay shown in onStart is
					// always hidden.
					progressLayout.setVisibility(View.GONE);
				}
			});
		}else{
			ToastUtil.showToast(this, "网络不给力额..");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 100 with RESULT_OK re-reads the global user and redraws.
		case 100:
			if(resultCode==RESULT_OK){
				userinfo = Global.get().getUserinfo(true);
				initView();
			}
			break;
		default:
			break;
		}
		// Every result is then forwarded, so the results of requests the picker started reach it.
		if(imagePicker!=null){
			imagePicker.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is offered first to a visible offline view, then to the picker; only if neither
		// consumes it does the default handling run.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(offlineView.getVisibility() == View.VISIBLE){
				return offlineView.onKeyDown(keyCode, event);
			}else if(imagePicker.onKeyDown(keyCode, event)){
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	PickCallback wallCallback = new PickCallback(){

		@Override
		public void onBack(Bitmap map, String filePath) {
			// The picker returns the path of the cropped file, and the upload reads from that
			// file, not from the bitmap.
			uploadPoster(new File(filePath));
		}
		
	};
	
	PickCallback faceCallback = new PickCallback(){
		@Override
		public void onBack(Bitmap map, String filePath) {
			uploadFace(new File(filePath));
		}
	};
	
	/**
	 * 上传用户头像
	 * @param file
	 */
	public void uploadFace(File file){
		if(Tools.isNetworkAvailable(this)){
			AsyncHttpClient client = new AsyncHttpClient();
			client.setCookieStore(Global.get().getCookie());
			RequestParams params = new RequestParams();
			try {
				// Sent as a multipart upload of the file plus a face flag of "1". A missing file
				// toasts and sends nothing.
				params.put("image", file);
				params.put("face", "1");
			} catch (FileNotFoundException e) {
				ToastUtil.showToast(this, "文件不存在");
				return;
			}
			client.post("http://p.game-portal.example:5172/uploads/face", params, pending = new InlineJsonHandler(){
				@Override
				public void onStart() {
					progressLayout.setVisibility(View.VISIBLE);
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						int ret = response.getInt("ret");
						String msg = response.getString("msg");
						if(ret==0){
							JSONObject result = response.getJSONObject("result");
							String face = result.getString("face");
							// Both the returned face URL and its rewritten form are evicted from
							// memory and disk caches, so a new image behind an unchanged URL is
							// not served stale.
							MemoryCacheUtil.removeFromCache(face, ImageLoader.getInstance().getMemoryCache());
							DiscCacheUtil.removeFromCache(face, ImageLoader.getInstance().getDiscCache());
							String rewritedUrl = UrlRewriter.rewriteUrl(face);
							MemoryCacheUtil.removeFromCache(rewritedUrl, ImageLoader.getInstance().getMemoryCache());
							DiscCacheUtil.removeFromCache(rewritedUrl, ImageLoader.getInstance().getDiscCache());
							
							// The global user gets the new face and becomes the displayed profile;
							// only the face column is written to the database.
							Userinfo currentUserinfo = Global.get().getUserinfo();
							currentUserinfo.setFace(face);
							userinfo = currentUserinfo;
							UserDao userinfoHelper = new UserDao(getApplicationContext());
							userinfoHelper.updateUserColumn(currentUserinfo.getId(), "face", face);
							
							ImageLoader.getInstance().displayImage(face, faceView, faceOptions);
						}else if(ret==2){
							offlineView.show();
						}else{
							ToastUtil.showToast(MyProfile.this, msg);
						}
					} catch (JSONException e) {
					}
				}
				@Override
				public void onFinish() {
					progressLayout.setVisibility(View.GONE);
				}
				@Override
				public void onFailure(Throwable error, String content) {
					ToastUtil.showToast(MyProfile.this, "网络不给力额..");
				}
			});
		}else{
			ToastUtil.showToast(this, "网络不给力额..");
		}
	}
	
	

	/**
	 * 上传用户背景墙
	 * @param file
	 */
	public void uploadPoster(final File file){
		// Setting a wall takes two requests: this one uploads the file, and getPosterId registers
		// the returned image with its size.
		if(Tools.isNetworkAvailable(this)){
			AsyncHttpClient client = new AsyncHttpClient();
			client.setCookieStore(Global.get().getCookie());
			RequestParams params = new RequestParams();
			try {
				params.put("image", file);
			} catch (FileNotFoundException e) {
				ToastUtil.showToast(this, "文件不存在");
				return;
			}
			client.post("http://p.game-portal.example:5172/uploads/walls", params, pending = new InlineJsonHandler(){
				
				// Set to 0 only on ret 0. onFinish then leaves the overlay up for the chained
				// getPosterId request to close.
				private int uploadStatus = -1;
				
				@Override
				public void onStart() {
					progressLayout.setVisibility(View.VISIBLE);
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						int ret = response.getInt("ret");
						String msg = response.getString("msg");
						if(ret==0){
							JSONObject result = response.getJSONObject("result");
							String image = result.getString("image");
							int width = result.getInt("width");
							int height = result.getInt("height");
							uploadStatus=0;
							getPosterId(image,width+"",height+"");
						}else if(ret==2){
							offlineView.show();
						}else{
							ToastUtil.showToast(MyProfile.this, msg);
						}
					} catch (JSONException e) {
					}
				}
				@Override
				public void onFinish() {
					// 成功时进度框由getPosterId的请求关闭
					if(uploadStatus!=0){
						progressLayout.setVisibility(View.GONE);
					}
					// The cropped file is deleted after the upload ends, whether it succeeded or
					// failed.
					if(file!=null&&file.exists()){
						file.delete();
					}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					ToastUtil.showToast(MyProfile.this, "网络不给力额..");
				}
			});
		}else{
			ToastUtil.showToast(this, "网络不给力额..");
		}
	}
	
	/**
	 * 上传文件成功后设置背景墙
	 * @param image
	 * @param width
	 * @param height
	 */
	public void getPosterId(String image,String width,String height){
		if(Tools.isNetworkAvailable(this)){
			AsyncHttpClient client = new AsyncHttpClient();
			client.setCookieStore(Global.get().getCookie());
			RequestParams params = new RequestParams();
			params.put("image", image);
			params.put("width", width);
			params.put("height", height);
			client.post("http://u.game-portal.example:5172/user/photo/walls", params, pending = new InlineJsonHandler(){
				@Override
				public void onStart() {
					// Shows the overlay only if it is hidden, since uploadPoster normally leaves
					// it visible for this request.
					if(progressLayout.getVisibility()==View.GONE){
						progressLayout.setVisibility(View.VISIBLE);
					}
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						int ret = response.getInt("ret");
						String msg = response.getString("msg");
						if(ret==0){
							JSONObject result = response.getJSONObject("result");
							String skin = result.getString("skin");
							int width = result.getInt("skin_width");
							int height = result.getInt("skin_height");
							// The skin URL and size are set on the global user, which becomes the
							// displayed profile; the database update writes the skin column only.
							Userinfo currentUser = Global.get().getUserinfo();
							currentUser.setSkin(skin);
							currentUser.setSkinWidth(width);
							currentUser.setSkinHeight(height);
							userinfo = currentUser;
							UserDao userinfoHelper = new UserDao(getApplicationContext());
							userinfoHelper.updateUserColumn(currentUser.getId(), "skin", skin);
							
							// Same square target and background drawing as in initView.
							ImageSize targetSize = new ImageSize(wallView.getWidth(), wallView.getWidth());
							ImageLoader.getInstance().loadImage(skin, targetSize,new SimpleImageLoadingListener(){
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									wallView.setBackgroundDrawable(new BitmapDrawable(loadedImage));
								}
							});
						}else if(ret==2){
							offlineView.show();
						}else{
							ToastUtil.showToast(MyProfile.this, msg);
						}
					} catch (JSONException e) {
					}
				}
				@Override
				public void onFinish() {
					progressLayout.setVisibility(View.GONE);
				}
				@Override
				public void onFailure(Throwable error, String content) {
					ToastUtil.showToast(MyProfile.this, "网络不给力额..");
				}
			});
		}else{
			ToastUtil.showToast(this, "网络不给力额..");
			// Also hides the overlay that uploadPoster left visible for this chained request.
			progressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks whether to open account settings: confirm dismisses the dialog and starts Settings, and
	 * the negative button only dismisses it.
	 */
	protected void toBindDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("设置登录密码或使用QQ，换手机也可登录,是否前往帐号管理设置？");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(MyProfile.this, Settings.class);
				MyProfile.this.startActivity(intent);
			}
		});
		builder.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
