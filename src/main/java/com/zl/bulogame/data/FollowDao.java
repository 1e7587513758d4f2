/*
 * Parses, caches and pages the followed users' feed through the inherited FinalDb handle.
 * parseFollows turns a JSON array into FollowBean rows. saveFollows stores them as a full
 * replacement, mergeFollows merges them by uid, and loadFollows reads them back newest first. A
 * separate FollowSeq table, written by saveFollowSeqs in newest-dateline order, lets getUidsAfter
 * return the next page of uids after a given uid as a pipe-separated string.
 */
package com.zl.bulogame.data;

import android.content.Context;

import com.zl.bulogame.po.FollowBean;
import com.zl.bulogame.po.FollowSeq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* 关注数据访问类
*/
public class FollowDao extends PersonalDataParser {

    public FollowDao(Context ctx) {
        db = FinalDb.create(ctx);
    }

    /**
     * 加载关注微博
     *
     * @return
     */
    public List loadFollows() {
        return db.findAll(FollowBean.class, "dateline desc");
    }

    /**
     * 解析关注列表
     *
     * @param json
     * @return
     */
    public List parseFollows(JSONArray json) {
        List follows = null;
        // Null or empty input gives an empty list, never null.
        if (json == null || json.length() == 0) {
            follows = new ArrayList();
        } else {
            int len = json.length();
            follows = new ArrayList(json.length());
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject fjson = json.getJSONObject(i);
                    FollowBean fb = new FollowBean();
                    fb.setMtype(fjson.getInt("mtype"));
                    fb.setUid(fjson.getInt("uid"));
                    fb.setNickname(fjson.getString("nickname"));
                    fb.setFace(fjson.getString("face"));
                    fb.setTopic_id(fjson.getInt("topic_id"));
                    fb.setTitle(fjson.getString("title"));
                    fb.setContent(fjson.getString("content"));
                    fb.setPic(fjson.getString("pic"));
                    fb.setWidth(fjson.getInt("width"));
                    fb.setHeight(fjson.getInt("height"));
                    fb.setDateline(fjson.getLong("dateline"));
                    fb.setDiscuz_id(fjson.getInt("discuz_id"));
                    fb.setDiscuz_name(fjson.getString("discuz_name"));
                    fb.setReplay_count(fjson.getInt("replay_count"));
                    fb.setFloor(fjson.getInt("floor"));
                    fb.setGender(fjson.getInt("gender"));
                    fb.setLevel(fjson.getInt("level"));
                    fb.setScore(fjson.getInt("score"));
                    // reply is optional and is kept as its raw JSON text; every other key is
                    // required, and an entry missing one is dropped by the catch below.
                    if (fjson.has("reply"))
                        fb.setReply(fjson.getJSONObject("reply").toString());
                    follows.add(fb);
                } catch (Exception e) {
                }
            }
        }
        return follows;
    }

    /**
     * 保存关注微博
     *
     * @param follows
     */
    public void saveFollows(List follows) {

        // A null or empty list leaves the cached rows untouched instead of clearing them.
        if (follows != null && follows.size() != 0) {
            db.deleteByWhere(FollowBean.class, null);
            db.batchSave(follows);
        }
    }

    public void mergeFollows(FollowBean[] follows) {
        if (follows != null && follows.length != 0) {
            // Each bean is matched to stored rows through the uid clause built by
            // FollowWhereTemplate.
            db.merger(new FollowWhereTemplate(this), follows);
        }
    }

    public void saveFollowSeqs(JSONArray json) {
        if (json == null || json.length() == 0) {
            return;
        }

        int len = json.length();
        // The old sequence is cleared before parsing, so a first entry that fails leaves the table
        // empty.
        db.deleteByWhere(FollowSeq.class, null);
        List seqs = new ArrayList(len);
        for (int i = 0; i < len; i++) {
            try {
                FollowSeq seq = new FollowSeq();
                JSONObject fjson = json.getJSONObject(i);
                seq.setUid(fjson.getInt("uid"));
                seq.setDateline(fjson.getLong("dateline"));
                seqs.add(seq);
            } catch (JSONException e) {
                // Parsing stops at the first bad entry, but the entries read before it are still
                // saved.
                break;
            }
        }

        // 排序
        Collections.sort(seqs, new DatelineComparator());

        // 保存
        db.batchSave(seqs);
    }

    /**
     * 根据UID获取之前的UID 支持分页
     *
     * @param uid
     * @param size
     * @return
     */
    public String getUidsAfter(int uid, int size) {
        StringBuilder sb = new StringBuilder();
        // An unknown uid leaves id at 0, so the page starts at the first row.
        FollowSeq seq = (FollowSeq) db.getUnique(FollowSeq.class, "uid=" + uid);
        int id = 0;
        if (seq != null) {
            id = seq.getId();
        }

        String sql = String.format(Locale.getDefault(),
                "select id,uid from tb_follow_seq where id>%d limit %d", id,
                size);
        // Example: rows with ids 1 to 4 hold uids 10, 20, 30 and 40; getUidsAfter(20, 2) finds id
        // 2 and returns "30|40|", with a trailing separator.
        List models = db.findDbModelListBySQL(sql, FollowSeq.class);
        for (int i = 0; i < models.size(); i++) {
            DbModel dm = (DbModel) models.get(i);
            sb.append(dm.getInt("uid")).append("|");
        }
        return sb.toString();
    }

    /**
     * Orders FollowSeq entries by dateline descending: a dateline of 200 sorts before 100 because
     * compare returns -1, and equal datelines give 0.
     */
    class DatelineComparator implements Comparator {

        @Override
        public int compare(Object e1, Object e2) {
            return compareDateline((FollowSeq) e1, (FollowSeq) e2);
        }

        public int compareDateline(FollowSeq f1, FollowSeq f2) {
            int flag = 1;
            if (f1.getDateline() > f2.getDateline()) {
                flag = -1;
            } else if (f1.getDateline() == f2.getDateline()) {
                flag = 0;
            }
            return flag;
        }
    }
}
