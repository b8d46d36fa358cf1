/*
 * Dialog button handler that cancels the dialog and then finishes the activity it was given.
 */
package com.elrovex.jarvis;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {

	final JarvisActivity activity;

	FinishClickListener(JarvisActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		activity.finish();
	}

}
