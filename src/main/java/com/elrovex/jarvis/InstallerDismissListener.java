/*
 * Dialog click handler that finishes the installer activity, whichever button was pressed and
 * whatever dialog sent it.
 */
package com.elrovex.jarvis;

import android.content.DialogInterface;

class InstallerDismissListener implements DialogInterface.OnClickListener {

	final InstallerActivity activity;

	InstallerDismissListener(InstallerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
