/*
 * Represents a deletable list row that pairs a station with a time interval. Its id, title and
 * subtitle are taken from the station's id, name and place.
 */
package com.evvaria.android.ui.settings;

import com.evvaria.android.model.ListItemDeletable;
import com.evvaria.android.model.StationListItem;

public class NotificationListItem extends ListItemDeletable {
    private StationListItem station;
    private TimeIntervalModel timeInterval;

    public NotificationListItem(final StationListItem station, final TimeIntervalModel timeInterval) {
        // The station's fields are read before anything is stored, so a null station throws here.
        super(station.getId(), station.getName(), station.getPlace());
        this.station = station;
        this.timeInterval = timeInterval;
    }

    /**
     * A row built this way has no station, and no interval until setTimeInterval is called, so
     * both getters return null.
     */
    public NotificationListItem(final int id, final String title, final String subtitle) {
        super(id, title, subtitle);
    }

    public StationListItem getStation() {
        return station;
    }

    public TimeIntervalModel getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(final TimeIntervalModel timerModel) {
        timeInterval = timerModel;
    }
}
