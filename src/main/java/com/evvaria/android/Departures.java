/*
 * Holder pairing a station name with its departure items; the list object is fixed, but its
 * contents can change.
 */
package com.evvaria.android;

import java.util.ArrayList;
import java.util.List;

/**
 * The departures of one station, as sent to the watch.
 */
public class Departures {

    private String currentStation;
    private final List<DepartureItem> departureItems;

    /**
     * Starts with no station and an empty ArrayList that callers fill through getDepartureItems.
     */
    public Departures() {
        this(null, new ArrayList<DepartureItem>());
    }

    public Departures(String currentStation, List<DepartureItem> departureItems) {
        this.currentStation = currentStation;
        this.departureItems = departureItems;
    }

    public String getCurrentStation() {
        return currentStation;
    }

    public void setCurrentStation(String currentStation) {
        this.currentStation = currentStation;
    }

    /**
     * Returns the stored list itself, so additions by the caller change this object.
     */
    public List<DepartureItem> getDepartureItems() {
        return departureItems;
    }
}
