/*
 * Stores the in-app billing interface on JarvisService once the connection is up, then decides
 * what follows. If billing is supported, it starts the service's premium check. Otherwise it shows
 * a dialog on the activity, if one is attached. On disconnect it clears the shared billingHelper,
 * so other code sees that no connection exists.
 */
package com.elrovex.jarvis;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

class BillingServiceConnection implements ServiceConnection {

	final JarvisService service;

	BillingServiceConnection(JarvisService jarvisService) {
		this.service = jarvisService;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.log("JarvisService", "Billing Service connected");
		// The interface goes on the service before the support query so that the premium check
		// started below can reach it through the service.
		this.service.billingHelper = IInAppBillingService.Stub.asInterface(service);

		int response;
		try {
			// Asks, for in-app billing API version 3, whether "inapp" purchases work for this
			// package; 0 is the success code.
			response = this.service.billingHelper.isBillingSupported(3,
					this.service.getPackageName(), "inapp");
		} catch (RemoteException e) {
			e.printStackTrace();
			// A failed remote call is turned into -1 so it takes the same path as unsupported
			// billing.
			response = -1;
		}

		if (response == 0) {
			this.service.checkPremiumStatus();
		} else if (this.service.activity != null) {
			this.service.activity.showDialog(1);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.service.billingHelper = null;
	}

}
