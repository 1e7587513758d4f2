/*
 * Shows the members of one chat room in a pull-to-refresh list and opens a member's profile on
 * tap. onCreate reads the room id, builds the portrait options and views, and starts a first load.
 * loadMembers sends a GET whose MembersResponse replaces the shared members list, tells the
 * adapter, and reports the outcome either on the pull header (refresh) or on the loading/empty
 * panel (first load or retry). An answer with ret 2 shows the offline panel, which then takes the
 * back key; memberRow fills one row and is static so another member list can reuse it.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.UnionMemberBean;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公会成员: the members of one board's chat room (extra "discuzId"), opened from the chat screens'
 * "成员" button. A tap on a member opens that member's profile; pulling the list down reloads it.
 */
public class UnionMember2 extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener {

	private static final String TAG = "UnionMember2";
	/**
	 * Members endpoint; loadMembers picks the room with the discuz_id query parameter.
	 */
	private static final String MEMBERS_URL = "http://u.chathost.example:5172/chatroom/members";

	/**
	 * Room id from the "discuzId" extra, 0 when the extra is missing; sent with every load.
	 */
	private int discuzId;
	private PullToRefreshListView listView;
	private LoadingEmpty loadingEmpty;
	private OfflineView offlineView;
	/**
	 * Read directly by MemberAdapter and replaced in place by MembersResponse on each successful
	 * answer.
	 */
	private List<UnionMemberBean> members = new ArrayList<UnionMemberBean>();
	private MemberAdapter adapter;
	private DisplayImageOptions faceOptions;
	private AsyncHttpClient httpClient;
	/** async-http 1.4.4 holds a response handler only weakly while its answer waits */
	private MembersResponse pending;

	/**
	 * Views of one member row (R.layout.union_member_list_item).
	 */
	public static class Viewholder {
		public TextView distance;
		public TextView gender;
		public TextView mood;
		public TextView nickname;
		public TextView identity;
		public ImageView portrait;
		public ImageView astro;
	}

