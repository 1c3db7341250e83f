package com.evvaria.android.ui.locateme;

import com.evvaria.android.model.NearbyStationListItem;

/**
 * Called when the "show on map" part of a nearby station row is tapped.
 */
public interface ShowOnMapClickListener {

    void onShowOnMapClick(NearbyStationListItem item);
}
