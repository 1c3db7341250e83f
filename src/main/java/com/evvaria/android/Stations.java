package com.evvaria.android;

import java.util.ArrayList;
import java.util.List;

/**
 * The stations sent to the watch, with the departures of each and the station shown first.
 */
public class Stations {

    private String activeStation;
    private final List<Departures> stationDepartures;

    public Stations() {
        this(null, new ArrayList<Departures>());
    }

    public Stations(String activeStation, List<Departures> stationDepartures) {
        this.activeStation = activeStation;
        this.stationDepartures = stationDepartures;
    }

    public String getActiveStation() {
        return activeStation;
    }

    public void setActiveStation(String activeStation) {
        this.activeStation = activeStation;
    }

    public List<Departures> getStationDepartures() {
        return stationDepartures;
    }
}
