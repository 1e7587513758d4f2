/*
 * Shows a list of forums fetched from the server and lets the user mark or unmark each one as
 * subscribed, returning the chosen ids to the caller on exit. On create, cached subscriptions are
 * read from the database on a worker thread, copied into subscribedList and subscribeMap on the UI
 * thread, and only then is the forum list requested. pendingRequest selects which URL is built and
 * which parse and finish step the shared HttpHandler runs, and reqStatus carries the server's ret
 * code from the parse step to onFinish. Both handlers hold the activity until onDestroy releases
 * them, after which their callbacks do nothing.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.KeyEvent;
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
import com.zl.bulogame.data.DiscuzModelDao;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.DiscuzModel;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscuzSubscribe extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    private View netWarnView;
    private LoadingEmpty loadingView;
    private ListView listView;
    private PullAdapter adapter;
    private TitleBar titleBar;
    private LayoutInflater inflater;
    /**
     * Rows for the adapter, each a Map with discuz_icon, discuz_id, discuz_name and users_count,
     * appended by parseServerResponse.
     */
    private LinkedList discuzList;
    private DisplayImageOptions pictureOptions;
    private AsyncHttpClient httpClient;
    private int discuzId;
    private HttpHandler httpHandler;
    /**
     * Kind of request in flight: 0 fetches the forum list, 1 joins, 2 cancels, and -1 means none
     * is pending or the last one failed or finished.
     */
    private int pendingRequest = 0;
    /**
     * Server ret code of the last response, 1 after a failed request, and reset to -1 by onFinish
     * once it has been acted on.
     */
    private int reqStatus = -1;
    /**
     * Every row view the adapter has inflated, so subscribe labels can be refreshed on rows that
     * are recycled or off screen.
     */
    private HashSet itemViews;
    MyHandler uiHandler;
    int cancelDiscuzId;
    private int joinDiscuzId;
    DiscuzModelDao subscribeStore;
    /**
     * Subscriptions loaded from the database, kept to detect whether the user's current selection
     * differs from them.
     */
    LinkedList subscribedList;
    /**
     * Current selection, keyed and valued by the same forum id; absence reads back as 0 from
     * get().
     */
    SparseIntArray subscribeMap;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_sift);
        discuzId = PrefsHelper.getInt("key_discuz_id", 28);
        adapter = new PullAdapter();
        httpHandler = new HttpHandler(this);
        httpClient = new AsyncHttpClient();
        discuzList = new LinkedList();
        subscribedList = new LinkedList();
        inflater = getLayoutInflater();
        pictureOptions = buildPictureOptions();
        subscribeStore = new DiscuzModelDao(getApplicationContext());
        uiHandler = new MyHandler(this);
        itemViews = new HashSet();
        subscribeMap = new SparseIntArray();
        
        titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
        titleBar.getLeftButton().setText("返回");
        titleBar.getLeftButton().setOnClickListener(this);
        titleBar.getRightButton().setVisibility(View.INVISIBLE);
        titleBar.getTitle().setText("社区订阅");
        
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        netWarnView = findViewById(R.id.layout_net_warn);
        netWarnView.setOnClickListener(this);
        loadingView = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
        loadingView.setOnClickListener(this);
        // Shows the loading state now; it is finished or failed later in firstGet or
        // loadDataFromServer.
        loadingView.onStart();
        
        // The server request is started from this load's completion message, so the list is only
        // fetched after the cached selection is known.
        loadCacheFromDB();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        httpHandler.release();
        uiHandler.release();
        itemViews.clear();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_net_warn:
                netWarnView.setVisibility(View.GONE);
                // Forces a fresh fetch of the forum list, whatever request kind was recorded
                // before.
                pendingRequest = 0;
                loadDataFromServer();
                break;
            case R.id.btn_left:
                if (hasChangeSubscribe()) {// 订阅信息从无到有或者发生变化
                    Intent data = new Intent();
                    data.putExtra("discuzIds", buildSubscribeString());
                    // Result code 100 with a string such as "5_9_" is sent only when the selection
                    // differs from the cached one; otherwise the caller gets no data.
                    setResult(100, data);
                }
                finish();
                break;
            case R.id.iv_subscribe: {
                // The tag is the forum id set on this button in getView. Toggling changes only the
                // local selection; no request is sent here.
                int tag = (Integer) v.getTag();
                if (!isAttentionDiscuz(tag)) {// 如果未订阅
                    subscribeMap.put(tag, tag);
                }
                else {
                    subscribeMap.delete(tag);
                }
                refreshSubscribeStatus();
            }
                break;
            case R.id.layout_loading_empty:
                // A retry is allowed only when no request is in flight, i.e. after a failure or a
                // finished request.
                if (pendingRequest == -1) {
                    pendingRequest = 0;
                    netWarnView.setVisibility(View.GONE);
                    loadingView.onStart();
                    loadDataFromServer();
                }
                break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id equals the row position because getItemId returns position.
        Map data = (Map) discuzList.get((int) id);
        Intent intent = new Intent(this, GameDiscuz.class);
        intent.putExtra("discuzId", (Integer) data.get("discuz_id"));
        intent.putExtra("name", (String) data.get("discuz_name"));
        startActivity(intent);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back is handled like the title bar's left button, so both exits report a changed
        // selection.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasChangeSubscribe()) {// 订阅信息从无到有或者发生变化
                Intent data = new Intent();
                data.putExtra("discuzIds", buildSubscribeString());
                setResult(100, data);
            }
            finish();
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    private DisplayImageOptions buildPictureOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading()
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .cacheInMemory()
            .cacheOnDisc()
            .showStubImage(R.drawable.transparent_background)
            .displayer(new RoundedBitmapDisplayer(Tools.dpToPx(getApplicationContext(), 3f))).build();
        return options;
    }
    
    /**
     * Joins every selected id with a trailing underscore; SparseIntArray iterates in ascending key
     * order, so ids {9,5} give "5_9_", and an empty selection gives an empty string.
     */
    private String buildSubscribeString() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < subscribeMap.size(); i++) {
            int discuzId = subscribeMap.valueAt(i);
            buffer.append(discuzId + "_");
        }
        return buffer.toString();
    }
    
    /**
     * Relies on the stored value equalling the id and on get() returning 0 when the key is absent,
     * so an id of 0 always reads as not subscribed.
     */
    private boolean isAttentionDiscuz(int disuzId) {
        return subscribeMap.get(disuzId) == 0 ? false : true;
    }
    
    /**
     * Different sizes mean a change; equal sizes mean a change only when some cached id is no
     * longer selected. Example: cached {3,7} and selected {3,8} are both size 2, but 7 is missing,
     * so this returns true.
     */
    private boolean hasChangeSubscribe() {
        boolean ret = false;
        if (subscribedList.size() == subscribeMap.size()) {
            DiscuzModel model;
            for (Iterator<DiscuzModel> it = subscribedList.iterator(); it.hasNext();) {
                model = it.next();
                // a cached subscription that is no longer selected means a change
                if (!isAttentionDiscuz(model.getDiscuzId())) {
                    ret = true;
                    break;
                }
            }
        }
        else {
            ret = true;
        }
        return ret;
    }
    
    private void loadCacheFromDB() {
        // The database read runs off the UI thread; the lists are then filled on the UI thread
        // through uiHandler.
        ThreadPools.getInstance().execute(new Runnable() {
            
            public void run() {
                final LinkedList cached = new LinkedList();
                try {
                    // A parse error is only logged, leaving the cache empty so the screen still
                    // continues with an empty selection.
                    cached.addAll(subscribeStore.loadAll());
                }
                catch (JSONException e) {
                    CrashHandler.printError(e);
                }
                uiHandler.post(new Runnable() {
                    
                    public void run() {
                        subscribedList.addAll(cached);
                        for (DiscuzModel model : (LinkedList<DiscuzModel>) cached) {
                            subscribeMap.put(model.getDiscuzId(), model.getDiscuzId());
                        }
                    }
                });
                // Queued after the posted Runnable on the same handler, so the selection is filled
                // before message 1 starts the server request.
                uiHandler.sendEmptyMessage(1);
            }
        });
    }
    
    private void loadDataFromServer() {
        if (!Tools.isNetworkAvailable((Context) this)) {
            // Without network, case 0 shows the failed state and falls through to also show the
            // network warning; cases 1 and 2 only show the warning.
            switch (pendingRequest) {
                case 0:
                    loadingView.onFailed();
                case 1:
                case 2:
                    netWarnView.setVisibility(View.VISIBLE);
                    break;
            }
            // Marks the request as failed so a tap on the loading view may retry.
            pendingRequest = -1;
        }
        else {
            String url = null;
            if (pendingRequest == 1)// 订阅
                url = "http://u.app.example:5172/user/discuz/join?discuz_id=" + joinDiscuzId;
            else if (pendingRequest == 2)// 取消订阅
                url = "http://u.app.example:5172/user/discuz/canceljoin?discuz_id=" + cancelDiscuzId;
            else if (pendingRequest == 0)// 获取订阅
                url = "http://d.app.example:5172/invitaion/get_discuz_lists?platform=1";
            // The shared cookie store is attached before each request.
            httpClient.setCookieStore(Global.get().getCookie());
            httpClient.get(url, httpHandler);
            CrashHandler.logDebug("DiscuzSubscribe", "url=" + url);
        }
    }
    
    private void refreshSubscribeStatus() {
        // The tag on each row's button is the forum id bound by the latest getView call for that
        // row.
        for (View v : (HashSet<View>) itemViews) {
            if (isAttentionDiscuz(((Integer) ((ViewHolder) v.getTag()).subscribeButton.getTag()))) {
                ((ViewHolder) v.getTag()).subscribeButton.setText("取消");
            }
            else {
                ((ViewHolder) v.getTag()).subscribeButton.setText("订阅");
            }
        }
    }
    
    /**
     * Only resets the label of the row bound to the forum whose cancel just succeeded.
     */
    private void refreshCancelSubscribeStatus() {
        for (View v : (HashSet<View>) itemViews) {
            int id = (Integer) ((ViewHolder) v.getTag()).subscribeButton.getTag();
            if (cancelDiscuzId == id) {
                ((ViewHolder) v.getTag()).subscribeButton.setText("订阅");
            }
        }
    }
    
    /**
     * Scans the whole list and removes the last entry found with this id; if none matches, the
     * list is unchanged.
     */
    private void removeSubscribeDiscuz(int discuzId) {
        DiscuzModel target = null;
        for (Iterator<DiscuzModel> it = subscribedList.iterator(); it.hasNext();) {
            DiscuzModel discuz = it.next();
            if (discuzId == discuz.getDiscuzId()) {
                target = discuz;
            }
        }
        if (target != null)
            subscribedList.remove(target);
    }
    
    /**
     * On ret 0 the joined forum, including the title of its nested topic object, is appended to
     * subscribedList and message 101 refreshes every row label; any missing field throws, which
     * HttpHandler turns into a failure.
     */
    private void parseAttentionResponse(JSONObject response) throws JSONException {
        String msg = response.getString("msg");
        reqStatus = response.getInt("ret");
        CrashHandler.logDebug("DiscuzSubscribe", "关注论坛服务器reqStatus = " + reqStatus);
        CrashHandler.logDebug("DiscuzSubscribe", "关注论坛服务器msg = " + msg);
        if (reqStatus == 0) {
            JSONObject data = response.getJSONObject("result");
            DiscuzModel dbModel = new DiscuzModel();
            dbModel.setDiscuzId(data.getInt("discuz_id"));
            dbModel.setDiscuzName(data.getString("discuz_name"));
            dbModel.setDiscuzIcon(data.getString("discuz_icon"));
            dbModel.setInvitationCount(data.getInt("topic_num"));
            dbModel.setLatestInvitation(data.getJSONObject("topic").getString("topic_title"));
            subscribedList.add(dbModel);
            uiHandler.sendEmptyMessage(101);
        }
    }
    
    /**
     * On ret 0 the cancelled id is kept in cancelDiscuzId for handlerCancelAttention, which runs
     * from onFinish after this parse.
     */
    private void parseCancelAttentionResponse(JSONObject response) throws JSONException {
        String msg = response.getString("msg");
        reqStatus = response.getInt("ret");
        CrashHandler.logDebug("DiscuzSubscribe", "取消关注论坛服务器reqStatus = " + reqStatus);
        CrashHandler.logDebug("DiscuzSubscribe", "取消关注论坛服务器msg = " + msg);
        if (reqStatus == 0) {
            JSONObject data = response.getJSONObject("result");
            cancelDiscuzId = data.getInt("discuz_id");
            removeSubscribeDiscuz(cancelDiscuzId);
        }
    }
    
    /**
     * Appends rows without clearing discuzList, so each successful fetch adds to the rows already
     * shown.
     */
    private void parseServerResponse(JSONObject response) throws JSONException {
        String msg = response.getString("msg");
        reqStatus = response.getInt("ret");
        CrashHandler.logDebug("DiscuzSubscribe", "订阅服务器reqStatus = " + reqStatus);
        CrashHandler.logDebug("DiscuzSubscribe", "订阅服务器msg = " + msg);
        if (reqStatus == 0) {
            JSONArray array = response.getJSONArray("result");
            JSONObject json;
            Map data;
            for (int i = 0; i < array.length(); i++) {
                json = array.getJSONObject(i);
                data = new HashMap();
                data.put("discuz_icon", json.getString("discuz_icon"));
                data.put("discuz_id", json.getInt("discuz_id"));
                data.put("discuz_name", json.getString("discuz_name"));
                data.put("users_count", json.getInt("users_count"));
                discuzList.add(data);
            }
        }
    }
    
    /**
     * Runs from onFinish before reqStatus is reset: 0 shows the list, 2 and 4 leave the screen as
     * is, and anything else, including 1 after a failure, shows the warning and failed state.
     */
    private void firstGet() {
        switch (reqStatus) {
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
     * The database delete runs on a worker thread and message 102 then updates the matching row's
     * label on the UI thread.
     */
    private void handlerCancelAttention() {
        if (reqStatus == 0) {
            ThreadPools.getInstance().execute(new Runnable() {
                
                public void run() {
                    subscribeStore.deleteByDiscuzId(cancelDiscuzId);
                    uiHandler.sendEmptyMessage(102);
                }
            });
        }
    }
    
    /**
     * Static, with release() clearing the activity reference, so messages arriving after onDestroy
     * are dropped.
     */
    static class MyHandler extends Handler {
        
        private DiscuzSubscribe activity;
        
        public MyHandler(DiscuzSubscribe activity_) {
            activity = activity_;
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (activity != null) {
                switch (msg.what) {
                    // Message 1 marks the cache as loaded and starts the server request kind held
                    // in pendingRequest.
                    case 1:// 获取缓存
                        activity.loadDataFromServer();
                        break;
                    case 101:// 刷新订阅按钮
                        activity.refreshSubscribeStatus();
                        break;
                    case 102:// 刷新订阅按钮
                        activity.refreshCancelSubscribeStatus();
                        break;
                }
            }
        }
        
        public void release() {
            activity = null;
        }
    }
    
    /**
     * One instance serves every request kind; it reads pendingRequest to choose the parse step and
     * the finish step.
     */
    private static class HttpHandler extends InlineJsonHandler {
        
        private DiscuzSubscribe activity;
        
        public HttpHandler(DiscuzSubscribe activity_) {
            activity = activity_;
        }
        
        public void release() {
            activity = null;
        }
        
        @Override
        public void onStart() {
        }
        
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (activity != null) {
                try {
                    switch (activity.pendingRequest) {
                        case 0:
                            activity.parseServerResponse(response);
                            break;
                        case 1:
                            activity.parseAttentionResponse(response);
                            break;
                        case 2:
                            activity.parseCancelAttentionResponse(response);
                            break;
                    }
                }
                catch (Exception e) {
                    CrashHandler.printError(e);
                    // A parse error is treated like a network failure, setting reqStatus to 1 so
                    // firstGet shows the failed state.
                    onFailure(e, "");
                }
            }
        }
        
        @Override
        public void onFailure(Throwable e, String responseString) {
            CrashHandler.printError(e);
            if (activity != null)
                activity.reqStatus = 1;
        }
        
        /**
         * Runs after success or failure; the finish step reads reqStatus first, then both fields
         * are reset so the next request starts from a clean state.
         */
        @Override
        public void onFinish() {
            if (activity != null) {
                switch (activity.pendingRequest) {
                    case 0:
                        activity.firstGet();
                        break;
                    case 2:
                        activity.handlerCancelAttention();
                        break;
                }
                activity.pendingRequest = -1;
                activity.reqStatus = -1;
            }
        }
    }
    
    /**
     * Holds a row's child views so getView binds recycled rows without looking them up again.
     */
    static class ViewHolder {
        
        public TextView nameView;
        public TextView invitationCountView;
        public ImageView icon;
        public TextView subscribeButton;
    }
    
    private class PullAdapter extends BaseAdapter {
        
        public int getCount() {
            return discuzList.size();
        }
        
        /**
         * Returns the position itself, not the row's data map.
         */
        public Object getItem(int position) {
            return position;
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rootView = convertView;
            // Only newly inflated rows are added to itemViews; recycled rows are already tracked
            // there.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.discuz_subscribe_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) rootView.findViewById(R.id.iv_icon);
                holder.nameView = (TextView) rootView.findViewById(R.id.tv_name);
                holder.subscribeButton = (TextView) rootView.findViewById(R.id.iv_subscribe);
                holder.subscribeButton.setOnClickListener(DiscuzSubscribe.this);
                holder.invitationCountView = (TextView) rootView.findViewById(R.id.tv_invitation_count);
                rootView.setTag(holder);
                itemViews.add(rootView);
            }
            else {
                holder = (ViewHolder) rootView.getTag();
            }
            Map data = (Map) discuzList.get(position);
            String icon = (String) data.get("discuz_icon");
            String discuzName = (String) data.get("discuz_name");
            // The forum id stored here is what onClick and the refresh methods read back as an
            // Integer.
            holder.subscribeButton.setTag(data.get("discuz_id"));
            holder.nameView.setText(discuzName);
            // The label is followed by the users_count value from the row map.
            holder.invitationCountView.setText("帖子数 " + data.get("users_count"));
            // The image is requested only for a non-empty icon URL; resetViewBeforeLoading in
            // pictureOptions clears a recycled row's previous image while a new one loads.
            if (ToastUtil.isNotEmpty(icon)) {
                ImageLoader.getInstance().displayImage(icon, holder.icon, pictureOptions);
            }
            if (isAttentionDiscuz((Integer) data.get("discuz_id")))
                holder.subscribeButton.setText("取消");
            else
                holder.subscribeButton.setText("订阅");
            return rootView;
        }
    }
}
