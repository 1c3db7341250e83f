/*
 * Robolectric checks of the external departures link. checkAndStorePossibleExternalIntent
 * remembers an incoming intent. handleExternalParametersSentInIntent later looks up the station by
 * its reference id in the installed schedule database and starts DeparturesActivity from the given
 * activity. setUp installs a test manifest and creates that database with a single station, so
 * only reference id 8500010 can be resolved.
 */
package com.evvaria.android.external_link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.evvaria.android.App;
import com.evvaria.android.TestManifest;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinkServiceTest {

    private ExternalLinkService service;
    private ShadowActivity activity;
    private Activity home;

    @Before
    public void setUp() {
        TestManifest.install("http://127.0.0.1:8089/");
        // The schedule database file is named after the schedule URL from the installed manifest.
        File dbFile = App.getInstance().getDatabasePath(TestManifest.SCHEDULE_URL);
        // openOrCreateDatabase does not create missing directories, so the databases folder is
        // made first.
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE station (id INTEGER PRIMARY KEY, name TEXT, city TEXT, ref_id TEXT)");
        // Station id 7 with reference id 8500010 is the one the intents below point to.
        db.execSQL("INSERT INTO station VALUES (7, 'Zentrum', 'Liestal', '8500010')");
        db.close();
        service = App.getInstance().getExternalLinkService();
        home = Robolectric.buildActivity(Activity.class).setup().get();
        activity = shadowOf(home);
    }

    private static Intent external(String action, String station) {
        return new Intent(action).putExtra(ExternalLinkService.DEPARTURE_STATION_ID, station);
    }

    @Test
    public void externalIntentOpensTheStationsDeparturesOnce() {
        service.checkAndStorePossibleExternalIntent(external("ch.blt.mobile.android.SHOW_DEPARTURES", "8500010"));
        service.handleExternalParametersSentInIntent(home);

        Intent started = activity.getNextStartedActivity();
        assertEquals(DeparturesActivity.class.getName(), started.getComponent().getClassName());
        // The extras carry the database id, the name joined with the city as "Zentrum, Liestal",
        // and the city alone. The flags are exactly CLEAR_TOP.
        assertEquals(7, started.getIntExtra("evvaria.stationId", -1));
        assertEquals("Zentrum, Liestal", started.getStringExtra("evvaria.stationName"));
        assertEquals("Liestal", started.getStringExtra("evvaria.stationCity"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());

        // The stored intent is used up by the first call, so handling again opens nothing.
        service.handleExternalParametersSentInIntent(home);
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void otherIntentsUnknownStationsAndMissingIdsOpenNothing() {
        service.checkAndStorePossibleExternalIntent(external("ch.blt.mobile.android.SHOW_DEPARTURES", "8500010"));
        // A later intent with another action discards the stored departures intent, so nothing
        // opens.
        service.checkAndStorePossibleExternalIntent(external(Intent.ACTION_MAIN, "8500010"));
        service.handleExternalParametersSentInIntent(home);
        assertNull(activity.getNextStartedActivity());

        // Reference id 999 has no row in the station table, so nothing opens.
        service.checkAndStorePossibleExternalIntent(external("x.SHOW_DEPARTURES", "999"));
        service.handleExternalParametersSentInIntent(home);
        assertNull(activity.getNextStartedActivity());

        // Without a station extra, nothing opens.
        service.checkAndStorePossibleExternalIntent(new Intent("x.SHOW_DEPARTURES"));
        service.handleExternalParametersSentInIntent(home);
        assertNull(activity.getNextStartedActivity());
    }
}
