package com.zl.bulogame.audio;

import android.content.Context;

/**
 * The name the secret-topic screen uses for AudioRecorder. It is driven the same way through
 * getHandler(): what 1 starts recording, 2 stops it, 3 plays the path in obj. Other what values,
 * such as the 5 sent after a take is shown, are ignored.
 */
public class VoiceRecorder extends AudioRecorder {

	public VoiceRecorder(Context context) {
		super(context);
	}
}
