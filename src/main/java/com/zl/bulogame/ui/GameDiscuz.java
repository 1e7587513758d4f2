/*
 * Shows one game board's forum home: a header with the board's name, logo, mood, topic count,
 * advert and label tabs, above a pull-to-refresh list of topics. loadCacheFromDB reads the cached
 * head and topics on a pool thread and hands them to MyHandler. When the cache holds no topics, it
 * asks MyHandler to start a server request instead. loadDataFromServer builds the request from
 * requestMode and the paging fields; HttpHandler parses the reply into newTopics, merges it into
 * invitations, then calls firstGet or pullToRefresh and resets requestMode, resultCode and
 * newTopics. Label 0 uses PullAdapter and the first parser; a label id above 0 uses
 * LabelPullAdapter and parseServerResponseV2, and both adapters read the one shared invitations
 * list.
 */
package com.zl.bulogame.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannedString;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.auth.UserAuth;
import com.zl.bulogame.data.GameDiscuzHeadDao;
import com.zl.bulogame.data.GameDiscuzInvitationDao;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.GameDiscuzHeadModel;
import com.zl.bulogame.po.GameDiscuzInvitationModel;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.EmojiParser;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛首页界面
 */
@SuppressLint("HandlerLeak")
public class GameDiscuz extends Activity implements View.OnClickListener,
        AbsListView.OnScrollListener, PullToRefreshListView.OnRefreshListener {

    /**
     * 更新个人信息 {@link BroadcastReceiver}
     */
    @Deprecated
    public class LoadUserinfoReceiver extends BroadcastReceiver {
        /**
         * Acts on the end of a user-info load. Code 17 does nothing, and -1 and 16 only show a
         * toast. Any other code, with a user now loaded, finishes the action that onClick saved in
         * pendingActionId before it asked for login: opening the own profile, or opening the
         * publishing screen with the board's labels.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            int errorCode = intent.getIntExtra("errorCode", 0);
            // A broadcast without the extra reads as 0, so it takes the action branch.
            if (errorCode != 17) {
                if (errorCode == -1) {
                    ToastUtil.show(GameDiscuz.this,
                            "[加载]受伤了，让时间来治疗我吧");
                } else if (errorCode == 16) {
                    ToastUtil.show(GameDiscuz.this,
                            "[加载]网络不给力额..");
                } else if (Global.get().getUserinfo() != null) {
                    if (pendingActionId == R.id.btn_profile) {
                        Intent i = new Intent();
                        i.setClass(GameDiscuz.this, MyProfile.class);
                        i.putExtra("fuid", Global.get().getUserinfo().getUid());
                        startActivity(i);
                    } else if (pendingActionId == R.id.btn_post_topic) {
                        Intent i = new Intent(
                                "com.zl.bulogame.action.PUBLISH_INVITATION");
                        i.putExtra("discuz_id", discuzId);
                        // Ids and names go into two parallel arrays in labelList order, so index j
                        // of one matches index j of the other. With no labels, neither extra is
                        // added.
                        if (labelList.size() > 0) {
                            int[] ids = new int[labelList.size()];
                            String[] names = new String[labelList.size()];
                            int j = 0;
                            for (Map<String, Object> label : labelList) {
                                ids[j] = (Integer) label.get("id");
                                names[j] = (String) label.get("name");
                                j++;
                            }
                            i.putExtra("id", ids);
                            i.putExtra("name", names);
                        }
                        // 10 is the same request code as REQUEST_POST_TOPIC, so the result comes
                        // back through onActivityResult like a post made from onClick.
                        startActivityForResult(i, 10);
                    }
                    // Cleared only once a user is loaded, so a later load broadcast does not
                    // repeat the action; after a failed load, the pending action stays for the
                    // next success.
                    pendingActionId = 0;
                }
            }
        }
    }

    /**
     * 切换论坛 {@link BroadcastReceiver}
     */
    public class ChangeDiscuzReceiver extends BroadcastReceiver {
        /**
         * Reloads the page for the board id held in prefs, the same path onActivityResult takes
         * after a board change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            CrashHandler.logDebug(TAG, "切换坛子广播");
            changeDiscuz();
        }
    }

    /**
     * 有新的论坛聊天消息和新的论坛通知信息 {@link BroadcastReceiver}
     */
    public class SmsNotificationReceiver extends BroadcastReceiver {

        /**
         * Mirrors Global's new-message state on the dot, both showing and hiding it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Global.areNewMessage()) {
                smsDot.setVisibility(View.VISIBLE);
            } else {
                smsDot.setVisibility(View.GONE);
            }
        }
    }

    private static final String TAG = "GameDiscuz";
    /**
     * Message codes for MyHandler: hide the refresh header, show topics read from the cache, start
     * a request in the current requestMode, or start a refresh with the pull header shown.
     */
    private static final int MSG_HIDE_REFRESH = 0;
    private static final int MSG_LOAD_CACHE_FROM_DB = 100;
    private static final int MSG_START_REQUEST = 101;
    private static final int MSG_START_REFRESH = 102;

    /**
     * Codes from UserAuth's verify callback, as the onClick callbacks read them; firstGet also
     * shows the offline dialog when the server's ret equals RESULT_LOGOUT.
     */
    private static final int RESULT_LOGOUT = 2;
    private static final int RESULT_TIME_OUT = 1;
    /**
     * Request codes for the activities opened from topics, the advert, the post button and the
     * board switch.
     */
    private static final int REQUEST_POST_TOPIC = 10;
    private static final int REQUEST_CHANGE_DISCUZ = 11;
    /**
     * Sent as the flag query parameter; every branch of loadDataFromServer sets it to 0.
     */
    private int pageFlag = 0;
    /**
     * Sent as the dateline parameter; refresh and reload reset it to 0, and load-more leaves it as
     * it is.
     */
    private long dateline;
    /**
     * Sort id of the last topic shown, sent so a load-more page starts after it; 0 for refresh and
     * reload.
     */
    private int lastId;
    /**
     * Set when a page or cache brings fewer than 10 topics; while true, a footer tap does not load
     * more. Cleared by refresh, label change and board change.
     */
    private boolean noMore;
    private boolean reloadOnRetry;// a label's or board's first load failed: the footer's retry loads it again
    /**
     * 0 is the 综合 tab; ids above 0 are the server's custom labels. The value picks the parser, the
     * adapter, the cache rows and the prefs key of the timestamp. Tabs tagged -1 or -2 open other
     * screens and never become labelId.
     */
    private int labelId;
    /**
     * Three quarters of the screen width, for example 810 px on a 1080 px screen; fixSize caps
     * label-row pictures at this width.
     */
    private int imageMaxWidth;
    private int screenWidth;
    private LoadUserinfoReceiver userinfoReceiver;
    private SmsNotificationReceiver smsReceiver;
    private ChangeDiscuzReceiver changeDiscuzReceiver;
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions pictureOptions;
    private AlphaAnimation fadein;
    private View headView;
    private PullToRefreshListView listView;
    private PullAdapter pullAdapter;
    private LabelPullAdapter labelAdapter;
    private HttpHandler responseHandler;
    private AsyncHttpClient httpClient;
    /**
     * -1 while idle, the ret value from a parser after a reply, or 1 after a failed request.
     * firstGet and pullToRefresh choose their branch by it, and HttpHandler.onFinish sets it back
     * to -1.
     */
    private int resultCode = -1;
    private View discuzChangeBtn;
    private View smsBtn;
    private TextView topicCountText;
    private TextView moodText;
    private ImageView gameLogo;
    private ImageView friendBtn;
    private ImageView sweepstakeBtn;
    private ImageView groupChatBtn;
    private ImageView propMallBtn;
    private ImageView profileBtn;
    private ImageView activityBtn;
    private ImageView gameProfileBtn;
    private LayoutInflater inflater;
    private LinearLayout labelLayout;
    private View postTopicBtn;
    private List<View> labelViews;
    private TitleBar titleBar;
    private Advert advertView;
    private FooterView footerView;
    private OfflineView offlineView;
    private Dialog offlineDialog;
    private View netWarnView;
    private LoadingEmpty loadingView;
    private GameDiscuzInvitationDao invitationCacheDao;
    private GameDiscuzHeadDao headCacheDao;
    /**
     * Board id at creation; refreshHeadView shows the group-chat button only when it is 1, and a
     * later board change does not alter it.
     */
    private int initialDiscuzId;
    private UserAuth loginVerifier;
    /**
     * True until the first onResume, which skips the timestamp check because onCreate's cache load
     * already runs it.
     */
    private boolean firstResume = true;
    View smsDot;
    /** 用于控件回收 */
    HashSet<View> visibleHolders;
    /**
     * Image loading pauses while the list is touched or flung, and scroll events still reach this
     * activity's OnScrollListener methods.
     */
    private PauseOnScrollListener scrollListener;
    /**
     * The button whose action should run once the user-info broadcast arrives; 0 means none.
     */
    private int pendingActionId;
    /** 请求模式: -1 空闲, 1 下拉刷新, 2 加载更多, 5 重新加载, 6 签到 */
    int requestMode = -1;
    /**
     * Runs UI work on the thread that created it in onCreate, so pool-thread code can post results
     * here.
     */
    MyHandler handler;
    /**
     * Topics shown by both adapters; it is replaced on refresh, reload and cache load, and
     * appended on load-more.
     */
    List<GameDiscuzInvitationModel> invitations;
    /**
     * One reply's parsed topics, kept apart until the parser merges them; firstGet reads its size,
     * then onFinish clears it.
     */
    List newTopics;
    int discuzId;
    /**
     * Filled in place by the parsers, or replaced by a cached head in loadCacheFromDB.
     */
    GameDiscuzHeadModel headModel;
    /**
     * The tab now drawn with the pressed style; leaveSelectedLabel restores its plain look before
     * another tab takes it.
     */
    private TextView selectedLabel;
    /**
     * Toggled by onResume and by onPause's delayed task; together they decide whether avatars are
     * released and rebound.
     */
    boolean resumeFlag;
    /**
     * 20 dp in pixels, passed to EmojiParser when topic text is turned into spannables.
     */
    int textMaxWidth;

    /**
     * Builds every view, adapter and helper before registering receivers and calling
     * loadCacheFromDB, because the cache result is posted to MyHandler, which uses listView,
     * footerView and loadingView at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 移除title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_game_discuz);
        loginVerifier = new UserAuth(getApplicationContext());

        // 取消所有通知
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted as the forum opens.
        manager.cancelAll();

        Tools.submitBehaviourLog(getApplicationContext(), "GameDiscuz", "open",
                System.currentTimeMillis());

        // a board tapped in the board square comes as the extra
        discuzId = getIntent().getIntExtra("discuzId", PrefsHelper.getInt("key_discuz_id", 28));
        // Stored so that changeDiscuz and later launches fall back to this board; with neither the
        // extra nor a stored value, board 28 is used.
        PrefsHelper.putInt("key_discuz_id", discuzId);
        // app默认初始化坛子信息
        initialDiscuzId = discuzId;
        textMaxWidth = Tools.dpToPx(this, 20.0f);

        inflater = getLayoutInflater();
        pullAdapter = new PullAdapter();
        labelAdapter = new LabelPullAdapter();
        responseHandler = new HttpHandler(this);
        httpClient = new AsyncHttpClient();
        invitationCacheDao = new GameDiscuzInvitationDao(
                getApplicationContext());
        headCacheDao = new GameDiscuzHeadDao(getApplicationContext());
        imageOptions = buildImageOptions();
        headModel = new GameDiscuzHeadModel();

        invitations = new ArrayList<GameDiscuzInvitationModel>();
        visibleHolders = new HashSet<View>();
        // Both flags true: loading pauses while the list is touched or flung. This activity is
        // passed on as the listener that still gets the scroll events.
        scrollListener = new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true, this);
        newTopics = new ArrayList();
        handler = new MyHandler(this);
        labelViews = new ArrayList<View>();
        imageMaxWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        pictureOptions = buildPictureOptions();
        // Starts empty, so the post button sends no label extras until a head has been shown.
        labelList = new ArrayList<Map<String, Object>>();

        // Fades from invisible to opaque over 500 ms; label-row pictures run it when their bitmap
        // arrives.
        fadein = new AlphaAnimation(0.00f, 1.0f);
        fadein.setDuration(500);

        // 标题栏
        titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
        titleBar.setOnClickListener(this);
        titleBar.getLeftButton().setOnClickListener(this);
        titleBar.getLeftButton().setVisibility(View.INVISIBLE);
        titleBar.getLeftButton().setText("返回");
        titleBar.getRightButton().setVisibility(View.INVISIBLE);
        // The launch intent's name shows until refreshHeadView sets the board's own name.
        titleBar.getTitle().setText(getIntent().getStringExtra("name"));

        discuzChangeBtn = findViewById(R.id.btn_discuz_change);
        smsBtn = findViewById(R.id.btn_sms);
        smsBtn.setOnClickListener(this);
        discuzChangeBtn.setOnClickListener(this);
        netWarnView = findViewById(R.id.layout_net_warn);
        netWarnView.setOnClickListener(this);

        // Inflated without a parent, because the list adds it as a header view.
        headView = inflater
                .inflate(R.layout.game_discuz_head_v2, null);
        advertView = (Advert) headView.findViewById(R.id.layout_advert_hint);
        advertView.setOnClickListener(this);
        labelLayout = (LinearLayout) headView.findViewById(R.id.layout_label);
        postTopicBtn = headView.findViewById(R.id.btn_post_topic);
        postTopicBtn.setOnClickListener(this);
        friendBtn = (ImageView) headView.findViewById(R.id.btn_friend);
        friendBtn.setOnClickListener(this);
        moodText = (TextView) headView.findViewById(R.id.tv_mood);
        topicCountText = (TextView) headView.findViewById(R.id.tv_topic_count);

        sweepstakeBtn = (ImageView) headView.findViewById(R.id.btn_sweepstake);
        sweepstakeBtn.setOnClickListener(this);
        groupChatBtn = (ImageView) headView.findViewById(R.id.btn_group_chat);
        groupChatBtn.setOnClickListener(this);
        gameProfileBtn = (ImageView) headView

        .findViewById(R.id.btn_game_profile);
        gameProfileBtn.setOnClickListener(this);
        propMallBtn = (ImageView) headView.findViewById(R.id.btn_prop_mall);
        propMallBtn.setOnClickListener(this);
        profileBtn = (ImageView) headView.findViewById(R.id.btn_profile);
        profileBtn.setOnClickListener(this);
        activityBtn = (ImageView) headView.findViewById(R.id.btn_activity);
        activityBtn.setOnClickListener(this);

        loadingView = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
        loadingView.setOnClickListener(this);
        // The loading view stays in its progress state until a cache load or a server reply
        // finishes it.
        loadingView.onStart();

        footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
        footerView.setOnClickListener(this);
        footerView.startLoading();
        gameLogo = (ImageView) headView.findViewById(R.id.game_logo);
        gameLogo.setOnClickListener(this);

        listView = (PullToRefreshListView) findViewById(R.id.list);
        // Header and footer are added before setAdapter, so getAdapter later returns a
        // HeaderViewListAdapter; firstGet unwraps it to compare adapters.
        listView.addHeaderView(headView);
        listView.setOnRefreshListener(this);
        listView.setOnScrollListener(scrollListener);
        listView.addFooterView(footerView);
        // Starts with the 综合 adapter because labelId starts at 0.
        listView.setAdapter(pullAdapter);

        offlineView = (OfflineView) inflater.inflate(
                R.layout.dialog_alert_offline, null);
        offlineView.getOk().setOnClickListener(this);
        offlineView.getCancel().setOnClickListener(this);
        // Shown when the server answers with RESULT_LOGOUT; its ok and cancel buttons are handled
        // in onClick.
        offlineDialog = new Dialog(this, R.style.theme_dialog);
        offlineDialog.setContentView(offlineView);

        smsDot = findViewById(R.id.ic_sms_notification);

        // 用户信息刷新广播接收器
        IntentFilter filter = new IntentFilter(
                "com.zl.bulogame.action.LOAD_USERINFO_FINISH");
        userinfoReceiver = new LoadUserinfoReceiver();
        // Each of the three receivers registered here is unregistered in onDestroy.
        registerReceiver(userinfoReceiver, filter);

        IntentFilter smsFilter = new IntentFilter(
                "refresh_dyncmic_unread_action");
        smsReceiver = new SmsNotificationReceiver();
        registerReceiver(smsReceiver, smsFilter);
        IntentFilter discuzFilter = new IntentFilter(
                "com.zl.bulogame.action.ACTION_CHANGE_DISCU");
        changeDiscuzReceiver = new ChangeDiscuzReceiver();
        registerReceiver(changeDiscuzReceiver, discuzFilter);

        // Called after every view exists, since its result goes straight to MyHandler.
        loadCacheFromDB();

        // 注册推送服务
        Intent i = new Intent("com.zl.bulogame.action.JPUSH_REG").setPackage(getPackageName());
        // The intent carries this package, so only a service of this app receives it.
        startService(i);

        // Sets the dot's first state; later changes come from the broadcast, onResume and the sms
        // and chat buttons.
        if (Global.areNewMessage()) {
            smsDot.setVisibility(View.VISIBLE);
        } else {
            smsDot.setVisibility(View.GONE);
        }

        // The display metrics are only written to the debug log.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        CrashHandler.logDebug(TAG, "屏幕密度" + dm.densityDpi);
        CrashHandler.logDebug(TAG, "density" + dm.density);
        CrashHandler.logDebug(TAG, "heightPixels" + dm.heightPixels);
        CrashHandler.logDebug(TAG, "widthPixels" + dm.widthPixels);
        CrashHandler.logDebug(TAG, "scaledDensity" + dm.scaledDensity);
        CrashHandler.logDebug(TAG, "xdpi" + dm.xdpi);
        CrashHandler.logDebug(TAG, "ydpi" + dm.ydpi);
    }

    /**
     * Unregisters the receivers registered in onCreate, releases the list's views, then empties
     * visibleHolders so no row outlives the activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(userinfoReceiver);
        unregisterReceiver(smsReceiver);
        unregisterReceiver(changeDiscuzReceiver);

        ViewRecycler.recycle(listView);

        visibleHolders.clear();
        handler.release();
        responseHandler.release();

        System.gc();
    }

    /**
     * After 500 ms, releases the avatar images of every row created so far if resumeFlag is set;
     * otherwise it only sets the flag. Trace: after the first resume the flag is true, so the task
     * releases avatars and clears it; the next onResume sees false and rebinds rows. A resume
     * within the 500 ms clears the flag first, so the task only sets it again and keeps the
     * avatars.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resumeFlag) {
                    for (View holder : visibleHolders) {
                        ViewRecycler.recycle(((ViewHolder) holder.getTag()).avatar);
                    }
                    resumeFlag = false;
                } else {
                    resumeFlag = true;
                }
            }
        }, 500);
    }

    /**
     * Checks the cache age on every resume but the first, and rebinds rows when onPause's task has
     * released their avatars.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume) {
            // 首次进入
            firstResume = false;
        } else {
            // 每次进入都检测时间戳是否有效
            checkTimeout();
        }

        if (!resumeFlag) {
            // notifyDataSetChanged makes both adapters bind their rows again, reloading the
            // avatars that onPause released.
            if (visibleHolders.size() > 0) {
                pullAdapter.notifyDataSetChanged();
                labelAdapter.notifyDataSetChanged();
            }
            resumeFlag = true;
        } else {
            resumeFlag = false;
        }

        // Only hides the dot; showing it is left to the broadcast receiver.
        if (!Global.areNewMessage()) {
            smsDot.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case REQUEST_POST_TOPIC:
                // 发帖成功
                CrashHandler.logDebug(TAG, "发帖成功，更新本地用户信息");
                // Adds one to the local topic count, then fetches the list again so the new topic
                // shows.
                updateUserinfo();
                needAutoRefresh();
                break;
            case REQUEST_CHANGE_DISCUZ:
                CrashHandler.logDebug(TAG, "切换坛子");
                changeDiscuz();
                // as on the first entry, the new board's own load checks the time, not the resume that follows
                firstResume = true;
                break;
        }
    }

    /**
     * Switches the page to the board id in prefs, resets the label to 综合, lets load-more run again
     * and reloads from the cache. The old topics stay on screen until the cache result or the
     * server reply replaces them.
     */
    private void changeDiscuz() {
        loadingView.onStart();
        discuzId = PrefsHelper.getInt("key_discuz_id", 28);
        labelId = 0;
        // the new board shows 综合 chosen: the label chosen on the old one is left
        if (selectedLabel != null) {
            // Guarded because selectedLabel is null until refreshHeadView has drawn the tabs.
            leaveSelectedLabel();
        }
        noMore = false;
        loadCacheFromDB();
    }

    /** The chosen label shows as those not chosen. */
    private void leaveSelectedLabel() {
        // Expects selectedLabel to be set: changeDiscuz checks it, and labelEvent runs only after
        // the tabs exist.
        selectedLabel.setBackgroundResource(R.drawable.transparent_background);
        selectedLabel.setTextColor(getResources().getColor(
                R.color.label_text_color));
        selectedLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
    }

    /**
     * 检测缓存数据是否过期（综合标签10分钟，其他标签1小时）
     */
    final void checkTimeout() {
        long tmpTimestamp = PrefsHelper.getLong("label-" + labelId, 0L);
        long currentTimestamp = System.currentTimeMillis() / 1000;
        long timeout = currentTimestamp - tmpTimestamp / 1000;
        if (((timeout > 600 && labelId == 0 && listView
                .getFirstVisiblePosition() <= 1) || timeout > 3600
                && labelId != 0) && requestMode == -1) {
            // The mode is set before the message so that HttpHandler and onFinish treat the reply
            // as a pull refresh.
            requestMode = 1;
            // Sent through MyHandler because loadCacheFromDB calls this from a pool thread, while
            // autoRefresh and the request belong on the handler's thread.
            handler.sendEmptyMessage(MSG_START_REFRESH);

            CrashHandler.logDebug(TAG, "标签数据超时, 服务器获取");
        }
        CrashHandler.logDebug(TAG, "标签时间戳 = " + tmpTimestamp);
        CrashHandler.logDebug(TAG, "超时时长= " + timeout);
    }

    /**
     * True during the refresh that follows a new post; firstGet then does not end paging on a
     * short page. onFinish clears it.
     */
    private boolean autoRefreshing;

    /**
     * 发帖成功后自动刷新，需要访问网络
     */
    private void needAutoRefresh() {
        // Starts a pull refresh directly, without the idle check that checkTimeout makes.
        requestMode = 1;
        autoRefreshing = true;
        listView.autoRefresh();
        loadDataFromServer();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        CrashHandler.logDebug(TAG, "论坛回收了");
    }

    /**
     * 发帖成功，对用户发帖数加一
     */
    private void updateUserinfo() {
        ThreadPools.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                Userinfo userinfo = Global.get().getUserinfo();
                if (userinfo == null) {
                    userinfo = new Userinfo();
                }
                userinfo.setTopic_num(userinfo.getTopic_num() + 1);
                // the own profile loads again, with the new topic in its list
                userinfo.setReload(true);
                Global.get().updateUserInfo(userinfo);
                // 发送广播强制刷新一次个人信息
                Intent i = new Intent(
                        "com.zl.bulogame.action.UPDATE_USERINFO");
                i.putExtra("reload", true);
                sendBroadcast(i);
            }
        });
    }

    /**
     * 加载坛子页的配图
     */
    private DisplayImageOptions buildImageOptions() {
        // Avatar options: each row's image view is reset, a frame stub shows while loading, and
        // images are decoded with in-sample scaling and cached in memory and on disc.
        return new DisplayImageOptions.Builder().resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory()
                .cacheOnDisc().showStubImage(R.drawable.picture_frame)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
    }

    /**
     * 帖子的配图
     */
    private DisplayImageOptions buildPictureOptions() {
        // Options for label-row pictures: a transparent stub, and exact scaling to the requested
        // size.
        return new DisplayImageOptions.Builder().resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory()
                .cacheOnDisc()
                .showStubImage(R.drawable.transparent_background)
                .imageScaleType(ImageScaleType.EXACTLY).build();
    }

    /**
     * GameLogo的官方图片
     */
    private DisplayImageOptions buildLogoOptions() {
        // Options for the board logo, built anew on each head refresh.
        return new DisplayImageOptions.Builder().resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory()
                .cacheOnDisc().showStubImage(R.drawable.default_picture_bg)
                .imageScaleType(ImageScaleType.EXACTLY).build();
    }

    /**
     * 修复指定大小以适应屏幕
     */
    private int[] fixSize(int width, int height) {
        // Scales a picture down to imageMaxWidth, keeping its aspect ratio. Example with
        // imageMaxWidth 810: 1620x1000 gives a ratio of 2, so 810x500. A width equal to the
        // maximum goes through the scaling branch with ratio 1. A narrower picture keeps its own
        // size.
        CrashHandler.logDebug(TAG, "原始宽" + width);
        CrashHandler.logDebug(TAG, "原始高" + height);
        int[] fixedDim = new int[2];
        if (width >= imageMaxWidth) {
            double scale = height
                    / (Double.valueOf(width) / Double.valueOf(imageMaxWidth));
            fixedDim[0] = imageMaxWidth;
            fixedDim[1] = (int) scale;
        } else {
            fixedDim[0] = width;
            fixedDim[1] = height;
        }
        return fixedDim;
    }

    /**
     * 刷新论坛首页头部视图
     */
    private void refreshHeadView() {
        // Binds headModel to the header: title, chat-room prefs, logo, mood, topic count, advert
        // and label tabs, then marks the selected tab. The board name must have at least two
        // characters for the substring.
        if (headModel != null) {
            titleBar.getTitle().setText(headModel.getDiscuzName());
            // the board's chat room and its name, whether the head came from the server or the device
            String discuzName = headModel.getDiscuzName().substring(0,
                    headModel.getDiscuzName().length() - 2);
            PrefsHelper.putInt("key_chat_room_id",
                    headModel.getChatRoomId());
            PrefsHelper.putString("key_discuz_name",
                    discuzName);
            // 坛子一才显示群聊
            if (initialDiscuzId == 1) {
                // Only ever made visible here; nothing in this method hides it again.
                groupChatBtn.setVisibility(View.VISIBLE);
            }
            // 刷新游戏Logo
            if (ToastUtil.isNotEmpty(headModel.getDiscuzIcon())) {
                ImageLoader
                        .getInstance()
                        .displayImage(headModel.getDiscuzIcon(), gameLogo,
                                buildLogoOptions());
            }
            // 刷新游戏口号
            moodText.setText(headModel.getDiscuzMood());
            // 刷新帖子数
            topicCountText.setText("帖子：" + headModel.getTopicCount());

            // 广告位设置
            if (headModel.getAdvertPicture() != null
                    && !"".equals(headModel.getAdvertPicture())) {
                advertView.showAdvert(headModel.getAdvertPicture(), 1);
            } else {
                advertView.hide();
            }

            // Tab views are rebuilt only when there are none or when the label count changed. When
            // the count is the same, the loop below rebinds the existing views, and the selected
            // tab keeps its identity.
            if (labelLayout.getChildCount() > 0
                    && labelViews.size() == headModel.getLabels().size()) {
            } else {
                labelViews.clear();
                labelLayout.removeAllViews();
                // Two fixed tabs come first: 综合, tagged 0, and 资料, tagged -2, which labelEvent
                // opens as the game profile. Only the second gets the 13 dp left margin.
                for (int i = 0; i < 2; i++) {
                    TextView tvLabel = (TextView) inflater.inflate(
                            R.layout.game_discuz_label, null);
                    // The view is added before its layout params are read, because a view inflated
                    // without a parent has none until the LinearLayout gives it its own.
                    labelLayout.addView(tvLabel);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvLabel
                            .getLayoutParams();
                    params.width = (int) getResources().getDimension(
                            R.dimen.discuz_label_width);
                    params.height = (int) getResources().getDimension(
                            R.dimen.discuz_label_height);
                    tvLabel.setOnClickListener(this);
                    tvLabel.setBackgroundResource(R.drawable.transparent_background);
                    if (i == 0) {
                        tvLabel.setText("综合");
                        tvLabel.setTag(0);
                    } else {
                        params.setMargins(Tools.dpToPx(getApplicationContext(),
                                13.0f), 0, 0, 0);
                        tvLabel.setText("资料");
                        tvLabel.setTag(-2);
                    }
                }
                // One tab per server label. Only these go into labelViews, so index i of
                // labelViews matches label i of headModel.
                for (int i = 0; i < headModel.getLabels().size(); i++) {
                    TextView tvLabel = (TextView) inflater.inflate(
                            R.layout.game_discuz_label, null);
                    labelLayout.addView(tvLabel);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvLabel
                            .getLayoutParams();
                    params.width = (int) getResources().getDimension(
                            R.dimen.discuz_label_width);
                    params.height = (int) getResources().getDimension(
                            R.dimen.discuz_label_height);
                    params.setMargins(Tools.dpToPx(getApplicationContext(),
                            13.0f), 0, 0, 0);

                    tvLabel.setOnClickListener(this);
                    tvLabel.setBackgroundResource(R.drawable.transparent_background);
                    labelViews.add(tvLabel);
                }
            }
            labelList = headModel.getLabels();// the labels that the post button hands to the publishing screen
            // Sets each custom tab's text and its Integer id tag on every call, so reused views
            // take the new board's labels; labelEvent reads the tag as the new labelId.
            for (int i = 0; i < headModel.getLabels().size(); i++) {
                ((TextView) labelViews.get(i)).setText((String) ((Map) headModel
                        .getLabels().get(i)).get("name"));
                ((TextView) labelViews.get(i)).setTag(((Map) headModel.getLabels()
                        .get(i)).get("id"));
            }

            // 综合标签时默认选中第一个标签
            if (labelId == 0) {
                labelLayout.getChildAt(0).setBackgroundResource(
                        R.drawable.ic_discuz_label_press);
                ((TextView) labelLayout.getChildAt(0)).setTextColor(getResources()
                        .getColor(R.color.black));
                ((TextView) labelLayout.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                selectedLabel = (TextView) labelLayout.getChildAt(0);
                return;
            }
            // For a custom label, only the background and text colour of the still-selected view
            // are applied again. A view dropped by a rebuild is no longer in labelViews, so no tab
            // is marked.
            for (View label : labelViews) {
                if (selectedLabel == label) {
                    label.setBackgroundResource(R.drawable.ic_discuz_label_press);
                    ((TextView) label).setTextColor(getResources().getColor(
                            R.color.black));
                }
            }
        }
    }

    /**
     * 从数据库中取缓存的坛子信息
     */
    private void loadCacheFromDB() {
        // Resets reloadOnRetry on the calling thread, then does the database work on a pool thread
        // so the UI thread is not blocked.
        reloadOnRetry = false;// the label or board shown next has failed no load yet
        ThreadPools.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<GameDiscuzHeadModel> list = headCacheDao
                            .findHeadsByDiscuzId(discuzId);
                    // headModel is replaced only when the cache has a head for this board;
                    // otherwise the old model stays until a server reply fills it.
                    if (list != null && list.size() > 0) {
                        headModel = list.get(0);
                        headModel.decodeLabel();
                    }
                    List<GameDiscuzInvitationModel> invitations = invitationCacheDao
                            .findInvitations(discuzId, labelId);
                    // 有缓存数据, 优先显示缓存数据
                    if (invitations != null && invitations.size() > 0) {
                        CrashHandler.logDebug(TAG, "有坛子缓存数据,不需要联网");
                        for (GameDiscuzInvitationModel entity : invitations) {
                            // Cached topics hold plain strings; they become emoji spannables here,
                            // off the UI thread, because the adapters show the spannable fields.
                            entity.setInvitationContent(EmojiParser
                                    .toEmojiSpannable(getApplicationContext(),
                                            entity.getInvitationContentStr(),
                                            textMaxWidth));
                            entity.setInvitationTitle(EmojiParser
                                    .toEmojiSpannable(getApplicationContext(),
                                            entity.getInvitationTitleStr(),
                                            textMaxWidth));
                            entity.setLatestReplyContent(EmojiParser
                                    .toEmojiSpannable(getApplicationContext(),
                                            entity.getLatestReplyContentStr(),
                                            textMaxWidth));
                        }
                        Message msg = new Message();
                        msg.obj = invitations;
                        msg.what = MSG_LOAD_CACHE_FROM_DB;
                        // The list is handed to MyHandler, which swaps it into invitations on its
                        // own thread.
                        handler.sendMessage(msg);

                        // Even with cached rows shown, a stale timestamp still starts a refresh
                        // from the server.
                        checkTimeout();
                        return;
                    }
                    CrashHandler.logDebug(TAG, "没有坛子缓存数据, 网络访问");
                    // 没有缓存数据, 访问网络
                    if (requestMode != 5) {
                        requestMode = 5;
                        handler.sendEmptyMessage(MSG_START_REQUEST);
                    }
                } catch (JSONException e) {
                    CrashHandler.printError(e);
                }
            }
        });
    }

    /**
     * 按当前请求模式加载网络数据
     */
    private void loadDataFromServer() {
        // 是否有网络
        if (!Tools.isNetworkAvailable(this)) {
            switch (requestMode) {
                case 1:
                    listView.onRefreshFail();
                    handler.sendEmptyMessageDelayed(MSG_HIDE_REFRESH, 1000);
                    netWarnView.setVisibility(View.VISIBLE);
                    break;
                case 0:
                case 2:
                case 5:
                    footerView.stopLoading("无法连接到服务器,请检查网络配置");
                    netWarnView.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    ToastUtil.show(this, "无法连接到服务器,请检查网络配置");
                    break;

            }
            if (requestMode == 5) {
                reloadOnRetry = true;// as firstGet does for a label's or board's failed first load
            }
            // Runs in every offline mode, refresh and check-in included, so the empty view shows
            // its failed state.
            loadingView.onFailed();
            // No HttpHandler.onFinish will follow this path, so idle is restored here for the next
            // request.
            requestMode = -1;
        } else {
            switch (requestMode) {
                case 1:
                    pageFlag = 0;
                    dateline = 0;
                    lastId = 0;
                    break;
                case 2:
                    pageFlag = 0;
                    // Load-more continues after the last shown topic: if its sort id is 4321,
                    // lastid=4321 is sent, or 0 when the list is empty.
                    lastId = invitations.size() > 0 ? invitations.get(
                            invitations.size() - 1).getSortId() : 0;
                    break;
                case 5:
                    pageFlag = 0;
                    lastId = 0;
                    dateline = 0;
                    break;
            }
            // The query carries the board, the paging fields, the label, this app's version name
            // and the last chat message id stored in prefs.
            String url = "http://d.forum-api.example:5172/category/getdiscuz_v3"
                    + "?discuz_id="
                    + discuzId + "&flag=" + pageFlag + "&lastid=" + lastId
                    + "&dateline=" + dateline + "&labelid=" + labelId
                    + "&version="
                    + Tools.getVersionName(getApplicationContext())
                    + "&msgid="
                    + PrefsHelper.getInt("key_message_id", 0);
            // Check-in uses its own endpoint, without the paging query.
            if (requestMode == 6) {
                url = "http://u.forum-api.example:5172/activity/checkin";
            }
            httpClient.setCookieStore(Global.get().getCookie());
            httpClient.get(url, responseHandler);
            CrashHandler.logDebug(TAG, "url = " + url);
        }
    }

    /**
     * Receives the list and check-in replies. It reads and writes the activity's requestMode,
     * resultCode, newTopics and autoRefreshing. As with async-http handlers, onSuccess or
     * onFailure runs first and onFinish after it.
     */
    private static class HttpHandler extends InlineJsonHandler {
        private GameDiscuz activity;

        public HttpHandler(GameDiscuz activity) {
            this.activity = activity;
        }

        public void release() {
            WeakReference<GameDiscuz> reference = new WeakReference<GameDiscuz>(activity);
        }

        @Override
        public void onStart() {

        }

        /**
         * Picks the parser by mode and by labelId. Any exception, including a JSONException
         * rethrown by a parser, is passed to onFailure, so resultCode ends at 1.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (activity != null) {
                try {
                    switch (activity.requestMode) {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                            if (activity.labelId > 0) {
                                // 自定义标签
                                activity.parseServerResponseV2(response);
                            } else {
                                // 系统标签
                                activity.parseServerResponse(response);
                            }
                            break;
                        case 6:
                            activity.parseCheckInResponse(response);
                    }
                } catch (Exception e) {
                    CrashHandler.printError(e);
                    // After the parser's -1, resultCode becomes 1, which firstGet shows as a
                    // failed load.
                    onFailure(e, "");
                }
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            // A resultCode of 1 sends firstGet to its default branch: a retry footer and a failed
            // empty view.
            CrashHandler.printError(error);
            if (activity != null) {
                activity.resultCode = 1;
            }
        }

        /**
         * Updates the UI for the mode that was running, then resets the shared state. firstGet
         * reads newTopics and resultCode before they are cleared here. A check-in reply only gets
         * the reset.
         */
        @Override
        public void onFinish() {
            if (activity != null) {
                switch (activity.requestMode) {
                    case 0:
                    case 5:
                        activity.firstGet();
                        break;
                    case 1:
                        activity.pullToRefresh();
                        break;
                    case 2:
                        activity.firstGet();
                        break;
                }
                activity.newTopics.clear();
                activity.requestMode = -1;
                activity.resultCode = -1;
                activity.autoRefreshing = false;
            }
        }

    }

    /**
     * 缓存当前论坛页首屏数据及访问记录的时间戳
     */
    private void saveInfo() {
        CrashHandler.logDebug(TAG, "保存坛子数据到数据库");
        ThreadPools.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PrefsHelper.putLong("label-" + labelId,
                            System.currentTimeMillis());
                    for (GameDiscuzInvitationModel entity : invitations) {
                        entity.encode();
                    }
                    invitationCacheDao.deleteInvitationsByLabel(labelId);
                    invitationCacheDao.saveInvitations(invitations);

                    headCacheDao.deleteHeads();
                    headCacheDao.saveHead(headModel);
                } catch (Exception e) {
                    CrashHandler.printError(e);
                }
            }
        });
    }

    /**
     * 解析服务器返回的论坛首页数据(系统标签)
     *
     * @throws org.json.JSONException
     */
    private void parseServerResponse(JSONObject response)
            throws org.json.JSONException {
        // Reads ret into resultCode and parses the rest only when it is 0. Head fields, chat room,
        // advert and labels fill headModel in place. getLabels is cleared, then each parsed label
        // is passed to setLabels.
        try {
            String msg = response.getString("msg");
            resultCode = response.getInt("ret");

            CrashHandler.logDebug(TAG, "坛子服务器reqStatus = " + resultCode);
            CrashHandler.logDebug(TAG, "坛子服务器msg = " + msg);

            if (resultCode == 0) {

                JSONObject result = response
                        .getJSONObject("result");

                // 解析坛子信息
                headModel.setDiscuzId(result.getInt("discuz_id"));
                headModel.setDiscuzIcon(result.getString("discuz_icon"));
                headModel.setReplyCount(result.getInt("reply_num"));
                headModel.setDiscuzName(result.getString("discuz_name"));
                headModel.setTopicCount(result.getInt("topic_num"));
                headModel.setDiscuzMood(result.getString("discuz_mood"));
                // 解析群聊信息
                JSONObject chatRoomObj = result.getJSONObject("chatroom");
                headModel.setChatRoomId(chatRoomObj.getInt("chatroomid"));
                headModel.setUnreadMsgCount(chatRoomObj.getInt("unread"));
                headModel.setMessageId(chatRoomObj.getInt("msg_id"));
                // 解析坛子广告数据
                JSONObject adObj = result.getJSONObject("discuz_ad");
                headModel.setAdvertHeight(adObj.getInt("height"));
                headModel.setAdvertPicture(adObj.getString("url"));
                headModel.setAdvertWidth(adObj.getInt("width"));
                headModel
                        .setAdvertValue(adObj.getJSONObject("extend").getInt(
                                "ad_addr"));
                // 解析坛子标签
                JSONArray labels = result.getJSONArray("label");
                headModel.getLabels().clear();
                for (int i = 0; i < labels.length(); i++) {
                    Map<String, Object> label = new HashMap<String, Object>();
                    label.put("id", labels.getJSONObject(i).getInt("id"));
                    label.put("name", labels.getJSONObject(i).getString("name"));
                    headModel.setLabels(label);
                }
                // 解析坛子帖子数据
                JSONArray topicArr = result.getJSONArray("topic_list");
                for (int i = 0; i < topicArr.length(); i++) {
                    JSONObject topic = topicArr.getJSONObject(i);
                    // Topics with state -1 are skipped, so a page of 12 with two of them yields 10
                    // topics and firstGet still offers 点击查看更多.
                    if (topic.getInt("state") == -1) {
                        continue;
                    }
                    GameDiscuzInvitationModel entity = new GameDiscuzInvitationModel();
                    entity.setInvitationTitle(EmojiParser.toEmojiSpannable(
                            getApplicationContext(), topic.getString("title"),
                            textMaxWidth));
                    entity.setLatestReplyContent(EmojiParser.toEmojiSpannable(
                            getApplicationContext(),
                            topic.getString("last_reply_content"),
                            textMaxWidth));
                    entity.setLatestReplyTime(topic.getLong("last_reply_time"));
                    entity.setLikeCount(topic.getInt("like_num"));
                    entity.setNickname(topic.getString("nickname"));
                    entity.setPortrait(topic.getString("face"));
                    entity.setReplyCount(topic.getInt("reply_num"));
                    entity.setUserId(topic.getInt("uid"));
                    entity.setInvitationId(topic.getInt("topic_id"));
                    entity.setSortId(topic.getInt("sort_id"));
                    entity.setTopicType(topic.getInt("topic_type"));
                    entity.setGender(topic.getInt("gender"));
                    entity.setHasJinhua(topic.getInt("jinhua"));
                    entity.setHasPicture(topic.getInt("ispic"));
                    entity.setHasAudio(topic.getInt("is_audio"));
                    entity.setIsTop(topic.getInt("is_top"));
                    entity.setAge(topic.getInt("age"));
                    entity.setVisitCount(topic.getInt("read_num"));
                    entity.setHasAward(topic.getInt("is_award"));
                    entity.setIsVote(topic.getInt("is_vote"));
                    entity.setLabelId(labelId);
                    entity.setDiscuzId(discuzId);
                    newTopics.add(entity);
                }
                // Refresh and reload replace the list and save it to the cache only when the page
                // has topics. An empty reload empties the list, while an empty refresh keeps the
                // old one. Load-more appends without saving, so the cache keeps only the first
                // page.
                if (requestMode == 0
                        || requestMode == 1
                        || requestMode == 5) {
                    if (newTopics.size() > 0) {
                        invitations.clear();
                        invitations.addAll(newTopics);
                        saveInfo();
                    } else if (requestMode == 5) {
                        invitations.clear();
                    }
                } else if (requestMode == 2) {
                    if (newTopics.size() > 0) {
                        CrashHandler.logDebug(TAG, "scroll to load");
                        invitations.addAll(newTopics);
                    }
                }
            }
        } catch (JSONException e) {
            // The partly parsed state is marked as unknown before the exception goes back to
            // onSuccess.
            resultCode = -1;
            throw e;
        }
    }

    /**
     * 解析服务器返回的坛子首页数据(自定义标签)
     *
     * @throws org.json.JSONException
     */
    private void parseServerResponseV2(JSONObject response)
            throws org.json.JSONException {
        // Same flow as parseServerResponse. This reply has no advert block and no audio, pinned,
        // award or vote flags, but it adds each topic's content, picture and picture size for the
        // label rows.
        try {
            String msg = response.getString("msg");
            resultCode = response.getInt("ret");

            CrashHandler.logDebug(TAG, "坛子服务器reqStatus = " + resultCode);
            CrashHandler.logDebug(TAG, "坛子服务器msg = " + msg);

            if (resultCode == 0) {

                JSONObject result = response
                        .getJSONObject("result");

                headModel.setDiscuzId(result.getInt("discuz_id"));
                headModel.setDiscuzIcon(result.getString("discuz_icon"));
                headModel.setReplyCount(result.getInt("reply_num"));
                headModel.setDiscuzName(result.getString("discuz_name"));
                headModel.setTopicCount(result.getInt("topic_num"));
                headModel.setDiscuzMood(result.getString("discuz_mood"));

                JSONObject chatRoomObj = result.getJSONObject("chatroom");
                headModel.setChatRoomId(chatRoomObj.getInt("chatroomid"));
                headModel.setUnreadMsgCount(chatRoomObj.getInt("unread"));
                headModel.setMessageId(chatRoomObj.getInt("msg_id"));

                JSONArray labels = result.getJSONArray("label");
                headModel.getLabels().clear();
                for (int i = 0; i < labels.length(); i++) {
                    Map<String, Object> label = new HashMap<String, Object>();
                    label.put("id", labels.getJSONObject(i).getInt("id"));
                    label.put("name", labels.getJSONObject(i).getString("name"));
                    headModel.setLabels(label);
                }
                JSONArray topicArr = result.getJSONArray("topic_list");
                for (int i = 0; i < topicArr.length(); i++) {
                    JSONObject topic = topicArr.getJSONObject(i);
                    if (topic.getInt("state") == -1) {
                        continue;
                    }
                    GameDiscuzInvitationModel entity = new GameDiscuzInvitationModel();
                    entity.setInvitationTitle(EmojiParser.toEmojiSpannable(
                            getApplicationContext(), topic.getString("title"),
                            textMaxWidth));
                    entity.setLatestReplyContent(EmojiParser.toEmojiSpannable(
                            getApplicationContext(),
                            topic.getString("last_reply_content"),
                            textMaxWidth));
                    entity.setLatestReplyTime(topic.getLong("last_reply_time"));
                    entity.setLikeCount(topic.getInt("like_num"));
                    entity.setNickname(topic.getString("nickname"));
                    entity.setPortrait(topic.getString("face"));
                    entity.setReplyCount(topic.getInt("reply_num"));
                    entity.setUserId(topic.getInt("uid"));
                    entity.setInvitationId(topic.getInt("topic_id"));
                    entity.setSortId(topic.getInt("sort_id"));
                    entity.setTopicType(topic.getInt("topic_type"));
                    entity.setGender(topic.getInt("gender"));
                    entity.setHasJinhua(topic.getInt("jinhua"));
                    entity.setHasPicture(topic.getInt("ispic"));
                    entity.setAge(topic.getInt("age"));
                    entity.setVisitCount(topic.getInt("read_num"));
                    entity.setWidth(topic.getInt("width"));
                    entity.setHeight(topic.getInt("height"));
                    entity.setInvitationContent(EmojiParser.toEmojiSpannable(
                            getApplicationContext(), topic.getString("content"),
                            textMaxWidth));
                    entity.setPicture(topic.getString("picture"));
                    entity.setLabelId(labelId);
                    entity.setDiscuzId(discuzId);
                    newTopics.add(entity);
                }
                if (requestMode == 0
                        || requestMode == 1
                        || requestMode == 5) {
                    if (newTopics.size() > 0) {
                        invitations.clear();
                        invitations.addAll(newTopics);
                        saveInfo();
                    } else if (requestMode == 5) {
                        invitations.clear();
                    }
                } else if (requestMode == 2) {
                    if (newTopics.size() > 0) {
                        CrashHandler.logDebug(TAG, "scroll to load");
                        invitations.addAll(newTopics);
                    }
                }
            }
        } catch (JSONException e) {
            resultCode = -1;
            throw e;
        }
    }

    /**
     * Toasts the earned score for ret 0 and the already-checked-in text for ret 3; other codes
     * show nothing. The result object must be present in every reply, or getJSONObject throws.
     */
    private void parseCheckInResponse(JSONObject response) throws JSONException {
        String msg = response.getString("msg");
        resultCode = response.getInt("ret");

        CrashHandler.logDebug(TAG, "签到服务器reqStatus = " + resultCode);
        CrashHandler.logDebug(TAG, "签到服务器msg = " + msg);
        JSONObject result = response.getJSONObject("result");
        switch (resultCode) {
            case 0:
                ToastUtil.show(this,
                        "签到成功，获得" + result.getInt("score") + "游乐币");
                break;
            case 3:
                ToastUtil.show(this, "今日已签到,明天再来呗");
                break;
        }

    }

    /**
     * After refreshHeadView, this is the same list object as headModel.getLabels(), so changes
     * through either one show in both.
     */
    List<Map<String, Object>> labelList;

    /**
     * Dispatches by view id. Ids not listed fall to labelEvent, which expects an Integer tag, so
     * only the label tabs should reach the default branch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 点击标题栏直接回到列表顶部
            case R.id.layout_title_bar:
                // Jumps back to the top of the list.
                listView.setSelection(0);
                break;
            case R.id.layout_advert_hint:
                // The advert value is a topic id; 0 means the advert opens nothing.
                if (headModel.getAdvertValue() != 0) {
                    Intent intent = new Intent(this, InvitationDetail.class);
                    intent.putExtra("discuz_id", discuzId);
                    intent.putExtra("tie_id", headModel.getAdvertValue());
                    startActivityForResult(intent, REQUEST_POST_TOPIC);
                }
                break;
            case R.id.layout_net_warn:
                // Only when idle: the retry reloads if the last first load failed, otherwise it
                // loads the next page.
                if (requestMode == -1) {
                    netWarnView.setVisibility(View.GONE);
                    footerView.startLoading();
                    requestMode = reloadOnRetry ? 5 : 2;
                    loadDataFromServer();
                }
                break;
            case R.id.btn_sms:
            case R.id.btn_right:
                // Login counts as valid for code 0, RESULT_LOGOUT, or RESULT_TIME_OUT with an
                // improved profile; any other code opens the login dialog. Opening notifications
                // also zeroes the stored unread count and hides the dot.
                loginVerifier.verifyLogin(null, new UserAuth.VerifyCallback() {
                    @Override
                    public void verify(int errorCode) {
                        if (errorCode == 0
                                || errorCode == RESULT_LOGOUT
                                || (errorCode == RESULT_TIME_OUT && Global
                                .get().isImproveProfile())) {
                            PrefsHelper.putInt("unread_count_notify", 0);
                            Intent i = new Intent(GameDiscuz.this,
                                    NotifyActivity.class);
                            startActivity(i);
                            smsDot.setVisibility(View.GONE);
                        } else {
                            Intent intent = new Intent(GameDiscuz.this,
                                    LoginDialog.class);
                            startActivity(intent);
                        }
                    }
                });
                break;
            // 切换坛子
            case R.id.btn_discuz_change:
            // The board button and the logo both open the board chooser with the current board id.
            case R.id.game_logo: {
                Intent intent = new Intent(getApplicationContext(),
                        GameSift.class);
                intent.putExtra("discuzId", discuzId);
                startActivityForResult(intent, REQUEST_CHANGE_DISCUZ);
                break;
            }
            // 返回
            case R.id.btn_left:
                finish();
                break;
            // 帖子
            case R.id.layout_root:
                // The whole row opens the topic by clicking its top-content area, which holds the
                // handler.
                CrashHandler.logDebug(TAG, "跳到帖子详情界面");
                ((ViewHolder) v.getTag()).topContent.performClick();
                break;
            case R.id.layout_content: {
                SpannedString spannable = (SpannedString) ((ViewHolder) ((View) v
                        .getParent()).getTag()).titleText.getText();
                // Label rows: the parent's tag is a LabelViewHolder whose nicknameText tag holds
                // the topic id that getView set.
                LabelViewHolder holder = (LabelViewHolder) ((View) v
                        .getParent()).getTag();

                Intent intent2 = new Intent(this, InvitationDetail.class);
                intent2.putExtra("discuz_id", discuzId);
                intent2.putExtra("tie_id", (Integer) holder.nicknameText.getTag());
                startActivityForResult(intent2, REQUEST_POST_TOPIC);
                break;
            }
            // 登陆失效对话框按钮
            case R.id.btn_ok:
                // Falls through to the cancel case, so the dialog is dismissed after the re-login
                // starts.
                offlineView.reLogin();
            case R.id.btn_cancel:
                offlineDialog.dismiss();
                break;
            // 加载更多
            case R.id.layout_loading:
                // Load-more works only when paging is not over and no request is running.
                if (!noMore && requestMode == -1) {
                    footerView.startLoading();
                    requestMode = reloadOnRetry ? 5 : 2;
                    loadDataFromServer();
                }
                break;
            // The avatar's tag is the row's topic model, set in getView.
            case R.id.iv_portrait: {
                GameDiscuzInvitationModel model = (GameDiscuzInvitationModel) v
                        .getTag();
                Intent intent1 = new Intent();
                intent1.setClass(this, MyProfile.class);
                intent1.putExtra("fuid", model.getUserId());
                intent1.putExtra("nickname", model.getNickname());
                intent1.putExtra("face", model.getPortrait());
                startActivity(intent1);
                break;
            }
            case R.id.layout_top_content: {
                // The parent row's ViewHolder holds the topic id on nicknameText's tag.
                View parent = (View) v.getParent();
                Intent intent2 = new Intent(this, InvitationDetail.class);
                intent2.putExtra("discuz_id", discuzId);
                intent2.putExtra("tie_id",
                        (Integer) (((ViewHolder) parent.getTag()).nicknameText
                                .getTag()));
                startActivityForResult(intent2, REQUEST_POST_TOPIC);
                break;
            }
            case R.id.btn_group_chat:
                // Here only RESULT_TIME_OUT leads to login; 0 and RESULT_LOGOUT open the chat
                // room, and any other code does nothing.
                loginVerifier.verifyLogin(null, new UserAuth.VerifyCallback() {
                    @Override
                    public void verify(int errorCode) {
                        if (errorCode == RESULT_TIME_OUT) {
                            Intent intent = new Intent(GameDiscuz.this,
                                    LoginDialog.class);
                            startActivity(intent);
                        } else if (errorCode == 0 || errorCode == RESULT_LOGOUT) {
                            if (smsDot.getVisibility() == View.VISIBLE) {
                                smsDot.setVisibility(View.GONE);
                            }
                            Intent intent = new Intent();
                            intent.putExtra("roomid", "2801");
                            intent.putExtra("roomName", "聊天室");
                            intent.putExtra("discuzId", "" + discuzId);
                            intent.putExtra("where", 100);
                            intent.setClass(GameDiscuz.this,
                                    ChatRooms.class);
                            startActivity(intent);
                        }
                    }
                });

                break;
            case R.id.btn_game_profile: {
                Intent intent5 = new Intent(getApplicationContext(),
                        GameProfile.class);
                intent5.putExtra("discuzId", discuzId);
                startActivity(intent5);
                break;
            }
            case R.id.btn_friend:
                loginVerifier.verifyLogin(null, new UserAuth.VerifyCallback() {
                    @Override
                    public void verify(int errorCode) {
                        if (errorCode == 0
                                || errorCode == RESULT_LOGOUT
                                || (errorCode == RESULT_TIME_OUT && Global
                                .get().isImproveProfile())) {
                            // Switches to tab 2 only when this activity is hosted inside MainTab;
                            // otherwise a valid login does nothing.
                            if (getParent() instanceof MainTab) {
                                ((MainTab) getParent()).getTabHost()
                                        .setCurrentTab(2);
                            }
                        } else {
                            Intent intent = new Intent(GameDiscuz.this,
                                    LoginDialog.class);
                            startActivity(intent);
                        }
                    }
                });

                break;
            case R.id.btn_profile:
                // Saved before verification, so LoadUserinfoReceiver can open the profile once the
                // user info finishes loading.
                pendingActionId = R.id.btn_profile;
                loginVerifier.verifyLogin(null, new UserAuth.VerifyCallback() {
                    @Override
                    public void verify(int errorCode) {
                        if (errorCode == 0
                                || errorCode == RESULT_LOGOUT
                                || (errorCode == RESULT_TIME_OUT && Global
                                .get().isImproveProfile())) {
                            Intent i = new Intent();
                            i.setClass(GameDiscuz.this, MyProfile.class);
                            i.putExtra("fuid", Global.get().getUserinfo()
                                    .getUid());
                            startActivity(i);
                        } else {
                            Intent intent = new Intent(GameDiscuz.this,
                                    LoginDialog.class);
                            startActivity(intent);
                        }
                    }
                });

                break;
            case R.id.btn_activity:
                // Clicks the custom tab whose text is 活动, if the board has one.
                performLabelView("活动");

                break;
            case R.id.btn_prop_mall: {
                Intent intent6 = new Intent("android.intent.action.BUYING_PROP");
                intent6.putExtra("discuzId", discuzId);
                startActivity(intent6);
                break;
            }
            case R.id.btn_sweepstake: {
                Intent intent7 = new Intent("android.intent.action.SWEEPSTAKE");
                intent7.putExtra("discuzId", discuzId);
                startActivity(intent7);
                break;
            }
            case R.id.btn_post_topic:
                // Saved before verification so the receiver can open the publishing screen after a
                // user-info load. The label extras are built the same way as in
                // LoadUserinfoReceiver.
                pendingActionId = R.id.btn_post_topic;
                loginVerifier.verifyLogin(null, new UserAuth.VerifyCallback() {
                    @Override
                    public void verify(int errorCode) {
                        if (errorCode == 0
                                || errorCode == RESULT_LOGOUT
                                || (errorCode == RESULT_TIME_OUT && Global
                                .get().isImproveProfile())) {
                            Intent i = new Intent(
                                    "com.zl.bulogame.action.PUBLISH_INVITATION");
                            i.putExtra("discuz_id", discuzId);
                            if (labelList.size() > 0) {
                                int[] ids = new int[labelList.size()];
                                String[] names = new String[labelList.size()];
                                int j = 0;
                                for (Map<String, Object> label : labelList) {
                                    ids[j] = (Integer) label.get("id");
                                    names[j] = (String) label.get("name");
                                    j++;
                                }
                                i.putExtra("id", ids);
                                i.putExtra("name", names);
                            }
                            startActivityForResult(i, REQUEST_POST_TOPIC);
                        } else {
                            Intent intent = new Intent(GameDiscuz.this,
                                    LoginDialog.class);
                            startActivity(intent);
                        }
                    }
                });

                break;
            // Listed so that this view does not fall through to labelEvent.
            case R.id.progress_ll:
                break;
            case R.id.layout_loading_empty:
                // A tap on the failed empty view reloads the current label and board, only when
                // idle.
                if (requestMode == -1) {
                    requestMode = 5;
                    netWarnView.setVisibility(View.GONE);
                    loadingView.onStart();
                    loadDataFromServer();
                }
                break;
            default:
                labelEvent(v);
                break;
        }
    }

    /**
     * 标签点击事件
     */
    private void labelEvent(View v) {

        // A tap on the label already shown does nothing. Tag -1 opens the board's chat room and -2
        // the game profile, and neither changes labelId. Any other tag becomes the new label, gets
        // the pressed style and loads from the cache.
        if (labelId != (Integer) v.getTag()) {
            // 群聊
            if (-1 == (Integer) v.getTag()) {
                Intent intent = new Intent(this, ChatRooms.class);
                intent.putExtra("chatRoomId", headModel.getChatRoomId());
                intent.putExtra("chatRoomName", headModel.getDiscuzName());
                intent.putExtra("discuzId", headModel.getDiscuzId());
                intent.putExtra("where", 100);
                startActivity(intent);
            } else if (-2 == (Integer) v.getTag()) {
                // 游戏资料
                Intent intent = new Intent(getApplicationContext(),
                        GameProfile.class);
                intent.putExtra("discuzId", discuzId);
                startActivity(intent);
            } else {
                // 自定义标签
                noMore = false;
                labelId = (Integer) v.getTag();
                leaveSelectedLabel();
                ((TextView) v).setBackgroundResource(R.drawable.ic_discuz_label_press);
                ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                selectedLabel = (TextView) v;
                // The old topics stay on screen until the cache result or the server reply
                // replaces them.
                loadCacheFromDB();
            }
        }
    }

    /**
     * Only custom tabs are searched, and the first with matching text is clicked; without a match
     * nothing happens.
     */
    private void performLabelView(String name) {
        for (View label : labelViews) {
            if (name.equals(((TextView) label).getText())) {
                label.performClick();
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back always finishes this activity and consumes the key.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {
        requestMode = 1;
        noMore = false;
        ImageLoader.getInstance().resume();
        loadDataFromServer();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll states are only logged; pausing images is left to PauseOnScrollListener.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                CrashHandler.logDebug(TAG, "SCROLL_STATE_IDLE");
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                CrashHandler.logDebug(TAG, "SCROLL_STATE_TOUCH_SCROLL");
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                CrashHandler.logDebug(TAG, "SCROLL_STATE_FLING");
                break;

        }
    }

    private void firstGet() {
        // Only a failed reload makes the next footer or net-warning tap reload; any success or any
        // other mode clears this.
        reloadOnRetry = resultCode != 0 && requestMode == 5;
        switch (resultCode) {
            case 0:
                refreshHeadView();
                // Fewer than 10 new topics ends paging, for example a load-more page of 7. After a
                // post's auto refresh, a short page still offers 点击查看更多.
                if (newTopics.size() < 10 && !autoRefreshing) {
                    noMore = true;
                    footerView.stopLoading("已显示全部内容");
                } else {
                    noMore = false;
                    footerView.stopLoading("点击查看更多");
                }
                // the adapter shown, not the label before: a label whose first load failed left the other one
                ListAdapter shown = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
                if (labelId > 0) {
                    if (shown != labelAdapter) {
                        listView.setAdapter(labelAdapter);
                    }
                    labelAdapter.notifyDataSetChanged();
                } else {
                    if (shown != pullAdapter) {
                        listView.setAdapter(pullAdapter);
                    }
                    pullAdapter.notifyDataSetChanged();
                }
                loadingView.onFinish();
                // When the server's chat message id is newer than the stored one, a broadcast asks
                // for the chat-room unread count to be refreshed.
                if (PrefsHelper.getInt("key_message_id", 0) < headModel
                        .getMessageId()) {
                    // 刷新群聊室未读消息数
                    sendBroadcast(new Intent(
                            "refresh_chatroom_unread_action"));
                }
                break;
            case RESULT_LOGOUT:
                offlineDialog.show();
                break;
            // Ret 4 ends paging for load-more and reload; after a refresh the footer still offers
            // more.
            case 4:
                if (requestMode != 1) {
                    noMore = true;
                    footerView.stopLoading("已显示全部内容");
                } else {
                    footerView.stopLoading("点击查看更多");
                }
                break;
            default:
                // Reached for failures (1), parse errors (-1) and any unknown ret.
                footerView.stopLoading("加载失败，点击重试");
                loadingView.onFailed();
                break;
        }
    }

    private void pullToRefresh() {
        // Sets the pull header by result, hides it after one second through MyHandler, and then
        // leaves the list and footer work to firstGet.
        if (resultCode == 0) {
            listView.onRefreshSuccess();
            handler.sendEmptyMessageDelayed(MSG_HIDE_REFRESH, 1000);
            netWarnView.setVisibility(View.GONE);
        } else if (resultCode == 4) {
            listView.onRefreshLatest();
            handler.sendEmptyMessageDelayed(MSG_HIDE_REFRESH, 1000);
        } else {
            listView.onRefreshFail();
            handler.sendEmptyMessageDelayed(MSG_HIDE_REFRESH, 1000);
        }
        firstGet();
    }

    /**
     * Rows for the 综合 tab. Each inflated row gets one ViewHolder and is added to visibleHolders so
     * onPause can release its avatar. The row and its top-content area both send clicks to the
     * activity's onClick.
     */
    class PullAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return invitations.size();
        }

        @Override
        public Object getItem(int position) {
            return invitations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions, so they change when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.game_discuz_body_v3,
                        null);
                holder = new ViewHolder();
                holder.nicknameText = (TextView) convertView
                        .findViewById(R.id.tv_nickname);
                holder.avatar = (ImageView) convertView
                        .findViewById(R.id.iv_portrait);
                holder.dateText = (TextView) convertView
                        .findViewById(R.id.tv_date);
                holder.titleText = (TextView) convertView
                        .findViewById(R.id.tv_title);
                holder.divider = (View) convertView.findViewById(R.id.divider);
                holder.jingFlag = (ImageView) convertView
                        .findViewById(R.id.iv_flag_jing);
                holder.pictureFlag = (ImageView) convertView
                        .findViewById(R.id.iv_flag_picture);
                holder.audioFlag = (ImageView) convertView
                        .findViewById(R.id.iv_flag_audio);
                holder.awardFlag = (ImageView) convertView
                        .findViewById(R.id.iv_flag_award);
                holder.voteFlag = (ImageView) convertView
                        .findViewById(R.id.iv_flag_vote);
                holder.visitCountText = (TextView) convertView
                        .findViewById(R.id.tv_visit_count);
                holder.genderText = (TextView) convertView
                        .findViewById(R.id.tv_gender);
                holder.topContent = convertView
                        .findViewById(R.id.layout_top_content);
                holder.topContent.setOnClickListener(GameDiscuz.this);
                holder.topTitleText = (TextView) convertView
                        .findViewById(R.id.tv_top_title);
                holder.topGenderText = (TextView) convertView
                        .findViewById(R.id.tv_top_gender);
                holder.topNicknameText = (TextView) convertView
                        .findViewById(R.id.tv_top_nickname);
                holder.topFlag = (View) convertView.findViewById(R.id.iv_flag_top);
                convertView.setTag(holder);
                convertView.setOnClickListener(GameDiscuz.this);
                // Added once per inflated row; reused rows are already in the set.
                visibleHolders.add(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final GameDiscuzInvitationModel model = invitations.get(position);
            String ss = null;
            if (model.getTopicType() == 0) {
                ss = "" + model.getInvitationTitle();
            } else if (model.getTopicType() == 1) {
                ss = "攻略: " + model.getInvitationTitle();
            }
            holder.titleText.setText(model.getInvitationTitle());
            holder.nicknameText.setText(model.getNickname());
            // The topic id rides on the nickname view's tag; the row click handlers in onClick
            // read it.
            holder.nicknameText.setTag(model.getInvitationId());
            holder.dateText.setText(Tools.formatRelativeTime(
                    GameDiscuz.this, model.getLatestReplyTime(), false));

            // The avatar carries its current model, so the load callback can drop a late image
            // meant for a topic this reused row no longer shows.
            holder.avatar.setTag(model);
            holder.avatar.setOnClickListener(GameDiscuz.this);
            if (ToastUtil.isNotEmpty(model.getPortrait())) {
                // loadImage with a listener, not a direct display: the start callback paints a
                // gender placeholder, and the bitmap is set only if the row still shows that
                // portrait URL.
                ImageLoader.getInstance().loadImage(model.getPortrait(),
                        imageOptions, new MyImageLoadingListener(holder.avatar) {
                    @Override
                    public void onLoadingStarted(String uri, View view) {
                        if (model.getGender() == 1) {
                            holder.avatar
                                    .setImageResource(R.drawable.portrait_goatee);
                        } else {
                            holder.avatar
                                    .setImageResource(R.drawable.portrait_lip);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view,
                                                  Bitmap bitmap) {
                        if (uri.equals(((GameDiscuzInvitationModel) getDisplayView()
                                .getTag()).getPortrait())) {
                            getDisplayView().setImageBitmap(bitmap);
                        }
                    }
                });
            } else {
                // Without a portrait URL, gender 1 shows one placeholder and any other value the
                // other.
                if (model.getGender() == 1) {
                    holder.avatar.setImageResource(R.drawable.portrait_goatee);
                } else {
                    holder.avatar.setImageResource(R.drawable.portrait_lip);
                }
            }

            // Gender 0 takes the female badge and any other value the male one, which is a
            // different test from the avatar placeholder's check for 1.
            if (Integer.valueOf(model.getGender()) == 0) {
                Drawable female = getResources().getDrawable(R.drawable.ic_user_famale);
                // setCompoundDrawables draws with the drawable's bounds, so they are set to its
                // intrinsic size first.
                female.setBounds(0, 0, female.getIntrinsicWidth(), female.getIntrinsicHeight());
                holder.genderText.setCompoundDrawables(female, null, null, null);
                holder.genderText.setBackgroundResource(R.drawable.bg_user_info_famale);
                holder.topGenderText.setCompoundDrawables(female, null, null, null);
                holder.topGenderText.setBackgroundResource(R.drawable.bg_user_info_famale);
            } else {
                Drawable male = getResources().getDrawable(R.drawable.ic_user_male);
                male.setBounds(0, 0, male.getIntrinsicWidth(), male.getIntrinsicHeight());
                holder.genderText.setCompoundDrawables(male, null, null, null);
                holder.genderText.setBackgroundResource(R.drawable.bg_user_info_male);
                holder.topGenderText.setCompoundDrawables(male, null, null, null);
                holder.topGenderText.setBackgroundResource(R.drawable.bg_user_info_male);
            }
            holder.genderText.setText(model.getAge() + "");
            holder.genderText.setPadding(Tools.dpToPx(getApplicationContext(), 5), 0,
                    Tools.dpToPx(getApplicationContext(), 5), 0);
            holder.topGenderText.setText(model.getAge() + "");
            holder.topGenderText.setPadding(Tools.dpToPx(getApplicationContext(), 5), 0,
                    Tools.dpToPx(getApplicationContext(), 5), 0);

            // Each flag is set in both directions, because a reused row may still show the last
            // topic's flags.
            if (model.getHasJinhua() == 1) {
                holder.jingFlag.setVisibility(View.VISIBLE);
            } else {
                holder.jingFlag.setVisibility(View.GONE);
            }
            if (model.getHasPicture() == 1) {
                holder.pictureFlag.setVisibility(View.VISIBLE);
            } else {
                holder.pictureFlag.setVisibility(View.GONE);
            }
            if (model.getHasAudio() == 1) {
                holder.audioFlag.setVisibility(View.VISIBLE);
            } else {
                holder.audioFlag.setVisibility(View.GONE);
            }
            if (model.getHasAward() == 1) {
                holder.awardFlag.setVisibility(View.VISIBLE);
            } else {
                holder.awardFlag.setVisibility(View.GONE);
            }
            if (model.getIsVote() == 1) {
                holder.voteFlag.setVisibility(View.VISIBLE);
            } else {
                holder.voteFlag.setVisibility(View.GONE);
            }

            holder.visitCountText.setText(model.getVisitCount() + "次浏览");
            // A pinned topic shows its title, name and age in the top area. The plain title is
            // gone, while date, count, name and age stay invisible but keep their space. An
            // unpinned topic reverses this and blanks the top texts.
            if (model.getIsTop() == 1) {
                holder.topFlag.setVisibility(View.VISIBLE);
                holder.topTitleText.setText(model.getInvitationTitle());
                holder.topNicknameText.setText(model.getNickname());
                holder.topGenderText.setVisibility(View.VISIBLE);

                holder.titleText.setVisibility(View.GONE);
                holder.visitCountText.setVisibility(View.INVISIBLE);
                holder.dateText.setVisibility(View.INVISIBLE);
                holder.nicknameText.setVisibility(View.INVISIBLE);
                holder.genderText.setVisibility(View.INVISIBLE);
            } else {
                holder.topFlag.setVisibility(View.GONE);
                holder.topTitleText.setText("");
                holder.topNicknameText.setText("");
                holder.topGenderText.setVisibility(View.GONE);

                holder.titleText.setVisibility(View.VISIBLE);
                holder.visitCountText.setVisibility(View.VISIBLE);
                holder.dateText.setVisibility(View.VISIBLE);
                holder.nicknameText.setVisibility(View.VISIBLE);
                holder.genderText.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Views of one 综合 row, kept as the row's tag; LabelViewHolder extends it for label rows.
     */
    static class ViewHolder {
        TextView titleText;
        TextView nicknameText;
        TextView dateText;
        ImageView avatar;
        View divider;
        ImageView jingFlag;
        ImageView pictureFlag;
        ImageView audioFlag;
        ImageView awardFlag;
        ImageView voteFlag;
        TextView visitCountText;
        TextView genderText;
        View topContent;
        TextView topTitleText;
        TextView topNicknameText;
        TextView topGenderText;
        View topFlag;
    }

    /**
     * Rows for custom labels, over the same invitations list. They show the topic's content and an
     * optional picture. Each inflated row keeps one image listener on its picture layout's tag,
     * and every bind points it at this row's picture view.
     */
    class LabelPullAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return invitations.size();
        }

        @Override
        public Object getItem(int position) {
            return invitations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LabelViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.game_discuz_body_v2, null);
                holder = new LabelViewHolder();
                holder.nicknameText = (TextView) convertView
                        .findViewById(R.id.tv_nickname);
                holder.avatar2 = (ImageView) convertView
                        .findViewById(R.id.iv_portrait);
                holder.dateText2 = (TextView) convertView
                        .findViewById(R.id.tv_date);
                holder.titleText = (TextView) convertView
                        .findViewById(R.id.tv_title);
                holder.replyText = (TextView) convertView
                        .findViewById(R.id.reply_content);
                holder.replyPicture = (ImageView) convertView
                        .findViewById(R.id.reply_picture);
                holder.picLayout = (View) convertView
                        .findViewById(R.id.layout_pic);
                holder.contentLayout = (View) convertView
                        .findViewById(R.id.layout_content);
                holder.contentLayout.setOnClickListener(GameDiscuz.this);
                holder.picLayout
                        .setTag(new MyImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String uri, View view) {
                                // The picture view is blanked when loading starts, so a reused row
                                // does not show the last topic's picture meanwhile.
                                getDisplayView().setImageBitmap(null);
                            }

                            @Override
                            public void onLoadingComplete(String uri,
                                                          View view, Bitmap bitmap) {
                                // The picture view's tag is the URL bound last, so an image that
                                // comes back for an earlier URL is dropped; a match also fades in.
                                if (uri.equals(getDisplayView().getTag())) {
                                    getDisplayView().setImageBitmap(bitmap);
                                    getDisplayView().startAnimation(fadein);
                                }
                            }
                        });
                convertView.setTag(holder);
                visibleHolders.add(convertView);
            } else {
                holder = (LabelViewHolder) convertView.getTag();
            }
            final GameDiscuzInvitationModel model = invitations.get(position);
            holder.titleText.setText(model.getInvitationTitle());
            // The nickname colour follows the topic's gender: 1 takes the male colour, any other
            // value the female one.
            int moderatorNameColor = (model.getGender() == 1) ? GameDiscuz.this
                    .getResources().getColor(
                            R.color.male_moderator_name_color) : GameDiscuz.this
                    .getResources().getColor(
                            R.color.female_moderator_name_color);
            holder.nicknameText.setTextColor(moderatorNameColor);
            holder.nicknameText.setText(model.getNickname());
            holder.nicknameText.setTag(model.getInvitationId());
            holder.dateText2.setText(Tools.formatRelativeTime(
                    GameDiscuz.this, model.getLatestReplyTime(), false));
            holder.replyText.setText(model.getInvitationContent());

            holder.avatar2.setTag(model);
            holder.avatar2.setOnClickListener(GameDiscuz.this);
            if (ToastUtil.isNotEmpty(model.getPortrait())) {
                ImageLoader.getInstance().loadImage(model.getPortrait(),
                        imageOptions, new MyImageLoadingListener(holder.avatar2) {
                    @Override
                    public void onLoadingStarted(String uri, View view) {
                        if (model.getGender() == 1) {
                            holder.avatar2
                                    .setImageResource(R.drawable.portrait_goatee);
                        } else {
                            holder.avatar2
                                    .setImageResource(R.drawable.portrait_lip);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view,
                                                  Bitmap bitmap) {
                        if (uri.equals(((GameDiscuzInvitationModel) getDisplayView()
                                .getTag()).getPortrait())) {
                            getDisplayView().setImageBitmap(bitmap);
                        }
                    }
                });
            } else {
                if (model.getGender() == 1) {
                    holder.avatar2.setImageResource(R.drawable.portrait_goatee);
                } else {
                    holder.avatar2.setImageResource(R.drawable.portrait_lip);
                }
            }

            // Tagged before the load starts so the listener's URL check has the current value.
            holder.replyPicture.setTag(model.getPicture());
            MyImageLoadingListener listener = (MyImageLoadingListener) holder.picLayout
                    .getTag();

            listener.setDisplayView(holder.replyPicture);
            if (model.getPicture() != null
                    && ToastUtil.isNotEmpty(model.getPicture())) {
                // The picture view is sized by fixSize before loading, so the row keeps its final
                // height while the image loads.
                int[] fixedDim = fixSize(model.getWidth(), model
                        .getHeight());
                ViewGroup.LayoutParams lp = holder.replyPicture.getLayoutParams();
                lp.width = fixedDim[0];
                lp.height = fixedDim[1];
                holder.picLayout.setVisibility(View.VISIBLE);
                // Decoded for a target of imageMaxWidth by the picture's own height.
                ImageLoader.getInstance().loadImage(model.getPicture(),
                        new ImageSize(imageMaxWidth, model.getHeight()),
                        pictureOptions, listener);
            } else {
                holder.picLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Handles the four MSG_ codes on the thread that created it. The cache loader and checkTimeout
     * post here from pool threads, and the refresh paths post delayed header hides here.
     */
    static class MyHandler extends Handler {
        private GameDiscuz activity;

        public MyHandler(GameDiscuz activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity != null) {
                switch (msg.what) {
                    case MSG_HIDE_REFRESH:
                        activity.listView.onRefreshComplete();
                        break;
                    // Shows cached data: head first, then the list is replaced. Fewer than 10 rows
                    // ends paging, for example 7 cached rows, while 15 offer more. The adapter is
                    // set by labelId, and the loading view finishes.
                    case MSG_LOAD_CACHE_FROM_DB:
                        activity.refreshHeadView();
                        activity.invitations.clear();
                        activity.invitations
                                .addAll((List<GameDiscuzInvitationModel>) msg.obj);
                        if (activity.invitations.size() < 10) {
                            activity.noMore = true;
                            activity.footerView.stopLoading("已显示全部内容");
                        } else {
                            activity.footerView.stopLoading("点击查看更多");
                        }
                        if (activity.labelId > 0) {
                            activity.listView
                                    .setAdapter(activity.labelAdapter);
                            activity.labelAdapter.notifyDataSetChanged();
                        } else {
                            activity.listView
                                    .setAdapter(activity.pullAdapter);
                            activity.pullAdapter.notifyDataSetChanged();
                        }
                        activity.loadingView.onFinish();
                        break;
                    case MSG_START_REQUEST:
                        activity.loadDataFromServer();
                        break;
                    case MSG_START_REFRESH:
                        // Shows the pull header, then requests with the mode checkTimeout already
                        // set.
                        activity.listView.autoRefresh();
                        activity.loadDataFromServer();
                        break;
                }
            }
        }

        public void release() {
            WeakReference<GameDiscuz> reference = new WeakReference<GameDiscuz>(activity);
        }
    }

    /**
     * Adds the views of a label row; the inherited titleText and nicknameText are reused, and
     * avatar2 and dateText2 hold this layout's avatar and date.
     */
    static class LabelViewHolder extends ViewHolder {
        ImageView avatar2;
        TextView dateText2;
        TextView replyText;
        ImageView replyPicture;
        View picLayout;
        View contentLayout;
    }
}
