/*
 * Departures screen variant that, when asked to drop invalid departures, keeps only those whose
 * delay-adjusted time is not earlier than the given current timestamp. Without that request it
 * uses the parent's filtering unchanged. Clicks on line numbers do nothing here.
 */
package com.evvaria.android.ui.stations.departure;

import android.os.Bundle;
import android.view.View;

import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.model.DepartureListItem;

import java.util.ArrayList;
import java.util.List;

public class DeparturesActivityExtended extends DeparturesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A null array gives null, an empty array gives an empty array, and the kept items stay in
     * their original order.
     */
    @Override
    protected DepartureListItem[] filterDepartures(final long currentDatetime, final DepartureListItem[] departures,
            final boolean filterInvalidDepartures) {
        final DepartureListItem[] filteredDepartures;
        if (!filterInvalidDepartures) {
            filteredDepartures = super.filterDepartures(currentDatetime, departures, filterInvalidDepartures);
        } else {
            if (departures != null) {
                final List<DepartureListItem> filteredDeparturesList = new ArrayList<DepartureListItem>();
                final int numItems = departures.length;
                for (int i = 0; i < numItems; i++) {
                    final DepartureListItem departure = departures[i];
                    final int departureTime = departure.getDepartureTime();
                    final int departureRealTimeDifferenceInSeconds = departure.getRealTimeDifferenceInSeconds();
                    // Example: scheduled 36000 s with a delay of -60 s gives 35940 s, which
                    // TimeUtils turns into a timestamp before the comparison.
                    final int cumulativeDepartureTime = departureTime + departureRealTimeDifferenceInSeconds;
                    final long cumulativeDepartureTimeTimestamp = TimeUtils
                            .getTimestampFromSecondsSinceMidnight(cumulativeDepartureTime);
                    // A departure at exactly the current timestamp is kept, because the test is
                    // >=.
                    if (cumulativeDepartureTimeTimestamp >= currentDatetime) {
                        filteredDeparturesList.add(departure);
                    }
                }
                filteredDepartures = filteredDeparturesList.toArray(new DepartureListItem[filteredDeparturesList.size()]);
            } else {
                filteredDepartures = null;
            }
        }

        return filteredDepartures;
    }

    /**
     * Disallows clicking on departures line numbers
     */
    @Override
    public void onLineNumberClicked(final View view) {

    }

}
