/*
 * Adapts a profile fetch's completion code to a VerifyCallback for verifyLogin: code 0 reports the
 * login type of Global's current user and any other code reports -1. At start it shows the
 * optional progress view and raises UserAuth.loggingIn; on completion it hides the view and lowers
 * the flag.
 */
package com.zl.bulogame.auth;

import android.view.View;

import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;

class VerifyRequestCallback implements UserAuth.RequestCallback {

    final UserAuth auth;
    private final View view;
    private final UserAuth.VerifyCallback verifyCallback;

    VerifyRequestCallback(UserAuth auth, View view, UserAuth.VerifyCallback verifyCallback) {
        this.auth = auth;
        this.view = view;
        this.verifyCallback = verifyCallback;
    }

    @Override
    public void onStart() {
        auth.loggingIn = true;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onComplete(int code) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        auth.loggingIn = false;

        if (code == 0) {
            Userinfo info = Global.get().getUserinfo();
            verifyCallback.verify(info.getLoginType());
        } else {
            verifyCallback.verify(-1);
        }
    }
}
