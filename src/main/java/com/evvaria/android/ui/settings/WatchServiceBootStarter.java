/*
 * Starts the watch notifications service on every broadcast it receives; a RuntimeException from
 * startService is logged rather than thrown.
 */
package com.evvaria.android.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WatchServiceBootStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent serviceIntent = new Intent(context, WatchNotificationsService.class);
            context.startService(serviceIntent);
        } catch (RuntimeException ex) {
            Log.e("WatchSerBootS", "Error starting WatchServiceBootStarter", ex);
        }
    }
}
