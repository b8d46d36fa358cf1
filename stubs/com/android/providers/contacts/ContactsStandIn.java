/*
 * Stand-in for the phone's contacts provider (the system's, not part of the app). It keeps the
 * contacts a run gives it and answers the queries the app makes: the phone numbers with their
 * contacts (CommonDataKinds.Phone.CONTENT_URI) and PhoneLookup by number.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

public class ContactsStandIn extends ContentProvider {

	private final ArrayList<Object[]> phones = new ArrayList<Object[]>();
	private long lastId = 0;

	/** Adds a contact with its numbers. */
	public void add(String name, String... numbers) {
		lastId++;
		for (String number : numbers) {
			phones.add(new Object[] { lastId, name, number });
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String number = null;
		if (uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
			number = uri.getLastPathSegment();
		} else if (!uri.equals(Phone.CONTENT_URI)) {
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] phone : phones) {
			if (number != null && !PhoneNumberUtils.compare((String) phone[2], number)) {
				continue;
			}
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				if (projection[i].equals(Phone.CONTACT_ID) || projection[i].equals(Phone._ID)) {
					row[i] = phone[0];
				} else if (projection[i].equals(Phone.DISPLAY_NAME)) {
					row[i] = phone[1];
				} else if (projection[i].equals(Phone.NUMBER)) {
					row[i] = phone[2];
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
