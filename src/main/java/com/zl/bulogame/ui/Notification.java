/*
 * Screen that lists stored notices from notifyList, which the adapter, the response handler and
 * the observer callback all read or change. On create, the list is filled from NotifyStore. On
 * resume, if preferences hold pending notice ids, those notices are requested by id.
 * Pull-to-refresh or a tap on the empty view requests the whole list instead. Every response goes
 * through GetNotifyReponse: on ret 0 it saves the parsed notices, refills notifyList from the
 * store and clears the pending ids, then lets RefreshHelper decide whether to redraw the rows or
 * show the offline view. Tapping a row opens a news page or a topic depending on the notice's
 * mtype.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.helper.RefreshHelper;
import com.zl.bulogame.util.BitmapUtil;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.db.NotifyStore;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.NotifyModel;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener, Observer {

	private TitleBar titleBar;

	private PullToRefreshListView listView;
	private AsyncHttpClient httpClient;
	private LoadingEmpty loadingEmpty;
	private OfflineView offlineView;
	private DisplayImageOptions imageOptions;
	private RefreshHelper refreshHelper;

	private ViewAdapter adapter;
	/**
	 * Backs the adapter: filled from NotifyStore in onCreate, refilled in place after each ret 0
	 * response, trimmed by update and set to null in onDestroy.
	 */
	private List notifyList;
	/**
	 * True when the launching intent carried from_notify; leaving the screen then also starts
	 * MainTab.
	 */
	private boolean fromNotify;
	private String discuzId;

	/**
	 * Rows show the default image while loading, for an empty URI and on failure; images are
	 * cached on disc and downsampled by an integer factor.
	 */
	private DisplayImageOptions buildImageOptions() {
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisc().showStubImage(R.drawable.ic_load_image_default)
				.showImageForEmptyUri(R.drawable.ic_load_image_default).showImageOnFail(R.drawable.ic_load_image_default).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		return imageOptions;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_notification);

		fromNotify = getIntent().getBooleanExtra("from_notify", false);
		httpClient = new AsyncHttpClient();
		imageOptions = buildImageOptions();

		// Kept as a string for the request parameters; with no stored id it becomes "0".
		discuzId = PrefsHelper.getInt("key_discuz_id", 0) + "";

		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);

		titleBar.getTitle().setText("通知");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);

		listView = (PullToRefreshListView) this.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);

		loadingEmpty = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
		loadingEmpty.setOnClickListener(this);
		offlineView = (OfflineView) findViewById(R.id.alert_offline_dialog);

		// RefreshHelper ties the list view and empty view to request start, finish and result
		// handling, which GetNotifyReponse drives.
		refreshHelper = new RefreshHelper(this);
		refreshHelper.setListView(listView);
		refreshHelper.setLoadingEmpty(loadingEmpty);

		// Shows what was stored earlier; later responses replace the contents of this same list
		// object.
		notifyList = NotifyStore.loadAll(this.getApplicationContext());
		adapter = new ViewAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh asks for the full list with id 0, using the helper's refresh parameters
		// rather than the load parameters used in onResume and onClick.
		RequestParams params = new RequestParams();

		refreshHelper.putRefreshParams(params);
		params.put("id", "0");
		params.put("packname", "jianhaoyly");
		params.put("discuz_id", discuzId);

		// Each request carries the cookie store held by Global.
		this.httpClient.setCookieStore(Global.get().getCookie());
		this.httpClient.get(this, "http://api.notify-service.example:5172/activitymsg/getamlist", params, new GetNotifyReponse());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A non-empty id list means notices are pending; they are fetched by id, and the list is
		// emptied only after a response with ret 0.
		String ids = PrefsHelper.getString("key_notify_id_list", "");
		if (!TextUtils.isEmpty(ids)) {
			int discuzId = PrefsHelper.getInt("key_discuz_id", 0);

			RequestParams params = new RequestParams();

			refreshHelper.putLoadParams(params);
			params.put("ids", ids);
			params.put("packname", "jianhaoyly");
			params.put("discuz_id", discuzId + "");

			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get(this, "http://api.notify-service.example:5172/activitymsg/getam", params, new GetNotifyReponse());

		} else {

			// With nothing pending, the empty view is hidden when stored notices exist, otherwise
			// put into its prep state.
			if (notifyList.size() > 0)
				loadingEmpty.setVisibility(View.GONE);
			else {
				loadingEmpty.onPrep();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			// When opened with from_notify, the back button starts MainTab before finishing
			// instead of only closing this screen.
			if (fromNotify) {
				Intent intent = new Intent();
				intent.setClass(this, MainTab.class);
				startActivity(intent);
				finish();
			} else {
				finish();
			}
		} else if (v == loadingEmpty) {

			// Tapping the empty view retries the full-list request with id 0 and the load
			// parameters.
			RequestParams params = new RequestParams();

			refreshHelper.putLoadParams(params);
			params.put("id", "0");
			params.put("packname", "jianhaoyly");
			params.put("discuz_id", discuzId);

			this.httpClient.setCookieStore(Global.get().getCookie());
			this.httpClient.get(this, "http://api.notify-service.example:5172/activitymsg/getamlist", params, new GetNotifyReponse());
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (id < 0) return;// the pull's header, tapped while it refreshes
		// Row 0 is the pull header, so list position p maps to notifyList index p - 1; for
		// example, tapping position 1 opens the first notice.
		NotifyModel notify = (NotifyModel) notifyList.get(position - 1);

		// mtype selects the action: 1 opens nothing, 2 a news page, 3 a topic; other values are
		// ignored.
		if (notify.getMtype() == 1) {
			// do nothing

		} else if (notify.getMtype() == 2) {
			String newsUrl = null;

			try {
				// linkdata is JSON; a missing or malformed url leaves newsUrl empty, and then no
				// page opens.
				JSONObject jsonObject = new JSONObject(notify.getLinkdata());
				newsUrl = jsonObject.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();

				newsUrl = "";
			}

			if (!TextUtils.isEmpty(newsUrl)) {

				Intent intent = new Intent(this, NewsDetail.class);
				intent.putExtra("url", newsUrl);
				intent.putExtra("title", "新闻");
				startActivity(intent);
			}

		} else if (notify.getMtype() == 3) {
			int discuzId = 0;
			int topicId = 0;

			try {
				// Both ids must parse; any JSON error returns without opening anything.
				JSONObject jsonObject = new JSONObject(notify.getLinkdata());

				discuzId = jsonObject.getInt("discuz_id");
				topicId = jsonObject.getInt("topic_id");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			Intent intent = new Intent(this, InvitationDetail.class);
			intent.putExtra("discuz_id", discuzId);
			// The topic id is passed under the extra name tie_id.
			intent.putExtra("tie_id", topicId);
			startActivity(intent);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pending requests are cancelled before notifyList is nulled, since the response handler
		// writes into that list.
		httpClient.cancelRequests(this, true);

		if (notifyList != null) {
			notifyList.clear();
			notifyList = null;
		}

		BitmapUtil.releaseImages(listView);
		System.gc();
	}

	@Override
	public void update(Observable observable, Object data) {

		SessionBean sessionBean = (SessionBean) data;

		// Walks backward so that removing index i shifts only entries already checked; for
		// example, with four items, removing index 2 moves index 3 down, and index 3 was visited
		// first.
		for (int i = notifyList.size() - 1; i >= 0; i--) {
			NotifyModel notifyModel = (NotifyModel) notifyList.get(i);

			// Matching uses NotifyModel.equals against the SessionBean, so every equal notice is
			// removed, not just the first.
			if (notifyModel.equals(sessionBean)) {

				notifyList.remove(i);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// After the default back handling, from_notify also starts MainTab and finishes.
		super.onBackPressed();

		if (fromNotify) {
			Intent intent = new Intent();
			intent.setClass(this, MainTab.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * One handler class serves every request on this screen; onStart and onFinish bracket each
	 * request for RefreshHelper.
	 */
	class GetNotifyReponse extends InlineJsonHandler {

		@Override
		public void onStart() {
			refreshHelper.onRequestStart();
		}

		@Override
		protected synchronized Object parseResponse(String response) throws JSONException {

			Object jsonData = super.parseResponse(response);
			if (jsonData instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) jsonData;

				if (jsonObject.getInt("ret") == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("result");
					// This local list shadows the field, hence Notification.this below.
					List notifyList = NotifyStore.parse(jsonArray);
					NotifyStore.saveAll(getApplicationContext(), notifyList);

					// The field's list is cleared and refilled from the store after saving, so it
					// holds what NotifyStore returns rather than only the parsed batch.
					Notification.this.notifyList.clear();
					List tempNotifyList = NotifyStore.loadAll(getApplicationContext());
					Notification.this.notifyList.addAll(tempNotifyList);

					// Clearing the pending ids stops onResume from fetching them again.
					PrefsHelper.putString("key_notify_id_list", "");
				}
			}

			return jsonData;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			error.printStackTrace();
		}

		@Override
		public void onSuccess(int statusCode, JSONObject jsonData) {
			try {
				jsonData.getInt("ret");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// RefreshHelper reads the result and sets status: 0 redraws the rows from notifyList,
			// 2 shows the offline view, and other values change neither.
			refreshHelper.handleResult(jsonData);

			if (refreshHelper.status == 0) {
				adapter.notifyDataSetChanged();

			} else if (refreshHelper.status == 2) {
				offlineView.show();
			}
		}

		@Override
		public void onFinish() {
			refreshHelper.onRequestFinish();
		}

	}

	private class ViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count comes straight from notifyList, so the rows reflect whatever the handler
			// and update last left there.
			return notifyList.size();
		}

		@Override
		public Object getItem(int position) {
			return notifyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A row is inflated only when no recycled view is offered; its holder is kept in the
			// view's tag and reused afterwards.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.notify_list_item, null);

				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			NotifyModel notifyModel = (NotifyModel) notifyList.get(position);
			holder.show(getApplicationContext(), notifyModel.getTitle(), notifyModel.getContent(), notifyModel.getPic(),
					notifyModel.getDateline(), imageOptions);

			return convertView;
		}

	}

	static class ViewHolder {
		TextView txtDate;
		TextView txtTitle;
		TextView txtShotDate;
		ImageView imgPicture;
		TextView txtContent;
		RelativeLayout layoutGoto;

		public ViewHolder(View view) {
			this.txtDate = (TextView) view.findViewById(R.id.txt_date);
			this.txtTitle = (TextView) view.findViewById(R.id.txt_title);
			this.txtShotDate = (TextView) view.findViewById(R.id.txt_shot_date);
			this.imgPicture = (ImageView) view.findViewById(R.id.img_picture);
			this.txtContent = (TextView) view.findViewById(R.id.txt_content);
			this.layoutGoto = (RelativeLayout) view.findViewById(R.id.layout_goto);
		}

		/** Shows one notice in the row; NotifyActivity's rows use it too. */
		void show(Context context, String title, String content, String picture, long dateline,
				DisplayImageOptions imageOptions) {
			// Both date fields get the same formatted dateline.
			txtDate.setText(AppUtil.formatTime(context, dateline, false));
			txtTitle.setText(title);

			txtShotDate.setText(AppUtil.formatTime(context, dateline, false));

			txtContent.setText(content);

			// A null or empty picture hides the image view.
			if (TextUtils.isEmpty(picture))
				imgPicture.setVisibility(View.GONE);
			else {
				// a recycled row may have hidden the picture before
				imgPicture.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(picture, imgPicture, imageOptions);
			}
		}
	}
}
