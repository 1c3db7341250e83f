/*
 * Drives the home activity under Robolectric to check the recent stations screen: opening a
 * station's departures through the station list records it, the recent list shows the newest first
 * and opens departures or an outdated-schedule dialog, and edit mode checks rows to discard or
 * delete. Each test starts from an emptied recent store and a home activity with a network. It
 * then works through the drawer, the list fragment in the content frame and the options menu in
 * the order a user would.
 */
package com.evvaria.android.ui.recent;

import static com.evvaria.android.ui.UiJobs.open;
import static com.evvaria.android.ui.UiJobs.rows;
import static com.evvaria.android.ui.UiJobs.started;
import static com.evvaria.android.ui.UiJobs.tapDrawer;
import static com.evvaria.android.ui.UiJobs.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListView;

import com.evvaria.android.R;
import com.evvaria.android.network.recent.RecentStationsManager;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.stations.departure.DeparturesActivityExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * Each station opened is added to the recent stations; the list opens departures,
 * and its rows are cleared in edit mode.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentStationsTest {

    private HomeActivity home;

    @Before
    public void installNetwork() throws Exception {
        // The manager is a singleton shared across tests, so it is emptied first; otherwise the
        // row counts asserted below would include stations from earlier tests.
        RecentStationsManager.getInstance().deleteAll(true);
        home = UiJobs.homeWithNetwork();
    }

    @Test
    public void openedStationIsListedAndOpensItsDepartures() throws Exception {
        openDeparturesOf("Liestal", "Zentrum");
        openDeparturesOf("Sissach", "Bahnhof");
        tapDrawer(home, R.string.recent);
        ListView list = list();
        // Sissach was opened last yet comes first, so the list is newest first; each row reads as
        // station name, a bar, then group.
        assertEquals(Arrays.asList("Bahnhof|Sissach", "Zentrum|Liestal"), rows(list));

        tapRow(list, "Zentrum");
        Intent departures = started(home);
        assertEquals(DeparturesActivityExtended.class.getName(), departures.getComponent().getClassName());
        // Tapping Zentrum must start the departures screen with that station's reference id in the
        // extra the screen reads.
        assertEquals("8599007", departures.getStringExtra("evvaria.stationReferenceId"));
    }

    @Test
    public void clearDiscardsOrDeletesTheCheckedRows() throws Exception {
        openDeparturesOf("Liestal", "Zentrum");
        openDeparturesOf("Sissach", "Bahnhof");
        tapDrawer(home, R.string.recent);
        MenuBuilder menu = UiJobs.menu(home);

        // Row 0 is Bahnhof|Sissach, the newest; discarding leaves edit mode without removing it,
        // so both rows remain.
        clear(menu, 0);
        home.onOptionsItemSelected(menu.findItem(R.id.menu_main_opt_discard_recent));
        assertEquals(2, rows(list()).size());

        // The same row checked again is now removed by accepting, from the list and from the store
        // alike, leaving only Zentrum.
        clear(menu, 0);
        home.onOptionsItemSelected(menu.findItem(R.id.menu_main_opt_accept_recent));
        assertEquals(Collections.singletonList("Zentrum|Liestal"), rows(list()));
        assertEquals(1, RecentStationsManager.getInstance().getStations().size());
        // The clear action is visible again after accepting, which shows that edit mode has ended.
        assertTrue(menu.findItem(R.id.action_clear_recent).isVisible());
    }

    /** A station of a network with no active schedule says so when tapped, and can still be deleted. */
    @Test
    public void stationOfANetworkWithoutScheduleIsOutdated() throws Exception {
        // Added straight to the store, with the network name that the row then shows in
        // parentheses after the group.
        RecentStationsManager.getInstance().add("Dorf", "Gelterkinden", "old", "Old Net", false, "8599999", true);
        tapDrawer(home, R.string.recent);
        assertEquals(Collections.singletonList("Dorf|Gelterkinden (Old Net)"), rows(list()));
        tapRow(list(), "Dorf");
        assertEquals(home.getString(R.string.timetable_outdated_or_deleted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        MenuBuilder menu = UiJobs.menu(home);
        // An outdated row can still be checked, and accepting leaves both the list and the store
        // empty.
        clear(menu, 0);
        home.onOptionsItemSelected(menu.findItem(R.id.menu_main_opt_accept_recent));
        assertTrue(rows(list()).isEmpty());
        assertTrue(RecentStationsManager.getInstance().getStations().isEmpty());
    }

    /** Opens the station's departures through the station list, as a user does. */
    private void openDeparturesOf(String group, String station) throws Exception {
        // The station is reached through the drawer's station list, group first and then station,
        // and the started departures intent is opened, as the class comment says adds it to the
        // recent stations.
        tapDrawer(home, R.string.stations);
        tapRow(list(), group);
        tapRow(list(), station);
        open(started(home));
        // Advances the main looper's clock by 300 ms, so that delayed main-thread tasks run before
        // the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Enters edit mode and checks the row at the position. */
    private void clear(MenuBuilder menu, int position) {
        // Each call taps the clear action, so the tests call this once per edit session; the
        // accept item becoming visible shows edit mode is on.
        home.onOptionsItemSelected(menu.findItem(R.id.action_clear_recent));
        assertTrue(menu.findItem(R.id.menu_main_opt_accept_recent).isVisible());
        ListView list = list();
        // The checkbox clicked belongs to a view the adapter builds for the position; the later
        // assertions show that the click reaches the row's checked state.
        list.getAdapter().getView(position, null, list).findViewById(R.id.checkbox).performClick();
    }

    private ListView list() {
        // Looked up anew on each call, as the fragment in the content frame changes with drawer
        // taps.
        return ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }
}
