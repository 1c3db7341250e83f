/*
 * Lists the stations around an origin station whose id, name, city and radius arrive as intent
 * extras, and lets the user open one or show it on a map beside the origin. updateNavigation looks
 * up the origin's CH1903 coordinates, queries nearby stations within the radius (switching once to
 * the extended radius when extended search is enabled and nothing is found), and binds the result
 * to the navigation list with this activity handling clicks and map requests. Once the incoming
 * browsing count reaches 5, item and map clicks do nothing and the list shows no selection
 * feedback.
 */
package com.evvaria.android.ui.locateme;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.core.LocationUtils;
import com.evvaria.android.model.NearbyStationListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.ui.locateme.map.MapItem;

public class NearbyStationsActivity extends AbstractNearbyStationsActivity implements ShowOnMapClickListener {
    public static final String INTENT_EXTRAS_KEY_STATION_ID = "evvaria.stationId";
    public static final String INTENT_EXTRAS_KEY_STATION_NAME = "evvaria.stationName";
    public static final String INTENT_EXTRAS_KEY_STATION_CITY = "evvaria.stationCity";
    public static final String INTENT_EXTRAS_KEY_NEARBY_STATION_RADIUS = "evvaria.nearbyStationRadius";
    public static final String INTENT_EXTRAS_KEY_FROM_TIMESTAMP = "evvaria.nearbyFromTimestamp";

    private int stationId;
    private String stationName;
    private String stationCity;
    private int nearbyStationRadius;
    /**
     * CH1903 coordinates of the origin station, or 0 when the database has no location for it;
     * getSecondMapItem converts them back to WGS84.
     */
    private double northing;
    private double easting;
    /**
     * Set from the incoming browsing count; when true, item and map clicks are ignored.
     */
    private boolean browsingLimitReached = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Bundle extras = getIntent().getExtras();
        // -1 when the extra is missing.
        stationId = extras.getInt(INTENT_EXTRAS_KEY_STATION_ID, -1);
        stationName = extras.getString(INTENT_EXTRAS_KEY_STATION_NAME);
        stationCity = extras.getString(INTENT_EXTRAS_KEY_STATION_CITY);
        setTitle(stationName != null ? stationName : getText(R.string.stations_nearby));

        // Falls back to the configured locate-me radius when the caller gave none.
        nearbyStationRadius = extras.getInt(INTENT_EXTRAS_KEY_NEARBY_STATION_RADIUS, Configuration.getLocateMeRadius());

        int startDepartureNumber = extras.getInt("evvaria.departuresStartNumber", 0);
        // With a count of 4, browsing is still allowed; 5 or more blocks it.
        browsingLimitReached = startDepartureNumber >= 5;

        // fromTimestamp is inherited; it is 0 when the extra is absent.
        fromTimestamp = extras.getLong(INTENT_EXTRAS_KEY_FROM_TIMESTAMP, 0);

        updateNavigation();

        FlurryAgent.logEvent("Nearby stations");
    }

    public void updateNavigation() {
        Schedule schedule = getSchedule();

        double[] northingEasting = App.getInstance().getScheduleDatabaseService().getStationLocation(schedule, stationId);
        if (northingEasting != null) {
            northing = northingEasting[0];
            easting = northingEasting[1];
        } else {
            // A missing location falls back to 0/0, and the query below then runs around that
            // point.
            northing = 0.0d;
            easting = 0.0d;
        }

        // The origin's id is passed along with the schedules carried in this activity's intent.
        NearbyStationListItem[] items = App.getInstance().getScheduleDatabaseService().getNearbyStations(getSchedules().getSchedules(), northing, easting, nearbyStationRadius, stationId);

        if (Configuration.isLocateMeExtendedSearch()
                && items.length == 0) {
            //Load stations within a wider range if normal radius brings no station
            nearbyStationRadius = Configuration.getLocateMeRadiusExtended();
            // The widened radius stays in the field, so the departure intent built in
            // getSecondMapItem carries it too.
            items = App.getInstance().getScheduleDatabaseService().getNearbyStations(getSchedules().getSchedules(), northing, easting, nearbyStationRadius, stationId);
        }

        listAdapter = new NearbyStationsAdapter(this, R.layout.list_item_station_with_distance, items, this);

        AbsListView list = (AbsListView) findViewById(R.id.navigation_list);

        list.setAdapter(listAdapter);
        // Item clicks come back to onItemClick below, which applies the browsing limit.
        list.setOnItemClickListener(this);

        if (browsingLimitReached) {
            //Hide the click feedback of list items when browsing limit is reached
            ColorDrawable transparentCd = new ColorDrawable(Color.TRANSPARENT);
            // A transparent selector hides the press highlight, matching the ignored clicks.
            list.setSelector(transparentCd);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        //NOTE
        //Browsing further is not possible after max number of browsings reached

        if (!browsingLimitReached) {
            // The inherited handling runs only while the browsing limit has not been reached.
            super.onItemClick(l, v, position, id);

            FlurryAgent.logEvent("Nearby selected");
        }
    }

    @Override
    protected MapItem getSecondMapItem() {
        // The map takes WGS84 coordinates, so the stored CH1903 values are converted back; with
        // the 0/0 fallback, the marker is placed wherever that point converts to.
        double[] wgs84Loc = LocationUtils.ch1903ToWgs84(this.northing, this.easting);

        double latitude = wgs84Loc[0];
        double longitude = wgs84Loc[1];

        // Built with the current radius, which may already be the extended one.
        Intent intent = getDepartureActivityIntent(this, getSchedule(), stationId, stationName, stationCity, nearbyStationRadius, true);

        MapItem secondMapItem = new MapItem(this.stationName,
                this.stationCity,
                latitude,
                longitude,
                R.drawable.map_pin_green,
                intent);

        return secondMapItem;
    }

    @Override
    public void onShowOnMapClick(NearbyStationListItem item) {
        // Map requests are ignored after the browsing limit, just like item clicks.
        if (!browsingLimitReached) {
            MapItem mapItem = getMapItem(this, item);
            MapItem secondMapItem = getSecondMapItem();
            showMapForItem(this, mapItem, secondMapItem);
        }
    }
}
