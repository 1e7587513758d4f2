package com.zl.bulogame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TabWidget;

import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.MainTab;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the tests and the start: launches activities as Android would, runs the main looper while
 * the app's background work and the stand-in server answer, and follows the activities the app starts.
 */
public final class AppHost {

	private AppHost() {
	}

	/** For letting the app run a while: a condition that never holds. */
	public static final Callable<Boolean> NEVER = new Callable<Boolean>() {
		public Boolean call() {
			return false;
		}
	};

	/**
	 * A new process on this device, as at each start of a test: the app's static singletons from an earlier test
	 * are dropped, so it reads the settings and identity of this test's device.
	 */
	public static void newProcess() throws Exception {
		// swapped in one write: a task still running from the earlier test never finds the settings unset
		ReflectionHelpers.setStaticField(PrefsHelper.class, "instance", ReflectionHelpers.callConstructor(
				PrefsHelper.class, ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication())));
		ReflectionHelpers.setField(Global.get(), "userinfo", null);
		ReflectionHelpers.setField(Global.get(), "cookieStore", null);
	}

	/** The views under root that show exactly this text. */
	public static int countText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return 1;
		}
		int n = 0;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				n += countText(group.getChildAt(i), text);
			}
		}
		return n;
	}

	/** Starts the app from its launcher, as the home screen does, and follows it to the main tabs. */
	public static MainTab startApp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity reached = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), MainTab.class,
				30000);
		if (!(reached instanceof MainTab)) {
			throw new AssertionError("the app stopped at " + reached);
		}
		return (MainTab) reached;
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition's last value. */
	public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
	}

	/**
	 * Runs the step with a recorder in place of the app's crash handler, then the main looper a while; returns what
	 * escaped a thread of the app (and would have closed it), or null.
	 */
	public static Throwable escapedDuring(Callable<?> step) throws Exception {
		final Throwable[] escaped = new Throwable[1];
		Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				escaped[0] = e;
			}
		});
		try {
			step.call();
			runUntil(NEVER, 1500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(app);
		}
		return escaped[0];
	}

	/**
	 * Opens the screen and leaves it at once (Back), before the answers to its first requests come (the stand-in
	 * answers under its own lock when it runs in this process).
	 */
	public static void leaveAtOnce(Class<? extends Activity> cls, Intent intent) {
		synchronized (backend.BackendServer.start()) {
			Robolectric.buildActivity(cls, intent).setup().pause().stop().destroy();
		}
	}

	/** Takes the device's network away, as the screen sees it; returns the network, for goOnline. */
	public static NetworkInfo goOffline(Context screen) {
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		return network;
	}

	/** Gives the device its network back. */
	public static void goOnline(Context screen, NetworkInfo network) {
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		startServices();
		return activity;
	}

	/** Starts each service the app asked for, as Android would. */
	@SuppressWarnings("unchecked")
	public static void startServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				// an action the app's package serves, e.g. InternalService's
				ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
				if (info != null) {
					intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
				}
			}
			if (intent.getComponent() != null) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				final int loads = loadsFinished();
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
				if (LOAD_USERINFO.equals(intent.getAction())) {
					// the profile load ends before the test goes on, so none runs on into the next test
					runUntil(new Callable<Boolean>() {
						public Boolean call() {
							return loadsFinished() > loads;
						}
					}, 10000);
				}
			}
		}
	}

	private static final String LOAD_USERINFO = "com.zl.bulogame.action.LOAD_USERINFO";

	private static int loadsFinished() {
		int n = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ((LOAD_USERINFO + "_FINISH").equals(sent.getAction())) {
				n++;
			}
		}
		return n;
	}

	/** The next activity the app asked Android to start, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Launches the given intent and then each activity the app starts in turn, until one of class target is
	 * showing or millis pass; returns the last activity launched.
	 */
	public static Activity follow(Intent first, Class<? extends Activity> target, long millis) throws Exception {
		final Activity[] current = { launch(activityClass(first), first) };
		long end = System.currentTimeMillis() + millis;
		while (!target.isInstance(current[0]) && System.currentTimeMillis() < end) {
			final Intent[] next = new Intent[1];
			runUntil(new Callable<Boolean>() {
				public Boolean call() {
					next[0] = nextStarted();
					return next[0] != null;
				}
			}, end - System.currentTimeMillis());
			if (next[0] == null) {
				break;
			}
			System.out.println("started: " + next[0].getComponent().getClassName());
			current[0] = launch(activityClass(next[0]), next[0]);
		}
		return current[0];
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		if (intent.getComponent() == null) {
			intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
		}
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	/**
	 * Shows the TabActivity's current tab as the framework's TabHost and LocalActivityManager would: the tab bar
	 * gets each tab's indicator and the tab's activity is started inside it. Robolectric's TabHost shadow only records
	 * the tabs, so the host does this part. Returns the tab's activity.
	 */
	public static Activity showCurrentTab(TabActivity tabs) throws Exception {
		TabHost host = tabs.getTabHost();
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(host), "tabSpecs");
		TabWidget widget = (TabWidget) tabs.findViewById(android.R.id.tabs);
		if (widget.getChildCount() == 0) {
			for (TabHost.TabSpec spec : specs) {
				View indicator = shadowOf(spec).getIndicatorAsView();
				if (indicator.getParent() != null) {
					((ViewGroup) indicator.getParent()).removeView(indicator);
				}
				// as TabWidget gives a tab that comes without layout parameters
				widget.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			}
		}
		widget.setCurrentTab(host.getCurrentTab());
		Intent intent = shadowOf(specs.get(host.getCurrentTab())).getContentAsIntent();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
		shadowOf(controller.get()).setParent(tabs);
		// as LocalActivityManager does, the tab's window is shown inside the tabs, not on its own
		Activity tab = controller.create().start().postCreate(null).resume().get();
		ViewGroup content = (ViewGroup) tabs.findViewById(android.R.id.tabcontent);
		content.removeAllViews();
		content.addView(tab.getWindow().getDecorView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// as TabHost.setCurrentTab does, the shown tab takes the focus; Robolectric's activity reports only the
		// focus it is told of
		View decor = tab.getWindow().getDecorView();
		if (decor.findFocus() == null) {
			decor.requestFocus();
		}
		shadowOf(tab).setCurrentFocus(decor.findFocus());
		return tab;
	}

	/** Draws the activity's whole window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
