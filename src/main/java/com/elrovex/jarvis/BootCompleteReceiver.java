/*
 * Restores car mode after the device boots: it reads the saved "carmode_enabled" preference, which
 * is false when absent, and passes it to JarvisService.setCarMode.
 */
package com.elrovex.jarvis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class BootCompleteReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final boolean carModeEnabled = PreferenceManager.
			getDefaultSharedPreferences(context).getBoolean("carmode_enabled", false);
		JarvisService.setCarMode(context, carModeEnabled);
	}
}
