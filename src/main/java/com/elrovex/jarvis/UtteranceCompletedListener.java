/*
 * Text-to-speech completion callback that passes each finished utterance id on to the service's
 * onUtteranceDone.
 */
package com.elrovex.jarvis;

import android.speech.tts.TextToSpeech;

class UtteranceCompletedListener implements
		TextToSpeech.OnUtteranceCompletedListener {

	final JarvisService service;
	
	UtteranceCompletedListener(JarvisService jarvisService) {
		this.service = jarvisService;
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		service.onUtteranceDone(utteranceId);
	}

}
