/*
 * Shows a news screen: a scrollable row of category labels above a pull-to-refresh list, fed first
 * from a local database cache and then from the server. loadCacheFromRecommendDB reads labels and
 * recommended news on a background executor and posts them to MyHandler on the main thread.
 * MyHandler shows them and, when asked, calls loadDataFromServer, which picks lastid, page and
 * flag from loadMode and categoryId and sends a GET to HttpHandler. HttpHandler parses the answer
 * into newsBuffer (category 0) or topicBuffer (sub category), then calls firstGet, and
 * pullToRefresh on a refresh, to update adapters and footer. Clicks start a new request only while
 * loadMode is -1, so loadMode also serves as the busy flag.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zl.bulogame.executor.BackgroundExecutor;
import com.zl.bulogame.util.AppLog;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.db.LabelDao;
import com.zl.bulogame.db.NewsDao;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.LabelModel;
import com.zl.bulogame.po.NewsModel;
import com.zl.bulogame.po.NewsTopicModel;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻
 */
public class News extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullToRefreshListView.OnRefreshListener {
    private PullToRefreshListView listView;
    private LoadingEmpty loadingEmpty;
    private TitleBar titleBar;
    private FooterView footerView;
    private HorizontalScrollView labelScroll;
    private LinearLayout labelLayout;
    private TextView selectedLabel;

    // 二级分类功能
    private int categoryId;
    private boolean reloadOnRetry;// a label's first load failed: the footer's retry loads it again
    private int loadMode = 0; // 0-首次加载或切换分类 1-下拉刷新 2-加载更多 -1-空闲或加载失败
    private AsyncHttpClient httpClient;
    /**
     * Category labels, refilled from the cache or from the recommended answer's "cat" array;
     * refreshHeadView turns each one into a TextView tagged with its category id.
     */
    List labels;
    private DisplayImageOptions iconOptions;
    private DisplayImageOptions pictureOptions;
    private HttpHandler responseHandler;
    private LabelAdapter labelAdapter;
    private LayoutInflater inflater;
    /**
     * Items of the selected sub category, shown by labelAdapter; parseServerResponseV2 replaces or
     * extends it.
     */
    private List topicList;

    private View smsNotification;
    private View btnSms;

    /**
     * Sent as lastid; loadDataFromServer takes it from the first or last shown item, depending on
     * loadMode.
     */
    private int lastId;
    /**
     * Page number from the last good answer, sent back unchanged; a label switch or a sub category
     * refresh resets it to 0.
     */
    private int page;
    /**
     * ret of the last answer, 1 after a failed request, and -1 again once onFinish has run;
     * firstGet and pullToRefresh branch on it.
     */
    private int resultCode = -1;
    /**
     * Sent as flag; starts at 1 and loadDataFromServer sets it to 0 at the first pull-to-refresh,
     * with nothing in this class setting it back.
     */
    private int flag = 1;

    /**
     * Recommended items shown by newsAdapter; a LinkedList so a refresh can put new items in front
     * with addFirst.
     */
    LinkedList newsList;
    /**
     * Holds only the items parsed from the answer being handled; HttpHandler.onFinish empties it,
     * and topicBuffer, after firstGet has read them.
     */
    private List newsBuffer;
    private List topicBuffer;
    private PullAdapter newsAdapter;
    NewsDao newsDao;
    LabelDao labelDao;
    /**
     * Brings cache results and delayed refresh-complete signals onto the main thread.
     */
    MyHandler handler;
    private List labelViews;
    /**
     * Time of the last back press that showed the exit hint, used to spot a second press within a
     * second.
     */
    private long lastBackTime;
    /**
     * True when no further page is expected; the footer then loads more only if reloadOnRetry is
     * set.
     */
    private boolean loadFinished;
    /**
     * Registered in onCreate for the unread-refresh broadcast action.
     */
    private SmsNotificationReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every collection, adapter and handler is built before any view is wired, since the
        // list's adapter and the cache load use them right away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        labelDao = new LabelDao(getApplicationContext());
        inflater = getLayoutInflater();
        handler = new MyHandler(this);
        responseHandler = new HttpHandler(this);
        httpClient = new AsyncHttpClient();
        labels = new ArrayList<LabelModel>();
        newsDao = new NewsDao(getApplicationContext());
        labelViews = new ArrayList<TextView>();
        labelAdapter = new LabelAdapter();
        newsList = new LinkedList<NewsModel>();
        topicList = new ArrayList<NewsTopicModel>();
        pictureOptions = buildPictureOptions();
        iconOptions = buildIconOptions();
        newsAdapter = new PullAdapter();
        topicBuffer = new ArrayList<NewsTopicModel>();
        newsBuffer = new ArrayList<NewsModel>();
        IntentFilter filter = new IntentFilter("refresh_dyncmic_unread_action");
        smsReceiver = new SmsNotificationReceiver();
        registerReceiver(smsReceiver, filter);

        footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
        footerView.setOnClickListener(this);
        labelScroll = (HorizontalScrollView) findViewById(R.id.hs_label);
        labelLayout = (LinearLayout) findViewById(R.id.layout_label);
        loadingEmpty = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
        loadingEmpty.setOnClickListener(this);
        loadingEmpty.onStart();
        listView = (PullToRefreshListView) findViewById(R.id.list);
        // The footer is added before setAdapter, which older ListView versions require; the list
        // then wraps newsAdapter in a HeaderViewListAdapter, and firstGet unwraps it to see which
        // adapter is shown.
        listView.addFooterView(footerView);
        listView.setAdapter(newsAdapter);
        listView.setOnRefreshListener(this);
        btnSms = findViewById(R.id.btn_sms);
        btnSms.setOnClickListener(this);
        btnSms.setVisibility(View.GONE);
        smsNotification = findViewById(R.id.ic_sms_notification);
        // 标题
        titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
        titleBar.getRightButton().setVisibility(View.INVISIBLE);
        titleBar.getTitle().setText("新闻");
        titleBar.setVisibility(View.GONE);

        // Argument 1 tells MyHandler to go on to the server once the cached news is on screen;
        // loadMode is still 0 and categoryId 0 here, so that request is a first load of the
        // recommended list.
        loadCacheFromRecommendDB(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both handlers drop their reference to this activity, so an answer or a delayed message
        // that arrives after destroy does nothing.
        responseHandler.release();
        handler.release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_loading_empty:
            // Retry from the loading or failure view only when no request is running; it restarts
            // the first load of the current category.
            if (loadMode == -1) {
                loadMode = 0;
                loadingEmpty.onStart();
                loadDataFromServer();
            }
            break;
        case R.id.layout_loading:
            // Runs only while idle. After a failed first load of a label it repeats that load
            // (mode 0); otherwise, while more pages remain, it asks for the next page (mode 2).
            if ((reloadOnRetry || !loadFinished) && loadMode == -1) {
                footerView.startLoading();
                loadMode = reloadOnRetry ? 0 : 2;
                loadDataFromServer();
            }
            break;
        case R.id.btn_sms:
            // 匿名用户先登录, 已登录用户跳转到消息列表
            int type = PrefsHelper.getInt("user.type", 1);
            if (type == 1) {

                Intent intent = new Intent();
                intent.setClass(this, LoginDialog.class);
                startActivity(intent);
            } else {
                if (Global.get().getUserinfo() != null) {
                    smsNotification.setVisibility(View.GONE);
                    // 清空未读消息提示数字
                    PrefsHelper.putInt("unread_count_notify", 0);
                    startActivity(new Intent(this, Notification.class));
                }
            }
            break;
        case R.id.tv_label:
            // The tag is the category id set in refreshHeadView; tapping the label already
            // selected changes nothing.
            if (categoryId != (Integer) v.getTag()) {
                categoryId = (Integer) v.getTag();
                selectedLabel.setTextColor(getResources().getColor(R.color.midLittleBlack));
                selectedLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                ((TextView) v).setTextColor(getResources().getColor(R.color.text_label_color));
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                selectedLabel = (TextView) v;
                // A positive id loads that sub category from the first page; id 0 goes back to the
                // recommended list from the cache.
                if (categoryId > 0) {
                    // An answer still on its way was asked for the label left: it is dropped.
                    responseHandler.release();
                    responseHandler = new HttpHandler(this);
                    lastId = 0;
                    page = 0;
                    loadMode = 0;
                    loadDataFromServer();
                } else {
                    newsList.clear();
                    listView.setAdapter(newsAdapter);
                    footerView.stopLoading("已显示全部内容");
                    reloadOnRetry = false;
                    // Argument 0 shows the cached recommended news without asking the server
                    // again.
                    loadCacheFromRecommendDB(0);
                }
            }
            break;
        // 大图
        case R.id.layout_one_shot:
        case R.id.v_big_picture_matte:
            // The tag is the row position that PullAdapter.getView writes on every bind.
            int position = (Integer) (v.getTag());
            NewsModel model = (NewsModel) (newsList.get(position));
            // adType 0 opens the news page and 1 opens the post with its discuz id and ext id; any
            // other value does nothing.
            if (model.getAdType() == 0) {
                Intent intent = new Intent(this, NewsDetail.class);
                intent.putExtra("url", model.getNewsUrl());
                intent.putExtra("title", selectedLabel.getText());
                startActivity(intent);
                AppLog.log("News", "url=" + model.getNewsUrl());
            } else if (model.getAdType() == 1) {
                Intent intent = new Intent(this, InvitationDetail.class);
                intent.putExtra("discuz_id", model.getDiscuzId());
                intent.putExtra("tie_id", Integer.valueOf(model.getExtId()));
                startActivity(intent);
            }
            break;

            // 三段
        case R.id.layout_1:
            // layout_1, layout_2 and layout_3 read topics 0, 1 and 2; getView shows a slot only
            // when the item has that many topics, so the index exists when the slot is clicked.
            NewsTopicModel n1 = (NewsTopicModel) ((NewsModel) newsList.get((Integer) v.getTag())).getTopics().get(0);
            Intent intent = new Intent(this, NewsDetail.class);
            intent.putExtra("url", n1.getNewsUrl());
            intent.putExtra("title", selectedLabel.getText());
            startActivity(intent);
            break;
        case R.id.layout_2:
            NewsTopicModel n2 = (NewsTopicModel) ((NewsModel) newsList.get((Integer) v.getTag())).getTopics().get(1);
            intent = new Intent(this, NewsDetail.class);
            intent.putExtra("url", n2.getNewsUrl());
            intent.putExtra("title", selectedLabel.getText());
            startActivity(intent);
            break;
        case R.id.layout_3:
            NewsTopicModel n3 = (NewsTopicModel) ((NewsModel) newsList.get((Integer) v.getTag())).getTopics().get(2);
            intent = new Intent(this, NewsDetail.class);
            intent.putExtra("url", n3.getNewsUrl());
            intent.putExtra("title", selectedLabel.getText());
            startActivity(intent);
            AppLog.log("News", "title=" + selectedLabel.getText());
            break;
        case R.id.layout_news_label:
            // The row's tag is its LabelViewHolder, and its title tag holds the row position in
            // topicList.
            LabelViewHolder viewHolder = (LabelViewHolder) v.getTag();
            NewsTopicModel n4 = (NewsTopicModel) (topicList.get((Integer) viewHolder.title.getTag()));
            intent = new Intent(this, NewsDetail.class);
            intent.putExtra("url", n4.getNewsUrl());
            intent.putExtra("title", selectedLabel.getText());
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two back presses within 1000 ms close the screen. Example: a press at t shows the
            // hint; a second at t+800 finishes, while one at t+1500 shows the hint again and
            // restarts the timer.
            if (System.currentTimeMillis() - lastBackTime > 1000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackTime = System.currentTimeMillis();
            } else {
                finish();
            }
        } else {
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }

