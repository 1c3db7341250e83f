/*
 * Drives the departures widget through Robolectric's shadow app-widget manager, which creates
 * widget instances and renders their views. A station is picked by clicking the widget's select
 * button, opening the configure activity that was started and tapping a result. The widget's rows
 * are then read from five fixed row slots. Real-time download is switched in the default
 * preferences so that a database pass can be compared with a later real-time pass. The comparison
 * shifts departure minutes by the delay and by the time between the two updated stamps.
 */
package com.evvaria.android.ui.stations.departure;

import static com.evvaria.android.TestNetwork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.model.StationListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The home-screen departures widget, with Robolectric's app-widget manager as the launcher: its
 * station is picked through its own button, it shows that station's next departures from the
 * installed schedule and then the real-time ones of the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class DeparturesWidgetTest {

    /**
     * Each slot lists container, line, station, place and time view ids; rows() reads a slot only
     * when its container, at index 0, is visible.
     */
    private static final int[][] ROWS = {
            {R.id.widgetRow1Container, R.id.widgetRow1Line, R.id.widgetRow1Station, R.id.widgetRow1Place, R.id.widgetRow1Time},
            {R.id.widgetRow2Container, R.id.widgetRow2Line, R.id.widgetRow2Station, R.id.widgetRow2Place, R.id.widgetRow2Time},
            {R.id.widgetRow3Container, R.id.widgetRow3Line, R.id.widgetRow3Station, R.id.widgetRow3Place, R.id.widgetRow3Time},
            {R.id.widgetRow4Container, R.id.widgetRow4Line, R.id.widgetRow4Station, R.id.widgetRow4Place, R.id.widgetRow4Time},
            {R.id.widgetRow5Container, R.id.widgetRow5Line, R.id.widgetRow5Station, R.id.widgetRow5Place, R.id.widgetRow5Time}};

    private final App app = App.getInstance();
    /**
     * Shadow of the manager, used to create widgets and read their current views.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        TestNetwork.startServer();
        TestNetwork.installBundledNetwork();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void pickedStationShowsDatabaseThenRealTimeDepartures() throws Exception {
        int id = widgets.createWidget(DeparturesWidgetProvider.class, R.layout.widget_departures);
        // A new widget has no station, so it shows its no-station container.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widgetNoStationContainer).getVisibility());

        widgets.getViewFor(id).findViewById(R.id.widgetSelectStationButton).performClick();
        // The select button launches the configure activity through the application, so the
        // started intent is read from the application's shadow.
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(DeparturesWidgetConfigureActivity.class.getName(), pick.getComponent().getClassName());
        // Built from the very intent the button started, with its extras.
        DeparturesWidgetConfigureActivity configure = Robolectric.buildActivity(
                DeparturesWidgetConfigureActivity.class, pick).setup().get();
        ListFragment search = (ListFragment) configure.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Waits for the search list to hold its 10 stations before scanning it.
        assertTrue(waitFor(() -> search.getListAdapter() != null && search.getListAdapter().getCount() == 10));
        // the database only first: real-time data off in the settings
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("download_real_time_data", false).commit();
        ListView list = search.getListView();
        int liestal = 0;
        // Scans for the position whose item carries reference id 8599006.
        while (!"8599006".equals(((StationListItem) list.getAdapter().getItem(liestal)).getReferenceId())) {
            liestal++;
        }
        // performItemClick with a null view; the position also serves as the id.
        list.performItemClick(null, liestal, liestal);
        // Choosing a station finishes the configure screen.
        assertTrue(configure.isFinishing());
        // The widget title updates asynchronously to name, comma, city.
        assertTrue(waitFor(() -> text(id, R.id.widgetStation).equals("Bahnhof, Liestal")));
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.widgetNoStationContainer).getVisibility());
        List<String> database = rows(id);
        // five rows by day; at night the widened window may hold fewer
        assertTrue(database.toString(), !database.isEmpty() && database.size() <= 5);

        // real-time on, then the widget's refresh button
        String updated = text(id, R.id.widgetUpdated);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("download_real_time_data", true).commit();
        widgets.getViewFor(id).findViewById(R.id.widgetRefreshButton).performClick();
        // Polls until a Sissach train shows 3 minutes more than planned, printing both row lists
        // on failure.
        assertTrue(database + " then " + rows(id), waitFor(() -> trainsToSissachLate(database, updated, id)));
    }

    /**
     * Whether the widget shows a train to Sissach 3 minutes later than the database did: they run
     * late all day (delays.csv). Minutes are counted from the time each pass shows as updated.
     */
    private boolean trainsToSissachLate(List<String> database, String updated, int widgetId) {
        // Minutes between the two updated stamps, wrapped into 0 to 1439 so that a pass after
        // midnight still counts; 23:59 then 00:01 gives floorMod(1 - 1439, 1440) = 2.
        int shift = Math.floorMod(minuteOfDay(text(widgetId, R.id.widgetUpdated)) - minuteOfDay(updated), 24 * 60);
        List<Integer> planned = minutesOf(database, "S3|Bahnhof|Sissach|");
        for (int minutes : minutesOf(rows(widgetId), "S3|Bahnhof|Sissach|")) {
            // Rows show minutes until departure, so a planned 10' at 12:00 that runs 3 minutes
            // late, read at 12:02, shows 11', and 11 - 3 + 2 = 10 matches.
            if (planned.contains(minutes - 3 + shift)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void widgetWithoutStationAsksForOneAndUnknownStationHasNoDepartures() {
        // Two widgets: one never configured, and one given a stored station below.
        int unset = widgets.createWidget(DeparturesWidgetProvider.class, R.layout.widget_departures);
        int unknown = widgets.createWidget(DeparturesWidgetProvider.class, R.layout.widget_departures);
        // a station that no installed schedule holds (any longer); the refresh button updates all widgets
        DeparturesWidgetProvider.setStoredStationId(unknown, "8500000");
        widgets.getViewFor(unset).findViewById(R.id.widgetRefreshButton).performClick();
        // Drains the main looper so that both widgets' updates are applied before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The unset widget asks for a station and shows no empty notice; the unknown one shows the
        // opposite.
        assertEquals(View.VISIBLE, widgets.getViewFor(unset).findViewById(R.id.widgetNoStationContainer).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(unset).findViewById(R.id.widgetEmptyContainer).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(unknown).findViewById(R.id.widgetNoStationContainer).getVisibility());
        assertEquals(View.VISIBLE, widgets.getViewFor(unknown).findViewById(R.id.widgetEmptyContainer).getVisibility());
        // Same 2-hour window text as the departures screen.
        assertEquals(app.getString(R.string.no_departures_in_the_next_x_hours, 2), text(unknown, R.id.widgetEmptyTextView));
        assertEquals(0, rows(unknown).size());
    }

    private static int minuteOfDay(String updated) {
        // The stamp must end in HH:mm; '... 09:07' gives 9 * 60 + 7 = 547.
        String time = updated.substring(updated.length() - 5);
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }

    private static List<Integer> minutesOf(List<String> rows, String prefix) {
        List<Integer> minutes = new ArrayList<>();
        for (String row : rows) {
            if (row.startsWith(prefix)) {
                // Drops the prefix and the last character, so 'S3|Bahnhof|Sissach|12'' gives 12.
                minutes.add(Integer.parseInt(row.substring(prefix.length(), row.length() - 1)));
            }
        }
        return minutes;
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /**
     * Joins line, station, place and time of each visible slot with '|', in slot order, so the
     * list never has more than five entries.
     */
    private List<String> rows(int widgetId) {
        List<String> rows = new ArrayList<>();
        for (int[] row : ROWS) {
            if (widgets.getViewFor(widgetId).findViewById(row[0]).getVisibility() == View.VISIBLE) {
                rows.add(text(widgetId, row[1]) + "|" + text(widgetId, row[2]) + "|" + text(widgetId, row[3])
                        + "|" + text(widgetId, row[4]));
            }
        }
        return rows;
    }
}
