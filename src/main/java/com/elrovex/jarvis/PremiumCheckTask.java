/*
 * Checks in the background whether the pro item is owned and records the answer on the service.
 * doInBackground asks the billing service for owned in-app purchases through billingHelper, which
 * must already be set. onPostExecute then reads that bundle on the UI thread. It sets premiumUser
 * and, for a user who is not premium, asks an attached activity to load an ad.
 */
package com.elrovex.jarvis;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

class PremiumCheckTask extends AsyncTask {

	final JarvisService service;

	PremiumCheckTask(JarvisService jarvisService) {
		this.service = jarvisService;
	}

	protected Bundle fetchPurchases(Void... arg0) {
		Bundle ownedItems;
		try {
			ownedItems = service.billingHelper.getPurchases(3,
					service.getPackageName(), "inapp", null);
		} catch (RemoteException e) {
			// A failed remote call becomes a bundle with response code -1, so the check below
			// skips it and premiumUser keeps its earlier value.
			ownedItems = new Bundle();
			ownedItems.putInt("RESPONSE_CODE", -1);
			e.printStackTrace();
		}
		return ownedItems;
	}

	protected void checkPremiumStatus(Bundle ownedItems) {
		int response = ownedItems.getInt("RESPONSE_CODE");
		// Only a 0 response changes premiumUser; the pro status depends only on whether its SKU is
		// in the owned item list.
		if (response == 0) {
			ArrayList<String> ownedSkus = ownedItems
					.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems
					.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems
					.getStringArrayList("INAPP_DATA_SIGNATURE");
			if (ownedSkus.contains("com.elrovex.jarvis.jarvis_pro")) {
				Logger.log("JarvisService", "Premium");
				service.premiumUser = true;
			} else {
				Logger.log("JarvisService", "Not Premium");
				service.premiumUser = false;
				if (service.activity != null) {
					service.activity.loadAd();
				}
			}
		}
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		// Runs off the UI thread, since getPurchases is a remote call.
		return fetchPurchases();
	}

	@Override
	protected void onPostExecute(Object result) {
		// The result is always the Bundle returned by fetchPurchases, so the cast holds.
		checkPremiumStatus((Bundle) result);
	}

}
