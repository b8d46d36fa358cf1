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
		Bundle b;
		Intent in;
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
		case TelephonyManager.CALL_STATE_RINGING:
			b = new Bundle();
			b.putString("commandName", "PendingCall");
			b.putString("phoneNumber", incomingNumber);
			in = new Intent(service, JarvisService.class);
			in.setAction("com.elrovex.jarvis.NEW_COMMAND");
			in.putExtras(b);
			service.startService(in);
			break;
		}
	}

}
