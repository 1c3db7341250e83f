/*
 * Shows the stations near the device's current position as a list and opens the departures of a
 * tapped station. The LocationService built in onCreate, with this fragment as listener, reports
 * each fix through receivedLocation. That method converts the fix to CH1903 northing/easting,
 * queries stations for the schedules active now, and either rebuilds the adapter or refills the
 * current one, depending on how far the position moved since the fix last shown. The service is
 * stopped in onPause and started again by startLocateMe or onLocationGranted. When the position is
 * unknown or location is disabled or not permitted, the list is emptied and the empty view shows a
 * message whose HTML links are replaced with handlers that open the settings screens.
 */
package com.evvaria.android.ui.locateme;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.Lists;
import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.core.LocationUtils;
import com.evvaria.android.model.NearbyStationListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.service.location.location.LocationPermissionDelegate;
import com.evvaria.android.service.location.location.LocationService;
import com.evvaria.android.service.location.location.LocationServiceConfig;
import com.evvaria.android.service.location.location.LocationServiceListener;
import com.evvaria.android.ui.base.LoggingListFragment;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.locateme.map.MapItem;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;

import java.util.List;

public class LocateMeFragment extends LoggingListFragment implements LocationServiceListener, ShowOnMapClickListener, LocationPermissionDelegate.LocationGrantedCallback {

    /**
     * Pseudo URLs used as href targets in the empty-view HTML; makeLinkClickable compares each
     * link's URL with them exactly to choose what a tap opens.
     */
    private static final String LINK_EVVARIA_SETTINGS = "evvaria:settings";
    private static final String LINK_DEVICE_APP_SETTINGS = "device:app_settings";
    private static final String LINK_DEVICE_LOCATION_SETTINGS = "device:location_settings";

    private static final String LOG_TAG = "LocateMeF";

    private LocationService locationService;
    private LocationPermissionDelegate locationPermissionDelegate;

    /**
     * Distance in meters, the unit Location.distanceTo returns, at or above which a new fix
     * rebuilds the list adapter instead of refilling it.
     */
    public static final int MINIMUM_DISTANCE_TO_RELOAD_STATIONS = 100;

    /**
     * Fix whose stations are currently displayed; it is null until the first fix, and that null
     * forces a full rebuild.
     */
    private Location lastShownLocation = null;


    @Override
    public String getLogTag() {
        return LOG_TAG;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixes and status changes come back to this fragment through receivedLocation and the
        // show...Message methods.
        locationService = new LocationService(getActivity(), this, LocationServiceConfig.getDefault());
        locationPermissionDelegate = new LocationPermissionDelegate(getActivity());
        FlurryAgent.logEvent("Locate me shown");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passes this fragment as the callback, so the delegate's outcome arrives in
        // onLocationGranted or onLocationDenied.
        locationPermissionDelegate.onResume(this);
    }

