/*
 * Binder that returns the JarvisService it was built with, so a bound client can call the service
 * directly.
 */
package com.elrovex.jarvis;

import android.os.Binder;

public class JarvisBinder extends Binder {

	final JarvisService service;

	public JarvisBinder(JarvisService jarvisService) {
		this.service = jarvisService;
	}

	JarvisService getService() {
		return this.service;
	}
	
}
