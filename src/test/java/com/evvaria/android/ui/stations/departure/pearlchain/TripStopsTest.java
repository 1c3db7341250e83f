/*
 * Covers the trip screen (PearlChainActivity) reached from a departure and from the timetable by
 * stops, plus the icon lookup for trip stops. Trip screens are opened from the intents their
 * callers started. highlighted() then finds the marked stop by its white title, rendering each row
 * fresh from the adapter. The minute refresh of the real-time trip is driven by advancing the main
 * looper and by swapping the activity's realTimeTripUrl field between a broken and the working
 * URL.
 */
package com.evvaria.android.ui.stations.departure.pearlchain;

import static com.evvaria.android.TestNetwork.waitFor;
import static com.evvaria.android.ui.UiJobs.open;
import static com.evvaria.android.ui.UiJobs.rows;
import static com.evvaria.android.ui.UiJobs.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.line.model.Line;
import com.evvaria.android.model.PearlChainListItem;
import com.evvaria.android.service.schedule.BasicScheduleDatabaseService;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;
import com.evvaria.android.ui.stations.departure.DeparturesActivityExtended;
import com.evvaria.android.ui.timetable.TimetableDeparturesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The trip of a departure marks the stop it was opened from, and a stop opens its
 * departures at its time.
 */
@RunWith(RobolectricTestRunner.class)
public class TripStopsTest {

    private HomeActivity home;

    @Before
    public void installNetwork() throws Exception {
        // Stores the time format as 'false', so a stop's time text can be compared with formatTime
        // called with false.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("time_format", "false").commit();
        home = UiJobs.homeWithNetwork();
    }

    @Test
    public void tripOfADepartureMarksItsStopAndAStopOpensItsDepartures() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("download_real_time_data", false).commit();
        home.startActivity(DeparturesActivity.getDeparturesActivityIntent(home, "8599006"));
        DeparturesActivity departures = open(started(home));
        ListView list = (ListView) departures.findViewById(R.id.navigation_list);
        // Taps the first departure, passing a freshly built row as the clicked view.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PearlChainActivity trip = open(started(departures));

        ListView stops = (ListView) trip.findViewById(R.id.navigation_list);
        // Exactly one stop is marked, and its row names Liestal, where the departure was opened.
        assertEquals(1, highlighted(stops).size());
        assertTrue(rows(stops).get(highlighted(stops).get(0)).contains("Liestal"));