    /**
     * Not an override of the fragment callback: it runs the fragment's own result handling and
     * then passes the same results to the delegate.
     */
    public void onRequestPermissionsResultForFragment(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        locationPermissionDelegate.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates while the fragment is not in the foreground; nothing in onResume
        // starts the service directly.
        locationService.stop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.empty));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ListAdapter adapter = l.getAdapter();
        NearbyStationListItem item = (NearbyStationListItem) adapter.getItem(position);

        // Start DepartureActivity
        Schedule schedule = (Schedule) item.getSchedule();

        int stationId = item.getId();
        String stationReferenceId = item.getReferenceId();
        String stationName = item.getTitle();
        String stationCity = item.getSubtitle();
        int nearbyStationRadius = item.getNearbyStationRadius();
        boolean hasCompleteSchedule = item.hasCompleteSchedule();

        Intent intent = new Intent(getActivity(), DeparturesActivity.class);
        // The tapped item's single schedule URL is passed as a one-element list under the
        // schedules key.
        intent.putExtra("evvaria.schedules", Lists.newArrayList(schedule.getUrl()));
        intent.putExtra("evvaria.stationId", stationId);
        intent.putExtra("evvaria.stationReferenceId", stationReferenceId);
        intent.putExtra("evvaria.stationName", stationName);
        intent.putExtra("evvaria.stationCity", stationCity);
        intent.putExtra("evvaria.nearbyStationRadius", nearbyStationRadius);
        intent.putExtra("evvaria.stationHasCompleteSchedule", hasCompleteSchedule);
        // Forwards the browsing count the host activity was started with, or 0 when it has none;
        // NearbyStationsActivity reads the same key and blocks browsing at 5 or more.
        intent.putExtra("evvaria.departuresStartNumber", getActivity().getIntent().getIntExtra("evvaria.departuresStartNumber", 0));
        startActivity(intent);

        FlurryAgent.logEvent("Locate me station clicked");
    }

    /**
     * The isOldLocation flag is ignored, so every fix is handled as a current one; nothing is done
     * once the view is destroyed.
     */
    @Override
    public void receivedLocation(Location currentLocation, boolean isOldLocation) {
        //TODO handle isOldLocation in receivedLocation()

        if (!isViewDestroyed()) {
            // Set before the items so that an empty result shows that no network covers this
            // position rather than the generic empty text.
            setEmptyText(getString(R.string.no_network_installed_for_current_location));

            NearbyStationListItem[] items = loadItems(currentLocation);

            // Must run before lastShownLocation is overwritten below, otherwise the new fix would
            // be compared with itself and the distance would be 0.
            boolean needsFullListAdapter = fullUpdateNeeded(lastShownLocation, currentLocation);

            lastShownLocation = currentLocation;

            showItems(items, needsFullListAdapter);
        }
    }

    /**
     * No previous fix counts as Integer.MAX_VALUE meters, so the first fix always rebuilds; with a
     * previous fix 80 m away the result is false and the list is refilled, while at 100 m or more
     * it is true.
     */
    private boolean fullUpdateNeeded(Location oldLocation, Location currentLocation) {
        double distance;
        if (oldLocation == null) {
            distance = Integer.MAX_VALUE;
        } else {
            distance = oldLocation.distanceTo(currentLocation);
        }

        boolean result = distance >= MINIMUM_DISTANCE_TO_RELOAD_STATIONS;

        if (result) {
            Log.i(LOG_TAG, "BIG movement, old location: " + oldLocation + ", new location: " + currentLocation + ", distance " + distance + "m");
        } else {
            Log.i(LOG_TAG, "small movement, old location: " + oldLocation + ", new location: " + currentLocation + ", distance " + distance + "m");
        }

        return result;
    }

    /**
     * Null active schedules give an empty array. Otherwise the configured radius is searched
     * first, and, when extended search is enabled and that finds nothing, the extended radius is
     * searched instead. The -1 sits where NearbyStationsActivity passes the id of its origin
     * station.
     */
    private NearbyStationListItem[] loadItems(Location currentLocation) {
        NearbyStationListItem[] items;

        long timestamp = System.currentTimeMillis();
        List<Schedule> activeSchedules = App.getInstance().getScheduleManager().getActiveSchedules(timestamp);

        if (activeSchedules != null) {
            // The station query takes CH1903 coordinates, so the fix's WGS84 latitude and
            // longitude are converted first; index 0 holds northing and index 1 easting.
            double[] northingEasting = LocationUtils.wgs84ToCh1903(currentLocation.getLatitude(), currentLocation.getLongitude());

            double northing = northingEasting[0];
            double easting = northingEasting[1];

            items = App.getInstance().getScheduleDatabaseService().getNearbyStations(activeSchedules, northing, easting, Configuration.getLocateMeRadius(), -1);

            if (Configuration.isLocateMeExtendedSearch()
                    && items.length == 0) {
                //Load stations within a wider range if normal radius brings no station
                items = App.getInstance().getScheduleDatabaseService().getNearbyStations(activeSchedules, northing, easting, Configuration.getLocateMeRadiusExtended(), -1);
            }
        } else {
            items = new NearbyStationListItem[0];
        }

        return items;
    }

    /**
     * null counts as no items, so the new empty adapter lets the current empty text show. A new
     * adapter is built on big movement or when none exists or the shown one is empty (e.g. after a
     * message); otherwise the existing one takes the new items and redraws.
     */
    private void showItems(NearbyStationListItem[] items, boolean fullUpdateNeeded) {
        if (items == null) {
            items = new NearbyStationListItem[0];
        }

        // A missing adapter or an empty one, such as after a message was shown, is always replaced
        // rather than refilled.
        ListAdapter existingListAdapter = getListAdapter();

        if (fullUpdateNeeded
                || existingListAdapter == null
                || existingListAdapter.isEmpty()) {

            // This fragment is the map listener, so a tap on a row's distance area reaches
            // onShowOnMapClick.
            NearbyStationsAdapter listAdapter = new NearbyStationsAdapter(getActivity(), R.layout.list_item_station_with_distance, items, this);
            // The empty text has already been set and nothing else needs to be done here
            setListAdapter(listAdapter);
        } else {

            if (existingListAdapter != null) {
                ArrayAdapter<NearbyStationListItem> arrayAdapter;

                // The list adapter may be wrapped, e.g. by a header/footer adapter
                if (getListAdapter() instanceof WrapperListAdapter) {
                    // The ArrayAdapter behind the wrapper is the one holding the items, so it is
                    // the one to refill.
                    WrapperListAdapter wrapperListAdapter = (WrapperListAdapter) getListAdapter();
                    arrayAdapter = (ArrayAdapter<NearbyStationListItem>) wrapperListAdapter.getWrappedAdapter();
                } else {
                    arrayAdapter = (ArrayAdapter<NearbyStationListItem>) getListAdapter();
                }

                // With notification off, clear and addAll do not each redraw the list; the single
                // notifyDataSetChanged call below redraws it once. Both need a resizable backing
                // list, which NearbyStationsAdapter's constructor provides.
                arrayAdapter.setNotifyOnChange(false);
                arrayAdapter.clear();
                arrayAdapter.addAll(items);
                arrayAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void showLocationNotFoundMessage() {
        if (!isViewDestroyed()) {
            // The text is set first; the empty adapter that follows makes the list show this
            // message.
            setEmptyText(getString(R.string.location_not_found));
            // No GPS = no station to show
            showItems(null, true);
        }
    }

    /**
     * An outdated fix produces no message, so the list keeps whatever it was showing.
     */
    @Override
    public void showOutdatedLocationMessage() {
        //Nothing to do here
    }

    @Override
    public void showLocationServicesDisabledMessage() {
        showLocationServicesDisabledOrMissingPermissionMessage();
    }

    public void showMissingLocationPermissionMessage() {
        showLocationServicesDisabledOrMissingPermissionMessage();
    }

    /**
     * Both callers share this message, and the cause is decided here from the provider state, not
     * from the caller: if location is enabled in the device settings, the permission is taken to
     * be what is missing.
     */
    public void showLocationServicesDisabledOrMissingPermissionMessage() {
        if (!isViewDestroyed()) {
            boolean reasonMissingPermission = locationService.isLocationProviderEnabledInSettings();

            StringBuilder sb = new StringBuilder();

            sb.append(getString(reasonMissingPermission ? R.string.location_permission_is_not_granted : R.string.location_services_are_disabled));
            sb.append("<br/>");
            sb.append("<br/>");

            final String settings = getString(R.string.settings);

            // Points to the app details screen when the permission is missing and to the location
            // source settings otherwise; the href is swapped for a click handler before display.
            final String deviceSettingsLink = " <u><a href=\"" + (reasonMissingPermission ? LINK_DEVICE_APP_SETTINGS : LINK_DEVICE_LOCATION_SETTINGS) + "\">" + settings + "</a></u> ";

            final String enableLocationServicesInSettings = getString(reasonMissingPermission ? R.string.please_give_location_permission : R.string.please_enable_location_services, deviceSettingsLink);
            sb.append(enableLocationServicesInSettings);
            sb.append("<br/>");
            sb.append("<br/>");

            // A second link, to this app's own settings screen.
            final String configureDifferentStartupScreen = getString(R.string.configure_different_startup_screen_due_to_location_service_disabled, " <u><a href=\"" + LINK_EVVARIA_SETTINGS + "\">" + getString(R.string.app_name) + " " + settings + "</a></u> ");

            sb.append(configureDifferentStartupScreen);

            // Html.fromHtml turns each <a> into a URLSpan, which on a tap would pass the pseudo
            // URL to an ACTION_VIEW intent; getClickableLinks replaces those spans with handlers.
            CharSequence text = getClickableLinks(Html.fromHtml(sb.toString()));

            setEmptyText(text);

            // Links in a TextView only react to taps once LinkMovementMethod is set.
            enableLinksOnEmptyView();

            // An empty adapter makes the list display the empty view carrying this message.
            showItems(null, true);
        }
    }

    /**
     * Does nothing when getEmptyView returns null.
     */
    private void enableLinksOnEmptyView() {
        TextView emptyView = getEmptyView();

        if (emptyView != null) {
            emptyView.setMovementMethod(LinkMovementMethod.getInstance());
            emptyView.setLinkTextColor(getResources().getColor(R.color.link_normal));
        }
    }

    /**
     * Searches for all URLSpans in text and replaces them by ClickableSpans.
     */
    protected CharSequence getClickableLinks(CharSequence text) {
        // Copied into a mutable builder so spans can be swapped; the span array is taken before
        // any change, so removing spans inside the loop does not disturb the iteration.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
        URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);

        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        return strBuilder;
    }

    /**
     * Replaces a URLSpan with a ClickableSpan.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);

        // Each of the three pseudo URLs gets its own handler.
        ClickableSpan clickable = null;

        if (span.getURL().equals(LINK_EVVARIA_SETTINGS)) {
            clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    //Start settings screen in home activity
                    HomeActivity.showSettings(getActivity());
                }
            };
        } else if (span.getURL().equals(LINK_DEVICE_APP_SETTINGS)) {
            clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Clears the stored ask-for-permission preference before leaving, so the
                    // delegate meets a cleared preference when onResume runs on return.
                    locationPermissionDelegate.resetStoredUserPreferenceAskForPermission();

                    FragmentActivity activity = getActivity();

                    // The app details screen is addressed by a package: URI built from this app's
                    // package name.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    activity.startActivity(intent);
                }
            };
        } else if (span.getURL().equals(LINK_DEVICE_LOCATION_SETTINGS)) {
            clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    locationPermissionDelegate.resetStoredUserPreferenceAskForPermission();

                    FragmentActivity activity = getActivity();

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            };
        }

        // The handler takes the URLSpan's range and flags, and the URLSpan is then removed, so
        // only the handler reacts to taps.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Without permission, it clears the stored preference, shows the permission message and hands
     * the fragment to the delegate as onResume does. With permission, it restarts location
     * updates.
     */
    public void startLocateMe() {
        if (!locationService.isPermissionGranted()) {

            locationPermissionDelegate.resetStoredUserPreferenceAskForPermission();
            showMissingLocationPermissionMessage();
            locationPermissionDelegate.onResume(this);

        } else {
            // The progress indicator replaces the list only when no stations are shown, so
            // existing stations stay visible while the position is refreshed.
            Log.i(LOG_TAG, "startLocateMe()");

            //During activity is loading, it makes sense to have the progress instead of current items
            if (getListAdapter() == null || getListAdapter().isEmpty()) {
                // Clear current station list to provide feedback to users
                setListAdapter(null);
                setListShown(false);
            }

            // Stopping first makes this a restart whether or not the service was already running.
            locationService.stop();
            locationService.start();

            FlurryAgent.logEvent("Locate me refreshed");
        }
    }

    /**
     * A marker for the user's own position, shown together with the tapped station; it is null
     * while the service has no fix.
     */
    protected MapItem getSecondMapItem() {
        MapItem secondMapItem = null;

        Location currentLocation = locationService.getCurrentLocation();
        if (currentLocation != null) {
            secondMapItem = new MapItem(getString(R.string.current_position),
                    null,
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude(),
                    R.drawable.icon_current_location,
                    null);
        }

        return secondMapItem;
    }

    @Override
    public void onShowOnMapClick(NearbyStationListItem item) {
        // The station's marker comes from the shared static helpers in
        // AbstractNearbyStationsActivity, paired with the current-position marker.
        MapItem mapItem = AbstractNearbyStationsActivity.getMapItem(getActivity(), item);
        MapItem secondMapItem = getSecondMapItem();
        AbstractNearbyStationsActivity.showMapForItem(getActivity(), mapItem, secondMapItem);
    }

    public static LocateMeFragment newInstance() {
        LocateMeFragment fragment = new LocateMeFragment();
        return fragment;
    }

    @Override
    public void onLocationGranted() {
        // Called once access is granted; it starts the updates that feed receivedLocation.
        locationService.start();
    }

    @Override
    public void onLocationDenied() {
        // A denial leaves the list empty with the message explaining how to grant the permission.
        showMissingLocationPermissionMessage();
    }
}
