/*
 * Shows one forum topic as a pull-to-refresh list of floors, with the first entry treated as the
 * original post. Every server call goes through one AsyncHttpClient and one shared HttpHandler.
 * The requestType field records which call is in flight, so the handler can route the JSON and the
 * finish step, and it resets requestType to -1 afterwards to mark the screen idle.
 * parseServerResponse fills models, and PullAdapter draws them while recording which like icon and
 * count text belong to which floor, so a like response can update them in place. Liked floors come
 * from a local DAO, the first post's audio is downloaded in the background, and share, collect and
 * vote calls follow the same request-type pattern.
 */
package com.zl.bulogame.ui;

import static com.zl.bulogame.util.LogUtil.logDebug;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zl.bulogame.QqShareHelper;
import com.zl.bulogame.WeiboShareHelper;
import com.zl.bulogame.audio.AudioListener;
import com.zl.bulogame.audio.AudioRecorder;
import com.zl.bulogame.auth.UserAuth;
import com.zl.bulogame.data.InvitationPraiseDao;
import com.zl.bulogame.download.DownloadInfo;
import com.zl.bulogame.download.DownloadInfoDao;
import com.zl.bulogame.download.DownloadTask;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.InvitationModel;
import com.zl.bulogame.po.InvitationPraiseModel;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.util.EmojiParser;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子详情界面
 *
 */
