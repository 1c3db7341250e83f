/*
 * Plain station search screen: it loads nothing itself, as loadItems returns null, so the list
 * shows only what a StationSearchManager passes to showItems, and letter section headers are
 * turned off. newInstance gives it an empty argument Bundle.
 */
package com.evvaria.android.ui.stations.search;

import android.os.Bundle;
import android.view.View;

import com.evvaria.android.model.StationListItem;
import com.evvaria.android.ui.stations.AbstractStationsFragment;

public class StationsSearchFragment extends AbstractStationsFragment {

    @Override
    public StationListItem[] loadItems() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public static StationsSearchFragment newInstance() {
        Bundle args = new Bundle();
        StationsSearchFragment instance = new StationsSearchFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public boolean getShouldAddLetterSections(StationListItem[] items) {
        return false;
    }
}