        int last = stops.getAdapter().getCount() - 1;
        // the marked stop's row, recycled for the last stop, no longer shows its subtitle in white
        View marked = stops.getAdapter().getView(highlighted(stops).get(0), null, stops);
        // A row first bound as the marked stop is passed back as convertView for the last stop, so
        // any white left over from that binding would remain.
        TextView subtitle = (TextView) stops.getAdapter().getView(last, marked, stops).findViewById(R.id.pearl_item_subtitle);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertNotEquals(Color.WHITE, subtitle.getCurrentTextColor());
        // The last stop's time as shown, read before it is tapped.
        String time = ((TextView) stops.getAdapter().getView(last, null, stops).findViewById(R.id.pearl_item_time))
                .getText().toString();
        stops.performItemClick(stops.getAdapter().getView(last, null, stops), last, 0);
        Intent next = started(trip);
        assertEquals(DeparturesActivityExtended.class.getName(), next.getComponent().getClassName());
        // The next screen's start timestamp, turned back into seconds since midnight and formatted
        // the same way, must equal the stop's shown time.
        long from = next.getLongExtra(DeparturesActivity.INTENT_EXTRAS_KEY_FROM_TIMESTAMP, 0);
        assertEquals(time, TimeUtils.formatTime(TimeUtils.getSecondsSinceMidnightFromTimestamp(from), false));
        DeparturesActivity atStop = open(next);
        // The new departures screen takes the last stop's title.
        assertEquals(((TextView) stops.getAdapter().getView(last, null, stops).findViewById(R.id.pearl_item_title)).getText(),
                atStop.getSupportActionBar().getTitle());
    }

    /** A minute of the timetable by stops opens the real-time trip at that minute, its start stop marked. */
    @Test
    public void minuteOfTheTimetableOpensItsTripAtThatTime() throws Exception {
        Intent intent = new Intent(home, TimetableDeparturesActivity.class);
        // A line and two stations built by hand, so the timetable opens without an earlier screen.
        intent.putExtra("line", new Line("10", "10", Color.YELLOW, Color.BLACK, "Demo Tram", "tram"));
        intent.putExtra("start_station", new Station("8599001", "station", "Bahnhof", "Basel", "", 47.5, 7.6));
        intent.putExtra("destination_station", new Station("8599003", "station", "Dorf", "Muttenz", "", 47.5, 7.6));
        intent.putExtra("timetable_date", new Date());
        TimetableDeparturesActivity timetable = open(intent);
        ListView hours = (ListView) timetable.findViewById(R.id.departuresListView);
        // The hour list is filled asynchronously.
        assertTrue(waitFor(() -> hours.getAdapter() != null));

        // The first hour row is tapped, then built again so that the minute grid can be read from
        // it.
        hours.performItemClick(hours.getAdapter().getView(0, null, hours), 0, 0);
        View hour = hours.getAdapter().getView(0, null, hours);
        GridView minutes = (GridView) hour.findViewById(R.id.departuresGridView);
        String minute = ((TextView) minutes.getAdapter().getView(0, null, minutes)).getText().toString();
        String hourText = ((TextView) hour.findViewById(R.id.departureHourTextViewExpanded)).getText().toString();
        minutes.performItemClick(minutes.getAdapter().getView(0, null, minutes), 0, 0);
        Intent tripIntent = started(timetable);
        int seconds = tripIntent.getIntExtra("evvaria.currentStationDepartureTime", -1);
        // The hour text stripped of non-digits, times 60, plus the minute gives minutes since
        // midnight; '9' and '05' give 545, which must equal the trip intent's seconds divided by
        // 60.
        assertEquals(Integer.parseInt(hourText.replaceAll("\\D", "")) * 60 + Integer.parseInt(minute.trim()), seconds / 60);

        // a screen too short for all stops, so the last one is pinned below the list
        RuntimeEnvironment.setQualifiers("+h200dp");
        PearlChainActivity trip = open(tripIntent);
        ListView stops = (ListView) trip.findViewById(R.id.navigation_list);
        assertTrue(waitFor(() -> stops.getAdapter() != null && !stops.getAdapter().isEmpty()));
        assertEquals(1, highlighted(stops).size());
        // The marked stop is the start station, Bahnhof in Basel.
        assertTrue(rows(stops).get(highlighted(stops).get(0)).contains("Bahnhof|Basel"));

        // a failed minute refresh shows an error; the next refresh pins the last stop anew beside it
        ViewGroup parent = (ViewGroup) stops.getParent();
        // realTimeTripUrl is a field the test can replace; appending '0' gives the failing URL for
        // the next minute refresh.
        URL url = trip.realTimeTripUrl;
        trip.realTimeTripUrl = new URL(url + "0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Three children in the list's parent after the failed refresh.
        assertTrue(waitFor(() -> parent.getChildCount() == 3));
        // The working URL is restored before the next refresh.
        trip.realTimeTripUrl = url;
        // Captured so that the next refresh can be recognised by a new adapter instance.
        ListAdapter shown = stops.getAdapter();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(waitFor(() -> stops.getAdapter() != shown));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the successful refresh the count is still 3, so pinning the last stop anew adds no
        // further child.
        assertEquals(3, parent.getChildCount());
    }

    @Test
    public void stopIconsAreLeftOutWithoutAnIconDrawer() {
        App app = App.getInstance();
        // One stop built by hand, carrying reference id 8599007.
        PearlChainListItem stop = new PearlChainListItem("Zentrum", "Liestal", 0, -1, 0, 0, true, null, "8599007", 0, false);
        // The service gets null as its third argument, the case this test's name describes; icons
        // are looked up for the first schedule of the first installed network.
        new BasicScheduleDatabaseService(app, app.getDatabaseManager(), null, app.getLineManager()).getPearlChainLineIcons(
                app.getNetworksManager().getInstalledNetworksManifest().getNetworks().get(0).getSchedules().get(0),
                new PearlChainListItem[] {stop});
        // The call leaves the stop without a drawable and does not throw.
        assertNull(stop.getImageDrawable());
    }

    /** Positions of the stops drawn as the selected one (white text on the highlight). */
    private static List<Integer> highlighted(ListView stops) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < stops.getAdapter().getCount(); i++) {
            // Each row is built with no convertView, so its colour comes only from its own
            // binding.
            TextView title = (TextView) stops.getAdapter().getView(i, null, stops).findViewById(R.id.pearl_item_title);
            if (title.getCurrentTextColor() == Color.WHITE) {
                result.add(i);
            }
        }
        return result;
    }
}
