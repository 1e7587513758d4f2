/*
 * Shows the game community screen: a list of forums under a header that holds a paged row of
 * adverts and a row of category labels, all filled from one JSON answer of the server. onCreate
 * builds the views and starts the first load. A pull on the list loads again, and a result from
 * DiscuzSubscribe loads from a second address with the chosen forum ids. loadState records which
 * of these loads is running. HttpHandler parses the answer into communityHead and the forum lists,
 * then in onFinish hands the outcome to firstGet and pullToRefresh, which redraw the header and
 * list and cache the forums. Advert pages are fragments that borrow image views owned by the
 * activity, and both handlers hold the activity only until onDestroy releases them.
 */
package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.data.DiscuzModelDao;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.CommunityHead;
import com.zl.bulogame.po.DiscuzModel;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.widget.PullListViewSuit4ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏社区
 *
 */
public class Community extends FragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullListViewSuit4ViewPager.OnRefreshListener {

	private static final String TAG = "Community";
	/**
	 * REFRESH_ALL_DATA, REFRESH_COMPLETE and LOAD_SERVER_DATA are message codes for MyHandler,
	 * while LOAD_SERVER_DATA and LOAD_SUBSCRIBE_DATA are values of loadState, so LOAD_SERVER_DATA
	 * serves in both roles.
	 */
	private static final int REFRESH_ALL_DATA = 200;
	private static final int REFRESH_COMPLETE = 0;
	private static final int LOAD_SERVER_DATA = 1;
	private static final int LOAD_SUBSCRIBE_DATA = 2;
	private TitleBar titleBar;
	private View headView;
	private HorizontalScrollView labelScroll;
	private LinearLayout labelContainer;

	private ViewPager advertPager;
	
	private LoadingEmpty loadingView;
	/**
	 * 0 is the first load from onCreate, 1 a pull refresh and 2 a load of subscribed forums.
	 * HttpHandler.onFinish sets it back to -1 after every answer, so -1 also means idle after a
	 * good load.
	 */
	private int loadState = 0;//-1 failed 
	private PullListViewSuit4ViewPager discuzListView;

	private LayoutInflater inflater;
	/**
	 * PullAdapter reads its rows from this list and onItemClick indexes it by row id; after each
	 * good answer parseServerResponse replaces its whole content with allDiscuzList.
	 */
	List discuzList;//game area model class
	private List labelViews;//text views of the category labels
	private List advertSlots;
	/**
	 * Holds one image view per advert page index. The views are owned here rather than by the page
	 * fragments, and this list only grows (see refreshAdvert).
	 */
	private List advertImageViews;
	private DisplayImageOptions pictureOptions;
	private DisplayImageOptions portraitOptions;
	private TextView selectedLabel;
	DiscuzModelDao cacheHelper;
	private AsyncHttpClient httpClient;
	private HttpHandler httpHandler;
	/**
	 * Otherwise it holds the server's ret value: firstGet leaves the page as it is for 2 and 4,
	 * and pullToRefresh reports 4 as already latest.
	 */
	private int responseCode = -1;//-1 none 0 success 1 request failed
	private CommunityHead communityHead;
	private PullAdapter listAdapter;
	private AdvertFragmentAdapter advertAdapter;
	/**
	 * The pages AdvertFragmentAdapter hands out; the page at index i is always built with position
	 * i.
	 */
	private List advertFragments;
	private int discuzId;
	/**
	 * The ids string returned by DiscuzSubscribe, appended unchanged to the subscribe address.
	 */
	private String selectedDiscuzIds;
	private int selectedLabelIndex;
	private long lastBackPressTime;
	private List allDiscuzList;//all community from server

