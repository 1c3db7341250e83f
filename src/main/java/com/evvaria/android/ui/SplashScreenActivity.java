package com.evvaria.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.ads.AdsManager;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.network.NetworksUpdateChecker;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.storage.UnsecureStorage;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.home.WelcomeScreenActivity;
import com.evvaria.android.ui.settings.WatchNotificationsService;

import java.util.List;

/**
 * Startup screen. It loads settings, preloads schedules and checks for updates, then opens the
 * welcome or home screen and finishes itself.
 */
public class SplashScreenActivity extends AbstractStandardActivity {

    private static final String LOG_TAG = "SplashScreenActivity";

    /**
     * Minimum time from the start of loading until the next screen opens; the 200 ms start delay
     * in onCreate comes on top.
     */
    private static final int SPLASH_SCREEN_DURATION = 1000; // ms

    /**
     * Interval at which the application checks for available network updates (24 hours).
     */
    private static final int UPDATE_CHECK_INTERVAL = 24 * 60 * 60 * 1000;

    // Handler to run the loading and to close this splash screen afterwards.
    private static Handler mHandler = new Handler();

    private boolean goToWelcomeScreen = false;

    private final Runnable load = new Runnable() {
        public void run() {
            // Used as "now" for the active schedule query, for the update interval and for the
            // splash duration.
            final long loadingBeginTimestamp = System.currentTimeMillis();

            //
            // Load time format and time zone
            try {
                TimeUtils.loadTimeFormat(App.getInstance());
                TimeUtils.loadTimeZoneOffset();
            } catch (RuntimeException e) {
                // A failure here is logged and startup continues.
                Log.e(LOG_TAG, "Error loading timezone and time format", e);
            }

            final boolean singleNetworkBehaviour = Configuration.isSingleNetworkBehaviour();

            //
            // Check if this is the first time that the version is used
            try {
                final String installedVersion = UnsecureStorage.readString("installedVersion", null);
                final boolean appFirstRun = installedVersion == null;
                final boolean newVersionInstalled = installedVersion != null
                        && !installedVersion.equals(App.getInstance().getVersion());

                // && binds tighter than ||, so the welcome screen opens on every first run, but
                // after an upgrade only in single-network mode.
                if (appFirstRun || singleNetworkBehaviour && newVersionInstalled) {
                    goToWelcomeScreen = true;
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Error getting installed version");
            }

            //
            // Hint: This order is important, since the "goToWelcome" flag can be overwritten
            // Preload active schedules
            boolean noNetworksInstalled = false;
            boolean noActiveSchedules = false;
            try {
                final NetworksManifest installedNetworksManifest = App.getInstance()
                        .getNetworksManager()
                        .getInstalledNetworksManifest();
                final List<Network> installedNetworks;
                if (installedNetworksManifest != null) {
                    installedNetworks = installedNetworksManifest.getNetworks();
                } else {
                    installedNetworks = null;
                }

                // A missing manifest, a null list and an empty list all count as no networks.
                if (installedNetworks == null || installedNetworks.size() == 0) {
                    noNetworksInstalled = true;
                } else {
                    //
                    // Disable the 'Welcome Screen' when a network is already installed
                    if (!singleNetworkBehaviour) {
                        // In single-network mode the welcome screen set above stays even though a
                        // network is installed.
                        goToWelcomeScreen = false;
                    }

                    final List<Schedule> activeSchedules = App.getInstance().getScheduleManager()
                            .getActiveSchedules(loadingBeginTimestamp);

                    final int activeSchedulesLength = activeSchedules != null ? activeSchedules.size() : 0;

                    // Returned databases are discarded; the call is made only to open each active
                    // schedule's database ahead of use.
                    for (int i = 0; i < activeSchedulesLength; i++) {
                        final Schedule activeSchedule = activeSchedules.get(i);

                        // Open the database of the schedule
                        App.getInstance().getDatabaseManager().getDatabase(activeSchedule);
                    }

                    if (activeSchedulesLength == 0) {
                        noActiveSchedules = true;
                    }
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Error preloading active schedules", e);
            }

            //
            // check for updates
            try {
                final boolean debuggable = !App.getInstance().isProduction();
                final boolean performUpdateCheckFirst;
                // Non-production builds, and any state that may leave the user without data, force
                // a check on every start.
                if (debuggable || goToWelcomeScreen
                        || noNetworksInstalled
                        || noActiveSchedules) {
                    performUpdateCheckFirst = true;
                } else {
                    final long lastUpdateTimestamp = UnsecureStorage.readLong("lastUpdateCheck",
                            0);
                    final long difference = loadingBeginTimestamp - lastUpdateTimestamp;
                    // Example: a last check 30 hours ago gives a difference above 24 h, so a check
                    // runs. A stored value of 0 means no check has been recorded. A negative
                    // difference, where the stored time lies after now, also forces a check.
                    performUpdateCheckFirst = lastUpdateTimestamp == 0
                            || difference > UPDATE_CHECK_INTERVAL
                            || difference < 0;
                }

                if (performUpdateCheckFirst) {
                    //
                    // Explicitly check the current network status, so that the
                    // correct network status is displayed, then check for updates
                    // in the background.
                    NetworksUpdateChecker.updateNetworkStatus();
                    // Lets listeners refresh navigation with the status just read.
                    // UpdateCheckThread sends the same action again, with the update-required
                    // extra, once its check ends.
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction("evvaria.updateNavigation");
                    sendBroadcast(resultIntent);

                    final UpdateCheckThread updateThread = new UpdateCheckThread();
                    updateThread.start();
                } else {
                    // just get the current network status
                    NetworksUpdateChecker.updateNetworkStatus();
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Error checking for updates", e);
            }
            
            //
            // Start the "watch" service
            try {
	            // Uses the application context, so the service start is not tied to this activity,
	            // which finishes shortly.
	            final Intent watchNotificationService = new Intent(getApplicationContext(), WatchNotificationsService.class);
	            getApplicationContext().startService(watchNotificationService);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Error starting watch service", e);
            }

            final long loadingEndTimestamp = System.currentTimeMillis();
            final long loadingTook = loadingEndTimestamp - loadingBeginTimestamp;

            //
            // Create a delay to show the splashscreen at least for a defined period
            long waitBeforeHidingSplashScreen = 0;
            if (loadingTook < SPLASH_SCREEN_DURATION) {
                waitBeforeHidingSplashScreen = SPLASH_SCREEN_DURATION - loadingTook;
            }
            //
            // If the delay to wait is less than 200 milliseconds, we do not delay it.
            // Thus a flickering feeling due to the delay is reduced.
            if (waitBeforeHidingSplashScreen > 200) {
                mHandler.postDelayed(hideSplashScreen, waitBeforeHidingSplashScreen);
            } else {
                mHandler.post(hideSplashScreen);
            }
        }
    };

    private final Runnable hideSplashScreen = new Runnable() {
        public void run() {
            final Intent mainIntent;

            // Set by load, which runs on the same handler before this runnable is posted, so the
            // final value is seen here.
            if (goToWelcomeScreen) {
                mainIntent = new Intent(SplashScreenActivity.this, WelcomeScreenActivity.class);
            } else {
                mainIntent = new Intent(SplashScreenActivity.this, HomeActivity.class);
            }

            // clear any activities above the target activity
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SplashScreenActivity.this.startActivity(mainIntent);
            // Finishing keeps Back on the next screen from returning to the splash screen.
            SplashScreenActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        if (Configuration.isAdsEnabled()) {
            AdsManager.resetSession();
        }
        // Loading starts 200 ms later on the handler, not inside onCreate.
        mHandler.postDelayed(load, 200);

        // check if the application was called from an external service
        App.getInstance().getExternalLinkService().checkAndStorePossibleExternalIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // The handler is static: what this screen posted must not run after it is gone.
        mHandler.removeCallbacks(load);
        mHandler.removeCallbacks(hideSplashScreen);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // No transition animation when the splash screen closes.
        overridePendingTransition(0, 0);
    }
}
