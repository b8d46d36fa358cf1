/*
 * Fills ContactsStandIn with four contacts and runs ContactMatcher on heard alternatives in three
 * steps: findMatchingContacts collects contacts whose name words match, sortContacts orders them
 * by how well they fit, and filterContacts keeps the best. The call order matters, because
 * filtering relies on the sorted list.
 */
package com.elrovex.jarvis.command;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactMatcherTest {

	/**
	 * The matcher works on a raw ArrayList, so each element is cast to Contact to read its name.
	 */
	private static List<String> names(ArrayList contacts) {
		List<String> names = new ArrayList<>();
		for (Object contact : contacts) names.add(((Contact) contact).name);
		return names;
	}

	@Test
	public void matchesNameWordsSortsByFitAndKeepsTheBest() {
		ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class,
				ContactsContract.AUTHORITY);
		contacts.add("Bob Stone", "5553000");
		contacts.add("Bob Jones", "5552000", "5552001");
		contacts.add("Alice Jones", "5551000");
		contacts.add("Carol", "5554000");

		ArrayList matches = ContactMatcher.findMatchingContacts(RuntimeEnvironment.getApplication(),
				new ArrayList<>(List.of("bob jones", "rob jones")));
		// The word "bob" or "jones" picks up three contacts in the order they were added, and
		// Carol matches none.
		assertEquals(List.of("Bob Stone", "Bob Jones", "Alice Jones"), names(matches));
		// The two numbers of Bob Jones come back as one Contact with both phone numbers.
		assertEquals(2, ((Contact) matches.get(1)).phoneNumbers.size());
		ContactMatcher.sortContacts(matches);
		// Bob Jones matches both words and comes first, ahead of the two one-word fits.
		assertEquals(List.of("Bob Jones", "Alice Jones", "Bob Stone"), names(matches));
		ContactMatcher.filterContacts(matches);
		// Filtering leaves only the best-fitting contact.
		assertEquals(List.of("Bob Jones"), names(matches));

		// a whole name beats partial fits; ties stay, sorted by name
		matches = ContactMatcher.findMatchingContacts(RuntimeEnvironment.getApplication(),
				new ArrayList<>(List.of("carol", "bob")));
		ContactMatcher.sortContacts(matches);
		assertEquals(List.of("Carol", "Bob Jones", "Bob Stone"), names(matches));
		ContactMatcher.filterContacts(matches);
		assertEquals(List.of("Carol"), names(matches));
	}
}
