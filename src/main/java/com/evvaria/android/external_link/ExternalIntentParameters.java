package com.evvaria.android.external_link;

/**
 * What an external intent asked the app to show.
 */
public class ExternalIntentParameters {

    private String departureStationId;

    public String getDepartureStationId() {
        return departureStationId;
    }

    public void setDepartureStationId(String departureStationId) {
        this.departureStationId = departureStationId;
    }
}
