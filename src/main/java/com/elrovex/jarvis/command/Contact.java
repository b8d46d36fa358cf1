package com.elrovex.jarvis.command;

import java.util.ArrayList;

/**
 * A contact from the phone's address book with its phone numbers, as found by ContactMatcher.
 */
public class Contact {
	public final String name;
	public ArrayList phoneNumbers = new ArrayList();
	// how well the name fits what was heard; set by ContactMatcher
	int score;

	Contact(String name) {
		this.name = name;
	}
}
