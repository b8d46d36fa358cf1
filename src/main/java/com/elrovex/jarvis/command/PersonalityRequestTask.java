package com.elrovex.jarvis.command;

import android.os.AsyncTask;

/**
 * Asks the chat server off the main thread, then speaks its reply and listens again.
 */
class PersonalityRequestTask extends AsyncTask<String, Void, String> {

	final Personality personality;

	PersonalityRequestTask(Personality personality) {
		this.personality = personality;
	}

	@Override
	protected String doInBackground(String... input) {
		return personality.getResponse(input[0]);
	}

	@Override
	protected void onPostExecute(String reply) {
		personality.speakAndListen(reply);
	}
}
