/*
 * Stand-in for the Flurry analytics SDK: analytics is an outside service that is not rebuilt here, and the served
 * SDK versions have no onStartSession(Context, String). It keeps the calls the app makes and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context) {
        Log.d(TAG, "session started");
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended");
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, eventId);
    }
}
