/*
 * Stores one private-message push on a worker thread: the JSON payload, with one-letter keys,
 * becomes a conversation row, a conversation order row and a message row, all written through
 * FinalDb. Only a message not already stored for its pmid and msgid bumps the unread counter and
 * sends the three refresh broadcasts, while the notification is requested whenever the run gets
 * that far. Any exception ends the run silently, leaving rows already written in place.
 */
package com.zl.bulogame;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zl.bulogame.po.MessageBean;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.po.SessionSeq;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;

import java.util.Locale;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

class PushMessageSaver implements Runnable {
    final JPushReceiver receiver;
    private final Context context;
    private final String payload;

    PushMessageSaver(JPushReceiver receiver, Context context, String payload) {
        this.receiver = receiver;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public void run() {
        FinalDb db = FinalDb.create(context);
        // Read before parsing; a null user makes setReceiver below throw, which is caught after
        // the session and order rows were saved.
        Userinfo userinfo = Global.get().getUserinfo();
        try {
            //保存会话
            JSONObject jsonObject = new JSONObject(payload);
            SessionBean sessionBean = new SessionBean();
            sessionBean.setMsgid(jsonObject.getInt("i"));
            sessionBean.setPmid(jsonObject.getInt("m"));
            sessionBean.setDateline(jsonObject.getLong("d"));
            sessionBean.setFuid(jsonObject.getInt("u"));
            sessionBean.setFace(jsonObject.getString("f"));
            sessionBean.setGender(jsonObject.getInt("g"));
            sessionBean.setNickname(jsonObject.getString("n"));
            String jpushContent = jsonObject.getString("c");
            // An empty c value falls back to the nickname plus a fixed suffix for the session
            // preview; the message row still stores the raw c.
            jpushContent = TextUtils.isEmpty(jpushContent) ? sessionBean.getNickname() + "发了一张图片" : jpushContent;
            sessionBean.setContent(jpushContent);
            // Any earlier row for this pmid is deleted and replaced, so the unread count is reset
            // to 1 rather than added to.
            SessionBean oldSession = db.getUnique(SessionBean.class, "pmid=" + sessionBean.getPmid());
            if (oldSession == null) {
                sessionBean.setUnreadCount(1);
                db.save(sessionBean);
            } else {
                db.deleteByWhere(SessionBean.class, "pmid=" + oldSession.getPmid());
                sessionBean.setUnreadCount(1);
                db.save(sessionBean);
            }

            //保存会话序列表
            SessionSeq seq = new SessionSeq();
            seq.setPmid(sessionBean.getPmid());
            seq.setDateline(sessionBean.getDateline());
            // Same replace pattern keyed by pmid, so each conversation keeps one order row holding
            // its latest dateline.
            SessionSeq oldSeq = db.getUnique(SessionSeq.class, "pmid=" + sessionBean.getPmid());
            if (oldSeq == null) {
                db.save(seq);
            } else {
                db.deleteByWhere(SessionSeq.class, "pmid=" + seq.getPmid());
                db.save(seq);
            }

            //保存消息
            MessageBean messageBean = new MessageBean();
            messageBean.setMsgid(jsonObject.getInt("i"));
            messageBean.setPmid(jsonObject.getInt("m"));
            messageBean.setSender(jsonObject.getInt("u"));
            messageBean.setDateline(jsonObject.getLong("d"));
            messageBean.setContent(jsonObject.getString("c"));
            messageBean.setPicture(jsonObject.getString("p"));
            messageBean.setFrontId(jsonObject.getInt("l"));
            messageBean.setReceiver(userinfo.getUid());

            // Lookup by both pmid and msgid; a redelivered push finds the row and skips the save,
            // counter and broadcasts.
            MessageBean oldMessage = db.getUnique(MessageBean.class, String.format(Locale.CHINA, "pmid=%d and msgid=%d", messageBean.getPmid(), messageBean.getMsgid()));
            if (oldMessage == null) {
                db.save(messageBean);

                PrefsHelper.putInt("unread_count_sms", PrefsHelper.getInt("unread_count_sms", 0) + 1);
                Intent broadcast1 = new Intent("refresh_dyncmic_unread_action");
                context.sendBroadcast(broadcast1);

                Intent broadcast2 = new Intent("refresh_session_unread_action");
                broadcast2.putExtra("pmid", sessionBean.getPmid());
                context.sendBroadcast(broadcast2);

                Intent broadcast3 = new Intent("refresh_message_unread_action");
                broadcast3.putExtra("msgid", messageBean.getMsgid());
                broadcast3.putExtra("pmid", messageBean.getPmid());
                context.sendBroadcast(broadcast3);
            }

            // Outside the duplicate check, so a redelivered message still raises notification id
            // 0.
            receiver.showNotification(context, "您有新私信!", 0);
        } catch (JSONException e) {
        } catch (Exception e) {
        }
    }
}
