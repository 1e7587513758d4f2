package com.zl.bulogame.util;

import android.content.Context;

import com.zl.bulogame.jianhaoyly.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The games a user can pick as "my game" with their logos. The list ships with the app as the
 * asset game_names.json, a JSON array of {name, icon}, where icon names a drawable.
 */
public class GameNameUtil {

	private static final String ASSET = "game_names.json";

	/** The game list, or null when the asset is missing or unreadable. */
	public static JSONArray getGameNames(Context context) {
		InputStream in = null;
		try {
			in = context.getAssets().open(ASSET);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new JSONArray(out.toString("UTF-8"));
		} catch (IOException e) {
			CrashHandler.printError(e);
		} catch (JSONException e) {
			CrashHandler.printError(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/** The id of the drawable named icon; the launcher icon for an unknown name. */
	public static int getIconResId(String icon) {
		try {
			return R.drawable.class.getField(icon).getInt(null);
		} catch (Exception e) {
			return R.drawable.ic_launcher;
		}
	}
}
