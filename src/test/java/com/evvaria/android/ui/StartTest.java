/*
 * Drives the app's start under Robolectric against the replacement server that TestNetwork starts
 * before each test. Each test first seeds stored state: the installed network, installedVersion
 * and lastUpdateCheck. It then runs the splash screen through launch, which lets two seconds of
 * its timers pass, and reads which screen and service were started and how many navigation-update
 * broadcasts were sent. The update check is also run directly as UpdateCheckThread, and its
 * outcome is seen in the home drawer's setup badge, the stored check time and the broadcast count.
 * Reading a started intent consumes it, so each nextScreen or startedScreen call sees only intents
 * not yet taken.
 */
package com.evvaria.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.storage.UnsecureStorage;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.home.WelcomeScreenActivity;
import com.evvaria.android.ui.home.WelcomeScreenActivityExtended;
import com.evvaria.android.ui.list.ListItemWithImage;
import com.evvaria.android.ui.settings.WatchNotificationsService;
import com.evvaria.android.ui.stations.departure.DeparturesActivityExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The start of the app: the splash screen's routing, the external show-departures call and the
 * background update check that badges the home screen's setup entry.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Action of the navigation-update broadcast; broadcasts counts only this action, and the
     * app-update test sends it itself to reach the open home screen.
     */
    private static final String UPDATE_NAVIGATION = "evvaria.updateNavigation";

    private App app;

    /**
     * Runs before each test; the server is up before anything launches, so the first run's fetched
     * manifest, whose first network is expected to be demo, can be served.
     */
    @Before
    public void startServer() throws Exception {
        TestNetwork.startServer();
        TestNetwork.useCurrentApp();
        app = App.getInstance();
    }

    @Test
    public void firstRunOpensWelcomeChecksForUpdatesAndStartsWatchService() throws Exception {
        // With nothing stored there is no installed version, so the launcher intent must route to
        // the welcome screen.
        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(WelcomeScreenActivityExtended.class.getName(), nextScreen(splash).getComponent().getClassName());
        // The splash finishes itself once it has routed, so back cannot return to it.
        assertTrue(splash.isFinishing());
        // The shadow records started services in order, and the first one must be the notification
        // watcher.
        assertEquals(WatchNotificationsService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A count of 2 means both the splash screen's and the update check's broadcasts arrived;
        // waitFor polls because the check runs off the main thread.
        assertTrue(TestNetwork.waitFor(() -> broadcasts() == 2));
        // A successful check stores its time in milliseconds, so any value above the default 0
        // proves it ran.
        assertTrue(UnsecureStorage.readLong("lastUpdateCheck", 0) > 0);
        assertEquals("demo", app.getNetworksManager().getAvailableNetworksManifest().getNetworks().get(0).getId());
    }

    @Test
    public void normalStartOpensHomeAndChecksForUpdatesAtMostOnceADay() throws Exception {
        installedNetworkAndVersion(app.getVersion());
        // Last check one hour ago: 60 * 60 * 1000 = 3,600,000 ms, under a day, so this start must
        // send no broadcast at all.
        UnsecureStorage.storeLong("lastUpdateCheck", System.currentTimeMillis() - 60 * 60 * 1000);
        assertEquals(HomeActivity.class.getName(), nextScreen(launch(new Intent())).getComponent().getClassName());
        assertEquals(0, broadcasts());

        // 25 hours ago is 90,000,000 ms, more than a day, so this launch checks and both
        // broadcasts follow.
        UnsecureStorage.storeLong("lastUpdateCheck", System.currentTimeMillis() - 25 * 60 * 60 * 1000);
        launch(new Intent());
        assertTrue(TestNetwork.waitFor(() -> broadcasts() == 2));
        // The stored time must now lie within the last 60,000 ms, so this check replaced the
        // 25-hour-old value.
        assertTrue(UnsecureStorage.readLong("lastUpdateCheck", 0) > System.currentTimeMillis() - 60 * 1000);
    }

    /**
     * In single-network mode a new version opens the welcome screen again; with the bundled network
     * already installed at its version it goes straight on to home.
     */
    @Test
    public void newVersionOpensWelcomeWhichGoesHomeWhenNothingIsToInstall() throws Exception {
        // An installed version of 1.0 differs from the app's own version, which is what sends the
        // splash screen to the welcome screen.
        installedNetworkAndVersion("1.0");
        Intent welcome = nextScreen(launch(new Intent()));
        assertEquals(WelcomeScreenActivityExtended.class.getName(), welcome.getComponent().getClassName());
        // The welcome screen is built from the exact intent the splash started, so whatever that
        // intent carries reaches it.
        Activity screen = Robolectric.buildActivity(WelcomeScreenActivityExtended.class, welcome).setup().get();
        assertEquals(HomeActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Its connection check, every two seconds, ends with the screen. */
    @Test
    public void welcomeScreenChecksTheConnectionNoMoreOnceDestroyed() {
        // Driving the lifecycle through destroy must remove the pending check; the fields are read
        // by name, so renaming them breaks this test.
        WelcomeScreenActivity screen = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().pause().stop().destroy().get();
        Handler checker = ReflectionHelpers.getField(screen, "connectionCheckerHandler");
        assertFalse(checker.hasCallbacks(ReflectionHelpers.getField(screen, "connectionCheckerRunnable")));
    }

    @Test
    public void showDeparturesCallOpensThatStationThroughHome() throws Exception {
        installedNetworkAndVersion(app.getVersion());
        // The external show-departures action, carrying the station reference in the
        // departureDidokNumber extra.
        Intent call = new Intent("ch.blt.mobile.android.SHOW_DEPARTURES").putExtra("departureDidokNumber", "8599006");
        // The manifest must route this action to the splash screen, not straight to home or to
        // departures.
        assertEquals(SplashScreenActivity.class.getName(),
                app.getPackageManager().resolveActivity(call, 0).activityInfo.name);
        // The splash forwards to home, and home built from that forwarded intent is what carries
        // the station on to departures.
        Activity home = Robolectric.buildActivity(HomeActivity.class, nextScreen(launch(call))).setup().get();
        // startedScreen skips whatever else home starts along the way.
        Intent departures = startedScreen(home, DeparturesActivityExtended.class);
        assertEquals("8599006", departures.getStringExtra("evvaria.stationReferenceId"));
        // Name and city are not in the call; they must come from the installed bundled network.
        assertEquals("Bahnhof, Liestal", departures.getStringExtra("evvaria.stationName"));
        assertEquals("Liestal", departures.getStringExtra("evvaria.stationCity"));
    }

    @Test
    public void backgroundUpdateCheckBadgesSetupEntryWithTheUpdatableNetwork() throws Exception {
        installedNetworkAndVersion(app.getVersion());
        HomeActivity home = UiJobs.home();
        // The setup entry is the row titled R.string.info; its image is the badge.
        ListItemWithImage setup = (ListItemWithImage) home.getDrawerList()
                .getItemAtPosition(UiJobs.drawerPosition(home, R.string.info));
        // Before any check the entry carries no badge.
        assertNull(setup.getImageDrawable());

        // Runs the check directly, without the splash screen's once-a-day rule.
        new UpdateCheckThread().start();
        // The badge is set from the background check's result, so poll until it appears.
        assertTrue(TestNetwork.waitFor(() -> setup.getImageDrawable() != null));
        assertTrue(app.getNetworksManager().getInstalledNetworksManifest().getNetworks().get(0).isUpdatePossible());
        // An updatable network only badges the entry; no dialog may appear.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void appUpdateRequiredOffersTheStorePage() throws Exception {
        installedNetworkAndVersion(app.getVersion());
        HomeActivity home = UiJobs.home();
        app.sendBroadcast(new Intent(UPDATE_NAVIGATION).putExtra("evvaria.appUpdateRequired", true));
        // The receiver runs on the main looper, so idling delivers the broadcast before the dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_update_required_title), shadowOf(dialog).getTitle());
        // The neutral button is the one that leads to the store.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null class accepts the first started intent of any kind, which must be the store
        // page's market URI.
        assertEquals("market://details?id=ch.blt.mobile.android",
                startedScreen(home, null).getDataString());
    }

    @Test
    public void failedUpdateCheckSendsNoBroadcast() throws Exception {
        // Port 1 on loopback refuses the connection, so the manifest fetch fails.
        ReflectionHelpers.setStaticField(com.evvaria.android.Configuration.class, "UPDATE_MANIFEST_URL",
                "http://127.0.0.1:1/manifest.xml");
        Thread check = new UpdateCheckThread();
        check.start();
        // Waits up to 30,000 ms for the thread to end before checking its effects.
        check.join(30000);
        assertEquals(0, broadcasts());
        // A failed check leaves lastUpdateCheck at its default 0, so it is not recorded as a
        // completed check.
        assertEquals(0, UnsecureStorage.readLong("lastUpdateCheck", 0));
    }

    /**
     * Passing app.getVersion() gives a normal start; any other version makes the splash treat the
     * start as a new version.
     */
    private static void installedNetworkAndVersion(String version) throws Exception {
        TestNetwork.installBundledNetwork();
        UnsecureStorage.storeString("installedVersion", version);
    }

    /** Starts the splash screen with the intent and lets its timers run. */
    private static Activity launch(Intent intent) {
        // setup runs create, start and resume; idleFor then advances the main looper's clock 2
        // seconds so the splash screen's delayed routing runs.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    private static Intent nextScreen(Activity activity) {
        // Takes the next started intent and removes it; the non-null assertion turns a missing
        // navigation into a clear failure.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** The first activity started of the given class (any with null), skipping the others. */
    private static Intent startedScreen(Activity activity, Class<?> screen) {
        // Each poll consumes an intent, so non-matching intents are lost to later calls.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // && binds tighter than ||, so with a null screen any intent matches, even one with no
            // component.
            if (screen == null || next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        // Null when every remaining started intent was skipped.
        return null;
    }

    /** The navigation updates sent: the splash screen's, then the update check's. */
    private int broadcasts() {
        // Counts every broadcast of this action recorded since the test began.
        return TestNetwork.broadcasts(UPDATE_NAVIGATION).size();
    }
}
