/*
 * Builds the home screen directly, without starting the server, after installing the bundled
 * network and marking onboarding as seen. Each test checks which fragment fills the content frame
 * and which title the action bar shows after a setting, a menu action, back or a start extra. Two
 * tests hide the recent entry through a static Configuration field, so drawer positions shift and
 * are found by title. The about test follows the started intents into AboutActivity and on to the
 * mail it offers.
 */
package com.evvaria.android.ui.home;

import static com.evvaria.android.ui.UiJobs.drawerPosition;
import static com.evvaria.android.ui.UiJobs.idle;
import static com.evvaria.android.ui.UiJobs.tapDrawer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.widget.TextView;

import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.ui.locateme.LocateMeFragment;
import com.evvaria.android.ui.recent.FavoritesFragment;
import com.evvaria.android.ui.settings.SettingsFragment;
import com.evvaria.android.ui.stations.search.StationsSearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen's own jobs beside its drawer entries: the start-screen setting, the search and
 * locate-me actions, back navigation, the settings link, and the about screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void installNetwork() throws Exception {
        // In touch mode no list row is selected, so only the checked state shows which entry is
        // current.
        new Instrumentation().setInTouchMode(true);
        TestNetwork.useCurrentApp();
        TestNetwork.installBundledNetwork();
        // Marked seen so home does not start onboarding in front of the tests.
        App.getInstance().getSharedPreferencesStorage().storeBoolean("hasSeenOnBoarding", true);
    }

    /** With an optional entry before it hidden by configuration. */
    @Test
    public void startScreenSettingPicksTheFirstScreen() {
        // Hiding recent shifts the later drawer positions, which is why the checked position is
        // compared with the one found by title.
        ReflectionHelpers.setStaticField(Configuration.class, "RECENT_ENABLED", false);
        // commit writes at once, before home reads the setting while it is created.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString("startScreen", "favorites").commit();
        HomeActivity home = open(new Intent());
        assertShows(home, FavoritesFragment.class, R.string.favorites);
        assertEquals(drawerPosition(home, R.string.favorites), home.getDrawerList().getCheckedItemPosition());
    }

    @Test
    public void searchActionShowsStationSearchAndBackRestoresTheScreen() {
        HomeActivity home = open(new Intent());
        // Without a start-screen setting, home opens on locate me.
        assertShows(home, LocateMeFragment.class, R.string.locate_me);
        MenuItem search = home.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        // Expanding the search swaps fragments through posted work, which settle runs to the end.
        settle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StationsSearchFragment);
        // The drawer is locked closed while the search is shown.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, home.getDrawerLayout().getDrawerLockMode(GravityCompat.START));

        // Back first collapses the search and brings back the screen from before it.
        home.onBackPressed();
        idle();
        assertFalse(search.isActionViewExpanded());
        assertShows(home, LocateMeFragment.class, R.string.locate_me);
    }

    @Test
    public void locateMeActionSwitchesToLocateMe() {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString("startScreen", "favorites").commit();
        HomeActivity home = open(new Intent());
        // The action switches even when another start screen was chosen.
        home.onOptionsItemSelected(home.getMenu().findItem(R.id.action_locate_me));
        idle();
        assertShows(home, LocateMeFragment.class, R.string.locate_me);
    }

    @Test
    public void backRestoresTitleAndCheckedEntry() {
        HomeActivity home = open(new Intent());
        tapDrawer(home, R.string.favorites);
        // Favorites then maps builds a back stack, so back must return to favorites.
        tapDrawer(home, R.string.maps);
        assertEquals(home.getString(R.string.maps), home.getSupportActionBar().getTitle());
        home.onBackPressed();
        idle();
        assertShows(home, FavoritesFragment.class, R.string.favorites);
        // Back must restore the title and the checked drawer entry as well as the fragment.
        assertEquals(drawerPosition(home, R.string.favorites), home.getDrawerList().getCheckedItemPosition());
    }

    /** The link from the locate-me screen, with an optional entry hidden by configuration. */
    @Test
    public void settingsLinkOpensSettingsWhateverEntriesAreShown() {
        ReflectionHelpers.setStaticField(Configuration.class, "RECENT_ENABLED", false);
        // The extra opens settings directly, and must still do so with recent hidden and the
        // entries shifted.
        HomeActivity home = open(new Intent().putExtra(HomeActivity.EXTRA_START_SETTINGS, true));
        assertShows(home, SettingsFragment.class, R.string.settings);
    }

    @Test
    public void aboutShowsTheVersionAndWritesASupportMail() {
        HomeActivity home = open(new Intent());
        tapDrawer(home, R.string.about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The about screen shows the version text with a Version prefix.
        assertEquals("Version 2.9.1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_contact).performClick();
        // The contact tap starts an intent that wraps the mail in EXTRA_INTENT, as a chooser does,
        // so the mail is read from there.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail body holds the app version line, ending with a newline.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 2.9.1\n"));
    }

    private static HomeActivity open(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Idles after setup so the fragment transactions home posts while starting are done before
        // the checks.
        idle();
        return home;
    }

    private static void assertShows(HomeActivity home, Class<?> screen, int titleId) {
        // Shared check: the content frame holds the expected fragment and the action bar shows
        // that screen's title.
        assertTrue(screen.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        assertEquals(home.getString(titleId), home.getSupportActionBar().getTitle());
    }

    /** Runs the main looper's tasks, at most 500: a screen that keeps rebuilding itself fails. */
    private static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // runOneTask runs a single posted task, so the cap counts tasks, not time.
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
    }
}
