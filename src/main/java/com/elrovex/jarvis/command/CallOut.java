/*
 * Steers a voice call through up to four states. It strips command words from the recognizer's
 * first matches and finds contacts by name. When there is more than one contact, and then more
 * than one number, it asks the user to pick. Finally it speaks a confirmation and dials once that
 * utterance ends. Speech arrives in onSpeechResults, which acts on the current state, while
 * goToState records each new state and sets up its prompt and expected phrases. matchingContacts,
 * targetContact and targetNumber carry choices from one state to the next, and onStart must run
 * first because it feeds in the initial matches as if they had been heard.
 */
package com.elrovex.jarvis.command;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.elrovex.jarvis.JarvisService;
import com.elrovex.jarvis.R;

import java.util.ArrayList;
import java.util.Locale;

public class CallOut extends Command {

	private static final int STATE_AWAITING_CONTACT = 0;
	private static final int STATE_SELECTING_CONTACT = 1;
	private static final int STATE_SELECTING_NUMBER = 2;
	static final int STATE_CALL_NUMBER = 3;
	/**
	 * Raw recognizer strings from the "speechResultMatches" param; only onStart reads them.
	 */
	final ArrayList initialMatches;
	/**
	 * Cut to at most three before the user is asked to choose, matching the one-to-three choices
	 * the selection code accepts.
	 */
	ArrayList matchingContacts;
	Contact targetContact;
	/**
	 * Set once a single number is known, then dialled when the "callout_calling" utterance
	 * completes.
	 */
	String targetNumber;
	private int state = STATE_AWAITING_CONTACT;
	private static final int PRIORITY = 0;

	public CallOut(JarvisService service, Bundle params) {
		super(service, params, PRIORITY);
		initialMatches = params.getStringArrayList("speechResultMatches");
	}

	// the pattern whose command words come before the contact's name
	int commandRegex() {
		return R.string.callout_regex;
	}

	/**
	 * Resource id of the prompt spoken while waiting for a contact name; goToState reads it
	 * through this method rather than a constant.
	 */
	int awaitingContactPrompt() {
		return R.string.callout_awaiting_contact;
	}

