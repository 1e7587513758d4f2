/*
 * Shows game-profile entries grouped into categories: a row of tappable labels, one per category,
 * sits above a list of the selected category's entries, and tapping an entry opens
 * GameProfileDetail. onCreate calls loadDataFromServer, whose HttpHandler passes the JSON to
 * parseServerResponse, which fills categories and status. onFinish then reads loadState to choose
 * firstGet or pullToRefresh, which update the labels, list, footer and loading views, and
 * afterwards sets loadState and status back to -1. The shared fields loadState, status,
 * categories, selectedIndex and selectedLabel tie these steps together. Both handlers hold the
 * activity only weakly and are cleared in onDestroy, so late callbacks do nothing.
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
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.AppLog;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.GameProfileModelV1;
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

/**
 * 游戏资料 按分类标签展示，点击某一项游戏资料进入详情
 */
public class GameProfileV2 extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener{

    private TitleBar titleBar;
    private PullToRefreshListView listView;
    private PullAdapter adapter;
    private LayoutInflater inflater;
    private FooterView footerView;
    private OfflineView offlineView;// 掉线的视图
    private Dialog dialog;// 掉线时强制弹出层
    /**
     * Set back to -1 by HttpHandler.onFinish and by the offline branch of loadDataFromServer; the
     * retry click handlers only start a request while it is -1, so two requests do not overlap.
     */
    private int loadState = 0;// 加载状态 ，0=第一次加载  1=下拉刷新  2=加载更多  -1=空闲
    /**
     * Read by firstGet and pullToRefresh: 0 shows data, 2 opens the login dialog, 4 is ignored by
     * firstGet, and any other value (onFailure sets 1) shows a failure; reset to -1 after every
     * request.
     */
    private int status = -1;// 服务器返回的ret
    /**
     * Appended to the request URL as discuz_id; read from preferences with 28 as the default.
     */
    private int discuzId;
    /**
     * Index into categories after sorting; PullAdapter reads it to decide which category's entries
     * to list. Starts at 0 to match the first label that refreshTools highlights.
     */
    private int selectedIndex;
    /**
     * Points to the highlighted label. refreshTools sets it to the first label, and the label
     * click handler then swaps it for the tapped one.
     */
    private TextView selectedLabel;
    /**
     * Raw list of GameProfileModelV1, filled by parseServerResponse and sorted by order id in
     * firstGet.
     */
    private List categories;
    private LinearLayout toolsLayout;
    private MyHandler handler;
    private HttpHandler httpHandler;
    private AsyncHttpClient httpClient;
    private SortComparator comparator;
    private DisplayImageOptions portraitOptions;
    private LoadingEmpty loadingEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_profile);
        discuzId = PrefsHelper.getInt("key_discuz_id", 28);// 板块ID
        inflater = getLayoutInflater();
        adapter = new PullAdapter();
        httpHandler = new HttpHandler(this);
        httpClient = new AsyncHttpClient();

        handler = new MyHandler(this);
        categories = new ArrayList();
        comparator = new SortComparator();
        portraitOptions = buildPortraitOptions();

        titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
        titleBar.setOnClickListener(this);
        titleBar.getLeftButton().setOnClickListener(this);
        titleBar.getRightButton().setVisibility(View.INVISIBLE);
        titleBar.getTitle().setText(getIntent().getStringExtra("name"));
        toolsLayout = (LinearLayout) findViewById(R.id.layout_tools);

        // The footer is inflated with no parent and starts in its loading state before the first
        // request is sent.
        footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
        footerView.setOnClickListener(this);
        footerView.startLoading();

        // 实例化
        listView = (PullToRefreshListView) findViewById(R.id.list);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);


        // offLineView：掉线界面的布局
        offlineView = (OfflineView) inflater.inflate(R.layout.alert_offline_dialog, null);
        offlineView.reset();
        offlineView.getOk().setOnClickListener(this);
        offlineView.getCancel().setOnClickListener(this);

        // 外层容器 含offlineView
        dialog = new Dialog(GameProfileV2.this, R.style.theme_dialog);
        dialog.setContentView(offlineView);

        loadingEmpty = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
        loadingEmpty.setOnClickListener(this);
        // Shows the loading state until firstGet calls onFinish or onFailed, or the offline branch
        // calls onFailed.
        loadingEmpty.onStart();

        // 加载成功或失败 使用new HttpHandler()中的firstGet()或pullToRefresh
        loadDataFromServer();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Clearing the weak references makes any callback that arrives after the activity is gone
        // find null and return.
        handler.release();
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

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_ok:// 登陆按钮，所在的控件在dialog上，重新登录后关闭dialog
                offlineView.reLogin();
            // Reached directly and also by falling through from btn_ok, so the dialog closes in
            // both cases.
            case R.id.btn_cancel:
                dialog.dismiss();
                break;
            case R.id.layout_loading:// 列表无数据且空闲时，点击加载视图重新加载
                // Only retries while idle and with nothing loaded. Setting loadState to 2 makes
                // onFinish route the result through firstGet.
                if (categories.size() == 0 && loadState == -1) {
                    footerView.startLoading();
                    loadState = 2;
                    loadDataFromServer();
                }
                break;
            case R.id.layout_loading_empty:
                // Only idle taps reload, so repeated taps during a request do not send a second
                // one.
                if (loadState == -1) {
                    loadState = 0;
                    loadingEmpty.onStart();
                    loadDataFromServer();
                }
                break;
            case R.id.tv_label:
                // The tag is the Integer category index set in refreshTools; it is unboxed here
                // and later read by PullAdapter.
                selectedIndex = (int) v.getTag();//得到TextView的Tag
                // The previously selected label goes back to the unselected style (transparent
                // background, label colour, 16sp), and the tapped one takes the selected style
                // (pressed background, black, 14sp).
                selectedLabel.setBackgroundResource(R.drawable.transparent_background);
                selectedLabel.setTextColor(getResources().getColor(R.color.label_text_color));// 原选中控件颜色
                selectedLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);// selectedLabel控件字号
                ((TextView) v).setBackgroundResource(R.drawable.ic_discuz_label_press);// 被点击的控件
                ((TextView) v).setTextColor(getResources().getColor(R.color.black));// 被点击的控件颜色
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                selectedLabel = ((TextView) v);
                // The adapter reads selectedIndex on every call, so this is enough to swap the
                // list over to the new category.
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id comes from PullAdapter.getItemId, which equals the adapter position, so it indexes
        // the selected category's entry list directly.
        Map model = (Map) adapter.getItem((int) id);
        Intent intent = new Intent(getApplicationContext(), GameProfileDetail.class);
        // The casts match the Integer values that parseServerResponse stored with getInt; the
        // title passed on is the selected category's name.
        intent.putExtra("discuzId", (Integer) model.get("discuz_id"));
        intent.putExtra("invitationId", (Integer) model.get("tie_id"));
        intent.putExtra("name", selectedLabel.getText());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // 只是在界面刷新，没有读取服务器数据
        listView.onRefreshComplete();
    }

    /**
     * Image options for row icons: transparent stub while loading, memory and disk caching, and
     * corners rounded by 3dp converted to pixels.
     */
    private DisplayImageOptions buildPortraitOptions() {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory()
                .cacheOnDisc()
                .showStubImage(R.drawable.transparent_background)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(AppUtil.dip2px(getApplicationContext(), 3))).build();
    }

    /**
     * Appends one label per category, in the order of the sorted list, to toolsLayout. Each
     * label's tag is its index, so a click can find its category.
     */
    private void refreshTools(){
        for (int i = 0; i < categories.size(); i++) {
            TextView label = (TextView) inflater.inflate(R.layout.game_discuz_label, null);
            toolsLayout.addView(label);
            // The label was inflated with no parent, so it has layout params only after addView
            // supplies LinearLayout defaults; that is why width and height are set after adding
            // it.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) label.getLayoutParams();
            layoutParams.width = (int) getResources().getDimension(R.dimen.discuz_label_width);
            layoutParams.height = (int) getResources().getDimension(R.dimen.discuz_label_height);
            label.setText(((GameProfileModelV1) categories.get(i)).getCategoryName());
            label.setTag(i);
            label.setOnClickListener(this);

            // The first label gets a 7dp left margin and the selected style, so it lines up with
            // selectedIndex 0. Every later label gets a 12dp margin and a transparent background.
            if (i == 0) {
                layoutParams.setMargins(AppUtil.dip2px(getApplicationContext(), 7), 0, 0, 0);
                label.setBackgroundResource(R.drawable.ic_discuz_label_press);
                label.setTextColor(getResources().getColor(R.color.black));
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                selectedLabel = label;
            } else {
                layoutParams.setMargins(AppUtil.dip2px(getApplicationContext(), 12), 0, 0, 0);
                label.setBackgroundResource(R.drawable.transparent_background);
            }
        }
    }
    /**
     * 加载数据 有网络时发起请求，无网络时根据loadState的类型显示加载失败的视图
     */
    private void loadDataFromServer() {
        // With no network, no request is sent and the failure is shown at once.
        if (!AppUtil.isNetworkAvailable(this)) {
            switch (loadState) {
                case 0:
                case 2:
                    footerView.stopLoading("无法连接到服务器,请检查网络配置");
                    break;
                case 1:
                    listView.onRefreshFail();
                    // Message 0 makes MyHandler close the refresh header one second after the
                    // failure is shown.
                    handler.sendEmptyMessageDelayed(0, 1000);
                    break;
            }
            loadingEmpty.onFailed();
            // Back to idle so the retry taps are accepted again.
            loadState = -1;
        } else {
            String url = "http://d.server.example:5172/invitaion/get_long_tie_cat?discuz_id=" + discuzId;
            // Shares the app-wide cookie store so the request carries the session; a status of 2
            // means the session was lost.
            httpClient.setCookieStore(Global.get().getCookie());
            httpClient.get(url, httpHandler);
            AppLog.d("BaseActivity", "url= " + url);
        }
    }
    //解析服务器响应数据
    private void	parseServerResponse(JSONObject json) throws JSONException {
        // A missing key throws JSONException, which onSuccess catches and passes to onFailure, so
        // the load ends as a failure.
        String msg = json.getString("msg");
        status = json.getInt("ret");

        AppLog.d("BaseActivity", "游戏资料服务器reqStatus = " + status);
        AppLog.d("BaseActivity", "游戏资料服务器msg = " + msg);

        // Only status 0 adds categories; other values leave the list as it was and are handled by
        // firstGet or pullToRefresh.
        if(status == 0){
            JSONObject result = json.getJSONObject("result");

            // Each key of result is one category. JSONObject key order is not defined, so the
            // order shown to the user comes from the sort field, applied in firstGet.
            Iterator keys = result.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject longTieCat = result.getJSONObject(key);
                List<Map<String, Object>> categoryList = new ArrayList<Map<String, Object>>();
                JSONArray subCat = longTieCat.getJSONArray("sub_cat");
                JSONObject model;
                Map<String, Object> item;
                for (int i = 0; i < subCat.length(); i++) {
                    model = subCat.getJSONObject(i);

                    // These map keys are the ones PullAdapter and onItemClick read back: title,
                    // digest and icon for the row, tie_id and discuz_id for the detail screen.
                    item = new HashMap<String, Object>();
                    item.put("title", model.getString("title"));
                    item.put("dateline", model.getString("dateline"));
                    item.put("icon", model.getString("icon"));
                    item.put("tie_id", model.getInt("tie_id"));
                    item.put("discuz_id", model.getInt("discuz_id"));
                    item.put("digest", model.getString("digest"));
                    categoryList.add(item);
                }
                // 对应模型中的 categoryName categoryList discuzId orderId
                GameProfileModelV1 profileModel = new GameProfileModelV1();
                profileModel.setCategoryName(longTieCat.getString("cat_name"));
                profileModel.setDiscuzId(longTieCat.getInt("discuz_id"));
                profileModel.setOrderId(longTieCat.getInt("sort"));
                profileModel.setCategoryList(categoryList);
                categories.add(profileModel);
            }
        }
    }

    /**
     * Receives the HTTP result and forwards it to the activity through a weak reference. It relies
     * on onFinish running after onSuccess or onFailure, because onFinish reads the status they
     * leave behind.
     */
    private static class HttpHandler extends InlineJsonHandler {
        private WeakReference<GameProfileV2> reference;

        public HttpHandler(GameProfileV2 activity) {
            reference = new WeakReference<GameProfileV2>(activity);
        }

        public void release() {
            reference.clear();
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
            final GameProfileV2 activity = reference.get();
            if (activity != null) {
                try {
                    activity.parseServerResponse(json);
                } catch (Exception e) {
                    AppLog.e(e);
                    // Sends parse errors down the failure path so that status becomes 1 and
                    // firstGet shows "加载失败，点击重试".
                    onFailure(e,"");
                }
            }
        }

        @Override
        public void onFailure(Throwable e, String s) {
            AppLog.e(e);
            final GameProfileV2 activity = reference.get();
            if (activity != null) {
                // Status 1 is not handled by any case in firstGet, so it reaches the default
                // failure branch.
                activity.status = 1;
            }
        }

        @Override
        public void onFinish() {
            final GameProfileV2 activity = reference.get();
            if (activity != null) {
                // Dispatches on the state that started the request; the footer's retry (2) is shown
                // as a first load.
                switch (activity.loadState) {
                    case 2:
                    case 0:
                        activity.firstGet();
                        break;
                    case 1:
                        activity.pullToRefresh();
                        break;
                    default:
                        break;
                }
                // Back to idle, with status cleared, so the next request starts fresh.
                activity.loadState = -1;
                activity.status = -1;

            }
        }
    }

    /**
     * Runs delayed UI work on the main thread; message 0 closes the pull-to-refresh header. It
     * holds the activity weakly so a queued message cannot keep the screen alive.
     */
    private static class MyHandler extends Handler {
        private WeakReference<GameProfileV2> reference;

        public MyHandler(GameProfileV2 activity) {
            reference = new WeakReference<GameProfileV2>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final GameProfileV2 activity = reference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        activity.listView.onRefreshComplete();
                        break;
                }
            }
        }

        public void release() {
            reference.clear();
        }
    }

    /**
     * Applies the result of the last request. For status 0 it sorts the categories, builds the
     * labels and fills the list; for any status other than 0, 2 or 4 it shows the failure footer
     * and failure view.
     */
    private void firstGet() {
        switch (status) {
            case 0:
                // Sorts ascending by orderId: categories with sort values 3, 1 and 2 end up
                // ordered 1, 2, 3, and that order sets both the label order and selectedIndex.
                Collections.sort(categories, comparator);
                refreshTools();
                adapter.notifyDataSetChanged();
                footerView.stopLoading("已显示全部内容");
                loadingEmpty.onFinish();
                break;
            case 2: // 掉线，弹出登录对话框
                dialog.show();
                break;
            case 4:
                break;
            default:
                footerView.stopLoading("加载失败，点击重试");
                loadingEmpty.onFailed();
                break;
        }
    }
    /**
     * Sets the refresh header to success, "latest" or failure, has MyHandler close it one second
     * later, and then calls firstGet to update the rest of the screen the same way a first load
     * does.
     */
    private void pullToRefresh() {
        if (status == 0) {
            listView.onRefreshSuccess();
            handler.sendEmptyMessageDelayed(0, 1000);
        } else if (status == 4) {
            listView.onRefreshLatest();
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            listView.onRefreshFail();
            handler.sendEmptyMessageDelayed(0, 1000);
        }
        firstGet();
    }

    /**
     * Raw Comparator for the raw categories list; the Object overload casts its arguments and
     * delegates to the typed overload.
     */
    private class SortComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compare((GameProfileModelV1) o1, (GameProfileModelV1) o2);
        }

        public int compare(GameProfileModelV1 o1, GameProfileModelV1 o2) {
            // Compares explicitly instead of subtracting, so extreme orderId values cannot
            // overflow: for example 5 vs 2 gives 1, 2 vs 5 gives -1 and 4 vs 4 gives 0.
            return o1.getOrderId() < o2.getOrderId() ? -1 : o1.getOrderId() > o2.getOrderId() ? 1 : 0;
        }
    }

    /**
     * Lists the entry maps of categories[selectedIndex] and shows nothing until categories has
     * loaded.
     */
    private class PullAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The size check keeps get(selectedIndex) from being called on the empty list before
            // the first successful load.
            return categories.size() > 0 ? ((GameProfileModelV1) categories.get(selectedIndex)).getCategoryList().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return ((GameProfileModelV1) categories.get(selectedIndex)).getCategoryList().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returning the position makes the id passed to onItemClick equal to the entry's
            // index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through the ViewHolder stored in the view's tag, so findViewById
            // runs only when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.game_profile_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_logo);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.digest = (TextView) convertView.findViewById(R.id.tv_digest);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Map model = (Map) ((GameProfileModelV1) categories.get(selectedIndex)).getCategoryList().get(position);
            holder.title.setText((String) model.get("title"));
            holder.digest.setText((String) model.get("digest"));

            String url = (String) model.get("icon");
            // With an empty icon URL the image is cleared, so a recycled row does not keep the
            // previous entry's icon.
            if (ToastUtil.isNotEmpty(url)) {
                ImageLoader.getInstance().displayImage(url, holder.icon, portraitOptions);
            } else {
                holder.icon.setImageDrawable(null);
            }
            return convertView;
        }
    }

    /**
     * Caches one row's child views, stored in the row's tag.
     */
    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView digest;
    }
}
