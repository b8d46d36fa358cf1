/*
 * Text-to-speech progress listener that acts only on completion. onDone passes the utterance id to
 * the service's onUtteranceDone; start and error are only logged. The lint suppression covers
 * UtteranceProgressListener, which is missing from older API levels.
 */
package com.elrovex.jarvis;

import android.annotation.SuppressLint;
import android.speech.tts.UtteranceProgressListener;

@SuppressLint("NewApi")
class UtteranceProgressCallback extends UtteranceProgressListener {

	final JarvisService service;
	
	UtteranceProgressCallback(JarvisService service) {
		this.service = service;
	} 
	
	@Override
	public void onDone(String utteranceId) {
		Logger.log("JarvisService", "MyUtteranceProgessListener: onDone"); 
		service.onUtteranceDone(utteranceId);
	}

	@Override
	public void onError(String utteranceId) {
		Logger.log("JarvisService", "MyUtteranceProgessListener: onError");
	}

	@Override
	public void onStart(String utteranceId) {
		Logger.log("JarvisService", "MyUtteranceProgessListener: onStart");
	}

	
}
