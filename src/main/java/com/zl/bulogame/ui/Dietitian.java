/*
 * Fetches the dietitian list from the server, shows it in a pull-to-refresh list and opens a
 * profile screen for a tapped row. onCreate builds the HTTP client, image options and views, binds
 * a RefreshHelper to the list and loading view, and then starts the first load. Both the first
 * load and a pull refresh go through request, which adds the stored discuz id and the session
 * cookies and sends a GET with a fresh GetDietitianReponse. That handler swaps the parsed members
 * into the shared list while parsing. It then lets the helper read the status and either refreshes
 * the rows or shows the offline alert.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.helper.RefreshHelper;
import com.zl.bulogame.util.BitmapUtil;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.UnionMemberBean;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 营养师列表
 * 
 */
public class Dietitian extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshListView.OnRefreshListener {

	private TitleBar titleBar;
	private LoadingEmpty loadingEmpty;
	private PullToRefreshListView listView;
	private List members;
	private ViewAdapter adapter;
	private RefreshHelper pagingHelper;
	private DisplayImageOptions imageOptions;
	private AsyncHttpClient httpClient;
	private OfflineView offlineView;
	/** async-http 1.4.4 holds a response handler only weakly while its answer waits */
	private GetDietitianReponse response;

	/**
	 * Rows load avatars into memory and disc caches, decode them scaled down by an integer factor,
	 * draw them with corners of radius 5, and fall back to the picture frame when the URI is empty
	 * or loading fails.
	 */
	private DisplayImageOptions buildImageOptions() {
		return new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory()
				.cacheOnDisc()
				.showImageForEmptyUri(R.drawable.picture_frame)
				.showImageOnFail(R.drawable.picture_frame)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new RoundedBitmapDisplayer(5))
				.build();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_my_collection);

		httpClient = new AsyncHttpClient();
		imageOptions = buildImageOptions();

		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("营养师");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);

		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);

		loadingEmpty = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
		loadingEmpty.setOnClickListener(this);
		loadingEmpty.setVisibility(View.GONE);
		offlineView = (OfflineView) findViewById(R.id.alert_offline_dialog);

		pagingHelper = new RefreshHelper(this);
		pagingHelper.bindListView(listView);
		pagingHelper.bindLoadingView(loadingEmpty);

		members = new ArrayList();
		adapter = new ViewAdapter();
		listView.setAdapter(adapter);

		firstLoad();
	}

	/**
	 * This serves the first load and the retry after tapping the empty view; the helper adds its
	 * first-page parameters, where onRefresh uses its refresh parameters.
	 */
	private void firstLoad() {
		RequestParams localRequestParams = new RequestParams();
		pagingHelper.appendParams(localRequestParams);
		request(localRequestParams);
	}

	/** A pull loads the list again. */
	@Override
	public void onRefresh() {
		RequestParams params = new RequestParams();
		pagingHelper.putRefreshParams(params);
		request(params);
	}

	/**
	 * The discuz id defaults to 0 when the preference is unset and is sent as text. The cookie
	 * store is set again before each call so that the current session cookies go out. Each call
	 * replaces the handler held in the response field.
	 */
	private void request(RequestParams localRequestParams) {
		int did = PrefsHelper.getInt("key_discuz_id", 0);
		localRequestParams.put("discuz_id", did + "");
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.get("http://api.example:5172/invitaion/get_dietitian_lists",
				localRequestParams, response = new GetDietitianReponse());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			this.finish();
			break;
		case R.id.layout_loading_empty:
			// 点击重新加载
			firstLoad();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (id < 0) return;// the pull's header, tapped while it refreshes
		// The list's header takes position 0, so adapter rows start at 1; tapping the third
		// dietitian gives position 3 and members.get(2).
		UnionMemberBean localMessage = (UnionMemberBean) members.get(position - 1);
		Intent localIntent = new Intent();
		localIntent.setClass(this, MyProfile.class);
		localIntent.putExtra("fuid", localMessage.getUid());
		localIntent.putExtra("nickname", localMessage.getNickname());
		localIntent.putExtra("face", localMessage.getFace());
		startActivity(localIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Nulling the list makes parseResponse skip any answer that arrives after the screen is
		// gone.
		if (members != null) {
			members.clear();
			members = null;
		}
		BitmapUtil.recycleBitmaps(listView);
		System.gc();
	}

	/**
	 * Row ids are just positions. Each row is built by UnionMember2.memberRow, which is handed the
	 * recycled view and the shared image options.
	 */
	class ViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View xview, ViewGroup parent) {
			return UnionMember2.memberRow(Dietitian.this, xview, (UnionMemberBean) members.get(position), imageOptions);
		}
	}
	
	/**
	 * The method reads the "result" array into beans and keeps the server's "id" as the bean's
	 * lastid. Because the try wraps the whole loop, a missing or mistyped key stops parsing there
	 * and the beans read so far are kept. For example, if the third entry lacks "age", two beans
	 * are returned. A null response or missing "result" gives an empty list.
	 */
	public static List adapter(JSONObject response) {

		List list = new ArrayList();
		try {
			JSONArray e = response.getJSONArray("result");
			for (int i = 0; i < e.length(); i++) {
				JSONObject property = e.getJSONObject(i);
				UnionMemberBean bean = new UnionMemberBean();
				bean.setLastid(property.getInt("id"));
				bean.setUid(property.getInt("user_id"));
				bean.setAge(property.getInt("age"));
				bean.setGender(property.getInt("gender"));
				bean.setNickname(property.getString("nickname"));
				bean.setFace(property.getString("face"));
				bean.setSignature(property.getString("signature"));
				bean.setDiscuzId(property.getInt("discuz_id"));
				list.add(bean);
			}
		} catch (JSONException e) {
			Log.e("Notification", "parse UnionMember error", e);
		} catch (Exception e) {
			Log.e("Notification", "invalid error", e);
		}
		return list;
	}

	class GetDietitianReponse extends InlineJsonHandler {

		@Override
		public void onStart() {
			pagingHelper.onStart();
		}

		@Override
		protected Object parseResponse(String response) throws JSONException {
			Object o = super.parseResponse(response);
			if (o instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) o;
				int ret = jsonObject.getInt("ret");
				// A local copy of the field is checked for null, so a destroyed screen is left
				// alone. When ret is 0, the list is cleared and refilled, so every load replaces
				// the rows and never appends to them.
				List target = members;
				if (ret == 0 && target != null) {
					List list = adapter(jsonObject);
					target.clear();
					target.addAll(list);
				}
			}
			return o;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			error.printStackTrace();
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			// Other status values leave the list and the alert unchanged here.
			pagingHelper.parseStatus(response);
			// 0: success, 2: offline
			if (pagingHelper.status == 0) {
				adapter.notifyDataSetChanged();
			} else if (pagingHelper.status == 2) {
				offlineView.show();
			}
		}

		@Override
		public void onFinish() {
			pagingHelper.onFinish();
		}

	}
}
