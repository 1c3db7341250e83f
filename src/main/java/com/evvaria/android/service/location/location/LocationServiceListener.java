package com.evvaria.android.service.location.location;

import android.location.Location;

/**
 * Receives the outcome of a location request of LocationService.
 */
public interface LocationServiceListener {

    void receivedLocation(Location location, boolean isOldLocation);

    void showLocationNotFoundMessage();

    void showOutdatedLocationMessage();

    void showLocationServicesDisabledMessage();
}
