/*
 * Downloads the update file from the checker's url into its download directory, streaming 1 KB
 * chunks and reporting through the checker's handler. It sends 1 after each read with progress
 * updated, 2 when the stream ends, and 3 on a bad url or an I/O error. The finally block closes
 * both streams and disconnects whatever the outcome.
 */
package com.zl.bulogame.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadTask implements Runnable {

	final UpdateChecker manager;

	DownloadTask(UpdateChecker manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		InputStream ins = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(manager.downloadUrl);
			conn = (HttpURLConnection) url.openConnection();

			conn.connect();

			final int length = conn.getContentLength();
			ins = conn.getInputStream();

			final String downloadFile = manager.downloadDir + File.separator
					+ manager.fileName;
			fos = new FileOutputStream(downloadFile);

			// 把数据存入路径+文件名
			int count = 0;
			byte buf[] = new byte[1024];

			do {

				int numread = ins.read(buf);
				count += numread;
				// Without a Content-Length the length is -1 and progress is left unchanged;
				// otherwise, for example, 512 of 2048 bytes gives 25.
				if (length > 0) {
					manager.progress = (int) (((float) count / length) * 100);
				}

				// 下载进度
				manager.handler.sendEmptyMessage(1);

				// The read that hits end of stream still posts a progress message before 2 is
				// sent.
				if (numread <= 0) {

					// 下载完成
					manager.handler.sendEmptyMessage(2);
					break;
				}

				fos.write(buf, 0, numread);

			} while (!manager.downloading);// 取消下载跳出循环

			fos.close();
			ins.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			manager.handler.sendEmptyMessage(3);
		} catch (IOException e) {
			e.printStackTrace();
			manager.handler.sendEmptyMessage(3);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

	}
}
