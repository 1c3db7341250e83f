/*
 * Immutable pairing of a station's real-time departures with the service alerts received alongside
 * them.
 */
package com.evvaria.android.network.schedule;

import com.evvaria.android.model.DepartureListItem;
import com.evvaria.android.ui.stations.departure.ServiceAlertMessageListItem;

import java.util.List;

/**
 * The real-time departures of a station with the service messages sent beside them.
 */
public class DeparturesFromServer {

    private final DepartureListItem[] departures;
    private final List<ServiceAlertMessageListItem> serviceAlerts;

    /**
     * Stores the array and list references it is given, with no copy, so later changes to them
     * show through the getters.
     */
    public DeparturesFromServer(DepartureListItem[] departures, List<ServiceAlertMessageListItem> serviceAlerts) {
        this.departures = departures;
        this.serviceAlerts = serviceAlerts;
    }

    public DepartureListItem[] getDepartures() {
        return departures;
    }

    public List<ServiceAlertMessageListItem> getServiceAlerts() {
        return serviceAlerts;
    }
}
