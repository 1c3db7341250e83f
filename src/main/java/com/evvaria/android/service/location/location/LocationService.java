/*
 * Tracks the device location for one listener: start sends the best last-known fix at once, then
 * asks the location manager for network and GPS updates and, after a set delay, tells the listener
 * if no fix or only a stale one has arrived. Incoming fixes get an optional testing offset and
 * pass a better-location test before becoming currentLocation; only changed coordinates are
 * forwarded, with a flag marking last-known fixes as old. stop ends updates and cancels the
 * pending delayed check, and the delayed check calls stop itself after showing a message.
 */
package com.evvaria.android.service.location.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.evvaria.android.core.LocationUtils;
import com.evvaria.android.permission.PermissionService;

@SuppressLint("MissingPermission")
public class LocationService implements LocationListener {

    private static final String LOG_TAG = "LocationService";

    // == to be configured or default values

    private final Context context;
    /**
     * Receives every location update and the not-found, outdated and services-disabled messages.
     */
    private final LocationServiceListener locationServiceListener;
    /**
     * Minimum time in milliseconds and minimum distance in meters between updates, passed as is to
     * requestLocationUpdates.
     */
    private final int updateMinTime;
    private final int updateMinDistance;
    /**
     * Delay in milliseconds before the not-found check runs; zero or less skips the check.
     */
    private final int showMessageIfLocationIsNotFoundIn;

