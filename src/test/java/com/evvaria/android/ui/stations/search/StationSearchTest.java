/*
 * Tests station search in two places: the home screen's search action, whose results fill a
 * StationsSearchFragment in the content frame, and StationsSearchActivity, whose result depends on
 * the intent it was opened with. A pick starts the departures screen, starts the time-interval
 * screen for a watch notification, or, with stationsFromApi, returns the chosen Station as the
 * activity result. The online cases remove connectivity through Robolectric's shadow
 * ConnectivityManager before the screen opens, then restore it either through the dialog's retry
 * button or by letting time pass. pick() holds the search and tap that the activity cases share.
 */
package com.evvaria.android.ui.stations.search;

import static com.evvaria.android.ui.UiJobs.assertRows;
import static com.evvaria.android.ui.UiJobs.open;
import static com.evvaria.android.ui.UiJobs.search;
import static com.evvaria.android.ui.UiJobs.started;
import static com.evvaria.android.ui.UiJobs.tapMenu;
import static com.evvaria.android.ui.UiJobs.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListView;

import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.settings.NotificationListItem;
import com.evvaria.android.ui.settings.TimeIntervalActivity;
import com.evvaria.android.ui.settings.TimeIntervalModel;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;
import com.evvaria.android.ui.stations.departure.DeparturesActivityExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Station search in the home screen's search view, and the stand-alone search
 * screen in its four uses (the widget's, as the widget starts it, is in DeparturesWidgetTest).
 */
@RunWith(RobolectricTestRunner.class)
public class StationSearchTest {

    private HomeActivity home;

    @Before
    public void installNetworkAndOpenHome() throws Exception {
        home = UiJobs.homeWithNetwork();
    }

    @Test
    public void homeSearchFindsStationsOfTheDatabaseIgnoringAccents() throws Exception {
        MenuBuilder menu = UiJobs.menu(home);
        // Expanding the search action puts the search fragment in the content frame; idle lets
        // that run before the fragment is looked up.
        menu.findItem(R.id.action_search).expandActionView();
        UiJobs.idle();
        ListView list = ((StationsSearchFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).getListView();

        // The accented query still finds Dorf in Lausen.
        search(menu, R.id.action_search, "lausén dörf");
        assertRows(list, "Dorf|Lausen");
        tapRow(list, "Dorf");
        Intent departures = started(home);
        assertEquals(DeparturesActivityExtended.class.getName(), departures.getComponent().getClassName());
        // The departures intent carries Dorf's reference id.
        assertEquals("8599008", departures.getStringExtra("evvaria.stationReferenceId"));
    }

    @Test
    public void plainSearchFromTheDeparturesScreenOpensDepartures() throws Exception {
        DeparturesActivity departures = open(DeparturesActivity.getDeparturesActivityIntent(home, "8599006"));
        // The departures screen's search action starts the stand-alone search screen.
        tapMenu(departures, R.id.action_search);
        StationsSearchActivity screen = open(started(departures));

        pick(screen, "sissach");
        Intent next = started(screen);
        assertEquals(DeparturesActivityExtended.class.getName(), next.getComponent().getClassName());
        assertEquals("8599009", next.getStringExtra("evvaria.stationReferenceId"));
    }

    @Test
    public void searchForAWatchNotificationGoesOnToItsTimes() throws Exception {
        Intent intent = new Intent(home, StationsSearchActivity.class);
        // With this flag and item, a pick goes on to the time-interval screen instead of
        // departures.
        intent.putExtra("select_favorite_watch_activity", true);
        // The item starts with an empty station (id 0, null names, NaN coordinates), and the pick
        // fills in the chosen one.
        intent.putExtra("notification_list_item", new NotificationListItem(new StationListItem(0, null, null, null,
                null, 0, true, null, null, Double.NaN, Double.NaN), new TimeIntervalModel()));
        StationsSearchActivity screen = open(intent);

        pick(screen, "sissach");
        Intent times = started(screen);
        assertEquals(TimeIntervalActivity.class.getName(), times.getComponent().getClassName());
        // The item comes back serialized in the intent, now holding Sissach's station.
        NotificationListItem item = (NotificationListItem) times.getSerializableExtra("notification_list_item");
        assertEquals("8599009", item.getStation().getReferenceId());
    }

    @Test
    public void onlineSearchReturnsTheStationOfTheBackend() throws Exception {
        // With stationsFromApi, a pick returns a result instead of starting another screen.
        StationsSearchActivity screen = open(new Intent(home, StationsSearchActivity.class)
                .putExtra("stationsFromApi", true));

        pick(screen, "sissach");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The chosen Station is returned under 'resultData'.
        Station station = (Station) shadowOf(screen).getResultIntent().getSerializableExtra("resultData");
        assertEquals("8599009", station.getReferenceId());
        assertEquals("Bahnhof", station.getName());
    }

    @Test
    public void onlineSearchWithoutConnectionOffersARetry() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(home.CONNECTIVITY_SERVICE);
        // Clearing the active network and all networks leaves the screen with no connection when
        // it opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).clearAllNetworks();
        StationsSearchActivity screen = open(new Intent(home, StationsSearchActivity.class)
                .putExtra("stationsFromApi", true));
        UiJobs.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without a connection the screen shows a dialog.
        assertTrue(dialog.isShowing());

        shadowOf(connectivity).setDefaultNetworkActive(true);
        // A connected Wi-Fi network info is installed, so the retry finds a connection.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // The neutral button is the retry.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        pick(screen, "sissach");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void onlineSearchLoadsOnceTheConnectionReturns() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(home.CONNECTIVITY_SERVICE);
        // The connected info from before is kept so it can be restored later.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).clearAllNetworks();
        StationsSearchActivity screen = open(new Intent(home, StationsSearchActivity.class)
                .putExtra("stationsFromApi", true));
        UiJobs.idle();

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // Three seconds of looper time let the screen notice the restored connection without any
        // dialog button being pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ListView list = ((ListFragment) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        // Polls until backend results fill the list.
        assertTrue(TestNetwork.waitFor(() -> list.getAdapter() != null && list.getCount() > 0));
    }

    /** Searches the screen's station list and taps the one result. */
    private static void pick(StationsSearchActivity screen, String text) throws Exception {
        // The search screen's list fragment sits in android.R.id.content.
        ListView list = ((ListFragment) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        // Types into the screen's R.id.search item, not the home screen's action_search.
        search(UiJobs.menu(screen), R.id.search, text);
        // The result rows are checked before Bahnhof is tapped.
        assertRows(list, "Bahnhof|Sissach");
        tapRow(list, "Bahnhof");
    }
}