    @Override
    public void onRefresh() {
        // Mode 1 makes loadDataFromServer use the newest item's id and makes onFinish run
        // pullToRefresh before firstGet.
        loadMode = 1;
        loadDataFromServer();
    }

    /**
     * Static class with a back-reference that release() clears, so it does not hold the activity;
     * each callback checks that reference first.
     */
    private static class HttpHandler extends InlineJsonHandler {
        private News news;

        public HttpHandler(News news) {
            this.news = news;
        }

        public void release() {
            news = null;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
            try {
                if (news != null) {
                    // A loadMode of -1 matches no case, so the answer is ignored; otherwise
                    // categoryId chooses between the sub category parser and the recommended
                    // parser.
                    switch (news.loadMode) {
                    case 0:
                    case 1:
                    case 2:
                        if (news.categoryId > 0) {
                            news.parseServerResponseV2(jsonObject);
                        } else {
                            news.parseServerResponse(jsonObject);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                AppLog.log(e);
                // A parse error, such as a missing key, is treated like a network failure, so
                // resultCode becomes 1 and firstGet takes its failure branch.
                onFailure(e, "");
            }
        }

        @Override
        public void onFailure(Throwable e, String msg) {
            AppLog.log(e);
            if (news != null) {
                news.resultCode = 1;
            }
        }

        @Override
        public void onFinish() {
            // Order matters: firstGet reads resultCode and topicBuffer's size, so both buffers are
            // cleared and the idle state set only afterwards.
            if (news != null) {
                switch (news.loadMode) {
                case 0:
                case 2:
                    news.firstGet();
                    break;
                case 1:
                    // On a refresh the pull header is closed first, then the list, footer and
                    // adapter are updated as for any load.
                    news.pullToRefresh();
                    news.firstGet();
                    break;
                }
                news.newsBuffer.clear();
                news.topicBuffer.clear();
                // Back to idle, so footer and retry clicks can start the next request.
                news.loadMode = -1;
                news.resultCode = -1;

            }
        }
    }

    // 0: 结束下拉刷新; 1: 显示数据库缓存的新闻
    static class MyHandler extends Handler {
        private News news;

        public MyHandler(News news) {
            this.news = news;
        }

        @Override
        public void handleMessage(Message msg) {
            if (news != null) {
                switch (msg.what) {
                case 0:
                    // Sent 1000 ms after a refresh outcome, letting the success, latest or failure
                    // state stay visible before the header closes.
                    news.listView.onRefreshComplete();
                    break;
                case 1:
                    // Builds the label bar from the labels the background task just read, then
                    // shows the cached news in place of whatever the list held.
                    news.refreshHeadView();
                    news.newsList.clear();
                    news.newsList.addAll((Collection) msg.obj);
                    news.newsAdapter.notifyDataSetChanged();
                    // The loading view and "all shown" footer appear only when the cache had
                    // items; with an empty cache the loading view stays until the server answers.
                    if (news.newsList.size() > 0) {
                        news.loadingEmpty.onFinish();
                        news.footerView.stopLoading("已显示全部内容");
                        news.loadFinished = true;
                        news.listView.setSelection(news.newsList.size() - 1);
                    }
                    // arg1 carries the what argument of loadCacheFromRecommendDB: 1 continues with
                    // a server request, 0 only shows the cache.
                    if (msg.arg1 == 1) {
                        news.loadDataFromServer();
                    }
                    break;
                }
            }
        }

        public void release() {
            news = null;
        }
    }

    /**
     * Rebuilds the label bar from labels; with an empty list the bar is left as it was. The first
     * label is highlighted and becomes selectedLabel, which onClick and the detail intents use.
     */
    private void refreshHeadView() {
        if (labels.size() > 0) {
            labelViews.clear();
            labelLayout.removeAllViews();
            for (int i = 0; i < labels.size(); i++) {
                TextView view = (TextView) inflater.inflate(R.layout.game_discuz_label, null);
                labelLayout.addView(view);
                // addView without params gives the child LinearLayout.LayoutParams, which is why
                // the cast holds; the params are read after adding for that reason.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.width = (int) (this.getResources().getDimension(R.dimen.discuz_label_width));
                params.height = (int) (this.getResources().getDimension(R.dimen.discuz_label_height));
                if (i == 0) {
                    view.setTextColor(getResources().getColor(R.color.text_label_color));
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    selectedLabel = view;
                } else {
                    // Each label after the first gets a 14 dp left margin, so the labels are
                    // spaced without a leading gap.
                    params.setMargins(AppUtil.dp2px(getApplicationContext(), 14), 0, 0, 0);
                }
                view.setOnClickListener(this);
                view.setText(((LabelModel) labels.get(i)).getCategoryName());
                view.setTag(((LabelModel) labels.get(i)).getCategoryId());
                labelViews.add(view);
            }
            labelScroll.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Options for wide pictures: rectangular stub and failure images, memory and disk caching, and
     * a reset before loading so a recycled view does not show the last bitmap.
     */
    private DisplayImageOptions buildPictureOptions() {
        return new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory().cacheOnDisc().showStubImage(R.drawable.ic_load_image_ract_default)
                .showImageOnFail(R.drawable.ic_load_image_ract_fail)
                .showImageForEmptyUri(R.drawable.ic_load_image_ract_fail).build();
    }

    /**
     * Same as the picture options but with square placeholders, used for topic thumbnails.
     */
    private DisplayImageOptions buildIconOptions() {
        return new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory().cacheOnDisc().showStubImage(R.drawable.ic_load_image_square_default)
                .showImageOnFail(R.drawable.ic_load_image_square_fail)
                .showImageForEmptyUri(R.drawable.ic_load_image_square_fail).build();
    }

    /**
     * Caches the subviews of one news_recommend_item row, which holds a one-picture layout, a
     * big-picture layout and three topic slots; getView shows only the parts an item needs.
     */
    static class ViewHolder {
        View layout1; // 三段
        View layout2;
        View layout3;
        TextView title1;
        TextView title2;
        TextView title3;
        TextView date;

        TextView bigPictureIntro;// 一个图像
        ImageView bigPictureIcon;
        View bigPictureMatte;
        View bigPictureLayout;

        TextView oneShotDate; // 一个图标
        TextView oneShotContent;
        TextView oneShotTitle;
        ImageView oneShotIcon;
        View oneShotLayout;

        TextView content1; // 三段内容
        TextView content2;
        TextView content3;
        ImageView icon1;
        ImageView icon2;
        ImageView icon3;

    }

    private class PullAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return newsList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the item; click handling reads newsList directly by
            // position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vHolder;

            // Click listeners are attached once when a row is inflated; the position tags below
            // are written on every bind because a recycled row may now stand for another item.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.news_recommend_item, null);
                vHolder = new ViewHolder();
                vHolder.bigPictureIcon = (ImageView) convertView.findViewById(R.id.iv_big_picture);
                vHolder.bigPictureIntro = (TextView) convertView.findViewById(R.id.tv_big_picture_intro);
                vHolder.bigPictureMatte = convertView.findViewById(R.id.v_big_picture_matte);

                vHolder.content1 = (TextView) convertView.findViewById(R.id.tv_content_1);
                vHolder.content2 = (TextView) convertView.findViewById(R.id.tv_content_2);
                vHolder.content3 = (TextView) convertView.findViewById(R.id.tv_content_3);

                vHolder.date = (TextView) convertView.findViewById(R.id.tv_date);

                vHolder.icon1 = (ImageView) convertView.findViewById(R.id.iv_icon_1);
                vHolder.icon2 = (ImageView) convertView.findViewById(R.id.iv_icon_2);
                vHolder.icon3 = (ImageView) convertView.findViewById(R.id.iv_icon_3);

                vHolder.layout1 = convertView.findViewById(R.id.layout_1);
                vHolder.layout2 = convertView.findViewById(R.id.layout_2);
                vHolder.layout3 = convertView.findViewById(R.id.layout_3);
                vHolder.bigPictureLayout = convertView.findViewById(R.id.layout_big_picture);
                vHolder.oneShotLayout = convertView.findViewById(R.id.layout_one_shot);
                vHolder.oneShotContent = (TextView) convertView.findViewById(R.id.tv_one_shot_content);
                vHolder.oneShotDate = (TextView) convertView.findViewById(R.id.tv_one_shot_date);
                vHolder.oneShotIcon = (ImageView) convertView.findViewById(R.id.iv_one_shot_big_picture);
                vHolder.oneShotTitle = (TextView) convertView.findViewById(R.id.tv_one_shot_title);

                vHolder.title1 = (TextView) convertView.findViewById(R.id.tv_title_1);
                vHolder.title2 = (TextView) convertView.findViewById(R.id.tv_title_2);
                vHolder.title3 = (TextView) convertView.findViewById(R.id.tv_title_3);

                vHolder.bigPictureMatte.setOnClickListener(News.this);
                vHolder.layout1.setOnClickListener(News.this);
                vHolder.layout2.setOnClickListener(News.this);
                vHolder.layout3.setOnClickListener(News.this);
                vHolder.oneShotLayout.setOnClickListener(News.this);

                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }
            vHolder.layout1.setTag((Integer) position);
            vHolder.layout2.setTag((Integer) position);
            vHolder.layout3.setTag((Integer) position);
            vHolder.oneShotLayout.setTag((Integer) position);
            vHolder.bigPictureMatte.setTag((Integer) position);

            NewsModel model = (NewsModel) newsList.get(position);

            // Both date and both picture views get the same values, since only the one-picture or
            // the big-picture layout is visible for a given item.
            vHolder.date.setText(AppUtil.formatTime(getApplicationContext(), model.getDateline(), false));
            vHolder.oneShotDate.setText(AppUtil.formatTime(getApplicationContext(), model.getDateline(), false));

            vHolder.oneShotContent.setText(model.getDescription());
            vHolder.oneShotTitle.setText(model.getTitle());
            ImageLoader.getInstance().displayImage(model.getImage(), vHolder.bigPictureIcon, pictureOptions);

            vHolder.bigPictureIntro.setText(model.getDescription());
            ImageLoader.getInstance().displayImage(model.getImage(), vHolder.oneShotIcon, pictureOptions);

            List topics = model.getTopics();
            // No topics shows the one-picture layout; one to three topics show the big picture
            // plus that many topic slots, and the rest are hidden.
            if (topics.size() == 0) {
                vHolder.layout1.setVisibility(View.GONE);
                vHolder.layout2.setVisibility(View.GONE);
                vHolder.layout3.setVisibility(View.GONE);
                vHolder.bigPictureLayout.setVisibility(View.GONE);
                vHolder.oneShotLayout.setVisibility(View.VISIBLE);
            } else if (topics.size() == 1) {
                vHolder.layout1.setVisibility(View.VISIBLE);
                vHolder.layout2.setVisibility(View.GONE);
                vHolder.layout3.setVisibility(View.GONE);
                vHolder.bigPictureLayout.setVisibility(View.VISIBLE);
                vHolder.oneShotLayout.setVisibility(View.GONE);
            } else if (topics.size() == 2) {
                vHolder.layout1.setVisibility(View.VISIBLE);
                vHolder.layout2.setVisibility(View.VISIBLE);
                vHolder.layout3.setVisibility(View.GONE);
                vHolder.bigPictureLayout.setVisibility(View.VISIBLE);
                vHolder.oneShotLayout.setVisibility(View.GONE);
            } else if (topics.size() == 3) {
                vHolder.layout1.setVisibility(View.VISIBLE);
                vHolder.layout2.setVisibility(View.VISIBLE);
                vHolder.layout3.setVisibility(View.VISIBLE);
                vHolder.bigPictureLayout.setVisibility(View.VISIBLE);
                vHolder.oneShotLayout.setVisibility(View.GONE);
            }

            // Fills at most three slots, matching the three topic views in the row.
            for (int i = 0; i < topics.size(); i++) {
                NewsTopicModel topic = (NewsTopicModel) topics.get(i);

                if (i == 0) {
                    vHolder.content1.setText(topic.getContent());
                    vHolder.title1.setText(topic.getTitle());
                    ImageLoader.getInstance().displayImage(topic.getImage(), vHolder.icon1, iconOptions);
                } else if (i == 1) {
                    vHolder.content2.setText(topic.getContent());
                    vHolder.title2.setText(topic.getTitle());
                    ImageLoader.getInstance().displayImage(topic.getImage(), vHolder.icon2, iconOptions);
                } else if (i == 2) {
                    vHolder.content3.setText(topic.getContent());
                    vHolder.title3.setText(topic.getTitle());
                    ImageLoader.getInstance().displayImage(topic.getImage(), vHolder.icon3, iconOptions);
                }
            }

            return convertView;
        }

    }

    // 显示二级分类新闻列表的适配器
    private class LabelAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return topicList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LabelViewHolder tipViewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.news_label_item, null);
                tipViewHolder = new LabelViewHolder();
                tipViewHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
                tipViewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                tipViewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(tipViewHolder);
                // The listener is set once per inflated row; the position it needs is rewritten
                // into the title tag on each bind.
                convertView.setOnClickListener(News.this);
            } else {
                tipViewHolder = (LabelViewHolder) convertView.getTag();
            }
            NewsTopicModel model = (NewsTopicModel) topicList.get(position);
            tipViewHolder.content.setText(model.getContent());
            tipViewHolder.title.setText(model.getTitle());
            tipViewHolder.title.setTag((Integer) position);

