/*
 * Holds conversations with ChatServerStandIn on the local machine. chatting() owns the pro item,
 * wakes Jarvis and asks to chat, and then each line said afterwards goes to the server, whose echo
 * reply Jarvis speaks. The tests check the fields the server received, how a custid is carried
 * from one request to the next, and that the recognizer listens again afterwards.
 */
package com.elrovex.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrovex.jarvis.chat.ChatServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat through the stand-in chat server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PersonalityTest {

	private final Phone phone = new Phone();

	/**
	 * The opening reply is any of three personality responses, so the assertion accepts each of
	 * them and prints the actual line on failure.
	 */
	private void chatting() {
		phone.billing.setOwned("com.elrovex.jarvis.jarvis_pro");
		phone.awake();
		phone.say("let's chat");
		assertTrue(phone.lastSaid(), phone.lastSaid().equals(phone.app.getString(R.string.personality_response1))
				|| phone.lastSaid().equals(phone.app.getString(R.string.personality_response2))
				|| phone.lastSaid().equals(phone.app.getString(R.string.personality_response3)));
	}

	@Test
	public void repliesComeFromTheServerInOneConversation() throws Exception {
		ChatServerStandIn server = phone.chatServer();
		chatting();
		phone.say("hello robot");
		assertEquals("You said hello robot.", phone.lastSaid());
		phone.say("how are you");
		assertEquals("You said how are you.", phone.lastSaid());
		assertFalse(server.requests.get(0).containsKey("custid"));
		assertEquals("hello robot", server.requests.get(0).get("input"));
		assertEquals("PANDORABOTS_BOT_ID_EN", server.requests.get(0).get("botid"));
		// The first reply carried a custid, so the second request must send one back.
		String custid = server.requests.get(1).get("custid");
		assertTrue(custid != null && !custid.isEmpty());
		assertTrue(phone.recognizer().listening);
		server.stop();
	}

	@Test
	public void aReplyWithoutCustidAsksAgainAndAnUnreachableServerKeepsListening() throws Exception {
		ChatServerStandIn server = phone.chatServer();
		server.giveCustid = false;
		chatting();
		phone.say("hello");
		phone.say("again");
		assertEquals("You said again.", phone.lastSaid());
		// With giveCustid off, the first reply has no custid, so the next request again goes
		// without one.
		assertFalse(server.requests.get(1).containsKey("custid"));

		server.stop();
		phone.say("are you there");
		// With the server stopped, the last spoken line is empty and the state stays at 3, yet
		// listening resumes.
		assertEquals("", phone.lastSaid());
		assertEquals(3, phone.service.state);
		assertTrue(phone.recognizer().listening);
	}
}
