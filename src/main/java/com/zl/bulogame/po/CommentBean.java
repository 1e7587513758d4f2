package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A topic posted by a user, as listed on the user's profile (topic_list of the profile detail).
 * It has the columns of a followed post, so the profile shows it through the same adapter as the
 * follow feed, but it is kept in its own table, one set per uid.
 */
@Table(name = "tb_comment")
public class CommentBean extends FollowBean {
}
