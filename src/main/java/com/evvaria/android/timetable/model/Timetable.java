package com.evvaria.android.timetable.model;

import java.util.Date;

/**
 * The departures of a line between two stations on one date, towards a direction.
 */
public class Timetable {

    private final Date date;
    private final int totalDepartures;
    private final Departure[] departures;
    private final String direction;

    public Timetable(Date date, int totalDepartures, Departure[] departures, String direction) {
        this.date = date;
        this.totalDepartures = totalDepartures;
        this.departures = departures;
        this.direction = direction;
    }

    public String getDirectionStationName() {
        return direction;
    }

    public Departure[] getDepartures() {
        return departures;
    }
}
