/*
 * Dialog button handler that opens the stored URI with an ACTION_VIEW intent, so the system picks
 * an app that can show it.
 */
package com.elrovex.jarvis;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ViewUriClickListener implements DialogInterface.OnClickListener {

	final JarvisActivity activity;
	private final Uri uri;

	ViewUriClickListener(JarvisActivity activity, Uri uri) {
		this.activity = activity;
		this.uri = uri;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent data = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(data);
	}

}
