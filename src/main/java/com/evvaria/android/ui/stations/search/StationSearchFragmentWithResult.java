/*
 * Station picker that returns its choice to the calling activity: a tapped row becomes a Station
 * built from its reference id, name, place and coordinates, which is put into the result Intent
 * under RESULT_DATA with RESULT_OK before the activity finishes.
 */
package com.evvaria.android.ui.stations.search;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evvaria.android.model.StationListItem;
import com.evvaria.android.station.model.Station;

public class StationSearchFragmentWithResult extends StationsSearchFragment {

    public static final String RESULT_DATA = "resultData";

    @Override
    public String getLogTag() {
        return "SearchFragmentWithResult";
    }

    public static StationSearchFragmentWithResult startFragmentForResult() {
        // Only constructs the fragment; it sets no arguments.
        final StationSearchFragmentWithResult stationSearchFragmentWithResult = new StationSearchFragmentWithResult();
        return stationSearchFragmentWithResult;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final ListAdapter adapter = l.getAdapter();
        final StationListItem stationListItem = (StationListItem) adapter.getItem(position);

        double lng = stationListItem.getLocation().getLongitude();
        double lat = stationListItem.getLocation().getLatitude();
        // The type is fixed to "station" and the fifth field to an empty string; longitude is
        // passed before latitude.
        Station station = new Station(stationListItem.getReferenceId(), "station", stationListItem.getName(), stationListItem.getPlace(), "", lng, lat);

        Intent intent = new Intent();
        intent.putExtra(RESULT_DATA, station);
        getActivity().setResult(Activity.RESULT_OK,intent);
        getActivity().finish();
    }
}