    /**
     * 120000 ms, the window within which isBetterLocation weighs accuracy instead of age alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private Location currentLocation = null;
    /**
     * True while currentLocation came from getLastKnownLocation rather than a live update, and
     * before any location is known.
     */
    private boolean currentLocationIsOld = true;
    /**
     * Last fresh location sent to the listener; old fixes never set it, so a later fresh fix at
     * the same coordinates as an old one is still sent.
     */
    private Location lastLocationShownInUi = null;
    private Handler showLocationNotFoundHandler = null;
    /**
     * Runs once after the not-found delay: with no fix it shows the not-found message, with only a
     * last-known fix the outdated message, stopping updates in both cases; with a fresh fix it
     * does nothing and updates continue.
     */
    private final Runnable showLocationNotFoundRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentLocation == null) {
                locationServiceListener.showLocationNotFoundMessage();
                stop();
            } else if (currentLocationIsOld) {
                locationServiceListener.showOutdatedLocationMessage();
                stop();
            }
        }
    };

    private PermissionService permissionService;
    private LocationManager locationManager;

    /**
     * Degrees added to every received fix when either value is non-zero.
     */
    private double testingOffsetLatitude = 0;
    private double testingOffsetLongitude = 0;

    // == initialization ==

    private LocationService(Context context, LocationServiceListener locationServiceListener, int updateMinTime, int updateMinDistance, int showMessageIfLocationIsNotFoundIn) {
        this.context = context;
        this.locationServiceListener = locationServiceListener;
        this.updateMinTime = updateMinTime;
        this.updateMinDistance = updateMinDistance;
        this.showMessageIfLocationIsNotFoundIn = showMessageIfLocationIsNotFoundIn;
        this.permissionService = new PermissionService();

        // If this fails, locationManager stays null, so start and stop leave the manager alone and
        // start reports nothing to the listener.
        try {
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error initializing the location manager", e);
        }
    }

    public LocationService(Context context, LocationServiceListener locationServiceListener, LocationServiceConfig locationServiceConfig) {
        this(context, locationServiceListener, locationServiceConfig.getUpdateMinTime(), locationServiceConfig.getUpdateMinDistance(), locationServiceConfig.getLocationNotFoundTimeout());
    }

    // == start ==

    public boolean isPermissionGranted() {
        // Checks only fine location, the permission LocationPermissionDelegate requests.
        return permissionService.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The last-known fix is sent before the settings check, so the listener can get a location
     * even when location services are switched off.
     */
    public void start() {
        if (locationManager != null) {
            // always send an update for the last known location as fast as possible, if possible
            sendUpdateForLastKnownLocation();

            // report location services disabled
            boolean locationProvidersEnabledInSettings = isLocationProviderEnabledInSettings();
            if (locationProvidersEnabledInSettings) {
                // try to get more accurate location from providers asynchronously
                startListening("network", updateMinTime, updateMinDistance);
                // Both providers are tried; one that is disabled or lacks permission is skipped
                // without error.
                startListening("gps", updateMinTime, updateMinDistance);

                // show message that the location could not be found, if this is the case
                if (showMessageIfLocationIsNotFoundIn > 0) {
                    // new Handler() binds to the calling thread's Looper, so start must run on a
                    // thread that has one, such as the main thread.
                    showLocationNotFoundHandler = new Handler();
                    showLocationNotFoundHandler.postDelayed(showLocationNotFoundRunnable, showMessageIfLocationIsNotFoundIn);
                }
            } else {
                this.locationServiceListener.showLocationServicesDisabledMessage();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private boolean startListening(String locationProvider, int minUpdateTime, int minUpdateDistance) {
        // Returns whether the provider is enabled, even when updates were not requested because
        // permission is missing or the request threw.
        boolean providerEnabled = false;
        try {
            providerEnabled = locationManager.isProviderEnabled(locationProvider);
            if (providerEnabled && isPermissionGranted()) {
                locationManager.requestLocationUpdates(locationProvider, minUpdateTime, minUpdateDistance, this);
            }
        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, "Error listening for location updates for provider " + locationProvider, ex);
        }
        return providerEnabled;
    }

    public boolean isLocationProviderEnabledInSettings() {
        boolean providersEnabled = true;

        // this method checks the location provider settings (on/off switch in the Android settings)
        try {
            // From KitKat on, the LOCATION_MODE setting is read and any mode but off counts as
            // enabled; older versions read the allowed-providers list, where an empty or null list
            // means disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                providersEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } else {
                String providers = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                providersEnabled = !TextUtils.isEmpty(providers);
            }
        } catch (Settings.SettingNotFoundException e) {
            // ignored, the providers are then assumed to be enabled
        }

        return providersEnabled;
    }

    /**
     * Picks the better of the GPS and network last-known fixes; with one non-null it is used, and
     * with both null receiveLocation gets null and ignores it.
     */
    private void sendUpdateForLastKnownLocation() {
        if (isPermissionGranted()) {
            Location lastKnownLocationGps = locationManager.getLastKnownLocation("gps");
            Location lastKnownLocationNetwork = locationManager.getLastKnownLocation("network");
            Location lastKnownLocation = null;

            if (lastKnownLocationNetwork != null && lastKnownLocationGps != null) {
                // Example: a network fix 30 s newer than the GPS fix and 5 m less accurate is
                // neither more accurate nor from the same provider, so isBetterLocation returns
                // false and GPS is kept.
                if (isBetterLocation(lastKnownLocationNetwork, lastKnownLocationGps)) {
                    lastKnownLocation = lastKnownLocationNetwork;
                } else {
                    lastKnownLocation = lastKnownLocationGps;
                }
            } else if (lastKnownLocationNetwork != null) {
                lastKnownLocation = lastKnownLocationNetwork;
            } else {
                lastKnownLocation = lastKnownLocationGps;
            }

            // Marked as last known, so the fix counts as old until a live update replaces it.
            receiveLocation(lastKnownLocation, true);
        }
    }

    // == stop ==
    public void stop() {
        // Removes this listener from all providers and cancels a pending not-found check.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (showLocationNotFoundHandler != null) {
            showLocationNotFoundHandler.removeCallbacks(showLocationNotFoundRunnable);
        }
    }

    // == events passed on from locationManager ==

    @Override
    public void onLocationChanged(Location location) {
        receiveLocation(location, false);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // currently not used
    }

    @Override
    public void onProviderEnabled(String provider) {
        // currently not used
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // currently not used
    }

    /**
     * Shared by live updates and the last-known fix sent from start.
     */
    private void receiveLocation(Location location, boolean isLastKnownLocation) {
        if (location != null) {

            // The offset changes the Location object in place, before the better-location test, so
            // currentLocation and the listener see shifted coordinates.
            if (testingOffsetLatitude != 0 || testingOffsetLongitude != 0) {
                location.setLatitude(location.getLatitude() + testingOffsetLatitude);
                location.setLongitude(location.getLongitude() + testingOffsetLongitude);
            }

            // The test here is LocationUtils.isBetterLocation; a rejected fix leaves
            // currentLocation and its old flag unchanged.
            if (LocationUtils.isBetterLocation(location, currentLocation)) {
                currentLocation = location;
                currentLocationIsOld = isLastKnownLocation;

                sendLocationUpdateToUi();
            }
        }
    }

    private void sendLocationUpdateToUi() {
        if (currentLocation != null) {
            double latitude = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();

            // Coordinates are compared exactly, so a fresh fix at the same latitude and longitude
            // as the last shown fresh fix is not sent again, even if its accuracy changed.
            if (lastLocationShownInUi == null ||
                    lastLocationShownInUi.getLatitude() != latitude ||
                    lastLocationShownInUi.getLongitude() != longitude) {

                if (!currentLocationIsOld) {
                    lastLocationShownInUi = currentLocation;
                }
                locationServiceListener.receivedLocation(currentLocation, currentLocationIsOld);
            }
        }
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setTestingOffset(double latitude, double longitude) {
        testingOffsetLatitude = latitude;
        testingOffsetLongitude = longitude;
    }

    /**
     * Chooses between the two last-known fixes in sendUpdateForLastKnownLocation. A fix more than
     * two minutes newer always wins and one more than two minutes older always loses; inside that
     * window accuracy decides.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean useLocation;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            useLocation = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            if (isSignificantlyNewer) {
                useLocation = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                useLocation = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // The float difference in meters is truncated to int, so 20.4 against 20.0 gives 0
                // and counts as neither more nor less accurate.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // More than 200 m worse; a newer fix within that margin is still taken when it
                // comes from the same provider.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    useLocation = true;
                } else if (isNewer && !isLessAccurate) {
                    useLocation = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    // Example: same provider, 60 s newer, 50 m less accurate: not significantly
                    // newer, and less accurate but within 200 m, so this branch takes it.
                    useLocation = true;
                } else {
                    useLocation = false;
                }
            }
        }

        return useLocation;
    }

    // helper method for the isBetterLocation method above
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
