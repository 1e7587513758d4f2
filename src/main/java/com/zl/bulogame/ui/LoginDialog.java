/*
 * Collects a nickname, a gender and a cropped face photo, and registers them as an anonymous user
 * through UserAuth before closing. The photo picker fills faceFile through imageCallback, the
 * gender layouts set gender, and checkParams lets the OK button proceed only when all three are
 * present. A second path logs in with tokens: getAccessToken exchanges an OAuth verifier, or
 * onActivityResult reads stored values, and both hand the result to loginAsWeiBo. On success,
 * loginAsWeiBo saves the uid and cookies and calls loadUserinfo, which stores the profile through
 * UserDao. onActivityResult sends each result to those paths and then to the photo picker.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oauth.sdk.client.OAuthClient;
import com.oauth.sdk.utils.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.tauth.d;
import com.tencent.weibo.sdk.android.a.b.i;
import com.weibo.net.q;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.auth.UserAuth;
import com.zl.bulogame.auth.UserAuth.RequestCallback;
import com.zl.bulogame.data.UserDao;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.Md5Util;
import com.zl.bulogame.util.PhotoPicker;
import com.zl.bulogame.util.PhotoPicker.CropOptions;
import com.zl.bulogame.util.PhotoPicker.PickCallback;
import com.zl.bulogame.util.PhotoPicker.PickOptions;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewRecycler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;

public class LoginDialog extends BaseActivity implements OnClickListener {

	private View glassLayout;

	/**
	 * Preview of the picked face, filled by imageCallback.
	 */
	ImageView faceView;

	public static String tencentAppId = "YOUR_TENCENT_APP_ID";
	private String consumerKey;
	private String consumerSecret;
	private String verifier;
	private q weibo; 
	private d tencent;
	
	/**
	 * -1 means no gender has been picked yet, and checkParams rejects the form in that case; the
	 * layouts set 1 for male and 0 for female.
	 */
	private int gender = -1;
	private View maleLayout, femaleLayout, cameraLayout;
	private View maleIcon, femaleIcon;
	private Button cameraButton, okButton;
	private EditText nicknameEdit;
	/**
	 * Overlay shown while registration, login or profile requests run; its touch listener keeps
	 * the views under it from reacting.
	 */
	LinearLayout progressLayout;
    
    private boolean isUploading = false;
    private boolean isSubmitting = false;

	/**
	 * Created in onCreate; onActivityResult and onKeyDown both forward to it, so it must exist
	 * before either of them runs.
	 */
	private PhotoPicker photoHelper;
	private PickOptions photoOptions;
	private String nickname;
	/**
	 * Set from the path the picker returns; checkParams requires this file to exist on disk, and
	 * its path is sent as the user's face.
	 */
	File faceFile;
	/**
	 * Taken from the launching intent's "requestCode" extra, 0 when the extra is absent.
	 */
	int requestCode;
	/** Kept while its registration and face upload are answered: async-http 1.4.4 holds their handlers only weakly. */
	private UserAuth auth;

	private String guideTag = "Guide";

	/**
	 * Receives the picked and cropped photo; faceFile is replaced even when no bitmap comes back,
	 * so the submit check depends only on the file at path.
	 */
	PickCallback imageCallback = new PickCallback() {

		@Override
		public void onBack(Bitmap bitmap, String path) {
			faceFile = new File(path);
			if (bitmap != null) {
				Bitmap b = ViewRecycler.convertBitmap(bitmap);
				faceView.setImageBitmap(b);
				// The isRecycled guard keeps a bitmap that is already released from being recycled
				// a second time after its converted form is shown.
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}

	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.dialog_login);

		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);// 布局充满全屏
		getWindow().setGravity( Gravity.CENTER_HORIZONTAL);// 布局居中
		requestCode = getIntent().getIntExtra("requestCode", 0);
		photoHelper = new PhotoPicker(this);
	    // Crop is on, so picked photos go through a crop step before imageCallback receives them.
	    photoOptions = new PickOptions().setCallback(imageCallback).setCrop(true)
	    		.setCropOptions(new CropOptions(1, 1, 480, 480));
	    progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
        TextView showText = (TextView) progressLayout.findViewById(R.id.show_tv);
        showText.setText("正在上传");
        // 拦截触摸事件，加载层显示时下层控件不响应点击
        progressLayout.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
		faceView = (ImageView) findViewById(R.id.iv_face);
		cameraButton = (Button) findViewById(R.id.btn_camera);
		cameraButton.setOnClickListener(this);
		// Tapping the surrounding camera layout is forwarded to the camera button in onClick, so
		// both open the same picker.
		cameraLayout = findViewById(R.id.layout_camera);
		cameraLayout.setOnClickListener(this);

		femaleLayout = findViewById(R.id.layout_female);
		femaleLayout.setOnClickListener(this);		
		maleLayout = findViewById(R.id.layout_male);
		maleLayout.setOnClickListener(this);
		nicknameEdit = (EditText) findViewById(R.id.et_nickname);
		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		glassLayout = findViewById(R.id.layout_glass);

		maleIcon = findViewById(R.id.ic_male);
		femaleIcon = findViewById(R.id.ic_female);
		// Switches to the Login activity and finishes this one, so nothing typed here is kept.
		findViewById(R.id.layout_qq_login).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginDialog.this, Login.class);
				LoginDialog.this.startActivity(intent); 
				LoginDialog.this.finish();				
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only btn_ok starts network work; the other cases change local form state or open the
		// picker.
		switch (v.getId()) {
		case R.id.btn_ok: {
			// checkParams also copies the edit text into nickname, so it must run before the
			// Userinfo is built.
			if (checkParams()) {
				Userinfo userinfo = new Userinfo();
				// Uses the uid stored under user.uid, or 0 when none has been saved yet.
				userinfo.setUid(PrefsHelper.getInt("user.uid", 0));
				userinfo.setNickname(nickname);
				userinfo.setGender(gender);
				userinfo.setFace(faceFile.getPath());
				(auth = new UserAuth(this)).registerAnonymousUser(userinfo, new RequestCallback() {
					
					@Override
					public void onStart() {
	                    progressLayout.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onComplete(int ret) {
                        progressLayout.setVisibility(View.GONE);
						int requestCode = LoginDialog.this.requestCode;
						Global.get().getUserinfo(true);
						LoginDialog.this.finish();					
					}
				});
			}
			break;
		}

		case R.id.layout_camera: {
			// performClick runs the btn_camera case below.
			cameraButton.performClick();
			break;
		}

		case R.id.btn_camera: {
			photoHelper.setTitle("添加头像");
			photoHelper.show(photoOptions);
			break;
		}

		// Each gender case sets its value and swaps both icon backgrounds, so only one icon shows
		// as selected.
		case R.id.layout_male:
			gender = 1;
			femaleIcon
					.setBackgroundResource(R.drawable.ic_gender_unselected);
			maleIcon.setBackgroundResource(R.drawable.ic_gender_male_selected);

			break;

		case R.id.layout_female:
			gender = 0;
			maleIcon.setBackgroundResource(R.drawable.ic_gender_unselected);
			femaleIcon
					.setBackgroundResource(R.drawable.ic_gender_female_selected);
			break;

		default:
			break;
		}
	}

	/**
	 * Whether offline, successful or failing, this always ends with RESULT_OK and finish: offline
	 * right away, otherwise in onFinish.
	 */
	final void loadUserinfo(final String uid) {
		if (!Tools.isNetworkAvailable(this)) {
			ToastUtil.show(this, "网络不给力额..");
			setResult(RESULT_OK);
			finish();
		} else {

			AsyncHttpClient httpClient = new AsyncHttpClient();
			RequestParams params = new RequestParams();

			if (!TextUtils.isEmpty(uid)) {
				// 如果参数不为空，即查看特定用户信息
				params.put("fuid", uid);
			}

			// Shares Global's cookie store, so the request carries the session saved by
			// loginAsWeiBo.
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get("http://api.server.example:5172/user/profile/detail", params,
					new JsonHttpResponseHandler() {

						@Override
						public void onStart() {
	                        progressLayout.setVisibility(View.VISIBLE);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								int ret = response.getInt("ret");
								// Only ret 0 is stored; any other ret, or JSON that is missing
								// result or user_info, leaves the local user unchanged, and
								// onFinish still closes the activity.
								if (ret == 0) {
									JSONObject obj = response.getJSONObject(
											"result").getJSONObject(
											"user_info");

									new UserDao(getApplicationContext())
											.saveUserFromJson(obj);

									PrefsHelper.putLong("preload.userinfo.time", 0L);
								}
							} catch (JSONException e) {
							}
						}

						@Override
						public void onFinish() {
	                        progressLayout.setVisibility(View.GONE);
							setResult(RESULT_OK);
							finish();
						}
					});
		}
	}

	/**
	 * Checks nickname, then gender, then face, and shows a toast only for the first gap; for
	 * example, an empty nickname with no gender set shows only the nickname message. As a side
	 * effect it stores the current text in nickname.
	 */
	private boolean checkParams() {
		boolean result = true;
		nickname = nicknameEdit.getText().toString();
		if (TextUtils.isEmpty(nickname)) {
			result = false;
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
		} else if (gender == -1) {
			result = false;
			Toast.makeText(this, "你还没选择性别", Toast.LENGTH_SHORT).show();
		} else if (faceFile == null || !faceFile.exists()) {
			result = false;
			Toast.makeText(this, "你还没选择头像呢", Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	/**
	 * 用认证得到的verifier换取access token，保存后登录
	 */
	protected void getAccessToken() {
		// Called from the worker thread that onActivityResult starts, so the token request runs
		// off the UI thread.
		OAuthClient twitter = new OAuthClient();
		SharedPreferences settings = getSharedPreferences("AccessToken",
				Context.MODE_PRIVATE);

		Map<String, String> reponseMap = twitter.requestAccessToken(consumerKey,
				consumerSecret, verifier);
		String accessToken = reponseMap.get("oauth_token");
		String accessTokenSecret = reponseMap.get("oauth_token_secret");

		// Only a non-empty token is saved under the AccessToken prefs and used to log in; an empty
		// one ends here with no message.
		if (!StringUtil.isEmpty(accessToken)) {
			Editor editor = settings.edit();
			editor.putString("accessToken", accessToken);
			editor.putString("accessTokenSecret", accessTokenSecret);
			editor.commit();
			
			loginAsWeiBo("tencentweibo", accessToken, accessTokenSecret);
		}
	}

	/**
	 * Posts the token pair and device identifiers to the auth-login endpoint; t names the login
	 * type, and accessTokenSecret is sent as the secret parameter.
	 */
	private void loginAsWeiBo(String t, String accessToken,
			String accessTokenSecret) {

		if (!Tools.isNetworkAvailable(this)) {
			ToastUtil.show(this, "网络不给力额..");
			return;
		}
				
		RequestParams params = new RequestParams();
		String mac = Tools.getMacAddress(this);
		String imei = Tools.getDeviceId2(this);
		// alias is the MD5 of imei followed by mac.
		String alias = Md5Util.md5(imei + mac);
		// devicetime is sent in whole seconds; for example, 12345678 ms becomes 12345.
		long now = System.currentTimeMillis() / 1000;
		String appver = Tools.getVersionName(this);

		params.put("t", t);
		params.put("access_token", accessToken);
		params.put("secret", accessTokenSecret);
		params.put("mac", mac);
		params.put("imei", imei);
		params.put("devicetime", now + "");
		params.put("alias", alias);
		params.put("appver", appver);
		// uid is added only when Global already holds a user, so a first login goes out without
		// one.
		Userinfo userinfo = Global.get().getUserinfo();
		if (userinfo != null) {
			params.put("uid", userinfo.getUid() + "");
		}
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.post("http://api.server.example:5172/user/member/authlogin", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						// onStart and onFinish post to the UI thread because this method can be
						// reached from the getAccessToken worker thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
		                        progressLayout.setVisibility(View.VISIBLE);
							}
						});
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int errorcode = response.getInt("ret");
							String msg = response.getString("msg");
							// Both ret 0 and ret 7 count as a successful login; any other value
							// shows the server's msg.
							if (errorcode == 0 || errorcode == 7) {
								JSONObject result = response
										.getJSONObject("result");
								// uid, gender, nickname and face must all be present: a missing
								// key throws JSONException, which is swallowed, and nothing is
								// saved.
								int uid = result.getInt("uid");
								int gender = result.getInt("gender");
								String nickname = result.getString("nickname");
								String face = result.getString("face");
								// The uid is saved and registered for push, and the response
								// cookies go to Global before loadUserinfo, so that request
								// carries the new session.
								PrefsHelper.putInt("user.uid", uid);
								Global.get().registerJPushService(null, String.valueOf(uid));

								Global.get().saveCookie(headers);
								loadUserinfo(uid + "");
								setResult(RESULT_OK);
								finish();
							}else{
								ToastUtil.show(LoginDialog.this, msg);
							}
						} catch (JSONException e) {
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						ToastUtil.show(LoginDialog.this, "网络不给力额..");
					}

					@Override
					public void onFinish() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
		                        progressLayout.setVisibility(View.GONE);
							}
						});
					}

				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// requestCode 1 with resultCode 1 carries a verifier extra for getAccessToken; requestCode
		// 100 with RESULT_OK logs in with the values stored under ACCESS_TOKEN and OPEN_ID.
		if (requestCode == 1) {
			if (resultCode == 1) {
				Bundle extras = intent.getExtras();
				verifier = extras.getString("verifier");
				/**
				 * 认证结束后需要在子线程
				 */
				if (!StringUtil.isEmpty(verifier)) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							getAccessToken();
						}
					});
					thread.start();

				}
			}
		}else if(requestCode == 100 && resultCode == RESULT_OK){ // 腾讯
			
            loginAsWeiBo("tencentweibo", i.a(getApplicationContext(),"ACCESS_TOKEN"), i.a(getApplicationContext(),"OPEN_ID"));
        }
		
		if(tencent != null){
			tencent.a(requestCode, resultCode, intent);
		}
		
		// Every result also reaches the picker, whichever branch ran above.
		photoHelper.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (weibo != null && weibo.a() != null && weibo.a().isShowing()) {
			weibo.a().dismiss();
		}
		ViewRecycler.recycleView(findViewById(R.id.frame_layout));
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is offered to the picker first, and the activity finishes only when the picker
		// returns false; Back always counts as handled, and other keys get the default handling.
		boolean flg = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!photoHelper.onKeyDown(keyCode, event)) {
				finish();
			}
		} else {
			flg = super.onKeyDown(keyCode, event);
		}
		return flg;
	}
}
