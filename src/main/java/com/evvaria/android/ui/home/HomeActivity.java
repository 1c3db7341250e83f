/*
 * Runs the app's home screen inside a navigation drawer whose entries depend on Configuration
 * flags. getListAdapter builds the drawer items once, each with a fixed id. A tapped position is
 * turned back into that id, and showFragmentForPosition opens the matching fragment or activity.
 * onCreate picks the first screen from an intent extra or the stored start-screen preference, and
 * onNewIntent handles the same extras for a reused instance. On each resume it counts installed
 * networks with a possible update, puts that count as a badge on the setup entry, listens for
 * navigation-update broadcasts until paused, and may start onboarding.
 */
package com.evvaria.android.ui.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.core.ConnectionUtils;
import com.evvaria.android.core.UiUtils;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.storage.UnsecureStorage;
import com.evvaria.android.ui.MessageUtils;
import com.evvaria.android.ui.base.NavigationDrawerActivity;
import com.evvaria.android.ui.list.ListItemWithImage;
import com.evvaria.android.ui.list.ListItemWithImageAdapter;
import com.evvaria.android.ui.locateme.LocateMeBeaconFragment;
import com.evvaria.android.ui.locateme.LocateMeFragment;
import com.evvaria.android.ui.maps.MapsFragment;
import com.evvaria.android.ui.onboarding.OnboardingActivity;
import com.evvaria.android.ui.recent.FavoritesFragment;
import com.evvaria.android.ui.recent.RecentFragment;
import com.evvaria.android.ui.service.onboarding.OnboardingService;
import com.evvaria.android.ui.settings.SettingsFragment;
import com.evvaria.android.ui.stations.StationGroupsFragment;
import com.evvaria.android.ui.stations.StationsFragment;
import com.evvaria.android.ui.timetable.SelectTimetableFragment;
import com.evvaria.android.ui.timetables.ManageTimetablesFragment;
import com.evvaria.android.ui.timetables.NetworkInfoActivity;
import com.evvaria.android.ui.timetables.NetworkInstallActivity;
import com.evvaria.android.ui.timetables.TimetablesFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeActivity extends NavigationDrawerActivity
        implements StationGroupsFragment.StationGroupsFragmentItemClickedListener,
        TimetablesFragment.TimetablesFragmentItemClickedListener {

    /**
     * An item id, not a drawer position; it is public so other classes can refer to the about
     * entry.
     */
    public static final int ABOUT_ID = 8;

    /**
     * Action that navigationUpdateReceiver reacts to while the activity is resumed. A true boolean
     * extra named by BROADCAST_UPDATE_NAVIGATION_APP_UPDATE_REQUIRED also shows the app-update
     * message.
     */
    public static final String BROADCAST_UPDATE_NAVIGATION = "evvaria.updateNavigation";
    public static final String BROADCAST_UPDATE_NAVIGATION_APP_UPDATE_REQUIRED = "evvaria.appUpdateRequired";

    private static final String LOG_TAG = "HomeActivity";

    /**
     * These ids are item identifiers and stay fixed. Drawer positions shift with the optional
     * entries (beacon, recent, timetable by stop, maps), so positions have to be looked up from
     * the adapter.
     */
    private static final int RECENT_ID = 2;
    private static final int LOCATE_ME_ID = 0;
    private static final int STATIONS_ID = 1;
    private static final int FAVORITES_ID = 3;
    private static final int TIMETABLES_BY_STOP_ID = 4;
    private static final int MAPS_ID = 5;
    private static final int SETUP_ID = 6;

    private static final int LOCATE_ME_BEACON_ID = 9;

    private static final int SETTINGS_ID = 7;

    /**
     * Boolean extras set by showLocateMe and showSettings, and read in onCreate and onNewIntent.
     */
    public static final String EXTRA_START_LOCATE_ME = "evvaria.startLocateMe";
    public static final String EXTRA_START_SETTINGS = "evvaria.startSettings";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ListAdapter mListAdapter;
    /**
     * Refreshed by checkInstalledNetworks. It is null when no manifest is installed, and
     * openSingleNetworkDetailsScreen reads it.
     */
    private List<Network> installedNetworks;
    /**
     * Number of installed networks that report a possible update. It is reset on every check and
     * drives the badge on the setup entry.
     */
    private int updatesPending = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDrawerList = getDrawerList();
        // mDrawerLayout may be null, so showFragmentForPosition checks it before closing the
        // drawer.
        mDrawerLayout = getDrawerLayout();

        // store the app version if it differs from the stored one
        try {
            // On first run the stored value is null, which never equals the app version, so the
            // version gets stored.
            String installedVersion = UnsecureStorage.readString("installedVersion", null);
            String appVersion = App.getInstance().getVersion();
            if (!appVersion.equals(installedVersion)) {
                UnsecureStorage.storeString("installedVersion", appVersion);
            }
        } catch (RuntimeException e) {
            // Storage failures are only logged, so starting the home screen never fails because of
            // them.
            Log.e(LOG_TAG, "Error storing installed version", e);
        }

        Intent intent = getIntent();
        // Intent extras take precedence. If either extra is set, its click is posted and the
        // start-screen preference is ignored. Locate me wins when both are set.
        if (!showLocateMeIfSetInIntent(getIntent()) &&
                !showSettingsIfSetInIntent(intent)) {
            // Only on a fresh start. When the activity is recreated, the fragment shown before is
            // restored rather than replaced.
            if (savedInstanceState == null) {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                final String startingScreen = preferences.getString("startScreen", null);
                // These are item ids, looked up below as the drawer positions onItemClick takes,
                // which depend on the optional items getListAdapter added. A missing or unknown
                // preference, or an entry not shown, falls back to position 0.
                int startScreenId = LOCATE_ME_ID;
                if (startingScreen != null) {
                    if (startingScreen.equals("locate_me")) {
                        startScreenId = LOCATE_ME_ID;
                    } else if (startingScreen.equals("recents")) {
                        startScreenId = RECENT_ID;
                    } else if (startingScreen.equals("favorites")) {
                        startScreenId = FAVORITES_ID;
                    }
                }
                int startScreenPos = 0;
                // Example: start screen "favorites" with beacon and recent shown gives items
                // locate me(0), beacon(1), stations(2), recent(3), favorites(4), so startScreenPos
                // is 4. Each id is added once, so at most one position matches.
                for (int position = 0; position < getDrawerList().getCount(); position++) {
                    if (((ListItemWithImage) getDrawerList().getItemAtPosition(position)).getId() == startScreenId) {
                        startScreenPos = position;
                    }
                }
                // Acts like a tap on the chosen drawer position, with no view and an id of 0.
                getDrawerClickListener().onItemClick(getDrawerList(), null, startScreenPos, 0);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Same precedence as onCreate: the settings extra is looked at only when locate me was not
        // requested.
        if (!showLocateMeIfSetInIntent(intent)) {
            showSettingsIfSetInIntent(intent);
        }
    }

    /**
     * Returns true once the click is posted, which tells the caller to skip other start screens.
     */
    private boolean showLocateMeIfSetInIntent(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_START_LOCATE_ME, false)) {
            // run the click on a later pass of the main loop
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Position 0 is always the locate me entry, because getListAdapter adds it
                    // first.
                    getDrawerClickListener().onItemClick(getDrawerList(), null, 0, 0);
                }
            });
            return true;
        }
        return false;
    }

    private boolean showSettingsIfSetInIntent(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_START_SETTINGS, false)) {
            // run the click on a later pass of the main loop
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // onItemClick takes the drawer position, which depends on the entries shown
                    int position = 0;
                    // The settings entry is always added, so this walk stops at its position.
                    // Example: with beacon on and recent off, it stops at 6.
                    while (((ListItemWithImage) getDrawerList().getItemAtPosition(position)).getId() != SETTINGS_ID) {
                        position++;
                    }
                    getDrawerClickListener().onItemClick(getDrawerList(), null, position, 0);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    protected void selectItem(AdapterView<?> parent, int position) {
        Log.d(LOG_TAG, "selectItem(" + position + ")");
        showFragmentForPosition(position);
    }

    /**
     * Turns a drawer position into an item id through the current adapter. With no adapter, id
     * stays 0, which is LOCATE_ME_ID.
     */
    private void showFragmentForPosition(int position) {
        int id = 0;
        ListAdapter listAdapter = mDrawerList.getAdapter();
        if (listAdapter != null) {
            ListItemWithImage item = (ListItemWithImage) listAdapter.getItem(position);
            id = item.getId();
        }
        Intent activityIntent = null;
        Fragment fragment = null;
        switch (id) {
            case LOCATE_ME_ID: {
                // If the base class supplies a fragment for this class name, it replaces the
                // default locate me fragment.
                Fragment extendedFragment = getExtendedFragment(LocateMeFragment.class.getName());
                if (extendedFragment != null) {
                    fragment = extendedFragment;
                } else {
                    fragment = LocateMeFragment.newInstance();
                }
                break;
            }
            case LOCATE_ME_BEACON_ID: {
                Fragment extendedFragment = getExtendedFragment(LocateMeBeaconFragment.class.getName());
                if (extendedFragment != null) {
                    fragment = extendedFragment;
                } else {
                    fragment = new LocateMeBeaconFragment();
                }
                break;
            }
            case STATIONS_ID: {
                // Schedules active at the current time. A null list or any count other than one
                // leads to the timetable chooser.
                List<Schedule> schedules = App.getInstance().getScheduleManager()
                        .getActiveSchedules((new Date()).getTime());
                // if only one schedule is installed for current date, show regions immediately,
                // otherwise show timetables where user can choose one
                if (schedules != null && schedules.size() == 1) {
                    Schedule schedule = schedules.get(0);
                    fragment = StationGroupsFragment.newInstance(schedule);
                } else {
                    fragment = TimetablesFragment.newInstance();
                }
                break;
            }
            case RECENT_ID:
                fragment = RecentFragment.newInstance();
                break;
            case FAVORITES_ID:
                fragment = FavoritesFragment.newInstance();
                break;
            case TIMETABLES_BY_STOP_ID:
                fragment = SelectTimetableFragment.newInstance();
                break;
            case MAPS_ID:
                fragment = MapsFragment.newInstance();
                break;
            case SETUP_ID:
                // In single-network mode, another activity is started and the method returns
                // early, so the drawer is not closed here.
                if (Configuration.isSingleNetworkBehaviour()) {
                    openSingleNetworkDetailsScreen();
                    return;
                } else {
                    fragment = ManageTimetablesFragment.newInstance();
                }
                break;
            case SETTINGS_ID:
                fragment = SettingsFragment.newInstance();
                break;
            case ABOUT_ID:
                activityIntent = new Intent(this, AboutActivity.class);
                break;
            default:
                // An id with no case gets the base class placeholder fragment.
                fragment = new NavigationDrawerActivity.PlaceholderFragment();
                break;
        }

        // Closes the drawer before the new content appears, whether that content is a fragment or
        // an activity.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }

        // Exactly one of fragment and activityIntent is set. The about entry starts an activity
        // and leaves the current fragment in place.
        if (activityIntent == null) {
            showFragmentInContent(fragment, true);
        } else {
            startActivity(activityIntent);
        }
    }

    @Override
    protected String getFragmentTitle(Fragment fragment) {
        // Fragments that match neither chain, such as the beacon fragment, get a null title.
        Integer titleId = null;
        if (fragment instanceof LocateMeFragment) {
            titleId = R.string.locate_me;
        } else if (fragment instanceof TimetablesFragment) {
            titleId = R.string.timetables;
        }
        if (fragment instanceof StationGroupsFragment) {
            titleId = R.string.stations;
        } else if (fragment instanceof StationsFragment) {
            titleId = R.string.stations;
        } else if (fragment instanceof RecentFragment) {
            titleId = R.string.recent;
        } else if (fragment instanceof FavoritesFragment) {
            titleId = R.string.favorites;
        } else if (fragment instanceof MapsFragment) {
            titleId = R.string.maps;
        } else if (fragment instanceof ManageTimetablesFragment) {
            titleId = R.string.timetables;
        } else if (fragment instanceof SettingsFragment) {
            titleId = R.string.settings;
        } else if (fragment instanceof SelectTimetableFragment) {
            titleId = R.string.timetable_by_stops;
        }
        return titleId != null ? getString(titleId) : null;
    }

    @Override
    protected Integer getFragmentPosition(Fragment fragment) {
        // Must mirror the add order in getListAdapter; each disabled optional entry before an item
        // lowers its index by one, and an enabled beacon or timetable-by-stop entry before it
        // raises it by one. Example: SettingsFragment with recent off, maps on and the other two
        // off gets 6 - 1 = 5. Unmatched fragments return null.
        Integer position = null;
        if (fragment instanceof LocateMeFragment) {
            position = 0;
        } else if (fragment instanceof TimetablesFragment) {
            position = 1;
        } else if (fragment instanceof StationGroupsFragment) {
            position = 1;
        } else if (fragment instanceof StationsFragment) {
            position = 1;
        } else if (fragment instanceof RecentFragment) {
            position = 2;
        } else if (fragment instanceof FavoritesFragment) {
            position = 3;
            if (!Configuration.isRecentEnabled()) {
                position--;
            }
        }
        else if (fragment instanceof SelectTimetableFragment) {
            // The timetable-by-stop entry comes right after favorites, so only the recent flag
            // shifts it. Maps and the items after it move down when this entry is off.
            position = 4;
            if (!Configuration.isRecentEnabled()) {
                position--;
            }
        } else if (fragment instanceof MapsFragment) {
            position = 4;
            if (!Configuration.isRecentEnabled()) {
                position--;
            }
            if (Configuration.isTimetableByStopEnabled()) {
                position++;
            }
        } else if (fragment instanceof ManageTimetablesFragment) {
            position = 5;
            if (!Configuration.isRecentEnabled()) {
                position--;
            }
            if (!Configuration.isMapsEnabled()) {
                position--;
            }
            if (Configuration.isTimetableByStopEnabled()) {
                position++;
            }
        } else if (fragment instanceof SettingsFragment) {
            position = 6;
            if (!Configuration.isRecentEnabled()) {
                position--;
            }
            if (!Configuration.isMapsEnabled()) {
                position--;
            }
            if (Configuration.isTimetableByStopEnabled()) {
                position++;
            }
        }
        // the beacon entry follows locate me
        if (position != null && position > 0 && Configuration.isSettingsShowBeacon()) {
            position++;
        }
        return position;
    }

    @Override
    public ListAdapter getListAdapter() {
        // Built once and cached, so the Configuration flags are read only on the first call. The
        // add order fixes the positions used by getFragmentPosition.
        if (mListAdapter == null) {
            List<ListItemWithImage> items = new ArrayList<>();
            items.add(new ListItemWithImage(LOCATE_ME_ID, getString(R.string.locate_me), R.drawable.ic_action_location_found_dark));
            if (Configuration.isSettingsShowBeacon()) {
                items.add(new ListItemWithImage(LOCATE_ME_BEACON_ID, getString(R.string.use_beacon), R.drawable.ic_action_location_found_dark));
            }
            items.add(new ListItemWithImage(STATIONS_ID, getString(R.string.stations), R.drawable.ic_action_search_dark));
            if (Configuration.isRecentEnabled()) {
                items.add(new ListItemWithImage(RECENT_ID, getString(R.string.recent), R.drawable.ic_action_time_dark));
            }
            items.add(new ListItemWithImage(FAVORITES_ID, getString(R.string.favorites), R.drawable.ic_action_important_dark));
            if (Configuration.isTimetableByStopEnabled()) {
                items.add(new ListItemWithImage(TIMETABLES_BY_STOP_ID, getString(R.string.timetable_by_stops), R.drawable.ic_timetable));
            }
            if (Configuration.isMapsEnabled()) {
                items.add(new ListItemWithImage(MAPS_ID, getString(R.string.maps), R.drawable.ic_action_transport_maps));
            }
            items.add(new ListItemWithImage(SETUP_ID, getString(R.string.info), R.drawable.ic_action_agenda));
            items.add(new ListItemWithImage(SETTINGS_ID, getString(R.string.settings), R.drawable.ic_action_settings));
            items.add(new ListItemWithImage(ABOUT_ID, getString(R.string.about), R.drawable.ic_action_about));
            ListItemWithImage[] itemsArray = items.toArray(new ListItemWithImage[items.size()]);
            mListAdapter = new ListItemWithImageAdapter(this, itemsArray, R.layout.list_item_navigation_drawer);
        }
        return mListAdapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counting the updates first means updateNavigation badges the setup entry with the
        // current count.
        checkInstalledNetworks();
        updateNavigation();
        // register to listen to changes in backend
        registerReceiver(navigationUpdateReceiver, new IntentFilter(BROADCAST_UPDATE_NAVIGATION));

        // Runs on every resume, so onboarding opens on each resume until the stored
        // "hasSeenOnBoarding" flag reads true.
        startOnBoardingIfNeeded();

        // check external links
        App.getInstance().getExternalLinkService().handleExternalParametersSentInIntent(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(navigationUpdateReceiver);
    }

    private void checkInstalledNetworks() {
        // The counter is reset before counting so that repeated calls never add up. Example: three
        // installed networks, two of them updatable, gives 2.
        updatesPending = 0;
        //check for network updates
        NetworksManifest installedNetworksManifest = App.getInstance().getNetworksManager()
                .getInstalledNetworksManifest();
        // With no installed manifest, the list is null and updatesPending stays 0.
        installedNetworks = installedNetworksManifest != null ? installedNetworksManifest.getNetworks() : null;
        if (installedNetworks != null && installedNetworks.size() > 0) {
            for (Network network : installedNetworks) {
                if (network.isUpdatePossible()) {
                    updatesPending++;
                }
            }
        }
    }

    /**
     * Passes the permission result on to the locate me fragment if it is visible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(LOG_TAG, "Got permission result");
        // Looks up the fragment tagged with LocateMeFragment's simple name. The result is passed
        // on only if that fragment is found and visible.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(LocateMeFragment.class.getSimpleName());
        if (fragment != null && fragment instanceof LocateMeFragment && fragment.isVisible()) {
            LocateMeFragment locateMeFragment = (LocateMeFragment)fragment;
            locateMeFragment.onRequestPermissionsResultForFragment(
                    requestCode, permissions, grantResults);
        }
    }

    private BroadcastReceiver navigationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the update-navigation action is handled. It counts the updates again and
            // redraws the setup entry, the same way onResume does.
            if (intent.getAction().equals(BROADCAST_UPDATE_NAVIGATION)) {
                Log.i(LOG_TAG, "Received broadcast " + intent);
                checkInstalledNetworks();
                updateNavigation();
                boolean appUpdateRequired = intent.getBooleanExtra(BROADCAST_UPDATE_NAVIGATION_APP_UPDATE_REQUIRED, false);
                if (appUpdateRequired) {
                    MessageUtils.showAppUpdateMessage(HomeActivity.this);
                }
            }
        }
    };

    /**
     * Finds the setup entry in the drawer adapter and changes its icon in place. It gets a badged
     * icon when updates are pending and the plain agenda icon otherwise, and notifyDataSetChanged
     * redraws the list. If no setup entry is found, nothing changes.
     */
    private void updateNavigation() {
        Log.i(LOG_TAG, "updateNavigation()");
        ArrayAdapter<ListItemWithImage> listAdapter =
                (ArrayAdapter<ListItemWithImage>) mDrawerList.getAdapter();
        ListItemWithImage setupListItem = null;
        //find setup list item
        int length = listAdapter.getCount();
        for (int i = 0; i < length; i ++) {
            ListItemWithImage item = listAdapter.getItem(i);
            if (item.getId() == SETUP_ID) {
                setupListItem = item;
                break;
            }
        }
        if (setupListItem != null) {
            //update image for list item
            setupListItem.setImageDrawable(null);
            if (updatesPending > 0) {
                int iconResourceId = getUpdateIconResourceId(updatesPending);
                Drawable newIcon = UiUtils.getDrawableWithBadge(
                        R.drawable.ic_action_agenda, iconResourceId, true);
                setupListItem.setImageDrawable(newIcon);
            } else {
                setupListItem.setImageResourceId(R.drawable.ic_action_agenda);
            }
            //update list adapter
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts 1 to 8 each get their own badge. Any other count gets the 9 badge, so 12 pending
     * updates show as 9. The caller only passes counts above 0.
     */
    private int getUpdateIconResourceId(int numberOfUpdates) {
        int imageResourceId;
        switch (numberOfUpdates) {
            case 1:
                imageResourceId = R.drawable.alert_red_small_1;
                break;
            case 2:
                imageResourceId = R.drawable.alert_red_small_2;
                break;
            case 3:
                imageResourceId = R.drawable.alert_red_small_3;
                break;
            case 4:
                imageResourceId = R.drawable.alert_red_small_4;
                break;
            case 5:
                imageResourceId = R.drawable.alert_red_small_5;
                break;
            case 6:
                imageResourceId = R.drawable.alert_red_small_6;
                break;
            case 7:
                imageResourceId = R.drawable.alert_red_small_7;
                break;
            case 8:
                imageResourceId = R.drawable.alert_red_small_8;
                break;
            default:
                imageResourceId = R.drawable.alert_red_small_9;
                break;
        }
        return imageResourceId;
    }

    private void openSingleNetworkDetailsScreen() {
        // Prefers the first installed network. If none is installed, it falls back to the first
        // network in the available manifest, which counts as not installed.
        Network network = null;
        boolean installed = false;
        if (installedNetworks != null && installedNetworks.size() > 0) {
            network = installedNetworks.get(0);
            installed = true;
        } else {
            // otherwise use the first network available for download
            NetworksManifest availableNetworksManifest = App.getInstance().getNetworksManager()
                    .getAvailableNetworksManifest();
            List<Network> networks = availableNetworksManifest != null ? availableNetworksManifest.getNetworks() : null;
            if (networks != null && networks.size() > 0) {
                network = networks.get(0);
                installed = false;
            }
        }
        if (network == null) {
            // With no network found, an offline device gets the no-connection error, and an online
            // one gets the app-update prompt.
            if (!ConnectionUtils.hasConnection()) {
                MessageUtils.showErrorDialog(HomeActivity.this, ConnectionUtils.getNoConnectionMessage());
            }
            else {
                // no network available although connected, ask for an app update
                MessageUtils.showAppUpdateMessage(HomeActivity.this);
            }
        } else {
            // show network page if it is already installed and no update is pending, otherwise show install page
            if (installed && !network.isUpdatePossible()) {
                Intent intent = new Intent(this, NetworkInfoActivity.class);
                intent.putExtra("evvaria.networkId", network.getId());
                intent.putExtra("evvaria.networkExpired", false);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, NetworkInstallActivity.class);
                intent.putExtra("evvaria.networkId", network.getId());
                if (installed && network.isUpdatePossible()) {
                    intent.putExtra("evvaria.networkUpdate", true);
                } else {
                    intent.putExtra("evvaria.networkInstall", true);
                }
                startActivity(intent);
            }
        }
    }

    public void startOnBoardingIfNeeded() {
        // show boarding screens
        final App app = App.getInstance();
        OnboardingService onboardingService = app.getOnboardingService();
        // Onboarding starts only when the service is enabled and the stored flag is false.
        if (onboardingService.isEnabled()) {
            boolean hasSeenOnBoarding = app.getSharedPreferencesStorage().readBoolean("hasSeenOnBoarding", false);
            if (!hasSeenOnBoarding) {
                Intent intent = new Intent(this, OnboardingActivity.class);
                startActivity(intent);
            }
        }
    }

    public static void showLocateMe(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra(HomeActivity.EXTRA_START_LOCATE_ME, true);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing HomeActivity. The extra
        // is then read in onCreate or in onNewIntent, depending on whether that instance is kept.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void showSettings(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra(HomeActivity.EXTRA_START_SETTINGS, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    public void showStations(Schedule schedule, int groupId, String groupName) {
        // Called by the station groups fragment when a group is picked. It shows that group's
        // stations for the given schedule.
        StationsFragment fragment = StationsFragment.newInstance(schedule, groupId, groupName);
        showFragmentInContent(fragment);
    }

    @Override
    public void showStationGroups(Schedule schedule) {
        // Called by the timetables fragment when a schedule is picked. It shows the station groups
        // of that schedule.
        StationGroupsFragment fragment = StationGroupsFragment.newInstance(schedule);
        showFragmentInContent(fragment);
    }

}
