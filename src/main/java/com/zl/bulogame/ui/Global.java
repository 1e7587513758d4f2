/*
 * Process-wide singleton that holds the application context, the cached user info and an HTTP
 * cookie store. User info is read from FinalDb by the uid stored in PrefsHelper, with photos and
 * comments attached. The cookie store is built from an access_token value that saveCookie or
 * resetCookie writes to PrefsHelper. logout and cleanResidualData clear the database, the caches,
 * PrefsHelper and the push tags, while the JPush methods register tags and an alias and record
 * whether each succeeded. init must run before any method that passes context to FinalDb or JPush.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tauth.Tencent;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.util.Md5Util;
import com.zl.bulogame.util.StorageUtils2;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.po.CommentBean;
import com.zl.bulogame.po.FollowBean;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 上下文
 */
public class Global {
	public Context context;
	/**
	 * Cache for getCookie; null means the next call rebuilds it from PrefsHelper.
	 */
	public CookieStore cookieStore;
	/**
	 * Filled only by getUserinfo; getUid and isImproveProfile read it without triggering a load.
	 */
	Userinfo userinfo;
	private static String loginTag = "Login2";
	/**
	 * Created eagerly when the class loads, so get never returns null.
	 */
	private static Global instance = new Global();

	private Global() {
	}

	public static Global get() {
		return instance;
	}

	public static void init(Context context) {
		instance.context = context;
	}

	/**
	 * 同步获取用户信息
	 */
	public Userinfo getUserinfo(boolean refresh) {
		// Reloads when nothing is cached or a refresh is asked for. The cache is cleared first, so
		// a missing row for the uid leaves null. A uid that was never stored reads as 0.
		if (userinfo == null || refresh) {
			FinalDb db = FinalDb.create(context);
			userinfo = null;
			int uid = PrefsHelper.getInt("user.uid", 0);

			userinfo = (Userinfo) db.getUnique(Userinfo.class, "uid=" + uid);
			if (userinfo != null) {
				List<Photo> photos = db.findAllByWhere(Photo.class, "uid="
						+ uid);
				// Appends the photos to the list the new Userinfo returns, then replaces its topic
				// list with the stored comments.
				userinfo.getPhotos().addAll(photos);
				List<CommentBean> topicLists = db.findAllByWhere(CommentBean.class, "uid="+ uid);
				userinfo.setTopicList(topicLists);
			}
		}
		return userinfo;
	}

	/**
	 * 同步获取用户信息
	 */
	public Userinfo getUserinfo() {
		return getUserinfo(false);
	}

	/**
	 * 用户信息未加载时返回0
	 */
	public int getUid() {
		return userinfo == null ? 0 : userinfo.getUid();
	}

	public boolean isImproveProfile() {
		return userinfo != null && !TextUtils.isEmpty(userinfo.getNickname());
	}

	public void updateUserInfo(Userinfo userinfo) {
		if (userinfo != null) {
			FinalDb db = FinalDb.create(context);
			db.update(userinfo);
		}
	}

	/**
	 * Drops the cached store, saves the new value, and then rebuilds the store right away from
	 * that value.
	 */
	public void resetCookie(String cookie) {
		cookieStore = null;
		PrefsHelper.putString("key.cookie.value", cookie);
		getCookie();
	}

	/**
	 * 用保存的access_token构建CookieStore,没有保存时返回null
	 */
	public CookieStore getCookie() {
		if (cookieStore != null) {
			return cookieStore;
		} else {
			String mLatestCookieString = PrefsHelper.getString(
					"key.cookie.value", "");
			// A missing or empty value returns null without caching, so each later call checks
			// PrefsHelper again.
			if (!TextUtils.isEmpty(mLatestCookieString)) {
				CookieStore cookieStore = new BasicCookieStore();
				// The whole stored value becomes one version 0 cookie named "Set-Cookie", with an
				// empty domain and path "/".
				BasicClientCookie cookie = new BasicClientCookie("Set-Cookie",
						mLatestCookieString);
				cookie.setVersion(0);
				cookie.setDomain("");// 设置Cookie生效域
				cookie.setPath("/");// 设置Cookie路径
				cookieStore.addCookie(cookie);
				this.cookieStore = cookieStore;
				return cookieStore;
			} else {
				return null;
			}
		}
	}

