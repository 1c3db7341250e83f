/*
 * Builds the recent-stations screen on top of the shared edit and delete flow. Rows are loaded
 * from the recent-stations manager through RecentUiHelper, and deletion goes back to the same
 * manager, keyed by title, city and network id. loadItems refreshes a field of station rows that
 * deleteItem later indexes by adapter position.
 */
package com.evvaria.android.ui.recent;

import com.evvaria.android.R;
import com.evvaria.android.model.ListItemDeletable;
import com.evvaria.android.model.RecentStation;
import com.evvaria.android.model.RecentStationListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.network.recent.AbstractRecentManager;
import com.evvaria.android.network.recent.RecentStationsManager;
import com.evvaria.android.ui.list.ListItemAnimatedDeleteAdapter;

import java.util.ArrayList;
import java.util.List;

public class RecentFragment extends AbstractRecentFragment {

    private static final String LOG_TAG = "RecentF";

    /**
     * The same manager serves both loading and deleting.
     */
    protected AbstractRecentManager recentManager = RecentStationsManager.getInstance();

    /**
     * Filled and sorted in place by RecentUiHelper, which returns this same list, so its indexes
     * follow the adapter rows.
     */
    private ArrayList<RecentStationListItem> recentStationListItems;

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public String getEmptyText() {
        return getString(R.string.no_recent_stops);
    }

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    @Override
    protected void deleteItem(ListItemAnimatedDeleteAdapter adapter, int position) {
        // Reads from the field rather than the adapter; this works because the helper returns the
        // very list it sorted.
        RecentStationListItem stationListItem = recentStationListItems.get(position);

        // Rows of a network with no active schedule have none; a null network id matches any.
        Schedule schedule = (Schedule) stationListItem.getSchedule();
        String networkId = schedule != null ? schedule.getNetwork().getId() : null;

        recentManager.delete(
                stationListItem.getTitle(),
                stationListItem.getStationCity(),
                networkId);

    }

    @Override
    protected List<ListItemDeletable> loadItems() {
        List<RecentStation> recentStations = recentManager.getStations();

        // A fresh list on each load, so rows from an earlier load never remain.
        recentStationListItems = new ArrayList<>();

        List<ListItemDeletable> recentUiList = RecentUiHelper.getRecentStationsUiList(recentStations, recentStationListItems);

        return recentUiList;
    }

    @Override
    protected ListItemAnimatedDeleteAdapter getAdapter(List<ListItemDeletable> items) {
        return new ListItemAnimatedDeleteAdapter(getActivity(), items, R.layout.list_item_deletable_image_right);
    }
}
