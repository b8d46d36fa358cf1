/*
 * Checks what happens when a text or a call arrives while car mode is on, and that nothing is
 * announced when car mode is off. Texts are built as raw SMS-DELIVER pdus and broadcast the way
 * the radio delivers them. Calls are simulated by setting the telephony shadow's call state and
 * broadcasting the matching phone state change. The call test shows an incoming call taking over
 * from a running command, pausing it, and handing control back once the call ends.
 */
package com.elrovex.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.GsmAlphabet;
import com.elrovex.jarvis.command.Command;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Texts and calls that arrive in car mode. */
@RunWith(RobolectricTestRunner.class)
public class IncomingTest {

	private final Phone phone = new Phone();

	/** A GSM SMS-DELIVER pdu, as the radio hands it over. */
	private static Intent text(String from, String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes.
		pdu.write(from.length());
		pdu.write(0x81);
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		// The number is written two digits per byte with each pair swapped, padded with F when its
		// length is odd. For example, 5551234 becomes 5551234F and is written from the pairs 55,
		// 15, 32 and F4.
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x00); // 7-bit alphabet
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x61, 0x11, 0, 0, 0 });
		// The body is packed seven bits per character, matching the alphabet byte above.
		pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(body));
		return new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
	}

	private void ring(int state) {
		// The shadow's call state is set before the broadcast, so anything that queries the
		// telephony manager while handling it sees the same state. The extra maps each call state
		// to its matching state string.
		shadowOf(phone.service.telephonyManager).setCallState(state, "5551234");
		phone.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state == TelephonyManager.CALL_STATE_RINGING
						? TelephonyManager.EXTRA_STATE_RINGING : state == TelephonyManager.CALL_STATE_IDLE
						? TelephonyManager.EXTRA_STATE_IDLE : TelephonyManager.EXTRA_STATE_OFFHOOK)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
	}

	@Test
	public void aTextIsAnnouncedReadAndAnswered() throws Exception {
		phone.contacts.add("Alice Smith", "5551234");
		JarvisService.setCarMode(phone.app, true);
		phone.broadcast(text("5551234", "lunch at noon"));
		// The sender's number is matched to a contact, so the name is spoken instead of the
		// digits.
		assertEquals("New text from Alice Smith. Shall I read it?", phone.lastSaid());
		phone.say("yes");
		assertEquals("Alice Smith says: lunch at noon. Would you like to reply?", phone.lastSaid());
		// Yes please is accepted as yes, so the next utterance is taken as the reply.
		phone.say("yes please");
		phone.say("on my way");
		assertEquals("You said: on my way. Shall I send it?", phone.lastSaid());
		phone.say("no");
		assertEquals("What is your reply?", phone.lastSaid());
		// The reply is 15 times 14 characters, 210 in all, which is more than one 160-character
		// 7-bit text can hold. It therefore goes out as two parts that join back into the full
		// reply.
		String reply = "see you there ".repeat(15);
		phone.say(reply);
		phone.say("yes");
		assertEquals("Message sent.", phone.lastSaid());
		List<String> parts = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts();
		assertEquals(reply, String.join("", parts));
		assertEquals(2, parts.size());
		assertEquals("content://sms/sent", shadowOf(phone.app.getContentResolver())
				.getInsertStatements().get(0).getUri().toString());

		// A sender who is not in the contacts is announced by number.
		phone.broadcast(text("5550000", "hi"));
		assertEquals("New text from 5550000. Shall I read it?", phone.lastSaid());
		phone.say("no");
		assertEquals("Okay.", phone.lastSaid());
		assertEquals(0, phone.service.state);
	}

	@Test
	public void aCallComesFirstIsAnsweredAndTheOtherCommandResumes() {
		phone.contacts.add("Alice Smith", "5551234");
		phone.awake();
		JarvisService.setCarMode(phone.app, true);
		// This leaves the command-not-found question pending, so the call below has something to
		// interrupt.
		phone.say("fly me to the moon");
		Command interrupted = phone.service.currentCommand;

		// Ringing pauses that command and mutes the ringer while the call is announced.
		ring(TelephonyManager.CALL_STATE_RINGING);
		assertEquals("Call from Alice Smith. Would you like to answer?", phone.lastSaid());
		assertTrue(interrupted.paused);
		assertTrue(JarvisService.audioManager.isStreamMute(AudioManager.STREAM_RING));
		phone.say("yes");
		assertEquals("Answering.", phone.lastSaid());
		// Answering sends a headset-hook media button broadcast, which is the first broadcast
		// recorded.
		Intent hook = shadowOf(phone.app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_BUTTON, hook.getAction());
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK,
				((KeyEvent) hook.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
		// Once off the hook, the call command turns the speakerphone on. When the line goes idle
		// the command finishes, restoring the speaker and ringer, and the interrupted command
		// becomes current again and is resumed.
		ring(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(JarvisService.audioManager.isSpeakerphoneOn());
		ring(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(JarvisService.audioManager.isSpeakerphoneOn());
		assertFalse(JarvisService.audioManager.isStreamMute(AudioManager.STREAM_RING));
		assertSame(interrupted, phone.service.currentCommand);
		assertFalse(interrupted.paused);

		// Declining does not end the call command at once; it waits for the idle state, after
		// which the same interrupted command is current again.
		ring(TelephonyManager.CALL_STATE_RINGING);
		phone.say("no");
		assertEquals("Ignoring the call.", phone.lastSaid());
		ring(TelephonyManager.CALL_STATE_IDLE);
		assertSame(interrupted, phone.service.currentCommand);
		phone.tap();
		assertEquals(0, phone.service.state);
	}

	@Test
	public void outsideCarModeNothingIsAnnounced() throws Exception {
		phone.contacts.add("Alice Smith", "5551234");
		phone.returning();
		phone.broadcast(text("5551234", "lunch at noon"));
		ring(TelephonyManager.CALL_STATE_RINGING);
		// Outside car mode neither the text nor the ringing call is announced, and the ringer is
		// not muted.
		assertTrue(phone.spoken().isEmpty());
		assertFalse(JarvisService.audioManager.isStreamMute(AudioManager.STREAM_RING));
	}
}
