/*
 * One test takes the "show on map" intent that the nearby stations list starts and sends it to
 * MapActivity instead. It reads the MapView's first overlay as the MapOverlayLayer of pins, taps a
 * pin, finds the popup added as the map view's first child, and clicks it to start
 * DeparturesActivity. Finally it clears the station's own pin and checks that a tap at its point
 * finds nothing.
 */
package com.evvaria.android.ui.locateme.map;

import static com.evvaria.android.ui.UiJobs.open;
import static com.evvaria.android.ui.UiJobs.started;
import static com.evvaria.android.ui.UiJobs.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.locateme.NearbyStationsActivity;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Maps v1 map screen, started with the extras of the "show on map" link of the
 * nearby stations, places both stations; a tap on a pin shows its popup, and a tap on the popup opens
 * the station's departures.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void popupOfAPinOpensItsDepartures() throws Exception {
        HomeActivity home = UiJobs.homeWithNetwork();
        Intent intent = DeparturesActivity.getDeparturesActivityIntent(home, "8599006");
        intent.putExtra(DeparturesActivity.INTENT_EXTRAS_KEY_NEARBY_STATION_RADIUS, 500);
        home.startActivity(intent);
        DeparturesActivity departures = open(started(home));
        tapMenu(departures, R.id.action_show_nearby_stations);
        NearbyStationsActivity nearby = open(started(departures));
        ListView list = (ListView) nearby.findViewById(R.id.navigation_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.nearby_list_item_distance_layout).performClick();
        Intent showOnMap = started(nearby);

        // The copied intent keeps the extras of the "show on map" link but names MapActivity in
        // place of the ShowMapActivity it first targeted.
        MapActivity map = open(new Intent(showOnMap).setClass(home, MapActivity.class));
        ViewGroup layout = (ViewGroup) map.findViewById(R.id.map_activity_layout);
        // The MapView is taken as the last child of the layout, so adding a view after it in the
        // layout breaks this lookup.
        MapView mapView = (MapView) layout.getChildAt(layout.getChildCount() - 1);
        // Overlay index 0 is expected to be the pin layer, holding two items with Zentrum first.
        MapOverlayLayer pins = (MapOverlayLayer) mapView.getOverlays().get(0);
        assertEquals(2, pins.size());
        assertEquals("Zentrum", pins.createItem(0).getTitle());

        // Tapping item 1 opens its popup, whose title must equal that item's title.
        pins.onTap(1);
        View popup = mapView.getChildAt(0);
        assertEquals(pins.createItem(1).getTitle(), ((TextView) popup.findViewById(R.id.map_popup_title)).getText());
        // The pin tap by itself must not start anything; only the popup's click does.
        assertNull(started(map));
        // The popup's clickable view is looked up by the id 1.
        popup.findViewById(1).performClick();
        Intent opened = started(map);
        assertEquals(DeparturesActivity.class.getName(), opened.getComponent().getClassName());
        // The int extra falls back to 0 when it is missing, so 6 proves the tapped station's id
        // was passed.
        assertEquals(6, opened.getIntExtra("evvaria.stationId", 0));

        // the station's own (green) pin is cleared; a tap where it stood finds no pin
        GeoPoint cleared = pins.createItem(1).getPoint();
        // The point is read before the item is cleared, so the tap goes to where the pin stood.
        pins.clearCurrentPositionOverlayItem();
        assertFalse(pins.onTap(cleared, mapView));
    }
}
