/*
 * Converts user profile JSON into Userinfo objects, with their photos and topics, and writes them
 * to the local FinalDb database. parseUserInfo builds a Userinfo from a profile response that
 * nests its fields under user_info. saveUser stores one user: it first removes that uid's old rows
 * and evicts another cached user once more than 50 are kept. The deprecated saveUserFromJson,
 * reached through saveUserJsonString, reads a flat format and parses and saves in one step. Two
 * small helpers replace a photo row and update one column of a user row.
 */
package com.zl.bulogame.data;

import android.content.Context;
import android.text.TextUtils;

import com.zl.bulogame.po.CommentBean;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.Tools;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDao extends PersonalDataParser {
	/**
	 * Created from the context exactly as passed, unlike NotifyDao, which uses the application
	 * context.
	 */
	private FinalDb db2;

	public UserDao(Context context) {
		db2 = FinalDb.create(context);
	}

	@Deprecated
	public List saveUserFromJson(JSONObject json) {
		// Returns null on every path, whether the user was saved or an error was logged, so
		// callers cannot tell which happened.
		if (json == null)
			return null;
		Userinfo user = new Userinfo();
		try {
			user.setUid(json.getInt("uid"));
			user.setUsername(json.getString("username"));
			user.setNickname(json.getString("nickname"));
			user.setSignature(json.getString("signature"));
			user.setMarktag_sort(json.getString("my_marktag_sort"));
			user.setFace(json.getString("face"));
			user.setGender(json.getInt("gender"));
			user.setAge(json.getInt("age"));
			user.setAstro(json.getInt("astro"));
			user.setRegtime(json.getLong("regtime"));
			user.setFans_num(json.getInt("fans_num"));
			user.setFollows_num(json.getInt("follows_num"));
			user.setDiscuz_sum(json.getInt("discuz_num"));
			user.setTopic_num(json.getInt("topic_num"));
			user.setGame_sum(json.getInt("game_num"));
			user.setFavorite_sum(json.getInt("favorite_num"));
			if (json.has("identity")) {
				// Identity arrives as a string and is converted by Tools.toInt, with -1 passed as
				// the fallback.
				user.setIdentity(Tools.toInt((Object) json.getString("identity"), -1));
			}
			if (json.has("photo_list")) {
				JSONArray photoArray = json.getJSONArray("photo_list");
				int photoCount = photoArray.length();
				if (photoCount > 0) {
					// Photos are appended to the list the new Userinfo already holds, so getPhotos
					// must return a non-null list here.
					List<Photo> photos = user.getPhotos();
					Photo photo;
					JSONObject j;
					for (int i = 0; i < photoCount; i++) {
						photo = new Photo();
						j = photoArray.getJSONObject(i);
						photo.setPhotoId(j.getInt("id"));
						photo.setUrl(j.getString("url"));
						photo.setUid(user.getUid());
						photos.add(photo);
					}
				}
			}

			// The deletes run only after every field has parsed, so a JSONException above leaves
			// the stored user untouched. They clear this uid's old profile, photos and comments
			// before the new rows go in.
			db2.deleteByWhere(Userinfo.class, "uid=" + user.getUid());
			db2.deleteByWhere(Photo.class, "uid=" + user.getUid());
			db2.deleteByWhere(CommentBean.class, "uid=" + user.getUid());
			db2.save(user);
			// Runs even when no photos were parsed, unlike saveUser, which skips empty lists.
			db2.batchSave(user.getPhotos());

		} catch (JSONException e) {
			CrashHandler.printError(e);
		} catch (Exception e) {
			CrashHandler.printError(e);
		}

		return null;
	}

	public void saveUserJsonString(String uJson) {
		if (TextUtils.isEmpty(uJson)) {
			return;
		}
		try {
			saveUserFromJson(new JSONObject(uJson));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Synchronized, so two saves on the same UserDao cannot interleave their delete-then-save
	 * steps.
	 */
	public synchronized void saveUser(Userinfo user) {
		if (user == null) {
			return;
		}
		try {
			int myUid = Global.get().getUid();
			// Counts cached users other than the logged-in one. Example: with 51 others cached,
			// one is evicted, leaving 50, and saving a new user brings the count back to 51.
			long currentUsersCount = db2.getCount(Userinfo.class,
					"uid!=" + myUid);

			if (currentUsersCount > 50) {
				// 可以考虑删除最早的，现在只好删除第一个
				Userinfo ui = (Userinfo) db2.getUnique(Userinfo.class, "uid!=" + myUid
						+ " limit 1");
				// The evicted user's photos are removed with it, matched by uid.
				if (ui != null) {
					db2.deleteById(Userinfo.class, ui.getId());
					db2.deleteByWhere(Photo.class, "uid=" + ui.getUid());
				}
			}
			db2.deleteByWhere(Userinfo.class, "uid=" + user.getUid());
			db2.deleteByWhere(Photo.class, "uid=" + user.getUid());
			db2.deleteByWhere(CommentBean.class, "uid=" + user.getUid());
			db2.save(user);
			// Reloads the row just saved so its generated id can be copied back onto the passed
			// object. If the reload finds nothing, getId throws, the catch below takes it, and
			// photos and topics are not saved.
			Userinfo ui = (Userinfo) db2.getUnique(Userinfo.class,
					"uid=" + user.getUid());
			user.setId(ui.getId());
			if (user.getPhotos() != null && user.getPhotos().size() > 0) {
				db2.batchSave(user.getPhotos());
			}
			// Topics are CommentBean rows for this uid, so they are cleared by the CommentBean
			// delete above on the next save.
			if (user.getTopicList() != null && user.getTopicList().size() > 0) {
			  db2.batchSave(user.getTopicList());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Userinfo parseUserInfo(JSONObject json) {
		// Only a null json gives null. On any parse error, the error is logged and the partly
		// filled user is returned.
		if (json == null)
			return null;
		Userinfo user = new Userinfo();
		try {
			JSONObject u = json.getJSONObject("user_info");
			int isfollow = json.getInt("isfollow");
			int isfans = json.getInt("isfans");
			user.setReload(false);
			// A value of 1 means true; any other number gives false.
			user.setIsfollow(isfollow == 1);
			user.setIsfans(isfans == 1);
			user.setUid(u.getInt("uid"));
			if (u.has("username")) {
				user.setUsername(u.getString("username"));
			}
			if (u.has("marktag_sort")) {
				user.setMarktag_sort(u.getString("marktag_sort"));
			}
			user.setNickname(u.getString("nickname"));
			user.setSignature(u.getString("signature"));
			user.setFace(u.getString("face"));
			user.setSkin(u.getString("skin"));
			user.setGender(u.getInt("gender"));
			user.setAge(u.getInt("age"));
			user.setAstro(u.getInt("astro"));
			user.setRegtime(u.getLong("regtime"));
			user.setFans_num(u.getInt("fans_num"));
			user.setFollows_num(u.getInt("follows_num"));
			user.setDiscuz_sum(u.getInt("discuz_num"));
			user.setTopic_num(u.getInt("topic_num"));
			user.setGame_sum(u.getInt("game_num"));
			user.setFavorite_sum(u.getInt("favorite_num"));
			user.setPhoto_num(u.getInt("photo_num"));
			user.setLevel(u.getInt("level"));
			user.setExp(u.getInt("exp"));
			user.setDailyExp(u.getInt("dailyExp"));
			user.setWeekExp(u.getInt("weekExp"));
			// Records the local time of parsing, not a server value.
			user.setExpUpdateDate(System.currentTimeMillis());
			if (u.has("reg_type")) {
				int type = u.getInt("reg_type");
				user.setLoginType(type);
				// 注册类型2为QQ登录
				user.setBindQQ(type == 2);
			}
			if (u.has("qq_nickname")) {
				user.setQqName(u.getString("qq_nickname"));
			}
			if (u.has("identity")) {
				user.setIdentity(Tools.toInt((Object) u.getString("identity"), -1));
			}
			if (u.has("photo_list")) {
				JSONArray photoArray = u.getJSONArray("photo_list");
				int photoCount = photoArray.length();
				if (photoCount > 0) {
					List<Photo> photos = user.getPhotos();
					Photo photo;
					JSONObject j;
					for (int i = 0; i < photoCount; i++) {
						photo = new Photo();
						j = photoArray.getJSONObject(i);
						photo.setPhotoId(j.getInt("id"));
						photo.setUid(user.getUid());
						photo.setUrl(j.getString("url"));
						photos.add(photo);
					}
				}
			}

			if (json.has("game_list")) {
				JSONArray array = json.getJSONArray("game_list");
				int len = array.length();
				if (len > 0) {
					List games = user.getGames();
					for (int i = 0; i < len; i++) {
						JSONObject obj = array.getJSONObject(i);
						// Only each game's icon string is kept, in array order.
						games.add(obj.getString("discuz_icon"));
					}
				}
			}
			if (json.has("topic_list")) {
				JSONArray array = json.getJSONArray("topic_list");
				int len = array.length();
				if (len > 0) {
					List topics = user.getTopicList();
					for (int i = 0; i < len; i++) {
						// Each topic becomes a CommentBean tied to this uid; saveUser later saves
						// these beans.
						CommentBean comment = new CommentBean();
						JSONObject obj = array.getJSONObject(i);
						comment.setMtype(1);
						comment.setUid(user.getUid());
						// Nickname, face and gender were set above, so each topic carries the
						// author's details. Every topic gets mtype 1 and floor 1.
						comment.setNickname(user.getNickname());
						comment.setFace(user.getFace());
						comment.setGender(user.getGender());
						comment.setTopic_id(obj.getInt("topic_id"));
						comment.setTitle(obj.getString("title"));
						comment.setContent(obj.getString("content"));
						comment.setPic(obj.getString("pictrue"));
						comment.setWidth(obj.getInt("width"));
						comment.setHeight(obj.getInt("height"));
						comment.setDateline(obj.getLong("dateline"));
						comment.setDiscuz_id(obj.getInt("discuz_id"));
						comment.setReplay_count(obj.getInt("reply_num"));
						comment.setFloor(1);
						comment.setLevel(obj.getInt("level"));
						topics.add(comment);
					}
					user.setTopicList(topics);
				}
			}
		} catch (JSONException e) {
			CrashHandler.printError(e);
		} catch (Exception e) {
			CrashHandler.printError(e);
		}
		return user;
	}

	public void savePhoto(Photo photo) {
		// Removes any row with this photo's id first, so saving acts as a replace for that id.
		db2.deleteById(Photo.class, photo.getId());
		db2.save(photo);
	}

	public void updateUserColumn(final int id, final String column,
			final Object columnValue) {
		// Lookup and update both use the primary key. Nothing is written when no row has that id.
		Userinfo user = db2.findById(id, Userinfo.class);
		if (user != null) {
			db2.updateColumnById(Userinfo.class, id, column, columnValue);
		}
	}

}
