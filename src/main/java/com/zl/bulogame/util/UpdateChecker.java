/*
 * Offers and carries out an app upgrade. showUpdateDialog shows updateMessage with two buttons
 * whose listeners are given this checker. showDownloadDialog shows a progress bar and runs
 * DownloadTask on a new thread. UpdateHandler, bound to the constructing thread, moves the bar and
 * finally calls installDownloadedApk. progress, progressBar, progressDialog and handler are
 * package-visible state shared with these helper classes.
 */
package com.zl.bulogame.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.zl.bulogame.jianhaoyly.R;

import java.io.File;

/**
 * 升级检测
 */
public class UpdateChecker {
	int progress;
	private Thread downloadThread;
	public String updateMessage = "";
	public String downloadUrl = "", fileName = "";
	String downloadDir = "";
	private Context appContext = null;
	private Activity activity;
	private Dialog dialog;
	boolean downloading = false;

	Handler handler = new UpdateHandler(this);

	ProgressBar progressBar;
	Dialog progressDialog;

	public UpdateChecker(Activity activity) {
		appContext = activity.getApplicationContext();
		this.activity = activity;
		downloadDir = StorageUtils2.getCacheDirPath(appContext);
	}

	/**
	 * Empty or unparsable parts count as 0 and the shorter list is padded with 0. For example, 2.0
	 * against 1.9.9 returns false at the first part, and 1.0 against 1 returns false because they
	 * are equal.
	 */
	public static Boolean isNewerVersion(String sVersion, String sNewVersion) {
		// part by part as numbers: 1.10 is newer than 1.9
		String[] parts = sVersion.split("\\.");
		String[] newParts = sNewVersion.split("\\.");
		for (int i = 0; i < Math.max(parts.length, newParts.length); i++) {
			int part = i < parts.length ? Tools.toInt(parts[i], 0) : 0;
			int newPart = i < newParts.length ? Tools.toInt(newParts[i], 0) : 0;
			if (newPart != part) {
				return newPart > part;
			}
		}
		return false;
	}

	/**
	 * 显示更新对话框
	 */
	public void showUpdateDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("发现新版本，是否要升级？");
		builder.setMessage(updateMessage);
		builder.setPositiveButton("升级", new DownloadConfirmListener(this));
		builder.setNegativeButton("以后再说", new ConfirmClickListener(this));
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Stores the current time in milliseconds under checkVersionTime; commit writes synchronously.
	 */
	final void saveCheckTime() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("checkVersionTime", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * 显示下载进度对话框并开始下载
	 */
	final void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("软件版本更新");

		View progerssView = LayoutInflater.from(appContext).inflate(R.layout.progress, null);
		progressBar = (ProgressBar) progerssView.findViewById(R.id.progress);
		builder.setView(progerssView);
		builder.setNegativeButton("取消", new DismissClickListener(this));
		progressDialog = builder.create();
		progressDialog.show();

		// The download starts only after progressBar and progressDialog exist, because
		// UpdateHandler uses both.
		startDownload();
	}

	private Runnable downloadTask = new DownloadTask(this);
	
	private void startDownload() {
		downloadThread = new Thread(downloadTask);
		downloadThread.start();
	}

	final void installDownloadedApk() {

		// Nothing happens if the file is missing. NEW_TASK is needed because the application
		// context, not the activity, starts the installer.
		File sFile = new File(downloadDir + File.separator + fileName);
		if (sFile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(sFile), "application/vnd.android.package-archive");
			appContext.startActivity(intent);
		}
	}

}
