/*
 * Robolectric runs of whole user flows against a local test server started before each test.
 * UiJobs drives activities the way a user taps, TestNetwork.runStartedServices runs the queued
 * downloader services in place, and the main looper is idled so broadcasts reach the UI. For
 * departures, AsyncTasks go to a PausedExecutorService. The offline list can then be checked
 * before the test releases the real-time request with runAll.
 */
package com.evvaria.android.network;

import static com.evvaria.android.ui.UiJobs.open;
import static com.evvaria.android.ui.UiJobs.started;
import static com.evvaria.android.ui.UiJobs.tapDrawer;
import static com.evvaria.android.ui.UiJobs.tapRow;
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
import android.widget.ListView;
import android.widget.TextView;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.downloader.InstructionsExecutor;
import com.evvaria.android.model.DepartureListItem;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.UpdateCheckThread;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.home.WelcomeScreenActivityExtended;
import com.evvaria.android.ui.stations.departure.DeparturesActivityExtended;
import com.evvaria.android.ui.stations.departure.pearlchain.PearlChainActivity;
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

/**
 * The network data jobs through the app's own classes, against the bundled network and the replacement
 * server (stubs/server): install, update, departures, trip stops. The station list of a group is shown
 * by BrowseStationsTest, timetable by stops by TimetableByStopsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDataTest {

    /**
     * Each test needs the server running and TestNetwork pointed at the current app before any
     * activity starts.
     */
    @Before
    public void startServer() throws Exception {
        TestNetwork.startServer();
        TestNetwork.useCurrentApp();
    }

    @Test
    public void firstRunInstallsTheBundledNetworkFromAssets() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeScreenActivityExtended.class).setup().get();
        // Idling 200 ms lets the welcome screen's delayed work start the install service, which
        // then runs in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestNetwork.runStartedServices();

        App app = App.getInstance();
        // The bundled schedule becomes a database named "demo-main-1", the same name stored as the
        // schedule's URL in the installed manifest.
        assertTrue(app.getDatabasePath("demo-main-1").isFile());
        assertTrue(new File(app.getFilesDir(), "manifest.json").isFile());
        Network installed = app.getNetworksManager().getInstalledNetworksManifest().getNetworks().get(0);
        assertEquals("demo-main-1", installed.getSchedules().get(0).getUrl());
        // When the install is done the welcome screen opens HomeActivity, and a navigation update
        // broadcast follows later.
        assertEquals(HomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestNetwork.waitFor(() -> !TestNetwork.broadcasts(HomeActivity.BROADCAST_UPDATE_NAVIGATION).isEmpty()));
    }

    @Test
    public void updateCheckFindsNewerScheduleWhichInstallsFromTheServer() throws Exception {
        TestNetwork.installBundledNetwork();
        Thread check = new UpdateCheckThread();
        // start followed by join runs the update check to the end, so its result is saved before
        // the manifest is read.
        check.start();
        check.join();
        // The server offers a newer schedule than the bundled one, so the installed network is
        // marked as updatable.
        assertTrue(App.getInstance().getNetworksManager().getInstalledNetworksManifest().getNetworks().get(0).isUpdatePossible());

        HomeActivity home = UiJobs.home();
        tapDrawer(home, R.string.info);
        Intent intent = started(home);
        // The info entry opens the install screen in update mode through the
        // "evvaria.networkUpdate" extra.
        assertTrue(intent.getBooleanExtra("evvaria.networkUpdate", false));
        NetworkInstallActivity install = Robolectric.buildActivity(NetworkInstallActivity.class, intent).setup().get();
        // Clearing earlier broadcasts leaves only those sent by this install to check below.
        shadowOf(App.getInstance()).clearBroadcastIntents();
        install.findViewById(R.id.network_info_install_button).performClick();
        TestNetwork.runStartedServices();
        // Idling after the services have run lets the install screen receive the final broadcasts
        // and update its views.
        shadowOf(Looper.getMainLooper()).idle();

        // The update installs a second database, "demo-main-2", holding schedule version 2. Its
        // progress broadcasts are tagged with queue id "demo".
        assertTrue(App.getInstance().getDatabasePath("demo-main-2").isFile());
        Network installed = App.getInstance().getNetworksManager().getInstalledNetworksManifest().getNetworks().get(0);
        assertEquals(2, installed.getSchedules().get(0).getVersion());
        assertTrue(TestNetwork.broadcasts(InstructionsExecutor.ACTION_INSTRUCTION_PROGRESS).stream().anyMatch(broadcast ->
                "demo".equals(broadcast.getStringExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID))));
        Button button = (Button) install.findViewById(R.id.network_info_install_button);
        // After the install the button reads "installed" and is disabled, while the status line
        // still shows the "installing" text.
        assertEquals(install.getString(R.string.installed), button.getText().toString());
        assertFalse(button.isEnabled());
        assertEquals(install.getString(R.string.installing),
                ((TextView) install.findViewById(R.id.network_info_progress_status)).getText().toString());
    }

    @Test
    public void departuresShowOfflineThenRealTimeWithDelaysAndServiceMessage() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        DeparturesActivityExtended departures = departures(background);
        ListView list = (ListView) departures.findViewById(R.id.navigation_list);
        // Before the paused background work runs, the list is already filled from the offline
        // database, and its first row is not real-time.
        assertTrue(list.getCount() > 0);
        assertFalse(((DepartureListItem) list.getItemAtPosition(0)).isRealTime());

        // Releasing the held task fetches real-time data, and waitFor polls until the first row
        // has switched.
        background.runAll();
        assertTrue(TestNetwork.waitFor(() -> ((DepartureListItem) list.getItemAtPosition(0)).isRealTime()));
        boolean delayed = false;
        // At least one row must show a positive real-time difference, that is, a delay from the
        // server data.
        for (int i = 0; i < list.getCount(); i++) {
            delayed |= ((DepartureListItem) list.getItemAtPosition(i)).getRealTimeDifferenceInSeconds() > 0;
        }
        assertTrue(delayed);
        TextView message = (TextView) departures.findViewById(R.id.service_alert_title);
        // The service message text from the server appears in the alert title; the text is also
        // the assertion message.
        assertTrue(message.getText().toString(), message.getText().toString().contains("Sissach"));
    }

    @Test
    public void departureOpensItsTripStopsFromTheDatabaseAndFromTheServer() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        DeparturesActivityExtended departures = departures(background);
        ListView list = (ListView) departures.findViewById(R.id.navigation_list);
        // Tapped before real-time data arrives, the trip opens with the real-time flag false and
        // stops read from the database.
        list.performItemClick(null, 0, 0);
        Intent trip = shadowOf(departures).getNextStartedActivity();
        assertFalse(trip.getBooleanExtra(PearlChainActivity.INTENT_EXTRAS_KEY_REAL_TIME, true));
        assertTrue(pearlChain(trip).getCount() > 1);

        background.runAll();
        assertTrue(TestNetwork.waitFor(() -> ((DepartureListItem) list.getItemAtPosition(0)).isRealTime()));
        list.performItemClick(null, 0, 0);
        trip = shadowOf(departures).getNextStartedActivity();
        // Tapped after real-time data arrives, the flag is true. The stops then load in the
        // background, so the paused task is run again and the list is polled until it has more
        // than one stop.
        assertTrue(trip.getBooleanExtra(PearlChainActivity.INTENT_EXTRAS_KEY_REAL_TIME, false));
        ListView stops = pearlChain(trip);
        background.runAll();
        assertTrue(TestNetwork.waitFor(() -> stops.getAdapter() != null && stops.getCount() > 1));
    }

    /**
     * The departures of Liestal, Bahnhof, opened from the station list of the bundled network as a user
     * does; background work waits until the test runs it.
     */
    private static DeparturesActivityExtended departures(PausedExecutorService background) throws Exception {
        TestNetwork.installBundledNetwork();
        // Must come before the home screen and departures open, so that their AsyncTasks queue on
        // the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        HomeActivity home = UiJobs.home();
        tapDrawer(home, R.string.stations);
        // Taps the city row, then the station row in the station list, as a user would.
        tapRow(list(home), "Liestal");
        tapRow(list(home), "Bahnhof");
        return open(started(home));
    }

    /**
     * The station list is the ListFragment shown in the home screen's content frame.
     */
    private static ListView list(HomeActivity home) {
        return ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    /**
     * Fails unless the intent targets PearlChainActivity, then opens it and returns its stop list.
     */
    private static ListView pearlChain(Intent intent) throws Exception {
        assertEquals(PearlChainActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = open(intent);
        ListView stops = activity.findViewById(R.id.navigation_list);
        assertNotNull(stops);
        return stops;
    }
}
