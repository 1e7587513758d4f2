package com.zl.bulogame.audio;

/**
 * The name the VoiceRecorder screens use for AudioListener: the same three callbacks, so an
 * implementation can be handed to VoiceRecorder.setListener.
 */
public interface AudioRecordListener extends AudioListener {
}
