/*
 * Resets the player when playback ends, clears the recorder's playing flag so new play requests
 * are accepted, and notifies the listener.
 */
package com.zl.bulogame.audio;

import android.media.MediaPlayer;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	final AudioRecorder recorder;

	PlaybackCompletionListener(AudioRecorder recorder) {
		this.recorder = recorder;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.reset();
		recorder.playing = false;
		if (recorder.listener != null)
			recorder.listener.onPlaybackFinish();
	}
}
