package com.elrovex.jarvis;

import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

class SpeechRecognitionListener implements RecognitionListener {

	/**
	 * The service that created/owns this listener.
	 */
	final JarvisService service;

	SpeechRecognitionListener(JarvisService jarvisService) {
		this.service = jarvisService;
	}

	@Override
	public void onBeginningOfSpeech() {
		Logger.log("RecognitionListener", "onBeginningOfSpeech");
		service.silenceTimer.cancel();
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		Logger.log("RecognitionListener", "onBufferReceived");
	}

	@Override
	public void onEndOfSpeech() {
		Logger.log("RecognitionListener", "onEndOfSpeech");
	}

	@Override
	public void onError(int error) {
		Logger.log("RecognitionListener", "onError = " + error);

		switch (service.state) {
		case 1: // listening for the keyphrase
			// Could we not hear that? Let's listen for the keyphrase again.
			service.startKeywordSpotting();
			break;
		case 3: // running a command
			// Deal with the speech error in the command
			service.currentCommand.speechError();
			break;
		default:
			// Couldn't hear the command we expected. Listen for the command
			// again.
			service.startListening();
			break;
		}
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		Logger.log("RecognitionListener", "onEvent");
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		Logger.log("RecognitionListener", "onPartialResults");

		ArrayList<String> speechResults = partialResults
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

		switch (service.state) {
		case 1: // listening for the keyphrase
			for (String result : speechResults) {
				if (result.contains("WAKE UP JARVIS")) {
					// Start listening for a command
					service.setState(2);
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		Logger.log("RecognitionListener", "onReadyForSpeech");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			boolean isSphinx;
			if (params != null) {
				isSphinx = params.getBoolean("isSphinx", false);
			} else {
				isSphinx = false;
			}
			if (!isSphinx) {
				service.silenceTimer.start();
			}
		}
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> speechResults = results
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

		if (speechResults != null && speechResults.size() > 0) {
			for (String result : speechResults) {
				Log.d("onResults", result);
			}

			switch (service.state) {
			case 0: // idle
				Log.e("onResults",
						"speech listener returned results while service is idle");
				break;
			case 1: // listening for the keyphrase
				if (speechResults.get(0).contains("WAKE UP JARVIS")) {
					// Start listening for a command
					service.setState(2);
				} else {
					service.startKeywordSpotting();
				}
				break;
			case 2: // listening for a command
				service.handleRecognition(results);
				break;
			case 3: // running a command
				for (String result : speechResults) {
					if (service.cancelPattern.matcher(result).matches()) {
						service.speakFinal(service
								.getString(R.string.command_canceled));
						return;
					}
				}
				service.currentCommand.speechResults(results);
				break;
			default:
				break;
			}
		} else {
			onError(SpeechRecognizer.ERROR_NO_MATCH);
		}
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		service.speechRate = rmsdB;
	}

}
