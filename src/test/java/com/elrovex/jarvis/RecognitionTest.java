package com.elrovex.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How what was heard picks a command: alternatives in order, the first match wins. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

	private final Phone phone = new Phone();

	@Test
	public void theFirstAlternativeThatMatchesPicksTheCommand() {
		phone.awake();
		phone.service.handleRecognition(Phone.results("hum", "what time is it", "never mind"));
		phone.run();
		assertTrue(phone.lastSaid(), phone.lastSaid().startsWith("It is "));

		phone.tap();
		phone.service.handleRecognition(Phone.results("never mind", "what time is it"));
		phone.run();
		assertEquals("Command canceled.", phone.lastSaid());

		// a free user's premium command is matched first, then turned into the upgrade offer
		phone.tap();
		phone.service.handleRecognition(Phone.results("call alice", "what time is it"));
		phone.run();
		assertEquals(phone.app.getString(R.string.notpremium_asktoupgrade), phone.lastSaid());
	}
}
