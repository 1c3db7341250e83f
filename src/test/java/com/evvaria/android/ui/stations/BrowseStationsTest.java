/*
 * Drives the home screen through its stations drawer entry with Robolectric, against the network
 * that UiJobs.homeWithNetwork installs before each test. One test walks from the group list to the
 * Liestal stations and then to the departures intent, which it opens to check the screen title.
 * The other writes stations and groups straight into the active schedule's SQLite database to
 * reach the thirty-station threshold for letter sections. Every fragment check goes through
 * content(), so it reads whichever fragment fills the home screen's content frame after the last
 * tap.
 */
package com.evvaria.android.ui.stations;

import static com.evvaria.android.ui.UiJobs.rows;
import static com.evvaria.android.ui.UiJobs.started;
import static com.evvaria.android.ui.UiJobs.tapDrawer;
import static com.evvaria.android.ui.UiJobs.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.list.SeparatedListAdapter;
import com.evvaria.android.ui.stations.departure.DeparturesActivityExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Arrays;

/**
 * The stations drawer entry lists the groups of the installed schedule, a group its
 * stations with their line icons, and a station opens its departures.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseStationsTest {

    private HomeActivity home;

    @Before
    public void installNetworkAndOpenHome() throws Exception {
        home = UiJobs.homeWithNetwork();
    }

    @Test
    public void groupThenStationThenDepartures() throws Exception {
        tapDrawer(home, R.string.stations);
        // content() returns the generic support Fragment, so it is cast to the group list that the
        // drawer tap puts in the frame.
        ListView groups = ((StationGroupsFragment) content()).getListView();
        // Eight groups in alphabetical order; the second test relies on Liestal being one of them.
        assertEquals(Arrays.asList("Basel", "Bubendorf", "Frenkendorf", "Lausen", "Liestal", "Muttenz", "Pratteln",
                "Sissach"), rows(groups));

        tapRow(groups, "Liestal");
        ListView stations = ((StationsFragment) content()).getListView();
        // Rows come back as title and city joined by '|', while tapRow below is given only the
        // title.
        assertEquals(Arrays.asList("Bahnhof|Liestal", "Zentrum|Liestal"), rows(stations));
        // The row is built straight from the adapter with no convertView, so the check sees a
        // freshly bound first row; a non-null drawable means its line icons were set.
        ImageView lineIcons = stations.getAdapter().getView(0, null, stations).findViewById(R.id.list_item_image);
        assertNotNull(lineIcons.getDrawable());

        tapRow(stations, "Bahnhof");
        // The launched intent is read before it is opened, so its extras can be checked first.
        Intent departures = started(home);
        assertEquals(DeparturesActivityExtended.class.getName(), departures.getComponent().getClassName());
        assertEquals("8599006", departures.getStringExtra("evvaria.stationReferenceId"));
        // Radius 500 is expected in the intent; the 0 default of getIntExtra would show up if the
        // extra were missing.
        assertEquals(500, departures.getIntExtra("evvaria.nearbyStationRadius", 0));
        // Opening the intent as a real activity shows its extras are enough to build the screen
        // and title it with the station's name.
        DeparturesActivityExtended screen = UiJobs.open(departures);
        assertEquals("Bahnhof", screen.getSupportActionBar().getTitle());
    }

    /**
     * Above 30 stations a group gets letter sections, fast scroll and a counter; 30 stay a plain list.
     * Coming back to the screen (a restart) keeps one counter, on 30 groups as on 31 stations.
     */
    @Test
    public void letterSectionsAboveThirtyStations() throws Exception {
        // Liestal holds 2 stations in the first test, so 28 more make 30, the largest count that
        // stays a plain list.
        addStationsToLiestal(28);
        // Groups go into the same active schedule's database that addStationsToLiestal writes to;
        // 8 existing groups plus 22 make 30.
        Schedule schedule = App.getInstance().getScheduleManager().getActiveSchedules(System.currentTimeMillis()).get(0);
        for (int i = 0; i < 22; i++) {
            ContentValues group = new ContentValues();
            group.put("name", "Gruppe " + i);
            App.getInstance().getDatabaseManager().getDatabase(schedule).insert("station_group", null, group);
        }
        tapDrawer(home, R.string.stations);
        ListView groups = ((StationGroupsFragment) content()).getListView();
        // The restart runs before the footer is counted, so a counter added a second time on
        // coming back would show as two footers.
        leaveAndComeBack();
        assertEquals(1, groups.getFooterViewsCount());
        tapRow(groups, "Liestal");
        ListView stations = ((StationsFragment) content()).getListView();
        // With 30 stations the adapter is not wrapped in letter sections.
        assertFalse(stations.getAdapter() instanceof SeparatedListAdapter);
        assertFalse(stations.isFastScrollEnabled());

        // One more station makes 31, crossing the threshold.
        addStationsToLiestal(1);
        // The drawer is tapped again so the group and station screens are rebuilt from the
        // database with the new row.
        tapDrawer(home, R.string.stations);
        tapRow(((StationGroupsFragment) content()).getListView(), "Liestal");
        stations = ((StationsFragment) content()).getListView();
        assertTrue(stations.isFastScrollEnabled());
        assertEquals(1, stations.getFooterViewsCount());
        // Sections A, B and Z follow the first letters of Allee, Bahnhof and Zentrum, and the
        // counter row reads 31 followed by the stations label.
        assertTrue(rows(stations).containsAll(Arrays.asList("A", "B", "Z", "31 " + home.getString(R.string.stations))));
        leaveAndComeBack();
        // The same ListView from before the restart must still hold one footer.
        assertEquals(1, stations.getFooterViewsCount());
    }

    /** The user leaves the home screen for another (departures) and comes back to it. */
    private void leaveAndComeBack() {
        // Pause, stop, restart, start and resume run in that order, as when the activity returns
        // from another screen, so the restart path of the fragments runs.
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnStop(home);
        instrumentation.callActivityOnRestart(home);
        instrumentation.callActivityOnStart(home);
        instrumentation.callActivityOnResume(home);
    }

    private android.support.v4.app.Fragment content() {
        // Returns whatever fragment fills the content frame now; callers cast it to the one they
        // expect after a tap.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Inserts active stations in Liestal and links each to station group id 5 through the
     * cross-reference table; the counts this test asserts for Liestal depend on that link.
     */
    private static void addStationsToLiestal(int count) {
        Schedule schedule = App.getInstance().getScheduleManager().getActiveSchedules(System.currentTimeMillis()).get(0);
        SQLiteDatabase db = App.getInstance().getDatabaseManager().getDatabase(schedule);
        for (int i = 0; i < count; i++) {
            ContentValues station = new ContentValues();
            // The index i restarts at 0 on every call, so System.nanoTime keeps names distinct
            // across calls; each name starts with 'A', putting it under section A.
            station.put("name", "Allee " + i + "-" + System.nanoTime());
            station.put("city", "Liestal");
            station.put("is_active", 1);
            // SQLite insert returns the new row id, or -1 on failure, and that id links the
            // station to its group.
            long id = db.insert("station", null, station);
            ContentValues xref = new ContentValues();
            xref.put("station_id", id);
            xref.put("station_group_id", 5);
            db.insert("station_to_station_group_xref", null, xref);
        }
    }
}
