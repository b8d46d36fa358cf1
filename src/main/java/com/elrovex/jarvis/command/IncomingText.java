/*
 * Runs a spoken exchange about a received SMS. It announces the sender and, on a yes, reads the
 * body. It then offers a reply, takes dictated text, confirms it, and finally sends it and stores
 * a copy in the sent box. The state field picks both the prompt that goToState speaks and how
 * onSpeechResults reads the next results. Every transition goes through goToState, so the spoken
 * prompt and the recognizer phrase list always change together. onSpeechError and onResume
 * re-enter the current state, which repeats its prompt.
 */
package com.elrovex.jarvis.command;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;

import com.elrovex.jarvis.JarvisService;
import com.elrovex.jarvis.R;

import java.util.ArrayList;

public class IncomingText extends Command {
	private static final int PRIORITY = 0;
	private static final int STATE_CONFIRMING_READ = 0;
	private static final int STATE_CONFIRMING_REPLY = 1;
	private static final int STATE_AWAITING_MESSAGE = 2;
	private static final int STATE_CONFIRMING_MESSAGE = 3;
	
	/**
	 * Starts at the read confirmation, the same state onStart enters.
	 */
	private int state = STATE_CONFIRMING_READ;
	
	final String originAddress;
	final String body;
	final String timeStamp;
	final String displayName;
	
	/**
	 * Set only while awaiting the message and read when confirming and sending. Each "no" at
	 * confirmation returns to dictation, and the new result overwrites it.
	 */
	String messageBody;
	
	public IncomingText(JarvisService jarvisService, Bundle data) {
		super(jarvisService, data, PRIORITY);
		
		originAddress = data.getString("originAddress");
		body = data.getString("body");
		timeStamp = data.getString("timeStamp");
		displayName = data.getString("displayName");
	}

	@Override
	public void onStart() {
		this.goToState(STATE_CONFIRMING_READ);
	}

	@Override
	public void onSpeechResults(Bundle results) {
		// Candidate transcriptions from the recognizer, walked in order below.
		ArrayList<String> matches = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);

		switch (state) {

			case STATE_CONFIRMING_READ:
				// The first candidate that contains the yes or no string decides. Yes is tested
				// first, so a candidate holding both counts as yes. Matching is substring
				// containment on lowercased text.
				for (String s : matches) {
					s = s.toLowerCase();
					if (s.contains(getString(R.string.yes))) {
						goToState(STATE_CONFIRMING_REPLY);
						return;
					}
					
					if (s.contains(getString(R.string.no))) {
						speakAndFinish(getString(R.string.incomingtext_ignored));
						return;
					}
				}
				// No candidate matched, so the same question is asked again.
				onSpeechError();
				break;
				
			
			case STATE_CONFIRMING_REPLY:
				for (String s : matches) {
					s = s.toLowerCase();
					if (s.contains(getString(R.string.yes))) {
						goToState(STATE_AWAITING_MESSAGE);
						return;
					}	
					
					if (s.contains(getString(R.string.no))) {
						// Declining the reply ends the command the same way as declining to hear
						// the text.
						speakAndFinish(getString(R.string.incomingtext_ignored));
						return;
					}
				}
				onSpeechError();
				break;
				
				
			case STATE_AWAITING_MESSAGE:
				// The first candidate is taken verbatim as the reply with no yes/no check; the
				// next state asks the user to confirm it.
				messageBody = matches.get(0);
				goToState(STATE_CONFIRMING_MESSAGE);
				break;
				
				
			case STATE_CONFIRMING_MESSAGE:
				for (String s : matches) {
					s = s.toLowerCase();
					if (s.contains(getString(R.string.yes))) {
						sendMessage(mService, originAddress, messageBody);
						speakAndFinish(getString(R.string.incomingtext_message_sent));
						return;
					}	
					
					if (s.contains(getString(R.string.no))) {
						// "No" means dictate again rather than give up; only cancel abandons the
						// reply here.
						goToState(STATE_AWAITING_MESSAGE);
						return;
					}
					
					// Checked after yes and no for the same candidate, so a candidate that also
					// contains yes sends the message.
					if (s.contains(getString(R.string.cancel))) {
						speakAndFinish(getString(R.string.command_canceled));
						return;
					}
				}
				onSpeechError();
				break;
		}
		
	}

	@Override
	public void onSpeechError() {
		this.goToState(state);
	}

	/**
	 * state is assigned before speaking, so results for the new prompt are interpreted against the
	 * new state.
	 */
	private void goToState(int newState) {
		state = newState;
		
		switch (state) {
			case STATE_CONFIRMING_READ:
				// Questions with fixed answers use speakAndSphinxListen with a matching phrase
				// list, while free dictation uses speakAndListen.
				speakAndSphinxListen(getString(R.string.incomingtext_newtext, displayName));
				mService.setPhraseIds(new int[] { R.string.yes, R.string.no });
				break;
				
			case STATE_CONFIRMING_REPLY:
				speakAndSphinxListen(getString(R.string.incomingtext_confirm_read2, displayName, body));
				mService.setPhraseIds(new int[] { R.string.yes, R.string.no });
				break;
				
			case STATE_AWAITING_MESSAGE:
				speakAndListen(getString(R.string.incomingtext_awaiting_message));
				// While dictating, the phrase list holds only the cancel command.
				mService.setPhraseIds(new int[] { R.string.cancel_command });
				break;
				
			case STATE_CONFIRMING_MESSAGE:
				speakAndSphinxListen(getString(R.string.incomingtext_confirm_message, messageBody));
				mService.setPhraseIds(new int[] { R.string.yes, R.string.no, R.string.cancel });
				break;
		}
	}

	@Override
	public void onOptionSelected(int selectedIndex) {
		
	}

	@Override
	public void onDestroy() {
		
	}

	/**
	 * Sends through the default SmsManager, then records the text in the sent box. No sent or
	 * delivery intents are passed, so the outcome of the send is not observed here.
	 */
	static void sendMessage(Context context, final String displayAddress, final String body) {
		SmsManager smsManager = SmsManager.getDefault();
		// a reply longer than one SMS goes out in parts
		smsManager.sendMultipartTextMessage(displayAddress, null, smsManager.divideMessage(body), null, null);
		writeSms(context, displayAddress, body);
	}
	
	/**
	 * Inserts the address and body into the sent-SMS provider. Any exception is logged and
	 * swallowed, so the caller carries on as if stored.
	 */
	private static void writeSms(Context context, final String phone, final String message) {
		try {
			ContentResolver contentResolver = context.getContentResolver();
			Uri uri = Uri.parse("content://sms/sent");
			ContentValues values = new ContentValues();
			values.put("address", phone);
			values.put("body", message);
			contentResolver.insert(uri, values);
			
			Log.v("Jarvis", "SMS successful");
		} catch (Exception e) {
			Log.i("Exception writing sms to sent box", e.toString());
		}
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		// Resuming repeats the prompt of whatever state was active.
		this.goToState(state);
	}

}
