/*
 * Robolectric tests check the app's downloads against a local BackendServer and, in one case, a
 * bare JDK HttpServer. A voice topic opened with InvitationDetail starts a download whose record,
 * looked up in DownloadInfoDao by URL, is polled for its status; DownloadManagerUi's rows are then
 * found by title and tapped to pause, resume or cancel it. Other tests send the update package to
 * the installer and run a DownloadThread directly. The server can slow its file serving, and it
 * logs the Range headers it serves.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zl.bulogame.AppHost;
import com.zl.bulogame.download.DownloadCallback;
import com.zl.bulogame.download.DownloadInfo;
import com.zl.bulogame.download.DownloadInfoDao;
import com.zl.bulogame.download.DownloadThread;
import com.zl.bulogame.download.ThreadProgress;
import com.zl.bulogame.jianhaoyly.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Downloads: a topic's voice attachment downloads from the server, the download manager pauses, resumes and
 * deletes it, and the app's update package downloads to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerUiTest {

	/**
	 * Title that the manager's row for the topic's voice download shows; row() matches it against
	 * tv_title.
	 */
	private static final String NAME = "语音留言";
	private BackendServer server;
	/**
	 * url and topicId are set by openVoiceTopic; record() and the tests read them, so
	 * openVoiceTopic must run first.
	 */
	private String url;
	private int topicId;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		server.reset();
		// Each call returns the Range headers served since the previous call, so this call starts
		// the log empty; later tests call it again for the same reason.
		server.rangesServed();
		// A new process alone leaves these statics set, so the DAO singleton and the running tasks
		// map are emptied by reflection.
		AppHost.newProcess();
		// a new process holds neither the download records' DAO nor running downloads of an earlier test
		ReflectionHelpers.setStaticField(DownloadInfoDao.class, "instance", null);
		((Map<?, ?>) ReflectionHelpers.getStaticField(com.zl.bulogame.download.DownloadTask.class, "runningTasks"))
				.clear();
	}

	@After
	public void tearDown() {
		// Tests that slow file serving leave it slowed, so each test ends with the throttle
		// removed.
		server.throttleFiles(0);
	}

	/** The app starts, a voice topic is there and the user opens it some seconds later, as from the board. */
	private InvitationDetail openVoiceTopic(int size) throws Exception {
		JSONObject result = new JSONObject(server.addVoiceTopic("语音攻略", size)).getJSONObject("result");
		url = result.getString("audio");
		topicId = result.getInt("topic_id");
		Context app = RuntimeEnvironment.getApplication();
		AppHost.startApp();
		// the download records open two seconds after the app starts (DownloadStartTask)
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return DownloadInfoDao.getInstance() != null;
			}
		}, 10000));
		Intent intent = new Intent(app, InvitationDetail.class);
		intent.putExtra("discuz_id", 28);
		intent.putExtra("tie_id", topicId);
		return AppHost.launch(InvitationDetail.class, intent);
	}

	/**
	 * Null while no record exists for the voice URL, which the polls below treat as not ready yet.
	 */
	private DownloadInfo record() {
		return DownloadInfoDao.getInstance().getByUrl(url);
	}

	private boolean waitForStatus(final int status) throws Exception {
		return AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// record() is called twice, so each check reads the DAO afresh.
				return record() != null && record().getStatus() == status;
			}
		}, 20000);
	}

	/**
	 * Reads in 8 KB chunks until read returns -1 at the end, then closes the stream.
	 */
	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The manager's row of the download with this title, once the list shows it. */
	private static View row(Activity manager, String title) {
		return rowIn(manager.getWindow().getDecorView(), title);
	}

	/**
	 * Depth-first search for a layout_root view whose tv_title equals title. A layout_root with
	 * another title returns null without its children being searched, and the first match in child
	 * order wins.
	 */
	private static View rowIn(View v, String title) {
		if (v.getId() == R.id.layout_root) {
			TextView t = (TextView) v.findViewById(R.id.tv_title);
			return title.equals(t.getText().toString()) ? v : null;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = rowIn(((ViewGroup) v).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean waitForText(final Activity a, final String text) throws Exception {
		return AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.countText(a.getWindow().getDecorView(), text) > 0;
			}
		}, 20000);
	}

	@Test
	public void aTopicsVoiceDownloadsWithTheServersBytesAndIsListedAsDownloaded() throws Exception {
		openVoiceTopic(20000);
		// After status 13, a fresh fetch of the URL gives the bytes to compare: total, received
		// and file content all equal the served bytes.
		assertTrue(waitForStatus(13));
		byte[] served = read(new URL(url).openStream());
		DownloadInfo info = record();
		assertEquals(served.length, info.getTotalCount());
		assertEquals(served.length, info.getReceivedCount());
		assertArrayEquals(served, read(new FileInputStream(info.getLocalFilePath())));

		// its file cleared away (as the topic screen clears old voices), the topic's next visit downloads it again
		final File file = new File(info.getLocalFilePath());
		// Deleting the file leaves the record in place; the next visit must notice the missing
		// file and fetch the bytes again.
		assertTrue(file.delete());
		Intent again = new Intent(RuntimeEnvironment.getApplication(), InvitationDetail.class);
		again.putExtra("discuz_id", 28);
		again.putExtra("tie_id", topicId);
		Robolectric.buildActivity(InvitationDetail.class, again).create().start().resume().get();
		final int size = served.length;
		// The wait needs the full length back and status 13 again, not just a file that exists.
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return file.length() == size && record() != null && record().getStatus() == 13;
			}
		}, 20000));

		Activity manager = Robolectric.buildActivity(DownloadManagerUi.class).setup().get();
		assertTrue(waitForText(manager, "已下载(1)"));
		assertEquals(1, AppHost.countText(manager.getWindow().getDecorView(), "下载中(0)"));
		assertEquals("安装", ((TextView) row(manager, NAME).findViewById(R.id.tv_status_hint)).getText().toString());
	}

	@Test
	public void theUpdatePackageDownloadsWithTheServersBytesAndGoesToTheInstaller() throws Exception {
		// addFile answers with the file's URL under result.
		String url = new JSONObject(server.addFile("jianhaoyly-2.0.apk", 30000)).getJSONObject("result")
				.getString("url");
		MainTab tabs = AppHost.startApp();
		AppHost.showCurrentTab(tabs);
		// Tab index 3 is selected before showCurrentTab, which then returns the More screen.
		MainTab.setIndicate(3);
		More more = (More) AppHost.showCurrentTab(tabs);
		// the server holds a newer version, which More's update check offers
		server.publishVersion("2.0", "新版本", url);
		MoreTest.checkVersion(more);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent install = LoginTest.waitStarted(20000);
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The APK is named after the URL's last path segment, e.g. a URL ending in
		// /jianhaoyly-2.0.apk yields jianhaoyly-2.0.apk.
		assertEquals(url.substring(url.lastIndexOf('/') + 1), apk.getName());
		assertArrayEquals(read(new URL(url).openStream()), read(new FileInputStream(apk)));
	}

	/** A server that leaves out the Range header's part sends the whole file: a resume from its middle fails, writing nothing. */
	@Test
	public void aResumeAnsweredWithTheWholeFileFailsAndLeavesTheBytesAsTheyWere() throws Exception {
		final byte[] whole = "0123456789".getBytes("UTF-8");
		// Port 0 lets the system pick a free port; the handler ignores any Range header and always
		// answers 200 with all ten bytes.
		HttpServer noRanges = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noRanges.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ex.sendResponseHeaders(200, whole.length);
				ex.getResponseBody().write(whole);
				ex.close();
			}
		});
		noRanges.start();
		try {
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "half.bin");
			FileOutputStream out = new FileOutputStream(file);
			out.write(whole, 0, 5);
			out.close();
			// With five bytes already in the file, 5 and 9 ask for the rest, a resume from the
			// middle.
			DownloadThread thread = new DownloadThread("http://127.0.0.1:" + noRanges.getAddress().getPort() + "/f", 5, 9, file);
			// A one-element array lets the anonymous callback hand the error back to the test.
			final Throwable[] error = new Throwable[1];
			thread.addListener(new DownloadCallback() {
				public void onProgress(ThreadProgress progress) {
				}

				public void onError(Throwable err) {
					error[0] = err;
				}

				public void onSuccess(ThreadProgress progress) {
				}
			});
			// run() is called on the test thread, so every callback has fired before the asserts.
			thread.run();
			assertNotNull(error[0]);
			// The file still holds only its first five bytes: the whole-file answer wrote nothing.
			assertEquals(5, file.length());
		} finally {
			// The server stops in finally, so a failed assert does not leave it bound.
			noRanges.stop(0);
		}
	}

	@Test
	public void aPausedDownloadKeepsItsBytesAndResumesFromThere() throws Exception {
		// File serving is slowed so the 80000-byte voice is still arriving while the test pauses
		// and inspects it.
		server.throttleFiles(16000);
		openVoiceTopic(80000);
		assertTrue(waitForStatus(10));
		final Activity manager = Robolectric.buildActivity(DownloadManagerUi.class).setup().get();
		// the row reports the progress as it comes
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return row(manager, NAME) != null
						&& ((android.widget.ProgressBar) row(manager, NAME).findViewById(R.id.pb_progress)).getProgress() > 0
						&& ((TextView) row(manager, NAME).findViewById(R.id.tv_progress)).getText().toString().contains(" / ");
			}
		}, 20000));

		// A tap on this container pauses the running download.
		row(manager, NAME).findViewById(R.id.btn_download_container).performClick();
		assertTrue(waitForStatus(11));
		// AppHost.NEVER is never met, so runUntil simply lets a second pass, giving the paused
		// download time to stop writing.
		AppHost.runUntil(AppHost.NEVER, 1000);
		long kept = record().getReceivedCount();
		assertTrue(kept > 0 && kept < 80000);
		AppHost.runUntil(AppHost.NEVER, 1000);
		// Another second changes nothing: the received count stays exactly where the pause left
		// it.
		assertEquals(kept, record().getReceivedCount());
		// its menu now offers to go on
		row(manager, NAME).performLongClick();
		assertEquals("继续下载", ((TextView) manager.findViewById(R.id.tv_operate1)).getText().toString());
		manager.onBackPressed();

		// a resume that fails (its file can't be opened: the storage went away) leaves it paused, and the app running
		File file = new File(record().getLocalFilePath());
		byte[] bytes = read(new FileInputStream(file));
		file.delete();
		file.mkdir();
		server.rangesServed();
		// escapedDuring yields null only when nothing thrown escapes the tap.
		assertNull(AppHost.escapedDuring(new Callable<Boolean>() {
			public Boolean call() {
				return row(manager, NAME).findViewById(R.id.btn_download_container).performClick();
			}
		}));
		// The failed resume still asked for the bytes after those kept, e.g. kept 24000 gives
		// bytes=24000-.
		assertTrue(server.rangesServed().contains("bytes=" + kept + "-"));
		assertEquals(11, record().getStatus());
		// The directory goes and the saved bytes come back, so a later resume can continue from
		// kept.
		file.delete();
		java.nio.file.Files.write(file.toPath(), bytes);

		// a download that an ended process left running shows so in a new manager: a tap pauses it, the next goes on
		DownloadInfo left = record();
		// The stored status is forced back to 10 and the old manager finishes, so a new manager
		// reads it fresh.
		left.setStatus(10);
		DownloadInfoDao.getInstance().update(left);
		manager.finish();
		final Activity again = Robolectric.buildActivity(DownloadManagerUi.class).setup().get();
		assertTrue(waitForText(again, "暂停"));
		row(again, NAME).findViewById(R.id.btn_download_container).performClick();
		assertTrue(waitForStatus(11));
		// Clears the Range log so only the resume's request remains in it.
		server.rangesServed();
		row(again, NAME).findViewById(R.id.btn_download_container).performClick();
		assertTrue(waitForStatus(13));
		// the resumed download asks only for the bytes after those kept
		JSONArray ranges = new JSONObject(server.rangesServed()).getJSONArray("result");
		assertEquals(1, ranges.length());
		// 79999 is the last byte offset of the 80000-byte voice, so the resume asks from kept up
		// to the end.
		assertEquals("bytes=" + kept + "-79999", ranges.getString(0));
		assertArrayEquals(read(new URL(url).openStream()), read(new FileInputStream(record().getLocalFilePath())));
		assertTrue(waitForText(again, "已下载(1)"));
	}

	@Test
	public void aVoiceThatAnEndedProcessLeftDownloadingDownloadsWhenItsTopicOpensAgain() throws Exception {
		server.throttleFiles(16000);
		openVoiceTopic(80000);
		assertTrue(waitForStatus(10));
		// the process ends: its download stops where it was, and the record still says downloading
		com.zl.bulogame.download.DownloadTask.setSuspended(url, false);
		DownloadInfo left = record();
		left.setStatus(10);
		DownloadInfoDao.getInstance().update(left);
		// Serving runs at full speed again so the restarted download ends within the wait.
		server.throttleFiles(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvitationDetail.class);
		intent.putExtra("discuz_id", 28);
		intent.putExtra("tie_id", topicId);
		AppHost.launch(InvitationDetail.class, intent);
		assertTrue(waitForStatus(13));
		assertArrayEquals(read(new URL(url).openStream()), read(new FileInputStream(record().getLocalFilePath())));
	}

	@Test
	public void deletingARunningDownloadStopsItAndRemovesRecordAndFile() throws Exception {
		server.throttleFiles(16000);
		openVoiceTopic(80000);
		assertTrue(waitForStatus(10));
		File file = new File(record().getLocalFilePath());
		final Activity manager = Robolectric.buildActivity(DownloadManagerUi.class).setup().get();
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return row(manager, NAME) != null;
			}
		}, 20000));

		row(manager, NAME).performLongClick();
		TextView cancel = (TextView) manager.findViewById(R.id.tv_operate2);
		assertEquals("取消下载", cancel.getText().toString());
		cancel.performClick();
		// with nothing left the manager shows its empty view
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return manager.findViewById(R.id.layout_null).getVisibility() == View.VISIBLE;
			}
		}, 10000));
		// Two more seconds pass after the empty view shows before the record and file are checked.
		AppHost.runUntil(AppHost.NEVER, 2000);
		assertNull(record());
		assertFalse(file.exists());
	}
}
