package com.elrovex.jarvis.command;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.elrovex.jarvis.JarvisService;
import com.elrovex.jarvis.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Sends a text by voice: finds the contact and number as CallOut does, then takes the message,
 * reads it back and sends it on yes, as IncomingText does with a reply.
 */
public class SendText extends Command {
	private static final int PRIORITY = 0;
	private static final int STATE_AWAITING_CONTACT = 0;
	private static final int STATE_SELECTING_CONTACT = 1;
	private static final int STATE_SELECTING_NUMBER = 2;
	private static final int STATE_AWAITING_MESSAGE = 3;
	private static final int STATE_CONFIRMING_MESSAGE = 4;

	private int state = STATE_AWAITING_CONTACT;
	final ArrayList initialMatches;
	ArrayList matchingContacts;
	Contact targetContact;
	String targetNumber;
	String messageBody;

	public SendText(JarvisService jarvisService, Bundle data) {
		super(jarvisService, data, PRIORITY);
		initialMatches = data.getStringArrayList("speechResultMatches");
	}

	@Override
	protected void onStart() {
		// what follows the command words names the contact
		String pattern = getString(R.string.sendtext_regex);
		String truncated = pattern.substring(0, pattern.length() - 2);
		ArrayList matchesList = new ArrayList();
		for (String result : (ArrayList<String>) initialMatches) {
			matchesList.add(result.toLowerCase(Locale.getDefault())
					.replaceAll("(?i)" + truncated, "").trim());
		}
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, matchesList);
		onSpeechResults(results);
	}

	@Override
	protected void onSpeechResults(Bundle results) {
		ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		int picked;

		switch (state) {
		case STATE_AWAITING_CONTACT:
			for (String s : matches) {
				if (s.toLowerCase(Locale.getDefault()).contains(getString(R.string.cancel))) {
					speakAndFinish(getString(R.string.command_canceled));
					return;
				}
			}
			matchingContacts = ContactMatcher.findMatchingContacts(mService, matches);
			ContactMatcher.sortContacts(matchingContacts);
			ContactMatcher.filterContacts(matchingContacts);
			if (matchingContacts.size() > 3) {
				matchingContacts = new ArrayList(matchingContacts.subList(0, 3));
			}
			if (matchingContacts.size() == 1) {
				selectContact((Contact) matchingContacts.get(0));
			} else if (matchingContacts.size() > 1) {
				goToState(STATE_SELECTING_CONTACT);
			} else {
				speak(getString(R.string.callout_nocontact, matches.get(0)));
				goToState(STATE_AWAITING_CONTACT);
			}
			break;
		case STATE_SELECTING_CONTACT:
			picked = pickOption(matches, matchingContacts.size());
			if (picked < 0) {
				onSpeechError();
			} else {
				selectContact((Contact) matchingContacts.get(picked));
			}
			break;
		case STATE_SELECTING_NUMBER:
			picked = pickOption(matches, targetContact.phoneNumbers.size());
			if (picked < 0) {
				onSpeechError();
			} else {
				targetNumber = ((PhoneNumber) targetContact.phoneNumbers.get(picked)).number;
				goToState(STATE_AWAITING_MESSAGE);
			}
			break;
		case STATE_AWAITING_MESSAGE:
			// Only the top recognizer alternative is kept as the message.
			messageBody = matches.get(0);
			goToState(STATE_CONFIRMING_MESSAGE);
			break;
		case STATE_CONFIRMING_MESSAGE:
			for (String s : matches) {
				s = s.toLowerCase(Locale.getDefault());
				if (s.contains(getString(R.string.yes))) {
					IncomingText.sendMessage(mService, targetNumber, messageBody);
					speakAndFinish(getString(R.string.incomingtext_message_sent));
					return;
				}
				if (s.contains(getString(R.string.no))) {
					goToState(STATE_AWAITING_MESSAGE);
					return;
				}
				if (s.contains(getString(R.string.cancel))) {
					speakAndFinish(getString(R.string.command_canceled));
					return;
				}
			}
			onSpeechError();
			break;
		}
	}

	// the option picked by "1"/"one" to "3"/"three" among count options, or -1
	private int pickOption(ArrayList<String> matches, int count) {
		String[] words = { getString(R.string.one), getString(R.string.two), getString(R.string.three) };
		for (String s : matches) {
			s = s.toLowerCase(Locale.getDefault());
			for (int i = 0; i < Math.min(count, 3); i++) {
				if (s.contains(String.valueOf(i + 1)) || s.contains(words[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	private void selectContact(Contact contact) {
		targetContact = contact;
		if (targetContact.phoneNumbers.size() > 3) {
			targetContact.phoneNumbers = new ArrayList(targetContact.phoneNumbers.subList(0, 3));
		}
		if (targetContact.phoneNumbers.size() == 1) {
			targetNumber = ((PhoneNumber) targetContact.phoneNumbers.get(0)).number;
			goToState(STATE_AWAITING_MESSAGE);
		} else if (targetContact.phoneNumbers.size() > 1) {
			goToState(STATE_SELECTING_NUMBER);
		} else {
			speak(getString(R.string.callout_nonumber, targetContact.name));
			goToState(STATE_AWAITING_CONTACT);
		}
	}

	private void goToState(int newState) {
		state = newState;
		String spoken;
		String[] options;

		switch (state) {
		case STATE_AWAITING_CONTACT:
			speakAndListen(getString(R.string.sendtext_awaiting_contact));
			mService.setPhraseIds(new int[] { R.string.cancel_command });
			break;
		case STATE_SELECTING_CONTACT:
			options = new String[matchingContacts.size()];
			spoken = getString(R.string.callout_selecting_contact_header);
			for (int i = 0; i < options.length; i++) {
				String name = ((Contact) matchingContacts.get(i)).name;
				options[i] = getString(R.string.callout_selecting_contact_options, name, i + 1);
				spoken += getString(R.string.callout_selecting_contact_loop, i + 1, name);
				if (i == options.length - 2) {
					spoken += getString(R.string.or) + " ";
				}
			}
			speakAndListen(spoken, getString(R.string.callout_selecting_contact_header));
			mService.setPhrases(options);
			break;
		case STATE_SELECTING_NUMBER:
			options = new String[targetContact.phoneNumbers.size()];
			spoken = getString(R.string.callout_selecting_number_header, targetContact.name);
			for (int i = 0; i < options.length; i++) {
				String number = ((PhoneNumber) targetContact.phoneNumbers.get(i)).number;
				options[i] = getString(R.string.callout_selecting_number_options, number, i + 1);
				// Space out the digits so they are spoken one by one
				spoken += getString(R.string.callout_selecting_number_loop, i + 1,
						number.replace("", " ").trim());
				if (i == options.length - 2) {
					spoken += getString(R.string.or) + " ";
				}
			}
			speakAndListen(spoken, getString(R.string.callout_selecting_number_header,
					targetContact.name));
			mService.setPhrases(options);
			break;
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
	protected void onSpeechError() {
		// The state is unchanged, so this replays the current state's prompt.
		goToState(state);
	}

	@Override
	protected void onResume() {
		goToState(state);
	}

	@Override
	protected void onPause() {

	}

	@Override
	protected void onDestroy() {

	}

	@Override
	public void onOptionSelected(int which) {

	}
}
