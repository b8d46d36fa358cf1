package com.elrovex.jarvis.command;

import android.content.Intent;
import android.os.Bundle;

import com.elrovex.jarvis.JarvisService;

/**
 * Base of every voice command. The service keeps commands in a queue sorted by priority, highest
 * first, and drives each one through start, pause, resume and finish. Subclasses speak through
 * the helpers here and react in the hooks.
 */
public abstract class Command implements Comparable<Command> {

	protected final JarvisService mService;
	final int priority;

	public volatile boolean finished = false;
	public volatile boolean paused = false;

	protected Command(JarvisService service, Bundle params, int priority) {
		this.mService = service;
		this.priority = priority;
	}

	/**
	 * Instantiates the command class of that name from this package, or returns null when there
	 * is none.
	 */
	public static Command getCommandFromName(JarvisService service, String name, Bundle params) {
		try {
			return (Command) Class.forName(Command.class.getPackage().getName() + "." + name)
					.getConstructor(JarvisService.class, Bundle.class)
					.newInstance(service, params);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	@Override
	public int compareTo(Command other) {
		return other.priority - priority;
	}

	public final void start() {
		onStart();
	}

	public final void pause() {
		paused = true;
		onPause();
	}

	public final void resume() {
		paused = false;
		onResume();
	}

	/**
	 * Ends the command and tells the service, which drops it and runs the next one.
	 */
	public final void finish() {
		if (finished) return;
		finished = true;
		onDestroy();
		Intent intent = new Intent(mService, JarvisService.class);
		intent.setAction("com.elrovex.jarvis.COMMAND_FINISHED");
		mService.startService(intent);
	}

	public final void speechError() {
		onSpeechError();
	}

	public final void speechResults(Bundle results) {
		onSpeechResults(results);
	}

	protected String getString(int resId) {
		return mService.getString(resId);
	}

	protected String getString(int resId, Object... args) {
		return mService.getString(resId, args);
	}

	protected void speak(String message) {
		speak(message, "");
	}

	protected void speak(String message, String utteranceId) {
		mService.setSpokenText(message);
		mService.speakWithId(message, utteranceId);
	}

	protected void speak(String message, String utteranceId, long silenceMs) {
		mService.setSpokenText(message);
		mService.speakWithIdThenSilence(message, utteranceId, silenceMs);
	}

	protected void speakAndListen(String message) {
		speakAndListen(message, message);
	}

	protected void speakAndListen(String message, String shownText) {
		mService.setSpokenText(shownText);
		mService.speakWithId(message, "listen");
	}

	protected void speakAndSphinxListen(String message) {
		speak(message, "sphinxlisten");
	}

	protected void speakAndFinish(String message) {
		speak(message, "finish");
	}

	protected void listen() {
		mService.startListening();
	}

	/**
	 * Called by the service for utterance ids it does not handle itself.
	 */
	public void onUtteranceCompleted(String utteranceId) {
	}

	protected abstract void onStart();

	// the other hooks do nothing unless a command needs them

	protected void onPause() {
	}

	protected void onResume() {
	}

	protected void onDestroy() {
	}

	protected void onSpeechError() {
	}

	protected void onSpeechResults(Bundle results) {
	}

	public void onOptionSelected(int which) {
	}
}
