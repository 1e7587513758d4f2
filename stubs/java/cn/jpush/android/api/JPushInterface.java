// Stand-in for the JPush SDK's JPushInterface (tag and alias calls). With no push server it keeps
// the device's alias and tags in memory and reports each change to the callback (0 = done).
package cn.jpush.android.api;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
	private static String alias = "";
	private static final Set<String> tags = new LinkedHashSet<String>();

	/** A null alias or null tags leave that value as it is; an empty one clears it. */
	public static synchronized void setAliasAndTags(Context context, String alias, Set<String> tags) {
		if (alias != null) {
			JPushInterface.alias = alias;
		}
		if (tags != null) {
			JPushInterface.tags.clear();
			JPushInterface.tags.addAll(tags);
		}
	}

	public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
		setAliasAndTags(context, null, tags);
		report(callback);
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		setAliasAndTags(context, alias, null);
		report(callback);
	}

	private static void report(TagAliasCallback callback) {
		String currentAlias;
		Set<String> currentTags;
		synchronized (JPushInterface.class) {
			currentAlias = alias;
			currentTags = new LinkedHashSet<String>(tags);
		}
		if (callback != null) {
			callback.gotResult(0, currentAlias, currentTags);
		}
	}
}
