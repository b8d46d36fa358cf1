/*
 * A command that opens the command list page in a viewer and then ends at once. onStart does all
 * the work, and onResume just repeats it. The speech and option callbacks are empty because this
 * command never listens.
 */
package com.elrovex.jarvis.command;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elrovex.jarvis.JarvisService;

public class CommandList extends Command {

	private final static int PRIORITY = 0;

	public CommandList(JarvisService service, Bundle params) {
		super(service, params, PRIORITY);
	}

	private void popupCommandList() {
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the viewer start from the service's context rather than from an activity.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		myIntent.setData(Uri.parse("http://www.assistant-commands.example/commands.html"));
		mService.startActivity(myIntent);
	}

	@Override
	protected void onDestroy() {

	}

	@Override
	public void onOptionSelected(int which) {

	}

	@Override
	protected void onPause() {

	}

	@Override
	protected void onResume() {
		onStart();
	}

	@Override
	protected void onSpeechError() {

	}

	@Override
	protected void onSpeechResults(Bundle results) {

	}

	@Override
	protected void onStart() {
		popupCommandList();
		// Finishes right after the page is launched, so no further speech is routed to this
		// command.
		finish();
	}
}
