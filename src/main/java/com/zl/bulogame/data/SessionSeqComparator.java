/*
 * Orders SessionSeq items by dateline, oldest first, for use in sorting.
 */
package com.zl.bulogame.data;

import com.zl.bulogame.po.SessionSeq;

import java.util.Comparator;

/**
 * 按 dateline 升序比较 SessionSeq
 */
class SessionSeqComparator implements Comparator {
    final SessionDao sessionManager;

    SessionSeqComparator(SessionDao sessionManager){
        this.sessionManager=sessionManager;

    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Both arguments must be SessionSeq instances; anything else throws ClassCastException.
        return compareByDateline((SessionSeq) lhs,
                (SessionSeq) rhs);
    }

    /**
     * For datelines 100 and 200 this returns -1, so the 100 item sorts first; equal datelines
     * return 0.
     */
    public int compareByDateline(SessionSeq lhs, SessionSeq rhs) {
        if (lhs.getDateline() > rhs.getDateline()) {
            return 1;
        } else if (lhs.getDateline() < rhs.getDateline()) {
            return -1;
        } else {
            return 0;
        }

    }
}
