/*
 * Switches car mode when the dock state changes. Docking in a car turns it on through
 * JarvisService.setCarMode, and undocking turns it off. Any other dock state, or an intent with no
 * extras, leaves car mode as it is.
 */
package com.elrovex.jarvis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CarDockReceiver extends BroadcastReceiver 
{
	Context context = null;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		
		Bundle bundle = intent.getExtras();
		if(bundle != null)
		{
			// Check if we're docking, undocking, or just changed desktop mode
			switch(bundle.getInt(Intent.EXTRA_DOCK_STATE))
			{
			case Intent.EXTRA_DOCK_STATE_CAR:
				JarvisService.setCarMode(context, true);				
				break;
			case Intent.EXTRA_DOCK_STATE_UNDOCKED:
				JarvisService.setCarMode(context, false);
				break;
			default:
				break;
			}
		}
	}
}
