/*
 * Wraps a Departure for display, formatting the minutes of its available departure time once in
 * the constructor and returning that text from toString.
 */
package com.evvaria.android.ui.timetable.model;

import com.evvaria.android.timetable.model.Departure;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DepartureViewModel {
    /**
     * The "mm" pattern keeps only the zero-padded minute of the hour, so a time of 14:05 is shown
     * as "05".
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm");

    private Departure departure;
    private String minutes;

    public Departure getDeparture() {
        return departure;
    }

    public DepartureViewModel(Departure departure) {
        this.departure = departure;
        Date date = departure.getAvailableDepartureTime();
        minutes = simpleDateFormat.format(date);
    }

    @Override
    public String toString() {
        return minutes;
    }
}
