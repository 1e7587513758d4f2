/*
 * Wraps one SharedPreferences file behind static getters and putters that share a single instance
 * built by init; every call first checks that init ran and throws ExceptionInInitializerError
 * otherwise. Each put commits at once, so the value is on disk when the call returns, and a null
 * key makes getters return the default and putters do nothing. resetKeepingValues wipes the file
 * but carries a fixed set of keys across.
 */
package com.zl.bulogame;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    private static PrefsHelper instance;
    private final String prefsName = "bulogame";
    private Context context;
    private SharedPreferences prefs;
    /**
     * One editor is reused for all writes, so each commit also flushes anything else pending on
     * it.
     */
    private SharedPreferences.Editor editor;

    public static String aliasStateKey = "jpush.alias.state";
    public static String tagStateKey = "jpush.tag.state";

    private PrefsHelper(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        }
    }

    private static void checkInitialized() {
        if (instance == null || instance.prefs == null || instance.editor == null) {
            throw new ExceptionInInitializerError("必须在Application中初始化才能使用");
        }
    }

    /**
     * Reads the kept keys first, since clear and commit erase them; absent keys are written back
     * as their defaults, e.g. a missing latitude becomes the string "0". The two show flags are
     * forced to true rather than kept.
     */
    public static void resetKeepingValues() {
        // The getters run checkInitialized, so without init this throws before instance.editor is
        // touched.
        boolean appNewVersion = getBoolean("app.new.version", false);
        String adContent = getString("ad.content", "");
        String adPictureUrl = getString("ad.picture.url", "");
        int adDiscuzId = getInt("ad.discuz.id", 0);
        int adTopicId = getInt("ad.topic.id", 0);
        String latitude = getString("latitude", "0");
        String longitude = getString("longitude", "0");
        int loginType = getInt("key.login.type", 0);
        instance.editor.clear();
        instance.editor.commit();

        PrefsHelper.putBoolean("show_advert", true);
        PrefsHelper.putBoolean("show_new_version", true);
        PrefsHelper.putBoolean("app.new.version", appNewVersion);
        PrefsHelper.putString("ad.content", adContent);
        PrefsHelper.putString("ad.picture.url", adPictureUrl);
        PrefsHelper.putInt("ad.discuz.id", adDiscuzId);
        PrefsHelper.putInt("ad.topic.id", adTopicId);
        PrefsHelper.putString("latitude", latitude);
        PrefsHelper.putString("longitude", longitude);
        PrefsHelper.putInt("key.login.type", loginType);
    }

    public static String getString(String key, String defaultValue) {
        checkInitialized();
        return key != null ? instance.prefs.getString(key, defaultValue) : defaultValue;
    }

    public static void putString(String key, String value) {
        checkInitialized();
        if (key != null) {
            // commit writes synchronously on the calling thread.
            instance.editor.putString(key, value);
            instance.editor.commit();
        }
    }

    public static int getInt(String key, int defaultValue) {
        checkInitialized();
        return key != null ? instance.prefs.getInt(key, defaultValue) : defaultValue;
    }

    public static void putInt(String key, int value) {
        checkInitialized();
        if (key != null) {
            instance.editor.putInt(key, value);
            instance.editor.commit();
        }
    }

    public static long getLong(String key, long defaultValue) {
        checkInitialized();
        return key != null ? instance.prefs.getLong(key, defaultValue) : defaultValue;
    }

    public static void putLong(String key, long value) {
        checkInitialized();
        if (key != null) {
            instance.editor.putLong(key, value);
            instance.editor.commit();
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        checkInitialized();
        return key != null ? instance.prefs.getBoolean(key, defaultValue) : defaultValue;
    }

    public static void putBoolean(String key, boolean value) {
        checkInitialized();
        if (key != null) {
            instance.editor.putBoolean(key, value);
            instance.editor.commit();
        }
    }
}
