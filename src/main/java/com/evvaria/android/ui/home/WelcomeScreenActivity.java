/*
 * Lists the networks that can be installed, suggests the closest one whose radius contains the
 * device location, and installs a network when its card is tapped. A handler runnable polls
 * connectivity every 2 s. When the connection returns it runs the update check through the app
 * dispatcher and then redraws; when the connection drops it redraws at once. updateNavigation is
 * the one redraw path. It is called from onResume, location fixes, broadcasts and the poller, and
 * it reads the hasConnection and bestLocation fields that those callers set. Receivers and
 * location updates are bound in onResume and released in onPause. When the download queue
 * finishes, HomeActivity opens and this screen closes.
 */
package com.evvaria.android.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.core.ConnectionUtils;
import com.evvaria.android.downloader.InstructionsExecutor;
import com.evvaria.android.model.ListItem;
import com.evvaria.android.model.ListItemWithImageAndSubtitle;
import com.evvaria.android.network.NetworksUpdateChecker;
import com.evvaria.android.network.install.NetworkInstaller;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.service.location.location.LocationPermissionDelegate;
import com.evvaria.android.service.location.location.LocationService;
import com.evvaria.android.service.location.location.LocationServiceConfig;
import com.evvaria.android.service.location.location.LocationServiceListener;
import com.evvaria.android.ui.AbstractStandardActivity;
import com.evvaria.android.ui.MessageUtils;
import com.evvaria.android.ui.timetables.NetworkListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class WelcomeScreenActivity extends AbstractStandardActivity implements View.OnClickListener, LocationServiceListener {

    private static final String LOG_TAG = "WelcomeScreenActivity";

    private View progressBar;

    /**
     * Starts false, so the first poll that finds a connection counts as a change and triggers an
     * update check. With no connection the poller does nothing, and the onResume redraw shows the
     * offline state.
     */
    private boolean hasConnection;
    /**
     * Stays null until receivedLocation runs; while it is null no network is suggested.
     */
    private Location bestLocation = null;
    /**
     * Created with the activity, so the polling runnable runs on that thread's looper.
     */
    private Handler connectionCheckerHandler = new Handler();

    //this runnable checks periodically if there is an internet connection
    //and if there is, check for updates
    private Runnable connectionCheckerRunnable = new Runnable() {
        @Override
        public void run() {
            // Work happens only on a transition, so a steady connection costs one check every 2 s
            // and nothing more.
            boolean newHasConnectionState = ConnectionUtils.hasConnection();
            if (hasConnection != newHasConnectionState) {

                hasConnection = newHasConnectionState;
                if (newHasConnectionState) {

                    //we've just detected again an internet connection
                    //let's check for updates
                    Log.i(LOG_TAG, "Checking for updates in welcome screen connection");

                    // The update check is handed to the app dispatcher instead of running inside
                    // the runnable. A successful check redraws; a failure is only logged and the
                    // screen is left as it was.
                    App.getInstance().getDispatcher().execute(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            NetworksUpdateChecker.checkForUpdates();
                            return null;
                        }
                    }).resultTo(new FutureCallback<Object>() {
                        @Override
                        public void onSuccess(Object o) {
                            updateNavigation();
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Log.e(LOG_TAG, "Error checking for updates", throwable);
                        }
                    });

                } else {
                    updateNavigation();
                }
            }
            // Re-posts itself every 2000 ms whether or not the state changed. The first post
            // happens in onCreate; onDestroy removes it.
            connectionCheckerHandler.postDelayed(connectionCheckerRunnable, 2000);
        }
    };

    //on demand, update the navigation list & state
    private BroadcastReceiver navigationUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws only for this action, which is the single action registered for this
            // receiver in onResume.
            if (intent.getAction().equals("evvaria.updateNavigation")) {
                updateNavigation();
            }
        }
    };

    /**
     * Registered with priority 2. For ordered broadcasts, abortBroadcast below stops receivers of
     * lower priority from also handling queue events.
     */
    private BroadcastReceiver onDownloaderAction = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(LOG_TAG, "action1: " + action);
            // Only a failed or finished queue gets special handling; a started queue falls through
            // to the plain redraw.
            if (InstructionsExecutor.ACTION_QUEUE_FINISHED.equals(action) || InstructionsExecutor.ACTION_QUEUE_FAILED.equals(action)) {
                if (InstructionsExecutor.ACTION_QUEUE_FAILED.equals(action)) {
                    // On failure the user gets a toast and the network list is redrawn, here and
                    // again below.
                    Toast.makeText(WelcomeScreenActivity.this, getString(R.string.error_downloading_data), Toast.LENGTH_LONG).show();
                    updateNavigation();
                } else if (InstructionsExecutor.ACTION_QUEUE_FINISHED.equals(action)) {
                    // A finished queue opens the home screen and closes this one. The redraw below
                    // still runs on this instance before it goes.
                    Intent homeIntent = new Intent(WelcomeScreenActivity.this, HomeActivity.class);
                    startActivity(homeIntent);
                    finish();
                }
            }

            updateNavigation();
            // Takes effect only for ordered broadcasts; it ends delivery after this receiver.
            abortBroadcast();
        }

    };

    private LocationPermissionDelegate locationPermissionDelegate;
    private LocationService locationService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, here or in updateNavigation.
        setContentView(R.layout.activity_welcome_screen);

        locationPermissionDelegate = new LocationPermissionDelegate(this);

        TextView welcomeMessage = (TextView) findViewById(R.id.txtWelcomeNoConnectionMessage);
        // Both offline messages are formatted with the app name.
        welcomeMessage.setText(getString(R.string.welcome_screen_no_connection_title, getString(R.string.app_name)));
        TextView welcomeMessageSubtitle = (TextView) findViewById(R.id.txtWelcomeNoConnectionMessageSubtitle);
        welcomeMessageSubtitle.setText(getString(R.string.welcome_screen_no_connection_subtitle, getString(R.string.app_name)));

        //set action bar logo
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.action_bar_logo);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        setTitle("  " + getTitle());

        // The first check runs as soon as the looper gets to it. After that the runnable posts
        // itself again every 2 s until onDestroy removes it.
        connectionCheckerHandler.post(connectionCheckerRunnable);

        // Built here but started only in onResume, after location permission is granted.
        locationService = new LocationService(this, this, LocationServiceConfig.getDefault());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The delegate gets the permission result so it can settle the request it began in
        // onResume.
        locationPermissionDelegate.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Location updates start only when permission is granted. If it is denied, bestLocation
        // stays null and no suggestion is shown.
        locationPermissionDelegate.onResume(new LocationPermissionDelegate.LocationGrantedCallback() {
            @Override
            public void onLocationGranted() {
                locationService.start();
            }

            @Override
            public void onLocationDenied() {

            }
        });
        
        // The receivers are unregistered while paused, so broadcasts sent then are missed;
        // redrawing on resume catches up.
        updateNavigation();

        IntentFilter filter = new IntentFilter(InstructionsExecutor.ACTION_QUEUE_FINISHED);
        filter.addAction(InstructionsExecutor.ACTION_QUEUE_FAILED);
        filter.addAction(InstructionsExecutor.ACTION_QUEUE_STARTED);
        // Priority 2 puts this receiver ahead of lower-priority receivers for ordered queue
        // broadcasts.
        filter.setPriority(2);
        registerReceiver(onDownloaderAction, filter);
        registerReceiver(navigationUpdateReceiver, new IntentFilter("evvaria.updateNavigation"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Location may also have been stopped already by receivedLocation after a fresh fix.
        locationService.stop();

        // These calls pair with the registrations in onResume. Unregistering a receiver that is
        // not registered throws IllegalArgumentException, so the two methods must stay in step.
        unregisterReceiver(onDownloaderAction);
        unregisterReceiver(navigationUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        // Ends the connection checker's re-posting loop started in onCreate.
        connectionCheckerHandler.removeCallbacks(connectionCheckerRunnable);
        super.onDestroy();
    }

    /**
     * Rebuilds the suggested card and the other-networks grid from the available-networks
     * manifest, or shows the offline message. It can be called any number of times and resets
     * visibility on each call.
     */
    private void updateNavigation() {

        NetworksManifest availableNetworksManifest = App.getInstance().getNetworksManager().getAvailableNetworksManifest();
        Log.i(LOG_TAG, "availableNetworksManifest = " + availableNetworksManifest);
        List<Network> availableNetworks = null;
        // A missing manifest leaves availableNetworks null. The connected branch turns that into
        // an empty list; the offline branch never reads it.
        if (availableNetworksManifest != null) {
            availableNetworks = availableNetworksManifest.getNetworks();
        }

        View suggestedNetworkView = findViewById(R.id.suggested_network_layout);
        View networksLayoutView = findViewById(R.id.networks_grid_layout);
        TextView welcomeMessage = (TextView) findViewById(R.id.txtWelcomeNoConnectionMessage);
        View messageBox = findViewById(R.id.messageBox);

        if (hasConnection) {

            welcomeMessage.setVisibility(View.GONE);
            messageBox.setVisibility(View.GONE);

            if (availableNetworks == null){
                availableNetworks = new ArrayList<Network>();
            }

            Network suggestedNetwork = null;
            if (bestLocation != null) {
                double latitude = bestLocation.getLatitude();
                double longitude = bestLocation.getLongitude();

                Log.i(LOG_TAG, "Available networks: " + availableNetworks.size());
                // Keeps the nearest network whose radius, compared in whole metres, strictly
                // contains the location. For example, network A with radius 5000 m at 3200 m and
                // network B with radius 10000 m at 1500 m: A is picked first, then B replaces it
                // because 1500 < 3200. A network at exactly its radius is skipped.
                int minDistance = Integer.MAX_VALUE;
                for (int i = 0; i < availableNetworks.size(); i++) {
                    Network network = availableNetworks.get(i);

                    double networkLatitude = network.getLatitude();
                    double networkLongitude = network.getLongitude();
                    int networkRadius = network.getRadius();
                    float results[] = new float[1];
                    // Writes the distance in metres into results[0]; the cast drops the fractional
                    // part.
                    Location.distanceBetween(latitude, longitude, networkLatitude, networkLongitude, results);
                    int distance = (int) results[0];

                    // pick the closest network whose radius contains the location
                    if (distance < networkRadius && distance < minDistance) {
                        suggestedNetwork = network;
                        minDistance = distance;
                    }
                }
            }

            // Passing false means no item is marked expired and active schedules are not read.
            ListItemWithImageAndSubtitle[] availableTimetables = getListItems(availableNetworks, false);
            ListItemWithImageAndSubtitle suggestedTimetable = null;
            for(ListItemWithImageAndSubtitle timetable : availableTimetables){
                // Finds the list item for the suggested network with Network.equals; the first
                // match wins.
                if(((NetworkListItem)timetable).getNetwork().equals(suggestedNetwork)){
                    suggestedTimetable = timetable;
                    break;
                }
            }
            ExpandableHeightGridView suggestedNetworkContainer = (ExpandableHeightGridView) findViewById(R.id.suggested_network_container);
            if (suggestedNetwork != null) {
                suggestedNetworkView.setVisibility(View.VISIBLE);

                List<ListItemWithImageAndSubtitle> suggestedNetworksModelList = new ArrayList<>();
                // The suggested card grid holds exactly this one item.
                suggestedNetworksModelList.add(suggestedTimetable);

                final NetworksGridAdapter adapter = new NetworksGridAdapter(this, suggestedNetworksModelList, this);
                suggestedNetworkContainer.setAdapter(adapter);
            } else {
                suggestedNetworkView.setVisibility(View.GONE);
            }

            TextView networksListTitle = (TextView) findViewById(R.id.networks_list_title);
            TextView noAvailableTimetablesText = (TextView) findViewById(R.id.no_available_timetables);
            ExpandableHeightGridView networksListContainer = (ExpandableHeightGridView) findViewById(R.id.networks_list_container);
            
            List<ListItemWithImageAndSubtitle> networksModelList = new ArrayList<>();

            //if there are networks available besides the suggested one
            //show the grid layout
            if (availableTimetables.length > 1 || (suggestedNetwork == null && availableTimetables.length == 1)) {
                networksLayoutView.setVisibility(View.VISIBLE);
                noAvailableTimetablesText.setVisibility(View.GONE);

                if (suggestedNetwork != null) {
                    networksListTitle.setText(getString(R.string.welcome_screen_other_timetables));
                } else {
                    networksListTitle.setText(getString(R.string.available_timetables));
                }
                
                for (ListItemWithImageAndSubtitle availableTimetable : availableTimetables) {
                    NetworkListItem networkListItem = (NetworkListItem) availableTimetable;
                    // Leaves out the suggested item so it is not shown twice. If
                    // suggestedTimetable is null, every item goes in.
                    if(!networkListItem.equals(suggestedTimetable)){
                        networksModelList.add(networkListItem);
                    }
                }

                final NetworksGridAdapter adapter = new NetworksGridAdapter(this, networksModelList, this);
                networksListContainer.setAdapter(adapter);

            }else if(availableTimetables.length == 0 && suggestedNetwork == null){
                // Reached only with an empty list, because any suggestion comes from the list
                // itself.
                networksListTitle.setText(getString(R.string.available_timetables));
                // show the "no available timetables" text when there are no timetables at all
                noAvailableTimetablesText.setVisibility(View.VISIBLE);
            }
        } else {

            //there is no connection
            welcomeMessage.setVisibility(View.VISIBLE);
            // Offline, the message box replaces both the suggestion card and the network grid.
            messageBox.setVisibility(View.VISIBLE);

            //hide suggested network card
            suggestedNetworkView.setVisibility(View.GONE);
            //hide the entire available networks grid
            networksLayoutView.setVisibility(View.GONE);
        }
    }

    /**
     * Makes one NetworkListItem per network, in list order. An item is installed if its id is in
     * the installed manifest and being installed if its id is in the pending download queue. When
     * appendTimetableBeingInstalled is true, an item is marked expired unless an active schedule
     * for the current time belongs to the same network id.
     */
    private NetworkListItem[] getListItems(List<Network> availableNetworks, boolean appendTimetableBeingInstalled) {
        int numberNetworks = 0;
        if(availableNetworks != null){
            numberNetworks = availableNetworks.size();
        }
        NetworkListItem[] navItems = new NetworkListItem[numberNetworks];

        // The same locale string is passed to every item.
        String locale = getString(R.string.locale);

        List<Schedule> activeSchedules = null;

        int numActiveSchedules = 0;
        if (appendTimetableBeingInstalled) {
            long currentTime = System.currentTimeMillis();
            activeSchedules = App.getInstance().getScheduleManager().getActiveSchedules(currentTime);
            if (activeSchedules != null) {
                numActiveSchedules = activeSchedules.size();
            }
        }

        for (int i = 0; i < numberNetworks; i++) {
            Network network = availableNetworks.get(i);
            String networkId = network.getId();

            boolean isInstalled = false;
            boolean isBeingInstalled = false;
            // A RuntimeException here leaves both flags false for this network only; the loop goes
            // on.
            try {

                // The installed manifest and pending queue are fetched again for every network.
                NetworksManifest installedNetworksManifest = App.getInstance().getNetworksManager().getInstalledNetworksManifest();
                List<Network> installedNetworks = null;
                if (installedNetworksManifest != null) {
                    installedNetworks = installedNetworksManifest.getNetworks();
                }

                List<String> networkIdsBeingInstalled = InstructionsExecutor.getQueueIdsPending();
                if (networkIdsBeingInstalled != null) {
                    for (String networkIdBeingInstalled : networkIdsBeingInstalled) {
                        // A null network id never counts as being installed.
                        if (networkId != null && networkId.equals(networkIdBeingInstalled)) {
                            isBeingInstalled = true;
                            break;
                        }
                    }
                }
                if (installedNetworks != null) {
                    for (Network installedNetwork : installedNetworks) {
                        if (installedNetwork.getId().equals(networkId)) {
                            isInstalled = true;
                            break;
                        }
                    }
                }

            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Error checking if the network is being installed", e);
            }

            boolean expired = false;

            // Expired starts true and is cleared by the first active schedule for the same network
            // id; with no active schedules every item stays expired.
            if (appendTimetableBeingInstalled) {
                expired = true;
            }

            if (appendTimetableBeingInstalled) {
                try {
                    for (int j = 0; j < numActiveSchedules; j++) {
                        Schedule aSchedule = activeSchedules.get(j);
                        Network currentNetwork = aSchedule.getNetwork();
                        if (currentNetwork != null) {

                            if (networkId.equals(currentNetwork.getId())) {

                                expired = false;
                                break;
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // An error while reading schedules counts as not expired.
                    expired = false;
                    Log.e(LOG_TAG, "Error checking if the network is expired", e);
                }
            }

            NetworkListItem item = new NetworkListItem(network, isInstalled, expired, network.isUpdatePossible(), isBeingInstalled, locale);
            navItems[i] = item;
        }
        return navItems;
    }

    @Override
    public void receivedLocation(Location location, boolean isOldLocation) {
        // An old location is still used for the suggestion, but updates keep running until a fresh
        // one comes in and stops them.
        bestLocation = location;
        if (!isOldLocation) {
            locationService.stop();
        }

        updateNavigation();
    }

    @Override
    public void showLocationNotFoundMessage() {

    }

    @Override
    public void showOutdatedLocationMessage() {

    }

    @Override
    public void showLocationServicesDisabledMessage() {

    }

    @Override
    public void onClick(View v) {
        // The tag is the item that NetworksGridAdapter stored on the card.
        ListItem item = (ListItem) v.getTag();

        // With no connection a tap shows the offline message and installs nothing.
        if (!hasConnection) {
            TextView welcomeMessage = (TextView) findViewById(R.id.txtWelcomeNoConnectionMessage);
            welcomeMessage.setVisibility(View.VISIBLE);
            View messageBox = findViewById(R.id.messageBox);
            messageBox.setVisibility(View.VISIBLE);
        } else {
            if (item instanceof NetworkListItem) {
                //install the selected network unless an app update is required first
                NetworkListItem networkListItem = (NetworkListItem) item;
                Network network = networkListItem.getNetwork();
                // A network that needs a newer app only shows the update message and is not
                // installed.
                if (network.isAppUpdateRequired()) {
                    MessageUtils.showAppUpdateMessage(getApplicationContext());
                } else {
                    NetworkInstaller.install(getApplicationContext(), network);
                }
            }
        }
    }

}
