/*
 * Plays a scripted tutorial made of spoken lines chained by utterance ids. onUtteranceCompleted
 * speaks the next line as each tagged one finishes. At two points the script listens: for the
 * car-mode command, and later for the cancel command. state records which of those answers is
 * expected, and resumeState repeats the matching prompt after a recognition error or on resume.
 */
package com.elrovex.jarvis.command;

import android.os.Bundle;

import com.elrovex.jarvis.JarvisService;
import com.elrovex.jarvis.R;

import java.util.ArrayList;
import java.util.Locale;

public class Introduction extends Command {
	final static int STATE_WELCOME = 0;
	final static int STATE_AWAITING_COMMAND = 1;
	final static int STATE_AWAITING_CANCEL = 2;
	private static final int PRIORITY = 0;
	
	/**
	 * Stays WELCOME through the opening lines and changes only when a listening prompt begins.
	 */
	int state = STATE_WELCOME;

	public Introduction(JarvisService jarvisService, Bundle data) {
		super(jarvisService, data, PRIORITY);
	}

	@Override
	protected void onStart() {
		// The "welcome" tag starts the chain that onUtteranceCompleted continues.
		speak(getString(R.string.intro_welcome), "welcome", 1000);
	}

	@Override	
	public void onUtteranceCompleted(String uttId) {
		// The base handling runs before the script advances.
		super.onUtteranceCompleted(uttId);
		
		if (uttId.equals("welcome")) {
			speak(getString(R.string.intro_thingsisay), "thingsisay", 500);
		} else if (uttId.equals("thingsisay")) {
			speak(getString(R.string.intro_commandsusay), "commandsusay", 1000);
			// This phrase list is replaced at the next step, once the command prompt starts
			// listening.
			mService.setPhraseIds(new int[] { R.string.yes, R.string.no, R.string.intro_iwantcake });
		} else if (uttId.equals("commandsusay")) {
			speakAndListen(getString(R.string.intro_saycommandbelow));
			mService.setPhraseIds(new int[] { R.string.tcm_enable });
			// From here, results are read as the car-mode command.
			state = STATE_AWAITING_COMMAND;
		} else if (uttId.equals("carmodeenabled")) {
			speak(getString(R.string.intro_longpress), "longpress", 1000);
		} else if (uttId.equals("longpress")) {
			speakAndListen(getString(R.string.intro_saycancelcommand, getString(R.string.cancel_command)));
			mService.setPhraseIds(new int[] { R.string.cancel_command });
			state = STATE_AWAITING_CANCEL;
		}
	}

	@Override
	protected void onSpeechResults(Bundle results) {
		ArrayList<String> matches = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
		
		switch (state) {
		
			case STATE_AWAITING_COMMAND:
				for (String s : matches) {
					s = s.toLowerCase(Locale.getDefault());
					// The lowercased candidate must match the whole regex, with (?i) making it
					// case-insensitive; extra words before or after make matches() fail.
					if (s.matches("(?i)" + getString(R.string.tcm_regex_enable))) {
						speak(getString(R.string.tcm_enabled));
						// Car mode is switched on before the demo line, whose "carmodeenabled" tag
						// continues the script.
						JarvisService.setCarMode(mService, true);
						speak(getString(R.string.intro_carmodedemo), "carmodeenabled", 1000);
						return;
					}
				}
				
				onSpeechError();
				break;
				
			case STATE_AWAITING_CANCEL:
				// Any result in this state only repeats the cancel prompt; nothing in this method
				// leaves the state.
				onSpeechError();
				break;
		}
	}

	@Override
	protected void onSpeechError() {
		this.resumeState();
	}
	
	private void resumeState() {
		switch (state) {
			// WELCOME restarts the whole script from the first line.
			case STATE_WELCOME:
				this.onStart();
				break;
				
			case STATE_AWAITING_COMMAND:
				// Repeats use the "2" variants of the prompts.
				speakAndListen(getString(R.string.intro_saycommandbelow2));
				mService.setPhraseIds(new int[] { R.string.tcm_enable });
				break;
				
			case STATE_AWAITING_CANCEL:
				speakAndListen(getString(R.string.intro_saycancelcommand2, getString(R.string.cancel_command)));
				mService.setPhraseIds(new int[] { R.string.cancel_command });
				break;
		}
	}

	@Override
	public void onOptionSelected(int selectedIndex) {
		
	}

	@Override
	protected void onDestroy() {
		
	}

	@Override
	protected void onPause() {
		
		
	}

	@Override
	protected void onResume() {
		this.resumeState();
	}
}
