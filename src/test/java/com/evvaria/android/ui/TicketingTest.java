/*
 * Opens a station's departures screen before each test, then taps its tickets menu item and checks
 * what gets started. The outcome depends on whether the ticket app is installed and whether any
 * activity can take the store page. Installing the app is simulated by registering a package with
 * Robolectric's package manager. A missing store is simulated by having Robolectric's
 * instrumentation reject intents that no activity resolves. Started intents are read from the
 * departures screen's shadow, which setup empties first.
 */
package com.evvaria.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;
import com.evvaria.android.ui.stations.departure.DeparturesActivityExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The tickets action of a station's departures starts the network's ticket app with the station,
 * or sends the user to its store page.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketingTest {

    /**
     * The ticket app's package; the buy action and the store URI are both built from it.
     */
    private static final String TICKET_APP = "org.example.demotickets";

    private DeparturesActivity departures;

    @Before
    public void openDepartures() throws Exception {
        TestNetwork.startServer();
        TestNetwork.useCurrentApp();
        TestNetwork.installBundledNetwork();
        // A bare activity serves only as the context for building the departures intent.
        Activity caller = Robolectric.buildActivity(Activity.class).get();
        Intent intent = DeparturesActivity.getDeparturesActivityIntent(caller, "8599006");
        departures = Robolectric.buildActivity(DeparturesActivityExtended.class, intent).setup().get();
        // Drains what the screen starts by itself, so tickets() returns only the intent from the
        // tap.
        while (shadowOf(departures).getNextStartedActivity() != null) {
            // what the screen starts by itself is not under test here
        }
    }

    @Test
    public void installedTicketAppIsStartedWithTheStation() {
        // Registers a package under this name so the package manager reports the ticket app as
        // installed.
        PackageInfo ticketApp = new PackageInfo();
        ticketApp.packageName = TICKET_APP;
        ticketApp.applicationInfo = new ApplicationInfo();
        ticketApp.applicationInfo.packageName = TICKET_APP;
        shadowOf(App.getInstance().getPackageManager()).installPackage(ticketApp);

        Intent started = tickets();
        // The expected action is the package name plus .BUY, aimed at that package, with the
        // station reference in the didok extra.
        assertEquals("org.example.demotickets.BUY", started.getAction());
        assertEquals(TICKET_APP, started.getPackage());
        assertEquals("8599006", started.getStringExtra("didok"));
    }

    @Test
    public void missingTicketAppOpensItsStorePage() {
        // With no such package the screen falls back to the store page, without the station.
        Intent started = tickets();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=" + TICKET_APP, started.getDataString());
        assertFalse(started.hasExtra("didok"));
    }

    @Test
    public void withoutAStoreItAsksAndOpensTheStorePageOnYes() {
        // With activity checks on, starting an intent that no activity resolves throws, which
        // stands for a device without a store.
        shadowOf(App.getInstance()).checkActivities(true);
        shadowOf(departures).clickMenuItem(R.id.action_tickets);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The screen turns that failure into a dialog carrying the update message.
        assertEquals(departures.getString(R.string.update_dialog_message), shadowOf(dialog).getMessage());
        // Checks go off again, so the yes button's start succeeds and is recorded.
        shadowOf(App.getInstance()).checkActivities(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + TICKET_APP, shadowOf(departures).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutAStoreYesOpensNothing() {
        // Checks stay on here, so yes fails to open the store a second time; the screen must
        // survive that and stay open.
        shadowOf(App.getInstance()).checkActivities(true);
        shadowOf(departures).clickMenuItem(R.id.action_tickets);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(departures.isFinishing());
    }

    /**
     * Taps the tickets item and returns the intent it started, or null if it started none.
     */
    private Intent tickets() {
        shadowOf(departures).clickMenuItem(R.id.action_tickets);
        return shadowOf(departures).getNextStartedActivity();
    }
}
