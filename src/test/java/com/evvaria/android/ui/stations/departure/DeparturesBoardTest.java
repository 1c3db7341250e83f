/*
 * Exercises the departures screen against the test network: its menu actions, the refresh each
 * minute, the removal of departed trams by the extended screen, the widening search when nothing
 * leaves, and the fallback to timetable departures. Most tests open the screen through
 * departures(), which starts the intent from home and opens what home actually launched. Real-time
 * rows arrive asynchronously, so checks poll with waitFor and realTime(), while timed behaviour is
 * driven by advancing the main looper's clock.
 */
package com.evvaria.android.ui.stations.departure;

import static com.evvaria.android.TestNetwork.waitFor;
import static com.evvaria.android.ui.UiJobs.menu;
import static com.evvaria.android.ui.UiJobs.open;
import static com.evvaria.android.ui.UiJobs.rows;
import static com.evvaria.android.ui.UiJobs.started;
import static com.evvaria.android.ui.UiJobs.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.network.recent.FavoriteStationsManager;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.locateme.NearbyStationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * Beside the offline and real-time departures and the ticket app: the menu actions of
 * the departures screen, the refresh each minute, the extended search, the offline notice, and the departures already
 * gone that DeparturesActivityExtended drops.
 */
@RunWith(RobolectricTestRunner.class)
public class DeparturesBoardTest {

    private HomeActivity home;

    @Before
    public void installNetwork() throws Exception {
        // Each test starts with the time format stored as the string 'false', so the toggle in
        // menuActions has a known value to flip to 'true'.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("time_format", "false").commit();
        home = UiJobs.homeWithNetwork();
    }

    @Test
    public void menuActions() throws Exception {
        DeparturesActivity screen = departures("8599006", 0);

        tapMenu(screen, R.id.action_favorite);
        // The favourite may be stored asynchronously, so the manager's list is polled rather than
        // read once.
        assertTrue(waitFor(() -> isFavourite("8599006")));
        assertEquals(screen.getString(R.string.remove_from_favorites), menu(screen).findItem(R.id.action_favorite).getTitle());
        tapMenu(screen, R.id.action_favorite);
        assertTrue(waitFor(() -> !isFavourite("8599006")));

        // Read before the toggle so that a failed match prints the value before and after.
        String absolute = departureTime(screen);
        tapMenu(screen, R.id.action_time_format);
        // The relative format shows minutes followed by an apostrophe, such as 5'.
        assertTrue(absolute + " -> " + departureTime(screen), departureTime(screen).matches("\\d+'"));
        // The stored format is read after onPause, the point at which the screen is expected to
        // have written it.
        screen.onPause();
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(screen).getString("time_format", null));

        tapMenu(screen, R.id.action_locate_me);
        Intent locateMe = started(screen);
        assertEquals(HomeActivity.class.getName(), locateMe.getComponent().getClassName());
        // Locate-me goes back to the home screen with a flag asking it to start locating.
        assertTrue(locateMe.getBooleanExtra(HomeActivity.EXTRA_START_LOCATE_ME, false));

