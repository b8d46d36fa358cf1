/*
 * Stand-in for the pocketsphinx keyword spotter (native speech recognition, not available here).
 * start() starts listening, stop() stops, shutdown() releases it. What the microphone would hear
 * is handed to hear(), and reported through the RecognitionListener it was given, as pocketsphinx
 * reports its hypotheses.
 */
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class KeywordSpotter {

	private final RecognitionListener listener;
	private boolean listening = false;

	public KeywordSpotter(Context context, RecognitionListener listener) {
		this.listener = listener;
	}

	public void start() {
		listening = true;
		Bundle params = new Bundle();
		params.putBoolean("isSphinx", true);
		listener.onReadyForSpeech(params);
	}

	public void stop() {
		listening = false;
	}

	public void shutdown() {
		listening = false;
	}

	public boolean isListening() {
		return listening;
	}

	/** Reports what was heard as a final result, when listening. */
	public void hear(String text) {
		if (!listening) return;
		listening = false;
		ArrayList<String> results = new ArrayList<String>();
		results.add(text);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, results);
		listener.onResults(bundle);
	}
}
