/*
 * Runs as a Runnable to turn a push text and extra into a stored notification: it parses them,
 * upserts the row keyed by msgid, bumps the shared unread counter, broadcasts refresh intents and
 * asks the receiver to show a notification whose text depends on the parsed type.
 */
package com.zl.bulogame;

import android.content.Context;
import android.content.Intent;

import com.zl.bulogame.data.NotifyDao;
import com.zl.bulogame.po.NotifyBean;

import net.tsz.afinal.FinalDb;

class NotifyMessageSaver implements Runnable {
    final JPushReceiver receiver;
    private final String text;
    private final String extra;
    private final Context context;

    NotifyMessageSaver(JPushReceiver receiver, String pushText, String extra, Context context) {
        this.receiver = receiver;
        this.text = pushText;
        this.extra = extra;
        this.context = context;
    }

    @Override
    public void run() {
        NotifyBean bean = NotifyDao.parseNotifyByType(text, extra);

        // A null parse result or type 4 ends the run with nothing stored, counted or shown.
        if (bean != null && bean.getType() != 4) {
            FinalDb db = FinalDb.create(context);
            NotifyBean old = db.getUnique(NotifyBean.class, "msgid=" + bean.getMsgid());
            // Repeats of one msgid reuse the stored id and add to its count: a third push finds
            // count 2 and updates the row to 3.
            if (old == null) {
                bean.setCount(1);
                db.save(bean);
            } else {
                bean.setId(old.getId());
                bean.setCount(old.getCount() + 1);
                db.update(bean);
            }

            PrefsHelper.putInt("unread_count_notify", PrefsHelper.getInt("unread_count_notify", 0) + 1);
            context.sendBroadcast(new Intent("refresh_dyncmic_unread_action"));
            Intent broadcast2 = new Intent("refresh_notify_unread_action");
            broadcast2.putExtra("notify", bean);
            context.sendBroadcast(broadcast2);

            // Type 2 uses notification id 2, and all other types use id 1; type 3 shows the bean's
            // own title.
            if(bean.getType() == 2) {
                receiver.showNotification(context, "游戏迷提示您：有新回帖", 2);
            } else if(bean.getType() == 1) {
                receiver.showNotification(context, "游戏迷提示您：有新粉丝", 1);
            } else if(bean.getType() == 3) {
                receiver.showNotification(context, bean.getTitle(), 1);
            } else {
                receiver.showNotification(context, "游戏迷提示您：您有新通知", 1);
            }
        }
    }
}