        tapMenu(screen, R.id.action_show_nearby_stations);
        Intent nearby = started(screen);
        assertEquals(NearbyStationsActivity.class.getName(), nearby.getComponent().getClassName());
        // The nearby screen receives the numeric station id, 6 here, not the reference id.
        assertEquals(6, nearby.getIntExtra("evvaria.stationId", 0));
    }

    @Test
    public void realTimeListIsRefreshedEachMinute() throws Exception {
        DeparturesActivity screen = departures("8599001", 0);
        ListView list = (ListView) screen.findViewById(R.id.navigation_list);
        // The first real-time list must be shown before the adapter is captured; otherwise a
        // timetable adapter replaced by real-time rows would pass as a refresh.
        assertTrue(waitFor(() -> realTime(list)));
        ListAdapter shown = list.getAdapter();
        // 61 seconds of looper time passes the one-minute refresh by one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Identity comparison: the refresh must install a new adapter, and that adapter must still
        // hold real-time rows.
        assertTrue(waitFor(() -> list.getAdapter() != shown && realTime(list)));
    }

    /** The real-time list of 10:04:30 holds the tram of 10:04; the extended screen drops it as gone. */
    @Test
    public void extendedScreenDropsDeparturesAlreadyGone() throws Exception {
        // 10:04:30 is 36000 + 240 + 30 = 36270 seconds since midnight, turned into a timestamp.
        long at = TimeUtils.getTimestampFromSecondsSinceMidnight(10 * 3600 + 4 * 60 + 30);
        // Opened straight from the intent rather than through home, this is the plain
        // DeparturesActivity, the baseline that the extended list is compared with.
        DeparturesActivity plain = open(DeparturesActivity.getDeparturesActivityIntent(home, "8599002")
                .putExtra(DeparturesActivity.INTENT_EXTRAS_KEY_FROM_TIMESTAMP, at));
        DeparturesActivity extended = departures("8599002", at);
        assertTrue(extended instanceof DeparturesActivityExtended);
        ListView plainList = (ListView) plain.findViewById(R.id.navigation_list);
        ListView extendedList = (ListView) extended.findViewById(R.id.navigation_list);
        assertTrue(waitFor(() -> realTime(plainList) && realTime(extendedList)));
        assertTrue(rows(plainList).get(0), rows(plainList).get(0).contains("10:04"));
        assertFalse(rows(extendedList).get(0), rows(extendedList).get(0).contains("10:04"));
        // Plain rows 1 to 3 equal extended rows 0 to 2, so the dropped first departure is the only
        // difference.
        assertEquals(rows(plainList).subList(1, 4), rows(extendedList).subList(0, 3));
    }

    /** Nothing leaves Bubendorf between 1:00 and 5:00: each search widens the window, the last hides the button. */
    @Test
    public void extendedSearchWidensTheWindowTwice() throws Exception {
        // 3600 seconds since midnight is 1:00, inside the hours when nothing leaves.
        DeparturesActivity screen = departures("8599010", TimeUtils.getTimestampFromSecondsSinceMidnight(3600));
        TextView text = (TextView) screen.findViewById(R.id.extendedSearchText);
        View button = screen.findViewById(R.id.extendedSearchButton);
        // With no departures the list is gone and the text names the 2-hour window.
        assertEquals(View.GONE, screen.findViewById(R.id.navigation_list).getVisibility());
        assertEquals(String.format(screen.getString(R.string.no_departures_in_the_next_x_hours), 2), text.getText());

        // Two clicks give the two widenings, after which the text names 4 hours.
        button.performClick();
        button.performClick();
        // The searches finish asynchronously, so the final text is polled for before it is
        // asserted.
        waitFor(() -> text.getText().toString().equals(String.format(screen.getString(R.string.no_departures_in_the_next_x_hours), 4)));
        assertEquals(String.format(screen.getString(R.string.no_departures_in_the_next_x_hours), 4), text.getText());
        // INVISIBLE hides the button but keeps its place in the layout.
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    /** A station the real-time server does not know keeps the timetable's departures, with a notice. */
    @Test
    public void offlineNoticeWhenTheRealTimeServerGivesNothing() throws Exception {
        Intent intent = DeparturesActivity.getDeparturesActivityIntent(home, "8599006");
        // Replaces the reference id extra under the same key that the stations list sets, with one
        // the real-time server does not know.
        intent.putExtra("evvaria.stationReferenceId", "8500000");
        home.startActivity(intent);
        DeparturesActivity screen = open(started(home));
        // Three seconds of looper time let the failed real-time request settle before the notice
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        TextView notice = (TextView) screen.findViewById(R.id.service_alert_title);
        assertEquals(screen.getString(R.string.offile_timetable_warning_title), notice.getText());
        ListView list = (ListView) screen.findViewById(R.id.navigation_list);
        assertFalse(rows(list).isEmpty());
        // Rows exist but none shows a delay, so they come from the timetable.
        assertFalse(realTime(list));
    }

    /** The departures screen of a station as the app starts it (the extended one), from the given time. */
    private DeparturesActivity departures(String referenceId, long from) throws Exception {
        Intent intent = DeparturesActivity.getDeparturesActivityIntent(home, referenceId);
        intent.putExtra(DeparturesActivity.INTENT_EXTRAS_KEY_NEARBY_STATION_RADIUS, 500);
        intent.putExtra(DeparturesActivity.INTENT_EXTRAS_KEY_FROM_TIMESTAMP, from);
        home.startActivity(intent);
        // The screen is opened from the intent home actually launched, so any class the app picks
        // when starting it is the one under test.
        return open(started(home));
    }

    /** Rows of real-time departures show their delay next to the time ("+0'" when on time). */
    private static boolean realTime(ListView list) {
        // A row counts as real-time when a '|' is followed by a signed delay in minutes, such as
        // '|+0'' or '|-2''; an empty list never counts.
        List<String> rows = rows(list);
        return !rows.isEmpty() && rows.get(0).matches(".*\\|[+-]\\d+'.*");
    }

    private static String departureTime(DeparturesActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.navigation_list);
        // The first row is built fresh from the adapter, so it shows the current time format
        // rather than a recycled view.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.departure_item_departure_time)).getText().toString();
    }

    private static boolean isFavourite(String referenceId) {
        // Both the reference id and the 'demo' network must match, so a favourite with the same id
        // in another network does not count.
        return FavoriteStationsManager.getInstance().getStations().stream()
                .anyMatch(s -> referenceId.equals(s.getStationReferenceId()) && "demo".equals(s.getNetworkId()));
    }
}