	private void callNumber(String phoneNumber) {
		final Intent intent = new Intent(Intent.ACTION_CALL);
		// The "tel:" URI names the number that ACTION_CALL dials.
		intent.setData(Uri.parse("tel:" + phoneNumber));
		// NEW_TASK lets the call screen start from the service's context rather than from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		mService.startActivity(intent);
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onOptionSelected(int which) {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
		// Re-entering the saved state repeats its prompt and phrases.
		goToState(state);
	}

	@Override
	public void onSpeechError() {
		// A speech error asks the current question again.
		goToState(state);
	}

	@Override
	public void onSpeechResults(Bundle results) {

		ArrayList<String> speechResults = results
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

		switch (state) {
		case STATE_AWAITING_CONTACT:
			// Every alternative is checked for the cancel word before any contact lookup, so
			// "cancel" in any of them ends the command.
			for (final String result : speechResults) {
				if (result.contains(getString(R.string.cancel))) {
					speakAndFinish(getString(R.string.command_canceled));
					return;
				}
			}

			// Find, sort and filter run in this order, so the cap below keeps the first three
			// contacts after sorting and filtering.
			matchingContacts = ContactMatcher.findMatchingContacts(mService, speechResults);
			ContactMatcher.sortContacts(matchingContacts);
			ContactMatcher.filterContacts(matchingContacts);

			// For example, five matches become the first three, and the user is offered choices
			// one to three.
			if (matchingContacts.size() > 3) {
				matchingContacts = new ArrayList(
						matchingContacts.subList(0, 3));
			}

			// With one contact, its numbers are also capped at three. One number goes straight to
			// calling, several numbers are offered as a choice, and none speaks the no-number
			// message and asks for a contact again.
			if (matchingContacts.size() == 1) {
				targetContact = (Contact) matchingContacts.get(0);
				if (targetContact.phoneNumbers.size() > 3) {
					targetContact.phoneNumbers = new ArrayList(
							targetContact.phoneNumbers.subList(0, 3));
				}

				if (targetContact.phoneNumbers.size() == 1) {
					targetNumber = ((PhoneNumber) targetContact.phoneNumbers.get(0)).number;
					goToState(STATE_CALL_NUMBER);
				} else if (targetContact.phoneNumbers.size() > 1) {
					goToState(STATE_SELECTING_NUMBER);
				} else {
					speak(getString(R.string.callout_nonumber,
							targetContact.name));
					goToState(STATE_AWAITING_CONTACT);
				}
			} else if (matchingContacts.size() > 1) {
				goToState(STATE_SELECTING_CONTACT);
			} else {
				// No match speaks the not-found message with the top result and then asks for a
				// name again.
				speak(getString(R.string.callout_nocontact,
						speechResults.get(0)));
				goToState(STATE_AWAITING_CONTACT);
			}
			break;
		case STATE_SELECTING_CONTACT:
			String utterance;
			// a contact from an earlier step is no answer to this question
			targetContact = null;
			// Each alternative is lowercased and checked for a digit or a number word, and the
			// first one that picks a contact wins. For example, "the second one" with two contacts
			// picks index 1.
			for (final String result : speechResults) {
				utterance = result.toLowerCase(Locale.getDefault());
				if (utterance.contains("1")
						|| utterance.contains(getString(R.string.one))) {
					targetContact = (Contact) matchingContacts.get(0);
				} else if (utterance.contains("2")
						|| (utterance.contains(getString(R.string.two)) && matchingContacts
								.size() >= 2)) {
					targetContact = (Contact) matchingContacts.get(1);
				} else if ((utterance.contains("3")
						|| utterance.contains(getString(R.string.three))) && matchingContacts
								.size() >= 3) {
					targetContact = (Contact) matchingContacts.get(2);
				}
				if (targetContact != null) {
					if (targetContact.phoneNumbers.size() > 3) {
						targetContact.phoneNumbers = new ArrayList(
								targetContact.phoneNumbers.subList(0, 3));
					}

					if (targetContact.phoneNumbers.size() == 1) {
						targetNumber = ((PhoneNumber) targetContact.phoneNumbers.get(0)).number;
						goToState(STATE_CALL_NUMBER);
					} else if (targetContact.phoneNumbers.size() > 1) {
						goToState(STATE_SELECTING_NUMBER);
					} else {
						speak(getString(R.string.callout_nonumber,
								targetContact.name));
						goToState(STATE_AWAITING_CONTACT);
					}
					// Stops at the first alternative that gave a contact, so the remaining ones
					// are not read.
					return;
				}
			}
			// No alternative named an option, so the contact choice is asked again.
			onSpeechError();
			break;
		case STATE_SELECTING_NUMBER:
			// Same digit or word matching as the contact choice, but against the target contact's
			// numbers, which are already capped at three.
			for (final String result : speechResults) {
				utterance = result.toLowerCase(Locale.getDefault());
				if (utterance.contains("1")
						|| utterance.contains(getString(R.string.one))) {
					targetNumber = ((PhoneNumber) targetContact.phoneNumbers.get(0)).number;
				} else if (utterance.contains("2")
						|| (utterance.contains(getString(R.string.two)) && targetContact.phoneNumbers
								.size() >= 2)) {
					targetNumber = ((PhoneNumber) targetContact.phoneNumbers.get(1)).number;
				} else if ((utterance.contains("3")
						|| utterance.contains(getString(R.string.three))) && targetContact.phoneNumbers
								.size() >= 3) {
					targetNumber = ((PhoneNumber) targetContact.phoneNumbers.get(2)).number;
				}
				if (targetNumber != null) {
					goToState(STATE_CALL_NUMBER);
					return;
				}
			}
			// No number was chosen, so the number choice is asked again.
			onSpeechError();
			break;
		default:
			break;

		}
	}

	@Override
	public void onStart() {
		// The command pattern less its last two characters is removed, case-insensitively, from
		// each lowercased match, and the rest is trimmed.
		String pattern = getString(commandRegex());
		String truncated = pattern.substring(0, pattern.length() - 2);
		ArrayList matchesList = new ArrayList();
		String replaced;
		for (String result : (ArrayList<String>) initialMatches) {
			replaced = result.toLowerCase(Locale.getDefault()).replaceAll(
					"(?i)" + truncated, "");
			replaced = replaced.trim();
			matchesList.add(replaced);
		}

		// The cleaned strings are wrapped under RESULTS_RECOGNITION so that onSpeechResults
		// handles them like recognizer output while the state is still STATE_AWAITING_CONTACT.
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
				matchesList);
		onSpeechResults(results);
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// Only the confirmation spoken in STATE_CALL_NUMBER carries this id, so dialling starts
		// only after the user has heard who is being called.
		if (utteranceId.equals("callout_calling")) {
			callNumber(targetNumber);
			finish();
		}
	}

