/*
 * Records microphone audio into one reused temp file and plays audio files, doing all media work
 * on one dedicated looper thread. Callers get the handler from getHandler and send it message code
 * 1 to start recording, 2 to stop, or 3 to play the path held in obj. The handler runs the
 * matching private method and reports the result through the AudioListener. The recording and
 * playing flags, the recorder and player objects and the two timestamps are shared by these steps,
 * so a stop yields a path only after a successful start. release quits the looper and frees both
 * media objects.
 */
package com.zl.bulogame.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zl.bulogame.task.LooperThread;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.Tools;

import java.io.File;
import java.io.FileInputStream;

public class AudioRecorder{

	private File recordDir;
	private File tempFile;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private final String filePrefix = "/recaudio_";
	private boolean recording;
	boolean playing;
	private long recordStartMillis;
	private long recordStopMillis;
	AudioListener listener;
	/**
	 * Constructing LooperThread waits until its looper exists, which lets the handler below bind
	 * to that looper during field initialization.
	 */
	private LooperThread workerThread = new LooperThread();
	private RecorderHandler handler = new RecorderHandler(workerThread.getLooper());

	public AudioRecorder(Context context) {
		// The directory is created later, in prepareRecorder, and only if it is missing.
		String recordDirStr = Tools.getStorageDirectory(context, "audio");
		recordDir = new File(recordDirStr);
	}

	class RecorderHandler extends Handler {
		public RecorderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) { if (msg != null) {
			switch (msg.what) {
			case 1:
				// start recording
				prepareRecorder();
				boolean result = startRecording();
				if (listener != null)
					listener.onRecordStart(result);
				break;
			case 2:
				// stop recording, duration in seconds capped at 15
				String fileName = stopRecording();
				// Whole seconds, truncated: 16,900 ms gives 16, which is then capped to 15 to
				// match setMaxDuration(15000). When no recording was active, fileName is the empty
				// string.
				long restime = (recordStopMillis - recordStartMillis) / 1000;
				if (restime > 15)
					restime = 15;
				if (listener != null)
					listener.onRecordStop(fileName, restime);
				break;
			case 3:
				// play the file given in msg.obj
				playFile(msg);
				break;
			}
		} }
	}

	private void prepareRecorder() {
		try {
			if (!recordDir.exists())
				recordDir.mkdir();
			if (recorder == null)
				recorder = new MediaRecorder();
			// Cleared before reconfiguring so that startRecording's guard lets the next start
			// proceed.
			recording = false;
			// reset returns the recorder to its initial state; source, format and encoder must
			// then be set in this order before the output file.
			recorder.reset();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setMaxDuration(15000);
			// Every recording goes to the same temp.3gp, and the next start deletes it, so a
			// caller who wants to keep a recording has to copy or move it first.
			tempFile = new File(recordDir, "temp.3gp");
			if (tempFile.exists())
				tempFile.delete();
			recorder.setOutputFile(tempFile.getAbsolutePath());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private boolean startRecording() {
		boolean result = false;
		try {
			// Does nothing and returns false while a recording is already running.
			if (recorder != null && !recording) {
				recorder.prepare();
				recorder.start();
				recording = true;
				// Taken only after start succeeds, so the measured duration does not include setup
				// time.
				recordStartMillis = System.currentTimeMillis();
				result = true;
			}
		} catch (Exception ex) {
			CrashHandler.printError(ex);
		}
		return result;
	}

	private String stopRecording() {
		String result = "";
		try {

			// Returns "" when nothing is recording, leaving both timestamps unchanged.
			if (recording && recorder != null) {
				recorder.reset();
				recording = false;
				recordStopMillis = System.currentTimeMillis();
				result = tempFile.getAbsolutePath();
			}
		} catch (Exception ex) {
			CrashHandler.printError(ex);
		}
		return result;
	}

	private boolean playFile(Message msg) {
		boolean result = false;
		try {
			// A play request is ignored while playing is true; PlaybackCompletionListener clears
			// that flag when playback ends.
			if (msg != null && msg.what == 3 && !playing) {
				String fileName = (String) msg.obj;
				File file = new File(fileName);
				// A path that does not exist returns false without touching the player.
				if (file.exists()) {
					if (player == null) {
						player = new MediaPlayer();
					}
					player.reset();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(file);
						// The player is given the file descriptor; the stream is closed in the
						// finally block only after prepare has read the data.
						player.setDataSource(fis.getFD());
						player.prepare();
						player.start();
						player.setOnCompletionListener(new PlaybackCompletionListener(this));
						playing = true;
					} catch (Exception ex) {
						CrashHandler.printError(ex);
					} finally {
						if (fis != null)
							fis.close();
					}
					result = true;
				}
			}
		} catch (Exception ex) {
			CrashHandler.printError(ex);
		}
		return result;
	}

	public void release() {
		// Quitting the looper discards messages still queued, so the handler does nothing useful
		// after release.
		workerThread.quit();
		if (player != null) {
			player.release();
			player = null;
		}
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	public void setListener(AudioListener listener) {
		this.listener = listener;
	}

	public Handler getHandler() {
		return  handler;
	}
}
