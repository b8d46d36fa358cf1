package com.elrovex.jarvis.command;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Follows the call that a PendingCall command announced: once answered the audio is set for the
 * call, and when the call is over the command finishes, which restores ring and audio.
 */
class PhoneCallListener extends PhoneStateListener {

	final PendingCall command;

	PhoneCallListener(PendingCall command) {
		this.command = command;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
			if (command.handlingCalls) {
				command.audioLock(true);
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			command.finish();
			break;
		}
	}
}
