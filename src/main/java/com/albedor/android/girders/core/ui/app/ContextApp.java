package com.albedor.android.girders.core.ui.app;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Application which provides easier way to access current / global application.
 * 
 */
public class ContextApp extends Application {

	private static ContextApp sInstance;

	
	/**
	 * The system constructs the Application. Only the first instance is kept, and getInstance
	 * returns null before that.
	 */
	public ContextApp() {
		if (sInstance == null) {
			sInstance = this;
		}
	}

	/**
	 * @return current application instance
	 */
	public static ContextApp getInstance() {
		return sInstance;
	}
		
	/**
	 * Sends local broadcasts to the application.
	 * 
	 * @param intent the intent
	 */
	public void sendLocalBroadcast(Intent intent) {
		// Uses the stored instance as the context, not this.
		LocalBroadcastManager.getInstance(sInstance).sendBroadcast(intent);
	}
	
}
