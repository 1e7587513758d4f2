// Stand-in for the JPush SDK's obfuscated JPushInterface (`d`): the intent actions and extra keys
// the push receiver matches on, and init. There is no push server behind it, so no intent is ever sent.
package cn.jpush.android.api;

import android.content.Context;

public class d {
	/** Action: the device got its registration id. */
	public static final String a = "cn.jpush.android.intent.REGISTRATION";
	/** Action: the device was unregistered. */
	public static final String b = "cn.jpush.android.intent.UNREGISTER";
	/** Action: a custom message arrived. */
	public static final String e = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	/** Action: a notification was shown. */
	public static final String f = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	/** Action: the user opened a notification. */
	public static final String g = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	/** Action: a rich push page called back. */
	public static final String B = "cn.jpush.android.intent.RICHPUSH_CALLBACK";

	/** Extra: the registration id. */
	public static final String k = "cn.jpush.android.REGISTRATION_ID";
	/** Extra: the notification title. */
	public static final String p_2 = "cn.jpush.android.NOTIFICATION_TITLE";
	/** Extra: the content type of a custom message. */
	public static final String q_2 = "cn.jpush.android.CONTENT_TYPE";
	/** Extra: the message text. */
	public static final String t = "cn.jpush.android.MESSAGE";

	/** Init: there is no push connection to open, so it does nothing. */
	public static void a(Context context) {
	}
}