	public void goToState(int newState) {
		// The state is saved before prompting, so a later error or resume replays this step.
		state = newState;

		String[] options;
		switch (state) {
		case STATE_AWAITING_CONTACT:
			speakAndListen(getString(awaitingContactPrompt()));
			// While waiting for a name, only the cancel phrase is set as expected.
			mService.setPhraseIds(new int[] { R.string.cancel_command });
			break;
		case STATE_SELECTING_CONTACT:
			// Builds one option string per contact for setPhrases alongside the spoken list. "Or"
			// goes after the second-to-last entry; with three contacts, that is after entry 2.
			options = new String[matchingContacts.size()];
			String spoken = "";

			spoken += getString(R.string.callout_selecting_contact_header);
			int numMatches = matchingContacts.size();
			String contactName;
			for (int i = 0; i < numMatches; i++) {
				contactName = ((Contact) matchingContacts.get(i)).name;
				options[i] = getString(R.string.callout_selecting_contact_options,
						contactName, (i + 1));
				spoken += getString(R.string.callout_selecting_contact_loop, (i + 1),
						contactName);
				if (i == numMatches - 2) {
					spoken += getString(R.string.or) + " ";
				}
			}
			speakAndListen(spoken,
					getString(R.string.callout_selecting_contact_header));
			mService.setPhrases(options);
			break;
		case STATE_SELECTING_NUMBER:
			// Uses the same layout as the contact list, but with the contact's numbers and their
			// digits spaced out for speech.
			int numNumbers = targetContact.phoneNumbers.size();
			options = new String[numNumbers];

			spoken = getString(R.string.callout_selecting_number_header,
					targetContact.name);
			String number;
			String spokenNumber;
			for (int i = 0; i < numNumbers; i++) {
				number = ((PhoneNumber) targetContact.phoneNumbers.get(i)).number;
				// Space out the digits so they are spoken one by one
				spokenNumber = number.replace("", " ");
				// replace("", " ") also adds a space at each end, for example "123" becomes " 1 2
				// 3 ", so trimming leaves "1 2 3".
				spokenNumber = spokenNumber.trim();
				options[i] = getString(R.string.callout_selecting_number_options, number,
						(i + 1));
				spoken += getString(R.string.callout_selecting_number_loop, (i + 1),
						spokenNumber);
				if (i == numNumbers - 2) {
					spoken += getString(R.string.or) + " ";
				}
			}
			speakAndListen(spoken, getString(R.string.callout_selecting_number_header,
					targetContact.name));
			mService.setPhrases(options);
			break;
		case STATE_CALL_NUMBER:
			// The utterance id is the one onUtteranceCompleted waits for before it dials.
			speak(getString(R.string.callout_calling, targetContact.name),
					"callout_calling");
			mService.setPhrases(new String[] { "" });
			break;
		default:
			break;
		}
	}

}
