/*
 * Robolectric shadow of the hidden SpeechRecognizerImpl that keeps a public flag set from
 * startListening until stopListening or cancel, so tests can see whether the recognizer listens.
 */
package com.elrovex.jarvis;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;

/** The phone's speech recognizer, which tells whether it is listening. */
@Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false)
public class ListeningSpeechRecognizer extends ShadowSpeechRecognizerImpl {

	public boolean listening;

	@Implementation
	@Override
	protected void startListening(Intent intent) {
		listening = true;
		super.startListening(intent);
	}

	@Implementation
	protected void stopListening() {
		// Stop and cancel only clear the flag and do not call the parent shadow.
		listening = false;
	}

	@Implementation
	protected void cancel() {
		listening = false;
	}
}
