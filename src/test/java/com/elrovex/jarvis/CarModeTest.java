/*
 * Checks how car mode is switched on and off from the main menu, the settings screen, a car dock
 * broadcast and boot. It judges the results by what is visible outside the service: which
 * receivers the package manager has enabled, the ongoing notification and the stored preferences.
 * Preferences are written straight to the default shared preferences, and the tests expect the app
 * to react to those writes as they happen.
 */
package com.elrovex.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Car mode from the menu, the settings screen, the car dock and boot. */
@RunWith(RobolectricTestRunner.class)
public class CarModeTest {

	private final Phone phone = new Phone();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);

	/**
	 * A receiver counts as on only when it is explicitly enabled; a receiver left at its default
	 * state reads as off.
	 */
	private boolean enabled(Class<?> receiver) {
		return phone.app.getPackageManager().getComponentEnabledSetting(new ComponentName(
				phone.app, receiver)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	/**
	 * Looks up the app's notification with no tag and id 1; null means it was cancelled or never
	 * posted.
	 */
	private Notification notification() {
		NotificationManager manager = (NotificationManager) phone.app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(null, 1);
	}

	private boolean menuOffers(int id) {
		Menu menu = new PopupMenu(phone.activity, null).getMenu();
		phone.activity.onCreateOptionsMenu(menu);
		phone.activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isVisible();
	}

	@Test
	public void menuEnablesAndDisablesCarMode() {
		// With incoming calls turned off, enabling car mode must enable the text receiver but
		// leave the call receiver off.
		prefs.edit().putBoolean("receive_calls", false).commit();
		phone.returning();
		assertTrue(menuOffers(R.id.menu_enable_carmode));
		shadowOf(phone.activity).clickMenuItem(R.id.menu_enable_carmode);
		assertTrue(enabled(SMSReceiver.class));
		assertFalse(enabled(CallReceiver.class));
		assertEquals("Car mode", notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(phone.app.getString(R.string.notif_carmode_message),
				notification().extras.getString(Notification.EXTRA_TEXT));
		// The menu swaps its two car mode items, so only the one that fits the current mode is
		// visible.
		assertTrue(menuOffers(R.id.menu_disable_carmode));
		assertFalse(menuOffers(R.id.menu_enable_carmode));

		// Calls are turned back on before disabling to show that disabling turns both receivers
		// off whatever the call preference says, and that it removes the notification.
		prefs.edit().putBoolean("receive_calls", true).commit();
		shadowOf(phone.activity).clickMenuItem(R.id.menu_disable_carmode);
		assertFalse(enabled(SMSReceiver.class));
		assertFalse(enabled(CallReceiver.class));
		assertNull(notification());
	}

	@Test
	public void settingsEditEveryPreferenceAndReloadOnReturn() {
		phone.returning();
		shadowOf(phone.activity).clickMenuItem(R.id.menu_settings);
		phone.run();
		// Settings was started from the menu, so it is the newest activity the helper recorded.
		SettingsActivity settings = (SettingsActivity) phone.activities.get(phone.activities.size() - 1);
		for (String key : new String[] { "general_settings", "network_tts", "wakeup_response",
				"receive_texts", "receive_calls", "speakerphone_auto_on", "enable_on_cardock",
				"stay_awake" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		EditTextPreference wakeup = (EditTextPreference) settings.findPreference("wakeup_response");
		// The summary shows the default wake-up response and follows the text as it is edited.
		assertEquals("JARVIS Online", wakeup.getSummary());
		wakeup.setText("At your service");
		assertEquals("At your service", wakeup.getSummary());
		// Writing these preferences directly is enough: the dock receiver is enabled as soon as
		// enable_on_cardock is true, without going through the screen.
		prefs.edit().putBoolean("enable_on_cardock", true).putBoolean("stay_awake", true)
				.putBoolean("carmode_enabled", true).commit();
		assertTrue(enabled(CarDockReceiver.class));

		// Finishing settings hands the result back to the main activity. Its resume then reloads
		// the preferences: the wake lock is taken because stay_awake is set, and the call receiver
		// is enabled because carmode_enabled is now true.
		settings.finish();
		Intent request = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
		shadowOf(phone.activity).receiveResult(request, Activity.RESULT_OK, null);
		phone.jarvis.pause().resume();
		assertTrue(phone.activity.wakeLock.isHeld());
		assertTrue("car mode reloaded", enabled(CallReceiver.class));
		// Tapping speaks the edited wake-up response, which shows that the new text reached the
		// service.
		phone.tap();
		assertEquals("At your service", phone.lastSaid());

		prefs.edit().putBoolean("enable_on_cardock", false).commit();
		assertFalse(enabled(CarDockReceiver.class));
	}

	@Test
	public void carDockAndBootSetCarMode() {
		// This first car dock event is ignored because the dock receiver is still disabled in the
		// package manager.
		Intent dock = new Intent(Intent.ACTION_DOCK_EVENT);
		phone.broadcast(new Intent(dock).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
		assertFalse("off until enabled on car dock", prefs.getBoolean("carmode_enabled", false));
		phone.app.getPackageManager().setComponentEnabledSetting(new ComponentName(phone.app,
				CarDockReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		phone.broadcast(new Intent(dock).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
		assertTrue(prefs.getBoolean("carmode_enabled", false));
		// A desk dock leaves car mode as it was; only undocking turns it off, together with the
		// text receiver.
		phone.broadcast(new Intent(dock).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
		assertTrue(prefs.getBoolean("carmode_enabled", false));
		phone.broadcast(new Intent(dock).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
		assertFalse(prefs.getBoolean("carmode_enabled", false));
		assertFalse(enabled(SMSReceiver.class));

		// With car mode stored as on, boot restores the text receiver and the notification.
		prefs.edit().putBoolean("carmode_enabled", true).commit();
		phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(enabled(SMSReceiver.class));
		assertNotNull(notification());
	}
}
