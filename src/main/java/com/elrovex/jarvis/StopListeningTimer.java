/*
 * Countdown whose end posts a stop-listening request to the service's handler. The caller sets the
 * length; ticks do nothing.
 */
package com.elrovex.jarvis;

import android.os.CountDownTimer;

class StopListeningTimer extends CountDownTimer {
	final JarvisService service;

	StopListeningTimer(JarvisService jarvisService, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.service = jarvisService;
	}

	@Override
	public void onFinish() {
		// The stopListening call is posted to the service's handler rather than made here
		// directly.
		service.handler.post(new StopListeningRunnable(this));
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

}