	private MyHandler messageHandler;
	private SmsNotificationReceiver smsReceiver;
	private View smsNotifyIcon;
	private View smsButton;
	private View subscribeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community);
		discuzId = PrefsHelper.getInt("key_discuz_id", 28);
		advertFragments = new ArrayList();
		advertAdapter = new AdvertFragmentAdapter(getSupportFragmentManager());
		advertSlots = new ArrayList();
		advertImageViews = new ArrayList();
		pictureOptions = buildPictureOptions();
		communityHead = new CommunityHead();
		cacheHelper = new DiscuzModelDao(getApplicationContext());
		discuzList = new ArrayList();
		allDiscuzList = new ArrayList();
		inflater = getLayoutInflater();
		messageHandler = new MyHandler(this);
		httpHandler = new HttpHandler(this);
		httpClient = new AsyncHttpClient();
		labelViews = new ArrayList();
		portraitOptions = buildPortraitOptions();
		listAdapter = new PullAdapter();

		// The receiver is registered here and unregistered in onDestroy; each broadcast shows or
		// hides the unread icon.
		IntentFilter filter = new IntentFilter(
				"refresh_dyncmic_unread_action");
		smsReceiver = new SmsNotificationReceiver();
		registerReceiver(smsReceiver, filter);

		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getLeftButton().setText("订阅");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getLeftButton().setVisibility(View.INVISIBLE);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		titleBar.getTitle().setText("游戏社区");

		// Inflated with no parent because it becomes the list header; it carries both the label
		// row and the advert pager.
		headView = inflater.inflate(R.layout.community_head, null);
		labelScroll = (HorizontalScrollView) headView
				.findViewById(R.id.hs_label);
		labelContainer = (LinearLayout) headView
				.findViewById(R.id.layout_label);

		loadingView = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
		loadingView.setOnClickListener(this);

		// The loading view shows progress until firstGet calls onFinish or onFailed on it.
		loadingView.onStart();
		smsButton = findViewById(R.id.btn_sms);
		smsButton.setOnClickListener(this);
		smsNotifyIcon = findViewById(R.id.ic_sms_notification);
		subscribeButton = findViewById(R.id.btn_subscribe);
		subscribeButton.setOnClickListener(this);

		advertPager = (ViewPager) headView.findViewById(R.id.pager);
		advertPager.setAdapter(advertAdapter);
		discuzListView = (PullListViewSuit4ViewPager) findViewById(R.id.list);
		// The header is added before setAdapter, since older Android releases refuse header views
		// once a ListView has an adapter.
		discuzListView.addHeaderView(headView);
		discuzListView.setAdapter(listAdapter);
		discuzListView.setOnItemClickListener(this);
		discuzListView.setOnRefreshListener(this);

		// loadState is still 0 here, so the answer is handled as the first load.
		loadDataFromServer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CrashHandler.logDebug(TAG, "onResume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing both handlers drops their reference to this activity, so an HTTP answer or a
		// delayed message arriving later is ignored instead of touching destroyed views.
		unregisterReceiver(smsReceiver);
		httpHandler.release();
		messageHandler.release();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_subscribe:// 订阅
			Intent intent = new Intent(Community.this,DiscuzSubscribe.class);
			startActivityForResult(intent, 100);
			break;
		case R.id.btn_sms:
			// A user type of 1, which is also the default when none is stored, goes to the login
			// dialog; any other type opens notifications, but only once user info exists.
			int usrTp = PrefsHelper.getInt("user.type", 1);
			if(usrTp == 1){
				intent = new Intent();      
				intent.setClass(Community.this, LoginDialog.class);      
				startActivity(intent);  
			}else{
				if (Global.get().getUserinfo() != null) {
					smsNotifyIcon.setVisibility(View.GONE);
					PrefsHelper.putInt("unread_count_notify", 0);
					startActivity(new Intent(this, NotifyActivity.class));
				}
			}
			
			break;
		case R.id.layout_loading_empty:
			// Retrying is only possible after a failed or finished load, when loadState is -1; a
			// click while a load is running does nothing.
			if (loadState == -1) {
				loadState = 0;
				loadingView.onStart();
				loadDataFromServer();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (id < 0) return;// a header: the pull's, or the adverts' when it has none to show
		Intent intent = new Intent(Community.this, GameDiscuz.class);
		// The row id, not position, indexes discuzList: position also counts the header views
		// ahead of the rows, while getItemId returns the adapter's own position, so the first
		// forum row has id 0.
		intent.putExtra("discuzId", ((DiscuzModel) discuzList
				.get((int) id)).getDiscuzId());
		intent.putExtra("name", ((DiscuzModel) discuzList
				.get((int) id)).getDiscuzName());
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// lastBackPressTime starts at 0, so the first press always shows the toast. A second
			// press 600 ms later finishes; one 1500 ms later shows the toast again and restarts
			// the window.
			if (System.currentTimeMillis() - lastBackPressTime > 1000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				finish();
			}
			isHandled = true;
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}

	@Override
	public void onRefresh() {
		// Marks the load as a refresh, so onFinish reports the result to the pull header through
		// pullToRefresh.
		loadState = LOAD_SERVER_DATA;
		loadDataFromServer();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CrashHandler.logDebug(TAG, "activityResult");
		// The switch tests resultCode, not requestCode, so only a result of 100 from the started
		// activity reloads.
		switch (resultCode) {
		case 100:
			selectedDiscuzIds = data.getStringExtra("discuzIds");
			// loadState is set before loading so that loadDataFromServer picks the subscribe
			// address and onFinish treats the answer as a refresh; autoRefresh shows the pull
			// header while it runs.
			loadState = LOAD_SUBSCRIBE_DATA;
			discuzListView.autoRefresh();
			loadDataFromServer();
			CrashHandler.logDebug(TAG, "保留论坛id" + selectedDiscuzIds);
			break;
		default:
			break;
		}
	}

	private DisplayImageOptions buildPictureOptions() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory().cacheOnDisc()
				.showStubImage(R.drawable.transparent_background).build();
		return options;
	}

	/**
	 * Same as the picture options, plus corners rounded with a 3 dp radius; used for forum icons
	 * and user faces.
	 */
	private DisplayImageOptions buildPortraitOptions() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.transparent_background)
				.displayer(
						new RoundedBitmapDisplayer(Tools.dpToPx(
								getApplicationContext(), 3.0F))).build();
		return options;
	}

	private void loadDataFromServer() {
		// Without a network no request is sent; the failure goes to the loading view on a first
		// load, or to the pull header on a refresh, which is closed a second later by
		// REFRESH_COMPLETE.
		if (!Tools.isNetworkAvailable(this)) {
			switch (loadState) {
			case 0:// first get
				loadingView.onFailed();
				break;
			case LOAD_SERVER_DATA:
			case LOAD_SUBSCRIBE_DATA:// refresh list
				discuzListView.onRefreshFail();
				messageHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 1000);
				break;
			}

			// -1 lets a click on the loading view start a retry.
			loadState = -1;
			return;
		}
		String requestUrl;

		// Only a subscribe load sends the chosen forum ids; first loads and pull refreshes use the
		// square address.
		if (loadState == LOAD_SUBSCRIBE_DATA) {
			requestUrl = "http://api.example:5172/index.php/invitaion/mutiljoin?discuzids="
					+ selectedDiscuzIds;
		} else {
			requestUrl = "http://api.example:5172/index.php/invitaion/get_square";
		}

		// The cookie store is set on every request, so each one carries the current session.
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.get(requestUrl, httpHandler);
		CrashHandler.logDebug(TAG, "url=" + requestUrl);
	}

	private void refreshAdvert() {
		// The pages follow the count of each answer. The image views stay, since a page that is
		// taken away reads its view when it is destroyed.
		while (advertFragments.size() > communityHead.getAdverts().size()) {
			advertFragments.remove(advertFragments.size() - 1);
		}
		// Example: with 3 pages and 3 views, an answer with 1 advert trims the pages to 1 and
		// keeps all 3 views. A later answer with 2 adds page 1, and because 1 is not equal to the
		// 3 views held, it reuses view 1 instead of making a new one.
		for (int i = advertFragments.size(); i < communityHead.getAdverts().size(); i++) {
			advertFragments.add(AdvertFragment.newInstance(i));
			if (i == advertImageViews.size()) {
				ImageView view = new ImageView(getApplicationContext());
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				advertImageViews.add(view);
			}
		}
		advertAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the label row from scratch: a fixed "订阅" label first, which is not kept in
	 * labelViews, then one label per category, so labelViews index i matches category i and
	 * container child i + 1.
	 */
	private void refreshHeadView() {
		labelViews.clear();
		labelContainer.removeAllViews();
		TextView textView = (TextView) inflater.inflate(
				R.layout.game_discuz_label, null);
		textView.setText("订阅");
		// The label is added before its layout params are read, since a view inflated with no
		// parent has none until addView gives it the container's default
		// LinearLayout.LayoutParams.
		labelContainer.addView(textView);
		textView.setTag(0);
		LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) textView
				.getLayoutParams();
		layoutParams.width = (int) getResources().getDimension(
				R.dimen.discuz_label_width);
		layoutParams.height = (int) getResources().getDimension(
				R.dimen.discuz_label_height);
		layoutParams.setMargins(Tools.dpToPx(getApplicationContext(), 7.0F), 0, 0,
				0);
		textView.setOnClickListener(this);
		textView.setBackgroundResource(R.drawable.transparent_background);

		for (int i = 0; i < communityHead.getLabels().size(); i++) {
			textView = (TextView) inflater.inflate(R.layout.game_discuz_label,
					null);
			labelContainer.addView(textView);
			layoutParams = (android.widget.LinearLayout.LayoutParams) textView
					.getLayoutParams();
			layoutParams.width = (int) getResources().getDimension(
					R.dimen.discuz_label_width);
			layoutParams.height = (int) getResources().getDimension(
					R.dimen.discuz_label_height);
			layoutParams.setMargins(Tools.dpToPx(getApplicationContext(), 12.0F),
					0, 0, 0);
			textView.setOnClickListener(this);
			textView.setBackgroundResource(R.drawable.transparent_background);
			labelViews.add(textView);
		}

		// Texts are set in a second pass, after all labels exist, from each category map's
		// "category_name".
		for (int i = 0; i < communityHead.getLabels().size(); i++) {
			((TextView) labelViews.get(i)).setText((String) ((Map) communityHead
					.getLabels().get(i)).get("category_name"));
		}

		// With selectedLabelIndex at 0, the first child, the "订阅" label, is drawn pressed with
		// black 14 sp text and becomes selectedLabel. Otherwise the label in labelViews that is
		// the same view as selectedLabel is drawn pressed.
		if (selectedLabelIndex == 0) {
			labelContainer.getChildAt(0).setBackgroundResource(
					R.drawable.ic_discuz_label_press);
			((TextView) labelContainer.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
			((TextView) labelContainer.getChildAt(0)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 14);
			selectedLabel = (TextView) labelContainer.getChildAt(0);
		} else {
			for (Iterator iterator = labelViews.iterator(); iterator.hasNext();) {
				View view = (View) iterator.next();
				if (selectedLabel == view) {
					view.setBackgroundResource(R.drawable.ic_discuz_label_press);
					((TextView) view).setTextColor(getResources().getColor(R.color.black));
				}
			}

		}
		labelScroll.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs off the main thread. All rows are deleted before saving, so the cache holds only the
	 * latest list rather than a merge with older rows.
	 */
	private void saveCache2DB() {
		ThreadPools.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					CrashHandler.logDebug(TAG, "缓存社区数据库");
					cacheHelper.deleteAll();
					cacheHelper.saveAll(discuzList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fills communityHead and the forum lists only when ret is 0. Any missing key throws
	 * JSONException, which onSuccess turns into a failed request. Parts parsed before the error,
	 * such as labels or adverts, stay set, but discuzList is only replaced at the end.
	 */
	private void parseServerResponse(JSONObject response) throws JSONException {
		String msg = response.getString("msg");
		// Stored for onFinish, which reads it after parsing to choose between success and failure
		// handling.
		responseCode = response.getInt("ret");
		CrashHandler.logDebug(TAG, "社区服务器reqStatus = " + responseCode);
		CrashHandler.logDebug(TAG, "社区服务器msg = " + msg);
		if (responseCode == 0) {
			JSONObject result = response.getJSONObject("result");
			List list = new ArrayList();
			JSONArray categories = result.getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				JSONObject categoryJSON = categories.getJSONObject(i);
				Map map = new HashMap();
				map.put("category_id", categoryJSON.getInt("category_id"));
				map.put("category_name",
						categoryJSON.getString("category_name"));
				list.add(map);
			}
			communityHead.setLabels(list);

			list = new ArrayList();
			JSONArray discuz_ad = result.getJSONArray("discuz_ad");
			for (int i = 0; i < discuz_ad.length(); i++) {
				JSONObject advertJSON = discuz_ad.getJSONObject(i);
				Map map = new HashMap();
				map.put("ad_content", advertJSON.getString("ad_content"));
				map.put("ad_id", advertJSON.getInt("ad_id"));
				map.put("ad_name", advertJSON.getString("ad_name"));
				map.put("ad_pic", advertJSON.getString("ad_pic"));
				map.put("ad_pic_height", advertJSON.getInt("ad_pic_height"));
				map.put("ad_pic_width", advertJSON.getInt("ad_pic_width"));
				list.add(map);
			}
			communityHead.setAdverts(list);
			// allDiscuzList is emptied just before refilling, so a failure during the loop can
			// leave it partly filled while discuzList still holds the previous list.
			allDiscuzList.clear();
			JSONArray array = result.getJSONArray("discuz_lists");
			for (int i = 0; i < array.length(); i++) {
				JSONObject discuzJSON = array.getJSONObject(i);
				DiscuzModel model = new DiscuzModel();
				model.setDiscuzIcon(discuzJSON.getString("discuz_icon"));
				model.setDiscuzId(discuzJSON.getInt("discuz_id"));
				model.setDiscuzName(discuzJSON.getString("discuz_name"));
				model.setInvitationCount(discuzJSON.getInt("tie_counts"));
				model.setLatestInvitation(discuzJSON
						.getString("last_topic_content"));

				JSONArray usersJSON = discuzJSON.getJSONArray("face_lists");
				List userList = new ArrayList();
				for (int j = 0; j < usersJSON.length(); j++) {
					JSONObject userJSON = usersJSON.getJSONObject(j);
					Map map = new HashMap();
					map.put("user_id", userJSON.getInt("user_id"));
					map.put("face", userJSON.getString("face"));
					userList.add(map);
				}

				model.setUsers(userList);
				allDiscuzList.add(model);
			}

			// The list is replaced for each of the three load states, so the list shows every
			// forum from the latest answer.
			if (loadState == 0 || loadState == LOAD_SERVER_DATA
					|| loadState == LOAD_SUBSCRIBE_DATA) {
				discuzList.clear();
				discuzList.addAll(allDiscuzList);
			}
		}
	}

	/**
	 * On ret 0 the header, list and cache are updated in that order and the loading view is
	 * closed. ret 2 and 4 change nothing, and any other code, including 1 for a failed request or
	 * -1 for no answer, shows the failed state.
	 */
	private void firstGet() {
		switch (responseCode) {
		case 0:
			refreshAdvert();
			refreshHeadView();
			listAdapter.notifyDataSetChanged();
			loadingView.onFinish();
			saveCache2DB();
			break;
		case 2:
		case 4:
			break;
		default:
			loadingView.onFailed();
			break;
		}
	}

	/**
	 * Each outcome schedules REFRESH_COMPLETE one second later, so the pull header shows success,
	 * latest or failure before MyHandler closes it.
	 */
	private void pullToRefresh() {
		if (responseCode == 0) {
			discuzListView.onRefreshSuccess();
			messageHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 1000);
		} else if (responseCode == 4) {
			discuzListView.onRefreshLatest();
			messageHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 1000);
		} else {
			discuzListView.onRefreshFail();
			messageHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 1000);
		}
	}

	/**
	 * A page of the advert pager that displays nothing of its own: it loads an advert's picture
	 * into the activity's image view at its position and returns that view.
	 */
	public static class AdvertFragment extends Fragment {

		private int position;

		static AdvertFragment newInstance(int position) {
			AdvertFragment advertFragment = new AdvertFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			advertFragment.setArguments(bundle);
			return advertFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The position comes from the arguments bundle set in newInstance, so it survives the
			// fragment being recreated by the system.
			this.position = getArguments().getInt("position");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Reads adverts through the hosting activity. The picture is loaded only when "ad_pic"
			// is not empty, and the same view is returned either way.
			final List adverts = ((Community) getActivity())
					.communityHead.getAdverts();
			if (adverts != null) {
				if (ToastUtil.isNotEmpty((String) ((Map) adverts.get(position))
						.get("ad_pic"))) {
					ImageLoader.getInstance().displayImage(
							(String) ((Map) adverts.get(position))
									.get("ad_pic"),
							(ImageView) ((Community) getActivity())
									.advertImageViews.get(position),
							((Community) getActivity()).pictureOptions);
				}
			}
			return (View) ((Community) getActivity()).advertImageViews
					.get(position);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			CrashHandler.logDebug(TAG, "Fragment's onDestroyView");
			if (((Community) getActivity()).advertImageViews.get(position) != null) {
				if (((ImageView) ((Community) getActivity()).advertImageViews
						.get(position)).getParent() != null) {
					((ViewGroup) ((ImageView) ((Community) getActivity()).advertImageViews
							.get(position)).getParent())
							.removeView((View) ((Community) getActivity()).advertImageViews
									.get(position));
				}
			}
		}
	}

	/**
	 * Hands out the fragments prepared by refreshAdvert instead of creating them, so the page
	 * count always equals the size of advertFragments.
	 */
	private class AdvertFragmentAdapter extends FragmentStatePagerAdapter {

		public AdvertFragmentAdapter(FragmentManager supportFragmentManager) {
			super(supportFragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			return (Fragment) advertFragments.get(position);
		}

		@Override
		public int getCount() {
			return advertFragments.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);
			CrashHandler.logDebug(TAG, "FragmentAdapter's instantiateItem");
			return object;
		}
	}

	/**
	 * Kept static with a reference that release clears, so an answer arriving after onDestroy does
	 * nothing.
	 */
	private static class HttpHandler extends InlineJsonHandler {

		private Community community;

		public HttpHandler(Community community) {
			this.community = community;
		}

		public void release() {
			community = null;
		}

		@Override
		public void onStart() {

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			// The response is parsed only while one of the three load states is set.
			if (community != null) {
				try {
					switch (community.loadState) {
					case 0:
					case LOAD_SERVER_DATA:
					case LOAD_SUBSCRIBE_DATA:
						community.parseServerResponse(response);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					CrashHandler.printError(e);
					// A parse error is handled as a failed request: responseCode becomes 1, and
					// onFinish reports failure.
					onFailure(e, "");
				}
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			CrashHandler.printError(error);
			if (community != null) {
				community.responseCode = 1;
			}
		}

		@Override
		public void onFinish() {
			if (community != null) {
				switch (community.loadState) {
				case LOAD_SERVER_DATA:
				case LOAD_SUBSCRIBE_DATA:
					community.pullToRefresh();
				case 0:
					community.firstGet();
					break;
				default:
					break;
				}
				// Both values are reset after each answer, so the next load starts with no stale
				// result and a retry click is accepted.
				community.loadState = -1;
				community.responseCode = -1;
			}
		}

	}

	/**
	 * Static with a releasable reference, like HttpHandler, so delayed messages such as
	 * REFRESH_COMPLETE are dropped after onDestroy.
	 */
	private static class MyHandler extends Handler {

		private Community community;

		public MyHandler(Community community) {
			this.community = community;

		}

		@Override
		public void handleMessage(Message msg) {
			if (community != null) {
				switch (msg.what) {
				case LOAD_SERVER_DATA:
					community.loadDataFromServer();
					break;
				case REFRESH_COMPLETE:
					community.discuzListView.onRefreshComplete();
					break;
				case REFRESH_ALL_DATA:
					community.listAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		}

		public void release() {
			community = null;
		}

	}

	private class PullAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return discuzList.size();
		}

		/**
		 * Returns the position itself rather than a model; callers read models from discuzList.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ViewHolder viewHolder = null;
			// A new row caches its views in a ViewHolder stored as the tag; a recycled row reuses
			// them.
			if (view == null) {
				view = inflater.inflate(R.layout.community_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.latestView = (TextView) view
						.findViewById(R.id.tv_latest_invitation);
				viewHolder.iconView = (ImageView) view
						.findViewById(R.id.iv_discuz_icon);
				viewHolder.nameView = (TextView) view.findViewById(R.id.tv_name);
				viewHolder.portraitViews = new ImageView[5];
				viewHolder.portraitViews[0] = (ImageView) view
						.findViewById(R.id.portrait_1);
				viewHolder.portraitViews[1] = (ImageView) view
						.findViewById(R.id.portrait_2);
				viewHolder.portraitViews[2] = (ImageView) view
						.findViewById(R.id.portrait_3);
				viewHolder.portraitViews[3] = (ImageView) view
						.findViewById(R.id.portrait_4);
				viewHolder.portraitViews[4] = (ImageView) view
						.findViewById(R.id.portrait_5);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			DiscuzModel model = (DiscuzModel) discuzList.get(position);
			viewHolder.latestView.setText(model.getLatestInvitation());
			viewHolder.nameView.setText(model.getDiscuzName());

			// An empty icon URL clears the view, so a recycled row does not show the previous
			// forum's icon.
			if (ToastUtil.isNotEmpty(model.getDiscuzIcon())) {
				ImageLoader.getInstance().displayImage(model.getDiscuzIcon(),
						viewHolder.iconView, portraitOptions);
			} else {
				clearImage(viewHolder.iconView);
			}

			// a recycled row keeps no faces of the forum it showed before
			for (ImageView portrait : viewHolder.portraitViews) {
				clearImage(portrait);
			}
			// Only the first five users are shown: with 3 users, slots 0 to 2 load faces and slots
			// 3 and 4 stay blank; with 8 users, users 5 to 7 are not shown.
			for (int i = 0; i < viewHolder.portraitViews.length && i < model.getUsers().size(); i++) {
				Map user = (Map) model.getUsers().get(i);
				if (ToastUtil.isNotEmpty((String) user.get("face"))) {
					ImageLoader.getInstance().displayImage(
							(String) user.get("face"),
							viewHolder.portraitViews[i], portraitOptions);
				}
			}

			return view;
		}

	}

	/**
	 * The pending load is cancelled first, so a picture still loading for the view's previous URL
	 * cannot appear after it has been cleared.
	 */
	private static void clearImage(ImageView view) {
		ImageLoader.getInstance().cancelDisplayTask(view);
		view.setImageDrawable(null);
	}

	/**
	 * Caches the row's views, including the five face slots filled in getView.
	 */
	static class ViewHolder {
		ImageView[] portraitViews;
		TextView nameView;
		ImageView iconView;
		TextView latestView;
	}

	/**
	 * Each broadcast reads Global.areNewMessage to decide whether the unread icon is shown.
	 */
	public class SmsNotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Global.areNewMessage()) {
				smsNotifyIcon.setVisibility(View.VISIBLE);
			} else {
				smsNotifyIcon.setVisibility(View.GONE);
			}
		}
	}
}
