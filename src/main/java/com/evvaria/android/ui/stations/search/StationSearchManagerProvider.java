/*
 * Factory for the two search managers: one over the local station list, one over a network list
 * optionally filtered by line id.
 */
package com.evvaria.android.ui.stations.search;

public final class StationSearchManagerProvider {

    private StationSearchManagerProvider() {
    }

    public static StationSearchManager getOfflineStationSearchManager() {
        return new StationSearchManager();
    }

    public static StationSearchManager getOnlineStationSearchManager(String lineId) {
        return new OnlineStationSearchManager(lineId);
    }
}
