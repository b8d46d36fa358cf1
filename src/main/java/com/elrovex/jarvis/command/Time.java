/*
 * Speaks the current time in the device's 12- or 24-hour format, then finishes.
 */
package com.elrovex.jarvis.command;

import android.os.Bundle;
import android.text.format.DateFormat;

import com.elrovex.jarvis.JarvisService;
import com.elrovex.jarvis.R;

import java.util.Date;

/**
 * Speaks the current time in the phone's time format, then finishes.
 */
public class Time extends Command {
	private static final int PRIORITY = 0;

	public Time(JarvisService jarvisService, Bundle data) {
		super(jarvisService, data, PRIORITY);
	}

	@Override
	protected void onStart() {
		String time = DateFormat.getTimeFormat(mService).format(new Date());
		speakAndFinish(getString(R.string.time_now, time));
	}

	@Override
	protected void onResume() {
		// Resuming speaks the time afresh rather than the time from before the pause.
		onStart();
	}
}
