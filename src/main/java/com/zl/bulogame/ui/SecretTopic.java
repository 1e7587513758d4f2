/*
 * Composes an anonymous post made of a nickname (the title field), a gender, a chosen game icon,
 * text with inline emoji, and an optional photo and voice clip. Every click, touch and key lands
 * in this one Activity, which toggles the emoji panel, the voice panel and the soft keyboard. A
 * Handler bound to the main thread turns recorder callbacks into UI updates. Publishing takes up
 * to two HTTP steps tracked by postStage: attachments are uploaded first and their returned URLs
 * stored, and only then is the text body sent. The shared HttpHandler sets resultCode in its
 * success or failure callback and acts on it in onFinish, either chaining the second request or
 * closing the screen.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.audio.AudioRecordListener;
import com.zl.bulogame.audio.VoiceRecorder;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.AppLog;
import com.zl.bulogame.util.BitmapUtil;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.ui.EmojiLayout.OnEmojiClickListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick switches on view ids for every button here, while onTouch serves both edit fields
 * and the TextWatcher methods keep the remaining-character hint current.
 */
public class SecretTopic extends BaseActivity implements
		OnClickListener, OnTouchListener, TextWatcher, OnEmojiClickListener {
	
	/**
	 * The same client sends both the upload and the body request, and each request first gets the
	 * cookie store from Global.
	 */
	private AsyncHttpClient httpClient;
	
	/**
	 * A single handler instance serves both requests and tells them apart only through postStage:
	 * -1 idle, 102 upload in flight, 101 body in flight.
	 */
	private HttpHandler responseHandler;
	
	/**
	 * 上传/提交请求阶段
	 */
	private int postStage = -1;

	/**
	 * Fixed file under the temp_pic directory. It receives the camera shot or the album copy, is
	 * uploaded as imgfile and is deleted in onDestroy.
	 */
	private String picturePath;
	
	/**
	 * The current voice clip. It is null before any recording and "" after a deletion or a
	 * too-short take; code that checks for a clip treats both as none.
	 */
	private String audioPath;
	
	/**
	 * This and imageUrl are filled from the upload response and sent by postMainBody. post()
	 * clears both to "" before a post that has no attachments.
	 */
	private String audioUrl = "";
	
	private String imageUrl = "";
	
	/**
	 * This and imageWidth hold the picture size from the upload response and stay 0 until an
	 * upload succeeds.
	 */
	private int imageHeight;
	
	private int imageWidth;
	/**
	 * 对话框
	 */
	private Dialog dialog;
	/**
	 * 服务器响应状态
	 */
	private int resultCode = -1;
	
	/**
	 * False while the title holds a nickname restored from prefs. The first delete or back key
	 * that reaches onKeyDown with the title focused wipes the whole nickname and sets this to
	 * true.
	 */
	private boolean firstNicknameFlag = true;

	EditText contentEdit;

	EmojiLayout emojiLayout;

	/**
	 * 20dp in pixels. Each inserted emoji drawable is bounded to a square of this size.
	 */
	private int emojiSize;
	
	/**
	 * 92dp in pixels, passed to computeThumbSize as both the width and the height bound.
	 */
	private int thumbSize;

	ImageView emojiButton;

	InputMethodManager inputMethodManager;

	/**
	 * True only while a decoded thumbnail is shown. post() uses it to decide whether to upload the
	 * picture file and whether empty text is allowed past the first content check.
	 */
	private boolean hasPicture;

	/**
	 * The bitmap currently shown in cameraButton. It is kept so it can be recycled when it is
	 * replaced, when the picture is deleted, or on destroy.
	 */
	private Bitmap thumbBitmap;

	private VoiceRecorder voiceManager;

	private boolean recording;

	View voiceRecordLayout;

	ImageView mikeButton;

	Button deleteVoiceButton;

	private Button closePanelButton;

	private AudioListenerImpl audioListener;

	private View toolbarLayout;

	View blankView;

	/**
	 * Each clip path reported with a positive duration is added here, replaced takes included, so
	 * onDestroy can remove those files.
	 */
	private List audioPaths;

	private TextView hintCount;
	
	/**
	 * 拍照图片
	 */
	private ImageView cameraButton;
	/**
	 * 拍照按钮
	 */
	private ImageView cameraPicButton;
	/**
	 * 选择图片按钮
	 */
	private ImageView albumButton;
	
	private View contentLayout;
	/**
	 * 话题标题
	 */
	EditText titleEdit;
	/**
	 * 等待进度
	 */
	private LinearLayout loadingLayout;
	/**
	 * 缩略左上角移除
	 */
	private ImageView trashcanIcon;
	/**
	 * 语音按钮
	 */
	ImageView mikeIcon;

	View voiceDetailLayout;

	Button voiceRecordButton;

	TextView voiceHintText;

	TextView voiceText;
	/**
	 * 拍照图片框
	 */
	private View cameraFrame;
	/**
	 * 语音时长
	 */
	long audioLength;

	/**
	 * Sent as discuz_id with both requests. onCreate sets it to 30.
	 */
	private int discuzId;
	/**
	 * 女性图标
	 */
	private ImageView femaleIcon;
	/**
	 * 男性图标
	 */
	private ImageView maleIcon;
	/**
	 * 标志图标
	 */
	private ImageView logoIcon;
	/**
	 * 性别
	 */
	private int gender = -1;
	
	/**
	 * Drawable resource name of the chosen game icon, resolved with getIdentifier. post() refuses
	 * to publish while it is null or empty.
	 */
	private String portrait;

	/**
	 * Content of the dialog that opens when the server returns ret 2. Its OK and cancel buttons
	 * route through onClick.
	 */
	private OfflineView offlineView;
	
	/**
	 * Created on the main thread, so messages posted here from the recorder listener update views
	 * on that thread. Code 10 shows a finished take, 11 follows the end of playback, and 12 clears
	 * the voice UI after a too-short take.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				voiceDetailLayout.setVisibility(View.VISIBLE);
				voiceHintText.setText("播放语音");
				voiceText.setText(audioLength + "秒");
				voiceRecordButton.setText("重录语音");
				deleteVoiceButton.setVisibility(View.VISIBLE);
				// After the take is shown, code 5 is passed on to the recorder's own handler.
				voiceManager.getHandler().sendEmptyMessage(5);
				break;

			case 11:
				// Setting the resource again installs a fresh, unstarted animation, so the icon
				// stops moving once playback ends.
				mikeIcon.setBackgroundResource(R.anim.voice_playback);
				break;

			case 12:
				resetMikeStatus();
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_secret_topic);
		discuzId = 30;
		httpClient = new AsyncHttpClient();
		responseHandler = new HttpHandler();
		emojiSize = AppUtil.dipToPx(this, 20.0F);
		thumbSize = AppUtil.dipToPx(this, 92.0F);
		
		audioListener = new AudioListenerImpl();
		voiceManager = new VoiceRecorder(getApplicationContext());
		voiceManager.setListener(audioListener);
		audioPaths = new ArrayList();
		
		// Camera output and album copies both go to this one file, so a new picture overwrites the
		// previous one.
		String path = String.valueOf(AppUtil.getDirPath(getApplicationContext(), "temp_pic"));
		picturePath = path + "/" + "picture.png";
		AppLog.debug("Topic", "缩略图地址" + picturePath);

		TitleBar titleBar =  (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setOnClickListener(this);
		titleBar.getRightButton().setText("发布");
		titleBar.getTitle().setText("哈哈秘密");
		
		titleEdit = (EditText) findViewById(R.id.et_title);
		titleEdit.setOnTouchListener(this);
		// Limits the nickname to 6 characters. The same text is later sent as both title and
		// nickname.
		InputFilter[] title_biaodanzi = { new InputFilter.LengthFilter(6) };
		titleEdit.setFilters(title_biaodanzi);
		
		logoIcon = (ImageView) findViewById(R.id.iv_logo);
		logoIcon.setOnClickListener(this);

		emojiButton = (ImageView) findViewById(R.id.iv_emoji);
		emojiButton.setOnClickListener(this);

		cameraButton = (ImageView) findViewById(R.id.iv_camera);

		hintCount = (TextView) findViewById(R.id.hint_500);
		contentEdit = (EditText) findViewById(R.id.et_content);
		contentEdit
				.setHint("分享点八卦吧(亲,分享内容不得少于25字)");
		contentEdit.setOnTouchListener(this);
		contentEdit.addTextChangedListener(this);
		// 240 is also the base of the remaining-count hint that onTextChanged computes.
		InputFilter[] content_biaodanzi = { new InputFilter.LengthFilter(240) };
		contentEdit.setFilters(content_biaodanzi);

		loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		
		emojiLayout = (EmojiLayout) findViewById(R.id.layout_emoji);
		emojiLayout.setOnEmojiClickListener(this);

		mikeButton = (ImageView) findViewById(R.id.btn_mike);
		mikeButton.setOnClickListener(this);
		mikeButton.setVisibility(View.VISIBLE);

		voiceDetailLayout = findViewById(R.id.layout_voice_detail);
		voiceDetailLayout.setOnClickListener(this);

		voiceRecordLayout = findViewById(R.id.layout_voice_record);
		voiceRecordButton = (Button) findViewById(R.id.btn_voice_record);
		voiceRecordButton
				.setOnTouchListener(new VoiceRecordTouchListener());

		mikeIcon = (ImageView) findViewById(R.id.iv_mike);
		mikeIcon.setOnClickListener(this);

		closePanelButton = (Button) findViewById(R.id.btn_close_panel);
		closePanelButton.setOnClickListener(this);

		deleteVoiceButton = (Button) findViewById(R.id.btn_delete_voice);
		deleteVoiceButton.setOnClickListener(this);

		voiceHintText = (TextView) findViewById(R.id.tv_voice_hint);
		voiceText = (TextView) findViewById(R.id.tv_voice);

		toolbarLayout = findViewById(R.id.layout_toolbar);

		blankView = findViewById(R.id.blank_view);
		cameraFrame = findViewById(R.id.layout_camera_frame);
		
		trashcanIcon = (ImageView) findViewById(R.id.iv_trashcan);
		trashcanIcon.setOnClickListener(this);

		femaleIcon = (ImageView) findViewById(R.id.iv_gender_female);
		femaleIcon.setOnClickListener(this);
		maleIcon = (ImageView) findViewById(R.id.iv_gender_male);
		maleIcon.setOnClickListener(this);
		

		albumButton = (ImageView) findViewById(R.id.btn_pic_from_album);
		albumButton.setOnClickListener(this);

		cameraPicButton = (ImageView) findViewById(R.id.btn_pic_from_camera);
		cameraPicButton.setOnClickListener(this);

		contentLayout = findViewById(R.id.layout_content);

		logoIcon = (ImageView) findViewById(R.id.iv_logo);
		logoIcon.setOnClickListener(this);

		// The offline view and its dialog are built once here and reused each time ret 2 comes
		// back.
		offlineView = (OfflineView) getLayoutInflater().inflate(
				R.layout.alert_offline_dialog, null);
		offlineView.reset();
		offlineView.getOk().setOnClickListener(this);
		offlineView.getCancel().setOnClickListener(this);

		dialog = new Dialog(SecretTopic.this, R.style.theme_dialog);
		dialog.setContentView(offlineView);
		
		String nickname = PrefsHelper.getString("key_secret_nickname", "");
		portrait = PrefsHelper.getString("key_secret_portrait", "");
		gender = PrefsHelper.getInt("key_secret_gender", -1);
		
		// Saved identity is restored only when both a nickname and a gender were stored. Focus
		// then goes to the content, so typing can start at once.
		if (!"".equals(nickname) && -1 != gender) {
			switch (gender) {
			//female
			case 0:
				femaleIcon.setImageResource(R.drawable.ic_gender_female_red);
				// portrait stores a drawable name, and getIdentifier maps it back to a resource id
				// for the logo.
				int femaleRes = getResources().getIdentifier(portrait, "drawable", getPackageName());
				logoIcon.setImageResource(femaleRes);
				firstNicknameFlag = false;
				titleEdit.setText(nickname);
				break;
			//male
			case 1:
				maleIcon.setImageResource(R.drawable.ic_gender_male_bule);
				int maleRes = getResources().getIdentifier(portrait, "drawable", getPackageName());
				logoIcon.setImageResource(maleRes);
				firstNicknameFlag = false;
				titleEdit.setText(nickname);
				titleEdit.setSelection(nickname.length());
				break;

			default:
				break;
			}
			
			contentEdit.requestFocus();
		}else {
			titleEdit.requestFocus();
		}
		
		/**
		 *  自动弹出软键盘
		 */
		new Handler().postDelayed(new Runnable() {
		    public void run() {
		        inputMethodManager = (InputMethodManager) contentEdit.getContext().getSystemService(
		            Context.INPUT_METHOD_SERVICE);
		        inputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
		    }
		}, 300);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.debug("Topic", "发帖界面onDestroy");
		//回收缩略图bitmap
		recycleMarkBitmap();
		//删除缩略图文件
		File picFile = new File(picturePath);
		if(picFile.exists()) {
			picFile.delete();
		}
		//释放声音资源
		if (voiceManager != null) {
			voiceManager.release();
		}
		//删除音频文件
		Iterator iterator = audioPaths.iterator();
		while (iterator.hasNext()) {
			String path = (String) iterator.next();
			if (audioPath != null && !"".equals(path)) {
				File audioFile = new File(path);
				if (audioFile.exists()) {
					audioFile.delete();
					AppLog.debug("Topic", "删除音频文件");
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching either edit field closes whichever panel is open. Returning false lets the
		// field still take the touch for focus and the cursor.
		if (emojiLayout.getVisibility() == View.VISIBLE) {
			hideEmojiPanel();
		} else if (voiceRecordLayout.getVisibility() == View.VISIBLE) {
			hideVoicePanel();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_right:
			closeInputMethod();
			post();
			break;

		case R.id.btn_left:
			closeInputMethod();
			finish();
			break;
			
		// onActivityResult handles request code 100 and stores the chosen icon name into portrait.
		case R.id.iv_logo:
			closeInputMethod();
			Intent goToGameNameIntent = new Intent();
			goToGameNameIntent.setClass(this, MyGameName.class);
			startActivityForResult(goToGameNameIntent, 100);
			break;

		case R.id.iv_gender_male:
			//男
			gender = 1;
			femaleIcon.setImageResource(R.drawable.ic_gender_female_gray);
			maleIcon.setImageResource(R.drawable.ic_gender_male_bule);
			break;
			
		case R.id.iv_gender_female:
			//女
			gender = 0;
			femaleIcon.setImageResource(R.drawable.ic_gender_female_red);
			maleIcon.setImageResource(R.drawable.ic_gender_male_gray);
			break;

		case R.id.iv_emoji:
			// When opening, the keyboard is asked to close and the panel slides in 150 ms later.
			// The smile tab is selected right away, so the panel opens on that tab.
			if (emojiLayout.getVisibility() == View.VISIBLE) {
				hideEmojiPanel();
				AppUtil.showSoftInput(this);
			} else {
				hideVoicePanel();
				closeInputMethod();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showEmojiPanel();
					}
				}, 150);
				emojiLayout.getSmile().performClick();
			}
			break;

		case R.id.btn_pic_from_camera:
			// The camera result comes back with request code 0 and the album pick with 1. Both are
			// handled in onActivityResult.
			takePhoto();
			closeInputMethod();
			hideVoicePanel();
			hideEmojiPanel();
			break;

		case R.id.btn_pic_from_album:
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(photoPickerIntent,
					1);
			closeInputMethod();

			hideVoicePanel();
			hideEmojiPanel();
			break;

		// Both the mike button and the voice summary row toggle the voice panel. Reopening waits
		// 150 ms, as the emoji panel does.
		case R.id.btn_mike:
		case R.id.layout_voice_detail:
			if (voiceRecordLayout.getVisibility() == View.VISIBLE) {
				hideVoicePanel();
				AppUtil.showSoftInput(this);
			} else {
				closeInputMethod();

				hideEmojiPanel();

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showVoicePanel();
					}
				}, 150);
			}
			break;

		case R.id.iv_camera:
			hideEmojiPanel();
			AppUtil.hideSoftInput(this);
			break;
			
		case R.id.iv_trashcan:
			deletePictureThumb();
			break;
			
		case R.id.btn_cancel:
			dialog.dismiss();
			break;
			
		case R.id.btn_ok:
			offlineView.reLogin();
			dialog.dismiss();
			break;

		case R.id.iv_mike:
			// Sends code 3 with the clip path to the recorder's handler and starts the icon's
			// frame animation. Handler code 11 resets the animation when the listener reports that
			// playback finished.
			if (null != audioPath && !"".equals(audioPath)) {
				Handler manager = voiceManager.getHandler();
				Message msg = manager.obtainMessage(3);
				msg.obj = audioPath;
				manager.sendMessage(msg);
				mikeIcon
						.setBackgroundResource(R.anim.voice_playback);
				AnimationDrawable anim = (AnimationDrawable) mikeIcon
						.getBackground();
				anim.start();
			}
			break;

		case R.id.btn_voice_record:
			if (!recording) {
				recording = true;
				Handler manager = voiceManager.getHandler();
				Message msg = manager.obtainMessage(1);
				msg.obj = audioListener;
				manager.sendMessage(msg);
			} else {
				recording = false;
				voiceManager.getHandler().sendEmptyMessage(
						2);
			}
			break;

		case R.id.btn_delete_voice:
			// The path is cleared and the voice UI reset only when the file existed.
			if (null != audioPath && !"".equals(audioPath)) {
				File audioFile = new File(audioPath);
				if (audioFile.exists()) {
					audioFile.delete();
					audioPath = "";
					resetMikeStatus();
				}
			}
			break;

		case R.id.btn_close_panel:
			hideVoicePanel();
			break;

		default:
			break;
		}
	}

	/**
	 * Puts the voice controls back in their no-clip state. Deleting a clip and a too-short take
	 * both end here.
	 */
	final void resetMikeStatus() {
		deleteVoiceButton.setVisibility(View.GONE);
		voiceRecordButton.setText("按住说话");
		voiceHintText.setText("添加语音");
		mikeIcon.setBackgroundResource(R.anim.voice_playback);
		voiceText.setText("语音分享");
		voiceDetailLayout.setVisibility(View.GONE);
	}

	/**
	 * Hides the keyboard from whichever of the two fields holds it.
	 */
	private void closeInputMethod() {
		inputMethodManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager.isActive(titleEdit))
			inputMethodManager.hideSoftInputFromWindow(
					titleEdit.getWindowToken(), 0);
		if (inputMethodManager.isActive(contentEdit))
			inputMethodManager.hideSoftInputFromWindow(
					contentEdit.getWindowToken(), 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows the characters left out of 240. For example, 30 typed characters show "210字".
		hintCount.setText(
				(240 - 
						contentEdit.getText().toString().length()) + "字");
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back with a panel open closes only that panel and consumes the key. With no panel open,
		// it runs the delete handling below and then the default behaviour, which leaves the
		// screen.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (emojiLayout.getVisibility() == View.VISIBLE) {
				hideEmojiPanel();
				break;
			}
			if (voiceRecordLayout.getVisibility() == View.VISIBLE) {
				hideVoicePanel();
				break;
			}
			// no panel open: fall through to the default handling

		case KeyEvent.KEYCODE_DEL:
			// Wipes the whole restored nickname in one step and still passes the key on to the
			// default handling.
			if (!firstNicknameFlag && titleEdit.isFocused()) {
				firstNicknameFlag = true;
				titleEdit.setText("");
			}
			
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onEmojiDeleteClick() {
		// Sends a synthetic delete key to the focused field, so the panel's delete button removes
		// text the way the keyboard's does.
		if (titleEdit.isFocused())
			titleEdit.dispatchKeyEvent(new KeyEvent(
					KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		else if (contentEdit.isFocused())
			contentEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL));
	}

	@Override
	public void onEmojiClick(int emojiId) {
		AppLog.debug("Topic", "title focus " + titleEdit.isFocused());
		AppLog.debug("Topic", "content focus " + contentEdit.isFocused());
		if (titleEdit.isFocused())
			setFace(titleEdit, emojiId);
		else if (contentEdit.isFocused())
			setFace(contentEdit, emojiId);
	}

	private void setFace(EditText editText, int emojiId) {
		int start = editText.getSelectionStart();
		// getResourceName returns "package:type/entry", so splitting on "/" leaves the entry name.
		// For example, an entry f001 becomes the text "<f001>", which is 6 characters.
		String name = this.getResources().getResourceName(emojiId);
		String resourceName = name.split("/")[1];
		String faceTitle = "<" + resourceName + ">";
		int before = editText.length();
		Spannable spannable = editText.getText()
				.insert(start, faceTitle);
		// the field's length filter let in only part of the code: it takes none of it
		if (spannable.length() - before < faceTitle.length()) {
			// Removes exactly the characters the filter let in. For example, with 237 of 240
			// characters used, 3 are inserted, growth 3 < 6, and start..start+3 is deleted.
			editText.getText().delete(start, start + spannable.length() - before);
			return;
		}
		Drawable drawable = getResources().getDrawable(emojiId);
		drawable.setBounds(0, 0, emojiSize, emojiSize);
		// The image span covers the whole tag text, so the field draws one emoji while the
		// submitted content still carries the tag.
		ImageSpan span = new ImageSpan(drawable, resourceName + ".gif",
				ImageSpan.ALIGN_BOTTOM);
		spannable.setSpan(span, start, faceTitle.length() + start,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		AppLog.debug("Topic", "faceTitle " + resourceName);
		AppLog.debug("Topic", "Spannable " + spannable.toString());
		AppLog.debug("Topic", "start " + start);
		AppLog.debug("Topic", "length" + spannable.length());
	}

	/**
	 * Makes the panel visible first, then slides it up over 200 ms from one own height below its
	 * resting place.
	 */
	final void showVoicePanel() {
		voiceRecordLayout.setVisibility(View.VISIBLE);
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		animation.setDuration(200);
		animationSet.addAnimation(animation);
		animationSet.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		voiceRecordLayout.startAnimation(animationSet);
	}

	private void hideVoicePanel() {
		// Skips when the panel is already gone, so repeat calls don't replay the slide. The panel
		// becomes GONE only when the slide ends, so getVisibility still reports VISIBLE during
		// those 200 ms.
		if (voiceRecordLayout.getVisibility() != View.GONE) {
			AnimationSet animationSet = new AnimationSet(true);
			TranslateAnimation animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1);
			animation.setDuration(200);
			animationSet.addAnimation(animation);
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					voiceRecordLayout.setVisibility(View.GONE);
				}
			});
			voiceRecordLayout.startAnimation(animationSet);
			
			// The summary row shows the clip length with the 秒 suffix when a clip exists, and the
			// default label otherwise.
			if (!(audioPath == null || "".equals(audioPath))) {
				voiceText.setText(audioLength + "秒");
			}else {
				voiceText.setText("语音分享");
			}
		}
	}

	/**
	 * Same slide-in as the voice panel, but over 100 ms.
	 */
	final void showEmojiPanel() {
		emojiLayout.setVisibility(View.VISIBLE);
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		animation.setDuration(100);
		animationSet.addAnimation(animation);
		animationSet.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		emojiLayout.startAnimation(animationSet);
	}

	private void hideEmojiPanel() {

		// Like hideVoicePanel, this skips when already gone and sets GONE only when the 100 ms
		// slide ends.
		if (emojiLayout.getVisibility() != View.GONE) {
			AnimationSet animationSet = new AnimationSet(true);
			TranslateAnimation animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1);
			animation.setDuration(100);
			animationSet.addAnimation(animation);
			animationSet.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					emojiLayout.setVisibility(View.GONE);
				}
			});
			emojiLayout.startAnimation(animationSet);
		}
	}

	/**
	 * 展示图片thumb
	 */
	private void showPictureThumb() {
		// Shows the thumbnail frame together with its trashcan icon.
		trashcanIcon.setVisibility(View.VISIBLE);
		cameraFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏图片thumb
	 */
	final void hidePictureThumb() {
		trashcanIcon.setVisibility(View.GONE);
		cameraFrame.setVisibility(View.GONE);
	}

	/**
	 * 删除图片thumb
	 */
	private void deletePictureThumb() {
		// The flag and the image are cleared at once, so a post made now skips the picture. The
		// frame hides only after 1.5 s, and the file stays on disk until onDestroy.
		hasPicture = false;
		cameraButton.setImageBitmap(null);
		recycleMarkBitmap();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hidePictureThumb();
			}
		}, 1500);
	}

	/**
	 * 拍照 获取图片
	 */
	private void takePhoto() {
		// The camera writes the full image straight to picturePath, and the result arrives with
		// request code 0.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(picturePath)));
		startActivityForResult(intent, 0);
	}

	// 添加图片到正文
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap;
		switch (requestCode) {
		
		// 拍照
		case 0:
			if (resultCode == RESULT_OK) {
				try {
					bitmap = null;
					// processPicture runs on the saved file before its size is read.
					AppUtil.processPicture(this, picturePath);
					if (picturePath != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;//获取原始图片大小但是不加载，节省内存
						BitmapFactory.decodeFile(picturePath, options);
						int bitmapWidth = options.outWidth;
						int bitmapHeight = options.outHeight;
						
						// Bounds are read first without loading pixels. Only the reduced
						// thumbnail, sized by computeThumbSize against the 92dp box, is decoded.
						bitmap = BitmapUtil.decodeThumb(picturePath,
								AppUtil.computeThumbSize(bitmapWidth, bitmapHeight, thumbSize, thumbSize));
						if (null != bitmap && !bitmap.isRecycled()) {
							
							// The new bitmap is shown before the old one is recycled and replaced,
							// so the view never holds a recycled bitmap.
							cameraButton.setImageBitmap(bitmap);
							showPictureThumb();
							hasPicture = true;
							
							//回收上一次图片缩略图
							recycleMarkBitmap();
							
							thumbBitmap = bitmap;
						}
					}
				} catch (Exception e) {
					AppLog.error(e);
				}
			}
			break;

		// 相册
		case 1:
			if (resultCode == RESULT_OK) {
				Bitmap localBitmap = null;
				Uri uri = data.getData();
				// The picked image is copied to picturePath, so the upload always reads that one
				// file whatever its source.
				AppUtil.savePictureFromUri(this, picturePath, uri);
				if (picturePath != null) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;//获取原始图片大小但是不加载，节省内存
						localBitmap = BitmapFactory.decodeFile(picturePath, options);
						int bitmapWidth = options.outWidth;
						int bitmapHeight = options.outHeight;
						
						localBitmap = BitmapUtil.decodeThumb(picturePath,
								AppUtil.computeThumbSize(bitmapWidth, bitmapHeight, thumbSize, thumbSize));
						if (null != localBitmap && !localBitmap.isRecycled()) {
							
							cameraButton.setImageBitmap(localBitmap);
							
							showPictureThumb();
							
							hasPicture = true;
							
							//回收上一次图片缩略图
							recycleMarkBitmap();
							
							thumbBitmap = localBitmap;
							
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} finally {
						if (null != localBitmap && !localBitmap.isRecycled()) {
							AppLog.debug("Topic", "缩略图宽" + localBitmap.getWidth());
							AppLog.debug("Topic", "缩略图高" + localBitmap.getHeight());
							AppLog.debug("Topic", "相框" + thumbSize);
						}
					}

				}
			}
			break;
		// 选择游戏图标
		case 100:
			if (resultCode == RESULT_OK) {
				// MyGameName returns the display name and the icon's drawable name. Only the icon
				// is kept, and the logo is shown from it.
				String gameName = data.getStringExtra("name");
				portrait = data.getStringExtra("icon");
				int portraitRes = getResources().getIdentifier(portrait, "drawable", getPackageName());
				logoIcon.setImageResource(portraitRes);
				AppLog.info("Topic", "name:"+gameName+"  icon:"+portrait);
			}
			break;
		}
	}

	private void recycleMarkBitmap() {
		// The null and recycled checks make repeat calls harmless, and the field is nulled so no
		// stale reference stays behind.
		if (null != thumbBitmap && !thumbBitmap.isRecycled()) {
			thumbBitmap.recycle();
			thumbBitmap = null;
			AppLog.debug("Topic", "回收缩略图bitmap");
		}
	}

	/**
	 * Receives recorder events and hands UI work to the main-thread handler through codes 10, 11
	 * and 12.
	 */
	private class AudioListenerImpl implements AudioRecordListener {

		@Override
		public void onRecordStart(boolean success) {
			
		}

		@Override
		public void onRecordStop(String audioPath, long duration) {
			
			AppLog.debug("Topic", "语音时长= " + duration);
			
			// Only a positive duration keeps the take. Its path becomes the current clip and is
			// remembered for deletion on destroy.
			if (duration > 0) {
				SecretTopic.this.audioPath = audioPath;
				audioPaths.add(audioPath);
				audioLength = duration;
				handler.sendEmptyMessage(10);
			} else {
				// the retake's start deleted the take it replaced: no voice is left
				SecretTopic.this.audioPath = "";
				ToastUtil.showWithDuration(SecretTopic.this, "录音时间过短", Toast.LENGTH_SHORT);
				handler.sendEmptyMessage(12);
			}
		}

		@Override
		public void onPlaybackFinish() {
			// Triggers code 11, which reinstalls the icon's background so the playback animation
			// stops.
			handler.sendEmptyMessage(11);
		}
	}

	/**
	 * Hold-to-talk: a press sends code 1 and starts the icon animation, and a release or cancel
	 * sends code 2 and stops it. It returns true for every event, so the button consumes the whole
	 * gesture.
	 */
	private class VoiceRecordTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mikeIcon
						.setBackgroundResource(R.anim.voice_playback);
				Handler manager = voiceManager.getHandler();
				manager.sendMessage(manager
						.obtainMessage(1));
				voiceRecordButton.setText("松开结束录音");
				voiceRecordButton
						.setBackgroundResource(R.drawable.btn_voice_record_pressed);
				AnimationDrawable anim = (AnimationDrawable) mikeIcon
						.getBackground();
				anim.start();
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				voiceManager.getHandler().sendEmptyMessage(
						2);
				voiceRecordButton
						.setBackgroundResource(R.drawable.btn_voice_record_normal);
				AnimationDrawable anim1 = (AnimationDrawable) mikeIcon
						.getBackground();
				anim1.stop();
				break;

			default:
				break;
			}
			return true;
		}
	}

	
	/**
	 * 关闭等待层
	 */
	private void dismissLoading() {
		// isShown also checks the parents' visibility. The layer is hidden only if it is actually
		// on screen.
		if (loadingLayout.isShown()) {
			loadingLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 发布
	 */
	private void post() {
		// The checks run in order and stop at the first failure: network, nickname, text or
		// picture, 25-character minimum, gender, game icon.
		if (!AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(this, "网络不给力额..");
		} else if (titleEdit.getText().toString() == null
				|| "".equals(titleEdit.getText().toString())) {
			AppUtil.hideSoftInput(SecretTopic.this);
			titleEdit.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.shake));
		} else if ((contentEdit.getText().toString() == null
				|| "".equals(contentEdit.getText().toString())) && !hasPicture) {
			AppUtil.hideSoftInput(this);
			contentLayout.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.shake));
		} else if (contentEdit.getText().toString().length() < 25) {
			AppUtil.hideSoftInput(this);
			ToastUtil.show(this, "亲,分享内容不得少于25字");
		} else if (gender == -1) {
			ToastUtil.show(this, "请选择性别");
		} else if (portrait == null || "".equals(portrait)) {
			ToastUtil.show(this, "请选择所玩游戏图标");
		} else {
			AppLog.debug("Topic", "标题getText长度" + titleEdit.getText().length());
			AppLog.debug("Topic", "标题长度" + titleEdit.getText().toString().length());
			//不在上传请求之内
			if (postStage != 101 && postStage != 102) {
				// Without attachments the body is sent directly with empty URLs. With any
				// attachment, the upload runs first and chains the body.
				if (!hasPicture && (audioPath == null || "".equals(audioPath))) {
					audioUrl = imageUrl = "";
					postMainBody();
				}else {
					postAudioPicture();
				}
			}else {
				ToastUtil.show(SecretTopic.this, "话题发布中,请稍等片刻亲");
			}
		}
	}
	
	/**
	 * 提交音频图片服务器
	 */
	private void postAudioPicture() {
		// Stage 102 routes the response to parsePictureServerResponse. On ret 0, onFinish then
		// chains postMainBody.
		postStage = 102;
		try {
			RequestParams params = new RequestParams();
			params.put("discuz_id", String.valueOf(discuzId));
			if (hasPicture) {
				AppLog.debug("Topic", "有图片附件");
				// RequestParams.put with a File throws FileNotFoundException for a missing file.
				// The catch below resets the stage so posting can be retried.
				params.put("imgfile", new File(picturePath));
			}
			// The clip length goes with the audio file under the field audio_length.
			if (!(audioPath == null || "".equals(audioPath))) {
				AppLog.debug("Topic", "有音频附件");
				params.put("audio", new File(audioPath));
				params.put("audio_length", String.valueOf(audioLength));
			}
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.post("http://p.service.example:5172/uploads/topic", params, responseHandler);
		} catch (FileNotFoundException e) {
			AppLog.error(e);
			postStage = -1;
			ToastUtil.show(SecretTopic.this, "话题发布失败");
		}
	}
	
	/**
	 * 提交正文服务器数据
	 */
	private void postMainBody() {
		// Stage 101 routes the response to parseServerResponse, and a ret of 0 then finishes the
		// screen.
		postStage = 101;
		RequestParams params = new RequestParams();
		params.put("discuz_id", String.valueOf(discuzId));
		// The title field supplies both the title and the nickname fields.
		params.put("title", titleEdit.getText().toString());
		params.put("nickname", titleEdit.getText().toString());
		params.put("face", portrait);
		params.put("gender", String.valueOf(gender));
		params.put("content", contentEdit.getText().toString());
		params.put("audio", audioUrl);
		params.put("image", imageUrl);
		params.put("height", String.valueOf(imageHeight));
		params.put("width", String.valueOf(imageWidth));
		// Uses " 来自火星" as the location when no city is stored in prefs.
		params.put("location", PrefsHelper.getString("location_city", " 来自火星"));
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.post("http://d.service.example:5172/invitaion/add_haha", params, responseHandler);
	}
	
	private class HttpHandler extends InlineJsonHandler {
		
		/**
		 * 开始http请求
		 */
		@Override
		public void onStart() {
			// The layer is shown only when hidden. In a chained post, the body request keeps the
			// layer the upload request raised.
			if (loadingLayout.getVisibility() == View.GONE) {
				TextView showTextView = (TextView) loadingLayout.findViewById(R.id.show_tv);
				showTextView.setText("话题发布中");
				loadingLayout.setVisibility(View.VISIBLE);
			}
		};
	    
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			try {
				// Which parser runs depends on postStage alone. A response arriving while the
				// stage is -1 is ignored.
				switch (postStage) {
				//获取正文响应头
				case 101:
					parseServerResponse(response);
					break;
				
				//获取图片响应头	
				case 102:
					parsePictureServerResponse(response);
					break;

				default:
					break;
				}
			} catch (JSONException jsonE) {
				// A malformed response is handled as a failure, so resultCode becomes 1.
				onFailure(jsonE, "");
			}
		};
		
		/**
		 * http请求失败
		 */
		@Override
		public void onFailure(Throwable e, String content) {
			AppLog.error(e);
			// 1 matches no case in onFinish, so a failure takes the default branch: failure toast,
			// loading hidden, both fields reset.
			resultCode = 1;
			postStage = -1;
		}

		/**
		 * http请求结束
		 */
		@Override
		public void onFinish() {
			// Reads the resultCode left by onSuccess or onFailure: 0 success, 2 the offline
			// dialog, anything else a failure toast.
			switch (resultCode) {
			//发布成功/获取图片响应头码
			case 0:
				if (postStage == 101) {
					//发布话题成功
					ToastUtil.show(SecretTopic.this, "话题发布成功");
					closeInputMethod();
					
					//保存秘密资料
					PrefsHelper.putString("key_secret_nickname", titleEdit.getText().toString());
					PrefsHelper.putInt("key_secret_gender", gender);
					PrefsHelper.putString("key_secret_portrait", portrait);
					PrefsHelper.putBoolean("key_new_secret", true);
					
					//秘密返回
					setResult(101);
					finish();
					dismissLoading();
				}else if (postStage == 102) {
					// Both fields are reset before chaining, and postMainBody then sets stage 101.
					// For example, photo plus text runs the upload (102, ret 0), then the body
					// (101, ret 0), then saves prefs and closes.
					resultCode = -1;
					postStage = -1;
					postMainBody();
				}
				break;

			// 离线
			case 2:
				// The dialog offers a re-login through OfflineView, and both fields are reset so a
				// later post can start again.
				dialog.show();
				dismissLoading();
				resultCode = -1;
				postStage = -1;
				break;

			default:
				ToastUtil.show(SecretTopic.this, "话题发布失败");
				dismissLoading();
				resultCode = -1;
				postStage = -1;
				break;
			}
		}
	}
	/**
	 * 解析服务器文本话题响应头
	 * @param resJSONObject
	 * @throws JSONException
	 */
	private void parseServerResponse(JSONObject resJSONObject) throws JSONException {
		// org.json throws JSONException when ret or msg is missing or mistyped, and onSuccess
		// turns that into onFailure.
		resultCode = resJSONObject.getInt("ret");
		String msgResponse = resJSONObject.getString("msg");
		AppLog.debug("Topic", "发布秘密话题服务器reqStatus = " + resultCode);
		AppLog.debug("Topic", "发布秘密话题服务器msg = " + msgResponse);
	}
	
	/**
	 * 解析服务器图片话题响应头
	 * @param resJSONObject
	 * @throws JSONException
	 */
	private void parsePictureServerResponse(JSONObject resJSONObject) throws JSONException {
		resultCode = resJSONObject.getInt("ret");
		String msgResponse = resJSONObject.getString("msg");
		AppLog.debug("Topic", "发布秘密话题图片服务器reqStatus = " + resultCode);
		AppLog.debug("Topic", "发布秘密话题图片服务器msg = " + msgResponse);
		// Only ret 0 carries the result object, and all four of its fields must be present or a
		// JSONException ends the post.
		if (resultCode == 0) {//success
			JSONObject result = resJSONObject.getJSONObject("result");
			audioUrl = result.getString("audio");
			imageUrl = result.getString("image");
			imageHeight = result.getInt("height");
			imageWidth = result.getInt("width");
			AppLog.debug("Topic", "服务器图片= " + imageUrl);
			AppLog.debug("Topic", "服务器语音= " + audioUrl);
			AppLog.debug("Topic", "服务器宽度= " + imageWidth);
			AppLog.debug("Topic", "服务器高度= " + imageHeight);
		}
	}
}
