package com.evvaria.android.ui.stations.departure;

import com.evvaria.android.ui.stations.search.StationsSearchActivity;

/**
 * Picks the station of a departures widget. The widget's buttons start it with the extras
 * "widgetId" and "selectStationWidget", with which the station search stores the chosen station
 * for that widget and refreshes it.
 */
public class DeparturesWidgetConfigureActivity extends StationsSearchActivity {
}
