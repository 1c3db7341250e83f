/*
 * Shows two grids, installed networks and available networks not yet installed, and opens the
 * info, update or install screen for a tapped item. Both lists are rebuilt from the network
 * manager's stored manifests on resume, after a successful background update check, and when the
 * downloader broadcasts that its queue finished or failed. The receiver for those broadcasts is
 * registered in onResume and unregistered in onPause, so those two calls must stay paired. In
 * production builds the background update check runs at most once per three-minute interval,
 * judged by a stored timestamp.
 */
package com.evvaria.android.ui.timetables;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.downloader.InstructionsExecutor;
import com.evvaria.android.model.ListItem;
import com.evvaria.android.model.ListItemWithImageAndSubtitle;
import com.evvaria.android.network.NetworksUpdateChecker;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.storage.UnsecureStorage;
import com.evvaria.android.ui.BackgroundLoadingResult;
import com.evvaria.android.ui.MessageUtils;
import com.evvaria.android.ui.home.ExpandableHeightGridView;
import com.evvaria.android.ui.home.NetworksGridAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself is handed to each grid adapter as the click listener, and onClick reads the
 * item from the clicked view's tag.
 */
public class ManageTimetablesFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "ManageTimetablesF";
    /**
     * 3 * 60 * 1000 = 180000 milliseconds, compared against the time elapsed since the stored last
     * check.
     */
    private static final int UPDATE_CHECK_INTERVAL = 3 /*minutes*/ * 60 /*seconds*/ * 1000;
    private ExpandableHeightGridView availableNetworksContainer;
    private ExpandableHeightGridView installedNetworksContainer;
    private TextView noInstalledTimetablesTextView;
    private TextView noAvailableTimetablesTextView;

    /**
     * Handles only the queue-finished and queue-failed actions by reloading both lists.
     */
    private BroadcastReceiver onDownloaderAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (InstructionsExecutor.ACTION_QUEUE_FINISHED.equals(action) ||
                    InstructionsExecutor.ACTION_QUEUE_FAILED.equals(action)) {
                loadAndShowItems();
            }
            // Aborting stops lower-priority receivers of the same ordered broadcast from getting
            // it, whatever the action was.
            this.abortBroadcast();
        }
    };

    public static Fragment newInstance() {
        ManageTimetablesFragment fragment = new ManageTimetablesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_timetables, container, false);
        installedNetworksContainer = (ExpandableHeightGridView) rootView.findViewById(R.id.installed_network_list_container);
        availableNetworksContainer = (ExpandableHeightGridView) rootView.findViewById(R.id.available_network_list_container);
        noInstalledTimetablesTextView = (TextView) rootView.findViewById(R.id.no_installed_timetables);
        noAvailableTimetablesTextView = (TextView) rootView.findViewById(R.id.no_available_timetables);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start may trigger a server check, subject to the interval limit inside
        // startBackgroundLoading.
        startBackgroundLoading();

        FlurryAgent.logEvent("Setup tab shown");
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter downloaderActionIntentFilter = new IntentFilter(InstructionsExecutor.ACTION_QUEUE_FINISHED);
        downloaderActionIntentFilter.addAction(InstructionsExecutor.ACTION_QUEUE_FAILED);
        // Priority 2 places this receiver ahead of lower-priority receivers of an ordered
        // broadcast, which the abort in onReceive then cuts off.
        downloaderActionIntentFilter.setPriority(2);

        getActivity().registerReceiver(onDownloaderAction, downloaderActionIntentFilter);

        // Lists are built from locally stored manifests right away, without waiting for any
        // background check.
        loadAndShowItems();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(onDownloaderAction);
    }

    private void loadAndShowItems() {

        List<NetworkListItem>[] items = loadItems();
        showItems(items);
    }

    /**
     * Expects index 0 to hold the installed list and index 1 the available list, as loadItems
     * builds them. An empty list shows its placeholder text and hides its grid. Otherwise the grid
     * gets a new adapter, is made visible and is asked to lay out again.
     */
    private void showItems(List<NetworkListItem>[] items) {

        List<NetworkListItem> installedNetworks = items[0];
        List<NetworkListItem> availableNetworks = items[1];

        if (installedNetworks.isEmpty()) {
            noInstalledTimetablesTextView.setVisibility(View.VISIBLE);
            installedNetworksContainer.setVisibility(View.GONE);
        } else {
            noInstalledTimetablesTextView.setVisibility(View.GONE);
            installedNetworksContainer.setExpanded(false);
            installedNetworksContainer.setAdapter(getAdapter(installedNetworks));
            installedNetworksContainer.setVisibility(View.VISIBLE);
            installedNetworksContainer.requestLayout();
        }

        if (availableNetworks.isEmpty()) {
            noAvailableTimetablesTextView.setVisibility(View.VISIBLE);
            availableNetworksContainer.setVisibility(View.GONE);
        } else {
            noAvailableTimetablesTextView.setVisibility(View.GONE);
            availableNetworksContainer.setExpanded(false);
            availableNetworksContainer.setAdapter(getAdapter(availableNetworks));
            availableNetworksContainer.setVisibility(View.VISIBLE);
            availableNetworksContainer.requestLayout();
        }
    }

    private NetworksGridAdapter getAdapter(List<NetworkListItem> networks) {
        // The items are copied into a list of the supertype because a List<NetworkListItem> cannot
        // be passed where a List<ListItemWithImageAndSubtitle> is expected.
        List<ListItemWithImageAndSubtitle> networksModelList = new ArrayList<>();
        for (NetworkListItem network : networks) {
            networksModelList.add(network);
        }
        NetworksGridAdapter adapter = new NetworksGridAdapter(getActivity(), networksModelList, this);
        return adapter;
    }

    /**
     * Installed networks are listed as stored. An available network is left out when it is already
     * installed by id, or when its schedule list exists but getActiveSchedules with the flag true
     * returns nothing. A network whose schedule list is null stays eligible.
     */
    private List<NetworkListItem>[] loadItems() {
        NetworksManifest installedNetworksManifest = App.getInstance().getNetworksManager().getInstalledNetworksManifest();
        List<Network> installedNetworks = null;
        if (installedNetworksManifest != null) {
            installedNetworks = installedNetworksManifest.getNetworks();
        }

        NetworksManifest availableNetworksManifest = App.getInstance().getNetworksManager().getAvailableNetworksManifest();
        List<Network> availableNetworks = null;
        if (availableNetworksManifest != null) {
            availableNetworks = availableNetworksManifest.getNetworks();
        }

        final List<NetworkListItem> installedTimetables = getListItems(installedNetworks, true);
        List<Network> filteredAvailableNetworks = new ArrayList<>();
        if (availableNetworks != null) {
            final long now = System.currentTimeMillis();
            for (Network availableNetwork : availableNetworks) {
                try {
                    boolean alreadyInstalled = false;

                    // skip networks whose schedules contain none that is active
                    boolean isActiveOrPlannedNetwork = true;
                    final List<Schedule> availableSchedules = availableNetwork.getSchedules();
                    if (availableSchedules != null) {
                        final List<Schedule> activeSchedules = App.getInstance().getScheduleManager().getActiveSchedules(availableSchedules, now, true);
                        if (activeSchedules == null || activeSchedules.isEmpty()) {
                            isActiveOrPlannedNetwork = false;
                        }
                    }
                    // alreadyInstalled doubles as the skip flag, so inactive networks drop out the
                    // same way installed ones do, without comparing ids.
                    if (!isActiveOrPlannedNetwork) {
                        alreadyInstalled = true;
                    } else {

                        if (installedNetworks != null) {
                            for (Network installedNetwork : installedNetworks) {
                                if (installedNetwork.getId().equals(availableNetwork.getId())) {
                                    alreadyInstalled = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!alreadyInstalled) {
                        filteredAvailableNetworks.add(availableNetwork);
                    }
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "Error filtering networks", e);
                }
            }
        }
        final List<NetworkListItem> availableTimetables = getListItems(filteredAvailableNetworks, false);

        // A raw generic array: index 0 is the installed list and index 1 the available list, which
        // showItems relies on.
        return new List[]{installedTimetables, availableTimetables};
    }

    /**
     * Builds one item per network with its installed flag, an expired flag, whether an update is
     * possible, and whether its id is waiting in the downloader queue. A null network list gives
     * an empty result.
     */
    private List<NetworkListItem> getListItems(List<Network> networks, boolean installed) {
        final int networksLength = (networks != null) ? networks.size() : 0;
        final List<NetworkListItem> navigationItems = new ArrayList<>(networksLength);
        final String locale = getString(R.string.locale);
        List<Schedule> activeSchedules = null;
        int activeSchedulesLength = 0;
        if (installed) {
            final long now = System.currentTimeMillis();
            // Active schedules are fetched once for the whole list and used only for installed
            // networks.
            activeSchedules = App.getInstance().getScheduleManager().getActiveSchedules(now);
            activeSchedulesLength = (activeSchedules != null) ? activeSchedules.size() : 0;
        }

        for (int i = 0; i < networksLength; i++) {
            Network network = networks.get(i);

            String currentNetworkId = network.getId();

            boolean installationInProgress = false;
            try {
                // A runtime error while reading the queue is logged and leaves the item marked as
                // not being installed.
                List<String> networksToBeInstalled = InstructionsExecutor.getQueueIdsPending();
                if (networksToBeInstalled != null) {
                    for (String networkIdToBeInstalled : networksToBeInstalled) {
                        if (currentNetworkId != null && currentNetworkId.equals(networkIdToBeInstalled)) {
                            installationInProgress = true;
                        }
                    }
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Error checking if the network is being installed", e);
            }

            // Starts true for installed networks and false for available ones, so available
            // networks are never expired. An installed network stays expired unless some active
            // schedule belongs to it.
            boolean networkExpired = installed;
            if (installed) {
                for (int j = 0; j < activeSchedulesLength; j++) {
                    try {
                        final Network activeScheduleNetwork = activeSchedules.get(j).getNetwork();
                        if (activeScheduleNetwork != null && currentNetworkId.equals(activeScheduleNetwork.getId())) {
                            networkExpired = false;
                            break;
                        }
                    } catch (RuntimeException e) {
                        // An error while checking treats the network as not expired and ends the
                        // scan.
                        networkExpired = false;
                        Log.e(LOG_TAG, "Error checking if the network is expired", e);
                        break;
                    }
                }
            }

            navigationItems.add(new NetworkListItem(network, installed, networkExpired, network.isUpdatePossible(), installationInProgress, locale));
        }

        return navigationItems;
    }

    /**
     * Non-production builds always fetch. Production fetches when no check time is stored, more
     * than 180000 ms have passed, or the difference is negative after a clock change. For example,
     * a check stored 100000 ms ago means no fetch, while one stored 200000 ms ago means a fetch.
     */
    private void startBackgroundLoading() {
        boolean fetch = false;
        boolean debuggable = !App.getInstance().isProduction();
        if (debuggable) {
            fetch = true;
        } else {
            long lastFetched = UnsecureStorage.readLong("lastUpdateCheck", 0L);
            final long now = System.currentTimeMillis();
            final long delta = now - lastFetched;

            if (lastFetched == 0L || (delta > UPDATE_CHECK_INTERVAL) || (delta < 0L)) {
                fetch = true;
            }

        }
        if (fetch) {
            new BackgroundLoadingTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        // Tags that are not NetworkListItem instances are ignored.
        ListItem tag = (ListItem) v.getTag();
        if (tag instanceof NetworkListItem) {
            NetworkListItem item = (NetworkListItem) tag;

            Network network = item.getNetwork();
            boolean installed = item.isInstalled();
            boolean updatePossible = item.isUpdatePossible();
            boolean expired = item.isExpired();
            // Installed networks without an update open the info screen with their expired flag.
            // Installed networks with an update open the install activity in update mode. Every
            // network that is not installed opens it in install mode.
            if (installed && !updatePossible) {
                Intent intent = new Intent(getActivity(), NetworkInfoActivity.class);
                intent.putExtra(AbstractNetworkInfoActivity.INTENT_EXTRAS_KEY_NETWORK_ID, network.getId());
                intent.putExtra("evvaria.networkExpired", expired);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), NetworkInstallActivity.class);
                intent.putExtra(AbstractNetworkInfoActivity.INTENT_EXTRAS_KEY_NETWORK_ID, network.getId());
                if (installed && updatePossible) {
                    intent.putExtra(AbstractNetworkInfoActivity.INTENT_EXTRAS_KEY_NETWORK_UPDATE, true);
                } else {
                    intent.putExtra(AbstractNetworkInfoActivity.INTENT_EXTRAS_KEY_NETWORK_INSTALL, true);
                }
                startActivity(intent);
            }
        }

    }

    /**
     * Runs NetworksUpdateChecker.checkForUpdates off the main thread, wrapping either its boolean
     * result or a runtime or I/O exception in a BackgroundLoadingResult.
     */
    private class BackgroundLoadingTask extends AsyncTask<Void, Void, BackgroundLoadingResult> {
        @Override
        protected void onPreExecute() {
            getActivity().setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected BackgroundLoadingResult doInBackground(Void... params) {
            boolean appUpdateRequired;
            try {
                appUpdateRequired = NetworksUpdateChecker.checkForUpdates();
            } catch (RuntimeException exception) {
                return new BackgroundLoadingResult(exception);
            } catch (IOException exception) {
                return new BackgroundLoadingResult(exception);
            }

            return new BackgroundLoadingResult(Boolean.valueOf(appUpdateRequired));
        }

        @Override
        protected void onPostExecute(BackgroundLoadingResult result) {
            final FragmentActivity activity = getActivity();
            // The fragment may be detached, or its activity finishing, by the time the check ends,
            // so the result is dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.setProgressBarIndeterminateVisibility(false);
            // On success the lists are rebuilt from the refreshed manifests. If the checker
            // reported that the app itself needs an update, a message is shown.
            if (result != null && result.getException() == null) {
                loadAndShowItems();
                Boolean appUpdateRequired = (Boolean) result.getResponse();
                if (appUpdateRequired) {
                    MessageUtils.showAppUpdateMessage(activity);
                }
            } else {
                // A failed check is only logged, and the lists already shown stay as they are.
                Log.e(LOG_TAG, "Error downloading and parsing networks manifest from server", result.getException());
            }
        }
    }
}