	/**
	 * Fills one member row (R.layout.union_member_list_item), inflating it when xview is null; the
	 * member lists of this screen and of Dietitian share it.
	 */
	static View memberRow(Activity activity, View xview, final UnionMemberBean bean, DisplayImageOptions imageOptions) {
		// Rows are recycled: a null xview is inflated and its Viewholder stored as the tag,
		// otherwise the holder cached on the reused row is taken back, so findViewById runs once
		// per row.
		final Viewholder holder;
		if (xview == null) {
			xview = activity.getLayoutInflater().inflate(R.layout.union_member_list_item, null);
			holder = new Viewholder();
			holder.distance = (TextView) xview.findViewById(R.id.tv_distance);
			holder.gender = (TextView) xview.findViewById(R.id.tv_gender);
			holder.mood = (TextView) xview.findViewById(R.id.tv_mood);
			holder.nickname = (TextView) xview.findViewById(R.id.tv_nickname);
			holder.portrait = (ImageView) xview.findViewById(R.id.iv_portrait);
			holder.astro = (ImageView) xview.findViewById(R.id.iv_astro);
			holder.identity = (TextView) xview.findViewById(R.id.tv_identity);
			xview.setTag(holder);
		} else {
			holder = (Viewholder) xview.getTag();
		}
		// Gender 1 gets the male icon and background, any other value the female ones; both
		// branches set every property because a recycled row still carries the previous member's
		// look.
		if (bean.getGender() == 1) {
			Drawable sexBd = activity.getResources().getDrawable(R.drawable.ic_user_male);
			// setCompoundDrawables draws nothing for a drawable without bounds, so they are set to
			// the icon's own size first.
			sexBd.setBounds(0, 0, sexBd.getIntrinsicWidth(), sexBd.getIntrinsicHeight());
			holder.gender.setCompoundDrawablePadding(6);
			holder.gender.setCompoundDrawables(sexBd, null, null, null);
			holder.gender.setBackgroundResource(R.drawable.bg_user_info_male);
			holder.gender.setPadding(10, 2, 10, 2);
		} else {
			Drawable sexBd = activity.getResources().getDrawable(R.drawable.ic_user_famale);
			sexBd.setBounds(0, 0, sexBd.getIntrinsicWidth(), sexBd.getIntrinsicHeight());
			holder.gender.setCompoundDrawablePadding(6);
			holder.gender.setCompoundDrawables(sexBd, null, null, null);
			holder.gender.setBackgroundResource(R.drawable.bg_user_info_famale);
			holder.gender.setPadding(10, 2, 10, 2);
		}

		// The gender badge shows the age; for example 23 becomes the text "23".
		holder.gender.setText(bean.getAge() + "");
		// Hidden but still taking its space, so the row layout does not shift.
		holder.distance.setVisibility(View.INVISIBLE);
		
		holder.mood.setText(bean.getSignature());
		holder.nickname.setText(bean.getNickname());

		// The portrait loads asynchronously; the listener puts a placeholder in as soon as loading
		// starts, so a recycled row does not show the previous member's face meanwhile.
		ImageLoader.getInstance().displayImage(bean.getFace(), holder.portrait, imageOptions, new SimpleImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (bean.getGender() == 0) {
					holder.portrait.setImageResource(R.drawable.portrait_lip);
				} else {
					holder.portrait.setImageResource(R.drawable.portrait_goatee);
				}
			}

		}

		);

		return xview;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.union_member);

		discuzId = getIntent().getIntExtra("discuzId", 0);
		httpClient = new AsyncHttpClient();
		// Portraits are cached in memory and on disc, decoded at an integer down-sampling factor
		// and drawn with 5-pixel rounded corners; picture_frame stands in for an empty or failed
		// address.
		faceOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory()
				.cacheOnDisc()
				.showImageForEmptyUri(R.drawable.picture_frame)
				.showImageOnFail(R.drawable.picture_frame)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new RoundedBitmapDisplayer(5))
				.build();

		TitleBar titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("成员");
		titleBar.getLeftButton().setOnClickListener(this);
		// The right button is hidden but keeps its place in the bar.
		titleBar.getRightButton().setVisibility(View.INVISIBLE);

		offlineView = (OfflineView) findViewById(R.id.alert_offline_dialog);

		loadingEmpty = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
		loadingEmpty.setOnClickListener(this);

		adapter = new MemberAdapter();
		listView = (PullToRefreshListView) findViewById(R.id.list);
		// The adapter is attached before the first load, so notifyDataSetChanged in
		// MembersResponse redraws this list.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);

		// First load with refresh false, so progress and errors go to the loading/empty panel.
		loadMembers(false);
	}

	/**
	 * The request is the same either way; refresh only decides how the handler shows progress and
	 * result.
	 */
	private void loadMembers(boolean refresh) {
		RequestParams params = new RequestParams();
		params.put("discuz_id", discuzId + "");
		// The cookie store is fetched from Global on every call, so each load sends the session
		// current at that moment.
		httpClient.setCookieStore(Global.get().getCookie());
		// The new handler also replaces any previous one in pending.
		httpClient.get(MEMBERS_URL, params, pending = new MembersResponse(refresh));
	}

	@Override
	public void onRefresh() {
		loadMembers(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.layout_loading_empty:
			// 点击重新加载
			loadMembers(false);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the list's pull header.
		int index = position - listView.getHeaderViewsCount();
		// Positions are shifted by the header count: with one header, a tap at position 3 gives
		// index 2, while the header gives -1 and is ignored, as is any index past the list.
		if (index < 0 || index >= members.size()) {
			return;
		}
		UnionMemberBean member = members.get(index);
		Intent intent = new Intent();
		intent.setClass(this, MyProfile.class);
		intent.putExtra("fuid", member.getUid());
		intent.putExtra("nickname", member.getNickname());
		intent.putExtra("face", member.getFace());
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the offline panel is shown, back goes to it instead of closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && offlineView.getVisibility() == View.VISIBLE) {
			return offlineView.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One handler per request; refresh is fixed at creation and succeeded becomes true only for a
	 * parsed answer with ret 0.
	 */
	private class MembersResponse extends InlineJsonHandler {
		private final boolean refresh;
		private boolean succeeded;

		MembersResponse(boolean refresh) {
			this.refresh = refresh;
		}

		@Override
		public void onStart() {
			// Only a first load onto an empty list shows the loading panel; a pull refresh already
			// shows its header.
			if (!refresh && members.isEmpty()) {
				loadingEmpty.setVisibility(View.VISIBLE);
				loadingEmpty.onStart();
			}
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			try {
				// A missing or non-integer "ret" throws JSONException, which is logged and leaves
				// succeeded false.
				int ret = response.getInt("ret");
				if (ret == 0) {
					// The list is replaced rather than appended, so reloads never duplicate
					// members; any non-zero ret leaves the old list in place.
					List<UnionMemberBean> list = Dietitian.adapter(response);
					members.clear();
					members.addAll(list);
					adapter.notifyDataSetChanged();
					succeeded = true;
				} else if (ret == 2) {
					offlineView.show();
				}
			} catch (JSONException e) {
				Log.e(TAG, "parse members error", e);
			}
			// Runs for every answer, so the header or panel always stops; a refresh answered with
			// ret 2 calls onRefreshFail, then onRefreshComplete.
			showResult();
		}

		@Override
		public void onFailure(Throwable error) {
			Log.e(TAG, "load members failed", error);
			// A failed request is reported like an unsuccessful answer.
			showResult();
		}

		/**
		 * Refresh loads report on the pull header, the others on the loading panel.
		 */
		private void showResult() {
			if (refresh) {
				if (succeeded) {
					listView.onRefreshSuccess();
				} else {
					listView.onRefreshFail();
				}
				listView.onRefreshComplete();
			} else if (succeeded) {
				loadingEmpty.onFinish();
			} else {
				loadingEmpty.onFailed();
			}
		}
	}

	private class MemberAdapter extends BaseAdapter {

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
			// The id is simply the row position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row comes from the shared memberRow with this screen's portrait options.
			return memberRow(UnionMember2.this, convertView, members.get(position), faceOptions);
		}
	}
}
