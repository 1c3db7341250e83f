/*
 * Checks the settings screen reached from the home drawer by changing its rows and then watching
 * the rest of the app react. A new home activity opens on the chosen start screen, the about
 * screen logs a started session under the analytics tag once statistics are on, and departures
 * without real-time data show the offline notice at once. A second test writes an unknown start
 * screen value straight into the default shared preferences and expects the locate-me screen and
 * its label. Before each test a test server is started and the bundled network installed.
 */
package com.evvaria.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.home.AboutActivity;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.locateme.LocateMeFragment;
import com.evvaria.android.ui.recent.FavoritesFragment;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;
import com.evvaria.android.ui.stations.departure.DeparturesActivityExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The settings screen from the drawer: each row is stored under the preference that the rest of
 * the app reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void installBundledNetwork() throws Exception {
        // Each test builds a home activity that needs a network, so the bundled network is
        // installed before any activity exists.
        TestNetwork.startServer();
        TestNetwork.useCurrentApp();
        TestNetwork.installBundledNetwork();
    }

    @Test
    public void rowsAreStoredWhereTheAppReadsThem() {
        // setup() runs the activity through create, start and resume, so the drawer and content
        // frame exist before they are tapped.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        View settings = openSettings(home);
        // the flavour is a production build: no environment picker
        assertEquals(View.GONE, settings.findViewById(R.id.settingsEnvironmentView).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settingsEnvironmentServerUrlTextView).getVisibility());
        // Defaults are real time on and statistics off; the row clicks below turn both over.
        assertTrue(((CompoundButton) settings.findViewById(R.id.settingsRealTimeSwitch)).isChecked());
        assertFalse(((CompoundButton) settings.findViewById(R.id.settingStatisticsSwitch)).isChecked());

        // The rows are clicked rather than the switches; the session log and offline notice
        // checked later show that each row click changes its setting.
        settings.findViewById(R.id.settingsRealTimeView).performClick();
        settings.findViewById(R.id.settingsStatisticsView).performClick();
        settings.findViewById(R.id.settingsStartupScreenView).performClick();
        // The start screen row opens a list dialog, and the label check below shows that item 2 is
        // favorites.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(home.getString(R.string.favorites),
                ((TextView) settings.findViewById(R.id.settingsStartupScreenTextView)).getText().toString());
        settings.findViewById(R.id.settingsWatchView).performClick();
        // The watch row changes no preference here; it starts the watch settings activity.
        assertEquals(WatchSettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The first home activity is paused and stopped before a new one is built, as when the app
        // is left.
        controller.pause().stop();

        // A freshly built home activity opens on favorites, the start screen chosen above.
        assertTrue(UiJobs.home().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FavoritesFragment);
        // Earlier log lines are cleared, so only what the about screen logs is searched.
        ShadowLog.clear();
        Robolectric.buildActivity(AboutActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> "session started".equals(log.msg)));
        // without real-time data the departures show the offline notice at once
        Intent intent = DeparturesActivity.getDeparturesActivityIntent(home, "8599006");
        DeparturesActivityExtended departures = Robolectric.buildActivity(DeparturesActivityExtended.class, intent).setup().get();
        // Idling runs posted main-thread work, so the service alert title is filled in before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(departures.getString(R.string.offile_timetable_warning_title),
                ((TextView) departures.findViewById(R.id.service_alert_title)).getText().toString());
    }

    @Test
    public void anUnknownStartScreenFallsBackToLocateMe() {
        // commit() writes synchronously, unlike apply(), so the home activity built next reads the
        // value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SettingsFragment.PREFERENCE_KEY_STARTUP_SCREEN, "timetables").commit();
        HomeActivity home = UiJobs.home();
        // The stored value names no known start screen, so home falls back to locate-me, and the
        // settings row shows that label too.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LocateMeFragment);
        View settings = openSettings(home);
        assertEquals(home.getString(R.string.locate_me),
                ((TextView) settings.findViewById(R.id.settingsStartupScreenTextView)).getText().toString());
    }

    /** Taps "Settings" in the drawer; returns the view of the screen it shows. */
    private static View openSettings(HomeActivity home) {
        // Each call in the condition takes one started-activity intent off Robolectric's queue, so
        // the loop drains it with an empty body.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // onboarding is not under test here
        }
        UiJobs.tapDrawer(home, R.string.settings);
        // The drawer tap must put the settings fragment into the content frame; its view is what
        // the caller inspects.
        Fragment settings = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(settings instanceof SettingsFragment);
        return settings.getView();
    }
}
