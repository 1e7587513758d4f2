/*
 * Default result handler for WeiboShareHelper posts: the result's c() decides between a fixed
 * success toast and a toast of the value d() returns, shown on the owner's current activity.
 */
package com.zl.bulogame;

import com.tencent.weibo.sdk.android.b.e;
import com.tencent.weibo.sdk.android.c.b;
import com.zl.bulogame.util.ToastUtil;

class WeiboPublishCallback implements b {
    final WeiboShareHelper owner;

    WeiboPublishCallback(WeiboShareHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object object) {
        e result = (e) object;
        if (result.c()) {
            ToastUtil.show(owner.activity, "微博发送成功");
        } else {
            ToastUtil.show(owner.activity, result.d());
        }
    }
}
