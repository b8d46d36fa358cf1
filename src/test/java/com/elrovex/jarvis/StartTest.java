/*
 * Checks how the app starts. On a first launch, speech data is installed before the service is
 * bound. A missing SD card, missing TTS data and a missing speech recognizer each show a dialog.
 * The TTS and recognizer cases hand an intent out of the app and check again when its result comes
 * back. A warning toast about another messaging app is shown only once. Most tests go through
 * Phone, which records started activities and outgoing intents.
 */
package com.elrovex.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.tts.TextToSpeech;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunInstallsSpeechDataThenBindsTheReadyService() {
		Phone phone = new Phone();
		JarvisActivity activity = phone.launch();

		// The launched JarvisActivity comes first, then InstallerActivity, then a second
		// JarvisActivity, and the first two are finishing.
		assertEquals(3, phone.activities.size());
		InstallerActivity installer = (InstallerActivity) phone.activities.get(1);
		ProgressBar bar = installer.findViewById(R.id.pb_Installer);
		assertEquals(100, bar.getProgress());
		// The bar at 100 and installedBytes equal to assetSize show that every asset byte was
		// copied.
		assertEquals(installer.assetSize, installer.installedBytes);
		assertTrue(installer.isFinishing());
		assertTrue(phone.activities.get(0).isFinishing());

		assertSame(activity, phone.activities.get(2));
		// Once bound, the activity and the service refer to each other and the service is ready.
		assertSame(phone.service, activity.service);
		assertTrue(activity.service.serviceReady);
		assertSame(activity, phone.service.activity);
		assertNotEquals("Android takes no foreground id 0", 0,
				shadowOf(phone.service).getLastForegroundNotificationId());
	}

	@Test
	public void noSdCardShowsTheNoCardDialog() {
		// Phone is not built here because its constructor would mount the card again. The state is
		// set before the installer is built so that the installer sees it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class,
				new Intent()).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(installer.getString(R.string.ia_nocard_title),
				shadowOf(dialog).getTitle().toString());
		// The dialog's positive button closes the installer.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(installer.isFinishing());
	}

	@Test
	public void missingTtsDataAsksToInstallItAndNoClosesTheApp() {
		Phone phone = new Phone();
		// This is set before launch because Phone answers the TTS data check while the activity
		// starts.
		phone.ttsCheckResult = TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA;
		JarvisActivity activity = phone.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.tts_not_installed_title),
				shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.run();
		// The install intent targets another package, so Phone records it in sent instead of
		// starting it.
		Intent install = phone.sent.get(0);
		assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", install.getAction());
		// the install comes back (request 1002): the data is checked again, still missing
		shadowOf(activity).receiveResult(install, Activity.RESULT_OK, null);
		phone.run();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Declining the second dialog finishes the activity without ever binding the service.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		phone.run();
		assertTrue(activity.isFinishing());
		assertEquals(null, activity.service);
	}

	@Test
	public void noSpeechRecognizerOffersTheStoreThenChecksAgain() {
		Phone phone = new Phone();
		Intent recognition = new Intent(RecognitionService.SERVICE_INTERFACE);
		// Removing the only resolver for the recognition service leaves the app without a
		// recognizer.
		shadowOf(phone.app.getPackageManager()).removeResolveInfosForIntent(recognition,
				"com.google.android.voicesearch");
		JarvisActivity activity = phone.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.voice_unsupported_title),
				shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.run();
		Intent store = phone.sent.get(0);
		// The positive button sends a store intent for the recognizer's package.
		assertEquals("market://details?id=com.google.android.voicesearch", store.getDataString());
		assertEquals(null, activity.service);

		// The recognizer is put back before the store result returns, so the recheck finds it and
		// binds the service.
		phone.installRecognizer();
		shadowOf(activity).receiveResult(store, Activity.RESULT_OK, null);
		phone.run();
		assertTrue(activity.service.serviceReady);
	}

	@Test
	public void anotherMessagingAppIsWarnedAboutOnce() {
		Phone phone = new Phone();
		// Installing a package under this name is enough for the app to warn about another
		// messaging app.
		PackageInfo goSms = new PackageInfo();
		goSms.packageName = "com.jb.gosms";
		shadowOf(phone.app.getPackageManager()).installPackage(goSms);
		phone.launch();
		assertEquals(phone.app.getString(R.string.non_stock_messager_warning),
				ShadowToast.getTextOfLatestToast());
		phone.launch();
		// The toast count stays at 1 after a second launch, so the warning is remembered across
		// launches.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
