/*
 * Tests watch notifications end to end under Robolectric. Entries are built on the watch settings
 * and time interval screens and written by the storage to notifications.json in the app's files
 * directory. A boot broadcast starts the service, which sends the nearby active stations to a
 * watch. Results pass between activities by hand: each started-for-result intent is fed into a
 * built activity, and that activity's result intent goes back through receiveResult. In the
 * service tests, a fake Play services client is set into the service's private field by reflection
 * before the start command, and it captures the data request the service enqueues.
 */
package com.evvaria.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.evvaria.android.App;
import com.evvaria.android.DepartureItem;
import com.evvaria.android.DeparturesSerializer;
import com.evvaria.android.R;
import com.evvaria.android.Stations;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.ui.stations.search.StationsSearchActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.zaag;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Watch notifications: stations with their time intervals set up on the watch settings screen and
 * stored in notifications.json, and the service that sends the departures of the nearby ones to the
 * watch, on the installed bundled network.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchNotificationsTest {

    /**
     * Reference ids of the two stations used; their names and coordinates come from the installed
     * network through station().
     */
    private static final String LIESTAL = "8599006";
    private static final String BASEL = "8599001";

    private Application app;
    /**
     * Set only by startServiceOnBoot; tests that never start the service leave it null, which the
     * teardown checks.
     */
    private Watch watch;

    @Before
    public void installBundledNetwork() throws Exception {
        TestNetwork.startServer();
        TestNetwork.useCurrentApp();
        TestNetwork.installBundledNetwork();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopService() {
        if (watch != null) {
            // Ends the service built for the test, so its lifecycle does not run on past the test.
            watch.service.destroy();
        }
    }

    @Test
    public void aStationWithItsIntervalAndWeekdaysIsStoredInNotificationsJson() throws Exception {
        ActivityController<WatchSettingsActivity> controller = Robolectric.buildActivity(WatchSettingsActivity.class).setup();
        WatchSettingsActivity watch = controller.get();
        // Lets posted main-thread work finish before the first click.
        shadowOf(Looper.getMainLooper()).idle();
        watch.findViewById(R.id.settingsWatchEnableDisableView).performClick();
        // Enabling notifications starts the notification service at once.
        assertEquals(WatchNotificationsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Add opens station search for a result; the intent captured here is later used to route
        // the search's result back.
        shadowOf(watch).clickMenuItem(R.id.menu_main_opt_add);
        IntentForResult search = shadowOf(watch).getNextStartedActivityForResult();
        StationsSearchActivity stations = Robolectric.buildActivity(StationsSearchActivity.class, search.intent).setup().get();
        ListFragment fragment = (ListFragment) stations.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The adapter appears only after the stations load, so the test polls until it is set.
        assertTrue(TestNetwork.waitFor(() -> fragment.getListAdapter() != null));
        // Liestal's row is found by reference id rather than by a fixed position, since its
        // position depends on the network's station list.
        int row = 0;
        while (!LIESTAL.equals(((StationListItem) fragment.getListAdapter().getItem(row)).getReferenceId())) {
            row++;
        }
        // Picking a station here does not return at once; it starts the time interval screen for a
        // result.
        fragment.getListView().performItemClick(null, row, row);
        IntentForResult interval = shadowOf(stations).getNextStartedActivityForResult();

        Activity times = Robolectric.buildActivity(TimeIntervalActivity.class, interval.intent).setup().get();
        // All day starts unchecked, as the stored allDay of true after this single click shows.
        times.findViewById(R.id.allDayCheckbox).performClick();
        times.findViewById(R.id.weekdaysButton).performClick();
        AlertDialog weekdays = ShadowAlertDialog.getLatestAlertDialog();
        // The weekday list is indexed from zero in Calendar order, so Monday (Calendar 2) is item
        // 1 and Friday (Calendar 6) is item 5; the stored days below are the Calendar values,
        // [2,6].
        shadowOf(weekdays).clickOnItem(Calendar.MONDAY - 1);
        shadowOf(weekdays).clickOnItem(Calendar.FRIDAY - 1);
        weekdays.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        times.findViewById(R.id.okButton).performClick();

        // The interval result goes back to the search screen, which finishes and passes its own
        // result on to watch settings.
        shadowOf(stations).receiveResult(interval.intent, Activity.RESULT_OK, shadowOf(times).getResultIntent());
        assertTrue(stations.isFinishing());
        shadowOf(watch).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(stations).getResultIntent());
        // The stored entry is read from the file only after the activity has paused, both here and
        // in the edit test.
        controller.pause();

        JSONObject stored = new JSONObject(FileUtils.readFileToString(new File(app.getFilesDir(), "notifications.json"),
                StandardCharsets.UTF_8)).getJSONArray("stations").getJSONObject(0);
        assertEquals(LIESTAL, stored.getString("referenceId"));
        assertTrue(stored.getJSONObject("interval").getBoolean("allDay"));
        assertEquals("[2,6]", stored.getJSONObject("interval").getJSONArray("days").toString());
        // Enabling also stored the preference that, in the disabled-service test, decides whether
        // the service stops itself.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(WatchSettingsActivity.ENABLE_WATCH_NOTIFICATIONS, false));
    }

    @Test
    public void anEntryIsEditedWithValidTimesAndDeleted() throws Exception {
        // A default entry is added straight to the app's storage, so the list shows it without
        // going through search.
        App.getInstance().getWatchNotificationsStorage().add(new NotificationListItem(station(LIESTAL), new TimeIntervalModel()));
        ActivityController<WatchSettingsActivity> controller = Robolectric.buildActivity(WatchSettingsActivity.class).setup();
        WatchSettingsActivity watch = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) watch.findViewById(R.id.navigation_list);
        list.performItemClick(null, 0, 0); // the header row: nothing to edit
        assertNull(shadowOf(watch).getNextStartedActivityForResult());
        list.performItemClick(null, 1, 1);
        IntentForResult edit = shadowOf(watch).getNextStartedActivityForResult();

        Activity times = Robolectric.buildActivity(TimeIntervalActivity.class, edit.intent).setup().get();
        // Equal times, 10:30 to 10:30, are refused with a toast and the screen stays open; only a
        // later end time, 11:15, is accepted.
        pickTime(times, R.id.fromButton, 10, 30);
        pickTime(times, R.id.toButton, 10, 30);
        times.findViewById(R.id.okButton).performClick();
        assertEquals(times.getString(R.string.from_time_must_be_before_to), ShadowToast.getTextOfLatestToast());
        assertFalse(times.isFinishing());
        pickTime(times, R.id.toButton, 11, 15);
        times.findViewById(R.id.okButton).performClick();
        shadowOf(watch).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(times).getResultIntent());
        // Editing replaced the entry rather than adding a second one.
        assertEquals(2, list.getCount()); // the header and the entry
        assertEquals("10:30 - 11:15", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.list_item_interval)).getText().toString());

        // Delete enters check mode, the entry's checkbox is ticked, and accept removes it.
        shadowOf(watch).clickMenuItem(R.id.menu_main_opt_delete);
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox).performClick();
        shadowOf(watch).clickMenuItem(R.id.menu_main_opt_accept);
        controller.pause();
        // After the pause, the saved stations array is empty.
        assertEquals(0, new JSONObject(FileUtils.readFileToString(new File(app.getFilesDir(), "notifications.json"),
                StandardCharsets.UTF_8)).getJSONArray("stations").length());
    }

    /** Recreated, as on rotation, the time picker has no listener: it closes rather than lose the time picked. */
    @Test
    public void aTimePickerRecreatedWithoutItsListenerCloses() throws Exception {
        // The time screen receives a default entry through the same extra the settings screen uses
        // for editing.
        Intent edit = new Intent().putExtra(WatchSettingsActivity.EXTRA_NOTIFICATION_LIST_ITEM,
                new NotificationListItem(station(LIESTAL), new TimeIntervalModel()));
        ActivityController<TimeIntervalActivity> times = Robolectric.buildActivity(TimeIntervalActivity.class, edit).setup();
        times.get().findViewById(R.id.fromButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        times.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The from picker is shown under this tag, so its absence after recreation shows that the
        // picker was closed.
        assertNull(times.get().getSupportFragmentManager().findFragmentByTag("timePickerFrom"));
    }

    /** A station saved without place or location is read back as it was, and so are the others. */
    @Test
    public void aStationWithoutPlaceOrLocationIsReadBackWithTheOthers() throws Exception {
        WatchNotificationsStorage storage = App.getInstance().getWatchNotificationsStorage();
        storage.add(new NotificationListItem(station(LIESTAL), new TimeIntervalModel()));
        // A station with a null place and other null fields and NaN coordinates, which must be
        // written and read back without being dropped.
        storage.add(new NotificationListItem(new StationListItem(0, "Nowhere", null, null, null, 0, true, "1", null,
                Double.NaN, Double.NaN), new TimeIntervalModel()));
        storage.save();
        // A new storage instance reads the saved file, not the app instance's list in memory.
        List<NotificationListItem> read = new WatchNotificationsStorage().get();
        assertEquals(2, read.size());
        // Entries come back in the order they were added.
        assertEquals(LIESTAL, read.get(0).getStation().getReferenceId());
        assertNull(read.get(1).getStation().getPlace());
        assertTrue(Double.isNaN(read.get(1).getStation().getLocation().getLatitude()));
    }

    @Test
    public void onBootTheServiceSendsTheDeparturesOfTheNearbyStoredStationsToTheWatch() throws Exception {
        startServiceOnBoot(true, true);
        // The test polls until the fake client has captured a request, rather than expecting one
        // as soon as the start command returns.
        assertTrue(TestNetwork.waitFor(() -> watch.request != null));

        assertEquals("/notification_path", watch.request.getUri().getPath());
        // The data map carries the stations, serialized to a string, under the stations key.
        Stations sent = DeparturesSerializer.deserializeStations(DataMap.fromByteArray(watch.request.getData()).getString("stations"));
        String liestal = station(LIESTAL).getDisplayName();
        assertEquals(liestal, sent.getActiveStation());
        // Basel, 12 km away, is left out
        assertEquals(1, sent.getStationDepartures().size());
        assertEquals(liestal, sent.getStationDepartures().get(0).getCurrentStation());
        for (DepartureItem departure : sent.getStationDepartures().get(0).getDepartureItems()) {
            // Every departure sent for Liestal must be on line S3 or 70; the line itself is the
            // failure message.
            assertTrue(departure.getLine(), List.of("S3", "70").contains(departure.getLine()));
        }
    }

    @Test
    public void aFixArrivingAfterTheStartReachesTheWatch() throws Exception {
        startServiceOnBoot(true, false);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // With no cached location, the service asks for GPS updates; the test waits for that
        // request before giving it a fix.
        assertTrue(TestNetwork.waitFor(() -> !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()));
        shadowOf(locationManager).simulateLocation(atLiestal());
        // only the fix itself: the next minute's start finds no cached location
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertTrue(TestNetwork.waitFor(() -> watch.request != null));
    }

    @Test
    public void whenDisabledTheServiceStopsItselfWithoutANotification() throws Exception {
        startServiceOnBoot(false, false);
        // Disabled, the service stops itself and never posts a foreground notification.
        assertTrue(shadowOf(watch.service.get()).isStoppedBySelf());
        assertNull(shadowOf(watch.service.get()).getLastForegroundNotification());
    }

    @Test
    public void onlyEntriesOfTodayWithinTheirHoursAreActive() {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        // An hour other than now: the previous hour, or 1 when it is midnight.
        int otherHour = hour == 0 ? 1 : hour - 1;
        // today % 7 + 1 is tomorrow in Calendar numbering, wrapping Saturday (7) to Sunday (1), so
        // an all-day entry for tomorrow is not active.
        assertFalse(active(new TimeIntervalModel(0, 0, 0, 0, true, List.of(today % 7 + 1))));
        assertTrue(active(new TimeIntervalModel(0, 0, 0, 0, true, List.of(today))));
        // An empty day list is still active today, with now between this hour and the next.
        assertTrue(active(new TimeIntervalModel(hour, hour + 1, 0, 0, false, new ArrayList<>())));
        // From minute 0 to 59 of another hour leaves out the present time.
        assertFalse(active(new TimeIntervalModel(otherHour, otherHour, 0, 59, false, List.of(today))));
        // minutes count in the first and in the last hour of a longer interval
        assertFalse(active(new TimeIntervalModel(hour, hour + 1, minute + 2, 0, false, List.of(today))));
        assertFalse(active(new TimeIntervalModel(hour - 1, hour, 0, minute - 2, false, List.of(today))));
        // With no entries at all, no notification is enabled.
        assertFalse(WatchNotificationsService.isNotificationEnabledInTimeInterval(new ArrayList<>()));
    }

    private static boolean active(TimeIntervalModel interval) {
        // Wraps the interval in a single entry with a placeholder station, so the result depends
        // on the interval alone.
        return WatchNotificationsService.isNotificationEnabledInTimeInterval(
                List.of(new NotificationListItem(new StationListItem(0, "x", "y", null, null, 0, true, "1", null, 0, 0), interval)));
    }

    /**
     * Stores Liestal and Basel for all day, puts the phone at Liestal, then hands the start that the
     * boot receiver makes to the service, whose client reaches a watch.
     */
    private void startServiceOnBoot(boolean enabled, boolean lastKnownLocation) throws Exception {
        // Committed synchronously, so the boot receiver and the service read this value.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(WatchSettingsActivity.ENABLE_WATCH_NOTIFICATIONS, enabled).commit();
        WatchNotificationsStorage storage = App.getInstance().getWatchNotificationsStorage();
        StationListItem liestal = station(LIESTAL);
        // Both stations are all day with no day list, so both are active now; Basel is then left
        // out only by its distance.
        storage.add(new NotificationListItem(liestal, new TimeIntervalModel(0, 0, 0, 0, true, new ArrayList<>())));
        storage.add(new NotificationListItem(station(BASEL), new TimeIntervalModel(0, 0, 0, 0, true, new ArrayList<>())));
        storage.save();
        // The fine location permission is granted so the service may request location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (lastKnownLocation) {
            shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, atLiestal());
        }

        // The boot receiver only queues a start intent, which is taken and the service built by
        // hand, so the fake client can be set in between create and the start command.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WatchNotificationsService.class.getName(), start.getComponent().getClassName());
        watch = new Watch(Robolectric.buildService(WatchNotificationsService.class, start).create());
        // The field name must match the service's own client field; the fake replaces the client
        // that create set up.
        Field client = WatchNotificationsService.class.getDeclaredField("mGoogleApiClient");
        client.setAccessible(true);
        client.set(watch.service.get(), watch);
        // Start with flags 0 and start id 1 runs the service's start logic with the fake client in
        // place.
        watch.service.startCommand(0, 1);
    }

    private static Location atLiestal() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Built from Liestal's stored coordinates, so the phone is at the station and, per the
        // test above, about 12 km from Basel.
        here.setLatitude(station(LIESTAL).getLocation().getLatitude());
        here.setLongitude(station(LIESTAL).getLocation().getLongitude());
        here.setTime(System.currentTimeMillis());
        return here;
    }

    private static StationListItem station(String referenceId) throws Exception {
        for (StationListItem station : App.getInstance().getStationService().getAllStations()) {
            if (referenceId.equals(station.getReferenceId())) {
                return station;
            }
        }
        // An unknown id fails the test with that id, instead of returning null.
        throw new AssertionError(referenceId);
    }

    private static void pickTime(Activity times, int button, int hour, int minute) {
        times.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button shows a time picker dialog; the time is set and confirmed, and idling
        // afterwards lets the screen apply it before the next click.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Play services client as it is with a paired watch: connected, it takes the data layer's
     * calls (play-services-base's zaag, a client that supports no call, with the ones the service
     * makes).
     */
    private static class Watch extends zaag {
        /**
         * The controller of the service this fake serves, kept so that teardown can destroy it.
         */
        final ServiceController<WatchNotificationsService> service;
        /**
         * Written in enqueue and polled by waitFor, possibly on different threads, so it is
         * volatile.
         */
        volatile PutDataRequest request;

        Watch(ServiceController<WatchNotificationsService> service) {
            super("no watch");
            this.service = service;
        }

        /**
         * Connecting and disconnecting do nothing; isConnected always answers true, so the service
         * behaves as if a watch were reached.
         */
        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public Looper getLooper() {
            return Looper.getMainLooper();
        }

        @Override
        public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
            // Picks the PutDataRequest out of the enqueued call by scanning its declared fields by
            // type; a call with no such field leaves request unchanged.
            for (Field field : call.getClass().getDeclaredFields()) {
                if (field.getType() == PutDataRequest.class) {
                    try {
                        field.setAccessible(true);
                        request = (PutDataRequest) field.get(call);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            // The call is returned without being run, so no result is ever delivered to it.
            return call;
        }
    }
}
