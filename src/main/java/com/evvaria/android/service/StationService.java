package com.evvaria.android.service;

import com.evvaria.android.App;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.network.model.Schedule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class StationService {

    private static final char FIRST_CHARACTER_IN_ALPHABET = 'A';

    /**
     * Concatenates the stations of all schedules active now. Duplicates across schedules are kept.
     * If there are no schedules, the result is an empty list.
     */
    public List<StationListItem> getAllStations() throws IOException {

        List<Schedule> schedules = App.getInstance().getScheduleManager().getActiveSchedules(new Date().getTime());
        List<StationListItem> stationListItems = new ArrayList<>(500);

        if (schedules != null) {
            for (Schedule schedule : schedules) {
                // With their locations: a station picked here for a watch notification is matched
                // against the phone's location by WatchNotificationsService.
                StationListItem[] stationsInDb = App.getInstance().getScheduleDatabaseService().getStations(schedule, true);
                for(StationListItem stationListItem: stationsInDb) {
                    stationListItems.add(stationListItem);
                }
            }
        }

        // sort the final list of stations
        Collections.sort(stationListItems, new Comparator<StationListItem>() {
            @Override
            public int compare(StationListItem o1, StationListItem o2) {
                String title1 = o1.getTitle();
                String title2 = o2.getTitle();

                // titles starting with a character with a lower character code than 'A'
                // are put at the end of the list (behind 'z') by prefixing them with '{',
                // the character behind 'z', before comparing

                if (title1.charAt(0) < FIRST_CHARACTER_IN_ALPHABET) {
                    title1 = "{" + title1;
                }

                if (title2.charAt(0) < FIRST_CHARACTER_IN_ALPHABET) {
                    title2 = "{" + title2;
                }
                // For example, "2er Linie" is compared as "{2er Linie" and lands after "Zug".
                // Prefixed titles keep their usual order among themselves.
                return title1.compareToIgnoreCase(title2);
            }
        });

        return stationListItems;
    }
}
