/*
 * The tests share the FavoriteStationsManager and FavoriteTimetablesManager singletons, which
 * setUp empties after building the home screen with the network. Favourites are added either
 * through the favourite menu items of DeparturesActivityExtended and TimetableDeparturesActivity
 * or straight through the managers. They are then checked on FavoritesFragment's list and on the
 * sort screen, a RecyclerView backed by SortFavoritesListAdapter. Clear and sort modes are entered
 * and confirmed or discarded through the home action bar menu, and line() and station() fetch real
 * model objects from the networking services for the bundled stations.
 */
package com.evvaria.android.ui.recent;

import static com.evvaria.android.TestNetwork.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.line.model.Line;
import com.evvaria.android.model.FavoriteTimetableListItem;
import com.evvaria.android.model.ListItem;
import com.evvaria.android.model.ListItemDeletable;
import com.evvaria.android.model.RecentStation;
import com.evvaria.android.network.recent.FavoriteStationsManager;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.timetable.favorites.FavoriteTimetablesManager;
import com.evvaria.android.timetable.model.TimetableSelection;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.stations.departure.DeparturesActivityExtended;
import com.evvaria.android.ui.timetable.TimetableDeparturesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Favourite stations and timetables: added and removed on the departures and timetable screens,
 * listed, cleared and sorted on the favourites screen of the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * getInstance hands back the same singletons in every test, so setUp has to clear them.
     */
    private final FavoriteStationsManager stations = FavoriteStationsManager.getInstance();
    private final FavoriteTimetablesManager timetables = FavoriteTimetablesManager.getInstance();
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        home = UiJobs.homeWithNetwork();
        // Both stores are emptied after home is built, so every test starts with no favourites
        // whatever an earlier test left behind.
        stations.deleteAll(true);
        timetables.replaceAllFavoriteTimetables(new ArrayList<>());
    }

    @Test
    public void addedOnTheirScreensListedAndOpenedFromFavoritesThenRemoved() throws Exception {
        // a station's departures, opened from the station list
        UiJobs.tapDrawer(home, R.string.stations);
        // The city row comes first, then the station row inside it; the second tap starts the
        // departures screen.
        UiJobs.tapRow(content().getListView(), "Liestal");
        UiJobs.tapRow(content().getListView(), "Bahnhof");
        // The departures screen is built from the very intent that home recorded as started.
        DeparturesActivityExtended departures = Robolectric.buildActivity(DeparturesActivityExtended.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(departures).clickMenuItem(R.id.action_favorite);
        // The station count is polled with waitFor, not read once, so an add that completes later
        // still passes.
        assertTrue(waitFor(() -> stations.getStations().size() == 1));
        TimetableDeparturesActivity timetable = Robolectric.buildActivity(TimetableDeparturesActivity.class,
                timetableIntent()).setup().get();
        shadowOf(timetable).clickMenuItem(R.id.favoriteTimetableToggleMenuItem);

        ListView favorites = openFavorites();
        // Two rows, with the station first and the timetable second.
        assertEquals(2, favorites.getAdapter().getCount());
        ListItemDeletable station = (ListItemDeletable) favorites.getAdapter().getItem(0);
        assertEquals("Bahnhof", station.getTitle());
        assertEquals("Liestal", station.getSubtitle());
        FavoriteTimetableListItem line = (FavoriteTimetableListItem) favorites.getAdapter().getItem(1);
        assertEquals("S3", line.getLineName());
        // The timetable row's title is the start station and its subtitle the destination, each
        // written as "station, city".
        assertEquals("Bahnhof, Liestal", line.getTitle());
        assertEquals("Bahnhof, Sissach", line.getSubtitle());
        // a timetable row scrolled out and recycled for the station row
        View recycled = favorites.getAdapter().getView(1, null, favorites);
        assertEquals("Bahnhof", text(favorites.getAdapter().getView(0, recycled, favorites), R.id.list_item_title));

        // Row 0 must open the station's departures by reference id, and row 1 must open the
        // timetable with its line and destination as serializable extras.
        favorites.performItemClick(null, 0, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(DeparturesActivityExtended.class.getName(), opened.getComponent().getClassName());
        assertEquals("8599006", opened.getStringExtra("evvaria.stationReferenceId"));
        favorites.performItemClick(null, 1, 1);
        opened = shadowOf(home).getNextStartedActivity();
        assertEquals(TimetableDeparturesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("S3", ((Line) opened.getSerializableExtra("line")).getLineName());
        assertEquals("8599009", ((Station) opened.getSerializableExtra("destination_station")).getReferenceId());

        // The same menu items toggle off again, removing both favourites.
        shadowOf(departures).clickMenuItem(R.id.action_favorite);
        shadowOf(timetable).clickMenuItem(R.id.favoriteTimetableToggleMenuItem);
        assertTrue(waitFor(() -> stations.getStations().isEmpty()));
        assertTrue(timetables.getAllFavoriteTimetables().isEmpty());
    }

    @Test
    public void clearDeletesTheMarkedRowsOnAcceptAndNoneOnDiscard() throws Exception {
        // Sissach is added before Liestal, yet getStations lists Liestal first, so the later
        // addition comes first in the stored order.
        stations.add("Bahnhof", "Sissach", "demo", "Demo Regio", false, "8599009", true);
        stations.add("Bahnhof", "Liestal", "demo", "Demo Regio", false, "8599006", true);
        // a favourite of a network no longer installed: listed with a warning, and deletable
        stations.add("Markt", "Altstadt", "gone", "Old Net", false, "1", true);
        timetables.addTimetableToFavorites(new TimetableSelection(station("8599006"), station("8599009"), line("S3")));
        ListView favorites = openFavorites();
        // 4 rows are the three stations plus the one timetable.
        assertEquals(4, favorites.getAdapter().getCount());

        // Clear mode shows a check box on every row. Discarding after ticking a row must leave all
        // 4 rows.
        menu(R.id.action_clear_recent);
        mark(favorites, "Bahnhof");
        menu(R.id.menu_main_opt_discard_recent);
        assertEquals(4, favorites.getAdapter().getCount());

        menu(R.id.action_clear_recent);
        // The stale Markt station and the timetable, titled "Bahnhof, Liestal", are ticked.
        // Accepting removes both, 4 - 2 = 2, and the two Bahnhof stations stay in their stored
        // order.
        mark(favorites, "Markt");
        mark(favorites, "Bahnhof, Liestal");
        menu(R.id.menu_main_opt_accept_recent);
        assertEquals(2, favorites.getAdapter().getCount());
        assertEquals(List.of("Liestal", "Sissach"), cities(stations.getStations()));
        assertTrue(timetables.getAllFavoriteTimetables().isEmpty());
    }

    @Test
    public void sortByDragIsSavedOnAcceptOnly() throws Exception {
        stations.add("Bahnhof", "Sissach", "demo", "Demo Regio", false, "8599009", true);
        stations.add("Bahnhof", "Liestal", "demo", "Demo Regio", false, "8599006", true);
        timetables.addTimetableToFavorites(new TimetableSelection(station("8599006"), station("8599009"), line("S3")));
        openFavorites();

        // A drag followed by discard must keep the stored order of Liestal, then Sissach.
        dragFirstRowDown();
        menu(R.id.menu_main_opt_discard_recent);
        assertEquals(List.of("Liestal", "Sissach"), cities(stations.getStations()));

        // The same drag followed by accept swaps the stations and keeps the single timetable
        // favourite.
        dragFirstRowDown();
        menu(R.id.menu_main_opt_accept_recent);
        assertEquals(List.of("Sissach", "Liestal"), cities(stations.getStations()));
        assertEquals(1, timetables.getAllFavoriteTimetables().size());
        ListView favorites = content().getListView();
        // The favourites list is read again from the content frame, and its first row now shows
        // Sissach.
        assertEquals("Sissach", ((ListItemDeletable) favorites.getAdapter().getItem(0)).getSubtitle());
    }

    /** On the sort screen a timetable row shows its line once however often it is bound, and is removed alone. */
    @Test
    public void sortScreenRebindsAndRemovesATimetableRow() throws Exception {
        stations.add("Bahnhof", "Liestal", "demo", "Demo Regio", false, "8599006", true);
        timetables.addTimetableToFavorites(new TimetableSelection(station("8599006"), station("8599009"), line("S3")));
        timetables.addTimetableToFavorites(new TimetableSelection(station("8599006"), station("8599010"), line("70")));
        openFavorites();
        menu(R.id.action_sort_recent);
        // The sort fragment's root view is the RecyclerView itself.
        RecyclerView list = (RecyclerView) home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        SortFavoritesListAdapter adapter = (SortFavoritesListAdapter) list.getAdapter();
        // Position 1 is the first timetable row, behind the single station, and it is bound a
        // second time on purpose.
        SortFavoritesListAdapter.ItemViewHolder row = (SortFavoritesListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(1);
        adapter.bindViewHolder(row, 1);
        assertEquals("S3", text(row.itemView, R.id.lineNameTextView));

        // Dismissing position 1 removes the S3 timetable. After accept, the station and the "70"
        // timetable remain.
        adapter.onItemDismiss(1);
        menu(R.id.menu_main_opt_accept_recent);
        assertEquals(1, stations.getStations().size());
        assertEquals(1, timetables.getAllFavoriteTimetables().size());
        assertEquals("70", timetables.getAllFavoriteTimetables().get(0).getLine().getLineName());
    }

    /**
     * Opens the sort screen from the favourites' menu and drags the first row's handle one row down.
     */
    private void dragFirstRowDown() {
        menu(R.id.action_sort_recent);
        RecyclerView list = (RecyclerView) home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // x starts at 1 and adds the left offset of every view from the handle up to the list, so
        // the touch lands 1 px inside the handle in list coordinates. y is half the height of the
        // first row.
        View first = list.getChildAt(0);
        float x = 1;
        float y = first.getHeight() / 2f;
        for (View view = first.findViewById(R.id.list_item_handle_layout); view != list; view = (View) view.getParent()) {
            x += view.getLeft();
        }
        // Ten moves of an eighth of a row each go 1.25 rows down. Starting at h/2 the touch ends
        // at 1.75h, inside the second row, which spans h to 2h. Each move is spaced 20 ms apart
        // with the looper idled, so the drag proceeds step by step.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            y += first.getHeight() / 8f;
            list.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The UP at time 300 drops the row, and the final idle runs the work posted on the drop.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item of the home screen's action bar menu. */
    private void menu(int id) {
        shadowOf(home).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView openFavorites() {
        UiJobs.tapDrawer(home, R.string.favorites);
        return ((FavoritesFragment) content()).getListView();
    }

    private ListFragment content() {
        return (ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static int position(ListView list, String title) {
        int position = 0;
        // There is no bounds check, so the title must be present in the adapter.
        while (!title.equals(((ListItem) list.getAdapter().getItem(position)).getTitle())) {
            position++;
        }
        return position;
    }

    /** Ticks the check box of the first row with this title, in edit mode. */
    private static void mark(ListView list, String title) {
        // The child index is taken to equal the adapter position, which holds only while the list
        // is not scrolled.
        View checkBox = list.getChildAt(position(list, title)).findViewById(R.id.checkbox);
        // The check box is visible only in clear mode, so marking a row outside it fails here.
        assertEquals(View.VISIBLE, checkBox.getVisibility());
        checkBox.performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> cities(List<RecentStation> favorites) {
        List<String> cities = new ArrayList<>();
        for (RecentStation favorite : favorites) {
            // The cities keep the manager's order, which the sort and clear tests compare against.
            cities.add(favorite.getStationCity());
        }
        return cities;
    }

    private static Intent timetableIntent() throws Exception {
        Intent intent = new Intent();
        intent.putExtra("line", line("S3"));
        intent.putExtra("start_station", station("8599006"));
        intent.putExtra("destination_station", station("8599009"));
        // The timetable date is the current time.
        intent.putExtra("timetable_date", new Date());
        return intent;
    }

    /** A line as the backend lists it. */
    private static Line line(String name) throws Exception {
        // The line is searched among the lines serving 8599006, and an AssertionError naming the
        // line is thrown when none matches.
        for (Line line : App.getInstance().getLineServiceWithNetworking().getLinesByStation("8599006").getData()) {
            if (line.getLineName().equals(name)) {
                return line;
            }
        }
        throw new AssertionError(name);
    }

    /** A station as the backend lists it. */
    private static Station station(String referenceId) throws Exception {
        // The station is searched in the full station list, and an AssertionError naming the
        // reference id is thrown when none matches.
        for (Station station : App.getInstance().getStationServiceWithNetworking().getStations().getData()) {
            if (station.getReferenceId().equals(referenceId)) {
                return station;
            }
        }
        throw new AssertionError(referenceId);
    }
}
