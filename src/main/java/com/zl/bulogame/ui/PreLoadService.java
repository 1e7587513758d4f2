/*
 * Fetches preload data for the app's start screens, caches it in the local database and
 * preferences, and tells the UI by broadcast. The response handler runs first: `onStart` sets
 * "preload.update.status" to 1. `onSuccess` calls `parseServerResponse`, which fills the pending
 * lists from the JSON and copies each non-empty one into its current list. `onFinish` then either
 * hands the work to `updateCacheDatebase` on a pool thread or records a failure. The pending lists
 * are shared between the callback thread and that pool thread, and they also serve as the writer's
 * "changed" flags.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.data.GameDao;
import com.zl.bulogame.data.UserDao;
import com.zl.bulogame.po.GameAdvertModel;
import com.zl.bulogame.po.GameCategoryModel;
import com.zl.bulogame.po.GameSiftModel;
import com.zl.bulogame.po.RequestToken;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.util.CrashHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreLoadService{

	private int updateState =0;
	/**
	 * Stays -1 between requests. Holds the server's "ret" once parsing starts, or 1 after any
	 * failure. `onFinish` reads it to choose between writing the cache and reporting failure, then
	 * resets it.
	 */
	private int requestStatus = -1;
	GameDao cacheDatabase;
	UserDao userInfoStore;
	Context context;
	private AsyncHttpClient httpClient;
	private ResponseHandler responseHandler;
	
	//当前应用所在手机上的广告缓存
	//最新的
	RequestToken advertToken;
	/**
	 * Current lists keep the last non-empty parse result for each section. An empty array in a new
	 * response leaves them unchanged.
	 */
	List bannerAdverts;
	List listAdverts;
	
	//当前的游戏筛选排行榜数据
	//最新的
	RequestToken siftToken;
	/**
	 * Sift lists work the same way as the advert lists: filled from the pending lists only when
	 * those are non-empty.
	 */
	List bannerSifts;
	List banner1Sifts;
	
	String userInfoJson;
	
	//临时缓存服务器返回的数据信息
	List pendingBannerAdverts;
	List pendingListAdverts;
	List pendingBannerSifts;
	List pendingBanner1Sifts;
	
	/**
	 * Starts with every list empty and two fresh tokens. No request state is set here;
	 * `requestStatus` begins at -1.
	 */
	public PreLoadService(Context context){
		this.context = context;
		httpClient = new AsyncHttpClient();
		responseHandler = new ResponseHandler();
		bannerAdverts = new ArrayList();
		listAdverts = new ArrayList();
		bannerSifts = new ArrayList();
		banner1Sifts = new ArrayList();
		pendingBannerAdverts = new ArrayList();
		pendingListAdverts = new ArrayList();
		pendingBannerSifts = new ArrayList();
		pendingBanner1Sifts = new ArrayList();
		advertToken = new RequestToken();
		siftToken = new RequestToken();
		cacheDatabase = new GameDao(context);
		userInfoStore = new UserDao(context);
	}
	
	//不能放在前台线程执行
	private void updateCacheDatebase(){
		// Runs off the caller's thread and reads the pending lists filled on the response thread.
		// Each table is rewritten only when its pending list is non-empty, so an empty array in
		// the response leaves that part of the cache as it was.
		ThreadPools.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				if(pendingBannerAdverts.size() > 0){
					// 删除所有的广告数据，删除对应的请求标识，保存广告，保存请求标识
					CrashHandler.logDebug("PreLoadService", "更新广告数据库");
					
					cacheDatabase.deleteAdverts();
					// Token rows with this request code are deleted before saving, so the new
					// token replaces earlier ones rather than sitting beside them.
					cacheDatabase.deleteTokensByReqCode(advertToken.getReqCode());
					// Saves the current list, which `parseServerResponse` has just copied from the
					// pending one.
					cacheDatabase.saveAdverts(bannerAdverts);
					cacheDatabase.saveOrUpdateToken(advertToken);
				}
				
				if(pendingListAdverts.size() > 0){
					cacheDatabase.deleteCategories();
					cacheDatabase.saveCategories(listAdverts);
					
					// Cleared here, while the banner advert list is cleared only later, because
					// its size is tested again to decide the advert broadcast.
					pendingListAdverts.clear();
				}
				
				
				if(pendingBannerSifts.size() > 0){
					CrashHandler.logDebug("PreLoadService", "更新游戏筛选数据库");
					cacheDatabase.deleteSifts();
					cacheDatabase.saveSifts(bannerSifts);
				}
				
				if(pendingBanner1Sifts.size() > 0){
					CrashHandler.logDebug("PreLoadService", "更新游戏筛选脚");
					// No delete runs before this save. If only "game_banner1_config" had items,
					// the older sifts stay and these are saved alongside them.
					cacheDatabase.saveSifts(banner1Sifts);
				}
				
				// The sift token is written once if either sift section changed.
				if(pendingBanner1Sifts.size() > 0 || pendingBannerSifts.size() > 0){
					cacheDatabase.deleteTokensByReqCode(siftToken.getReqCode());
					cacheDatabase.saveOrUpdateToken(siftToken);
				}
				
				// `userInfoJson` is set only from a non-empty "user_info" object. Nulling it after
				// saving stops the next run from saving and broadcasting it again.
				if(!TextUtils.isEmpty(userInfoJson)){
					
					//更新数据库
					userInfoStore.saveUserJsonString(userInfoJson);
					
					//发送一个广播
					Intent userInfoIntent = new Intent("com.zl.bulogame.action.UPDATE_USERINFO");
					context.sendBroadcast(userInfoIntent);
					userInfoJson = null;
				}
				
				long currentDateline = System.currentTimeMillis();
				
				// Written on every successful run, even when no section changed, so the timestamps
				// mark the last good preload.
				PrefsHelper.putInt("preload.update.status", 0);
				PrefsHelper.putLong("preload.game.time", currentDateline);
				PrefsHelper.putLong("preload.userinfo.time", currentDateline);
				
				if(pendingBannerAdverts.size() > 0){
					pendingBannerAdverts.clear();
					//发送广告更新广播
					Intent intent = new Intent("com.zl.bulogame.action.PRELOAD_ADVERT_COMPLETE");
					context.sendBroadcast(intent);
				}
				
				// Both sift lists are cleared together after the single broadcast, whichever of
				// them had data.
				if(pendingBanner1Sifts.size() > 0 || pendingBannerSifts.size() > 0){
					pendingBanner1Sifts.clear();
					pendingBannerSifts.clear();
					
					//发送游戏筛选更新广播
					Intent intent = new Intent("com.zl.bulogame.action.PRELOAD_SIFT_COMPLETE");
					context.sendBroadcast(intent);
				}
				
			}
		});
	}
	
	
	/**
	 * The async-http library calls `onStart`, then `onSuccess` or `onFailure`, then `onFinish`.
	 * While a request runs, the status preference is 1.
	 */
	private class ResponseHandler extends JsonHttpResponseHandler {
		
		@Override
		public void onStart() {
			PrefsHelper.putInt("preload.update.status", 1);
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// Server codes 1 and 2 arrive here as a `JSONException` thrown by
			// `parseServerResponse`. Clearing the pending lists drops any items from a half-parsed
			// response so they are not written. Current lists already copied stay replaced in
			// memory. `onFailure` then overrides the stored "ret" with 1.
			try {
				parseServerResponse(response);
			} catch (JSONException e) {
				e.printStackTrace();
				pendingBannerAdverts.clear();
				pendingListAdverts.clear();
				pendingBannerSifts.clear();
				pendingBanner1Sifts.clear();
				onFailure(e, "json数据解析失败");
			}
		}
		
		@Override
		public void onFailure(Throwable e, String errorMsg) {
			requestStatus = 1;
			CrashHandler.logDebug("PreLoadService", errorMsg);
		}
		
		@Override
		public void onFinish() {
			// 0 means parsing finished with "ret" 0. The last branch covers any other value, for
			// example a "ret" of 3 that parsed without an exception, or -1 when `onSuccess` never
			// ran.
			if(requestStatus == 0){
				updateCacheDatebase();
			}else if(requestStatus == 1){
				//发送一个后台预加载失败的广播让界面进行更新提示
				PrefsHelper.putInt("preload.update.status", 2);
				context.sendBroadcast(new Intent("com.zl.bulogame.action.PRELOAD_FAILED"));
				
			}else{
				PrefsHelper.putInt("preload.update.status", 2);
				context.sendBroadcast(new Intent("com.zl.bulogame.action.PRELOAD_FAILED"));
				
			}
			
			// Reset so the next request starts from the idle value.
			updateState = -1;
			requestStatus = -1;
		}
	}
	
	/**
	 * Throws `JSONException` on "ret" 1 or 2, and whenever a required key is missing or has the
	 * wrong type. A "ret" outside 0–2 is only logged.
	 */
	public void parseServerResponse(JSONObject json) throws JSONException {
		String msg = json.getString("msg");
		requestStatus = json.getInt("ret");
		CrashHandler.logDebug("PreLoadService", "预加载服务器reqStatus = " + requestStatus);
		CrashHandler.logDebug("PreLoadService", "预加载服务器msg = " + msg);
		if(requestStatus == 1){
			
			throw new JSONException("网络不给力额..");
		
		}else if(requestStatus == 2){
			
			CrashHandler.logDebug("PreLoadService", "您已处于离线状态，请重新登录");
			throw new JSONException("网络不给力额..");
			
		}else if(requestStatus == 0){
			JSONObject result = json.getJSONObject("result");
			
			advertToken.setServerDatetime(result.getLong("dateline"));
			// Local time is stored in seconds (milliseconds / 1000), beside the server's
			// "dateline".
			advertToken.setLocalDatetime(System.currentTimeMillis() / 1000);
			
			JSONArray banner_ad = result.getJSONArray("banner_ad");
			GameAdvertModel advert;
			for (int i = 0; i < banner_ad.length(); i++) {
				JSONObject server = banner_ad.getJSONObject(i);
				advert = new GameAdvertModel();
				advert.setLinkId(server.getInt("linkid"));
				advert.setAdvertType(server.getInt("ad_type"));
				advert.setInstallCount(server.getInt("install_num"));
				advert.setIntro(server.getString("ad_content"));
				advert.setName(server.getString("ad_name"));
				advert.setPicture(server.getString("ad_pic"));
				advert.setWidth(server.getInt("width"));
				advert.setHeight(server.getInt("height"));
				advert.setAdvertId(server.getInt("ad_id"));
				advert.setDiscuzId(server.getInt("discuz_id"));
				
				pendingBannerAdverts.add(advert);
				CrashHandler.logDebug("PreLoadService", "社区广告宽" + server.getInt("width"));
				CrashHandler.logDebug("PreLoadService", "社区广告高" + server.getInt("height"));
				CrashHandler.logDebug("PreLoadService", "广告词" + server.getString("ad_name"));
			}
			
			JSONArray list_ad = result.getJSONArray("list_ad");
			GameCategoryModel restoreAdvert;
			for (int i = 0; i < list_ad.length(); i++) {
				JSONObject server = list_ad.getJSONObject(i);
				restoreAdvert = new GameCategoryModel();
				restoreAdvert.setAdvertType(server.getInt("ad_type"));
				restoreAdvert.setCategoryId(server.getInt("linkid"));
				restoreAdvert.setInstallCount(server.getInt("install_num"));
				restoreAdvert.setIntro(server.getString("ad_content"));
				restoreAdvert.setName(server.getString("ad_name"));
				restoreAdvert.setPicture(server.getString("ad_pic"));
			
				pendingListAdverts.add(restoreAdvert);
			}
			
			// Copy only when the response had items, so an empty "banner_ad" array keeps the
			// previous adverts.
			if(pendingBannerAdverts.size() > 0){
				bannerAdverts.clear();
				bannerAdverts.addAll(pendingBannerAdverts);
			}
			
			if(pendingListAdverts.size() > 0){
				listAdverts.clear();
				listAdverts.addAll(pendingListAdverts);
			}
			
			
			
			// Only the server time is set on the sift token; its local time is not updated here.
			siftToken.setServerDatetime(result.getLong("game_banner_dateline"));
			
			JSONArray game_banner_config = result.getJSONArray("game_banner_config");
			GameSiftModel gameSiftModel;
			for (int i = 0; i < game_banner_config.length(); i++) {
				JSONObject server = game_banner_config.getJSONObject(i);
				gameSiftModel = new GameSiftModel();
				gameSiftModel.setSiftId(server.getInt("classify_id"));
				gameSiftModel.setSiftName(server.getString("title"));
			
				pendingBannerSifts.add(gameSiftModel);
			}
			
			if(pendingBannerSifts.size() > 0){
				bannerSifts.clear();
				bannerSifts.addAll(pendingBannerSifts);
			}
			
			
			
			JSONArray game_banner1_config = result.getJSONArray("game_banner1_config");
			GameSiftModel gameSiftModel2;
			for (int i = 0; i < game_banner1_config.length(); i++) {
				JSONObject server = game_banner1_config.getJSONObject(i);
				gameSiftModel2 = new GameSiftModel();
				gameSiftModel2.setSiftId(server.getInt("classify_id"));
				gameSiftModel2.setSiftName(server.getString("title"));
			
				pendingBanner1Sifts.add(gameSiftModel2);
			}
			
			if(pendingBanner1Sifts.size() > 0){
				banner1Sifts.clear();
				banner1Sifts.addAll(pendingBanner1Sifts);
			}
			
			JSONObject user_info = result.getJSONObject("user_info");
			// An empty "user_info" object leaves any earlier value untouched.
			if(user_info.length() > 0){
				userInfoJson = user_info.toString();
			}
			
			// Each optional section has its own try, and a parse error in it is ignored. This
			// keeps a bad optional field from failing the preload after the required sections
			// parsed.
			try {
				if(result.has("system_user")){
					JSONObject obj = result.getJSONObject("system_user");
					PrefsHelper.putInt("system.uid", obj.getInt("uid"));
					PrefsHelper.putInt("system.gender", obj.getInt("gender"));
					PrefsHelper.putString("system.nickname", obj.getString("nickname"));
					PrefsHelper.putString("system.face", obj.getString("face"));
				}
			} catch (JSONException e) {}
			
			try {
				if(result.has("marktag_icon_list")){
					JSONObject obj = result.getJSONObject("marktag_icon_list");
					Iterator<String> keys = obj.keys();
					
					// Each key is stored as a preference key with its string value. Pairs where
					// either side is empty are skipped.
					while(keys.hasNext()){
						String key = keys.next();
						String value = obj.getString(key);
						if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
							PrefsHelper.putString(key, value);
						}
					}
				}
			} catch (JSONException e) {}
			
			
			try {
				if(result.has("marktag_host")){
					String value = result.getString("marktag_host");
					if(!TextUtils.isEmpty(value)){
						PrefsHelper.putString("marktag_host", value);
					}
				}
			} catch (JSONException e) {}
			
			
		}
	}
	
	
	
}
