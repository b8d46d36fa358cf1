/*
 * When run, marks the activity's long press as fired before calling its long-press handler.
 */
package com.elrovex.jarvis;

import android.util.Log;

class LongPressRunnable implements Runnable {
	final JarvisActivity activity;

	LongPressRunnable(JarvisActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Log.i("", "Long press!");
		activity.longPressFired = true;
		activity.handleLongPress();
	}
}
