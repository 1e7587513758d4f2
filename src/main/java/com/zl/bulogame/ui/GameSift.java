/*
 * Lets the user pick one game community from a list fetched from the server, showing each entry's
 * icon, name, count and a check mark on the currently stored id. onCreate starts
 * loadDataFromServer, whose GET response goes to HttpHandler; onSuccess parses items into
 * serverItems, and onFinish calls firstGet to refresh the adapter or show the network warning.
 * pageState and responseCode are the shared state: the handler reads pageState to decide what to
 * do, and onFinish resets both so that a tap on the loading view can retry. Tapping a row stores
 * its discuz_id in PrefsHelper and finishes, setting result 11 only when the id changed.
 */
package com.zl.bulogame.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.jianhaoyly.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSift extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private LoadingEmpty loadingView;
	private View netWarnView;
	private AsyncHttpClient httpClient;
	private HttpHandler httpHandler;
	/**
	 * Each element is a Map with the keys discuz_icon, discuz_id, discuz_name and users_count,
	 * filled in by parseServerResponse. Adapter positions and item ids index into it directly.
	 */
	private LinkedList serverItems;
	private ListView listView;
	private PullAdapter adapter;
	private LayoutInflater inflater;
	private DisplayImageOptions pictureOptions;
	private TitleBar titleBar;

	/**
	 * Read once at creation. It decides which row shows the check mark and whether onItemClick
	 * sets a result.
	 */
	private int selectedDiscuzId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_sift);

		// Falls back to 28 when the key has never been stored.
		selectedDiscuzId = PrefsHelper.getInt("key_discuz_id", 28);
		adapter = new PullAdapter();
		httpHandler = new HttpHandler(this);
		httpClient = new AsyncHttpClient();
		serverItems = new LinkedList();
		inflater = getLayoutInflater();
		pictureOptions = buildPictureOptions();

		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getLeftButton().setText("返回");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		titleBar.getTitle().setText("游戏社区");

		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		netWarnView = findViewById(R.id.layout_net_warn);
		netWarnView.setOnClickListener(this);
		loadingView = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
		loadingView.setOnClickListener(this);
		// The loading view stays in its started state until firstGet, or the offline branch of
		// loadDataFromServer, moves it to finished or failed.
		loadingView.onStart();
		loadDataFromServer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		httpHandler.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_net_warn:
			netWarnView.setVisibility(View.GONE);
			// The warning view always forces a fresh first load, whatever the current state.
			pageState = FIRST_GET;
			loadDataFromServer();
			break;
		case R.id.layout_loading_empty:
			// Only acts when idle, so a tap while a request is still pending is ignored.
			switch (pageState) {
			case NONE:
				pageState = FIRST_GET;
				netWarnView.setVisibility(View.GONE);
				loadingView.onStart();
				loadDataFromServer();
				break;
			}
			break;
		case R.id.btn_left:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// getItemId returns the position, so id indexes serverItems directly.
		Map clickItem = (Map) serverItems.get((int) id);
		int discuzId = (Integer) clickItem.get("discuz_id");
		PrefsHelper.putInt("key_discuz_id", discuzId);
		// Choosing the row that was already stored finishes without calling setResult.
		if (selectedDiscuzId != discuzId) {
			setResult(11);
		}
		finish();
	}

	private DisplayImageOptions buildPictureOptions() {
		// Resets the view before loading, caches in memory and on disk, shows a transparent stub
		// while loading, and rounds the corners by 3dp converted to pixels.
		DisplayImageOptions opts = new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory().cacheOnDisc().showStubImage(R.drawable.transparent_background).displayer(new RoundedBitmapDisplayer(Tools.dpToPx(getApplicationContext(), 3.0f))).build();
		return opts;
	}

	// 请求状态: FIRST_GET 为首次加载, NONE 为空闲
	private static final int FIRST_GET = 0;
	private static final int NONE = -1;

	/**
	 * FIRST_GET while a load is pending and NONE once it has finished or the device was offline.
	 * HttpHandler only parses and applies responses in FIRST_GET.
	 */
	private int pageState = FIRST_GET;
	/**
	 * -1 means no result yet. It is set from "ret" by parseServerResponse, or to 1 by onFailure,
	 * read by firstGet, and reset to -1 in onFinish.
	 */
	private int responseCode = -1;

	/**
	 * When offline no request is sent. pageState becomes NONE so that a later tap on the loading
	 * view can retry. When online, the stored cookie store is attached before the GET, and the
	 * result arrives in HttpHandler.
	 */
	private void loadDataFromServer() {
		if (!Tools.isNetworkAvailable(this)) {
			switch (pageState) {
			case FIRST_GET:
				netWarnView.setVisibility(View.VISIBLE);
				loadingView.onFailed();
				break;
			}
			pageState = NONE;
		} else {
			String url = "http://d.apphost.example:5172/invitaion/get_discuz_lists?platform=1";
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(url, this.httpHandler);
			CrashHandler.logDebug("GameSift", "url=" + url);
		}
	}

	/**
	 * getString and getInt throw JSONException when a key is missing; onSuccess routes that to
	 * onFailure, which sets responseCode to 1. Items are only appended when ret is 0. A bad item
	 * stops the loop, and items added before it stay in the list.
	 */
	private void parseServerResponse(JSONObject response) throws JSONException {
		String msg = response.getString("msg");
		responseCode = response.getInt("ret");
		CrashHandler.logDebug("GameSift", "游戏筛选服务器reqStatus = " + responseCode);
		CrashHandler.logDebug("GameSift", "游戏筛选服务器msg = " + msg);
		if (responseCode == 0) {
			JSONArray items = response.getJSONArray("result");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				Map dataMap = new HashMap();
				dataMap.put("discuz_icon", item.getString("discuz_icon"));
				dataMap.put("discuz_id", item.getInt("discuz_id"));
				dataMap.put("discuz_name", item.getString("discuz_name"));
				dataMap.put("users_count", item.getInt("users_count"));
				serverItems.add(dataMap);
			}
		}
	}

	/**
	 * ret 0 refreshes the list and hides the loading view. Codes 2 and 4 change nothing on screen.
	 * Any other code shows the warning; for example, a network failure sets 1 and so shows the
	 * warning.
	 */
	private void firstGet() {
		switch (responseCode) {
		case 0:
			adapter.notifyDataSetChanged();
			loadingView.onFinish();
			break;
		case 2:
		case 4:
			break;
		default:
			netWarnView.setVisibility(View.VISIBLE);
			loadingView.onFailed();
			break;
		}
	}

	/**
	 * Static so it holds only an explicit activity reference, which release clears in onDestroy.
	 * Every callback checks for null, so responses that arrive after destruction are dropped.
	 */
	private static class HttpHandler extends InlineJsonHandler {
		private GameSift activity;

		public HttpHandler(GameSift activity) {
			this.activity = activity;
		}

		public void release() {
			activity = null;
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(int code, Header[] headers, JSONObject response) {
			if (activity != null) {
				try {
					switch (activity.pageState) {
					case FIRST_GET:
						activity.parseServerResponse(response);
						break;
					}
				} catch (Exception e) {
					CrashHandler.printError(e);
					// Reuses the failure path so that a malformed response is shown like a network
					// error.
					this.onFailure(e, "");
				}
			}
		}

		@Override
		public void onFailure(Throwable e, String response) {
			CrashHandler.printError(e);
			if (activity != null) {
				activity.responseCode = 1;
			}
		}

		@Override
		public void onFinish() {
			if (activity != null) {
				switch (activity.pageState) {
				case FIRST_GET:
					activity.firstGet();
					break;
				}
				// Returns to idle and clears the code so that the next load does not see a stale
				// result.
				activity.pageState = NONE;
				activity.responseCode = -1;
			}
		}
	}

	private class PullAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return serverItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row map; onItemClick reads serverItems itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the child views cached in their tag instead of looking them up
			// again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.game_info_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.checkMark = (ImageView) convertView.findViewById(R.id.iv_check);
				holder.invitationCountView = (TextView) convertView.findViewById(R.id.tv_invitation_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map dataMap = (Map) serverItems.get(position);
			String picUrl = (String) dataMap.get("discuz_icon");
			String name = (String) dataMap.get("discuz_name");
			holder.nameView.setText(name);
			holder.invitationCountView.setText("帖子数 " + dataMap.get("users_count"));
			// Rows with an empty icon URL skip the image request.
			if (ToastUtil.isNotEmpty(picUrl)) {
				ImageLoader.getInstance().displayImage(picUrl, holder.icon, pictureOptions);
			}
			int discuzId = (Integer) dataMap.get("discuz_id");
			// Visibility is set in both branches because a recycled row may still show the mark
			// from another item.
			if (selectedDiscuzId == discuzId) {
				holder.checkMark.setVisibility(View.VISIBLE);
			} else {
				holder.checkMark.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	static class ViewHolder {
		ImageView icon;
		TextView nameView;
		ImageView checkMark;
		TextView invitationCountView;
	}
}
