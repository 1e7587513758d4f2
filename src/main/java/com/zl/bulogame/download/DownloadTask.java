package com.zl.bulogame.download;

import android.content.Context;
import android.content.Intent;

import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.CrashHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * 下载任务
 * <p>
 * Downloads one URL to a local file. start() hands the task to a DownloadStarter, which reads
 * or creates its DownloadInfo record, makes the download thread and starts it with a
 * ProgressMonitor. The monitor reports the progress through ProgressBroadcaster every interval
 * ms (broadcast com.zl.bulogame.action.DOWNLOAD_PROGRESS) and marks the record complete (13)
 * when all bytes are in. A suspended or failed task keeps status 11 and its received bytes, and
 * a later start of the same URL goes on from there.
 */
public class DownloadTask {
	/** Tasks now downloading, by taskUrl. */
	static final Map runningTasks = Collections.synchronizedMap(new HashMap());

	final Context context;
	final String taskUrl;
	final String taskLogoUrl;
	final String taskName;
	final String localFilePath;
	DownloadInfo downloadInfo;
	/** Threads still downloading; each removes itself when done. */
	final List threads = Collections.synchronizedList(new ArrayList());
	volatile boolean running;
	/** Time between two progress reports, in ms. */
	long interval = 1000;
	long startTime;
	/** Guards the received count, which every thread of the task adds to. */
	final Object lock = new Object();
	private final ProgressListener progressListener;

	public DownloadTask(Context context, String taskUrl, String taskLogoUrl, String taskName, String localFilePath) {
		this.context = context;
		this.taskUrl = taskUrl;
		this.taskLogoUrl = taskLogoUrl;
		this.taskName = taskName;
		this.localFilePath = localFilePath;
		this.progressListener = new ProgressBroadcaster(context);
	}

	public void start() {
		running = true;
		ThreadPools.getInstance().execute(new DownloadStarter(this, getHttpClient()));
	}

	/**
	 * Starts the task's threads. A resumed task has none yet: it gets one that fetches the bytes
	 * after those already received.
	 */
	void startDownloadThreads() {
		if (threads.isEmpty() && downloadInfo.getReceivedCount() < downloadInfo.getTotalCount()) {
			addThread(this, downloadInfo.getReceivedCount(), downloadInfo.getTotalCount() - 1);
		}
		Object[] all = threads.toArray();
		for (int i = 0; i < all.length; i++) {
			((DownloadThread) all[i]).start();
		}
	}

	void startMonitor() {
		new Thread(new ProgressMonitor(this)).start();
	}

	/**
	 * Reports the progress so far. The received count is stored too, so a suspended task can go
	 * on later.
	 */
	synchronized void updateProgress(boolean complete) {
		if (!running && !complete) {
			// the monitor may come by once more after a pause: the pause has the last word
			return;
		}
		DownloadProgress progress = new DownloadProgress();
		progress.setUrl(taskUrl);
		progress.setTitle(taskName);
		progress.setLogoUrl(taskLogoUrl);
		progress.setTotal(downloadInfo.getTotalCount());
		progress.setReceived(downloadInfo.getReceivedCount());
		progress.setComplete(complete);
		progress.setFinished(complete);
		DownloadInfoDao.getInstance().update(downloadInfo);
		progressListener.onProgress(progress);
		if (complete) {
			progressListener.onComplete(progress);
		}
	}

	void removeThread(DownloadThread thread) {
		threads.remove(thread);
	}

	/**
	 * Stops the download of url, keeping what it received (status 11). With notify the
	 * suspension is broadcast (com.zl.bulogame.action.DOWNLOAD_SUSPEND); without it, as when the
	 * task is about to be deleted, it is silent. A record that still says downloading with no task
	 * running (an ended process left it so) is suspended the same way; otherwise nothing is done.
	 */
	public static void setSuspended(String url, boolean notify) {
		DownloadTask task = (DownloadTask) runningTasks.remove(url);
		DownloadInfo info = task == null ? DownloadInfoDao.getInstance().getByUrl(url) : null;
		if (info != null && info.getStatus() == 10) {
			task = new DownloadTask(Global.get().context, url, info.getTaskLogoUrl(), info.getTaskName(), info.getLocalFilePath());
			task.downloadInfo = info;
		}
		if (task != null) {
			stop(task, notify);
		}
	}

	/** Creates the task's download thread after reading the file's size from the server. */
	static void createThreads(DownloadTask task, HttpClient client) throws IOException {
		HttpGet request = new HttpGet(task.taskUrl);
		long length;
		try {
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				throw new IOException("status " + statusCode + " for " + task.taskUrl);
			}
			length = response.getEntity().getContentLength();
		} finally {
			request.abort();
		}
		if (length <= 0) {
			throw new IOException("unknown length of " + task.taskUrl);
		}
		File file = new File(task.downloadInfo.getLocalFilePath());
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			raf.setLength(length);
		} finally {
			raf.close();
		}
		task.downloadInfo.setTotalCount(length);
		task.downloadInfo.setReceivedCount(0);
		addThread(task, 0, length - 1);
	}

	private static void addThread(DownloadTask task, long start, long end) {
		DownloadThread thread = new DownloadThread(task.taskUrl, start, end,
				new File(task.downloadInfo.getLocalFilePath()));
		thread.addListener(new ThreadCallback(task));
		task.threads.add(thread);
	}

	/** A failed task stops and is kept as suspended, so it can be started again. */
	static void handleError(DownloadTask task, Throwable error) {
		CrashHandler.printError(error);
		if (runningTasks.get(task.taskUrl) == task) {
			runningTasks.remove(task.taskUrl);
		}
		if (task.running) {
			stop(task, true);
		}
	}

	private static void stop(DownloadTask task, boolean notify) {
		synchronized (task) {
			task.running = false;
		}
		Object[] all = task.threads.toArray();
		for (int i = 0; i < all.length; i++) {
			// a thread stopping on its own error is telling its listeners: it ends by itself
			if (all[i] != Thread.currentThread()) {
				((DownloadThread) all[i]).cancel();
			}
		}
		task.threads.clear();
		if (task.downloadInfo != null) {
			updateStatus(task, 11);
		}
		if (notify) {
			Intent intent = new Intent("com.zl.bulogame.action.DOWNLOAD_SUSPEND");
			intent.putExtra("url", task.taskUrl);
			if (task.downloadInfo != null) {
				intent.putExtra("total", task.downloadInfo.getTotalCount());
				intent.putExtra("receive", task.downloadInfo.getReceivedCount());
			}
			task.context.sendBroadcast(intent);
		}
	}

	static void updateStatus(DownloadTask task, int status) {
		task.downloadInfo.setStatus(status);
		DownloadInfoDao.getInstance().update(task.downloadInfo);
	}

	/** A new client for http and https; https servers are checked by the system's trust store. */
	static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			registry.register(new Scheme("https", new DownloadSocketFactory(trustStore), 443));
		} catch (Exception e) {
			CrashHandler.printError(e);
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		}
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(manager, params);
	}

	/**
	 * The https socket factory of the download clients: its sockets come from an SSLContext that
	 * checks servers with SystemTrustManager, and whose host names are checked against the certificate.
	 */
	static class DownloadSocketFactory extends SSLSocketFactory {
		private final SSLContext sslContext = SSLContext.getInstance("TLS");

		DownloadSocketFactory(KeyStore trustStore) throws Exception {
			super(trustStore);
			sslContext.init(null, new TrustManager[] { new SystemTrustManager(this) }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
