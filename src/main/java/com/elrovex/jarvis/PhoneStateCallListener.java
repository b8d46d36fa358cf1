/*
 * Turns phone call state changes into a PendingCall command for the service. Ringing and off-hook
 * both send a NEW_COMMAND intent to JarvisService that carries the command name and the reported
 * number. A change to idle sends nothing.
 */
package com.elrovex.jarvis;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class PhoneStateCallListener extends PhoneStateListener {

	final JarvisService service;

	PhoneStateCallListener(JarvisService jarvisService) {
		this.service = jarvisService;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		Bundle bundle;
		Intent intent;
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
		// Off-hook falls through to ringing, so both states start the same command.
		case TelephonyManager.CALL_STATE_RINGING:
			bundle = new Bundle();
			bundle.putString("commandName", "PendingCall");
			bundle.putString("phoneNumber", incomingNumber);
			intent = new Intent(service, JarvisService.class);
			intent.setAction("com.elrovex.jarvis.NEW_COMMAND");
			intent.putExtras(bundle);
			service.startService(intent);
			break;
		}
	}

}