	public void saveCookie(Header[] headers) {
		// Clears the cache so the next getCookie rebuilds it from the stored value. The scan stops
		// at the first access_token segment; for "access_token=abc; Path=/" it stores "abc". When
		// no header has the segment, the previously stored value stays.
		cookieStore = null;
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase("Set-Cookie")) {
				String[] tmps = TextUtils.split(header.getValue(), ";");
				for (String tmp : tmps) {
					if (tmp.trim().startsWith("access_token")) {
						PrefsHelper.putString("key.cookie.value",
								TextUtils.split(tmp, "=")[1]);
						return;
					}
				}
			}
		}
	}

	public void addSystemHelper() {
		FinalDb db = FinalDb.create(context);
		FollowBean f = new FollowBean();
		f.setMtype(1);
		f.setUid(0);
		f.setNickname("游戏迷小U");
		f.setFace("http://pic.apphost.example/u/s/s1.jpg");
		f.setTitle("欢迎加入游戏迷");
		f.setContent("亲爱的朋友，欢迎加入游戏迷！我是你的小优，如果你在使用过程中有任何问题和建议，不要忘记私信我喔！");
		f.setDateline(System.currentTimeMillis() / 1000);
		f.setFloor(1);
		f.setTemp(1);
		f.setGender(0);
		// The count check keeps repeated calls from saving a second uid 0, temp 1 record. The
		// dateline is in seconds.
		if (db.getCount(FollowBean.class, "uid=0 and temp=1") == 0)
			db.save(f);
	}

	public void logout() {
		// Runs on the shared thread pool and returns at once. It clears the push alias and tags,
		// the table, the cached user and cookie, PrefsHelper and both image caches, then logs out
		// of QQ if its session is valid.
		ThreadPools.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				JPushInterface.setAliasAndTags(context, null, new LinkedHashSet<String>());
				FinalDb finalDb = FinalDb.create(context);
				finalDb.truncateTable();
				userinfo = null;
				cookieStore = null;
				PrefsHelper.resetKeepingValues();
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiscCache();

				// 退出qq登录
				Tencent mTencent;
				mTencent = Tencent
						.createInstance("YOUR_QQ_APP_ID", context);
				if (mTencent.isSessionValid()) {
					mTencent.logout(context);
				}
			}
		});
	}

	public void reLogin(Activity activity) {
		get().logout();
		StorageUtils2.deleteUidFile(context);
		activity.sendBroadcast(new Intent("application_exit"));
		activity.startActivity(new Intent(activity, Login.class));
	}

	/**
	 * Does the same cleanup as logout, but on the caller's thread and without the QQ logout.
	 */
	public void cleanResidualData() {
		JPushInterface.setAliasAndTags(context, null, new LinkedHashSet<String>());
		FinalDb finalDb = FinalDb.create(context);
		finalDb.truncateTable();
		userinfo = null;
		cookieStore = null;
		PrefsHelper.resetKeepingValues();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
	}

	/** 注册极光推送服务 */
	public void registerJPushService(String jpushAlias, String jpushTag) {
		setJpushAlias(jpushAlias);
		setJpushTag(jpushTag);
	}

	/**
	 * 绑定标签
	 */
	public void setJpushTag(String jpushTag) {
		// An empty tag does nothing. Otherwise the single tag is the MD5 of the tag, "_" and the
		// MAC address, and the outcome is stored under tagStateKey.
		if (!TextUtils.isEmpty(jpushTag)) {
			LinkedHashSet<String> tagsToAdd = new LinkedHashSet<String>();
			tagsToAdd.add(Md5Util.md5(jpushTag +"_"+ Tools.getMacAddress(context)));
			JPushInterface.setTags(context, tagsToAdd, new TagAliasCallback() {
				@Override
				public void gotResult(int responseCode, String msg,
						Set<String> aliases) {
					if (responseCode == 0)
						PrefsHelper.putBoolean(PrefsHelper.tagStateKey, true);
					else
						PrefsHelper.putBoolean(PrefsHelper.tagStateKey, false);
				}
			});
		}
	}

	/**
	 * Sends two tags: the user's MD5 tag and the fixed "chatroom_2801". Nothing is sent when no
	 * user info is stored.
	 */
	public void regChatroomJpush() {
		Userinfo user = Global.get().getUserinfo();
		if (user != null) {
			LinkedHashSet<String> tagsToAdd = new LinkedHashSet<String>();
			tagsToAdd.add(Md5Util.md5(String.valueOf(user.getUid()) +"_"+ Tools.getMacAddress(context)));
			tagsToAdd.add("chatroom_" + 2801);
			JPushInterface.setTags(context, tagsToAdd, new TagAliasCallback() {
				@Override
				public void gotResult(int responseCode, String msg,
						Set<String> aliases) {
					if (responseCode == 0)
						PrefsHelper.putBoolean(PrefsHelper.tagStateKey, true);
					else
						PrefsHelper.putBoolean(PrefsHelper.tagStateKey, false);
				}
			});
		}
	}
	/**
	 * Same as the no-argument form, but the chatroom tag is built from chatId.
	 */
	public void regChatroomJpush(String chatId) {
		Userinfo user = Global.get().getUserinfo();
		if (user != null) {
			LinkedHashSet<String> tagsToAdd = new LinkedHashSet<String>();
			tagsToAdd.add(Md5Util.md5(String.valueOf(user.getUid()) +"_"+ Tools.getMacAddress(context)));
			tagsToAdd.add("chatroom_" + chatId);
			JPushInterface.setTags(context, tagsToAdd, new TagAliasCallback() {
				@Override
				public void gotResult(int responseCode, String msg,
						Set<String> aliases) {
					if (responseCode == 0)
						PrefsHelper.putBoolean(PrefsHelper.tagStateKey, true);
					else
						PrefsHelper.putBoolean(PrefsHelper.tagStateKey, false);
				}
			});
		}
	}

	/**
	 * Sends only the user's MD5 tag, leaving out the chatroom tag that the regChatroomJpush
	 * methods add.
	 */
	public void unregChatroomJpush() {
		Userinfo user = Global.get().getUserinfo();
		if (user != null) {
			LinkedHashSet<String> tagsToAdd = new LinkedHashSet<String>();
			tagsToAdd.add(Md5Util.md5(String.valueOf(user.getUid()) +"_"+ Tools.getMacAddress(context)));
			JPushInterface.setTags(context, tagsToAdd, new TagAliasCallback() {
				@Override
				public void gotResult(int responseCode, String msg,
						Set<String> aliases) {
					if (responseCode == 0)
						PrefsHelper.putBoolean(PrefsHelper.tagStateKey, true);
					else
						PrefsHelper.putBoolean(PrefsHelper.tagStateKey, false);
				}
			});
		}
	}

	/**
	 * 设置别名
	 */
	public void setJpushAlias(String jpushAlias) {
		// An empty alias does nothing. The outcome is stored under aliasStateKey.
		if (!TextUtils.isEmpty(jpushAlias)) {
			JPushInterface.setAlias(context, jpushAlias, new TagAliasCallback() {
				@Override
				public void gotResult(int responseCode, String msg,
						Set<String> aliases) {
					if (responseCode == 0)
						PrefsHelper.putBoolean(PrefsHelper.aliasStateKey, true);
					else
						PrefsHelper.putBoolean(PrefsHelper.aliasStateKey, false);
				}
			});
		}
	}

	/**
	 * Sums the friend, notify and sms unread counters, with missing keys counted as 0. It is true
	 * when the sum is above zero.
	 */
	public static boolean areNewMessage() {
		return PrefsHelper.getInt("unread_count_friend", 0)
				+ PrefsHelper.getInt("unread_count_notify", 0)
				+ PrefsHelper.getInt("unread_count_sms", 0) > 0;
	}
}
