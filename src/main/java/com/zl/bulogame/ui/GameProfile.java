/*
 * Lists game-info articles grouped into categories for one forum id, read from preferences with a
 * default of 28. loadDataFromServer sends a GET whose single reused HttpHandler parses the reply
 * into GameProfileModel objects in onSuccess. In onFinish it routes by loadState to firstGet or
 * pullToRefresh, which sort the categories by their "sort" value, build a strip of tappable labels
 * and refresh the list. The activity and handler share loadState and resultCode; onFinish resets
 * both to -1, and only then do the retry clicks start a new request. Tapping an entry opens
 * GameProfileDetail with that entry's forum and article ids.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.GameProfileModel;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameProfile extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener,PullToRefreshListView.OnRefreshListener{
	/**
	 * Dialog hosting offlineView, shown when the server answers ret 2.
	 */
	private Dialog dialog;
	/**
	 * 0 means first load, 2 a footer retry, 1 is handled as a pull refresh, and -1 means idle
	 * after a request ended or failed offline.
	 */
	private int loadState = 0;
	/**
	 * -1 before any answer, the server's ret after parsing, 1 after a request or parse failure.
	 */
	private int resultCode = -1;
	/**
	 * Index into categories of the selected label; the adapter shows that category's entries.
	 */
	private int categoryIndex;
	private LinearLayout toolsLayout;
	private DisplayImageOptions portraitOptions;
	private LayoutInflater inflater;
	private PullToRefreshListView listView;
	private TitleBar titleBar;
	private FooterView footerView;
	private OfflineView offlineView;
	private AsyncHttpClient httpClient;
	private PullAdapter adapter;
	/**
	 * Highlighted label; refreshTools sets it to the first label, so it is null before a
	 * successful load.
	 */
	private TextView selectedLabel;
	private LoadingEmpty loadingEmpty;
	private SortComparator sortComparator;
	private HttpHandler httpHandler;
	private MyHandler myHandler;
	private int discuzId;
	/**
	 * Raw list of GameProfileModel, kept in ascending "sort" order after each successful load.
	 */
	private List categories;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_profile);
		// Falls back to forum id 28 when the preference is absent.
		discuzId = PrefsHelper.getInt("key_discuz_id", 28);
		inflater = getLayoutInflater();
		adapter = new PullAdapter();
		httpHandler = new HttpHandler(this);
		httpClient = new AsyncHttpClient();
		myHandler = new MyHandler(this);
		categories = new ArrayList();
		sortComparator = new SortComparator();
		portraitOptions = buildPortraitOptions();
		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.setOnClickListener(this);
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		titleBar.getTitle().setText("资料");
		toolsLayout = (LinearLayout) findViewById(R.id.layout_tools);
		footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
		footerView.setOnClickListener(this);
		footerView.startLoading();
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		offlineView = (OfflineView) inflater.inflate(R.layout.dialog_alert_offline, null);
		offlineView.getOk().setOnClickListener(this);
		offlineView.getCancel().setOnClickListener(this);
		dialog = new Dialog(this, R.style.theme_dialog);
		dialog.setContentView(offlineView);
		loadingEmpty = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
		loadingEmpty.setOnClickListener(this);
		loadingEmpty.onStart();
		loadDataFromServer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myHandler.release();
		httpHandler.release();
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
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_ok:
			offlineView.reLogin();
			// falls through to dismiss the dialog
		case R.id.btn_cancel:
			dialog.dismiss();
			break;
		case R.id.layout_loading:
			// Footer retry runs only when nothing has loaded and the previous load has ended;
			// state 2 makes onFinish route to firstGet.
			if (categories.size() == 0 && loadState == -1) {
				footerView.startLoading();
				loadState = 2;
				loadDataFromServer();
			}
			break;
		case R.id.tv_label:
			// The tag is the category index set in refreshTools.
			categoryIndex = (Integer) view.getTag();
			// Restyles the old label as unselected at 16sp and the tapped one as pressed at 14sp,
			// then rebinds the list to the new category.
			selectedLabel.setBackgroundResource(R.drawable.transparent_background);
			selectedLabel.setTextColor(this.getResources().getColor(R.color.label_text_color));
			selectedLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			((TextView) view).setBackgroundResource(R.drawable.ic_discuz_label_press);
			((TextView) view).setTextColor(this.getResources().getColor(R.color.black));
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			selectedLabel = (TextView) view;
			adapter.notifyDataSetChanged();
			break;
		case R.id.layout_loading_empty:
			// Retry from the empty view restarts as a first load.
			if (loadState == -1) {
				loadState = 0;
				loadingEmpty.onStart();
				loadDataFromServer();
			}
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position,
							long id) {
		// Entry maps come from parseServerResponse, where discuz_id and tie_id are stored as
		// Integer, so these casts match.
		Map<String, Object> category = (Map) adapter.getItem((int) id);
		Intent intent = new Intent(getApplicationContext(), GameProfileDetail.class);
		intent.putExtra("discuzId", (Integer)category.get("discuz_id"));
		intent.putExtra("invitationId", (Integer)category.get("tie_id"));
		// The selected category's label text becomes the detail screen's title.
		intent.putExtra("name", selectedLabel.getText());

		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		// Closes the refresh header at once; no request is made here.
		listView.onRefreshComplete();
	}

	/**
	 * Image options for entry icons: 4dp rounded corners converted to pixels, memory and disk
	 * caching, a transparent stub while loading, and a reset so recycled rows do not keep an old
	 * image.
	 */
	private DisplayImageOptions buildPortraitOptions() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.transparent_background)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(
						new RoundedBitmapDisplayer(Tools
								.dpToPx(getApplicationContext(), 4))).build();
	}

	private void refreshTools() {
		// Builds one label per category in sorted order, tagged with its index; the first gets a
		// 7dp margin and the selected style, and the rest get 12dp and the plain style.
		for (int i = 0; i < categories.size(); i++) {
			TextView label = (TextView) inflater.inflate(R.layout.game_discuz_label, null);
			// The view is added before its layout params are read: an inflate with a null root
			// leaves it without params, and addView supplies LinearLayout.LayoutParams, so the
			// cast works.
			toolsLayout.addView(label);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) label.getLayoutParams();
			params.width = (int) getResources().getDimension(R.dimen.discuz_label_width);
			params.height = (int) getResources().getDimension(R.dimen.discuz_label_height);
			label.setText(((GameProfileModel) categories.get(i)).getCategoryName());
			label.setTag(i);
			label.setOnClickListener(this);
			if (i == 0) {
				params.setMargins(Tools.dpToPx(getApplicationContext(), 7), 0, 0, 0);
				label.setBackgroundResource(R.drawable.ic_discuz_label_press);
				label.setTextColor(this.getResources().getColor(R.color.black));
				label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				selectedLabel = label;
			} else {
				params.setMargins(Tools.dpToPx(getApplicationContext(), 12), 0, 0, 0);
				label.setBackgroundResource(R.drawable.transparent_background);
			}
		}
	}

	private void loadDataFromServer() {
		if (!Tools.isNetworkAvailable(GameProfile.this)) {
			// Offline failure is shown according to state: a footer message for 0 or 2, or a
			// failed refresh header closed one second later via message 0. Setting -1 then
			// re-enables the retry clicks.
			switch (loadState) {
			case 0:
			case 2:
				footerView.stopLoading("无法连接到服务器,请检查网络配置");
				break;
			case 1:
				listView.onRefreshFail();
				myHandler.sendEmptyMessageDelayed(0, 1000);
				break;
			default:
				break;
			}
			loadingEmpty.onFailed();
			loadState = -1;
		} else {
			String url = "http://d.playhub.example:5172/invitaion/get_long_tie_cat?discuz_id=" + discuzId;
			// Sends the shared session cookies with the request; the answer arrives in
			// httpHandler.
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(url, httpHandler);
			CrashHandler.logDebug("BaseActivity", "url= " + url);
		}
	}
	
	private void parseServerResponse(JSONObject response) throws JSONException {
		// A missing "msg" or "ret" throws here, and HttpHandler.onSuccess turns that into
		// onFailure, which sets resultCode to 1.
		String msg = response.getString("msg");
		resultCode = response.getInt("ret");
		CrashHandler.logDebug("BaseActivity","游戏资料服务器reqStatus = "+resultCode);
		CrashHandler.logDebug("BaseActivity","游戏资料服务器msg = "+msg);
		switch (resultCode) {
		case 0:
			JSONObject categoryResult = response.getJSONObject("result");
			// Categories arrive as an object keyed by id, whose iteration order is not defined,
			// hence the later sort by "sort".
			for (Iterator iterator = categoryResult.keys(); iterator.hasNext();) {
				String key = (String) iterator.next();
				JSONObject category = categoryResult.getJSONObject(key);
				// Each sub_cat entry becomes a map with title, dateline, icon, tie_id and
				// discuz_id, which the adapter and onItemClick read back by these keys.
				List categoryList = new ArrayList();
				JSONArray subcats = category.getJSONArray("sub_cat");
				for (int i = 0; i < subcats.length(); ++i) {
					JSONObject sub = subcats.getJSONObject(i);
					Map<String,Object> subcat=new HashMap<String,Object>();
					subcat.put("title",sub.getString("title"));
					subcat.put("dateline",sub.getString("dateline"));
					subcat.put("icon",sub.getString("icon"));
					subcat.put("tie_id",sub.getInt("tie_id"));
					subcat.put("discuz_id",sub.getInt("discuz_id"));
					categoryList.add(subcat);
				}
				GameProfileModel model = new GameProfileModel();
				model.setCategoryName(category.getString("cat_name"));
				model.setDiscuzId(category.getInt("discuz_id"));
				model.setOrderId(category.getInt("sort"));
				model.setCategoryList(categoryList);
				categories.add(model);
			}
			break;
		case 2:
			break;
		}
		
	}
	
	private void firstGet() {
		// ret 0 shows the data, 2 offers re-login, and 4 changes nothing. Anything else, including
		// 1 after a failure, shows the retry footer and the failed empty view. For example, with
		// sorts 3 and 1 the sort-1 category becomes label 0 and is shown first.
		switch (resultCode) {
		case 0:
			Collections.sort(categories, sortComparator);
			refreshTools();
			adapter.notifyDataSetChanged();
			footerView.stopLoading("已显示全部内容");
			loadingEmpty.onFinish();
			break;
		case 2:
			// Logged in elsewhere: offer to log in again
			if (dialog != null) {
				dialog.show();
			}
			break;
		case 4:
			break;
		default:
			footerView.stopLoading("加载失败，点击重试");
			loadingEmpty.onFailed();
			break;
		}
	}

	private void pullToRefresh() {
		// Sets the refresh header to success, latest or failed, closes it one second later, then
		// applies the result through firstGet as well.
		if (resultCode == 0) {
			listView.onRefreshSuccess();
			myHandler.sendEmptyMessageDelayed(0, 1000);
		} else {
			if (resultCode == 4) {
				listView.onRefreshLatest();
			} else {
				listView.onRefreshFail();
			}
			myHandler.sendEmptyMessageDelayed(0, 1000);
		}
		firstGet();
	}
	/**
	 * Handler built on the main thread in onCreate, so message 0 closes the refresh header on the
	 * UI thread.
	 */
	private static class MyHandler extends Handler {
		private GameProfile profile;

		public MyHandler(GameProfile profile) {
			this.profile = profile;
		}

		@Override
		public void handleMessage(Message message) {
			if (profile != null) {
				switch (message.what) {
				case 0:
					profile.listView.onRefreshComplete();
					break;
				}
			}
		}

		public void release() {
			WeakReference<GameProfile> weakReference = new
					WeakReference<GameProfile>(profile);
		}
	}
	/**
	 * Single handler reused for every request, so per-request results travel through the
	 * activity's loadState and resultCode fields.
	 */
	private static class HttpHandler extends
			InlineJsonHandler {
		private GameProfile profile;

		public HttpHandler(GameProfile profile) {
			this.profile = profile;
		}

		public void release() {
			WeakReference<GameProfile> weakReference = new WeakReference<GameProfile>(profile);
		}

		@Override
		public void onStart() {

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
							  JSONObject response) {
			if (profile != null) {
				try {
					// Any parse error is routed to onFailure, so onFinish reports a failure
					// instead of showing partial data as success.
					profile.parseServerResponse(response);
				} catch (Exception e) {
					CrashHandler.printError(e);
					onFailure(e, "");
				}
			}
		}

		@Override
		public void onFailure(Throwable throwable, String responseString) {
			CrashHandler.printError(throwable);
			if (profile != null) {
				profile.resultCode = 1;
			}
		}

		@Override
		public void onFinish() {
			if (profile != null) {
				// Dispatches the result by what started the request, then resets both fields so
				// the next load starts clean and retries are allowed.
				switch (profile.loadState) {
				case 2:
				case 0:
					profile.firstGet();
					break;
				case 1:
					profile.pullToRefresh();
					break;
				}
				profile.loadState = -1;
				profile.resultCode = -1;

			}

		}
	}

	/**
	 * Orders models by ascending orderId using comparisons, not subtraction, so extreme values
	 * cannot overflow; Collections.sort is stable, so equal orders keep their parsed order.
	 */
	private class SortComparator implements Comparator {

		@Override
		public int compare(Object object1, Object object2) {
			// Bridge for the raw Comparator: a non-model element throws ClassCastException.
			return compare((GameProfileModel) object1, (GameProfileModel) object2);
		}

		public int compare(GameProfileModel model1, GameProfileModel model2) {
			if (model1.getOrderId() < model2.getOrderId()) {
				return -1;
			} else if (model1.getOrderId() > model2.getOrderId()) {
				return 1;
			} else {
				return 0;
			}
		}

	}

	private class PullAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 rows until a load succeeds, so the empty categories list is never indexed.
			if (categories.size() > 0) {
				return ((GameProfileModel) categories.get(categoryIndex)).getCategoryList().size();
			} else {
				return 0;
			}

		}

		@Override
		public Object getItem(int position) {
			return ((GameProfileModel) categories.get(categoryIndex)).getCategoryList().get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (view == null) {
				view = inflater.inflate(R.layout.game_profile_item, null);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) view.findViewById(R.id.iv_logo);
				viewHolder.title = (TextView) view.findViewById(R.id.tv_title);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			Map<String,Object> subcat = (Map) ((GameProfileModel) categories.get(categoryIndex)).getCategoryList().get(position);
			viewHolder.title.setText((CharSequence) subcat.get("title"));
			// With no icon, any pending load for this recycled view is cancelled before it is
			// cleared, so an earlier row's image cannot appear later.
			if (ToastUtil.isNotEmpty((String) subcat.get("icon"))) {
				ImageLoader.getInstance().displayImage(
						(String) subcat.get("icon"), viewHolder.icon,
						portraitOptions);
			} else {
				ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
				viewHolder.icon.setImageDrawable(null);
			}

			return view;
		}
	}
	static class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
