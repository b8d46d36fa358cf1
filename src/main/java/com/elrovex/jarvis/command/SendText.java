/*
 * Runs CallOut's contact and number search, then swaps the call for its own two-step message
 * dialogue. The switch happens in goToState, which sets messageState and leaves CallOut's states
 * behind. Until then messageState stays at STATE_FINDING_NUMBER, and speech results and errors
 * pass to CallOut; afterwards this class handles them.
 */
package com.elrovex.jarvis.command;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.elrovex.jarvis.JarvisService;
import com.elrovex.jarvis.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Sends a text by voice: finds the contact and number as CallOut does, then, where CallOut would
 * call, takes the message, reads it back and sends it on yes, as IncomingText does with a reply.
 */
public class SendText extends CallOut {
	private static final int STATE_FINDING_NUMBER = -1;
	private static final int STATE_AWAITING_MESSAGE = 0;
	private static final int STATE_CONFIRMING_MESSAGE = 1;

	private int messageState = STATE_FINDING_NUMBER;
	String messageBody;

	public SendText(JarvisService jarvisService, Bundle data) {
		super(jarvisService, data);
	}

	@Override
	int commandRegex() {
		return R.string.sendtext_regex;
	}

	@Override
	int awaitingContactPrompt() {
		return R.string.sendtext_awaiting_contact;
	}

	@Override
	public void goToState(int newState) {
		// Only the step into STATE_CALL_NUMBER is intercepted, so the call is never placed; every
		// other state change goes to CallOut unchanged.
		if (newState == STATE_CALL_NUMBER) {
			goToMessageState(STATE_AWAITING_MESSAGE);
		} else {
			super.goToState(newState);
		}
	}

	private void goToMessageState(int newState) {
		messageState = newState;

		switch (messageState) {
		case STATE_AWAITING_MESSAGE:
			speakAndListen(getString(R.string.sendtext_awaiting_message, targetContact.name));
			mService.setPhraseIds(new int[] { R.string.cancel_command });
			break;
		case STATE_CONFIRMING_MESSAGE:
			speakAndSphinxListen(getString(R.string.incomingtext_confirm_message, messageBody));
			mService.setPhraseIds(new int[] { R.string.yes, R.string.no, R.string.cancel });
			break;
		}
	}

	@Override
	public void onSpeechResults(Bundle results) {
		ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

		switch (messageState) {
		case STATE_FINDING_NUMBER:
			super.onSpeechResults(results);
			break;
		case STATE_AWAITING_MESSAGE:
			// Only the top recognizer alternative is kept as the message.
			messageBody = matches.get(0);
			goToMessageState(STATE_CONFIRMING_MESSAGE);
			break;
		case STATE_CONFIRMING_MESSAGE:
			// Alternatives are checked in order and, within each, yes before no before cancel, by
			// substring. So "yes no" sends, and a later alternative is only read when earlier ones
			// hold none of the three words.
			for (String s : matches) {
				s = s.toLowerCase(Locale.getDefault());
				if (s.contains(getString(R.string.yes))) {
					IncomingText.sendMessage(mService, targetNumber, messageBody);
					speakAndFinish(getString(R.string.incomingtext_message_sent));
					return;
				}
				if (s.contains(getString(R.string.no))) {
					// Saying no discards messageBody and asks for the message again, keeping the
					// same contact and number.
					goToMessageState(STATE_AWAITING_MESSAGE);
					return;
				}
				if (s.contains(getString(R.string.cancel))) {
					speakAndFinish(getString(R.string.command_canceled));
					return;
				}
			}
			// None of the alternatives held yes, no or cancel, so the confirmation prompt is asked
			// again.
			onSpeechError();
			break;
		}
	}

	@Override
	public void onSpeechError() {
		if (messageState == STATE_FINDING_NUMBER) {
			super.onSpeechError();
		} else {
			// Re-entering the current state speaks its prompt again and listens anew.
			goToMessageState(messageState);
		}
	}

	@Override
	public void onResume() {
		// After a pause, the current prompt is replayed the same way an error replays it.
		onSpeechError();
	}
}
