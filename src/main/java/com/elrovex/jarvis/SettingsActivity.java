/*
 * Shows the preference screen built from the XML resource and reacts to edits while it is visible.
 * The wakeup response entry's summary mirrors its stored text, and toggling the car-dock
 * preference enables or disables the CarDockReceiver component. The change listener is registered
 * in onResume and unregistered in onPause. A car-dock change made while this screen is paused
 * therefore does not toggle the component, though the summary is refreshed on the next resume.
 */
package com.elrovex.jarvis;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private EditTextPreference wakeupPreference;

	// enables CarDockReceiver class if user preferences indicate that they want
	// the app to start by default upon connecting to a car system
	private void setCarDockReceiverEnabled(boolean enabled) {
		// Starts as disabled, so only a true flag enables the receiver.
		int componentSetting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		if (enabled) {
			componentSetting = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		}
		ComponentName carReceiver = new ComponentName(this,
				CarDockReceiver.class);
		// DONT_KILL_APP keeps the app process alive when the component state changes.
		getPackageManager().setComponentEnabledSetting(carReceiver,
				componentSetting, PackageManager.DONT_KILL_APP);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// The cast requires the "wakeup_response" entry in the XML to be an EditTextPreference.
		wakeupPreference = (EditTextPreference) getPreferenceScreen()
				.findPreference("wakeup_response");

		// Network TTS is only offered from API 16 on
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			PreferenceCategory generalSettings = (PreferenceCategory) findPreference("general_settings");
			generalSettings.removePreference(findPreference("network_tts"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the preference change listener
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		wakeupPreference
				.setSummary(getPreferenceScreen().getSharedPreferences()
						.getString("wakeup_response", "JARVIS Online"));
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys other than these two are ignored here.
		if (key.equals("wakeup_response")) {
			wakeupPreference.setSummary(sharedPreferences.getString(key,
					"JARVIS Online"));
		} else if (key.equals("enable_on_cardock")) {
			// The stored value is passed on, or false when the key has no value.
			setCarDockReceiverEnabled(sharedPreferences.getBoolean(
					"enable_on_cardock", false));
		}

	}
}
