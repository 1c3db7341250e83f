/*
 * Robolectric tests drive the locate-me screen of HomeActivity through a shadowed LocationManager.
 * Each test sets the permission, the location-service state and a last known or simulated GPS fix,
 * opens the home screen, and then reads either the rows of the fragment's ListView or the text of
 * its empty view. The @Before step installs the bundled network and switches location and both
 * providers on, so tests that need them off turn them off again. The helpers turn Swiss grid
 * coordinates into WGS84 fixes and compare the empty view's text prefix with a string resource
 * after idling the UI.
 */
package com.evvaria.android.ui.locateme;

import static com.evvaria.android.ui.UiJobs.rows;
import static com.evvaria.android.ui.UiJobs.started;
import static com.evvaria.android.ui.UiJobs.tapDrawer;
import static com.evvaria.android.ui.UiJobs.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.core.LocationUtils;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.stations.departure.DeparturesActivityExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/**
 * Locate me lists the stations near the device's location (Robolectric's location
 * manager stands in for the GPS), nearest first, and says why when it cannot.
 */
@RunWith(RobolectricTestRunner.class)
public class LocateMeTest {

    /**
     * JUnit makes a new instance for every test, so these fields bind to that test's application,
     * and the shadow of this manager holds the provider state set below.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void installNetwork() throws Exception {
        TestNetwork.useCurrentApp();
        TestNetwork.installBundledNetwork();
        // Location and both providers start enabled by default; messageWhenLocationServicesAreOff
        // switches location off again on the same shadow.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void nearbyStationsOfTheLocationNearestFirst() throws Exception {
        // The permission is granted before the home screen is built, so the screen already finds
        // it granted when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is set as the last known GPS location before the screen opens, and no live
        // update is simulated, so the rows below come from this fix alone.
        locatedAt(259150, 622050);
        HomeActivity home = UiJobs.home();
        tapDrawer(home, R.string.locate_me);
        ListView list = fragment(home).getListView();
        // Exactly two rows, with the nearer station first; each row string begins with the title
        // and the city joined by "|".
        assertEquals(2, rows(list).size());
        assertTrue(rows(list).get(0).startsWith("Zentrum|Liestal"));
        assertTrue(rows(list).get(1).startsWith("Bahnhof|Liestal"));

        // Tapping the Zentrum row must start the extended departures screen for that station's
        // reference id.
        tapRow(list, "Zentrum");
        Intent departures = started(home);
        assertEquals(DeparturesActivityExtended.class.getName(), departures.getComponent().getClassName());
        assertEquals("8599007", departures.getStringExtra("evvaria.stationReferenceId"));
    }

    @Test
    public void messageWhenThePermissionIsDenied() throws Exception {
        HomeActivity home = UiJobs.home();
        // No permission is granted in this test, and the denied result goes straight into the
        // activity's permission callback instead of through a dialog.
        home.onRequestPermissionsResult(213, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertMessage(home, R.string.location_permission_is_not_granted);
    }

    @Test
    public void messageWhenLocationServicesAreOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both the shadow's flag and the secure LOCATION_MODE setting are switched off, so the
        // screen sees the services as off whichever of the two it reads.
        shadowOf(locationManager).setLocationEnabled(false);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertMessage(UiJobs.home(), R.string.location_services_are_disabled);
    }

    @Test
    public void messageWhenNoLocationIsFound() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The activity is built with a controller instead of UiJobs.home so that the test can
        // pause and resume it.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // paused before the timeout: no message while paused
        controller.pause();
        // Idling 11 seconds goes past the screen's wait for a fix. Because the screen is paused,
        // the empty view must still show R.string.empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertMessage(home, R.string.empty);
        controller.resume();
        // After the resume, a second 11-second idle with no fix ever set lets the not-found
        // message appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertMessage(home, R.string.location_not_found);
    }

    /** Once location services are turned on again, a fix near the last one shown lists the stations. */
    @Test
    public void stationsListedAgainWhenLocationServicesAreTurnedOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locatedAt(259150, 622050);
        // The mode is off even though a last known fix exists, so the disabled message must win
        // over listing stations.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        assertMessage(controller.get(), R.string.location_services_are_disabled);

        // Switching the mode back on and cycling pause and resume makes the screen check the
        // services again on resume.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        controller.pause().resume();
        // CH1903 coordinates are in metres, so 259160 against 259150 is a fix 10 m north of the
        // first one.
        shadowOf(locationManager).simulateLocation(at(259160, 622050));
        UiJobs.idle();
        assertEquals(2, rows(fragment(controller.get()).getListView()).size());
    }

    /** A fix less than 100 m from the one shown lists the stations again, at their new distances. */
    @Test
    public void aNearbyFixListsTheStationsAtTheirNewDistances() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locatedAt(259150, 622050);
        ListView list = fragment(UiJobs.home()).getListView();
        List<String> before = rows(list);
        // 259200 against 259150 is 50 m north. The rows must change because the distances shown in
        // them change.
        shadowOf(locationManager).simulateLocation(at(259200, 622050));
        UiJobs.idle();
        assertNotEquals(before, rows(list));
    }

    /** In Zurich, far from the installed network, the list stays empty and says so. */
    @Test
    public void messageWhenNoNetworkIsInstalledForTheLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locatedAt(247000, 683000);
        HomeActivity home = UiJobs.home();
        assertTrue(rows(fragment(home).getListView()).isEmpty());
        assertMessage(home, R.string.no_network_installed_for_current_location);
    }

    /** The device's last known location, at the given Swiss coordinates. */
    private void locatedAt(double northing, double easting) {
        // Only the last known location of the GPS provider is set here; nothing is pushed as a
        // live update.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(northing, easting));
    }

    /** A fix of the GPS at the given Swiss coordinates, taken now. */
    private static Location at(double northing, double easting) {
        // The converter returns latitude at index 0 and longitude at index 1.
        double[] wgs84 = LocationUtils.ch1903ToWgs84(northing, easting);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(wgs84[0]);
        location.setLongitude(wgs84[1]);
        // Every fix is given the same 10 m accuracy and a time stamp from the current clock.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static LocateMeFragment fragment(HomeActivity home) {
        // The cast holds only while the locate-me screen fills content_frame; any other fragment
        // there throws ClassCastException.
        return (LocateMeFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void assertMessage(HomeActivity home, int messageId) {
        // Idling first lets posted UI work set the empty view's text. The prefix match allows text
        // after the message, and the actual text is the failure message.
        UiJobs.idle();
        TextView empty = (TextView) fragment(home).getListView().getEmptyView();
        assertTrue(empty.getText().toString(), empty.getText().toString().startsWith(home.getString(messageId)));
    }
}
