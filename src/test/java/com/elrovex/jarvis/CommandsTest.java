/*
 * Plays whole spoken conversations against the app through the Phone helper and checks what it
 * says back, what it sends and where the service's state ends. Each test starts the service with
 * awake(), or launch() then tap(), and feeds recognizer results with say(). It then reads the last
 * spoken line, the sent intents, car mode in preferences, the SMS manager or the content resolver.
 * Commands run through the real command classes and ContactMatcher, so the contact tests depend on
 * its scoring.
 */
package com.elrovex.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Every command reached from the awake state, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

	private static final String COMMAND_PAGE = "http://www.assistant-commands.example/commands.html";
	private final Phone phone = new Phone();

	private Intent lastSent() {
		return phone.sent.get(phone.sent.size() - 1);
	}

	private boolean carMode() {
		return PreferenceManager.getDefaultSharedPreferences(phone.app)
				.getBoolean("carmode_enabled", false);
	}

	/**
	 * Owning the pro product unlocks the premium commands used below: calling, texting and chat.
	 */
	private void premium() {
		phone.billing.setOwned("com.elrovex.jarvis.jarvis_pro");
	}

	@Test
	public void firstTapRunsTheIntroductionTour() {
		phone.launch();
		phone.tap();
		// The tour asks for a real command, and anything else gets a shorter prompt until the
		// command is heard.
		assertEquals("Try one now. Say enable car mode.", phone.lastSaid());
		phone.say("make me a sandwich");
		assertEquals("Say enable car mode.", phone.lastSaid());
		phone.say("enable car mode");
		assertTrue(carMode());
		assertTrue(phone.spoken().contains("Car mode enabled."));
		// The car mode confirmation is spoken but is not the last line, because the tour moves
		// straight on to the cancel lesson.
		assertEquals("To stop any command, say Cancel. Try it now.", phone.lastSaid());
		phone.say("hello");
		assertEquals("Say Cancel.", phone.lastSaid());
		phone.say("cancel");
		assertEquals("Command canceled.", phone.lastSaid());
		assertEquals(0, phone.service.state);
	}

	@Test
	public void wakingSpeaksTheResponseAndTimeIsTold() {
		phone.awake();
		assertEquals(2, phone.service.state);
		assertEquals("JARVIS Online", phone.lastSaid());
		phone.say("what time is it");
		// The clock part is matched by a pattern because DateFormat follows the device's 12- or
		// 24-hour setting, which may add a suffix before the final full stop.
		assertTrue(phone.lastSaid(), phone.lastSaid().matches("It is \\d{1,2}:\\d\\d.*\\."));
		assertEquals(0, phone.service.state);
	}

	@Test
	public void carModeIsToggledByVoice() {
		phone.awake();
		phone.say("enable car mode");
		assertTrue(carMode());
		assertEquals("Car mode enabled.", phone.lastSaid());
		// A tap starts a new command; a phrase that does not fit the enable pattern turns car mode
		// off.
		phone.tap();
		phone.say("turn off car mode");
		assertFalse(carMode());
		assertEquals("Car mode disabled.", phone.lastSaid());
	}

	@Test
	public void commandListOpensTheCommandPage() {
		phone.awake();
		phone.say("what can I say");
		assertEquals(Intent.ACTION_VIEW, lastSent().getAction());
		assertEquals(COMMAND_PAGE, lastSent().getDataString());
		assertEquals(0, phone.service.state);
	}

	@Test
	public void unknownSpeechOffersTheCommandList() {
		phone.awake();
		phone.say("fly me to the moon");
		// Unrecognized speech offers the command list and waits for yes or no.
		assertEquals(phone.app.getString(R.string.commandnotfound_showlist), phone.lastSaid());
		phone.say("maybe");
		// An answer that is neither yes nor no keeps the question open, with yes and no as the
		// expected phrases.
		assertEquals(List.of("yes", "no"), phone.service.getPhrases());
		phone.say("yes");
		assertEquals(COMMAND_PAGE, lastSent().getDataString());
		phone.tap();
		phone.say("fly me to the moon");
		phone.say("no");
		// Saying no opens nothing, so the only intent sent is the command page from before.
		assertEquals(1, phone.sent.size());
		assertEquals(0, phone.service.state);
	}

	@Test
	public void stoppingTheServiceMidCommandFreesTheScreenAndSounds() {
		phone.awake();
		phone.say("fly me to the moon");
		PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(phone.service, "wakeLock");
		assertTrue(wakeLock.isHeld());
		// While a command waits, the service holds a wake lock and mutes notification sounds;
		// destroying the service must release both.
		assertTrue(JarvisService.audioManager.isStreamMute(AudioManager.STREAM_NOTIFICATION));
		phone.serviceController.destroy();
		assertFalse(wakeLock.isHeld());
		assertFalse(JarvisService.audioManager.isStreamMute(AudioManager.STREAM_NOTIFICATION));
	}

	@Test
	public void cancelPhraseCancelsAndTheTourCanBeAskedFor() {
		phone.awake();
		phone.say("never mind");
		assertEquals("Command canceled.", phone.lastSaid());
		assertEquals(0, phone.service.state);
		phone.tap();
		phone.say("introduce yourself");
		// The tour's list of commands is the line spoken just before the last one.
		assertEquals(phone.app.getString(R.string.intro_commandsusay), phone.spoken().get(phone.spoken().size() - 2));
	}

	@Test
	public void callOutCallsOneMatchAtOnceAndOffersSeveral() {
		premium();
		phone.contacts.add("Alice Smith", "5551234");
		phone.contacts.add("Bob Jones", "5552000", "5552001");
		phone.contacts.add("Bob Stone", "5553000");
		phone.awake();
		// Only Alice Smith shares words with the request, so she is the single match, and with one
		// number she is called without any questions.
		phone.say("call alice smith");
		assertEquals("Calling Alice Smith.", phone.lastSaid());
		assertEquals(Intent.ACTION_CALL, lastSent().getAction());
		assertEquals("tel:5551234", phone.sent.get(0).getDataString());

		phone.tap();
		// Bob Jones and Bob Stone each score one for the word bob and Alice scores none. Sorting
		// breaks the tie by name and filtering keeps both, so they are offered in that order.
		phone.say("call bob");
		assertEquals("Which contact? 1, Bob Jones. or 2, Bob Stone. ", phone.lastSaid());
		// Bob Jones has two numbers, so choosing him leads to a question about which one; saying
		// two then picks 5552001.
		phone.say("one");
		assertTrue(phone.lastSaid().startsWith("Which number for Bob Jones?"));
		phone.say("two");
		assertEquals("tel:5552001", phone.sent.get(1).getDataString());

		phone.tap();
		phone.say("call zed");
		// With no match the service says so and then asks again for a contact.
		assertTrue(phone.spoken().contains("I could not find zed in your contacts."));
		assertEquals("Who would you like to call?", phone.lastSaid());
	}

	@Test
	public void sendTextFindsTheContactTakesTheMessageAndSendsIt() {
		premium();
		phone.contacts.add("Alice Smith", "5551234");
		phone.awake();
		// A single match with one number goes straight to asking for the message, at the point
		// where CallOut would place the call.
		phone.say("send a text to alice");
		assertEquals("What is the message for Alice Smith?", phone.lastSaid());
		phone.say("running late");
		assertEquals("You said: running late. Shall I send it?", phone.lastSaid());
		// Saying no discards the message and asks for it again, so only the second message is
		// sent.
		phone.say("no");
		assertEquals("What is the message for Alice Smith?", phone.lastSaid());
		phone.say("see you soon");
		phone.say("yes");
		assertEquals("Message sent.", phone.lastSaid());
		assertEquals(List.of("see you soon"), shadowOf(SmsManager.getDefault())
				.getLastSentMultipartTextMessageParams().getParts());
		assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
				.getDestinationAddress());
		// The sent message is also recorded in the sent box through the content resolver.
		assertEquals("content://sms/sent", shadowOf(phone.app.getContentResolver())
				.getInsertStatements().get(0).getUri().toString());
	}

	@Test
	public void premiumCommandsAskOtherUsersToUpgrade() {
		phone.awake();
		phone.say("call alice");
		// Without the pro product a premium command asks the user to upgrade; saying no ends it
		// with nothing sent.
		assertEquals(phone.app.getString(R.string.notpremium_asktoupgrade), phone.lastSaid());
		phone.say("no");
		assertEquals(0, phone.service.state);
		assertTrue(phone.sent.isEmpty());

		phone.tap();
		// Saying yes to the same offer, made here for chat, starts the purchase of the pro
		// product.
		phone.say("let's chat");
		phone.say("yes");
		assertEquals("com.elrovex.jarvis.jarvis_pro", lastSent().getStringExtra("sku"));
	}
}
