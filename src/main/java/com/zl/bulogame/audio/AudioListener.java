/*
 * Callbacks that AudioRecorder fires from its worker thread when recording starts or stops and
 * when playback finishes.
 */
package com.zl.bulogame.audio;

public interface AudioListener {
	void onPlaybackFinish();

	void onRecordStop(String fileName, long time);

	void onRecordStart(boolean result);

}
