/*
 * Finds which games from a known list are installed on the device. The list comes either from the
 * bundled games.xmf asset, a JSON array of objects with name and discuz_id, or from the caller. A
 * game is selected when an installed non-system application's package name contains the game's
 * name. Matches collect in the games field, which lives as long as the finder, so repeated calls
 * add to one shared list, and equality by name keeps duplicates out of it.
 */
package com.zl.bulogame.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstalledGameFinder {

	private String json;

	/**
	 * Accumulated matches, returned by both public methods and never cleared here.
	 */
	private List games;

	private Context context;

	private PackageManager packageManager;

	public InstalledGameFinder(Context context) {
		this.context = context;
		packageManager = this.context.getPackageManager();
		games = new ArrayList();
	}

	@SuppressWarnings("unchecked")
	public List loadInstalledGames() {
		this.json = readGameListAsset(context);
		if (!TextUtils.isEmpty(json)) {
			JSONArray array = null;
			try {
				array = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
				return games;
			}

			int length = array.length();
			List gameList = new ArrayList(length);
			// A malformed entry stops the loop, but entries parsed before it are still matched.
			try {
				for (int i = 0; i < length; i++) {
					JSONObject object = array.getJSONObject(i);
					GameEntry entry = new GameEntry();
					entry.name = object.getString("name");
					entry.discuzId = object.getInt("discuz_id");
					gameList.add(entry);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (gameList != null) {
				List installedApps = packageManager
						.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
				installedApps = filterUserApps(installedApps);
				addMatchingGames(installedApps, gameList);
			}
			return games;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public List matchInstalledGames(List gameList) {
		if (gameList != null) {
			List installedApps = packageManager
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			installedApps = filterUserApps(installedApps);
			addMatchingGames(installedApps, gameList);
		}
		return games;
	}

	/**
	 * Keeps every app without FLAG_SYSTEM, plus system apps that are updated or carry flag bit
	 * 0x40000; other preinstalled system apps are dropped.
	 */
	private List<ApplicationInfo> filterUserApps(List<ApplicationInfo> installedApps) {
		List<ApplicationInfo> apps = new ArrayList();
		for (ApplicationInfo info : installedApps) {
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
					apps.add(info);
				} else if ((info.flags & 0x40000) != 0) {
					apps.add(info);
				}
			} else {
				apps.add(info);
			}
		}
		return apps;
	}

	/**
	 * Each app adds at most one game, the first whose name is a substring of the package name and
	 * is not yet collected. For example, package com.a.chess with gameList [chess, a] and chess
	 * already collected adds a.
	 */
	private void addMatchingGames(List<ApplicationInfo> installedApps, List gameList) {
		for (ApplicationInfo info : installedApps) {
			for (Object gameObj : gameList) {
				GameEntry game = (GameEntry) gameObj;
				if (info.packageName.contains(game.name) && !games.contains(game)) {
					games.add(game);
					break;
				}
			}
		}
	}

	/**
	 * Reads the asset as UTF-8 and joins its lines without line breaks; on a read error it returns
	 * whatever text was read before the error, possibly empty.
	 */
	private static String readGameListAsset(Context context) {
		InputStreamReader inputReader = null;
		BufferedReader buffReader = null;
		FileInputStream fin = null;
		StringBuilder content = new StringBuilder();
		try {
			String line = "";
			inputReader = new InputStreamReader(context.getAssets().open("games.xmf"),
					"UTF-8");
			buffReader = new BufferedReader(inputReader);
			while ((line = buffReader.readLine()) != null) {
				content.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (buffReader != null) {
				try {
					buffReader.close();
				} catch (IOException e) {
				}
			}
			if (inputReader != null) {
				try {
					inputReader.close();
				} catch (IOException e) {
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
				}
			}
		}
		return content.toString();
	}

	/**
	 * A game as listed in the asset. equals and hashCode use only name, so entries with the same
	 * name and different discuzId count as one.
	 */
	public static class GameEntry {

		public String name;

		public int discuzId;

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (!(o instanceof GameEntry)) {
				result = false;
			} else {
				GameEntry game = (GameEntry) o;
				result = this.name.equals(game.name);
			}
			return result;
		}

		@Override
		public int hashCode() {
			int result = 17;
			result = 37 * result + name.hashCode();
			return result;
		}

	}
}
