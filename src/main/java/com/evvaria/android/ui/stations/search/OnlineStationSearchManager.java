/*
 * Fetches the station list to search from the network instead of from the local station service:
 * loadAllStations gives the base class a Callable that asks the networking station service for all
 * stations, or only those of one line when lineId is set. The base class runs it on the app
 * dispatcher and feeds the result into its search.
 */
package com.evvaria.android.ui.stations.search;

import com.google.common.base.Strings;
import com.evvaria.android.App;
import com.evvaria.android.backend.model.ConnectionResponseWithData;
import com.evvaria.android.station.StationServiceWithNetworking;
import com.evvaria.android.station.model.Station;

import java.util.List;
import java.util.concurrent.Callable;

public class OnlineStationSearchManager extends StationSearchManager {

    private String lineId;

    public OnlineStationSearchManager(String lineId) {
        this.lineId = lineId;
    }

    @Override
    public void loadAllStations() {
        loadAllStations( new Callable<List<Station>>() {

            @Override
            public List<Station> call() throws Exception {
                StationServiceWithNetworking stationServiceWithNetworking = App.getInstance().getStationServiceWithNetworking();
                ConnectionResponseWithData<List<Station>> responseWithData;
                // A null or empty lineId means no line filter.
                if(Strings.isNullOrEmpty(lineId)) {
                    responseWithData = stationServiceWithNetworking.getStations();
                }
                else {
                    responseWithData = stationServiceWithNetworking.getStationsByLine(lineId);
                }
                return responseWithData.getData();
            }
        });
    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }
}
