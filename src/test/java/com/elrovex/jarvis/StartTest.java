package com.elrovex.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunInstallsSpeechDataThenBindsTheReadyService() {
		Phone phone = new Phone();
		JarvisActivity activity = phone.launch();

		assertEquals(3, phone.activities.size());
		InstallerActivity installer = (InstallerActivity) phone.activities.get(1);
		ProgressBar bar = installer.findViewById(R.id.pb_Installer);
		assertEquals(100, bar.getProgress());
		assertEquals(installer.assetSize, installer.installedBytes);
		assertTrue(installer.isFinishing());
		assertTrue(phone.activities.get(0).isFinishing());

		assertSame(activity, phone.activities.get(2));
		assertSame(phone.service, activity.service);
		assertTrue(activity.service.serviceReady);
		assertSame(activity, phone.service.activity);
	}

	@Test
	public void noSdCardShowsTheNoCardDialog() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class,
				new Intent()).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(installer.getString(R.string.ia_nocard_title),
				shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(installer.isFinishing());
	}
}
