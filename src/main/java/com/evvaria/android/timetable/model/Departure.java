/*
 * Holds one trip's identifier and link together with up to four times: planned and real-time
 * arrival and departure, any of which may be null. The has-methods test a time for null, and
 * getAvailableDepartureTime uses them to pick the best time present. All fields are final and set
 * only in the constructor.
 */
package com.evvaria.android.timetable.model;

import java.util.Date;

public class Departure {

    private final Date planArrival;

    private final String tripId;

    private final Date planDeparture;

    private final Date realTimeArrival;

    private final Date realTimeDeparture;

    private final String tripHref;

    /**
     * Stores the arguments exactly as given, with no null checks. The parameter order differs from
     * the field order: tripId comes first, then arrival before departure within each pair.
     */
    public Departure(
            String tripId,
            Date planArrival,
            Date planDeparture,
            Date realTimeArrival,
            Date realTimeDeparture,
            String tripHref) {
        this.planArrival = planArrival;
        this.tripId = tripId;
        this.planDeparture = planDeparture;
        this.realTimeArrival = realTimeArrival;
        this.realTimeDeparture = realTimeDeparture;
        this.tripHref = tripHref;
    }

    public Date getPlanArrival() {
        return planArrival;
    }

    public Date getPlanDeparture() {
        return planDeparture;
    }

    public Date getRealTimeArrival() {
        return realTimeArrival;
    }

    public Date getRealTimeDeparture() {
        return realTimeDeparture;
    }

    public boolean hasPlanDeparture() {
        return planDeparture != null;
    }

    public boolean hasPlanArrival() {
        return planArrival != null;
    }

    public boolean hasRealTimeDeparture() {
        return realTimeDeparture != null;
    }

    public boolean hasRealTimeArrival() {
        return realTimeArrival != null;
    }

    /**
     * Falls back in a fixed order: real-time departure, then planned departure, then real-time
     * arrival, then planned arrival. For example, with only planned departure and real-time
     * arrival set, the planned departure is returned. Returns null when all four are null.
     */
    public Date getAvailableDepartureTime() {
        Date availableDepartureTime;
        if (hasRealTimeDeparture()) {
            availableDepartureTime = getRealTimeDeparture();
        }
        else if (hasPlanDeparture()) {
            availableDepartureTime = getPlanDeparture();
        }
        else if (hasRealTimeArrival()) {
            availableDepartureTime = getRealTimeArrival();
        }
        else {
            availableDepartureTime = getPlanArrival();
        }
        return availableDepartureTime;
    }

    public String getTripId() {
        return tripId;
    }

    public String getTripHref() {
        return tripHref;
    }
}
