/*
 * Runs a screen for composing a new topic: a title, a body of at most 240 characters that can hold
 * inline emoji codes, an optional photo from the camera or gallery, and an optional voice
 * recording. Publishing takes one or two requests through the shared HttpHandler. When a picture
 * or voice take exists, postAudioPicture uploads them first (uploadStep 102), and its result
 * chains into postMainBody (uploadStep 101), which sends the returned file names and image size
 * with the text. The fields uploadStep and retCode link post, the parse methods and onFinish.
 * Recording and playback go through AudioRecorder's handler, and its results return through
 * AudioListenerImpl to this activity's handler.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.audio.AudioListener;
import com.zl.bulogame.audio.AudioRecorder;
import com.zl.bulogame.auth.UserAuth;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表话题界面
 * @ClassName: Topic 
 */
public class Topic extends BaseActivity implements TextWatcher,
        View.OnClickListener,View.OnTouchListener,EmojiLayout.OnEmojiClickListener {
    /**标题*/
    EditText titleEdit;
    /**添加表情按钮*/
    ImageView albumThumbView;
    /**添加图片按钮*/
    private ImageView cameraImage;
    /**正文提示还可以输入的数字*/
    private TextView hintCountText;
    /**正文*/
    private EditText contentEdit;
    /**执行时加载中*/
    private LinearLayout loadingLayout;
    /**表情列表*/
    EmojiLayout emojiLayout;
    /**录音按钮*/
    ImageView mikeButton;
    /**语音录音容器*/
    View voiceRecordLayout;
    /**录入语音按钮*/
    Button voiceRecordButton;
    /**动态麦克风图标*/
    ImageView mikeImage;
    /**关闭语音录音*/
    private Button closePanelButton;
    /**删除语音录音*/
    Button deleteVoiceButton;
    /**语音录音文字提示*/
    TextView voiceHintText;
    /**语音详情容器*/
    View voiceDetailLayout;
    /**语音详情文字*/
    TextView voiceText;
    /**工具栏*/
    private View toolbarLayout;
    /**空白布局*/
    View blankView;
    /**相机布局,带边框*/
    private View cameraFrame;
    /**删除图片按钮*/
    private ImageView trashcanImage;
    /**从相册获取图片*/
    private ImageView albumButton;
    /**拍照获取图片*/
    private ImageView cameraButton;
    /**正文容器*/
    private View contentLayout;
    /**服务异常提示*/
    private OfflineView offlineView;
    /**下线警告*/
    private Dialog dialog;
    /**公卖号id*/
    private int discuzId;
    /**发表话题返回的topicId*/
    private int topicId;
    /**图标展示话题-id*/
    private int[] idArray;
    /**图标展示话题-名称*/
    private String[] nameArray;
    /**发表话题网络请求返回的结果*/
    private int retCode = -1;
    /**保存发布的步骤*/
    private int uploadStep = -1;
    /**布局容器*/
    private LayoutInflater layoutInflater;
    /**截图图片*/
    private Bitmap thumbBitmap;
    /**表情缩放长宽*/
    private int emojiSize;
    /**缩略图框大小*/
    private int thumbSize;
    /**图片宽*/
    private int imageWidth;
    /**图片高*/
    private int imageHeight;
    /**发帖图片压缩后保存的绝对路径*/
    private String tempPicPath;
    /**语音路径*/
    private String audioPath;
    /**录音时长*/
    long audioLength;
    /**服务器返回的音频名*/
    private String serverAudio = "";
    /**服务器返回的名字*/
    private String serverImage = "";
    /**语音列表*/
    private List audioFiles;
    /** 是否存在图片*/
    private boolean hasPicture;
    /**是否在录音 */
    private boolean recording;
    /**键盘管理器*/
    InputMethodManager inputMethodManager;
    /**Handler*/
    private Handler handler = new Handler() {
        // This handler is built in a field initializer, so it is bound to the looper of the thread
        // that creates the activity. AudioListenerImpl sends it codes: 10 after a take with
        // positive length, 11 after playback finishes, and 12 after a take that was too short. The
        // view changes for those events therefore run on that thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:// 录音完毕
                    // Shows the length reported by onRecordStop followed by the seconds unit; a
                    // 7-second take shows as 7 plus the unit.
                    voiceText.setText("" + audioLength + "秒");
                    deleteVoiceButton.setVisibility(View.VISIBLE);
                    voiceHintText.setText("重录/点图片播放");
                    voiceRecordButton.setText("按住重新录音");
                    voiceDetailLayout.setVisibility(View.VISIBLE);
                    break;
                case 11:// 播放结束
                    // Setting the background again installs a fresh AnimationDrawable that is not
                    // running, which stops the animation started when playback began in the
                    // iv_mike branch of onClick.
                    mikeImage.setBackgroundResource(R.anim.voice_playback);
                    break;
                case 12:// 录音时间过短
                    recording = false;
                    // Clearing recording before the reset keeps the click-toggle state in line
                    // with the hidden delete button and default labels.
                    resetMikeStatus();
                    break;
                    
                default:
                    break;
            }
        };
    };
    /**帐号登录管理*/
    private UserAuth viewHelper;
    /**网络请求*/
    private AsyncHttpClient httpClient;
    /**handler*/
    private HttpHandler httpHandler;
    /**录音器*/
    private AudioRecorder audioRecorder;
    /**录音回调接口*/
    private AudioListenerImpl audioListener;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; Android rejects a feature
        // request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_topic_v2);
        viewHelper = new UserAuth(getApplicationContext());
        idArray = getIntent().getIntArrayExtra("id");
        layoutInflater = getLayoutInflater();
        nameArray = getIntent().getStringArrayExtra("name");
        // Falls back to -1 when the caller passes no id. The value is sent as discuz_id by both
        // requests and is replaced by the server's value after a successful body post.
        discuzId = getIntent().getIntExtra("discuz_id", -1);
        httpClient = new AsyncHttpClient();
        httpHandler = new HttpHandler();
        // emojiSize is the square bound for each inline emoji image in setFace. thumbSize is the
        // square target that onActivityResult passes when it works out the decode sample size.
        emojiSize = Tools.dpToPx(this, 20.0F);
        thumbSize = Tools.dpToPx(this, 92.0F);

        audioListener = new AudioListenerImpl();
        audioRecorder = new AudioRecorder(getApplicationContext());
        // The recorder reports each finished take through audioListener.onRecordStop, giving the
        // file path and its length.
        audioRecorder.setListener(audioListener);
        // Holds every successful take, including retakes that replaced earlier ones, so onDestroy
        // can delete them all and not just the current audioPath.
        audioFiles = new ArrayList();
        // One fixed file serves as the camera output target, the gallery compression target and
        // the imgfile upload. A new picture overwrites the previous one.
        tempPicPath = Tools.getStorageDirectory(getApplicationContext(),
                "temp_pic")
                + "/"
                + "picture.png";
        CrashHandler.logDebug("Topic", "缩略图地址" + tempPicPath);
        /**标题栏*/
        TitleBar titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
        // Both title bar buttons go to onClick: the left one closes the screen and the right one
        // starts publishing.
        titleBar.getLeftButton().setOnClickListener(this);
        titleBar.getRightButton().setOnClickListener(this);
        titleBar.getRightButton().setText("发布");
        titleBar.getTitle().setText("发帖");
        /**标题*/
        titleEdit = (EditText) findViewById(R.id.et_title);
        // Starting with focus on the title means emoji clicks go into the title until the user
        // focuses the body.
        titleEdit.requestFocus();
        // The shared onTouch closes an open emoji or voice panel when the user taps into a text
        // field.
        titleEdit.setOnTouchListener(this);

        /**添加表情按钮*/
        albumThumbView = (ImageView) findViewById(R.id.iv_emoji);
        albumThumbView.setOnClickListener(this);
        /**添加图片按钮*/
        cameraImage = (ImageView) findViewById(R.id.iv_camera);
        hintCountText = (TextView)findViewById(R.id.hint_500);
        /**正文*/
        contentEdit = (EditText) findViewById(R.id.et_content);
        String s = "输入正文或图片后,可以继续分享语音呢^o^";
        contentEdit.setHint(s);
        contentEdit.setOnTouchListener(this);
        // The activity is its own TextWatcher; onTextChanged keeps the remaining-character counter
        // current.
        contentEdit.addTextChangedListener(this);
        // setFilters replaces any existing filters with this single 240-character cap.
        // onTextChanged uses the same 240, and setFace depends on this filter cutting off
        // insertions that do not fit.
        InputFilter[] filters = { new InputFilter.LengthFilter(240) };
        contentEdit.setFilters(filters);
        /**执行时加载中*/
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        /**表情列表*/
        emojiLayout = (EmojiLayout) findViewById(R.id.layout_emoji);
        emojiLayout.setOnEmojiClickListener(this);
        /**语音按钮*/
        mikeButton = (ImageView) findViewById(R.id.btn_mike);
        mikeButton.setOnClickListener(this);
        mikeButton.setVisibility(View.VISIBLE);
        /**语音详情*/
        voiceDetailLayout = findViewById(R.id.layout_voice_detail);
        // Tapping the voice detail strip toggles the voice panel in the same way as the mike
        // button, through the shared onClick branch.
        voiceDetailLayout.setOnClickListener(this);
        /**录音容器*/
        voiceRecordLayout = findViewById(R.id.layout_voice_record);
        /**录音按钮*/
        voiceRecordButton = (Button) findViewById(R.id.btn_voice_record);
        // Recording on this button follows press and release, not clicks, through
        // VoiceRecordTouchListener.
        voiceRecordButton.setOnTouchListener(new VoiceRecordTouchListener());
        /**动态麦克风*/
        mikeImage = (ImageView) findViewById(R.id.iv_mike);
        mikeImage.setOnClickListener(this);
        /**关闭语音录音*/
        closePanelButton = (Button) findViewById(R.id.btn_close_panel);
        closePanelButton.setOnClickListener(this);
        /**删除语音*/
        deleteVoiceButton = (Button) findViewById(R.id.btn_delete_voice);
        deleteVoiceButton.setOnClickListener(this);
        /**语音录音文字提示*/
        voiceHintText = (TextView) findViewById(R.id.tv_voice_hint);
        /**语音详情文字*/
        voiceText = (TextView) findViewById(R.id.tv_voice);
        /**工具栏*/
        toolbarLayout = findViewById(R.id.layout_toolbar);
        /**空白布局*/
        blankView = findViewById(R.id.blank_view);
        /**截图图片布局*/
        cameraFrame = findViewById(R.id.layout_camera_frame);
        /**删除图片按钮*/
        trashcanImage = (ImageView)this.findViewById(R.id.iv_trashcan);
        trashcanImage.setOnClickListener(this);
        /**从相册获取图片*/
        albumButton = (ImageView) findViewById(R.id.btn_pic_from_album);
        albumButton.setOnClickListener(this);
        /**拍照获取图片*/
        cameraButton = (ImageView) findViewById(R.id.btn_pic_from_camera);
        cameraButton.setOnClickListener(this);
        /**正文容器*/
        contentLayout = findViewById(R.id.layout_content);
        /**服务异常*/
        offlineView = (OfflineView)layoutInflater.inflate(R.layout.alert_offline_dialog, null);
        offlineView.setVisibility(View.VISIBLE);
        offlineView.getOk().setOnClickListener(this);
        offlineView.getCancel().setOnClickListener(this);
        dialog = new Dialog(this,R.style.theme_dialog);
        dialog.setContentView(offlineView);  
        // The body field is hidden 300 ms after creation, only on API levels below 11.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT < 11) {
                    contentEdit.setVisibility(View.GONE);
                }
            }
        }, 300);
    }
    
    protected void onPause() {
        super.onPause();
    }
    
    protected void onDestroy() {
        super.onDestroy();
        CrashHandler.logDebug("Topic", "发帖界面onDestroy");
        // Frees the thumbnail bitmap before the activity goes away.
        recycleMarkBitmap();
        // 删除缩略图
        File temp = new File(tempPicPath);
        if (temp.exists()) {
            temp.delete();
        }
        // 释放录音器并删除音频文件
        if (audioRecorder != null) {
            audioRecorder.release();
        }
        // Deletes each listed take that still exists on disk. Entries already removed through the
        // delete button fail the exists check and are skipped.
        for (Iterator i = audioFiles.iterator(); i.hasNext();) {
            String pathStr = (String) i.next();
            if (audioPath != null && !"".equals(pathStr)) {
                File file = new File(pathStr);
                if (file.exists()) {
                    file.delete();
                    CrashHandler.logDebug("Topic", "删除音频文件");
                }
            }
        }
    }
    /**
     * 如果表情、语音窗口正在显示，点击编辑框，则关闭该窗口
     * @param v
     * @param event
     * @return
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (emojiLayout.getVisibility() == View.VISIBLE) {
            hideEmojiPanel();
        } else if (voiceRecordLayout.getVisibility() == View.VISIBLE) {
            hideVoicePanel();
        }
        return false;
    }
    /**
     * 点击事件
     */
    public void onClick(View v) {
        switch (v.getId()) {
        /**右按钮,发表话题*/
        case R.id.btn_right:
            // post runs only from the login-completed callback, so an unauthenticated user
            // publishes only after verifyLogin finishes.
            viewHelper.verifyLogin(loadingLayout, new UserAuth.UserListener() {
                public void onLoginCompleted() {
                    post();
                }
            });
            break;
        case R.id.btn_left:
            // Hides the keyboard before finishing so it does not stay up over the previous screen.
            closeInputMethod();
            this.finish();
            break;
        /**添加表情按钮*/
        case R.id.iv_emoji:
            if (emojiLayout.getVisibility() == View.VISIBLE) {
                hideEmojiPanel();
                Tools.showSoftInput2(this);
            } else {
                hideVoicePanel();
                closeInputMethod();
                // The panel is shown 150 ms after the keyboard is asked to close. The smile tab
                // click below runs at once, before the panel becomes visible.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showEmojiPanel();
                    }
                }, 150);
                emojiLayout.getSmile().performClick();
            }
            break;
        /**拍照获取图片*/
        case R.id.btn_pic_from_camera:
            // The photo comes back in onActivityResult under request code 0.
            takePhoto();
            closeInputMethod();
            hideVoicePanel();
            hideEmojiPanel();
            break;
            /**从相册获取图片*/
        case R.id.btn_pic_from_album:
            // The gallery pick comes back in onActivityResult under request code 1.
            Intent picIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(picIntent, 1);
            closeInputMethod();
            hideVoicePanel();
            hideEmojiPanel();
            break;
        /**语音图标*/
        case R.id.btn_mike:
            /**录音详情*/
        case R.id.layout_voice_detail:
            // Shared by the mike button and the voice detail strip. An open panel closes and the
            // keyboard returns; otherwise the keyboard and emoji panel close and the voice panel
            // slides in 150 ms later.
            if (voiceRecordLayout.getVisibility() == View.VISIBLE) {
                hideVoicePanel();
                Tools.showSoftInput2(this);
            } else {
                closeInputMethod();
                hideEmojiPanel();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        showVoicePanel();
                    }
                }, 150);
            }
            break;
        case R.id.iv_camera:
            hideEmojiPanel();
            Tools.hideSoftInput(this);
            break;
        /**删除图片按钮*/
        case R.id.iv_trashcan:
            deletePictureThumb();
            break;
        /**如果重新登录*/
        case R.id.btn_ok:
            // There is no break here, so execution falls into btn_cancel and the dialog is
            // dismissed after reLogin.
            offlineView.reLogin();
        /**取消*/
        case R.id.btn_cancel:
            dialog.dismiss();
            break;
        /**开始播放语音*/
        case R.id.iv_mike:
            // Plays only when a take exists. Message 3 carries the file path to the recorder's
            // handler, and the animation started here is reset by message 11 when playback ends.
            if (audioPath != null && !"".equals(audioPath)) {
                Handler audioHandler = audioRecorder.getHandler();
                Message msg = audioHandler.obtainMessage(3);
                msg.obj = audioPath;
                audioHandler.sendMessage(msg);
                mikeImage.setBackgroundResource(R.anim.voice_playback);
                AnimationDrawable anim = (AnimationDrawable) mikeImage.getBackground();
                anim.start();
            }
            break;
        case R.id.btn_voice_record:
            // Alternates between sending 1 with the listener attached and sending 2, according to
            // the recording flag.
            if (!recording) {
                recording = true;
                Handler audioHandler = audioRecorder.getHandler();
                Message msg = audioHandler.obtainMessage(1);
                msg.obj = audioListener;
                audioHandler.sendMessage(msg);
            } else {
                recording = false;
                audioRecorder.getHandler().sendEmptyMessage(2);
            }
            break;
        case R.id.btn_delete_voice:
            // audioPath and the UI are reset only when the file still exists. The path stays in
            // audioFiles, and onDestroy's exists check skips it later.
            if (audioPath != null && !"".equals(audioPath)) {
                File file = new File(audioPath);
                if (file.exists()) {
                    file.delete();
                    audioPath = "";
                    resetMikeStatus();
                }
            }
            break;
        case R.id.btn_close_panel:
            // There is no break, so execution falls into default, which does nothing more.
            hideVoicePanel();
        default:
                
            break;
        
        }
        
    }
    /**
     * 录音默认状态
     */
    final void resetMikeStatus() {
        deleteVoiceButton.setVisibility(View.GONE);
        voiceRecordButton.setText("按住说话");
        voiceHintText.setText("添加语音");
        mikeImage.setBackgroundResource(R.anim.voice_playback);
        voiceText.setText("语音分享");
        voiceDetailLayout.setVisibility(View.GONE);
    }
    
    
    /**
     * 关闭键盘
     */
    private void closeInputMethod() {
        /** 隐藏键盘 */
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive(titleEdit)) {
            inputMethodManager.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
        }
        if (inputMethodManager.isActive(contentEdit)) {
            inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int allNum = 240;
        // The count comes from the whole body length. For example, 200 characters leaves 40. An
        // emoji code counts its full text, so a code named with 8 characters uses 10 because of
        // the angle brackets.
        int hasWord = allNum-contentEdit.getText().toString().length();
        hintCountText.setText(hasWord+"字");
    }

    public void afterTextChanged(Editable s) {

    }
    /**
     * 按下返回键
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the emoji panel first, then the voice panel, and consumes the key in both
        // cases. Only with both panels closed does the default handling run, which normally
        // finishes the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (emojiLayout.getVisibility() == View.VISIBLE) {
                hideEmojiPanel();
            } else if (voiceRecordLayout.getVisibility() == View.VISIBLE) {
                hideVoicePanel();
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    /**
     * 表情面板
     */
    public void onEmojiDeleteClick() {
        // Sends a delete key press to the focused field. Nothing happens when neither field has
        // focus.
        if (titleEdit.isFocused()) {
            titleEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        } else if (contentEdit.isFocused()) {
            contentEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
    }
    /**
     * 表情点击
     */
    public void onEmojiClick(int resourceID) {
        CrashHandler.logDebug("Topic", "title focus " + titleEdit.isFocused());
        CrashHandler.logDebug("Topic", "content focus " + contentEdit.isFocused());
        // The emoji goes into whichever field has focus and is dropped when neither does.
        if (titleEdit.isFocused()) {
            setFace(titleEdit, resourceID);
        } else if (contentEdit.isFocused()) {
            setFace(contentEdit, resourceID);
        }
    }
    /**
     * 设置表情
     */
    private void setFace(EditText editText,int resourceID) {
        int start = editText.getSelectionStart();
        // getResourceName returns package:type/entry. Splitting on the slash keeps the entry, so
        // an entry named smile_01 becomes the code <smile_01>.
        String emojiKey = getResources().getResourceName(resourceID);
        String emojiValue = "<"+emojiKey.split("/")[1]+">";
        int before = editText.length();
        // Inserts at the cursor. Because the field's filters run on the insert, the growth in
        // length can be smaller than the code when the cap is reached.
        Spannable builder = editText.getText().insert(start, emojiValue);
        // the field's length filter let in only part of the code: it takes none of it
        if (builder.length() - before < emojiValue.length()) {
            editText.getText().delete(start, start + builder.length() - before);
            return;
        }
        // The image is scaled to an emojiSize square. The span covers the whole code, so the field
        // draws one picture while its text, which is what gets posted, keeps the bracketed code.
        Drawable drawable = getResources().getDrawable(resourceID);
        drawable.setBounds(0, 0, emojiSize, emojiSize);
        // The span's source string is the entry name with .gif appended, separate from the
        // bracketed text it covers.
        ImageSpan span = new ImageSpan(drawable, emojiKey.split("/")[1]+".gif", ImageSpan.ALIGN_BOTTOM);
        int end = start+emojiValue.length();
        builder.setSpan(span, start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        CrashHandler.logDebug("Topic", "faceTitle " + emojiKey.split("/")[1]);
        CrashHandler.logDebug("Topic", "Spannable " + builder.toString());
        CrashHandler.logDebug("Topic", "start " + start);
        CrashHandler.logDebug("Topic", "length" + builder.length());
    }
    /**
     * 显示语音面板
     */
    final void showVoicePanel() {
        // The panel becomes visible before the slide starts, so the animation has something to
        // draw.
        voiceRecordLayout.setVisibility(View.VISIBLE);
        AnimationSet as = new AnimationSet(true);
        // Type 1 is RELATIVE_TO_SELF. The Y offset goes from one full panel height below to zero
        // over 200 ms, so the panel rises from the bottom edge.
        TranslateAnimation translateAnimation = new TranslateAnimation(1, 0.0F,
                1, 0.0F, 1, 1.0F, 1, 0.0F);
        translateAnimation.setDuration(200L);
        as.addAnimation(translateAnimation);
        as.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // The blank area's background switches when the slide begins and is restored in
                // hideVoicePanel.
                blankView.setBackgroundResource(R.drawable.refresh_shape);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {

            }
        });
        voiceRecordLayout.startAnimation(as);
    }

    private void hideVoicePanel() {
        // Safe to call when the panel is already gone; nothing happens then, including the label
        // refresh below.
        if (voiceRecordLayout.getVisibility() != View.GONE) {
            AnimationSet as = new AnimationSet(true);
            // Reverses the show slide: Y goes from zero down to one panel height over 200 ms.
            TranslateAnimation translateAnimation = new TranslateAnimation(1, 0.0F,
                    1, 0.0F, 1, 0.0F, 1, 1.0F);
            translateAnimation.setDuration(200L);
            as.addAnimation(translateAnimation);
            as.setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    // The panel is marked GONE only at the end, so it stays drawn while it slides
                    // out.
                    voiceRecordLayout.setVisibility(View.GONE);
                    blankView.setBackgroundResource(R.drawable.searchbar_drop_shadow);
                }
            });
            voiceRecordLayout.startAnimation(as);
            // The detail label shows the take's length, or the default label when no take exists.
            if (audioPath != null && !"".equals(audioPath)) {
                voiceText.setText(audioLength + "秒");
            } else {
                voiceText.setText("语音分享");
            }
        }
    }
    /**
     * 显示表情面板
     */
    final void showEmojiPanel() {
        emojiLayout.setVisibility(View.VISIBLE);
        AnimationSet as = new AnimationSet(true);
        // The same bottom-up slide as the voice panel, but faster at 100 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(100L);
        as.addAnimation(translateAnimation);
        as.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
                blankView.setBackgroundResource(R.drawable.refresh_shape);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
        emojiLayout.startAnimation(as);
    }
    /**
     * 隐藏表情面板
     */
    private void hideEmojiPanel() {
        // Does nothing when the panel is already gone; several callers run this without checking
        // first.
        if (emojiLayout.getVisibility() != View.GONE) {
            AnimationSet as = new AnimationSet(true);
            TranslateAnimation ta = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            ta.setDuration(100L);
            as.addAnimation(ta);
            as.setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // Visibility changes only after the 100 ms slide ends, so the panel stays
                    // drawn while it leaves.
                    emojiLayout.setVisibility(View.GONE);
                    blankView.setBackgroundResource(R.drawable.searchbar_drop_shadow);
                }
            });
            emojiLayout.startAnimation(as);
        }
    }
    
    /**显示图片缩略图*/
    private void showPictureThumb() {
        trashcanImage.setVisibility(View.VISIBLE);
        cameraFrame.setVisibility(View.VISIBLE);
    }
    
    /**隐藏图片缩略图**/
    final void hidePictureThumb(){
        trashcanImage.setVisibility(View.GONE);
        cameraFrame.setVisibility(View.GONE);
    }
    
    /**删除图片**/
    private void deletePictureThumb() {
        // hasPicture is cleared at once, so post ignores the picture right away. The compressed
        // file stays in tempPicPath until the next pick overwrites it or onDestroy deletes it.
        hasPicture = false;
        cameraImage.setImageBitmap(null);
        recycleMarkBitmap();
        /** 延迟隐藏缩略图 */
        handler.postDelayed(new Runnable(){
            public void run() {
                hidePictureThumb();                
            }
        }, 1500);
    }
    /**图片拍照**/
    private void takePhoto() {
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        cameraIntent.putExtra("scale", true);
        cameraIntent.putExtra("noFaceDetection", true);
        // The output extra tells the camera app to write the full photo to tempPicPath;
        // onActivityResult then reads it from there.
        cameraIntent.putExtra("output",
                Uri.fromFile(new File(tempPicPath)));
        startActivityForResult(cameraIntent, 0);
    }
    /**
     * 系统相机/相册回调函数
     */
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both cases compress the picture into tempPicPath and read only its bounds, with no pixel
        // buffer allocated. They then choose a sample size for a thumbSize square and decode the
        // reduced bitmap into the thumbnail view.
        switch (requestCode) {
        case 0:
            if (resultCode == RESULT_OK) {
                Bitmap tempBitmap = null;
                try {
                    // Compression rewrites the captured file in place before it is measured and
                    // decoded.
                    Tools.compressImageFile(this, tempPicPath);
                    if (tempPicPath != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(tempPicPath, options);
                        int sampleSize = Tools.calculateInSampleSizeFine(
                                options.outWidth, options.outHeight, thumbSize,
                                thumbSize);
                        tempBitmap = ViewRecycler.decodeBitmap(tempPicPath, sampleSize);
                        if (tempBitmap != null && !tempBitmap.isRecycled()) {
                            cameraImage.setImageBitmap(tempBitmap);
                            
                            // The thumbnail is shown and hasPicture set only after a usable bitmap
                            // was decoded. A failed decode leaves the previous state unchanged.
                            showPictureThumb();
                            hasPicture = true;
                            // The new bitmap is placed in the view before the old one is recycled,
                            // so the view never draws a recycled bitmap.
                            recycleMarkBitmap();
                            thumbBitmap = tempBitmap;
                        }
                    }

                } catch (Exception e) {
                    CrashHandler.printError(e);
                }
            }
            break;
        case 1:
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // Compresses the picked content URI into the same temp file that the camera path
                // uses.
                Tools.compressUriToPath(this, tempPicPath, uri);
                if (tempPicPath != null) {
                    Bitmap bitmap = null;
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // With inJustDecodeBounds set, decodeFile returns null and fills only
                        // outWidth and outHeight, so bitmap stays null until the real decode
                        // below.
                        bitmap = BitmapFactory.decodeFile(tempPicPath, options);
                         int sampleSize = Tools.calculateInSampleSizeFine(
                         options.outWidth, options.outHeight, thumbSize,
                         thumbSize);
                        bitmap = ViewRecycler
                                .decodeBitmap(tempPicPath, sampleSize);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            cameraImage.setImageBitmap(bitmap);
                            showPictureThumb();
                            hasPicture = true;
                            recycleMarkBitmap();
                            thumbBitmap = bitmap;
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }finally {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            CrashHandler.logDebug("Topic", "缩略图宽" + bitmap.getWidth());
                            CrashHandler.logDebug("Topic", "缩略图高" + bitmap.getHeight());
                            CrashHandler.logDebug("Topic", "相框" + thumbSize);

                        }   
                    }
                }
            }
            break;
        }
    }
    /**
     * 回收图片
     */
    private void recycleMarkBitmap() {
        // Nulling the field after recycling makes repeated calls do nothing.
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            thumbBitmap.recycle();
            thumbBitmap = null;
            CrashHandler.logDebug("Topic", "回收缩略图bitmap");
        }
    }
    /**
     * 隐藏加载中
     */
    private void dismissLoading(){
        // Only hides the loading layout when it is actually showing.
        if (loadingLayout.isShown()) {
            loadingLayout.setVisibility(View.GONE);
        }
    }
    /**
     * 发表话题
     */
    final void post() {
        // The checks run in order: network first, then a non-empty title (the title field shakes),
        // then a non-empty body or an attached picture (the body area shakes). Voice alone does
        // not satisfy the body check.
        if (!Tools.isNetworkAvailable(this)) {
            ToastUtil.show(this, "网络不给力额..");
        } else if (titleEdit.getText().toString() == null
                || "".equals(titleEdit.getText().toString())) {
            Tools.hideSoftInput(this);
            titleEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        } else if ((contentEdit.getText().toString() == null || ""
                .equals(contentEdit.getText().toString())) && !hasPicture) {
            Tools.hideSoftInput(this);
            contentLayout.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.shake));
        } else {

            CrashHandler.logDebug("Topic", "标题getText长度" + titleEdit.getText().length());
            CrashHandler.logDebug("Topic", "标题长度" + titleEdit.getText().toString().length());
            // A title shorter than 5 or longer than 18 characters is only logged; it does not
            // block publishing.
            if (titleEdit.getText().length() < 5
                    || titleEdit.getText().length() > 18) {
                String title = titleEdit.getText().toString();
                CrashHandler.logDebug("Topic", title);
            }
            // Refuses a second publish while a request is pending. uploadStep goes back to -1 on
            // failure, on a non-zero result, and between the two chained requests.
            if (uploadStep == 101 || uploadStep == 102) {
                ToastUtil.show(this, "话题发布中,请稍等片刻亲");
                return;
            } else {
                // && binds tighter than ||, so this means a picture, or a non-empty voice path.
                if (hasPicture == true || audioPath != null
                        && !"".equals(audioPath)) {
                    postAudioPicture();
                } else {
                    /**完全没有附件*/
                    serverAudio = serverImage = "";
                    postMainBody();
                }
            }
        }
    }
    /**
     * 提交附件至服务器
     */
    private void postAudioPicture() {
        // Marks the upload stage so HttpHandler.onSuccess parses the reply as an attachment
        // result.
        uploadStep = 102;
        try {
            RequestParams params = new RequestParams();
            params.put("discuz_id", String.valueOf(discuzId));
            if (hasPicture == true) {
                CrashHandler.logDebug("Topic", "有图片附件");
                // The picture is sent as a file part from the compressed temp file.
                params.put("imgfile", new File(tempPicPath));
            }
            if (audioPath != null && !"".equals(audioPath)) {
                CrashHandler.logDebug("Topic", "有音频附件");
                params.put("audio", new File(audioPath));
                // The take's length goes along with the audio file as a string.
                params.put("audio_length", String.valueOf(audioLength));
            }
            // Uses the cookie store held by Global so the request carries the logged-in session.
            httpClient.setCookieStore(Global.get().getCookie());
            httpClient.post("http://p.forum-app.example:5172/uploads/topic", params,
                    httpHandler);
        } catch (FileNotFoundException e) {
            CrashHandler.printError(e);
            // When a file cannot be opened, the stage resets so the user can publish again.
            uploadStep = -1;
        }
    }
    /**
     * 提交正文
     */
    private void postMainBody() {
        // Marks the body stage. onFinish treats success here as the end of publishing.
        uploadStep = 101;
        RequestParams params = new RequestParams();
        params.put("discuz_id", String.valueOf(discuzId));
        params.put("title", titleEdit.getText().toString());
        params.put("content", contentEdit.getText().toString());
        // Sends the names and size returned by parsePictureServerResponse. With no attachments
        // these are empty strings, and the sizes keep their default of 0.
        params.put("audio", serverAudio);
        params.put("image", serverImage);
        params.put("height", String.valueOf(imageHeight));
        params.put("width", String.valueOf(imageWidth));
        httpClient.setCookieStore(Global.get().getCookie());
        httpClient.post("http://d.forum-app.example:5172/invitaion/add", params,
                httpHandler);
    }
    /**
     * 解析发帖服务器返回的json对象
     * @param resp
     * @throws JSONException
     */
    private void parseServerResponse(JSONObject resp) throws JSONException {
        // retCode is read by onFinish to choose its outcome. A missing key throws JSONException,
        // which onSuccess turns into onFailure.
        retCode = resp.getInt("ret");
        String msgStr = resp.getString("msg"); 
        CrashHandler.logDebug("Topic", "发布话题服务器reqStatus = " + retCode);
        CrashHandler.logDebug("Topic", "发布话题服务器msg = " + msgStr);
        if(retCode==0){
            JSONObject result = resp.getJSONObject("result");
            // discuzId and topicId are set only when ret is 0.
            discuzId = result.getInt("discuz_id");
            topicId = result.getInt("topic_id");
        }
    }
    /**
     * 解析音频/图片服务器返回的json对象
     * @param resp
     * @throws JSONException
     */
    private void parsePictureServerResponse(JSONObject resp) throws JSONException {
        // The same contract as parseServerResponse, but on success it stores the server's audio
        // and image names and the image size for postMainBody.
        retCode = resp.getInt("ret");
        String msgStr = resp.getString("msg");
        CrashHandler.logDebug("Topic", "发布话题图片服务器reqStatus = " + retCode);
        CrashHandler.logDebug("Topic", "发布话题图片服务器msg = " + msgStr);
        if(retCode==0){
            JSONObject result = resp.getJSONObject("result");
            serverAudio = result.getString("audio");
            serverImage = result.getString("image");
            imageHeight = result.getInt("height");
            imageWidth = result.getInt("width");
            CrashHandler.logDebug("Topic", "服务器图片= " + serverImage);
            CrashHandler.logDebug("Topic", "服务器语音= " + serverAudio);
            CrashHandler.logDebug("Topic", "服务器宽度= " + imageWidth);
            CrashHandler.logDebug("Topic", "服务器高度= " + imageHeight);
        }
    }
    /**
     * 语音录入触发事件
     */
    private class VoiceRecordTouchListener implements View.OnTouchListener {
        /**
         * Press resets the mike image to a fresh animation, starts it, and sends message 1.
         * Release or cancel sends message 2 and stops that same animation. Returning true consumes
         * every event, so the button's own touch handling is bypassed.
         */
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mikeImage.setBackgroundResource(R.anim.voice_playback);
                Handler audioHandler = audioRecorder.getHandler();
                audioHandler.sendMessage(audioHandler.obtainMessage(1));
                voiceRecordButton.setText("松开结束录音");
                voiceRecordButton.setBackgroundResource(R.drawable.btn_voice_record_pressed);
                AnimationDrawable anim = (AnimationDrawable) mikeImage
                        .getBackground();
                anim.start();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                audioRecorder.getHandler().sendEmptyMessage(2);
                voiceRecordButton.setBackgroundResource(R.drawable.btn_voice_record_normal);
                // Reads the background that was set and started on press.
                anim = (AnimationDrawable) mikeImage.getBackground();
                anim.stop();
                break;
            }
            return true;
        }
    }
    /**
     * http请求回调
     */
    private class HttpHandler extends InlineJsonHandler {

        /**
         * Shared by both requests. The loading layout and its text are set up only when it is
         * hidden, so the chained body request keeps the layout shown after the attachment upload.
         */
        public void onStart() {
            if (loadingLayout.getVisibility() == View.GONE) {
                TextView msgTextView = (TextView) loadingLayout.findViewById(R.id.show_tv);
                msgTextView.setText("话题发布中");
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }

        public void onSuccess(int statusCode, Header[] headers,
                JSONObject resp) {
            try {
                // The reply is parsed by the stage that issued it. At stage -1 nothing is parsed,
                // and retCode keeps its value.
                switch (uploadStep) {
                case 101:
                    parseServerResponse(resp);
                    break;
                   
                case 102:
                    parsePictureServerResponse(resp);
                    break;
                case -1:

                    break;
                }
            } catch (JSONException e) {
                // A malformed reply is handled the same way as a network failure.
                onFailure(e, "");
            }
        }

        public void onFailure(Throwable e, String errorResponse) {
            CrashHandler.printError(e);
            // Code 1 makes onFinish take the failure branch; resetting the stage allows a retry.
            retCode = 1;
            uploadStep = -1;
        }

        public void onFinish() {
            // Acts on retCode from the parse methods or from onFailure. Every branch ends with
            // retCode and uploadStep back at -1, or moves on to the next request.
            switch (retCode) {
            case 0:
            	// At the body stage, success shows a toast, hides the keyboard, returns result
            	// code 10 to the caller and finishes.
            	if(uploadStep == 101){
            		ToastUtil.show(Topic.this, "话题发布成功");
	                closeInputMethod();
	                setResult(10);
	                finish();	                
	                dismissLoading();
            	}else if(uploadStep == 102){
            		retCode = -1;
                    uploadStep = -1;
                    postMainBody();
            	}
                break;
            // The server's code 2 opens the offline dialog built in onCreate.
            case 2:
                dialog.show();
                dismissLoading();
                retCode = -1;
                uploadStep = -1;
                break;
                
            // Any other code ends as a failure. This includes 1 from onFailure and -1 when a reply
            // arrived at stage -1.
            default:
            	ToastUtil.show(Topic.this, "话题发布失败");
                dismissLoading();
                retCode = -1;
                uploadStep = -1;
                break;
            }
        }
    }
    /**
     * 语音录入器监听方法
     */
    private class AudioListenerImpl implements AudioListener {

        /**
         * Nothing is done when recording starts.
         */
        public void onRecordStart(boolean successful) {
        }

        public void onRecordStop(String filePath,long audioTime) {
            CrashHandler.logDebug("Topic", "语音时长= " + audioTime);
            // A positive length makes this take the current one. It is added to audioFiles for
            // cleanup, and message 10 refreshes the voice panel.
            if (audioTime > 0) {
                audioPath = filePath;
                audioFiles.add(filePath);
                audioLength = audioTime;
                handler.sendEmptyMessage(10);
            }else {
            	// the retake's start deleted the take it replaced: no voice is left
            	audioPath = "";
            	// Message 12 then clears the recording flag and resets the panel to its state with
            	// no voice.
            	ToastUtil.show(Topic.this, "录音时间过短", 0);
				handler.sendEmptyMessage(12);
			}
        }

        public void onPlaybackFinish() {
            // Message 11 stops the playback animation through the UI handler.
            handler.sendEmptyMessage(11);
        }
    }
}
