/*
 * Shows the user's favorite stations and timetables in one reorderable list and writes the edited
 * lists back on save. onViewCreated loads both model lists from their managers and builds the
 * mixed display list. It hands all three lists to the adapter, which edits those same objects in
 * place as rows are dragged or swiped. An ItemTouchHelper attached to the RecyclerView drives
 * these edits, and this fragment starts drags when the adapter asks. save() replaces the stored
 * favorites with the edited lists, and showHideDeleteButtons toggles the host's edit-mode menu
 * items.
 */
package com.evvaria.android.ui.recent;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evvaria.android.R;
import com.evvaria.android.model.ListItemDeletable;
import com.evvaria.android.model.RecentStation;
import com.evvaria.android.network.recent.FavoriteStationsManager;
import com.evvaria.android.timetable.favorites.FavoriteTimetablesManager;
import com.evvaria.android.timetable.model.TimetableSelection;
import com.evvaria.android.ui.base.NavigationDrawerActivity;
import com.evvaria.android.ui.base.sorting.OnStartDragListener;
import com.evvaria.android.ui.base.sorting.SimpleItemTouchHelperCallback;

import java.util.List;

public class SortFavoritesListFragment extends Fragment implements OnStartDragListener {

    private List<RecentStation> recentStations;
    private List<TimetableSelection> timetables;
    /**
     * The manager singletons both supply the lists in onViewCreated and receive them back in
     * save().
     */
    private FavoriteStationsManager favoriteStationsManager = FavoriteStationsManager.getInstance();
    private FavoriteTimetablesManager favoriteTimetablesManager = FavoriteTimetablesManager.getInstance();
    /**
     * Set in onResume only when the host is a NavigationDrawerActivity. Otherwise it stays null
     * and showHideDeleteButtons does nothing.
     */
    private Menu menu;
    private List<ListItemDeletable> items;

    private ItemTouchHelper mItemTouchHelper;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The root view is the RecyclerView itself, and onViewCreated casts it back.
        View view = new RecyclerView(container.getContext());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity instanceof NavigationDrawerActivity) {
            menu = ((NavigationDrawerActivity) activity).getMenu();
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recentStations = favoriteStationsManager.getStations();
        timetables = favoriteTimetablesManager.getAllFavoriteTimetables();

        items = RecentUiHelper.getAllFavoritesUiList(recentStations, timetables);

        // The adapter gets the same list objects that save() later writes, so reordering and
        // deleting in the list changes what gets saved.
        final SortFavoritesListAdapter adapter = new SortFavoritesListAdapter(getActivity(), items, recentStations, timetables, this);

        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setBackgroundColor(getResources().getColor(R.color.app_background));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        // Attaching the helper enables swipe and drag gestures, which it routes to the adapter
        // through the callback.
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onStartDrag(final RecyclerView.ViewHolder viewHolder) {
        // mItemTouchHelper is assigned in onViewCreated. Drag requests come from handle touches on
        // bound rows, so they arrive after it is set.
        mItemTouchHelper.startDrag(viewHolder);
    }

    protected void showHideDeleteButtons(boolean show) {
        if (menu != null) {
            final MenuItem locateMeMenuItem = menu.findItem(R.id.action_locate_me);
            final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            final MenuItem deleteMenuItem = menu.findItem(R.id.action_clear_recent);
            final MenuItem discardMenuItem = menu.findItem(R.id.menu_main_opt_discard_recent);
            final MenuItem acceptMenuItem = menu.findItem(R.id.menu_main_opt_accept_recent);
            // Locate-me and search may be missing from the menu and are checked for null. Delete,
            // discard and accept are expected to be present.
            if (locateMeMenuItem != null) {
                locateMeMenuItem.setVisible(!show);
            }
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(!show);
            }
            deleteMenuItem.setVisible(!show);
            discardMenuItem.setVisible(show);
            acceptMenuItem.setVisible(show);
        }
    }

    public void save() {
        // Writes whatever order and contents the adapter left in the two lists.
        favoriteStationsManager.replaceAllFavoriteStations(recentStations);
        favoriteTimetablesManager.replaceAllFavoriteTimetables(timetables);
    }
}
