/*
 * Chooses cache locations and stores a uid string in a file whose place depends on storage state.
 * With external storage mounted, the file sits under Android/data in external storage; otherwise
 * it is one of the app's private files. readUid, writeUid and deleteUidFile each check the state
 * at the moment they are called. So a uid written while storage was mounted is not found in the
 * private file after storage is unmounted, and the reverse. A static table of 256 long values is
 * built once when the class loads.
 */
package com.zl.bulogame.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class StorageUtils2 {
	/**
	 * Each entry starts as its index n and goes through eight steps: shift right one bit, then XOR
	 * with the constant when the bit shifted out was 1.
	 */
	private static long[] crcTable = new long[256];
	static {
		for (int n = 0; n < 256; n++) {
			long c = (long) n;
			for (int k = 0; k < 8; k++) {
				c = (c >> 1) ^ ((((int) c) & 1) != 0 ? -7661587058870466123L : 0L);
			}
			crcTable[n] = c;
		}
	}

	/**
	 * Returns the external per-package cache path when storage is mounted, else the internal cache
	 * directory; the external path is built by hand and is not created here.
	 */
	public static String getCacheDirPath(Context context) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			return getExternalCacheDir(context).getPath();
		}
		return context.getCacheDir().getPath();
	}

	/**
	 * Returns null when File.createTempFile throws, for example when the cache directory does not
	 * exist.
	 */
	public static File createTempCacheFile(Context context, String prefix, String suffix) {
		File file = null;
		try {
			file = File.createTempFile(prefix, suffix, new File(getCacheDirPath(context)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static File createTempFile(Context context, String suffix) {
		return createTempCacheFile(context, "temp", suffix);
	}

	public static File getExternalCacheDir(Context context) {
		return new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
				+ context.getPackageName() + "/cache/");
	}

	public static void deleteUidFile(Context context) {
		String uid = "discuz" + "_" + "sdf8d8YdsfSK3i99dP8f" + ".uid";
		if ("mounted".equals(Environment.getExternalStorageState())) {
			File path = Environment.getExternalStorageDirectory();
			File uidFile = new File(path, "/Android/data/" + uid);
			if (uidFile.exists()) {
				uidFile.delete();
			}
		} else {
			context.deleteFile(uid);
		}
	}

	/**
	 * Turns any failure, including a missing private uid file, into the empty string.
	 */
	public static String readUidSafe(Context context) {
		String uid = "";
		try {
			uid = readUid(context);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return uid;
	}

	/**
	 * Without mounted storage, the private file is read whole in 1024-byte chunks, and opening it
	 * throws if it is absent; with mounted storage, a missing file yields the empty string. Bytes
	 * are decoded with the platform default charset, matching the getBytes call in writeUid.
	 */
	public static String readUid(Context context) throws IOException {
		int len;
		String uid = "discuz" + "_" + "sdf8d8YdsfSK3i99dP8f" + ".uid";
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			FileInputStream filein = context.openFileInput(uid);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while (true) {
				len = filein.read(buffer);
				if (len != -1) {
					output.write(buffer, 0, len);
				} else {
					output.close();
					filein.close();
					return new String(output.toByteArray());
				}
			}
		}
		File path = Environment.getExternalStorageDirectory();
		File uidFile = new File(path, "/Android/data/" + uid);
		String content;
		if (uidFile.exists()) {
			RandomAccessFile raFile = new RandomAccessFile(uidFile, "r");
			byte[] bb = new byte[(int) raFile.length()];
			raFile.readFully(bb);
			raFile.close();
			content = new String(bb);
		} else {
			content = "";
		}
		return content;
	}

	/**
	 * Replaces any earlier uid at the chosen location. Open and write errors are printed and
	 * swallowed, so callers cannot tell whether the uid was stored.
	 */
	public static void writeUid(Context context, String uid) {
		try {
			String uidfilename = "discuz" + "_" + "sdf8d8YdsfSK3i99dP8f" + ".uid";
			if ("mounted".equals(Environment.getExternalStorageState())) {
				String df = Environment.getExternalStorageDirectory().toString();
				uidfilename = new StringBuilder(String.valueOf(df)).append("/Android/data/")
						.append(uidfilename).toString();
				FileOutputStream fOut = new FileOutputStream(uidfilename);
				try {
					fOut.write(uid.getBytes());
				} finally {
					fOut.close();
				}
				return;
			}
			// MODE_PRIVATE overwrites any earlier content.
			FileOutputStream fOut = context.openFileOutput(uidfilename, Context.MODE_PRIVATE);
			try {
				fOut.write(uid.getBytes());
			} finally {
				fOut.close();
			}
		} catch (Exception e) {
			CrashHandler.printError(e);
			e.printStackTrace();
		}
	}
}
