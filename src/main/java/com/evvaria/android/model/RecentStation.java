/*
 * Immutable value describing a station the user visited or marked, together with the network it
 * belongs to and its reference id. Every field is set once by the constructor, and the getters
 * return the values exactly as given, without checks for null.
 */
package com.evvaria.android.model;

/**
 * A recent or favourite station: one line of the recent and favourite files.
 */
public class RecentStation {

    private final String stationName;
    private final String stationCity;
    private final String networkId;
    private final String networkName;
    /**
     * True when the station was recorded as having real-time departures.
     */
    private final boolean stationRealTime;
    /**
     * Reference id of the station, kept beside the displayed name and city.
     */
    private final String stationReferenceId;

    public RecentStation(String stationName, String stationCity, String networkId, String networkName,
            boolean stationRealTime, String stationReferenceId) {
        this.stationName = stationName;
        this.stationCity = stationCity;
        this.networkId = networkId;
        this.networkName = networkName;
        this.stationRealTime = stationRealTime;
        this.stationReferenceId = stationReferenceId;
    }

    public String getStationName() {
        return stationName;
    }

    public String getStationCity() {
        return stationCity;
    }

    public String getNetworkId() {
        return networkId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public boolean isStationRealTime() {
        return stationRealTime;
    }

    public String getStationReferenceId() {
        return stationReferenceId;
    }
}
