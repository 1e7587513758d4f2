package com.zl.bulogame.ui;

/**
 * 通知列表, opened by the notice buttons of More, GameDiscuz and Community.
 * The screen itself (list, pull to refresh, tap to open the news or topic) is
 * the one in Notification; this is the name those callers start it by.
 */
public class NotifyActivity extends Notification {
}