public class InvitationDetail extends BaseActivity implements View.OnClickListener, View.OnLongClickListener,
        AbsListView.OnScrollListener, com.tencent.weibo.sdk.android.c.b, PullToRefreshListView.OnRefreshListener {
    /**
     * Log tag passed to every logDebug call in this class, including those made from the nested
     * handler, listener and receiver classes.
     */
    private static final String TAG = "InvitationDetail";

    /**
     * Message codes handled by MyHandler. 0 ends the refresh header state after a pull. 20 redraws
     * the voice indicators once playback ends. 21 marks the audio playable after a download
     * completes and then redraws the indicators.
     */
    private static final int MSG_HIDE_REFRESH_TIME = 0;
    private static final int MSG_REFRESH_VOICE_BUTTONS = 20;
    private static final int MSG_VOICE_DOWNLOAD_SUCCESS = 21;

    /**
     * One client serves every request of this screen. All requests report to the same
     * responseHandler, so only the requestType field tells their responses apart.
     */
    AsyncHttpClient httpClient;
    HttpHandler responseHandler;

    /**
     * Pauses image loading while the list is scrolled or flung, and passes the scroll events on to
     * this activity's own scroll callbacks.
     */
    private PauseOnScrollListener scrollListener;

    /**
     * Runs delayed and cross-thread UI work, such as hiding the refresh header and redrawing voice
     * indicators. It is built on the UI thread in onCreate, so its messages run there.
     */
    private MyHandler messageHandler;

    /**
     * Holds the floors as InvitationModel objects in display order. Index 0 is treated as the
     * original post by the header date, the voice button and the reply logic. A response either
     * replaces the list or appends to it, depending on the request type.
     */
    List models;

    private PullAdapter adapter;

    private PullToRefreshListView listView;

    private View headerView;
    /**
     * The offline prompt opened when a load or vote answers ret 2. Its OK button asks the view to
     * log in again, and both of its buttons close it.
     */
    private OfflineView offlineView;
    private Dialog offlineDialog;

    private TextView titleView;
    private TextView replyDateView;
    private TextView replyCountView;

    /**
     * Popup label toggled by landlordIcon. Its text offers the mode that landlordOnly is not
     * currently in, and tapping it switches modes.
     */
    private TextView landlordText;
    private ImageView landlordIcon;

    private ImageView collectIcon;
    private View shareButton;

    /**
     * Reply bar. Its tag is 0, so tapping it replies to models.get(0) through the same path used
     * by the per-row reply icons.
     */
    private View replyLayout;

    // 分享菜单项
    MenuShare menuShare;

    /**
     * Network warning bar, shown when a load finds no network. A tap retries the pending request,
     * and a successful pull hides it.
     */
    private View netWarnView;

    private LayoutInflater inflater;

    /**
     * Covers the list until the first load finishes. On failure it shows a retry state, and
     * tapping it reloads from the first page.
     */
    private LoadingEmpty loadingView;
    /**
     * List footer that shows loading, end-of-list or retry text. It is also the tap target for
     * loading the next page.
     */
    private FooterView footerView;

    /**
     * Image options: portraitOptions for avatars and pictureOptions for attached pictures, both
     * built once in onCreate.
     */
    private DisplayImageOptions portraitOptions;
    private DisplayImageOptions pictureOptions;

    /**
     * Checks the login state before collect and reply. Its callback result decides whether the
     * action runs or the login dialog opens.
     */
    private UserAuth loginGate;

    private DownloadProgressReceiver downloadReceiver;

    /**
     * Number of list entries in the last list response, including entries skipped for a non-zero
     * state. firstGet compares it with 10 to decide whether more pages exist, and onFinish resets
     * it to 0.
     */
    private int loadedFloors;
    /**
     * Topic type and reply total from the last successful list response. Only replyCount reaches
     * the screen, through setInvitationTitle.
     */
    private int topicType;
    private int replyCount;

    /**
     * When true, obtainUrl appends only=1, so the first page, the next pages and pulls all stay on
     * the poster's own floors.
     */
    private boolean landlordOnly;

    /**
     * Sent as the flag query value. It is 1 only while a pull url is built and 0 otherwise, and
     * onFinish resets it after every response.
     */
    private int flag;
    /**
     * Paging cursor: the tie_id and floor of the last entry of the last list response. Both are 0
     * before any page arrives or after the landlord mode changes.
     */
    private int lastId;
    private int floorId;

    /**
     * Set once a response shows there are no more floors. Until onRefresh or a mode change clears
     * it, footer taps request nothing.
     */
    private boolean allLoaded;

    /**
     * Pixel sizes computed in onCreate. textSizePx sizes the emoji in floor content, thumbSize is
     * 75% of the screen width, and screenWidth caps picture width in fixSize.
     */
    private int textSizePx;
    private int thumbSize;
    private int screenWidth;

    /**
     * Square size for loaded images, first thumbSize by thumbSize. Screens 321 to 720 pixels wide
     * replace it with 200 by 200.
     */
    private ImageSize imageSize;

    /**
     * Start time of a REQUEST_ALL, set in HttpHandler.onStart. firstGet logs the time elapsed
     * since it.
     */
    private long requestTime;

    private ClipboardManager clipboard;

    /**
     * Topic and board ids taken from the tie_id and discuz_id extras, 0 when an extra is absent.
     * Every url and every like record is keyed by them.
     */
    int topicId;
    int discuzId;

    /**
     * voted blocks further votes after one succeeds. voteOption holds the tag of the tapped vote
     * button until the vote url is built.
     */
    private boolean voted;
    private String voteOption;

    /**
     * Set when a reply screen returns QUIT_INVITATION_DETAIL. Leaving by the back button or the
     * left button then passes that same result to the caller.
     */
    private boolean replyDone;
    /**
     * Voice state read by getView. voicePlaying picks the wave image, and voicePlayed picks the
     * playable image once the audio file is known to be complete.
     */
    private boolean voicePlaying;
    boolean voicePlayed;

    /**
     * The request in flight. onFinish sets it to -1, which click handlers test as idle. It starts
     * at REQUEST_ALL, which is the first load.
     */
    int requestType = REQUEST_ALL;
    /**
     * ret or status of the last parsed response. It is 1 after a failure, and onFinish resets it
     * to -1. The finish-step methods branch on it.
     */
    private int resultCode = -1;
    /** The floor whose like is on its way. */
    private int praisingFloor;

    /**
     * Request types stored in requestType and switched on in HttpHandler.onSuccess and onFinish.
     * REQUEST_COLLECT is the only one without the private modifier.
     */
    private static final int REQUEST_ALL = 0;
    private static final int REQUEST_PULL = 1;
    private static final int REQUEST_FLIP = 2;
    private static final int REQUEST_PRAISE = 3;
    static final int REQUEST_COLLECT = 4;
    private static final int REQUEST_LOEL_ONLY = 5;
    // 分享接口
    private static final int REQUEST_SHARE = 6;
    private static final int REQUEST_VOTE = 7;

    /**
     * Request code for the reply screens. QUIT_INVITATION_DETAIL is the result code both read in
     * onActivityResult and set when this screen closes after a reply.
     */
    private static final int REPLY_INVITATION_REQUEST_CODE = 11;
    private static final int QUIT_INVITATION_DETAIL = 10;

    /**
     * Download broadcast actions registered in onCreate. The receiver acts only on the complete
     * extra, whichever of these actions carries it.
     */
    private static final String ACTION_DOWNLOAD_SUSPEND = "com.zl.bulogame.action.DOWNLOAD_SUSPEND";
    private static final String ACTION_DOWNLOAD_PROGRESS = "com.zl.bulogame.action.DOWNLOAD_PROGRESS";
    private static final String ACTION_DOWNLOAD_COMPLETE = "com.zl.bulogame.action.DOWNLOAD_COMPLETE";
    private static final String ACTION_DOWNLOAD_START = "com.zl.bulogame.action.DOWNLOAD_START";

    /**
     * Implicit intent actions that open the reply screens for the post or for a single floor. Both
     * are started for a result.
     */
    private static final String ACTION_REPLY_INVITATION = "com.zl.bulogame.action.REPLY_INVITATION";
    private static final String ACTION_REPLY_COMMENT = "com.zl.bulogame.action.REPLY_COMMENT";

    /**
     * Broadcast sent with reload=true after this screen pauses and after a reply is counted, so
     * listeners can refresh user data.
     */
    private static final String ACTION_UPDATE_USERINFO = "com.zl.bulogame.action.UPDATE_USERINFO";

    /**
     * Map each like icon, and each like-count text, to the floor tie_id it was last bound to.
     * getView overwrites a recycled view's entry, and parsePraiseResponse scans both maps to
     * update a liked floor on screen.
     */
    private Map zanViewTopics;
    private Map praiseCountViews;

    /**
     * Liked floors keyed by floor tie_id. A present entry means liked, and it is filled from
     * praiseDao on start and marked locally when a like is sent.
     */
    SparseArray praiseModels;
    InvitationPraiseDao praiseDao;

    /**
     * Every row view the adapter has inflated. It is used to redraw voice indicators and to
     * release row images after the screen pauses.
     */
    HashSet itemViews;

    /**
     * Plays the first post's audio. Playback starts by sending message 3 with a file path to its
     * handler, and the end of playback is reported through audioListener.
     */
    private AudioRecorder audioPlayer;
    private AudioListenerImpl audioListener;

    // 淡入动画
    AlphaAnimation fadeIn;

    /**
     * deleted is set by ret 11 and stops collecting. collected stops a second collect request once
     * one succeeds.
     */
    boolean deleted;
    boolean collected;
    /**
     * Toggled by onResume and by the delayed task in onPause. If the screen resumes within 500 ms
     * of pausing, the flag makes the task skip releasing images. A resume after a release rebinds
     * the rows.
     */
    boolean paused;

    /**
     * Topic title from the last list response. setInvitationTitle ignores it when it is null,
     * empty or the literal text null.
     */
    private String title;

    /**
     * Share helpers obtained as singletons. onActivityResult forwards every result to both of
     * them.
     */
    private QqShareHelper shareManager;
    private WeiboShareHelper weiboManager;

    /**
     * Share link and picture from the share response. The QQ and weibo entries use them only when
     * no request is running.
     */
    String shareUrl;

    private String shareImageUrl;

    /**
     * Builds the views, helpers and receivers, and starts the first load only after the liked
     * floors have been read from the database.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_invitation);

        // Records an open event for this screen with the current time.
        Tools.submitBehaviourLog(getApplicationContext(), "InvitationDetail", "open", System.currentTimeMillis());

        loginGate = new UserAuth(getApplicationContext());
        shareManager = QqShareHelper.getInstance(this);
        weiboManager = WeiboShareHelper.getInstance(this);

        Tools.submitBehaviourLog(getApplicationContext(), "InvitationDetail", "open", System.currentTimeMillis());

        // 内容文字大小
        textSizePx = Tools.dpToPx(this, 20);
        // 缩略图尺寸
        thumbSize = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);
        // Raw screen width in pixels, which fixSize uses as the maximum display width of a
        // picture.
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        logDebug(TAG, "scalewidth" + thumbSize);

        inflater = getLayoutInflater();
        adapter = new PullAdapter();
        models = new ArrayList();

        // Missing extras leave both ids at 0, and the urls are still built with those values.
        topicId = getIntent().getIntExtra("tie_id", 0);
        discuzId = getIntent().getIntExtra("discuz_id", 0);
        imageSize = new ImageSize(thumbSize, thumbSize);
        httpClient = new AsyncHttpClient();
        // The handler keeps this activity so that it can read and write requestType, resultCode
        // and the other paging fields directly.
        responseHandler = new HttpHandler(this);

        zanViewTopics = new HashMap();
        praiseCountViews = new HashMap();

        praiseModels = new SparseArray();
        praiseDao = new InvitationPraiseDao(this);

        itemViews = new HashSet();

        portraitOptions = buildPortraitOptions();
        pictureOptions = buildPictureOptions();
        // The two true arguments pause loading on touch scroll and on fling. The last argument
        // keeps this activity's scroll callbacks in the chain.
        scrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this);

        messageHandler = new MyHandler(this);

        audioListener = new AudioListenerImpl();
        audioPlayer = new AudioRecorder(getApplicationContext());
        audioPlayer.setListener(audioListener);

        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);

        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // All four download actions are received. The receiver registered here is unregistered in
        // onDestroy, which keeps the two calls paired.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DOWNLOAD_SUSPEND);
        filter.addAction(ACTION_DOWNLOAD_PROGRESS);
        filter.addAction(ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(ACTION_DOWNLOAD_START);

        downloadReceiver = new DownloadProgressReceiver();
        registerReceiver(downloadReceiver, filter);

        // 适配屏幕大小
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: at 720 pixels wide thumbSize is 540 and imageSize becomes 200 by 200. At 1080
        // wide neither branch matches, so imageSize stays 810 by 810.
        if (dm.widthPixels > 480 && dm.widthPixels <= 720) {
            // 大屏幕手机,平板
            imageSize = new ImageSize(200, 200);
        } else if (dm.widthPixels > 320 && dm.widthPixels <= 480) {
            // 中等屏幕手机
            imageSize = new ImageSize(200, 200);
        }

        Button leftButton = (Button) findViewById(R.id.btn_left);
        leftButton.setOnClickListener(this);
        View rightButton = findViewById(R.id.btn_right);
        rightButton.setOnClickListener(this);

        // 标题栏
        headerView = inflater.inflate(R.layout.invitation_title, null);
        // The title header stays hidden until setInvitationTitle fills it after a first-page load.
        headerView.setVisibility(View.GONE);

        // 网络警告
        netWarnView = findViewById(R.id.layout_net_warn);
        netWarnView.setOnClickListener(this);

        collectIcon = (ImageView) headerView.findViewById(R.id.iv_collect);
        collectIcon.setOnClickListener(this);
        titleView = (TextView) headerView.findViewById(R.id.title);
        replyDateView = (TextView) headerView.findViewById(R.id.reply_date);
        replyCountView = (TextView) headerView.findViewById(R.id.reply_count);

        loadingView = (LoadingEmpty) findViewById(R.id.layout_loading_empty);
        loadingView.setOnClickListener(this);
        // Shows the loading state until firstGet calls onFinish or onFailed.
        loadingView.onStart();

        footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
        footerView.setOnClickListener(this);
        footerView.startLoading();

        listView = (PullToRefreshListView) findViewById(R.id.list);
        // Header and footer are added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);
        listView.addHeaderView(headerView);
        listView.setOnRefreshListener(this);
        listView.setOnScrollListener(scrollListener);

        listView.setAdapter(adapter);

        landlordIcon = (ImageView) findViewById(R.id.iv_landlord_only);
        landlordIcon.setOnClickListener(this);
        landlordText = (TextView) findViewById(R.id.tv_landlord_only);
        landlordText.setOnClickListener(this);

        offlineView = (OfflineView) inflater.inflate(R.layout.dialog_alert_offline, null);
        offlineView.getOk().setOnClickListener(this);
        offlineView.getCancel().setOnClickListener(this);

        offlineDialog = new Dialog(this, R.style.theme_dialog);
        offlineDialog.setContentView(offlineView);

        replyLayout = findViewById(R.id.layout_reply);
        replyLayout.setOnClickListener(this);
        // Tag 0 makes the reply-bar tap resolve to models.get(0), so it always answers the
        // original post.
        replyLayout.setTag(0);

        shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        menuShare = (MenuShare) findViewById(R.id.layout_share);
        menuShare.getWinXinSession().setOnClickListener(this);
        // Both getWinXin entries get the click listener but are hidden, so share(0) and share(1)
        // run only if they are shown elsewhere.
        menuShare.getWinXinSession().setVisibility(View.GONE);
        menuShare.getWinXinTimeLine().setOnClickListener(this);
        menuShare.getWinXinTimeLine().setVisibility(View.GONE);
        menuShare.findViewById(R.id.layout_qq).setOnClickListener(this);
        menuShare.findViewById(R.id.layout_tencent_weibo).setOnClickListener(this);
        menuShare.findViewById(R.id.layout_qzone).setOnClickListener(this);
        menuShare.getCollect().setOnClickListener(this);
        menuShare.getReportStop().setOnClickListener(this);

        // Liked floors are read from the database on a worker before the first request, which
        // then starts on the UI thread. This way the rows of the first response already show their
        // liked state.
        ThreadPools.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // Each stored like is keyed by its floor tie_id, which is the same key getView and
                // handlePraiseClick look up.
                List<InvitationPraiseModel> praises = praiseDao.findPraises(discuzId, topicId);
                for (InvitationPraiseModel praiseModel : praises) {
                    praiseModels.put(praiseModel.getTopicId(), praiseModel);
                }
                // loadDataFromServer touches views and the shared client, so it is moved back to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadDataFromServer();
                    }
                });
            }
        });
    }

    /**
     * Tears down in the opposite order to onCreate: list images, tracked rows, handlers, the
     * download receiver and the audio player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        ViewRecycler.recycle(listView);
        itemViews.clear();
        messageHandler.release();
        responseHandler.release();
        // Pairs with registerReceiver in onCreate. Without this call Android reports a leaked
        // receiver when the activity is destroyed.
        unregisterReceiver(downloadReceiver);
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        System.gc();
    }

    /**
     * The first resume rebinds any existing rows and sets paused. A resume that comes before the
     * delayed onPause task has run clears paused instead, so that task skips the image release.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (paused == true) {
            paused = false;
        } else {
            if (itemViews.size() > 0) {
                adapter.notifyDataSetChanged();
            }
            paused = true;
        }
    }

    /**
     * Images are released 500 ms after pausing, and only if paused is still set then. Otherwise
     * the flag is flipped for the next pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        messageHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (paused == true) {
                    Iterator<View> it = itemViews.iterator();
                    while (it.hasNext()) {
                        View item = it.next();
                        ViewHolder holder = (ViewHolder) item.getTag();
                        ViewRecycler.recycle(holder.portrait);
                        ViewRecycler.recycle(holder.replyPicture);
                    }

                    // Drops each floor's picture from the image loader's memory cache, so that
                    // returning rebinds load them again.
                    for (InvitationModel model : (List<InvitationModel>) models) {
                        logDebug(TAG, "内存图片" + ImageLoader.getInstance().getMemoryCache().get(model.getPicture()));
                        MemoryCacheUtil.removeFromCache(model.getPicture(), ImageLoader.getInstance().getMemoryCache());
                    }
                    paused = false;
                } else {
                    paused = true;
                }
            }
        }, 500);

        // Sent on every pause, whatever happened on this screen.
        Intent updateIntent = new Intent(ACTION_UPDATE_USERINFO);
        updateIntent.putExtra("reload", true);
        sendBroadcast(updateIntent);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        logDebug(TAG, "帖子对象回收");
    }

    /**
     * Switches on the result code, not on the request code. Any screen returning
     * QUIT_INVITATION_DETAIL marks the reply done, counts it, and pulls fresh floors. Every result
     * is then passed to both share helpers for their login flows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case QUIT_INVITATION_DETAIL:
                replyDone = true;
                allLoaded = false;
                // The pull type is set before the header animation and the reload, so the response
                // is handled by pullToRefresh.
                requestType = REQUEST_PULL;
                listView.autoRefresh();
                updateUserinfo();
                loadDataFromServer();
                break;
        }
        if (shareManager != null) {
            shareManager.getTencent().a(requestCode, resultCode, data);
        }
        if (weiboManager != null) {
            weiboManager.handleAuthResult(requestCode, resultCode, data);
        }
    }

    /**
     * On a worker thread, adds one to the cached topic count, starting from an empty Userinfo if
     * none is cached. It then asks listeners to reload.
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
                Global.get().updateUserInfo(userinfo);
                Intent updateIntent = new Intent(ACTION_UPDATE_USERINFO);
                updateIntent.putExtra("reload", true);
                sendBroadcast(updateIntent);
            }
        });
    }

    /**
     * 启动数据请求
     */
    final void loadDataFromServer() {
        // Builds and sends the url for requestType. With no network it shows the failure where
        // that type expects it, keeps requestType unchanged so the warning bar can retry it, and
        // marks the loading view failed. Like, collect and share requests call the client directly
        // and do not pass through here.
        if (!Tools.isNetworkAvailable(getApplicationContext())) {
            switch (requestType) {
                case REQUEST_ALL:
                case REQUEST_FLIP:
                case REQUEST_LOEL_ONLY:
                    footerView.stopLoading("无法连接到服务器,请检查网络配置");
                    break;
                case REQUEST_PULL:
                    listView.onRefreshFail();
                    messageHandler.sendEmptyMessageDelayed(MSG_HIDE_REFRESH_TIME, 1000);
                    break;
                case REQUEST_VOTE:
                    ToastUtil.show(this, "无法连接到服务器,请检查网络配置");
                    break;
            }

            netWarnView.setVisibility(View.VISIBLE);
            loadingView.onFailed();
        } else {
            // url stays null for types without a case. The vote case runs on into the share case,
            // whose break ends the switch with the vote url set.
            String url = null;
            switch (requestType) {
                case REQUEST_ALL:
                case REQUEST_FLIP: {
                    flag = 0;
                    url = obtainUrl();
                    break;
                }
                // A pull uses the first post as its cursor. With an empty list the previous cursor
                // values are sent unchanged. The page's cursor is kept until the answer sets it, so
                // a failed pull leaves the next page where it was.
                case REQUEST_PULL: {
                    flag = 1;
                    // Example: if the first floor is tie_id 900 at floor 1, the pull sends
                    // lastid=900&floorid=1, and the page cursor is restored immediately
                    // afterwards.
                    int pageLastId = lastId, pageFloorId = floorId;
                    if (models.size() > 0) {
                        lastId = ((InvitationModel) models.get(0)).getTopicId();
                        floorId = ((InvitationModel) models.get(0)).getFloor();
                    }
                    url = obtainUrl();
                    lastId = pageLastId;
                    floorId = pageFloorId;
                    break;
                }
                // The usual url, which carries only=1 while landlordOnly is set. flag is 0 here,
                // since onFinish resets it after every response.
                case REQUEST_LOEL_ONLY: {
                    url = obtainUrl();
                    break;
                }
                case REQUEST_VOTE: {
                    url = "http://u.forum.example:5172/invitaion/sumbit_vote?discuz_id=" + discuzId + "&topic_id="
                            + topicId + "&option=" + voteOption;
                }
                case REQUEST_SHARE: {
                    break;
                }
            }
            logDebug(TAG, "url = " + url);
            // The cookie store is set before each send, so the current login cookies go with the
            // request.
            httpClient.setCookieStore(Global.get().getCookie());
            httpClient.get(url, responseHandler);
        }
    }

    /**
     * Concatenates the topic, board, flag and cursor fields. Example: topic 7, board 3, flag 0 and
     * a zero cursor give topic_id=7&discuz_id=3&flag=0&lastid=0&floorid=0, plus &only=1 in
     * landlord mode.
     */
    private String obtainUrl() {
        String url = "http://d.forum.example:5172/invitaion/get_tie_item?topic_id=" + topicId + "&discuz_id="
                + discuzId + "&flag=" + flag + "&lastid=" + lastId + "&floorid=" + floorId;
        // the next page and a pull stay with the poster's floors too
        return landlordOnly ? url + "&only=1" : url;
    }

    /**
     * The voice indicator's tag is the row position set in getView, so only the row currently
     * showing position 0 gets the playable image back.
     */
    private void initVoiceIndicator() {
        Iterator<View> it = itemViews.iterator();
        while (it.hasNext()) {
            View item = it.next();
            ViewHolder holder = (ViewHolder) item.getTag();
            if ((Integer) holder.voiceIndicator.getTag() == 0) {
                holder.voiceIndicator.setImageResource(R.drawable.ic_voice_playback);
            }
        }
    }

    /**
     * Fills the header only for REQUEST_ALL, so a pull or a next page keeps the header that is
     * already shown. A deleted topic shows the deleted notice in place of the title and no date.
     */
    private void setInvitationTitle() {
        if (requestType == REQUEST_ALL) {
            StringBuilder sb = new StringBuilder();
            if (!deleted) {
                switch (topicType) {
                    default:
                        // The switch has only a default case, so every topic type shows the title
                        // the same way.
                        if (title != null && !title.equals("null") && !"".equals(title)) {
                            sb.append(title);
                        }
                        break;
                }
            } else {
                sb.append("该帖子已被删除");
            }
            titleView.setText(EmojiParser.toEmojiSpannable(getApplicationContext(), sb.toString(),
                    Tools.dpToPx(getApplicationContext(), 16)));
            replyCountView.setText(replyCount + "回复");
            // The date is read from the first floor, so models must hold at least one entry
            // whenever the topic is not deleted.
            if (!deleted) {
                replyDateView.setText(Tools.formatRelativeTime(getApplicationContext(),
                        ((InvitationModel) models.get(0)).getTime(), false));
            }
            headerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears allLoaded so that paging can continue after the pull. It resumes the image loader in
     * case the scroll listener paused it, then sends the pull.
     */
    @Override
    public void onRefresh() {
        allLoaded = false;
        requestType = REQUEST_PULL;
        ImageLoader.getInstance().resume();
        loadDataFromServer();
    }

    /**
     * Attached only to each row's content text. It copies that text to the clipboard and consumes
     * the long press.
     */
    @Override
    public boolean onLongClick(View view) {
        clipboard.setText(((TextView) view).getText());
        ToastUtil.show(this, "内容已被复制", Toast.LENGTH_SHORT);
        return true;
    }

    /**
     * Central click handler for the title bar, the list rows, the share menu and the dialogs.
     * Several cases read the view's tag, which getView sets to a row position, a model or a url.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // Passes the reply result on so that the caller can refresh its own data.
                if (replyDone) {
                    setResult(QUIT_INVITATION_DETAIL);
                }
                finish();
                break;
            case R.id.layout_net_warn:
                if (requestType == -1) {// another request has ended since: the bar loads on, as the board's does
                    requestType = REQUEST_FLIP;
                }
                netWarnView.setVisibility(View.GONE);
                footerView.startLoading();

                loadDataFromServer();
                break;
            case R.id.layout_loading:
                // The next page is requested only while idle (-1) and not fully loaded. A tap
                // during a running request is ignored. With no page loaded since the landlord
                // choice (lastId 0), the retry loads the chosen floors in place of the rows shown.
                if (requestType != REQUEST_ALL && !allLoaded && requestType == -1) {
                    // Example: if no page has loaded since switching to landlord mode, lastId is 0
                    // and landlordOnly is true, so REQUEST_LOEL_ONLY runs and its response
                    // replaces the rows.
                    requestType = lastId != 0 ? REQUEST_FLIP : landlordOnly ? REQUEST_LOEL_ONLY : REQUEST_ALL;
                    footerView.startLoading();

                    loadDataFromServer();
                }
                break;
            case R.id.layout_loading_empty:
                // A full reload from the first page, using the current cursor values.
                requestType = REQUEST_ALL;
                netWarnView.setVisibility(View.GONE);
                loadingView.onStart();

                loadDataFromServer();
                break;
            case R.id.iv_landlord_only:
                if (landlordText.getVisibility() == View.VISIBLE) {
                    landlordText.setVisibility(View.GONE);
                } else {
                    // The label offers the other mode: view all while landlordOnly is set, poster
                    // only otherwise.
                    String on = landlordOnly ? "查看全部" : "只看楼主";
                    landlordText.setText(on);
                    landlordText.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_landlord_only:
                landlordText.setVisibility(View.GONE);
                // Landlord mode is switched on only when idle and currently off. Any other tap,
                // including one during a running request, returns to all floors. The cursor and
                // allLoaded are reset so that the first page of the chosen mode replaces the rows.
                if (requestType == -1 && landlordOnly == false) {
                    logDebug(TAG, "只看楼主");
                    requestType = REQUEST_LOEL_ONLY;
                    landlordOnly = true;
                } else {
                    requestType = REQUEST_ALL;
                    landlordOnly = false;
                }
                lastId = 0;
                floorId = 0;
                allLoaded = false;
                loadDataFromServer();
                break;
            case R.id.btn_ok:
                // Re-login runs first and then falls into the cancel case, so either button closes
                // the dialog.
                offlineView.reLogin();
            case R.id.btn_cancel:
                offlineDialog.dismiss();
                break;
            case R.id.iv_collect:
            case R.id.layout_collect:
                loginGate.verifyLogin(null, new UserAuth.VerifyCallback() {

                    @Override
                    public void verify(int result) {
                        // Results 0 and 2, or 1 with an improved profile, count as logged in. Any
                        // other result opens the login dialog. A collect is sent only when none is
                        // running, the topic is not already collected and it is not deleted. The
                        // share menu closes even when nothing is sent.
                        if (result == 0 || result == 2 || (result == 1 && Global.get().isImproveProfile())) {
                            if (requestType != REQUEST_COLLECT && collected == false) {
                                if (deleted == false) {
                                    requestType = REQUEST_COLLECT;
                                    String url = "http://u.forum.example:5172/user/favorite/add_topic?topic_id="
                                            + topicId + "&discuz_id=" + discuzId;
                                    httpClient.get(url, responseHandler);
                                }
                            }
                            menuShare.setVisibility(View.GONE);
                        } else {
                            Intent intent = new Intent(InvitationDetail.this, LoginDialog.class);
                            startActivity(intent);
                        }
                    }
                });
                break;
            case R.id.layout_reply:
            case R.id.reply_date:
            case R.id.iv_reply:
                loginGate.verifyLogin(null, new UserAuth.VerifyCallback() {

                    @Override
                    public void verify(int result) {
                        // The tag is a row position. Row 0 starts a reply to the post, and any
                        // other row starts a reply to that floor, passing its tie_id as
                        // to_comment_id. Both return through onActivityResult.
                        if (result == 0 || result == 2 || (result == 1 && Global.get().isImproveProfile())) {
                            if (models == null || models.size() <= 0) {
                                return;
                            }
                            InvitationModel model = (InvitationModel) models.get((Integer) v.getTag());
                            if ((Integer) v.getTag() == 0) {
                                Intent intent = new Intent(ACTION_REPLY_INVITATION);
                                intent.putExtra("discuz_id", discuzId);
                                intent.putExtra("topic_id", topicId);
                                intent.putExtra("to_uid", model.getUserId());
                                intent.putExtra("to_user_name", model.getNickname());
                                startActivityForResult(intent, REPLY_INVITATION_REQUEST_CODE);
                            } else {
                                // 回复评论
                                Intent intent = new Intent(ACTION_REPLY_COMMENT);
                                intent.putExtra("discuz_id", discuzId);
                                intent.putExtra("topic_id", topicId);
                                intent.putExtra("to_uid", model.getUserId());
                                intent.putExtra("to_user_name", model.getNickname());
                                intent.putExtra("to_comment_id", model.getTopicId());
                                startActivityForResult(intent, REPLY_INVITATION_REQUEST_CODE);
                            }
                        } else {
                            Intent intent = new Intent(InvitationDetail.this, LoginDialog.class);
                            startActivity(intent);
                        }
                    }
                });
                break;
            case R.id.reply_picture_sub:
            case R.id.reply_picture:
                // The tag is the picture url set in getView. The preview opens with that single
                // image at index 0.
                if (ToastUtil.isValid((String) v.getTag())) {
                    Intent intent = new Intent(InvitationDetail.this, HDImagePreview.class);
                    intent.putExtra("images", new String[] { (String) v.getTag() });
                    intent.putExtra("position", 0);
                    startActivity(intent);
                }
                break;
            case R.id.layout_voice:
                // The audio of models.get(0) is used whichever row's voice layout was tapped. It
                // plays only when its download record has status 13 and the file exists, and a
                // play message carrying the file path goes to the player's handler.
                String audioUrl = ((InvitationModel) models.get(0)).getAudio();
                // The file name is the part of the url after its last slash. For example, a url
                // ending in /x/a.amr gives a.amr.
                String fileName = audioUrl.substring(audioUrl.lastIndexOf("/") + 1);
                File audioFile = new File(Tools.getStorageDirectory(getApplicationContext(), "audio"), fileName);
                DownloadInfo audioInfo = DownloadInfoDao.getInstance().getByUrl(audioUrl);
                if (audioInfo != null && audioInfo.getStatus() == 13 && audioFile.exists()) {
                    logDebug(TAG, "语音文件存在");
                    voicePlaying = true;
                    Handler playHandler = audioPlayer.getHandler();
                    Message msg = playHandler.obtainMessage(3);
                    msg.obj = audioFile.getAbsolutePath();
                    playHandler.sendMessage(msg);

                    RelativeLayout voiceLayout = (RelativeLayout) v;
                    ImageView audioIndicator = (ImageView) voiceLayout.findViewById(R.id.iv_voice_indicator);
                    audioIndicator.setImageResource(R.drawable.ic_voice_wave);
                }
                break;
            case R.id.iv_zan:
            case R.id.layout_zan:
                // The tag is the row position, which is used to fetch the floor being liked.
                InvitationModel praiseModel = (InvitationModel) models.get((Integer) v.getTag());
                handlePraiseClick(praiseModel);
                break;
            case R.id.replier_portrait:
                // The portrait's tag is the whole model, set in getView, so the profile screen
                // gets the poster's id, nickname and face.
                InvitationModel portraitModel = (InvitationModel) v.getTag();
                Intent intent = new Intent(this, MyProfile.class);
                intent.putExtra("fuid", portraitModel.getUserId());
                intent.putExtra("nickname", portraitModel.getNickname());
                intent.putExtra("face", portraitModel.getFace());
                startActivity(intent);
                break;
            case R.id.btn_function1:
            case R.id.btn_function2:
                // Each vote button's tag is its option string. Only one vote is sent at a time,
                // and none is sent after one succeeds.
                if (voted == false && requestType != REQUEST_VOTE) {
                    requestType = REQUEST_VOTE;
                    voteOption = (String) v.getTag();
                    loadDataFromServer();
                }
                break;
            case R.id.btn_right:
            case R.id.share:
                // A second tap closes the open menu. Otherwise the share link is requested, and
                // parseShareResponse opens the menu if it succeeds.
                if (menuShare.getVisibility() == View.VISIBLE) {
                    menuShare.setVisibility(View.GONE);
                } else if (requestType != REQUEST_SHARE) {
                    requestType = REQUEST_SHARE;
                    httpClient.setCookieStore(Global.get().getCookie());
                    httpClient.get("http://u.forum.example:5172/openapi/getTopicUrl?discuz_id=" + discuzId
                            + "&topic_id=" + topicId, responseHandler);
                }
                break;
            case R.id.layout_qq:
            case R.id.layout_qzone:
                // Sharing is allowed only while idle, after the share request has finished and
                // filled shareUrl.
                if (requestType == -1) {
                    shareManager.shareToQqDefault(shareUrl, shareImageUrl);
                    menuShare.setVisibility(View.GONE);
                }
                break;
            case R.id.layout_tencent_weibo:
                if (requestType == -1) {
                    // The menu closes only when publishMicroblog returns true.
                    if (weiboManager.publishMicroblog(shareUrl, shareImageUrl, null)) {
                        menuShare.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.layout_weixin:
                share(0);
                break;
            case R.id.layout_weixin_timeline:
                share(1);
                break;
            case R.id.layout_report:
                menuShare.setVisibility(View.GONE);
                break;
            case R.id.btn_hide_share:
                menuShare.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * With a share picture url, the share runs only after that picture finishes loading, and a
     * failed or cancelled load shares nothing. Without one, the bundled logo is used. The menu
     * closes at once either way, before any asynchronous load ends.
     */
    private void share(final int type) {
        if (shareImageUrl != null && !"".equals(shareImageUrl)) {
            ImageLoader.getInstance().loadImage(shareImageUrl, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                        Bitmap loadedImage) {
                    menuShare.shareUrl("游乐园", "游乐园联手地铁跑酷重磅推出全国比赛模式", shareUrl,
                            loadedImage, type);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                }
            });
        } else {
            menuShare.shareUrl("游乐园", "游乐园联手地铁跑酷重磅推出全国比赛模式", shareUrl,
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_logo), type);
        }
        menuShare.setVisibility(View.GONE);
    }

    /**
     * Callback from the weibo SDK. A success toast is shown when c() on the result returns true,
     * and a failure toast otherwise.
     */
    @Override
    public void onResult(Object arg0) {
        com.tencent.weibo.sdk.android.b.e weiboResult = (com.tencent.weibo.sdk.android.b.e) arg0;
        if (weiboResult.c()) {
            ToastUtil.show(this, "腾讯微博分享成功");
        } else {
            ToastUtil.show(this, "腾讯微博分享失败");
        }
    }

    /**
     * Any key closes an open share menu and is consumed. Otherwise a finished reply sets the
     * result and finishes, and the key still goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (menuShare.getVisibility() == View.VISIBLE) {
            menuShare.setVisibility(View.GONE);
            result = true;
        } else {
            if (replyDone) {
                setResult(QUIT_INVITATION_DETAIL);
                finish();
            }
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Only logs the scroll state. Pausing image loads is handled by scrollListener, which forwards
     * these calls here.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                break;
            case SCROLL_STATE_FLING:
                logDebug(TAG, "SCROLL_STATE_FLING");
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                logDebug(TAG, "SCROLL_STATE_TOUCH_SCROLL");
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void handlePraiseClick(InvitationModel model) {
        logDebug(TAG, "赞一下");
        // An already liked floor is ignored. A new like is marked locally before the request, so a
        // second tap sends nothing. The mark goes if the like is refused or unanswered.
        InvitationPraiseModel isPraised = (InvitationPraiseModel) praiseModels.get(model.getTopicId());
        if (isPraised == null) {
            // The like runs as its own request type, so onSuccess and onFinish route its response
            // to the like handling.
            requestType = REQUEST_PRAISE;

            InvitationPraiseModel praise = new InvitationPraiseModel();
            // invitationId holds the topic and topicId holds the floor's tie_id, which is the key
            // used in praiseModels.
            praise.setInvitationId(topicId);
            praise.setTopicId(model.getTopicId());

            // 客户端模拟点赞
            praiseModels.put(model.getTopicId(), praise);
            praisingFloor = model.getTopicId();

            // The floor parameter carries the floor's tie_id, and the server echoes it back as
            // content.floor.
            String url = "http://u.forum.example:5172/topic/like?discuz_id=" + discuzId + "&topic_id=" + topicId
                    + "&floor=" + model.getTopicId();
            httpClient.setCookieStore(Global.get().getCookie());
            httpClient.get(url, responseHandler);
            logDebug(TAG, "url = " + url);
        }
    }

    /**
     * RGB_565 uses two bytes per pixel instead of four, halving avatar memory. The view is reset
     * before each load so that a recycled row does not show the previous face.
     */
    private DisplayImageOptions buildPortraitOptions() {
        return new DisplayImageOptions.Builder().resetViewBeforeLoading().bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory().cacheOnDisc().showStubImage(R.drawable.default_head_background)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
    }

    /**
     * ARGB_8888 keeps transparency for attached pictures. Without a reset before loading, a
     * recycled view keeps its old bitmap until the new one arrives.
     */
    private DisplayImageOptions buildPictureOptions() {
        return new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory().cacheOnDisc()
                .showStubImage(R.drawable.transparent_background).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    /**
     * On a worker thread, checks whether the first post's audio is already downloaded. If so it
     * marks it playable, otherwise it starts a download whose completion broadcast reaches
     * downloadReceiver.
     */
    private void checkVoiceData() {
        ThreadPools.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (models.size() > 0 && ((InvitationModel) models.get(0)).getAudio() != null
                        && !"".equals(((InvitationModel) models.get(0)).getAudio())) {
                    String audioUrl = ((InvitationModel) models.get(0)).getAudio();
                    String audioDir = Tools.getStorageDirectory(getApplicationContext(), "audio");
                    String fileName = audioUrl.substring(audioUrl.lastIndexOf("/") + 1);

                    File audio = new File(audioDir, fileName);
                    DownloadInfo audioInfo = DownloadInfoDao.getInstance().getByUrl(audioUrl);
                    if (audioInfo != null && audioInfo.getStatus() == 13 && audio.exists()) {
                        voicePlayed = true;
                    } else {
                        logDebug(TAG, "下载语音");
                        DownloadTask newTask = new DownloadTask(getApplicationContext(), audioUrl, "", "语音留言",
                                audio.getAbsolutePath());
                        newTask.start();
                    }

                    // The size limit is 2 * 1024 * 1024 = 2,097,152 bytes. Above it,
                    // deleteOldFiles is called with the current file's name.
                    if (Tools.getDirectorySize(audioDir) > 2 * 1024 * 1024) {
                        logDebug(TAG, "语音文件夹过大, 删除文件");
                        Tools.deleteOldFiles(audioDir, fileName);
                    }
                }
            }
        });
    }

    /**
     * Shared response handler for every request. It dispatches on the activity's requestType in
     * onSuccess and again in onFinish, then resets the shared request state so that the screen is
     * idle.
     */
    static class HttpHandler extends InlineJsonHandler {

        private InvitationDetail activity;

        public HttpHandler(InvitationDetail activity) {
            this.activity = activity;
        }

        /**
         * Only a first-page load records its start time.
         */
        @Override
        public void onStart() {
            if (activity != null) {
                if (activity.requestType == REQUEST_ALL) {
                    activity.requestTime = System.currentTimeMillis();
                    logDebug(TAG, "请求时间" + System.currentTimeMillis());
                }
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (activity != null) {
                try {
                    // Vote and share responses are handled fully here, because onFinish has no
                    // case for them.
                    switch (activity.requestType) {
                        case REQUEST_ALL:
                            activity.parseServerResponse(response);
                            break;
                        case REQUEST_FLIP:
                            activity.parseServerResponse(response);
                            break;
                        case REQUEST_PULL:
                            activity.parseServerResponse(response);
                            break;
                        case REQUEST_PRAISE:
                            activity.parsePraiseResponse(response);
                            break;
                        case REQUEST_COLLECT:
                            activity.parseCollectResponse(response);
                            break;
                        case REQUEST_LOEL_ONLY:
                            activity.parseServerResponse(response);
                            break;
                        case REQUEST_VOTE:
                            activity.parseVoteResponse(response);
                            break;
                        case REQUEST_SHARE:
                            activity.parseShareResponse(response);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(e, "");
                }
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            error.printStackTrace();
            if (activity != null) {
                activity.resultCode = 1;
            }
        }

        /**
         * Runs the finish step for the type in flight, using the resultCode left by the parse or
         * the failure. It then resets requestType, resultCode, loadedFloors and flag, and later
         * taps rely on that reset.
         */
        @Override
        public void onFinish() {
            if (activity != null) {
                switch (activity.requestType) {
                    case REQUEST_ALL:
                        activity.firstGet();
                        break;
                    case REQUEST_FLIP:
                        activity.firstGet();
                        break;
                    case REQUEST_PULL:
                        activity.pullToRefresh();
                        break;
                    case REQUEST_COLLECT:
                        activity.handleCollect();
                        break;
                    case REQUEST_PRAISE:
                        // Status 0 from parsePraiseResponse confirms the like. Any other value,
                        // including 1 from a failure, removes the local mark.
                        if (activity.resultCode == 0) {
                            ToastUtil.show(activity, "赞+1");
                        } else {
                            // refused or unanswered: the floor can be liked again
                            activity.praiseModels.remove(activity.praisingFloor);
                            ToastUtil.show(activity, "赞操作失败");
                        }
                        break;
                    case REQUEST_LOEL_ONLY:
                        activity.firstGet();
                        break;
                }
                activity.requestType = -1;
                activity.resultCode = -1;
                activity.loadedFloors = 0;
                activity.flag = 0;
            }
        }

        public void release() {
            WeakReference<InvitationDetail> activityObj = new WeakReference<InvitationDetail>(activity);
        }
    }

    /**
     * Handler created on the UI thread that applies delayed and cross-thread results to the
     * activity's views.
     */
    private static class MyHandler extends Handler {

        private InvitationDetail activity;

        public MyHandler(InvitationDetail activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity != null) {
                switch (msg.what) {
                    case MSG_HIDE_REFRESH_TIME:
                        activity.listView.onRefreshComplete();
                        break;
                    case MSG_REFRESH_VOICE_BUTTONS:
                        activity.initVoiceIndicator();
                        break;
                    case MSG_VOICE_DOWNLOAD_SUCCESS:
                        activity.voicePlayed = true;
                        activity.initVoiceIndicator();
                        break;
                }
            }
        }

        public void release() {
            WeakReference<InvitationDetail> activityObj = new WeakReference<InvitationDetail>(activity);
        }
    }

    /**
     * Reads ret and msg. On ret 0 it builds a model for each list entry whose state is 0 and
     * advances the paging cursor to the last entry. It then appends, replaces or leaves models as
     * the request type requires. Missing keys throw, which the handler turns into a failure.
     */
    protected void parseServerResponse(JSONObject response) throws JSONException {
        final String msg = response.getString("msg");
        resultCode = response.getInt("ret");

        logDebug(TAG, "帖子详情" + "reqStatus = " + resultCode);
        logDebug(TAG, "帖子详情" + "msg = " + msg);

        if (resultCode == 0) {
            long lastPull = response.getLong("timestamp");
            List newModels = new ArrayList();
            JSONObject res = response.getJSONObject("result");
            title = res.getString("title");
            topicType = res.getInt("topic_type");
            replyCount = res.getInt("reply_counts");

            JSONArray list = res.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                // After the loop this equals the response's list length, counting entries whose
                // state is not 0 as well.
                loadedFloors = i + 1;
                JSONObject item = list.getJSONObject(i);
                if (item.getInt("state") == 0) {
                    InvitationModel model = new InvitationModel();
                    model.setContent(EmojiParser.toEmojiSpannable(getApplicationContext(), item.getString("content"),
                            textSizePx));
                    model.setDiscuzId(item.getInt("discuz_id"));
                    model.setFace(item.getString("face"));
                    model.setFloor(item.getInt("floor"));
                    model.setGender(item.getInt("gender"));
                    model.setTopicId(item.getInt("tie_id"));
                    model.setNickname(item.getString("nickname"));
                    model.setPicture(item.getString("picture"));
                    model.setRank(item.getInt("rank"));
                    model.setState(item.getInt("state"));
                    model.setUserId(item.getInt("user_id"));
                    model.setWidth(item.getInt("width"));
                    model.setHeight(item.getInt("height"));
                    model.setPlatform(item.getInt("platform"));
                    model.setTime(item.getLong("dateline"));
                    model.setAudio(item.getString("audio"));
                    model.setAudioDuration(item.getInt("audio_length"));
                    model.setPraiseCount(item.getInt("zans"));

                    JSONObject commentJson = item.getJSONObject("is_sub");
                    // A non-empty is_sub object becomes the quoted floor map that getView shows
                    // above the content.
                    if (commentJson.length() > 0) {
                        Map comment = new HashMap();
                        comment.put("nickname", commentJson.getString("nickname"));
                        comment.put("user_id", commentJson.get("user_id"));
                        comment.put("tie_id", commentJson.getInt("tie_id"));
                        comment.put("floor", commentJson.getInt("floor"));
                        comment.put("content",
                                EmojiParser.toEmojiSpannable(getApplicationContext(), commentJson.getString("content"),
                                        Tools.dpToPx(getApplicationContext(), 16)));
                        comment.put("gender", commentJson.getInt("gender"));
                        model.setSubComment(comment);
                    }

                    // Each vote entry becomes a map of name, option and num. getView shows at most
                    // two of them on the row's two buttons.
                    JSONArray functions = item.getJSONArray("vote");
                    List list1 = new ArrayList();
                    for (int j = 0; j < functions.length(); j++) {
                        Map map = new HashMap();
                        map.put("name", functions.getJSONObject(j).getString("name"));
                        map.put("option", functions.getJSONObject(j).getString("option"));
                        map.put("num", functions.getJSONObject(j).getInt("num"));
                        list1.add(map);
                    }
                    model.setFunctions(list1);

                    newModels.add(model);
                }
                // The cursor comes from the last entry even when that entry is skipped for its
                // state.
                if (i == (list.length() - 1)) {
                    floorId = item.getInt("floor");
                    lastId = item.getInt("tie_id");
                }
            }
            // Since && binds tighter than ||, the request returns early when it is a next page,
            // when no floor was kept, or when it is neither a first load nor a pull while outside
            // landlord mode. Example: a next page of 10 floors is appended, a pull of 10 replaces
            // the list, and any response with no kept floors leaves models as it was.
            if (requestType != REQUEST_ALL && requestType != REQUEST_PULL && landlordOnly == false
                    || requestType == REQUEST_FLIP || newModels.size() <= 0) {
                if (requestType == REQUEST_FLIP) {
                    models.addAll(newModels);
                }
                return;
            }
            models.clear();
            models.addAll(newModels);
        }
    }

    /**
     * On ret 0, marks the topic collected and shows the pressed icon. handleCollect later counts
     * it in the user data.
     */
    private void parseCollectResponse(JSONObject response) throws JSONException {
        final String msg = response.getString("msg");
        resultCode = response.getInt("ret");

        logDebug(TAG, "收藏帖子" + "reqStatus = " + resultCode);
        logDebug(TAG, "收藏帖子" + "msg = " + msg);

        if (resultCode == 0) {
            collected = true;
            collectIcon.setImageResource(R.drawable.collect_press);
            ToastUtil.show(this, "收藏成功");
        } else {
            ToastUtil.show(this, "收藏失败");
        }
    }

    /**
     * The like reply uses status in place of ret and must carry a content object with the floor's
     * tie_id. On success, every icon and count text mapped to that floor is updated, the model's
     * count goes up by one, and the like is stored off the UI thread.
     */
    private void parsePraiseResponse(JSONObject response) throws JSONException {
        final String msg = response.getString("msg");
        resultCode = response.getInt("status");

        logDebug(TAG, "赞帖子" + "reqStatus = " + resultCode);
        logDebug(TAG, "赞帖子" + "msg = " + msg);

        JSONObject res = response.getJSONObject("content");
        final int floor = res.getInt("floor");

        if (resultCode == 0) {
            final InvitationPraiseModel model = new InvitationPraiseModel();
            model.setInvitationId(topicId);
            model.setTopicId(floor);
            model.setDiscuzId(discuzId);

            Iterator<ImageView> viewsIt = zanViewTopics.keySet().iterator();
            while (viewsIt.hasNext()) {
                ImageView view = viewsIt.next();
                if (floor == (Integer) zanViewTopics.get(view)) {
                    view.setImageResource(R.drawable.ic_zan_press);
                }
            }

            int newPraiseCount = 0;
            Iterator<InvitationModel> modelsIt = models.iterator();
            while (modelsIt.hasNext()) {
                InvitationModel invitation = modelsIt.next();
                // The new count is built from the model's current count, and the loop stops at the
                // first matching floor.
                if (invitation.getTopicId() == floor) {
                    newPraiseCount = invitation.getPraiseCount() + 1;
                    invitation.setPraiseCount(newPraiseCount);
                    break;
                }
            }

            Iterator<TextView> textsIt = praiseCountViews.keySet().iterator();
            while (textsIt.hasNext()) {
                TextView view = textsIt.next();
                if (floor == (Integer) praiseCountViews.get(view)) {
                    view.setText(newPraiseCount + "");
                }
            }

            ThreadPools.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    praiseDao.savePraise(model);
                }
            });
        } else {
            // A refused like removes the local mark, so the floor can be liked again.
            praiseModels.remove(floor);
        }
    }

    /**
     * result is read before ret is checked, so a reply without it throws, and the menu stays
     * closed.
     */
    private void parseShareResponse(JSONObject response) throws JSONException {
        final String msg = response.getString("msg");
        resultCode = response.getInt("ret");

        logDebug(TAG, "分享" + "reqStatus = " + resultCode);
        logDebug(TAG, "分享" + "msg = " + msg);

        JSONObject res = response.getJSONObject("result");

        if (resultCode == 0) {
            shareUrl = res.getString("topic_url");
            shareImageUrl = res.getString("topic_pic");
            menuShare.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ret 0 blocks further votes, 2 opens the offline prompt, and any other value shows the
     * failure toast.
     */
    private void parseVoteResponse(JSONObject response) throws JSONException {
        final String msg = response.getString("msg");
        resultCode = response.getInt("ret");

        logDebug(TAG, "投票" + "reqStatus = " + resultCode);
        logDebug(TAG, "投票" + "msg = " + msg);

        switch (resultCode) {
            case 0:
                voted = true;
                ToastUtil.show(this, "投票成功");
                break;
            case 2:
                offlineDialog.show();
                break;
            default:
                ToastUtil.show(this, "投票失败");
                break;
        }
    }

    /**
     * Finish step for the first page, the next page, landlord mode and pulls. It updates footer,
     * header and list according to resultCode.
     */
    private void firstGet() {
        switch (resultCode) {
            case 0:
                checkVoiceData();

                setInvitationTitle();

                // Example: a page with 7 entries ends paging and shows the all-shown text, while a
                // page with 10 keeps the tap-for-more footer.
                if (loadedFloors < 10) {
                    allLoaded = true;
                    footerView.stopLoading("已显示全部内容");
                } else {
                    footerView.stopLoading("点击查看更多");
                }

                adapter.notifyDataSetChanged();
                loadingView.onFinish();
                break;
            // ret 2 opens the offline dialog, 4 is handled as nothing more to load, and 11 marks
            // the topic deleted; its notice is the list's header.
            case 2:
                offlineDialog.show();
                break;
            case 4:
                allLoaded = true;
                footerView.stopLoading("已显示全部内容");
                break;
            case 11:
                deleted = true;

                setInvitationTitle();
                // the notice is the list's header: the list stays, the loading view goes
                loadingView.onFinish();
                footerView.stopLoading("已显示全部内容");
                break;
            // Any other code, including 1 after a failure, shows the retry footer and the failed
            // loading view.
            default:
                footerView.stopLoading("加载失败，点击重试");
                loadingView.onFailed();
                break;
        }

        logDebug(TAG, "请求后时间" + (System.currentTimeMillis() - requestTime));
    }

    /**
     * Sets the refresh header to success, up to date or failed, and hides it a second later
     * through MSG_HIDE_REFRESH_TIME. firstGet then handles the footer and the list as for any
     * page.
     */
    private void pullToRefresh() {
        if (resultCode == 0) {
            listView.onRefreshSuccess();
            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_REFRESH_TIME, 1000);
            // as on the board: the network warning of an earlier failed load goes with a load that worked
            netWarnView.setVisibility(View.GONE);
        } else if (resultCode == 4) {
            listView.onRefreshLatest();
            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_REFRESH_TIME, 1000);
            netWarnView.setVisibility(View.GONE);
        } else {
            listView.onRefreshFail();
            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_REFRESH_TIME, 1000);
        }

        firstGet();
    }

    /**
     * On a worker thread, adds one to the cached favorite count after a successful collect. Unlike
     * updateUserinfo, it sends no reload broadcast.
     */
    private void handleCollect() {
        if (resultCode == 0) {
            ThreadPools.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    Userinfo userinfo = Global.get().getUserinfo();
                    if (userinfo == null) {
                        userinfo = new Userinfo();
                    }
                    userinfo.setFavorite_sum(userinfo.getFavorite_sum() + 1);
                    Global.get().updateUserInfo(userinfo);
                    logDebug(TAG, "更新个人资料");
                }
            });
        }
    }

    /**
     * 根据屏幕宽度, 按比例转换图片大小
     *
     * @param width 原始图片宽度
     * @param height 原始图片高度
     * @return 转换后的图片尺寸数组
     */
    private int[] fixSize(int width, int height) {
        // Example: with screenWidth 720, a 1440 by 900 picture gives a ratio of 2.0 and becomes
        // 720 by 450. A 600 by 400 picture stays as it is, and so does a width of 0.
        logDebug(TAG, "原始宽" + width);
        logDebug(TAG, "原始高" + height);

        int[] newSize = new int[2];
        if (width >= screenWidth) {
            double ratio = Double.valueOf(width) / Double.valueOf(screenWidth);

            double dividedHeight = Double.valueOf(height) / ratio;

            newSize[0] = screenWidth;
            newSize[1] = (int) dividedHeight;
        } else {
            newSize[0] = width;
            newSize[1] = height;
        }
        return newSize;
    }

    /**
     * Only the end of playback matters here. It clears voicePlaying and asks messageHandler to
     * redraw the indicators.
     */
    private class AudioListenerImpl implements AudioListener {

        @Override
        public void onRecordStart(boolean started) {
        }

        @Override
        public void onRecordStop(String audioFilePath, long duration) {
        }

        @Override
        public void onPlaybackFinish() {
            logDebug(TAG, "语音播放完毕");
            voicePlaying = false;
            messageHandler.sendEmptyMessage(MSG_REFRESH_VOICE_BUTTONS);
        }
    }

    /**
     * Reads the total and received lengths but acts only when the complete extra is true. It does
     * not check which download finished.
     */
    private class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final long totalLength = intent.getLongExtra("total", 0);
            final long receivedLength = intent.getLongExtra("receive", 0);
            boolean isComplete = intent.getBooleanExtra("complete", false);

            if (ACTION_DOWNLOAD_START.equals(intent.getAction())) {
                logDebug(TAG, "接收到任务开始广播");
            } else if (ACTION_DOWNLOAD_SUSPEND.equals(intent.getAction())) {
                logDebug(TAG, "接收到暂停广播");
            }

            if (isComplete) {
                logDebug(TAG, "接收到完成广播");
                messageHandler.sendEmptyMessage(MSG_VOICE_DOWNLOAD_SUCCESS);
            }
        }
    }

    /**
     * Adapter over models. Each new row view is inflated once with a ViewHolder and recorded in
     * itemViews. Every bind restyles the row for the post or for a reply and re-registers its like
     * views for in-place updates.
     */
    class PullAdapter extends BaseAdapter {

        private PullAdapter() {
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int position) {
            return models.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.invitation_detail, null);
                holder = new ViewHolder();

                holder.replyDate = (TextView) convertView.findViewById(R.id.reply_date);
                holder.floorIndicator = (TextView) convertView.findViewById(R.id.floor_indicator);
                holder.replyName = (TextView) convertView.findViewById(R.id.reply_name);
                holder.portrait = (ImageView) convertView.findViewById(R.id.replier_portrait);
                holder.referenceLayout = (LinearLayout) convertView.findViewById(R.id.layout_reference);
                holder.referenceContent = (TextView) convertView.findViewById(R.id.reference_content);
                holder.referenceNickname = (TextView) convertView.findViewById(R.id.reference_nickname);
                holder.referenceFloor = (TextView) convertView.findViewById(R.id.reference_floor);
                holder.replyIcon = (ImageView) convertView.findViewById(R.id.iv_reply);
                holder.zanIcon = (ImageView) convertView.findViewById(R.id.iv_zan);
                holder.replyContent = (TextView) convertView.findViewById(R.id.reply_content);
                // The long press copies this text through onLongClick.
                holder.replyContent.setOnLongClickListener(InvitationDetail.this);
                holder.replyPicture = (ImageView) convertView.findViewById(R.id.reply_picture);
                holder.pictureLayout = (FrameLayout) convertView.findViewById(R.id.layout_pic);
                holder.collectView = (ImageView) convertView.findViewById(R.id.iv_collect);
                holder.platformIcon = (ImageView) convertView.findViewById(R.id.platform);
                holder.contentLayout = convertView.findViewById(R.id.layout_content);
                holder.nicknameLayout = convertView.findViewById(R.id.layout_nickname);
                holder.portraitLayout = convertView.findViewById(R.id.rl_portrait);
                holder.mainContentLayout = convertView.findViewById(R.id.layout_main_content);
                holder.dividerIcon = (ImageView) convertView.findViewById(R.id.iv_divider);
                holder.layout1 = convertView.findViewById(R.id.layout_1);
                holder.layout2 = convertView.findViewById(R.id.layout2);
                holder.replyPictureSub = (ImageView) convertView.findViewById(R.id.reply_picture_sub);
                holder.replyPictureSubLayout = convertView.findViewById(R.id.layout_reply_picture_sub);
                holder.zanLayout = convertView.findViewById(R.id.layout_zan);
                holder.zanLayout.setOnClickListener(InvitationDetail.this);
                holder.cornerFrame = convertView.findViewById(R.id.layout_corner_frame);
                holder.pictureFrame = convertView.findViewById(R.id.layout_picture_frame);
                holder.zanImage = (ImageView) convertView.findViewById(R.id.iv_zan);
                holder.praiseText = (TextView) convertView.findViewById(R.id.tv_praise);
                holder.voiceLayout = convertView.findViewById(R.id.layout_voice);
                holder.voiceLayout.setOnClickListener(InvitationDetail.this);
                holder.voiceDuration = (TextView) convertView.findViewById(R.id.tv_voice_duration);
                holder.voiceIndicator = (ImageView) convertView.findViewById(R.id.iv_voice_indicator);
                holder.floorTag = (TextView) convertView.findViewById(R.id.tv_floor_indicator);
                holder.functionButtons = new Button[] { (Button) convertView.findViewById(R.id.btn_function1),
                        (Button) convertView.findViewById(R.id.btn_function2) };
                for (int i = 0; i < holder.functionButtons.length; i++) {
                    holder.functionButtons[i].setOnClickListener(InvitationDetail.this);
                }
                convertView.setTag(holder);
                // Only newly inflated views are added, so the set grows up to the number of rows
                // ever created.
                itemViews.add(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final InvitationModel model = (InvitationModel) models.get(position);

            if (model.getPlatform() == 0) {
                holder.platformIcon.setImageResource(R.drawable.android_logo);
            } else if (model.getPlatform() == 1) {
                holder.platformIcon.setImageResource(R.drawable.iphone_logo);
            }

            holder.replyDate.setText(Tools.formatRelativeTime(getApplicationContext(), model.getTime(), false));
            // The row position stored here is what initVoiceIndicator checks for 0.
            holder.voiceIndicator.setTag(position);
            holder.zanLayout.setTag(position);
            holder.praiseText.setText(model.getPraiseCount() + "");

            if (model.getPicture() != null && !"".equals(model.getPicture())) {

            }

            // The like icon is pressed only for floors recorded in praiseModels, whether they came
            // from the database or from a local mark.
            if (praiseModels.get(model.getTopicId()) == null) {
                holder.zanIcon.setImageResource(R.drawable.ic_zan_normal);
            } else {
                holder.zanIcon.setImageResource(R.drawable.ic_zan_press);
            }

            holder.zanIcon.setTag(position);
            holder.zanIcon.setOnClickListener(InvitationDetail.this);

            // Re-keying on every bind points a recycled icon and text at the floor they now show,
            // so a later like updates the right views.
            zanViewTopics.put(holder.zanIcon, model.getTopicId());
            praiseCountViews.put(holder.praiseText, model.getTopicId());

            holder.replyIcon.setTag(position);
            holder.replyIcon.setOnClickListener(InvitationDetail.this);
            int senderNameColor = 0;
            if (model.getGender() == 1) {
                senderNameColor = InvitationDetail.this.getResources().getColor(R.color.male_moderator_name_color);
            } else {
                senderNameColor = InvitationDetail.this.getResources().getColor(R.color.female_moderator_name_color);
            }
            // Replies show the name followed by a colon, hide the collect icon and use the
            // sub-reply icon. Row 0 uses the post reply icon.
            if (position > 0) {
                holder.replyName.setTextColor(senderNameColor);
                holder.replyName.setText(model.getNickname() + "：");
                holder.collectView.setVisibility(View.INVISIBLE);
                holder.replyIcon.setImageResource(R.drawable.ic_sub_reply_selector);
            } else {
                holder.replyName.setTextColor(senderNameColor);
                holder.replyName.setText(model.getNickname());
                holder.replyIcon.setImageResource(R.drawable.ic_lord_reply_selector);
            }

            if (position > 0) {
                ((RelativeLayout.LayoutParams) (holder.replyContent.getLayoutParams())).leftMargin = Tools.dpToPx(
                        getApplicationContext(), 45);
            } else {
                ((RelativeLayout.LayoutParams) (holder.replyContent.getLayoutParams())).leftMargin = Tools.dpToPx(
                        getApplicationContext(), 55);
            }
            holder.replyContent.setText(model.getContent());

            // Both picture views carry the url, which the click handler opens and the fade check
            // compares against.
            holder.replyPictureSub.setTag(model.getPicture());
            holder.replyPicture.setTag(model.getPicture());

            if ((model.getPicture() != null) && ToastUtil.isValid(model.getPicture())) {
                logDebug(TAG, model.getPicture());
                // The picture is shown in the sub-picture view at the size from fixSize. The main
                // picture layout stays hidden in both branches.
                int[] convertedSize = InvitationDetail.this.fixSize(model.getWidth(), model.getHeight());
                // 显示图片

                holder.dividerIcon.setBackgroundResource(R.drawable.listview_item_divider);
                holder.dividerIcon.getLayoutParams().height = Tools.dpToPx(getApplicationContext(), 1);

                holder.replyPictureSub.setOnClickListener(InvitationDetail.this);
                holder.replyPictureSubLayout.setVisibility(View.VISIBLE);

                holder.pictureLayout.setPadding(0, 0, 0, 0);
                ((RelativeLayout.LayoutParams) (holder.pictureLayout.getLayoutParams())).topMargin = 0;
                holder.pictureLayout.setVisibility(View.GONE);

                ViewGroup.LayoutParams params = holder.replyPictureSub.getLayoutParams();
                params.width = convertedSize[0];
                params.height = convertedSize[1];

                ImageLoader.getInstance().displayImage(model.getPicture(), holder.replyPictureSub, pictureOptions,
                        new MyImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The fade runs only if the view still carries this url, so a view
                                // recycled to another floor does not animate.
                                if (imageUri.equals(view.getTag())) {
                                    view.startAnimation(fadeIn);
                                }
                            }
                        });

            } else {
                holder.pictureLayout.setVisibility(View.GONE);
                holder.dividerIcon.setBackgroundResource(R.drawable.listview_item_divider);
                holder.dividerIcon.getLayoutParams().height = Tools.dpToPx(getApplicationContext(), 1);
                holder.replyPictureSubLayout.setVisibility(View.GONE);
            }

            // Row 0 is styled as the post: top padding, white background, platform icon and no row
            // date, because its date appears in the title header instead. Other rows get a gray
            // background, smaller margins and their own date.
            if (position == 0) {
                convertView.setPadding(0, Tools.dpToPx(getApplicationContext(), 10), 0, 0);

                ((RelativeLayout.LayoutParams) (holder.portraitLayout.getLayoutParams())).topMargin = 0;
                holder.platformIcon.setVisibility(View.VISIBLE);
                holder.mainContentLayout.setBackgroundResource(R.drawable.invitation_bg_white);
                ((RelativeLayout.LayoutParams) (holder.mainContentLayout.getLayoutParams())).topMargin = Tools
                        .dpToPx(getApplicationContext(), 15);
                ((LinearLayout.LayoutParams) (holder.nicknameLayout.getLayoutParams())).topMargin = Tools.dpToPx(
                        getApplicationContext(), 3);
                ((RelativeLayout.LayoutParams) (holder.layout1.getLayoutParams())).leftMargin = Tools.dpToPx(
                        getApplicationContext(), 55);
                ((RelativeLayout.LayoutParams) (holder.layout2.getLayoutParams())).topMargin = Tools.dpToPx(
                        getApplicationContext(), 2);
                ((RelativeLayout.LayoutParams) (holder.replyDate.getLayoutParams())).topMargin = Tools.dpToPx(
                        getApplicationContext(), 5);
                holder.replyDate.setVisibility(View.GONE);
            } else {
                convertView.setPadding(0, Tools.dpToPx(getApplicationContext(), 0), 0, 0);

                ((RelativeLayout.LayoutParams) (holder.portraitLayout.getLayoutParams())).topMargin = Tools.dpToPx(
                        getApplicationContext(), 8);
                holder.platformIcon.setVisibility(View.INVISIBLE);
                holder.mainContentLayout.setBackgroundResource(R.drawable.invitation_bg_gray);
                ((RelativeLayout.LayoutParams) (holder.mainContentLayout.getLayoutParams())).topMargin = 0;
                ((LinearLayout.LayoutParams) (holder.nicknameLayout.getLayoutParams())).topMargin = Tools.dpToPx(
                        getApplicationContext(), 6);
                ((RelativeLayout.LayoutParams) (holder.layout1.getLayoutParams())).leftMargin = Tools.dpToPx(
                        getApplicationContext(), 45);
                ((RelativeLayout.LayoutParams) (holder.layout2.getLayoutParams())).topMargin = Tools.dpToPx(
                        getApplicationContext(), 0);
                ((RelativeLayout.LayoutParams) (holder.replyDate.getLayoutParams())).topMargin = Tools.dpToPx(
                        getApplicationContext(), 0);
                holder.replyDate.setVisibility(View.VISIBLE);
            }
            holder.floorTag.setTextColor(senderNameColor);
            // The post gets a 40 dp avatar and the poster label. Replies get a 30 dp avatar and a
            // floor label that is one less than the floor, so floor 5 shows 4.
            if (position == 0) {
                holder.portrait.getLayoutParams().width = Tools.dpToPx(getApplicationContext(), 40);
                holder.portrait.getLayoutParams().height = Tools.dpToPx(getApplicationContext(), 40);
                holder.floorIndicator.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) (holder.floorTag.getLayoutParams())).leftMargin = Tools.dpToPx(
                        getApplicationContext(), 11);
                holder.floorTag.setText("楼主");
            } else {
                holder.portrait.getLayoutParams().width = Tools.dpToPx(getApplicationContext(), 30);
                holder.portrait.getLayoutParams().height = Tools.dpToPx(getApplicationContext(), 30);
                holder.floorIndicator.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) (holder.floorTag.getLayoutParams())).leftMargin = Tools.dpToPx(
                        getApplicationContext(), 8);
                holder.floorTag.setText(String.valueOf(model.getFloor() - 1) + "楼");
            }

            // The model in the tag serves both the profile click and the stale-load check below.
            holder.portrait.setTag(model);
            holder.portrait.setOnClickListener(InvitationDetail.this);
            if (ToastUtil.isValid(model.getFace())) {
                ImageLoader.getInstance().loadImage(model.getFace(), portraitOptions,
                        new MyImageLoadingListener(holder.portrait) {

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The bitmap is set only if the portrait handed to the listener
                                // still belongs to a model with this face url, so a recycled row
                                // keeps its new face.
                                InvitationModel user = (InvitationModel) getDisplayView().getTag();
                                if (imageUri.equals(user.getFace())) {
                                    getDisplayView().setImageBitmap(loadedImage);
                                }
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                // The gender placeholder is shown while the avatar is loading.
                                if (model.getGender() == 1) {
                                    holder.portrait.setImageResource(R.drawable.portrait_goatee);
                                } else {
                                    holder.portrait.setImageResource(R.drawable.portrait_lip);
                                }
                            }
                        });
            } else {
                if (model.getGender() == 1) {
                    holder.portrait.setImageResource(R.drawable.portrait_goatee);
                } else {
                    holder.portrait.setImageResource(R.drawable.portrait_lip);
                }
            }
            if (model.getGender() == 1) {
                holder.floorIndicator.setBackgroundResource(R.drawable.floor_indicator_male);
            } else {
                holder.floorIndicator.setBackgroundResource(R.drawable.floor_indicator_female);
            }
            // The indicator's size follows the floor's digit count: under 10 gives 20 dp, 10 to 99
            // gives 22 dp, and 100 or more gives 28 dp.
            if (model.getFloor() < 10) {
                ViewGroup.LayoutParams params = holder.floorIndicator.getLayoutParams();
                params.width = params.height = Tools.dpToPx(getApplicationContext(), 20);
            } else if (model.getFloor() > 9 && model.getFloor() < 100) {
                ViewGroup.LayoutParams params = holder.floorIndicator.getLayoutParams();
                params.width = params.height = Tools.dpToPx(getApplicationContext(), 22);
            } else {
                ViewGroup.LayoutParams params = holder.floorIndicator.getLayoutParams();
                params.width = params.height = Tools.dpToPx(getApplicationContext(), 28);
            }
            holder.floorIndicator.setText(String.valueOf(model.getFloor() - 1));

            Map subComment = model.getSubComment();
            // The quoted floor shows its nickname and its floor minus one, in the color for its
            // gender.
            if (subComment != null) {
                holder.referenceContent.setText((SpannableString) subComment.get("content"));
                holder.referenceNickname.setText((String) subComment.get("nickname") + "：");
                holder.referenceLayout.setVisibility(View.VISIBLE);
                int floor = (Integer) subComment.get("floor");
                holder.referenceFloor.setText(String.valueOf(floor - 1) + "楼-");

                if ((Integer) subComment.get("gender") == 1) {
                    holder.referenceNickname.setTextColor(InvitationDetail.this.getResources().getColor(
                            R.color.male_moderator_name_color));
                    holder.referenceFloor.setTextColor(InvitationDetail.this.getResources().getColor(
                            R.color.male_moderator_name_color));
                } else {
                    holder.referenceNickname.setTextColor(InvitationDetail.this.getResources().getColor(
                            R.color.female_moderator_name_color));
                    holder.referenceFloor.setTextColor(InvitationDetail.this.getResources().getColor(
                            R.color.female_moderator_name_color));
                }
            } else {
                holder.referenceLayout.setVisibility(View.GONE);
            }

            // Both buttons are hidden first, so a recycled row does not keep another floor's
            // options. The loop expects at most two options.
            for (int i = 0; i < holder.functionButtons.length; i++) {
                holder.functionButtons[i].setVisibility(View.GONE);
            }
            List<Map<String, Object>> functions = model.getFunctions();
            for (int i = 0; i < functions.size(); i++) {
                holder.functionButtons[i].setText((String) functions.get(i).get("name"));
                holder.functionButtons[i].setTag(functions.get(i).get("option"));
                holder.functionButtons[i].setVisibility(View.VISIBLE);
            }

            // With audio present, the indicator shows the wave image while playing, the playable
            // image once downloaded, and the disabled image otherwise.
            if (model.getAudio() != null && !"".equals(model.getAudio())) {
                holder.voiceDuration.setText(model.getAudioDuration() + "秒");
                holder.voiceLayout.setVisibility(View.VISIBLE);
                if (voicePlaying == true) {
                    holder.voiceIndicator.setImageResource(R.drawable.ic_voice_wave);
                } else if (voicePlayed == true) {
                    holder.voiceIndicator.setImageResource(R.drawable.ic_voice_playback);
                } else {
                    holder.voiceIndicator.setImageResource(R.drawable.ic_voice_playback_disable);
                }
            } else {
                holder.voiceLayout.setVisibility(View.GONE);
            }
            logDebug(TAG, "内容宽度" + holder.contentLayout.getWidth());
            logDebug(TAG, "内容高度" + holder.contentLayout.getHeight());

            convertView.setOnClickListener(InvitationDetail.this);

            return convertView;
        }
    }

    /**
     * Cached subviews of one row. The adapter stores the holder in the row's tag, and the pause
     * and voice code read it back from there.
     */
    static class ViewHolder {
        ImageView portrait;
        ImageView replyPicture;
        ImageView replyPictureSub;
        ImageView platformIcon;
        ImageView replyIcon;
        ImageView zanIcon;
        ImageView collectView;
        ImageView dividerIcon;
        TextView floorIndicator;
        TextView replyDate;
        TextView referenceContent;
        TextView referenceNickname;
        TextView referenceFloor;
        TextView replyName;
        TextView replyContent;
        TextView praiseText;
        TextView voiceDuration;
        ImageView voiceIndicator;
        TextView floorTag;
        View zanImage;

        Button[] functionButtons;
        LinearLayout referenceLayout;
        FrameLayout pictureLayout;
        View replyPictureSubLayout;
        View contentLayout;
        View nicknameLayout;
        View portraitLayout;
        View mainContentLayout;
        View layout1;
        View layout2;
        View zanLayout;
        View voiceLayout;
        View pictureFrame;
        View cornerFrame;
    }
}
