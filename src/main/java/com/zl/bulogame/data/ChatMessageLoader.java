package com.zl.bulogame.data;

import android.content.Context;

import com.zl.bulogame.po.MessageBean;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * Loads the stored messages of a private-letter session.
 */
public class ChatMessageLoader {

	/** The stored letters of session pmid, oldest first; an empty list when there are none. */
	public static List load(Context context, int pmid) {
		return FinalDb.create(context).findAllByWhere(MessageBean.class, "pmid=?", "dateline", pmid);
	}
}
