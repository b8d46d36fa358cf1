package com.elrovex.jarvis;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Links the activity and the service in both directions once the bind completes.
 */
class JarvisServiceConnection implements ServiceConnection {

	final JarvisActivity activity;

	JarvisServiceConnection(JarvisActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder serv) {
		// The binder is assumed to be this app's JarvisBinder, so only local binding works.
		activity.service = ((JarvisBinder) serv).getService();
		// setup class variables that rely on the service
		activity.service.setActivity(activity);
		// if the service is ready, call onServiceReady() directly
		if (activity.service.serviceReady) {
			activity.onServiceReady();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Only the activity's reference is cleared; the service keeps its activity until
		// clearActivity is called.
		activity.service = null;
	}
}
