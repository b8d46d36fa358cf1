package com.elrovex.jarvis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

// on receipt of a text Message
public class SMSReceiver extends BroadcastReceiver {

	/**
	 * Set in onReceive; lookupContactName depends on it having been set first.
	 */
	private Context appContext;

	// returns contact name of contact with number "number", or "number" on failure
	public String lookupContactName(String number) {
		// define Uri and ContentResolver to look up number(display name) of calling number
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = appContext.getApplicationContext().getContentResolver().query(uri,
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		String ret = number;
		while (cursor.moveToNext()) {
			ret = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
		}
		cursor.close();
		return ret;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("JarvisService", "received text message");
		appContext = context;
		// One broadcast can carry several PDUs. Each one becomes a separate IncomingText command,
		// so a multipart text produces one command per part.
		if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;
			if (bundle != null) {
				// Retrieve the SMS Messages received
				Object[] pdus = (Object[]) bundle.get("pdus");
				msgs = new SmsMessage[pdus.length];
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

					String origAddr = msgs[i].getOriginatingAddress();
					String body = msgs[i].getMessageBody();
					// Milliseconds since the epoch, passed as a decimal string.
					String timeStamp = Long.toString(msgs[i].getTimestampMillis());
					// returns the name of the associated contact if successful and
					// returns number if no contact is found
					String dispName = lookupContactName(origAddr);

					// Build the intent to send to JarvisService
					Bundle sendBundle = new Bundle();
					sendBundle.putString("commandName", "IncomingText");
					sendBundle.putString("originAddress", origAddr);
					sendBundle.putString("body", body);
					sendBundle.putString("displayName", dispName);
					sendBundle.putString("timeStamp", timeStamp);
					Intent sendIntent = new Intent(context, JarvisService.class);
					sendIntent.setAction("com.elrovex.jarvis.NEW_COMMAND");
					sendIntent.putExtras(sendBundle);
					context.startService(sendIntent);
				}
			}
		}
	}

}
