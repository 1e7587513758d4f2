/*
 * Turns notification JSON into NotifyBean objects and keeps the stored notification list in the
 * local FinalDb database. Server lists go through parseNotifies, which calls parseNotify for each
 * element and reads long key names; the result can then be handed to replaceAllNotifies, which
 * wipes and rewrites the table. Push payloads go through the static parseNotifyByType instead. It
 * reads short keys, chooses the bean type from the push type string, and packs extra fields into
 * the append string. Parse errors are swallowed, so callers get partly filled beans, null or
 * shorter lists rather than exceptions.
 */
package com.zl.bulogame.data;

import android.content.Context;

import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.po.NotifyBean;
import com.zl.bulogame.util.CrashHandler;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyDao extends PersonalDataParser {

	public NotifyDao(Context context) {
		// Creates the database from the application context rather than the context passed in, and
		// stores it in the db field inherited from PersonalDataParser.
		db = FinalDb.create(context.getApplicationContext());
	}

	public void replaceAllNotifies(List notifies) {
		// Null or empty input returns before the delete, so an empty answer leaves the old
		// notifications in place instead of clearing the table.
		if (notifies == null || notifies.size() == 0)
			return;
		try {
			// A null where clause deletes every NotifyBean row. Exceptions from either call are
			// only logged; if batchSave fails after the delete succeeded, the old rows are already
			// gone.
			db.deleteByWhere(NotifyBean.class, null);
			db.batchSave(notifies);
		} catch (Exception e) {
			CrashHandler.printError(e);
		}
	}

	public NotifyBean parseNotify(JSONObject json) {
		NotifyBean notify = null;
		try {
			// The bean exists before the first getter runs. A missing or mistyped key stops
			// filling at that field, and the partly filled bean is still returned, never null.
			notify = new NotifyBean();
			notify.setType(json.getInt("type"));
			notify.setMsgid(json.getInt("msgid"));
			notify.setFuid(json.getInt("fuid"));
			notify.setGender(json.getInt("gender"));
			notify.setNickname(json.getString("nickname"));
			notify.setTitle(json.getString("title"));
			notify.setFace(json.getString("face"));
			notify.setContent(json.getString("content"));
			notify.setDateline(json.getLong("dateline"));
			notify.setAppend(json.getString("append"));
		} catch (JSONException e) {
		}
		return notify;
	}

	public List parseNotifies(JSONArray array) {
		// Elements that are not JSON objects are skipped silently, so the list can be shorter than
		// the array. An empty array gives an empty list, and a null array throws here.
		int count = array.length();
		List<NotifyBean> list = new ArrayList<NotifyBean>(count);
		for (int i = 0; i < count; i++)
			try {
				list.add(parseNotify(array.getJSONObject(i)));
			} catch (JSONException e) {
			}
		return list;
	}

	public static NotifyBean parseNotifyByType(String type, String sjson) {
		// The type is compared literally. An unmatched type, or sjson that is not valid JSON,
		// returns null. A missing key returns the bean filled up to that key.
		NotifyBean notify = null;
		try {
			JSONObject json = new JSONObject(sjson);
			if ("10".equals(type)) {// 通知：手机消息推送所有的项目动态相关的信息
				notify = new NotifyBean();
				// In every branch the stored type is the push type minus ten: 10 to 0, 11 to 1, 12
				// to 2, 13 to 3, 14 to 4 and 18 to 8. This branch sets no nickname or gender.
				notify.setType(0);
				notify.setMsgid(json.getInt("i")); // 消息id
				notify.setFuid(json.getInt("u")); // 好友uid
				notify.setTitle(json.getString("tl"));
				notify.setContent(json.getString("c")); // 消息内容
				notify.setFace(json.getString("f")); // 好友图像
				notify.setDateline(json.getLong("d")); // 消息产生的时间
				notify.setAppend("{}");
			} else if ("11".equals(type)) {// 通知 推送新的私信
				notify = new NotifyBean();
				notify.setType(1);
				notify.setMsgid(json.getInt("i")); // 消息id
				notify.setFuid(json.getInt("u")); // 好友uid
				notify.setNickname(json.getString("n")); // 用户昵称
				notify.setGender(json.getInt("g")); // 用户性别
				notify.setFace(json.getString("f")); // 用户头像
				notify.setDateline(json.getLong("d")); // 消息产生的时间
				notify.setTitle(json.getString("tl"));
				notify.setContent(json.getString("c")); // 消息内容
				notify.setAppend("{}");
			} else if ("12".equals(type)) {// 通知 推荐的积分游戏的积分排行动态相关的信息
				notify = new NotifyBean();
				notify.setType(2);
				notify.setMsgid(json.getInt("i")); // 消息id
				notify.setGender(json.getInt("g"));// 性别
				notify.setFuid(json.getInt("u")); // 好友uid
				notify.setFace(json.getString("f")); // 好友图像
				notify.setNickname(json.getString("n"));// nick
				notify.setDateline(json.getLong("d")); // 消息产生的时间
				notify.setTitle(json.getString("tl")); //标题
				int discuzid = json.getInt("b"); // (运营的游戏ID)
				int topicid = json.getInt("t");
				notify.setContent(json.getString("c")); // 排行榜信息
				// Example: b=7, t=120, u=55 gives the append {"discuzid":7,"tid":120,"fuid":55}.
				// The fuid is read back from the bean, so setFuid must run before this line.
				notify.setAppend(String.format(
						"{\"discuzid\":%d,\"tid\":%d,\"fuid\":%d}", discuzid, topicid,notify.getFuid()));
			} else if ("18".equals(type)) {
				notify = new NotifyBean();
				notify.setType(8);
				notify.setMsgid(json.getInt("i")); // 消息id
				notify.setFuid(json.getInt("u")); // 好友uid
				notify.setNickname(json.getString("n"));// nick
				notify.setGender(json.getInt("g"));// 性别
				// Here face holds the picture from key p. The title is built locally from the
				// nickname, and no content is read.
				notify.setFace(json.getString("p")); // 图片头像
				notify.setDateline(json.getLong("d")); // 消息产生的时间
				notify.setTitle(notify.getNickname() + "上传了新图片");
				notify.setAppend("{}");
			} else if ("13".equals(type)) {
				notify = new NotifyBean();
				notify.setType(3);
				notify.setMsgid(json.getInt("i")); // 系统通知id
				notify.setFuid(json.getInt("u")); // 好友uid
				notify.setNickname(json.getString("n"));
				notify.setGender(json.getInt("g"));// 性别
				notify.setFace(json.getString("f")); // 图片
				notify.setDateline(json.getLong("d")); // 消息产生时间
				
				notify.setTitle(json.getString("t"));// 标题
				notify.setContent(json.getString("c")); // 消息内容
				// The append always records prize_type. Extra prize fields are added only for pt 1
				// or 4; any other value leaves prize_type alone. If pt is missing, parsing stops
				// and the bean is returned without any append.
				JSONObject append = new JSONObject();
				append.put("prize_type", json.getInt("pt"));
				if (json.getInt("pt") == 1) {
					append.put("discuzid", json.getInt("b")); // 运营游戏id
					append.put("hid", json.getInt("h")); // 平台比赛id
					append.put("roomid", json.getInt("r")); // 比赛id
					append.put("score", json.getInt("s")); // 比赛得分
					append.put("places", json.getInt("pls")); // 分赛区游戏中的排名
					append.put("prize", json.getString("pz")); // 奖项内容
					append.put("url", json.getString("pu")); // 奖项图片
					append.put("width", json.getInt("pw")); // 图片宽度
					append.put("height", json.getInt("ph")); // 图片高度
					append.put("couponType", json.getInt("ct"));
					// The ranking from pls is also kept in arg0, outside the stored JSON.
					notify.arg0 = json.getInt("pls");
				} else if (json.getInt("pt") == 4) {
					append.put("discuzid", json.getInt("b")); // 运营游戏id
					append.put("topicid", json.getInt("tid")); // 话题id
					append.put("prize", json.getString("pz")); // 奖项内容
					append.put("url", json.getString("pu")); // 奖项图片
					append.put("width", json.getInt("pw")); // 图片宽度
					append.put("height", json.getInt("ph")); // 图片高度
					append.put("couponType", json.getInt("ct"));
				}
				notify.setAppend(append.toString());
			} else if ("14".equals(type)) {
				notify = new NotifyBean();
				notify.setType(4);
				notify.setMsgid(json.getInt("i")); // 消息id
				notify.setFuid(json.getInt("u")); // 好友uid
				notify.setNickname(json.getString("n"));
				notify.setGender(json.getInt("g"));// 性别
				notify.setFace(json.getString("f")); // 图片
				notify.setDateline(json.getLong("d")); // 消息产生时间
				notify.setTitle(json.getString("t"));// 消息标题
				notify.setContent(json.getString("c")); // 消息内容
				// Type 14 keeps b and r in arg0 and arg1 and never sets append.
				notify.arg0 = json.getInt("b");
				notify.arg1 = json.getInt("r");
				// This follows all the getters, so a malformed payload never sets the
				// refresh_competition_hall flag.
				PrefsHelper.putBoolean("refresh_competition_hall", true);
			}
		} catch (JSONException e) {
			// The error is logged and printed, and whatever notify holds (null or a partly filled
			// bean) is still returned.
			CrashHandler.printError(e);
			e.printStackTrace();
		}

		return notify;

	}
}
