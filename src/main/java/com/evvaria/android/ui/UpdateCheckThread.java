/*
 * Background thread that runs the network update check and then broadcasts
 * evvaria.updateNavigation with a flag saying whether an app update is required. If the check
 * throws a RuntimeException or an IOException, the error is logged and no broadcast is sent.
 */
package com.evvaria.android.ui;

import android.content.Intent;
import android.util.Log;

import com.evvaria.android.App;
import com.evvaria.android.network.NetworksUpdateChecker;

import java.io.IOException;

/**
 * Thread which checks for available network updates in the background.
 */
public final class UpdateCheckThread
	extends Thread {

	private static final String LOG_TAG = "UpdateCheckThread";

	public UpdateCheckThread() {
		// The fixed thread name makes this worker easy to identify in thread dumps and logs.
		super("update-check-thread");
	}

	@Override
	public void run() {
		try {
			Log.i(LOG_TAG, "Checking for updates in update thread");

			final boolean appUpdateRequired = NetworksUpdateChecker.checkForUpdates();

	        //
	        // update the navigation
	        final Intent resultIntent = new Intent();
	        resultIntent.setAction("evvaria.updateNavigation");
	        resultIntent.putExtra("evvaria.appUpdateRequired",
	        		appUpdateRequired);
	        // The broadcast is sent through the application instance, so it does not depend on any
	        // activity still being alive when the check finishes.
	        App.getInstance().sendBroadcast(resultIntent);
	        Log.i(LOG_TAG, "Sent broadcast " + resultIntent);
		} catch (RuntimeException e) {
			Log.e("UpdateThread", "Error checking for updates", e);
		} catch (IOException e) {
			Log.e("UpdateThread", "Error checking for updates", e);
		}
	}
}
