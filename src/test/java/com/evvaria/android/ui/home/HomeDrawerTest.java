/*
 * Opens the home screen with the bundled network installed and the replacement server up, then
 * taps each drawer entry by its title through UiJobs.tapDrawer. Entries that swap the content
 * frame are checked through the fragment in it and the action bar title. Entries that start
 * another screen are checked through the next intent the home screen started.
 */
package com.evvaria.android.ui.home;

import static com.evvaria.android.ui.UiJobs.tapDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evvaria.android.R;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.locateme.LocateMeFragment;
import com.evvaria.android.ui.maps.MapsFragment;
import com.evvaria.android.ui.recent.FavoritesFragment;
import com.evvaria.android.ui.recent.RecentFragment;
import com.evvaria.android.ui.settings.SettingsFragment;
import com.evvaria.android.ui.stations.StationGroupsFragment;
import com.evvaria.android.ui.timetable.SelectTimetableFragment;
import com.evvaria.android.ui.timetables.NetworkInfoActivityExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Each drawer entry of the home screen, tapped through the drawer list, opens its screen. The
 * bundled network is installed first, as on a first run.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerTest {

    private HomeActivity home;

    @Before
    public void installBundledNetworkAndOpenHome() throws Exception {
        // a finger taps the rows, as on a phone: the list is in touch mode, where no row is selected
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // homeWithNetwork starts the server, installs the network and drops what home starts by
        // itself, such as onboarding.
        home = UiJobs.homeWithNetwork();
    }

    @Test
    public void locateMe() {
        // Home opens on locate me, so another entry is opened first to make the tap a real switch.
        tapDrawer(home, R.string.settings);
        assertOpens(R.string.locate_me, LocateMeFragment.class);
    }

    @Test
    public void stationsOfTheOneActiveSchedule() {
        assertOpens(R.string.stations, StationGroupsFragment.class);
    }

    @Test
    public void recent() {
        assertOpens(R.string.recent, RecentFragment.class);
    }

    @Test
    public void favorites() {
        assertOpens(R.string.favorites, FavoritesFragment.class);
    }

    @Test
    public void timetableByStops() {
        assertOpens(R.string.timetable_by_stops, SelectTimetableFragment.class);
    }

    @Test
    public void maps() {
        assertOpens(R.string.maps, MapsFragment.class);
    }

    @Test
    public void settings() {
        assertOpens(R.string.settings, SettingsFragment.class);
    }

    @Test
    public void infoOfTheInstalledNetwork() {
        // The info screen is told which network to show: demo, the bundled one.
        Intent started = assertStarts(R.string.info, NetworkInfoActivityExtended.class);
        assertEquals("demo", started.getStringExtra("evvaria.networkId"));
    }

    @Test
    public void about() {
        assertStarts(R.string.about, AboutActivity.class);
    }

    private void assertOpens(int titleId, Class<? extends Fragment> screen) {
        // Runs through UiJobs, which idles the main looper so the fragment transaction is done
        // before the checks.
        tapDrawer(home, titleId);
        // A fragment entry must fill the content frame and set the action bar title to its own
        // title.
        assertTrue(screen.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        assertEquals(home.getString(titleId), home.getSupportActionBar().getTitle());
    }

    private Intent assertStarts(int titleId, Class<? extends Activity> screen) {
        // An activity entry leaves the frame alone; the started intent is returned so callers can
        // check its extras.
        tapDrawer(home, titleId);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }
}
