/*
 * Holds one command string and applies it to the service according to the service's state at run
 * time. Only states 2 and 3 react. Idle and keyphrase listening ignore every command, and so does
 * any string that a state does not recognise.
 */
package com.elrovex.jarvis;

import android.content.Intent;

class CommandRunnable implements Runnable {
	private final String command;
	final JarvisService service;

	CommandRunnable(JarvisService jarvisService, String command) {
		this.service = jarvisService;
		this.command = command;
	}

	@Override
	public void run() {
		switch (service.state) {
		case 0: // idle
			break;
		case 1: // listening for the keyphrase
			break;
		case 2: // listening for a command
			if (command.equals("startlisten")) {
				service.startListening();
			} else if (command.equals("finish")) {
				Intent i = new Intent(service, JarvisService.class);
				i.setAction("com.elrovex.jarvis.COMMAND_FINISHED");
				service.startService(i);
			}
			break;
		case 3: // running a command
			if (command.equals("finish")) {
				service.currentCommand.finish();
			} else if (command.equals("listen")) {
				service.startListening();
			} else if (command.equals("sphinxlisten")) {
				service.startKeywordSpotting();
			} else {
				// Any other string in this state is handed to the current command as the id of an
				// utterance that has finished.
				service.currentCommand.onUtteranceCompleted(command);
			}
			break;
		}
	}
}
