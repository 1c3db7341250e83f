/*
 * Immutable holder for the three LocationService settings: minimum time and distance between
 * location updates, and the delay before the not-found message. Instances come only from newConfig
 * or getDefault, since the constructor is private.
 */
package com.evvaria.android.service.location.location;

public final class LocationServiceConfig {

    /**
     * Milliseconds, the minimum time between location updates.
     */
    private static final int DEFAULT_UPDATE_MIN_TIME = 1000;

    /**
     * Meters, the minimum distance between location updates.
     */
    private static final int DEFAULT_UPDATE_MIN_DISTANCE = 10;

    // show location not found after 10 seconds
    private static final int DEFAULT_LOCATION_NOT_FOUND_TIMEOUT = 10000;


    private final int updateMinTime;
    private final int updateMinDistance;
    private final int locationNotFoundTimeout;

    private LocationServiceConfig(int updateMinTime, int updateMinDistance, int locationNotFoundTimeout) {
        this.updateMinTime = updateMinTime;
        this.updateMinDistance = updateMinDistance;
        this.locationNotFoundTimeout = locationNotFoundTimeout;
    }

    public int getUpdateMinTime() {
        return updateMinTime;
    }

    public int getUpdateMinDistance() {
        return updateMinDistance;
    }

    public int getLocationNotFoundTimeout() {
        return locationNotFoundTimeout;
    }

    /**
     * Values are stored as given, without checks; a timeout of zero or less turns off the
     * not-found message in LocationService.
     */
    public static LocationServiceConfig newConfig(int updateMinTime, int updateMinDistance, int locationNotFoundTimeout) {
        return new LocationServiceConfig(updateMinTime, updateMinDistance, locationNotFoundTimeout);
    }

    public static LocationServiceConfig getDefault() {
        return newConfig(DEFAULT_UPDATE_MIN_TIME, DEFAULT_UPDATE_MIN_DISTANCE, DEFAULT_LOCATION_NOT_FOUND_TIMEOUT);
    }
}
