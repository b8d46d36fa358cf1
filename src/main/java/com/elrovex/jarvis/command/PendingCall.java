/*
 * Handles an incoming call by voice. It mutes the ringer, looks up the caller's contact name and
 * asks whether to answer. On yes it broadcasts a headset-hook key event and a headset-plug event;
 * on no it only speaks. A call-state listener is registered in the constructor and removed in
 * onDestroy, which also unmutes the ringer and restores the audio mode and speakerphone saved in
 * onStart. The voice flow runs only when the CallReceiver component is explicitly enabled.
 */
package com.elrovex.jarvis.command;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.elrovex.jarvis.CallReceiver;
import com.elrovex.jarvis.JarvisService;
import com.elrovex.jarvis.R;

import java.util.ArrayList;
import java.util.Locale;

public class PendingCall extends Command {
	/**
	 * 101, above the 0 used by the other commands here.
	 */
	private static final int PRIORITY = 101;
	private static final int STATE_CONFIRMING_ANSWER = 0;
	private static final int STATE_ANSWERED = 1;
	private static final int STATE_IGNORING = 2;
	
	int state = STATE_CONFIRMING_ANSWER;
	/**
	 * Guard flags so audioLock and muteRing act only on a real change, and restoring undoes only
	 * what was applied.
	 */
	boolean isAudioLocked = false;
	boolean isRingMuted = false;
	/**
	 * Captured in onStart before any change and restored by audioLock(false).
	 */
	int oldAudioMode;
	boolean oldIsSpeakerPhoneOn;

	final boolean handlingCalls;
	final String phoneNumber;
	String displayName;
	
	private PhoneStateListener mPhoneStateListener = new PhoneCallListener(this);
	
	public PendingCall(JarvisService jarvisService, Bundle data) {
		super(jarvisService, data, PRIORITY);
		// Registered before onStart runs and unregistered in onDestroy.
		jarvisService.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		phoneNumber = data.getString("phoneNumber");
		
		// Read once at construction; later changes to the component do not affect this command.
		handlingCalls = isHandlingCalls();
	}

	@Override
	public void onStart() {
		// The call has already ended, so there is nothing to ask.
		if (mService.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			this.finish();
		} else {
			Log.d("IncomingCall Command", "phoneNumber: " + phoneNumber);
			// Numbers of three characters or fewer skip the voice flow, and so do calls while the
			// component is disabled.
			if (handlingCalls && phoneNumber.length() > 3) {
				muteRing(true);
				
				// Saved before anything alters the audio mode or speakerphone.
				oldAudioMode = JarvisService.audioManager.getMode();
				oldIsSpeakerPhoneOn = JarvisService.audioManager.isSpeakerphoneOn();
				
				displayName = getDisplayName(phoneNumber);
				
				goToState(STATE_CONFIRMING_ANSWER);
			}
		}
	}

	@Override
	public void onSpeechResults(Bundle results) {
		ArrayList<String> matches = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
		switch (state) {
		case STATE_CONFIRMING_ANSWER:
			for (String s : matches) {
				s = s.toLowerCase(Locale.getDefault());
				if (s.contains(getString(R.string.yes))) {
					speak(getString(R.string.pendingcall_answering));
					// ANSWERED and IGNORING have no case in onSpeechResults or goToState, so later
					// results and errors in these states do nothing.
					state = STATE_ANSWERED;
					
					answerPhone();

					return;
				} else if (s.contains(getString(R.string.no))) {
					state = STATE_IGNORING;
					// The ringer stays muted until onDestroy.
					speak(getString(R.string.pendingcall_ignoring));
					
					return;
				}
			}
			
			onSpeechError();
			break;
		}
	}
	
	private void answerPhone() {
       	// Broadcasts a headset-hook key-up as a media button event, ordered and limited to
       	// receivers holding CALL_PRIVILEGED.
       	Intent headsetHookIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
		headsetHookIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
		mService.sendOrderedBroadcast(headsetHookIntent, "android.permission.CALL_PRIVILEGED");
		
	    final Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
	    intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
	    // A state of 0 reports the headset as unplugged; the broadcast reaches only dynamically
	    // registered receivers.
	    intent.putExtra("state", 0);
	    intent.putExtra("name", "Headset");
	    try {
	      mService.sendOrderedBroadcast(intent, null);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	private void goToState(int newState) {
		state = newState;
		
		switch (state) {
			case STATE_CONFIRMING_ANSWER:
				// Unlike the other prompts shown, this one sets no phrase list.
				speakAndListen(getString(R.string.pendingcall_asktoanswer, displayName));
				break;
		}
	}

	@Override
	public void onSpeechError() {
		goToState(state);
	}


	@Override
	public void onDestroy() {
		mService.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Muting and locking only happen when calls are handled, so only then is there anything to
		// restore.
		if (handlingCalls) {
			muteRing(false);
			audioLock(false);
		}
	}

	@Override
	public void onOptionSelected(int selectedIndex) {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}
	
	
	/**
	 * Enabling switches to in-call mode and sets speakerphone from the preference, which defaults
	 * to on. Disabling restores the saved speakerphone first, then the saved mode. Repeating the
	 * same value is a no-op.
	 */
	final void audioLock(final boolean enable) {
		if (isAudioLocked != enable) {
			boolean speakerPhoneAutoOn = mService.preferences.getBoolean("speakerphone_auto_on", true);
			if (enable) {
				JarvisService.audioManager.setMode(AudioManager.MODE_IN_CALL);
				JarvisService.audioManager.setSpeakerphoneOn(speakerPhoneAutoOn);
			} else {
				JarvisService.audioManager.setSpeakerphoneOn(oldIsSpeakerPhoneOn);
				JarvisService.audioManager.setMode(oldAudioMode);
			}
			
			isAudioLocked = enable;
		}
	}
	
	private String getDisplayName(String phoneNumber) {
		// Falls back to the raw number when no contact matches. If several rows match, the last
		// one wins.
		String name = phoneNumber;
        Uri personUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        
        Cursor cur = mService.getApplicationContext().getContentResolver().query(personUri,
                new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
        while (cur.moveToNext()) {
            name = cur.getString(cur.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
        }
        cur.close();
        
        return name;
    }
	
	private void muteRing(final boolean enable) {
	    if (this.isRingMuted != enable) {
	        JarvisService.audioManager.setStreamMute(AudioManager.STREAM_RING, enable);
	        this.isRingMuted = enable;
	    }
	}
	
    private boolean isHandlingCalls() {
		ComponentName componentName = new ComponentName(mService, CallReceiver.class);

		// Only the explicit ENABLED setting counts; the DEFAULT setting returns false.
		int state = mService.getPackageManager().getComponentEnabledSetting(componentName);
		if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			return true;
		} else {
			return false;
		}
	}
}
