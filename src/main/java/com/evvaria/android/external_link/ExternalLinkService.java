/*
 * Turns an incoming intent whose action ends in the show-departures suffix into a stored station
 * id, and later opens the departures screen for that id. checkAndStorePossibleExternalIntent must
 * run first; handleExternalParametersSentInIntent then uses the stored parameters once and clears
 * them.
 */
package com.evvaria.android.external_link;

import android.app.Activity;
import android.content.Intent;

import com.evvaria.android.ui.stations.departure.DeparturesActivity;

public class ExternalLinkService {

    public static final String EXTERNAL_CALL_TO_SHOW_DEPARTURES = ".SHOW_DEPARTURES";
    public static final String DEPARTURE_STATION_ID = "departureDidokNumber";

    private ExternalIntentParameters externalIntentParameters;

    public void checkAndStorePossibleExternalIntent(Intent intent) {
        // Reset first, so an intent without the matching action leaves nothing from an earlier
        // call to be handled.
        externalIntentParameters = null;
        String action = intent.getAction();
        if (action != null) {
            // Matched by suffix, so any prefix qualifies, e.g. an action "a.b.SHOW_DEPARTURES".
            if (action.endsWith(EXTERNAL_CALL_TO_SHOW_DEPARTURES)) {
                // The extra may be absent, giving a null id; parameters are still stored, and the
                // handler then launches nothing.
                String stationId = intent.getStringExtra(DEPARTURE_STATION_ID);
                externalIntentParameters = new ExternalIntentParameters();
                externalIntentParameters.setDepartureStationId(stationId);
            }
        }
    }

    public void handleExternalParametersSentInIntent(Activity context) {
        if (externalIntentParameters != null) {
            String departureStationId = externalIntentParameters.getDepartureStationId();
            if (departureStationId != null) {
                Intent departuresStartIntent = DeparturesActivity.getDeparturesActivityIntent(context,
                        departureStationId);
                if (departuresStartIntent != null) {
                    // CLEAR_TOP closes activities above an existing departures screen in the task
                    // instead of stacking another one.
                    departuresStartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(departuresStartIntent);
                }
            }
            // Cleared even when no activity was started, so one stored intent is acted on at most
            // once.
            externalIntentParameters = null;
        }
    }
}
