/*
 * Asks by voice whether to upgrade. A yes starts the app's activity with a purchase action and
 * finishes; a no just finishes. The single state is re-entered through goToState whenever no
 * candidate matches or recognition fails, which repeats the question.
 */
package com.elrovex.jarvis.command;

import android.content.Intent;
import android.os.Bundle;

import com.elrovex.jarvis.JarvisService;
import com.elrovex.jarvis.R;

import java.util.ArrayList;

public class NotPremiumUser extends Command {
	private static final int PRIORITY = 0;
	private static final int STATE_AWAITING_YESNO = 0;
	private int state = STATE_AWAITING_YESNO;

	public NotPremiumUser(JarvisService jarvisService, Bundle data) {
		super(jarvisService, data, PRIORITY);
	}

	@Override
	protected void onStart() {
		goToState(STATE_AWAITING_YESNO);
	}

	@Override
	protected void onSpeechResults(Bundle results) {
		ArrayList<String> matches = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
		switch (state) {
			case STATE_AWAITING_YESNO:
				// Candidates are compared as recognized, without lowercasing, by substring
				// containment; yes is tested first.
				for (String s : matches) {
					if (s.contains(getString(R.string.yes))) {
						purchaseUpgrade();
						// The command ends right after launching the activity and does not wait
						// for its result.
						this.finish();
						return;
					}
					
					if (s.contains(getString(R.string.no))) {
						this.finish();
						return;
					}
				}
				
				onSpeechError();
				break;
		}
	}
	
	@Override
	protected void onSpeechError() {
		goToState(state);
	}

	/**
	 * The parameter shadows the field, hence the explicit this.state.
	 */
	private void goToState(int state) {
		this.state = state;
		
		switch (state) {
			case STATE_AWAITING_YESNO:
				speakAndSphinxListen(getString(R.string.notpremium_asktoupgrade));
				mService.setPhraseIds(new int[] { R.string.yes, R.string.no });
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
	}

	private void purchaseUpgrade() {
		Intent startApp = new Intent(mService.getBaseContext(), com.elrovex.jarvis.JarvisActivity.class);
		// Needed because the activity is started from the application context rather than from an
		// activity.
		startApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startApp.setAction("com.elrovex.jarvis.PURCHASE_UPGRADE");
        mService.getApplication().startActivity(startApp);
	}
}
