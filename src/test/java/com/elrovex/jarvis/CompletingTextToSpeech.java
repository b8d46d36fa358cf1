package com.elrovex.jarvis;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The phone's text-to-speech engine completes queued silence as it completes speech: Robolectric
 * leaves playSilentUtterance undone, so its utterance id would never be reported.
 */
@Implements(TextToSpeech.class)
public class CompletingTextToSpeech extends ShadowTextToSpeech {

	@Implementation
	protected int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (getUtteranceProgressListener() != null) {
				getUtteranceProgressListener().onDone(utteranceId);
			}
		});
		return TextToSpeech.SUCCESS;
	}
}
