// Stand-in for the Tencent Weibo SDK's obfuscated Util (`a.b.i`): the saved sign-in values and the
// SDK's config (APP_KEY, APP_KEY_SEC): placeholders, overridden by /config/config.properties on the
// class path when there is one.
package com.tencent.weibo.sdk.android.a.b;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class i {
	private static final String PREFS_NAME = "tencent_weibo_sdk";
	private static Properties config;

	/** Reads a saved value; "" when there is none. */
	public static String a(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}

	/** Saves a value. */
	public static void a(Context context, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString(key, value).commit();
	}

	/** The SDK config. */
	public static synchronized Properties a() {
		if (config == null) {
			Properties defaults = new Properties();
			defaults.setProperty("APP_KEY", "0");
			defaults.setProperty("APP_KEY_SEC", "YOUR_TENCENT_WEIBO_APP_SECRET");
			Properties properties = new Properties(defaults);
			InputStream in = i.class.getResourceAsStream("/config/config.properties");
			if (in != null) {
				try {
					properties.load(in);
				} catch (IOException e) {
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			config = properties;
		}
		return config;
	}
}