            ImageLoader.getInstance().displayImage(model.getImage(), tipViewHolder.icon, iconOptions);
            return convertView;
        }
    }

    static class LabelViewHolder {
        ImageView icon;
        TextView content;
        TextView title;
    }

    /**
     * Reads labels and cached news on the background executor and posts them as message 1; labels
     * is filled here, off the main thread, before the message is sent.
     */
    private void loadCacheFromRecommendDB(final int what) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    labels.clear();
                    labels.addAll(labelDao.getLabels(4097));
                    List temp = newsDao.query();

                    Message msg = handler.obtainMessage(1);
                    msg.arg1 = what;
                    msg.obj = temp;
                    msg.sendToTarget();

                } catch (JSONException e) {
                    AppLog.log(e);
                }

            }
        });
    }

    /**
     * Replaces the whole cache on the background executor: the news rows are cleared and rewritten
     * from newsList, and the labels stored under the same token as loadCacheFromRecommendDB reads
     * are replaced.
     */
    private void saveCache2DB() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AppLog.log("News", "缓存新闻数据, 当前数据库有" + newsDao.getCount() + "条数据");
                try {
                    newsDao.clear();
                    newsDao.insert(newsList);
                    labelDao.deleteLabels(4097);
                    labelDao.insertLabels(labels);
                } catch (JSONException e) {
                    AppLog.log(e);
                }
            }
        });
    }

    private void loadDataFromServer() {

        // Without a network each mode gets its own failure feedback, and loadMode returns to -1 at
        // once, since no request starts.
        if (!AppUtil.isNetworkAvailable(this)) {
            switch (loadMode) {
            case 0:
                loadingEmpty.onFailed();
                reloadOnRetry = true;// as a failed answer does: the footer's retry loads the label
                break;
            case 1:
                listView.onRefreshFail();
                // Closes the pull header after 1000 ms, as pullToRefresh does after a real answer.
                handler.sendEmptyMessageDelayed(0, 1000);
                break;
            case 2:
                footerView.stopLoading("无法连接到服务器,请检查网络配置");
                break;
            }
            loadMode = -1;
        } else {
            switch (loadMode) {
            case 0:
                if (categoryId == 0) { // 推荐
                    // A first load of the recommended list continues from the last cached item, or
                    // from 0 when the list is empty; a sub category keeps the lastId of 0 set by
                    // the label click.
                    lastId = newsList.size() > 0 ? ((NewsModel) newsList.getLast()).getLastId() : 0;
                }
                break;
            case 1:
                flag = 0;
                if (categoryId > 0) { // 二级
                    lastId = topicList.size() > 0 ? ((NewsTopicModel) topicList.get(0)).getLastId() : 0;
                    page = 0;
                    lastId = 0;
                } else { // 一级
                    // A recommended refresh sends the id of the newest, first item, so the server
                    // can answer with items after it.
                    lastId = newsList.size() > 0 ? ((NewsModel) newsList.getFirst()).getLastId() : 0;
                }
                break;
            case 2:
                if (categoryId > 0) {
                    // Loading more in a sub category continues from the last shown topic, e.g.
                    // lastid=37 when the last row's id is 37.
                    lastId = ((NewsTopicModel) topicList.get(topicList.size() - 1)).getLastId();
                }
                break;
            }
            // The query carries the category, cursor id, page and flag chosen above.
            String url = "http://api.example:5172/index.php/news/lists?catid=" + categoryId + "&lastid=" + lastId + "&page=" + page + "&flag=" + flag;

            // The shared cookie store is set before every request, so the session at the time of
            // the request is used.
            httpClient.setCookieStore(Global.get().getCookie());
            httpClient.get(url, responseHandler);
            AppLog.log("News", "url=" + url);
        }
    }

    private void parseServerResponse(JSONObject jsonObject) throws JSONException {

        String mgtVal = jsonObject.getString("msg");

        // ret 0 means items follow; any other value leaves lists untouched and is handled by
        // firstGet.
        resultCode = jsonObject.getInt("ret");
        JSONArray jsValue;

        AppLog.log("News", "新闻列表服务器reqStatus = " + resultCode);
        AppLog.log("News", "新闻列表服务器msg = " + mgtVal);

        if (resultCode == 0) {
            JSONObject obj = jsonObject.getJSONObject("result");

            page = obj.getInt("page");
            // Labels are replaced from the answer, so refreshHeadView in firstGet shows the
            // server's categories.
            labels.clear();
            jsValue = obj.getJSONArray("cat");
            for (int i = 0; i < jsValue.length(); i++) {
                JSONObject labJsObject = jsValue.getJSONObject(i);
                LabelModel label = new LabelModel();
                label.setCategoryToken(4097);
                label.setCategoryId(labJsObject.getInt("catid"));
                label.setCategoryName(labJsObject.getString("name"));

                labels.add(label);
            }

            jsValue = obj.getJSONArray("content");

            // Every field is read with getInt, getLong or getString, so one missing key throws and
            // the whole answer fails through onFailure.
            for (int i = 0; i < jsValue.length(); i++) {

                JSONObject item = jsValue.getJSONObject(i);
                NewsModel news = new NewsModel();
                news.setLastId(item.getInt("id"));
                news.setDateline(item.getLong("dateline"));
                news.setDescription(item.getString("description"));
                news.setImage(item.getString("image"));
                news.setTitle(item.getString("title"));
                news.setAdType(item.getInt("mtype"));
                news.setDiscuzId(item.getInt("discuz_id"));
                news.setExtId(item.getInt("extid"));
                news.setNewsUrl(item.getString("url"));

                List<NewsTopicModel> topics = new ArrayList<NewsTopicModel>();
                JSONArray topicArray = item.getJSONArray("news_list");

                for (int j = 0; j < topicArray.length(); j++) {
                    JSONObject topicObj = topicArray.getJSONObject(j);
                    NewsTopicModel topic = new NewsTopicModel();
                    topic.setLastId(topicObj.getInt("id"));
                    topic.setNewsId(topicObj.getInt("news_id"));
                    topic.setCategoryId(topicObj.getInt("catid"));
                    topic.setTitle(topicObj.getString("title"));
                    topic.setImage(topicObj.getString("thumb"));
                    topic.setDateline(topicObj.getLong("dateline"));
                    topic.setContent(topicObj.getString("digest"));
                    topic.setAuthor(topicObj.getString("author"));
                    topic.setSource(topicObj.getString("source"));
                    topic.setNewsUrl(topicObj.getString("url"));
                    topic.setDescription(topicObj.getString("description"));

                    topics.add(topic);
                }

                news.setTopics(topics);

                newsBuffer.add(news);

            }

            // An empty answer leaves newsList as it was in every mode.
            if (loadMode == 0 && newsBuffer.size() > 0) {
                newsList.clear();
                newsList.addAll(newsBuffer);
            } else if (loadMode == 1 && newsBuffer.size() > 0) {
                // Each new item goes to the front in turn, so the answer's order ends up reversed:
                // buffer [A, B, C] on list [X] gives [C, B, A, X].
                Iterator<NewsModel> iterator = newsBuffer.iterator();
                while (iterator.hasNext()) {
                    newsList.addFirst(iterator.next());
                }
            } else if (loadMode == 2 && newsBuffer.size() > 0) {
                AppLog.log("News", "scroll to load");
                newsList.addAll(newsBuffer);
            }
        }
    }

    /**
     * Parses a flat list of sub category topics into topicBuffer; only ret 0 changes topicList.
     */
    private void parseServerResponseV2(JSONObject jsonObject) throws JSONException {
        String mgtVal = jsonObject.getString("msg");
        JSONObject obj;
        JSONArray jsValue;
        resultCode = jsonObject.getInt("ret");

        AppLog.log("News", "新闻列表服务器reqStatus = " + resultCode);
        AppLog.log("News", "新闻列表服务器msg = " + mgtVal);

        if (resultCode == 0) {
            obj = jsonObject.getJSONObject("result");
            page = obj.getInt("page");
            jsValue = obj.getJSONArray("content");

            for (int i = 0; i < jsValue.length(); i++) {
                JSONObject item = jsValue.getJSONObject(i);
                NewsTopicModel topic = new NewsTopicModel();
                topic.setLastId(item.getInt("id"));
                topic.setNewsId(item.getInt("news_id"));
                topic.setCategoryId(item.getInt("catid"));
                topic.setTitle(item.getString("title"));
                topic.setImage(item.getString("thumb"));
                topic.setDateline(item.getLong("dateline"));
                topic.setContent(item.getString("digest"));
                topic.setAuthor(item.getString("author"));
                topic.setSource(item.getString("source"));
                topic.setNewsUrl(item.getString("url"));
                topic.setDescription(item.getString("description"));

                topicBuffer.add(topic);
            }

            // 首次加载或下拉刷新时替换列表
            if ((loadMode == 0 || loadMode == 1) && topicBuffer.size() > 0) {
                topicList.clear();
                topicList.addAll(topicBuffer);
            } else if (loadMode == 2 && topicBuffer.size() > 0) {
                AppLog.log("News", "scroll to load");
                topicList.addAll(topicBuffer);
            } else if (loadMode == 0 && topicBuffer.size() < 1) {
                topicList.clear();
            }

        }
    }

    /**
     * Applies the outcome of a request to the views after parsing; it also clears reloadOnRetry,
     * which only the failure branch sets again.
     */
    private void firstGet() {
        reloadOnRetry = false;
        switch (resultCode) {
        case 0:
            // The adapter is swapped only when the list shows the other one: coming from the
            // recommended list, or after a label's failed first load left it. Moving between sub
            // categories keeps labelAdapter and just notifies it.
            ListAdapter shown = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            if (categoryId > 0) {
                if (shown != labelAdapter) {
                    listView.setAdapter(labelAdapter);
                }

                labelAdapter.notifyDataSetChanged();
                footerView.setVisibility(View.VISIBLE);
                // A full page of 10 means more may follow: 10 items show "点击查看更多", while 7 mark
                // the list finished.
                if (topicBuffer.size() < 10) {
                    loadFinished = true;
                    footerView.stopLoading("已显示全部内容");
                } else {
                    loadFinished = false;
                    footerView.stopLoading("点击查看更多");
                }
            } else {
                // The label bar is rebuilt because the recommended answer replaced labels, which
                // also moves the highlight back to the first label.
                refreshHeadView();
                if (shown != newsAdapter) {
                    listView.setAdapter(newsAdapter);
                }
                newsAdapter.notifyDataSetChanged();
                footerView.stopLoading("已显示全部内容");
                // After a refresh the list stays where it is; other loads scroll to the last item.
                if (loadMode != 1) {
                    listView.setSelection(newsList.size() - 1);
                }
                loadFinished = true;
                // Every good recommended answer rewrites the local cache with the list now shown.
                saveCache2DB();
            }
            loadingEmpty.onFinish();
            break;
        // ret 4 means there is nothing new. Outside a refresh this marks the list finished; during
        // a refresh the footer offers more unless the list is already finished.
        case 4:
            if (loadMode != 1) {
                loadFinished = true;
                footerView.stopLoading("已显示全部内容");
            } else {
                footerView.stopLoading(loadFinished ? "已显示全部内容" : "点击查看更多");
            }
            break;
        // ret 2 leaves the list and footer as they were.
        case 2:
            break;
        default:
            // Covers other ret values and resultCode 1 from failed or unparsable requests; only a
            // first load arms the retry to reload the label.
            if (loadMode != 1) {
                footerView.stopLoading("加载失败，点击重试");
            }
            reloadOnRetry = loadMode == 0;
            loadingEmpty.onFailed();
            break;
        }
    }

    /**
     * Chooses the pull header's end state from resultCode: 0 success, 4 nothing newer, anything
     * else failure; each case closes the header after 1000 ms through message 0.
     */
    private void pullToRefresh() {
        if (resultCode == 0) {
            listView.onRefreshSuccess();
            handler.sendEmptyMessageDelayed(0, 1000);
        } else if (resultCode == 4) {
            listView.onRefreshLatest();
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            listView.onRefreshFail();
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * Its onReceive takes no action on the broadcast.
     */
    public class SmsNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }
}
