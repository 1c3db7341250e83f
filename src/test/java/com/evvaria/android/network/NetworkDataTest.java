package com.evvaria.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.downloader.InstructionsExecutor;
import com.evvaria.android.line.model.Line;
import com.evvaria.android.model.DepartureListItem;
import com.evvaria.android.model.ListItem;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.ui.UpdateCheckThread;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.home.WelcomeScreenActivityExtended;
import com.evvaria.android.ui.list.ListItemWithImage;
import com.evvaria.android.ui.stations.departure.DeparturesActivityExtended;
import com.evvaria.android.ui.stations.departure.pearlchain.PearlChainActivity;
import com.evvaria.android.ui.timetable.TimetableDeparturesActivity;
import com.evvaria.android.ui.timetables.NetworkInstallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The network data jobs through the app's own classes, against the bundled network and the replacement
 * server (stubs/server): install, update, station list, departures, trip stops, timetable by stops.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDataTest {

    @Before
    public void startServer() throws Exception {
        TestNetwork.startServer();
        TestNetwork.useCurrentApp();
    }

    @Test
    public void firstRunInstallsTheBundledNetworkFromAssets() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeScreenActivityExtended.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestNetwork.runStartedServices();

        App app = App.getInstance();
        assertTrue(app.getDatabasePath("demo-main-1").isFile());
        assertTrue(new File(app.getFilesDir(), "manifest.json").isFile());
        Network installed = app.getNetworksManager().getInstalledNetworksManifest().getNetworks().get(0);
        assertEquals("demo-main-1", installed.getSchedules().get(0).getUrl());
        assertEquals(HomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestNetwork.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(broadcast -> HomeActivity.BROADCAST_UPDATE_NAVIGATION.equals(broadcast.getAction()))));
    }

    @Test
    public void updateCheckFindsNewerScheduleWhichInstallsFromTheServer() throws Exception {
        TestNetwork.installBundledNetwork();
        Thread check = new UpdateCheckThread();
        check.start();
        check.join();
        assertTrue(App.getInstance().getNetworksManager().getInstalledNetworksManifest().getNetworks().get(0).isUpdatePossible());

        Intent intent = tapDrawer(home(), R.string.info);
        assertTrue(intent.getBooleanExtra("evvaria.networkUpdate", false));
        NetworkInstallActivity install = Robolectric.buildActivity(NetworkInstallActivity.class, intent).setup().get();
        shadowOf(App.getInstance()).clearBroadcastIntents();
        install.findViewById(R.id.network_info_install_button).performClick();
        TestNetwork.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(App.getInstance().getDatabasePath("demo-main-2").isFile());
        Network installed = App.getInstance().getNetworksManager().getInstalledNetworksManifest().getNetworks().get(0);
        assertEquals(2, installed.getSchedules().get(0).getVersion());
        assertTrue(shadowOf(App.getInstance()).getBroadcastIntents().stream().anyMatch(broadcast ->
                InstructionsExecutor.ACTION_INSTRUCTION_PROGRESS.equals(broadcast.getAction())
                && "demo".equals(broadcast.getStringExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID))));
        Button button = (Button) install.findViewById(R.id.network_info_install_button);
        assertEquals(install.getString(R.string.installed), button.getText().toString());
        assertFalse(button.isEnabled());
        assertEquals(install.getString(R.string.installing),
                ((TextView) install.findViewById(R.id.network_info_progress_status)).getText().toString());
    }

    @Test
    public void stationListOfAGroupComesFromTheInstalledDatabase() throws Exception {
        TestNetwork.installBundledNetwork();
        HomeActivity home = home();
        tapDrawer(home, R.string.stations);
        assertTrue(titles(home).contains("Liestal"));
        tapRow(home, "Liestal");
        assertEquals(List.of("Bahnhof", "Zentrum"), titles(home));

        Intent departures = tapRow(home, "Bahnhof");
        assertEquals(DeparturesActivityExtended.class.getName(), departures.getComponent().getClassName());
        assertEquals("8599006", departures.getStringExtra("evvaria.stationReferenceId"));
    }

    @Test
    public void departuresShowOfflineThenRealTimeWithDelaysAndServiceMessage() throws Exception {
        TestNetwork.installBundledNetwork();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        DeparturesActivityExtended departures = departures();
        ListView list = (ListView) departures.findViewById(R.id.navigation_list);
        assertTrue(list.getCount() > 0);
        assertFalse(((DepartureListItem) list.getItemAtPosition(0)).isRealTime());

        background.runAll();
        assertTrue(TestNetwork.waitFor(() -> ((DepartureListItem) list.getItemAtPosition(0)).isRealTime()));
        boolean delayed = false;
        for (int i = 0; i < list.getCount(); i++) {
            delayed |= ((DepartureListItem) list.getItemAtPosition(i)).getRealTimeDifferenceInSeconds() > 0;
        }
        assertTrue(delayed);
        TextView message = (TextView) departures.findViewById(R.id.service_alert_title);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Sissach"));
    }

    @Test
    public void departureOpensItsTripStopsFromTheDatabaseAndFromTheServer() throws Exception {
        TestNetwork.installBundledNetwork();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        DeparturesActivityExtended departures = departures();
        ListView list = (ListView) departures.findViewById(R.id.navigation_list);
        list.performItemClick(null, 0, 0);
        Intent trip = shadowOf(departures).getNextStartedActivity();
        assertFalse(trip.getBooleanExtra(PearlChainActivity.INTENT_EXTRAS_KEY_REAL_TIME, true));
        assertTrue(pearlChain(trip).getCount() > 1);

        background.runAll();
        assertTrue(TestNetwork.waitFor(() -> ((DepartureListItem) list.getItemAtPosition(0)).isRealTime()));
        list.performItemClick(null, 0, 0);
        trip = shadowOf(departures).getNextStartedActivity();
        assertTrue(trip.getBooleanExtra(PearlChainActivity.INTENT_EXTRAS_KEY_REAL_TIME, false));
        ListView stops = pearlChain(trip);
        background.runAll();
        assertTrue(TestNetwork.waitFor(() -> stops.getAdapter() != null && stops.getCount() > 1));
    }

    @Test
    public void timetableByStopsListsALinesDeparturesBetweenTwoStationsOnADate() throws Exception {
        TestNetwork.installBundledNetwork();
        App app = App.getInstance();
        Station from = null;
        Station to = null;
        for (Station station : app.getStationServiceWithNetworking().getStations().getData()) {
            from = "8599001".equals(station.getReferenceId()) ? station : from;
            to = "8599009".equals(station.getReferenceId()) ? station : to;
        }
        Line line = null;
        for (Line l : app.getLineServiceWithNetworking().getLinesByStation(from.getReferenceId()).getData()) {
            line = "S3".equals(l.getLineName()) ? l : line;
        }
        Intent intent = new Intent(app, TimetableDeparturesActivity.class)
                .putExtra(TimetableDeparturesActivity.EXTRA_LINE_KEY, line)
                .putExtra(TimetableDeparturesActivity.EXTRA_DEPARTURE_STATION_KEY, from)
                .putExtra(TimetableDeparturesActivity.EXTRA_DESTINATION_STATION_KEY, to)
                .putExtra(TimetableDeparturesActivity.EXTRA_DATE_KEY, new Date());
        Activity timetable = Robolectric.buildActivity(TimetableDeparturesActivity.class, intent).setup().get();
        ListView hours = timetable.findViewById(R.id.departuresListView);
        assertTrue(TestNetwork.waitFor(() -> hours.getAdapter() != null));
        assertTrue(hours.getCount() > 10);
        assertTrue(((TextView) timetable.findViewById(R.id.lineDirectionStationTextView)).getText().toString().contains("Sissach"));
    }

    private static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the home screen starts by itself (onboarding) is not under test here
        }
        return home;
    }

    /** Taps the drawer entry with the given title; returns the activity it starts, if any. */
    private static Intent tapDrawer(HomeActivity home, int titleId) {
        ListView drawer = home.getDrawerList();
        int position = 0;
        while (!home.getString(titleId).equals(((ListItemWithImage) drawer.getAdapter().getItem(position)).getTitle())) {
            position++;
        }
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    /** The titles of the rows of the list on the home screen. */
    private static List<String> titles(HomeActivity home) {
        ListAdapter adapter = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((ListItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /** Taps the row with the given title in the list on the home screen; returns the activity it starts, if any. */
    private static Intent tapRow(HomeActivity home, String title) {
        ListView list = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        list.performItemClick(null, titles(home).indexOf(title), 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    /** The departures of Liestal, Bahnhof, opened from the station list as a user does. */
    private static DeparturesActivityExtended departures() {
        HomeActivity home = home();
        tapDrawer(home, R.string.stations);
        tapRow(home, "Liestal");
        Intent intent = tapRow(home, "Bahnhof");
        return Robolectric.buildActivity(DeparturesActivityExtended.class, intent).setup().get();
    }

    private static ListView pearlChain(Intent intent) {
        assertEquals(PearlChainActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(PearlChainActivity.class, intent).setup().get();
        ListView stops = activity.findViewById(R.id.navigation_list);
        assertNotNull(stops);
        return stops;
    }
}
