/*
 * Lazily creates one shared holder with an empty Bundle and the given context; later init calls
 * keep the first context.
 */
package com.zl.bulogame;

import android.content.Context;
import android.os.Bundle;

public class BundleHolder {
    private static BundleHolder instance;
    private Context context;
    private Bundle bundle;

    public static void init(Context context) {
        if (instance == null) {
            instance = new BundleHolder(context);
        }
    }

    private BundleHolder(Context context) {
        this.context = context;
        bundle = new Bundle();
    }
}
