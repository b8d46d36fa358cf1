package com.elrovex.jarvis.command;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Finds the contacts whose names fit what the recognizer heard. A contact scores one point for
 * each word of its name heard in an alternative, and wins outright when an alternative is its
 * whole name.
 */
public class ContactMatcher {

	static final int WHOLE_NAME = 100;

	/**
	 * Contacts with at least one phone number whose name scores above zero against any of the
	 * alternatives.
	 */
	public static ArrayList findMatchingContacts(Context context, ArrayList<String> heard) {
		ArrayList matches = new ArrayList();
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		if (cursor == null) {
			return matches;
		}
		LinkedHashMap<Long, Contact> contacts = new LinkedHashMap<Long, Contact>();
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			Contact contact = contacts.get(id);
			if (contact == null) {
				contact = new Contact(cursor.getString(1));
				contacts.put(id, contact);
			}
			contact.phoneNumbers.add(new PhoneNumber(cursor.getString(2)));
		}
		cursor.close();

		for (Contact contact : contacts.values()) {
			contact.score = 0;
			for (String alternative : heard) {
				contact.score = Math.max(contact.score, score(contact.name, alternative));
			}
			if (contact.score > 0) {
				matches.add(contact);
			}
		}
		return matches;
	}

	static int score(String name, String heard) {
		if (name == null) return 0;
		String fullName = name.toLowerCase(Locale.getDefault()).trim();
		ArrayList<String> heardWords = new ArrayList<String>();
		Collections.addAll(heardWords, heard.toLowerCase(Locale.getDefault()).trim().split("\\s+"));
		if (fullName.equals(String.join(" ", heardWords))) {
			return WHOLE_NAME;
		}
		int score = 0;
		for (String word : fullName.split("\\s+")) {
			if (heardWords.contains(word)) score++;
		}
		return score;
	}

	// best score first, then by name
	public static void sortContacts(ArrayList contacts) {
		Collections.sort((ArrayList<Contact>) contacts, new Comparator<Contact>() {
			@Override
			public int compare(Contact a, Contact b) {
				if (a.score != b.score) return b.score - a.score;
				return a.name.compareToIgnoreCase(b.name);
			}
		});
	}

	// keeps only the contacts that share the best score; expects a sorted list
	public static void filterContacts(ArrayList contacts) {
		if (contacts.isEmpty()) return;
		int best = ((Contact) contacts.get(0)).score;
		for (Iterator it = contacts.iterator(); it.hasNext();) {
			if (((Contact) it.next()).score < best) it.remove();
		}
	}
}
