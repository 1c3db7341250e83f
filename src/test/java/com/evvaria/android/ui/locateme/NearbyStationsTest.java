/*
 * Tests reach NearbyStationsActivity the way a user does. A station's departures screen is started
 * with a nearby radius and a browsing depth in its intent extras, and its menu action then starts
 * the nearby screen. The assertions follow each started intent from the nearby list to the
 * departures, to ShowMapActivity and on to a directions URI. The @Before step builds a fresh home
 * screen with the network for every test.
 */
package com.evvaria.android.ui.locateme;

import static com.evvaria.android.ui.UiJobs.open;
import static com.evvaria.android.ui.UiJobs.rows;
import static com.evvaria.android.ui.UiJobs.started;
import static com.evvaria.android.ui.UiJobs.tapMenu;
import static com.evvaria.android.ui.UiJobs.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.evvaria.android.R;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.locateme.map.ShowMapActivity;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;
import com.evvaria.android.ui.stations.departure.DeparturesActivityExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The stations near a station, their departures, and the map with directions.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyStationsTest {

    /**
     * The home screen serves as the context for building the departures intent and as the activity
     * that starts it.
     */
    private HomeActivity home;

    @Before
    public void installNetwork() throws Exception {
        home = UiJobs.homeWithNetwork();
    }

    @Test
    public void nearbyStationOpensItsDeparturesAndTheMapGivesDirections() throws Exception {
        // A 500 m radius at browsing depth 0.
        NearbyStationsActivity nearby = nearbyOf("8599006", 500, 0);
        ListView list = (ListView) nearby.findViewById(R.id.navigation_list);
        // A single row of title, city and distance.
        assertEquals(Arrays.asList("Zentrum|Liestal|525 m"), rows(list));

        tapRow(list, "Zentrum");
        Intent departures = started(nearby);
        assertEquals(DeparturesActivityExtended.class.getName(), departures.getComponent().getClassName());
        assertEquals("8599007", departures.getStringExtra("evvaria.stationReferenceId"));

        // A row view made fresh, with a null convertView, gives the distance layout whose click
        // starts the map screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.nearby_list_item_distance_layout).performClick();
        ShowMapActivity map = open(started(nearby));
        assertEquals("Zentrum", map.getTitle().toString());
        // The directions menu must start a maps.google.com URI whose saddr and daddr are
        // "latitude,longitude" decimals. The regexes check only the leading degrees and the first
        // decimal.
        tapMenu(map, R.id.action_directions);
        Uri directions = started(map).getData();
        assertEquals("maps.google.com", directions.getHost());
        assertTrue(directions.toString(), directions.getQueryParameter("saddr").matches("47\\.4\\d+,7\\.7\\d+"));
        assertTrue(directions.toString(), directions.getQueryParameter("daddr").matches("47\\.4\\d+,7\\.7\\d+"));
    }

    /** No station lies within Basel Bahnhof's 400 m, so the extended radius is searched. */
    @Test
    public void extendedRadiusWhenNoneIsNear() throws Exception {
        // A 400 m radius at depth 0 for station 8599001.
        NearbyStationsActivity nearby = nearbyOf("8599001", 400, 0);
        assertEquals(Arrays.asList("Aeschenplatz|Basel|725 m"), rows((ListView) nearby.findViewById(R.id.navigation_list)));
    }

    /** At the fifth screen of browsing, neither a row nor the map opens anything. */
    @Test
    public void nothingOpensAtTheBrowsingLimit() throws Exception {
        NearbyStationsActivity nearby = nearbyOf("8599006", 500, 4);
        ListView list = (ListView) nearby.findViewById(R.id.navigation_list);
        tapRow(list, "Zentrum");
        list.getAdapter().getView(0, null, list).findViewById(R.id.nearby_list_item_distance_layout).performClick();
        // started(nearby) is null, so neither the row tap nor the distance click started an
        // activity.
        assertNull(started(nearby));
    }

    /** Opens the departures of the station at the given browsing depth, and its nearby stations from the menu. */
    private NearbyStationsActivity nearbyOf(String referenceId, int radius, int depth) throws Exception {
        // Radius and depth travel as int extras under DeparturesActivity's keys. open then builds
        // the activity that home recorded as started, and its menu starts the nearby screen.
        Intent intent = DeparturesActivity.getDeparturesActivityIntent(home, referenceId);
        intent.putExtra(DeparturesActivity.INTENT_EXTRAS_KEY_NEARBY_STATION_RADIUS, radius);
        intent.putExtra(DeparturesActivity.INTENT_EXTRAS_KEY_START_NUMBER, depth);
        home.startActivity(intent);
        DeparturesActivity departures = open(started(home));
        tapMenu(departures, R.id.action_show_nearby_stations);
        return open(started(departures));
    }
}
