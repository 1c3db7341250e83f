/*
 * Holds, fixed after construction, the three choices that pick one timetable: the station to
 * depart from, the station to reach and the line between them.
 */
package com.evvaria.android.timetable.model;

import com.evvaria.android.line.model.Line;
import com.evvaria.android.station.model.Station;

/**
 * A timetable chosen by its departure station, destination station and line.
 */
public class TimetableSelection {

    private final Station departureStation;
    private final Station destinationStation;
    private final Line line;

    /**
     * No argument is checked, so a null passed here comes back as null from its getter.
     */
    public TimetableSelection(Station departureStation, Station destinationStation, Line line) {
        this.departureStation = departureStation;
        this.destinationStation = destinationStation;
        this.line = line;
    }

    public Station getDepartureStation() {
        return departureStation;
    }

    public Station getDestinationStation() {
        return destinationStation;
    }

    public Line getLine() {
        return line;
    }
}
