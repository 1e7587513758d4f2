/*
 * Parses private messages from server JSON and caches them in FinalDb, keeping the newest 50 rows
 * per pmid. loadMessages reads result.data, parses it with parseMessages and saves the list with
 * saveMessages. A message is marked as sent by the current user when its sender equals the uid
 * read from preferences when the DAO was built.
 */
package com.zl.bulogame.data;

import android.content.Context;

import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.po.MessageBean;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信数据访问类
 */
public class MessageDao extends PersonalDataParser {
    private int uid;

    public MessageDao(Context context) {
        db = FinalDb.create(context);
        // The uid is read once here, so a user change after construction is not picked up; it is 0
        // when no uid is stored.
        uid = PrefsHelper.getInt("user.uid", 0);
    }

    public List loadMessages(JSONObject json) {

        List messages = null;
        if (json != null) {
            try {
                // Returns null when json is null or lacks result.data, and in that case nothing is
                // saved.
                messages = parseMessages(json.getJSONObject("result").getJSONArray("data"));
                saveMessages(messages);
            } catch (JSONException e) {
            }
        }
        return messages;
    }

    public MessageBean parseMessage(JSONObject json) {
        MessageBean msg = null;
        // A missing required key returns the partly filled bean, with comMsg left unset.
        try {
            msg = new MessageBean();
            msg.setMsgid(json.getInt("msgid"));
            msg.setPmid(json.getInt("pmid"));
            msg.setSender(json.getInt("uid"));
            msg.setReceiver(json.getInt("fuid"));
            msg.setContent(json.getString("content"));
            msg.setDateline(json.getLong("dateline"));
            // The picture fields, size and front id use opt getters, which fall back to defaults
            // instead of failing.
            msg.setPicture(json.optString("picture"));
            msg.setPicture_thumb(json.optString("picture_thumb"));
            msg.setWidth(json.optInt("width"));
            msg.setHeight(json.optInt("height"));
            msg.setFrontId(json.optInt("front_id"));
            if (msg.getSender() == uid) {
                // 自己发的消息
                msg.setComMsg(true);
            } else {
                msg.setComMsg(false);
            }

        } catch (JSONException e) {
        }
        return msg;
    }

    public List parseMessages(JSONArray json) {
        int len = json.length();
        List messages = new ArrayList(len);
        for (int i = 0; i < len; i++) {
            try {
                // Only entries that are not JSON objects are skipped; parseMessage does not return
                // null here, so a failed parse still adds a partly filled bean.
                messages.add(parseMessage(json.getJSONObject(i)));
            } catch (JSONException e) {
            }
        }
        return messages;
    }

    /**
     * 保存私信列表，只保留50条最新的数据
     *
     * @param messages
     */
    public void saveMessages(List messages) {
        try {
            db.batchSave(messages);
            // Rows of the first message's pmid not among its 50 newest by dateline are deleted.
            // An empty list throws on get(0) after the save, and the exception is swallowed.
            int pmid = ((MessageBean) messages.get(0)).getPmid();
            String where = "pmid=? and id NOT IN" +
                    "(SELECT ID FROM tb_message where pmid="
                    + pmid + " ORDER BY dateline DESC limit 0,50)";
            db.deleteByWhere(MessageBean.class, where, pmid);
        } catch (Exception e) {
            return;
        }
    }
}
