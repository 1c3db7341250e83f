/*
 * Shows a list of deletable rows that a subclass loads, and runs a batch-delete edit mode that is
 * driven by the options menu. Each onStart calls loadItems, wraps the result with getAdapter and
 * installs that adapter. clearRecent switches the adapter to edit mode and swaps the menu to
 * accept and discard. runAnimations deletes every marked row through deleteItem and leaves edit
 * mode, while clearEditMode drops all marks without deleting. The adapter methods assume onStart
 * has already run, and menu toggling does nothing until setMenu has been called.
 */
package com.evvaria.android.ui.recent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.evvaria.android.R;
import com.evvaria.android.model.ListItemDeletable;
import com.evvaria.android.model.RecentStationListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.ui.MessageUtils;
import com.evvaria.android.ui.base.LoggingListFragment;
import com.evvaria.android.ui.list.ListItemAnimatedDeleteAdapter;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRecentFragment extends LoggingListFragment {

    private static final String LOG_TAG = "AbstractRecentF";

    /**
     * Rebuilt on every onStart and null before the first one, which is why onPause checks it.
     */
    private ListItemAnimatedDeleteAdapter adapter;

    /**
     * Set only through setMenu; while it is null, edit-mode changes reach the adapter but not the
     * menu.
     */
    private Menu menu;

    /**
     * The list the current adapter was built on; applyChanges removes entries by the same index it
     * passes to deleteItem.
     */
    private List<ListItemDeletable> recentItemsDeletable;

    /**
     * May return null; showItems replaces null with an empty list.
     */
    protected abstract List<ListItemDeletable> loadItems();

    protected abstract ListItemAnimatedDeleteAdapter getAdapter(List<ListItemDeletable> items);

    /**
     * Called before the entry is removed from the backing list, so position still refers to the
     * marked row.
     */
    protected abstract void deleteItem(ListItemAnimatedDeleteAdapter adapter, int position);

    public abstract String getEmptyText();

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(getEmptyText());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start means changes made on other screens appear when the user
        // returns.
        loadAndShowItems();
    }

    @Override
    public void onPause() {
        // Leaving while editing discards pending marks and restores the menu, so rows are deleted
        // only when accepted.
        if (adapter != null && adapter.getEditMode()) {
            clearEditMode();
        }
        super.onPause();
    }

    private void showHideDeleteButtons(boolean show) {

        if (menu != null) {
            // In edit mode only accept and discard are visible
            MenuItem locateMeMenuItem = menu.findItem(R.id.action_locate_me);
            // Locate-me and search may be missing from the menu and are null-checked; the other
            // items are assumed to exist.
            MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            MenuItem deleteMenuItem = menu.findItem(getClearViewId());
            MenuItem acceptMenuItem = menu.findItem(getAcceptViewId());
            MenuItem discardMenuItem = menu.findItem(getDiscardViewId());
            MenuItem sortTypeMenuItem = menu.findItem(R.id.action_sort_recent);

            sortTypeMenuItem.setVisible(!show);
            if (locateMeMenuItem != null) {
                locateMeMenuItem.setVisible(!show);
            }
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(!show);
            }
            deleteMenuItem.setVisible(!show);
            acceptMenuItem.setVisible(show);
            discardMenuItem.setVisible(show);
        }
    }

    protected int getClearViewId() {
        return R.id.action_clear_recent;
    }

    protected int getDiscardViewId() {
        return R.id.menu_main_opt_discard_recent;
    }

    protected int getAcceptViewId() {
        return R.id.menu_main_opt_accept_recent;
    }

    public void runAnimations() {
        applyChanges();
    }

    private void applyChanges() {
        // Walks from last to first so removing index i does not shift rows still to be visited;
        // with rows 0 to 3 and rows 1 and 3 marked, row 3 goes first and index 1 still names the
        // same row.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            ListItemDeletable item = adapter.getItem(i);
            boolean scheduledForDelete = item.isScheduledForDelete();
            if (scheduledForDelete) {
                deleteItem(adapter, i);
                recentItemsDeletable.remove(i);
            }
        }
        // One refresh after all removals, then edit mode is left and the marks on the remaining
        // rows are cleared.
        adapter.notifyDataSetChanged();
        clearEditMode();
    }

    public void clearEditMode() {
        showHideDeleteButtons(false);
        adapter.setEditMode(false);
        // Empties the selection so the next edit session starts with nothing chosen.
        adapter.getSelectedIdsForDeletion().clear();
        clearItemsScheduledForDeletion();
        adapter.notifyDataSetChanged();
    }

    private void clearItemsScheduledForDeletion() {
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getItem(i).setScheduledForDelete(false);
        }
    }

    private void loadAndShowItems() {
        List<ListItemDeletable> items = loadItems();
        showItems(items);
    }

    private void showItems(List<ListItemDeletable> items) {
        // A null load becomes an empty list so the adapter and later removals always have a list
        // to work on.
        recentItemsDeletable = items != null ? items : new ArrayList<ListItemDeletable>();
        adapter = getAdapter(recentItemsDeletable);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        ListAdapter parentAdapter = l.getAdapter();
        // The cast assumes every row reaching here is a station row; FavoritesFragment handles its
        // timetable rows before delegating.
        RecentStationListItem item = (RecentStationListItem) parentAdapter.getItem(position);

        String stationReferenceId = item.getReferenceId();
        // Expired with no reference id shows an error; expired with a reference id still opens
        // departures, restricted to real-time at the flag below.
        if (item.isExpired() && stationReferenceId == null) {
            // Station not expected to return departure from server
            CharSequence message = getText(R.string.timetable_outdated_or_deleted);
            MessageUtils.showErrorDialog(getActivity(), message);
        } else {
            // Get departure list for the tapped station
            Schedule schedule = (Schedule) item.getSchedule();
            int stationId = item.getId();
            String stationName = item.getTitle();
            String stationCity = item.getStationCity();
            int nearbyStationRadius = item.getNearbyStationRadius();
            boolean hasCompleteSchedule = item.hasCompleteSchedule();

            Intent intent = new Intent(getActivity(), DeparturesActivity.class);
            // The schedule's URL is passed as a one-element list.
            intent.putExtra("evvaria.schedules", Lists.newArrayList(schedule.getUrl()));
            intent.putExtra("evvaria.stationId", stationId);
            intent.putExtra("evvaria.stationReferenceId", stationReferenceId);
            if (item.isExpired() && stationReferenceId != null) {
                intent.putExtra("evvaria.onlyRealtime", true);
            }
            intent.putExtra("evvaria.stationName", stationName);
            intent.putExtra("evvaria.stationCity", stationCity);
            intent.putExtra("evvaria.nearbyStationRadius", nearbyStationRadius);
            intent.putExtra("evvaria.stationHasCompleteSchedule", hasCompleteSchedule);
            startActivity(intent);
        }
    }

    public void clearRecent() {
        // Only marks the start of editing; rows are removed later by runAnimations or kept by
        // clearEditMode.
        adapter.setEditMode(true);
        adapter.notifyDataSetChanged();
        showHideDeleteButtons(true);
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }
}
