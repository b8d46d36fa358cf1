package com.elrovex.jarvis.command;

/**
 * One phone number of a Contact.
 */
public class PhoneNumber {
	public final String number;

	PhoneNumber(String number) {
		this.number = number;
	}
}
