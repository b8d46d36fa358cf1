/*
 * Drives the keyword spotter and the speech recognizer through Phone. A long press starts spotting
 * without speaking. Only the wake-up phrase moves the service on, and after a command is answered
 * it returns to spotting. A tap then clears everything. The second test shows that recognizer
 * errors restart listening, that a timeout after an unknown command gives the not-found prompt,
 * and that silence after ready-for-speech stops the recognizer.
 */
package com.elrovex.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keyword spotting after a long press, stopping with a tap, and listening errors. */
@RunWith(RobolectricTestRunner.class)
public class SpottingTest {

	private final Phone phone = new Phone();

	@Test
	public void longPressSpotsForTheWakeUpPhraseAndReturnsToSpotting() {
		phone.returning();
		phone.longPress();
		assertEquals(1, phone.service.state);
		assertTrue(phone.spotter().isListening());
		assertTrue("the long press is no tap", phone.spoken().isEmpty());
		// Any phrase other than the wake-up phrase leaves the state and the spotter unchanged.
		phone.say("hello there");
		assertEquals(1, phone.service.state);
		assertTrue(phone.spotter().isListening());
		phone.say("WAKE UP JARVIS");
		assertEquals(2, phone.service.state);
		assertEquals("JARVIS Online", phone.lastSaid());
		phone.say("what time is it");
		assertTrue(phone.lastSaid().startsWith("It is "));
		assertEquals(1, phone.service.state);
		assertTrue(phone.spotter().isListening());

		// A partial result that holds the wake-up phrase among other words is enough to wake
		// Jarvis.
		phone.recognizer().triggerOnPartialResults(Phone.results("so WAKE UP JARVIS now"));
		phone.run();
		assertEquals(2, phone.service.state);
		// This tap stops everything: the queued commands and listenAfterFinish are cleared and
		// spotting stops.
		phone.tap();
		assertEquals(0, phone.service.state);
		assertFalse(phone.service.listenAfterFinish);
		assertTrue(phone.service.commandQueue.isEmpty());
		assertFalse(phone.spotter().isListening());
	}

	@Test
	public void errorsListenAgainAndSilenceStopsTheRecognizer() {
		phone.awake();
		// The flag is cleared by hand, so the assertion shows that the no-match error itself
		// restarted listening.
		phone.recognizer().listening = false;
		phone.recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertTrue(phone.recognizer().listening);

		phone.say("fly me to the moon");
		assertEquals(3, phone.service.state);
		// A speech timeout while the state is 3 speaks the second not-found line.
		phone.recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		phone.run();
		assertEquals(phone.app.getString(R.string.commandnotfound_showlist2), phone.lastSaid());

		phone.tap();
		phone.longPress();
		// The spotter is stopped by hand, so only the error handler can have restarted it.
		phone.spotter().stop();
		phone.recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertTrue(phone.spotter().isListening());

		phone.tap();
		phone.tap();
		assertTrue(phone.recognizer().listening);
		phone.recognizer().triggerOnReadyForSpeech(new Bundle());
		// Five seconds of silence after ready-for-speech are enough for the service to stop the
		// recognizer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(phone.recognizer().listening);
	}
}
