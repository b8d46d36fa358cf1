/*
 * Drives the main activity and service through the in-app upgrade under Robolectric, using the
 * Phone helper's app, activity, service, billing and list of sent intents. Each test sets the
 * billing state first, then launches with returning(), then reads the premium flag, the ad view
 * and the options menu. Between them they cover a free user, a premium user and a device without
 * billing.
 */
package com.elrovex.jarvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upgrade, the premium check, the ad and billing errors. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private static final String PRO = "com.elrovex.jarvis.jarvis_pro";
	private final Phone phone = new Phone();

	/**
	 * Builds the options menu in the same order the system does, create then prepare, so item
	 * visibility reflects the current premium state. The popup menu only supplies an empty Menu to
	 * fill.
	 */
	private boolean menuOffersUpgrade() {
		Menu menu = new PopupMenu(phone.activity, null).getMenu();
		phone.activity.onCreateOptionsMenu(menu);
		phone.activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_upgrade).isVisible();
	}

	/**
	 * Hands the activity a purchase result carrying JSON purchase data. Only RESULT_OK for the pro
	 * product with the expected payload grants premium, as the next test checks case by case.
	 */
	private void purchased(int resultCode, String sku, String payload) {
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA",
				"{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\"}");
		phone.activity.onActivityResult(1000, resultCode, data);
	}

	@Test
	public void aFreeUserSeesTheAdAndUpgradesFromTheMenu() {
		phone.returning();
		assertFalse(phone.service.premiumUser);
		assertEquals(View.VISIBLE, phone.activity.adView.getVisibility());
		assertEquals("Ad", phone.activity.adView.getText().toString());
		assertTrue(menuOffersUpgrade());

		// The upgrade item starts the purchase, and the last intent sent names the product being
		// bought.
		shadowOf(phone.activity).clickMenuItem(R.id.menu_upgrade);
		phone.run();
		assertEquals(PRO, phone.sent.get(phone.sent.size() - 1).getStringExtra("sku"));
		// A cancelled result, a different product and a forged payload are each rejected, so the
		// ad stays visible.
		purchased(Activity.RESULT_CANCELED, PRO, "asd1jh98asdh");
		purchased(Activity.RESULT_OK, "com.elrovex.jarvis.other", "asd1jh98asdh");
		purchased(Activity.RESULT_OK, PRO, "forged");
		assertFalse(phone.service.premiumUser);
		assertEquals(View.VISIBLE, phone.activity.adView.getVisibility());
		purchased(Activity.RESULT_OK, PRO, "asd1jh98asdh");
		assertTrue(phone.service.premiumUser);
		assertEquals(View.GONE, phone.activity.adView.getVisibility());
		assertFalse(menuOffersUpgrade());
	}

	@Test
	public void aPremiumUserSeesNoAdAndNoUpgrade() {
		// Owning the product before launch means the ad view is never created, so it is null
		// rather than hidden.
		phone.billing.setOwned(PRO);
		phone.returning();
		assertTrue(phone.service.premiumUser);
		assertNull(phone.activity.adView);
		assertFalse(menuOffersUpgrade());
	}

	@Test
	public void billingNotSupportedShowsItsDialogWithHelp() {
		phone.billing.setSupported(false);
		phone.returning();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(phone.app.getString(R.string.billing_not_supported_title),
				shadowOf(dialog).getTitle().toString());
		// The negative button opens the help page, which is the first intent sent in this test.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		phone.run();
		assertEquals("https://support.google.com/googleplay/?hl=en&gl=us",
				phone.sent.get(0).getDataString());
	}
}
