package com.elrovex.jarvis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver
{
	Context context = null;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		
		// Get the current call state, usually "OFFHOOK," "RINGING," or "IDLE".
		Bundle bundle = intent.getExtras();
		
		if(bundle != null)
		{
			String state = bundle.getString(TelephonyManager.EXTRA_STATE);
			
			if(state.equals(TelephonyManager.EXTRA_STATE_RINGING))
			{
				// Start the PendingCall command so we can allow the user to answer, 
				// ignore, or send to voicemail
				String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				if(incomingNumber != null)
				{
					Bundle newBundle = new Bundle();
	                newBundle.putString("commandName", "PendingCall");
	                newBundle.putString("phoneNumber", incomingNumber);
	                Intent commandIntent = new Intent(context, JarvisService.class);
	                commandIntent.setAction("com.elrovex.jarvis.NEW_COMMAND");
	                commandIntent.putExtras(newBundle);
	                context.startService(commandIntent);
				}            
			}
			
			if(state.equals(TelephonyManager.EXTRA_STATE_IDLE))
			{
				// Nothing to do when the phone goes idle
			}
			
			if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{
				// A call has been answered, but we don't have to do anything here
			}
		}
	}
}
