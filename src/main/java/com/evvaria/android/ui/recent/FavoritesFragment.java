/*
 * Builds the favorites screen by combining favorite stations and favorite timetables into one
 * deletable list. Loading reads both from singleton managers, keeps the timetables in a field and
 * lets RecentUiHelper build the rows, with station rows first and timetable rows after them.
 * Deleting chooses the manager by row type. Tapping a timetable row finds the stored selection
 * that matches its stations and line name and opens its departures for the current date; station
 * rows use the base behaviour.
 */
package com.evvaria.android.ui.recent;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.google.common.base.Verify;
import com.evvaria.android.R;
import com.evvaria.android.line.model.Line;
import com.evvaria.android.model.FavoriteTimetableListItem;
import com.evvaria.android.model.ListItemDeletable;
import com.evvaria.android.model.RecentStation;
import com.evvaria.android.model.RecentStationListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.network.recent.FavoriteStationsManager;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.timetable.favorites.FavoriteTimetablesManager;
import com.evvaria.android.timetable.model.TimetableSelection;
import com.evvaria.android.ui.list.FavoritesListAdapter;
import com.evvaria.android.ui.list.ListItemAnimatedDeleteAdapter;
import com.evvaria.android.ui.timetable.TimetableDeparturesActivity;

import java.util.Date;
import java.util.List;

public class FavoritesFragment extends AbstractRecentFragment {

    private static final String LOG_TAG = "FavoritesF";

    private FavoriteStationsManager favoriteStationsManager = FavoriteStationsManager.getInstance();
    private FavoriteTimetablesManager favoriteTimetablesManager = FavoriteTimetablesManager.getInstance();

    /**
     * Refilled on every load; getTimetable searches it, so a tap matches against the most recent
     * loadItems.
     */
    private List<TimetableSelection> favoriteTimetables;

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public String getEmptyText() {
        return getString(R.string.no_favorite_stops);
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    protected void deleteItem(ListItemAnimatedDeleteAdapter adapter, int position) {
        ListItemDeletable item = adapter.getItem(position);

        // Any row that is not a station row is treated as a timetable row, and the cast fails for
        // any other type.
        if (item instanceof RecentStationListItem) {
            RecentStationListItem stationListItem = (RecentStationListItem) item;

            // Rows of a network with no active schedule have none; a null network id matches any.
            Schedule schedule = (Schedule) stationListItem.getSchedule();
            String networkId = schedule != null ? schedule.getNetwork().getId() : null;

            favoriteStationsManager.delete(
                    stationListItem.getTitle(),
                    stationListItem.getStationCity(),
                    networkId);
        } else {
            FavoriteTimetableListItem favoriteTimetableListItem = (FavoriteTimetableListItem) item;

            // A timetable favorite is removed by its departure and destination reference ids
            // together with its line id.
            favoriteTimetablesManager.removeTimetableFromFavorites(
                    favoriteTimetableListItem.getDepartureStationId(),
                    favoriteTimetableListItem.getDestinationStationId(),
                    favoriteTimetableListItem.getLineId());
        }
    }

    @Override
    protected List<ListItemDeletable> loadItems() {
        return loadStationItems();
    }

    private List<ListItemDeletable> loadStationItems() {
        List<RecentStation> recentStations = favoriteStationsManager.getStations();
        // Kept so that a later tap can be resolved back to the full selection.
        favoriteTimetables = favoriteTimetablesManager.getAllFavoriteTimetables();

        List<ListItemDeletable> favoritesUiList = RecentUiHelper.getAllFavoritesUiList(recentStations, favoriteTimetables);

        return favoritesUiList;
    }

    @Override
    protected ListItemAnimatedDeleteAdapter getAdapter(List<ListItemDeletable> items) {
        // Two layout resources are passed: the deletable-row layout that RecentFragment also uses,
        // and a favorite-timetable layout.
        return new FavoritesListAdapter(getContext(), items, R.layout.list_item_deletable_image_right, R.layout.favorite_timetable_list_item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getAdapter().getItem(position);
        if (item instanceof FavoriteTimetableListItem) {
            TimetableSelection timetable = getTimetable((FavoriteTimetableListItem) item);
            // If no stored selection matches, the tap is ignored.
            if (timetable != null) {
                Line line = timetable.getLine();
                // Verify throws if the value is null, so an incomplete selection fails here
                // instead of starting the activity with missing extras.
                Verify.verifyNotNull(line);

                Station departureStation = timetable.getDepartureStation();
                Verify.verifyNotNull(departureStation);

                Station destinationStation = timetable.getDestinationStation();
                Verify.verifyNotNull(destinationStation);

                FragmentActivity activity = getActivity();
                Intent intent = new Intent(activity, TimetableDeparturesActivity.class);
                intent.putExtra("line", line);
                intent.putExtra("start_station", departureStation);
                intent.putExtra("destination_station", destinationStation);
                // The timetable is opened for the moment of the tap.
                intent.putExtra("timetable_date", new Date());
                activity.startActivity(intent);
            }
        } else {
            // Station rows open departures through the base class.
            super.onListItemClick(l, v, position, id);
        }
    }

    private TimetableSelection getTimetable(FavoriteTimetableListItem item) {
        for (TimetableSelection timetableSelection : favoriteTimetables) {
            // Matches on departure and destination reference ids and on line name rather than line
            // id; when several selections match, the first one in list order wins.
            if (timetableSelection.getDepartureStation().getReferenceId().equals(item.getDepartureStationId()) &&
                    timetableSelection.getDestinationStation().getReferenceId().equals(item.getDestinationStationId()) &&
                    timetableSelection.getLine().getLineName().equals(item.getLineName())) {
                return timetableSelection;
            }
        }
        return null;
    }
}
