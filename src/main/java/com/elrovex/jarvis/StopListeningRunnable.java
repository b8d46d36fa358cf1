/*
 * When run, reaches the service's speech recognizer through the timer and tells it to stop
 * listening.
 */
package com.elrovex.jarvis;

class StopListeningRunnable implements Runnable {
	final StopListeningTimer timer;

	StopListeningRunnable(StopListeningTimer stopListeningTimer) {
		this.timer = stopListeningTimer;
	}

	@Override
	public void run() {
		timer.service.speechRecognizer.stopListening();
	}
}
