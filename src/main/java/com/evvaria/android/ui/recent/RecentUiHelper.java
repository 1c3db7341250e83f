/*
 * Turns stored recent stations and favorite timetables into list rows. Recent stations are grouped
 * by network id, and for each group the schedule active at the current time decides the row form.
 * With a schedule, the database service is handed the group and real-time stations get rows here;
 * without one, every station gets a row with a warning icon. Rows are then given their index in
 * the stored order and sorted. getAllFavoritesUiList places station rows before timetable rows.
 */
package com.evvaria.android.ui.recent;

import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.line.model.Line;
import com.evvaria.android.model.FavoriteTimetableListItem;
import com.evvaria.android.model.ListItemDeletable;
import com.evvaria.android.model.RecentStation;
import com.evvaria.android.model.RecentStationListItem;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.timetable.model.TimetableSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecentUiHelper {

    private RecentUiHelper() {
    }

    public static List<? extends ListItemDeletable> getFavoriteTimetableUiList(List<TimetableSelection> favoriteTimetables) {
        // The row id given to each timetable is its index in favoriteTimetables.
        final List<FavoriteTimetableListItem> favoriteTimetableListItems = new ArrayList<>(favoriteTimetables.size());
        for (int i = 0; i < favoriteTimetables.size(); i++) {
            TimetableSelection timetableSelection = favoriteTimetables.get(i);

            Station departureStation = timetableSelection.getDepartureStation();
            Station destinationStation = timetableSelection.getDestinationStation();

            Line line = timetableSelection.getLine();

            favoriteTimetableListItems.add(new FavoriteTimetableListItem(i,
                            departureStation.getDisplayNameWithStationFirst(),
                            destinationStation.getDisplayNameWithStationFirst(),
                            line.getLineName(),
                            line.getId(),
                            departureStation.getReferenceId(),
                            destinationStation.getReferenceId()
                    )
            );
        }

        return favoriteTimetableListItems;
    }

    public static List<ListItemDeletable> getRecentStationsUiList(List<RecentStation> recentStations, List<RecentStationListItem> result) {

        // Stays null when there are no recent stations; showItems and getAllFavoritesUiList both
        // handle null.
        List<ListItemDeletable> recentStationsUiList = null;

        final int recentStationLength = recentStations != null ? recentStations.size() : 0;
        if (recentStationLength > 0) {

            // A HashMap visits groups in no fixed order, so the output order comes from sortRecent
            // instead.
            Map<String, List<RecentStation>> recentPerNetwork = groupByNetworkId(recentStations);
            if (!recentPerNetwork.isEmpty()) {

                // Some RecentStations belong to different Networks. We need to render the station name
                // with subtitle Network if the application have more than one network
                boolean showNetworkNameInSubtitle = !Configuration.isSingleNetworkBehaviour();

                // A single timestamp makes every network's active schedule be judged at the same
                // instant.
                long now = System.currentTimeMillis();

                Iterator<Map.Entry<String, List<RecentStation>>> it = recentPerNetwork.entrySet().iterator();
                while (it.hasNext()) {

                    Map.Entry<String, List<RecentStation>> pairs = it.next();
                    final String networkId = pairs.getKey();

                    List<RecentStation> list = pairs.getValue();

                    // Get the active schedule in order to retrieve the network information
                    Schedule activeSchedule = App.getInstance().getScheduleManager().getActiveSchedule(networkId, now);

                    if (activeSchedule != null) {
                        Network network = activeSchedule.getNetwork();
                        String networkName = network.getName();

                        // Retrive addtional information from local database
                        App.getInstance().getScheduleDatabaseService().getRecentStations(
                                activeSchedule, list, networkName, showNetworkNameInSubtitle, result);

                        for (RecentStation recentStation : list) {
                            // Real-time stations get their own row carrying the active schedule
                            // and their reference id, with a description such as "Centrum (Metro)"
                            // for city Centrum and network Metro when the subtitle applies.
                            if (recentStation.isStationRealTime()) {
                                String stationCity = recentStation.getStationCity();
                                // The network suffix is added only when more than one network is
                                // configured and the name is known.
                                final String networkNameInSubtitle = (showNetworkNameInSubtitle && networkName != null) ? " (" + networkName + ")" : "";
                                String description = (stationCity != null) ? stationCity : "";
                                description += networkNameInSubtitle;
                                RecentStationListItem item = new RecentStationListItem(
                                        0,
                                        recentStation.getStationName(),
                                        description,
                                        null,
                                        0,
                                        true,
                                        activeSchedule,
                                        stationCity,
                                        true,
                                        recentStation.getStationReferenceId());
                                result.add(item);
                            }
                        }
                    } else {
                        // Without an active schedule, rows carry no schedule and no reference id,
                        // and the stored network name is shown whatever the network setting.
                        for (RecentStation recentStation : list) {
                            String stationCity = recentStation.getStationCity();
                            String networkName = recentStation.getNetworkName();
                            String description = (stationCity != null) ? stationCity : "";
                            description += (networkName != null) ? " (" + networkName + ")" : "";
                            RecentStationListItem item = new RecentStationListItem(
                                    0,
                                    recentStation.getStationName(),
                                    description, null, 0, true, null, stationCity, true, null);

                            // set warning icon
                            item.setImageResourceId(R.drawable.alert_yellow);

                            result.add(item);
                        }
                    }
                }
            }

            // Set position attribute necessary for sorting
            recentStationsUiList = (List<ListItemDeletable>) sortRecent(recentStations, result);

        }
        return recentStationsUiList;
    }

    /**
     * For each row that has a schedule, records the index of the stored station with the same
     * name, city and network id, then sorts the list with the rows' own ordering and returns the
     * same list. Rows without a schedule keep whatever position they had.
     */
    private static List<? extends ListItemDeletable> sortRecent(List<RecentStation> recentStations, List<RecentStationListItem> result) {
        int resultLength = result.size();
        // An empty list is returned unchanged.
        if (resultLength > 0) {
            for (RecentStationListItem recentStationListItem : result) {

                String stationName = recentStationListItem.getTitle();
                String stationCity = recentStationListItem.getStationCity();

                Schedule schedule = (Schedule) recentStationListItem.getSchedule();
                if (schedule != null) {

                    Network network = schedule.getNetwork();
                    final String networkId = network.getId();

                    // Search for position
                    int size = recentStations.size();
                    for (int i = 0; i < size; i++) {
                        RecentStation recentStation = recentStations.get(i);
                        String recentStationName = recentStation.getStationName();
                        String recentStationCity = recentStation.getStationCity();
                        String recentStationNetworkId = recentStation.getNetworkId();

                        // A null stored name, city or network id never matches.
                        if (recentStationName != null && recentStationName.equals(stationName) &&
                                recentStationCity != null && recentStationCity.equals(stationCity) &&
                                recentStationNetworkId != null && recentStationNetworkId.equals(networkId)) {
                            recentStationListItem.setPosition(i);
                            // With duplicate stored stations, the first index wins.
                            break;
                        }
                    }
                }
            }
            Collections.sort(result);
        }
        return result;
    }

    private static Map<String, List<RecentStation>> groupByNetworkId(List<RecentStation> recentStations) {

        int recentStationLength = recentStations.size();
        Map<String, List<RecentStation>> recentPerNetwork = new HashMap<>();
        for (int i = 0; i < recentStationLength; i++) {

            RecentStation recentStation = recentStations.get(i);

            String networkId = recentStation.getNetworkId();
            // The first station of a network creates its group; stored ids A, B, A give A with the
            // first and third stations and B with the second, keeping stored order within each
            // group. A null id forms its own group.
            List<RecentStation> list = recentPerNetwork.get(networkId);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(recentStation);
            recentPerNetwork.put(networkId, list);
        }
        return recentPerNetwork;
    }

    public static List<ListItemDeletable> getAllFavoritesUiList(List<RecentStation> recentStations, List<TimetableSelection> favoriteTimetables) {

        // Both arguments must be non-null, since the sizes of both are read.
        List<RecentStationListItem> recentStationListItems = new ArrayList<>(recentStations.size());

        List<ListItemDeletable> recentStationsUiList = getRecentStationsUiList(recentStations, recentStationListItems);
        List<ListItemDeletable> favoriteTimetableUiList = (List<ListItemDeletable>) getFavoriteTimetableUiList(favoriteTimetables);

        // A null station list counts as zero rows.
        int recentStationsUiListSize = recentStationsUiList != null ? recentStationsUiList.size() : 0;
        ArrayList<ListItemDeletable> listItemDeletables = new ArrayList<>(favoriteTimetableUiList.size() + recentStationsUiListSize);

        if (recentStationsUiList != null) {
            listItemDeletables.addAll(recentStationsUiList);
        }

        // Timetable rows always follow the station rows.
        listItemDeletables.addAll(favoriteTimetableUiList);

        return listItemDeletables;
    }

}
