/*
 * Supplies the where clause that FollowDao.mergeFollows uses to match each FollowBean to stored
 * rows, built from the bean's uid, so uid 7 gives "uid=7".
 */
package com.zl.bulogame.data;

import com.zl.bulogame.po.FollowBean;

import net.tsz.afinal.FinalDb;

/**
 * 按uid合并关注数据的条件模板
 */
class FollowWhereTemplate implements FinalDb.Template {

    final FollowDao dao;

    FollowWhereTemplate(FollowDao dao) {
        this.dao = dao;
    }

    @Override
    public String where(Object object) {
        FollowBean follow = (FollowBean) object;
        return buildWhere(follow);
    }

    public String buildWhere(FollowBean follow) {
        return "uid=" + follow.getUid();
    }
}
