/*
 * Drives the timetable-by-stops screen through Robolectric against the local test server and the
 * installed bundled network. Before each test, setUp builds the home activity and opens the picker
 * from the drawer, and the controller, home and picker fields it sets are shared by the tests and
 * helpers. pickStation and pickLine tap a picker field, run the activity it starts, and feed that
 * activity's result back into home. Loads run asynchronously, so assertions on lists and dialogs
 * poll with waitFor instead of reading at once.
 */
package com.evvaria.android.ui.timetable;

import static com.evvaria.android.TestNetwork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.line.model.Line;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.timetable.favorites.FavoriteTimetablesManager;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.lines.LinesListActivity;
import com.evvaria.android.ui.stations.departure.pearlchain.PearlChainActivity;
import com.evvaria.android.ui.stations.search.StationsSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

/**
 * Timetable by stops: the start station (online search), the line, the destination and the date
 * are picked from the drawer's screen; the timetable shows a line's departures grouped by hour,
 * steps through the days, and a minute opens its trip. Bus 70 runs every 30 minutes from 05:30 on
 * weekdays and hourly from 07:00 on weekends (stubs/server data set).
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableByStopsTest {

    /**
     * TemporalAdjusters.next never returns the same day, so this is the Friday strictly after
     * today: run on a Friday, it gives the Friday a week later. The date is therefore always in
     * the future, and the day after it is always a Saturday, which the weekend checks rely on.
     */
    private static final LocalDate FRIDAY = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.FRIDAY));
    /**
     * Date fields are only compared by their end against this pattern, so any text before the date
     * in the field does not matter.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private View picker;

    @Before
    public void setUp() throws Exception {
        TestNetwork.startServer();
        TestNetwork.installBundledNetwork();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // The loop body is empty because each call already removes one queued start. Draining them
        // here means the helpers' later getNextStartedActivityForResult calls see only the
        // activities their own taps start.
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
            // what the home screen starts by itself (a permission request) is not under test here
        }
        UiJobs.tapDrawer(home, R.string.timetable_by_stops);
        // The drawer entry puts its fragment in content_frame, and every field the tests tap is
        // looked up in that fragment's view.
        picker = home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    @Test
    public void pickedTimetableShowsDeparturesByHourStepsThroughDaysAndOpensATrip() throws Exception {
        pickStation(R.id.startStationTextView, "8599006");
        pickLine("70");
        pickStation(R.id.destinationStationTextView, "8599010");
        picker.findViewById(R.id.timetableDateEditText).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence the minus one: a Friday in March, month value 3,
        // is passed as 2.
        date.updateDate(FRIDAY.getYear(), FRIDAY.getMonthValue() - 1, FRIDAY.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks queued on the main looper so the positive button's date reaches the field
        // before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bahnhof, Liestal", text(picker, R.id.startStationTextView));
        assertEquals("70", text(picker, R.id.lineTextView));
        assertEquals("Dorf, Bubendorf", text(picker, R.id.destinationStationTextView));
        assertTrue(text(picker, R.id.timetableDateEditText).endsWith(FRIDAY.format(DAY)));

        picker.findViewById(R.id.continueToTimetableButton).performClick();
        // In Robolectric the tap only records the intent; the timetable activity is built from
        // that recorded intent by hand.
        Activity timetable = Robolectric.buildActivity(TimetableDeparturesActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView hours = timetable.findViewById(R.id.departuresListView);
        // There are 19 weekday rows because departures every 30 minutes from 05:30 fill the hours
        // 05 through 23 inclusive.
        assertTrue(waitFor(() -> hours.getAdapter() != null && hours.getCount() == 19));
        assertTrue(text(timetable, R.id.lineDirectionStationTextView).contains("Bubendorf"));
        assertEquals("05", text(hours.getAdapter().getView(0, null, hours), R.id.departureHourTextViewCollapsed));
        assertEquals("30", text(hours.getAdapter().getView(0, null, hours), R.id.departureMinutesTextView).trim());
        // Each row's minutes share one text view, separated by spaces. Row 0 holds only 30 because
        // service starts at 05:30, while row 1, hour 06, holds both 00 and 30.
        assertEquals("00   30", text(hours.getAdapter().getView(1, null, hours), R.id.departureMinutesTextView).trim());

        // Stepping right moves to Saturday and reloads asynchronously, so the count is polled. The
        // hourly weekend service from 07:00 gives 16 rows, 07 through 22.
        timetable.findViewById(R.id.rightArrowImageView).performClick();
        assertTrue(text(timetable, R.id.dateTextView).endsWith(FRIDAY.plusDays(1).format(DAY)));
        assertTrue(waitFor(() -> hours.getCount() == 16));
        assertEquals("07", text(hours.getAdapter().getView(0, null, hours), R.id.departureHourTextViewCollapsed));
        // Stepping back to Friday brings back the 19 weekday rows, so the next row clicks act on
        // Friday's 05 row.
        timetable.findViewById(R.id.leftArrowImageView).performClick();
        assertTrue(waitFor(() -> hours.getCount() == 19));

        // the 05 row opens into its minutes; the minute opens that trip
        hours.performItemClick(null, 0, 0);
        // The row is fetched again after the click so its card visibility reflects the state that
        // the click set in the adapter.
        View row = hours.getAdapter().getView(0, null, hours);
        assertEquals(View.VISIBLE, row.findViewById(R.id.timetableDepartureCardLayout).getVisibility());
        GridView minutes = row.findViewById(R.id.departuresGridView);
        minutes.performItemClick(null, 0, 0);
        Intent trip = shadowOf(timetable).getNextStartedActivity();
        assertEquals(PearlChainActivity.class.getName(), trip.getComponent().getClassName());
        // The departure time is in seconds since midnight: 5 × 3600 + 30 × 60 = 19800 for 05:30.
        assertEquals(5 * 3600 + 30 * 60, trip.getIntExtra("evvaria.currentStationDepartureTime", 0));
        assertTrue(((URL) trip.getSerializableExtra("evvaria.realTimeTripUrl")).toString().startsWith("http://127.0.0.1:8089/trips/"));
        // The trip screen is built from the recorded intent and loads its stops from the test
        // server, so the count is polled.
        ListView stops = (ListView) Robolectric.buildActivity(PearlChainActivity.class, trip).setup().get().findViewById(R.id.navigation_list);
        assertTrue(waitFor(() -> stops.getAdapter() != null && stops.getCount() >= 3));
    }

    @Test
    public void laterChoicesWaitForEarlierOnesAndAChangedStartClearsThem() throws Exception {
        // With no start station yet, tapping the line and destination fields must start nothing,
        // which the null check below confirms.
        picker.findViewById(R.id.lineTextView).performClick();
        picker.findViewById(R.id.destinationStationTextView).performClick();
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        pickStation(R.id.startStationTextView, "8599006");
        pickLine("S3");
        pickStation(R.id.destinationStationTextView, "8599009");
        assertTrue(picker.findViewById(R.id.continueToTimetableButton).isEnabled());

        // Picking a different start station empties the line and destination that depended on the
        // old start, and the continue button turns off again.
        pickStation(R.id.startStationTextView, "8599001");
        assertEquals("", text(picker, R.id.lineTextView));
        assertEquals("", text(picker, R.id.destinationStationTextView));
        assertFalse(picker.findViewById(R.id.continueToTimetableButton).isEnabled());
    }

    @Test
    public void withoutConnectionTheTimetableOffersRetry() throws Exception {
        pickStation(R.id.startStationTextView, "8599006");
        pickLine("70");
        pickStation(R.id.destinationStationTextView, "8599010");
        picker.findViewById(R.id.continueToTimetableButton).performClick();
        // The intent is taken while still online; only the timetable's own load runs after
        // connectivity is removed.
        Intent intent = shadowOf(home).getNextStartedActivity();

        ConnectivityManager connectivity = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the same value can be restored before the retry.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // The active network and both the wifi and mobile entries are cleared, so a connectivity
        // check of either kind finds nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Activity timetable = Robolectric.buildActivity(TimetableDeparturesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(App.getInstance().getString(R.string.no_connection), shadowOf(error).getMessage().toString());
        // The progress bar stays visible behind the no-connection dialog, unlike a failed server
        // load, where it is hidden.
        assertEquals(View.VISIBLE, timetable.findViewById(R.id.progress_bar).getVisibility());

        // The connection is restored before the neutral retry button is pressed, so the reload
        // succeeds and the progress bar ends as GONE.
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ListView hours = timetable.findViewById(R.id.departuresListView);
        assertTrue(waitFor(() -> hours.getAdapter() != null && hours.getCount() > 0));
        assertEquals(View.GONE, timetable.findViewById(R.id.progress_bar).getVisibility());
    }

    /** A timetable the server cannot give hides the progress and offers a retry. */
    @Test
    public void aFailedLoadOffersRetry() throws Exception {
        // Line "99" is built with timetableIntent, so no picker steps are needed. The dialog
        // appears only after the asynchronous load fails, which is why it is polled.
        Activity timetable = Robolectric.buildActivity(TimetableDeparturesActivity.class, timetableIntent("99")).setup().get();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(App.getInstance().getString(R.string.retry), error.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals(View.GONE, timetable.findViewById(R.id.progress_bar).getVisibility());
    }

    /** Only the star toggles the favorite: the up button before it changes nothing. */
    @Test
    public void onlyTheStarTogglesTheFavorite() throws Exception {
        TimetableDeparturesActivity timetable = Robolectric.buildActivity(TimetableDeparturesActivity.class,
                timetableIntent("70")).setup().get();
        // The up item goes first, so the assertion shows that only the later star tap set the
        // favorite.
        timetable.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        UiJobs.tapMenu(timetable, R.id.favoriteTimetableToggleMenuItem);
        // The favorite is keyed by start id, destination id and line id, all taken from
        // timetableIntent.
        assertTrue(FavoriteTimetablesManager.getInstance().isTimetableFavorite("8599006", "8599010", "70"));
    }

    private Intent timetableIntent(String lineId) {
        // The extras carry the same keys the picker's continue button puts on its intent. The date
        // is the moment of the call, so the timetable is for today.
        return new Intent(home, TimetableDeparturesActivity.class)
                .putExtra("line", new Line(lineId, lineId, Color.BLUE, Color.WHITE, "Demo Bus", "bus"))
                .putExtra("start_station", new Station("8599006", "station", "Bahnhof", "Liestal", "", 47.5, 7.7))
                .putExtra("destination_station", new Station("8599010", "station", "Dorf", "Bubendorf", "", 47.4, 7.7))
                .putExtra("timetable_date", new Date());
    }

    /** A failed load's error message covers the lines list only until a later resume loads them. */
    @Test
    public void linesLoadedAfterAFailedLoadAreNotCoveredByItsMessage() throws Exception {
        Intent intent = new Intent(home, LinesListActivity.class).putExtra(LinesListActivity.EXTRA_STATION, "8599006");
        ActivityController<LinesListActivity> lines = Robolectric.buildActivity(LinesListActivity.class, intent).create();
        // Nulling the private networking service through reflection before start makes the first
        // load fail. Calling create alone leaves room to do this before onStart and onResume run.
        Field service = LinesListActivity.class.getDeclaredField("lineServiceWithNetworking");
        service.setAccessible(true);
        service.set(lines.get(), null);
        lines.start().resume();
        ViewGroup content = (ViewGroup) lines.get().findViewById(android.R.id.content);
        // Two children under android.R.id.content means the error message sits over the lines
        // list.
        assertTrue(waitFor(() -> content.getChildCount() == 2));

        // Putting the app's service back and cycling through pause and resume triggers a second
        // load. This time it succeeds, and the message must be gone, leaving one child.
        service.set(lines.get(), App.getInstance().getLineServiceWithNetworking());
        lines.pause();
        UiJobs.idle();
        lines.resume();
        ListView list = (ListView) lines.get().findViewById(R.id.linesListView);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        assertEquals(1, content.getChildCount());
    }

    /** Taps the picker's station field and picks the station from the online search it opens. */
    private void pickStation(int field, String referenceId) throws Exception {
        picker.findViewById(field).performClick();
        Intent search = shadowOf(home).getNextStartedActivityForResult().intent;
        // The picker asks the search to query the server rather than local stations; the extra
        // defaults to false if it is missing.
        assertTrue(search.getBooleanExtra("stationsFromApi", false));
        StationsSearchActivity activity = Robolectric.buildActivity(StationsSearchActivity.class, search).setup().get();
        ListFragment results = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(waitFor(() -> results.getListAdapter() != null && results.getListAdapter().getCount() > 0));
        ListView list = results.getListView();
        int position = 0;
        // The loop scans the results in order until one has the wanted reference id; it has no
        // bound, so the id must be among the results.
        while (!referenceId.equals(((StationListItem) list.getAdapter().getItem(position)).getReferenceId())) {
            position++;
        }
        list.performItemClick(null, position, position);
        // The search activity's result code and intent are handed to home as its activity result.
        shadowOf(home).receiveResult(search, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Home is cycled through pause and resume, as when returning from the search, before the
        // picker's fields are read.
        controller.pause().resume();
    }

    /** Taps the picker's line field and picks the line from the lines of the start station. */
    private void pickLine(String name) throws Exception {
        picker.findViewById(R.id.lineTextView).performClick();
        Intent lines = shadowOf(home).getNextStartedActivityForResult().intent;
        LinesListActivity activity = Robolectric.buildActivity(LinesListActivity.class, lines).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.linesListView);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        int position = 0;
        // Lines are matched by their displayed name, such as "70" or "S3", not by id.
        while (!name.equals(((Line) list.getAdapter().getItem(position)).getLineName())) {
            position++;
        }
        list.performItemClick(null, position, position);
        shadowOf(home).receiveResult(lines, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        controller.pause().resume();
    }

    /**
     * Both overloads cast to TextView, so an id that is missing or belongs to another kind of view
     * fails with an exception.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
