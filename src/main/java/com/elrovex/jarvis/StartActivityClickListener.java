/*
 * Dialog button handler that starts the stored intent for a result with the stored request code,
 * so the reply reaches the activity's onActivityResult under that code.
 */
package com.elrovex.jarvis;

import android.content.DialogInterface;
import android.content.Intent;

class StartActivityClickListener implements DialogInterface.OnClickListener {

	final JarvisActivity activity;
	private final Intent intent;
	private final int requestCode;

	StartActivityClickListener(JarvisActivity activity, Intent intent, int requestCode) {
		this.activity = activity;
		this.intent = intent;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivityForResult(intent, requestCode);
	}

}
