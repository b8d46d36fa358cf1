/*
 * Stand-in for the store's billing service (a billing service, not rebuilt here). It answers
 * that nothing is bought; only a test's own call to setOwned makes it report a purchase, and
 * setSupported(false) makes it refuse billing.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

	private static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

	private final Context context;
	private final ArrayList<String> owned = new ArrayList<String>();
	private boolean supported = true;

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	public void setOwned(String sku) {
		owned.add(sku);
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return supported ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Intent purchase = new Intent(PURCHASE_ACTION).putExtra("sku", sku)
				.putExtra("developerPayload", developerPayload);
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
				PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>());
		return bundle;
	}
}
