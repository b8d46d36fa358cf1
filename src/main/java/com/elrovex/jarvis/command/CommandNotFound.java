/*
 * Handles speech that matched no command by asking whether to show the command list, then acts on
 * a yes or no answer. onStart asks the first question. The reply reaches onSpeechResults, which
 * opens the list on yes and finishes on either answer. An unclear reply or a speech error goes
 * through resumeState, which asks again with a second prompt and this time limits the expected
 * phrases to yes and no.
 */
package com.elrovex.jarvis.command;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.elrovex.jarvis.JarvisService;
import com.elrovex.jarvis.R;

import java.util.ArrayList;

public class CommandNotFound extends Command {

	private static final int STATE_AWAITING_YESNO = 0;

	private int state = STATE_AWAITING_YESNO;

	private final static int PRIORITY = 0;

	public CommandNotFound(JarvisService service, Bundle params) {
		super(service, params, PRIORITY);
	}

	private void popupCommandList() {
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		myIntent.setData(Uri.parse("http://www.assistant-commands.example/commands.html"));
		mService.startActivity(myIntent);
	}

	/**
	 * Repeats the question with the second prompt through speakAndSphinxListen and sets only yes
	 * and no as expected phrases.
	 */
	private void resumeState() {
		switch (state) {
		case STATE_AWAITING_YESNO:
			speakAndSphinxListen(getString(R.string.commandnotfound_showlist2));
			mService.setPhraseIds(new int[] { R.string.yes, R.string.no });
			break;
		}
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

	}

	@Override
	protected void onSpeechError() {
		resumeState();
	}

	@Override
	protected void onSpeechResults(Bundle results) {
		ArrayList<String> speechResults = results
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

		switch (state) {
		case STATE_AWAITING_YESNO:
			// Alternatives are read in order, and within each one yes is tested before no, so an
			// alternative with both words counts as yes. If the first alternative has neither word
			// and the second contains "no", the command finishes without opening the list.
			for (final String result : speechResults) {
				if (result.contains(getString(R.string.yes))) {
					popupCommandList();
					finish();
					return;
				}
				if (result.contains(getString(R.string.no))) {
					finish();
					return;
				}
			}
			// No alternative held yes or no, so the question is asked again through resumeState.
			onSpeechError();
			break;
		}
	}

	@Override
	protected void onStart() {
		// The first question is spoken through speakAndListen, and no phrase list is set at this
		// point.
		speakAndListen(getString(R.string.commandnotfound_showlist));
	}

}
