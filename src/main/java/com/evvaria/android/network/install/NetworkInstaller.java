package com.evvaria.android.network.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.downloader.AbstractInstruction;
import com.evvaria.android.downloader.CopyFromAssetsInstruction;
import com.evvaria.android.downloader.DeleteInstruction;
import com.evvaria.android.downloader.DownloadInstruction;
import com.evvaria.android.downloader.ExtractInstruction;
import com.evvaria.android.downloader.InstructionsExecutor;
import com.evvaria.android.downloader.MoveInstruction;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.storage.InternalStorage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Installs and uninstalls networks.
 */
public final class NetworkInstaller {

    /**
     * Tag for every log line written by this installer.
     */
    private static final String LOG_TAG = "NetworkInstaller";

    /**
     * Installs the network by downloading its bundles.
     *
     * @param context the context to start the installer service with
     * @param network the network to install
     */
    public static void install(Context context, Network network) {
        // Downloads from the server; the three-argument overload also supports copying bundles
        // from assets.
        install(context, network, false);
    }

    /**
     * Creates installer instructions and submits them to the Android queuing system.
     *
     * @param context the context to get asset files from
     * @param network the network to install
     * @param installFromAssets true if installing from files included in app's assets
     */
    public static void install(Context context, Network network, boolean installFromAssets) {
        // Taken before the schedules are replaced further down; it becomes the queue ID of the
        // submitted job.
        String networkId = network.getId();
        List<AbstractInstruction> instructions = new ArrayList<AbstractInstruction>();

        // The result is mutated below (failsafe add) and then stored back into the network.
        List<Schedule> schedules = App.getInstance().getScheduleManager().getActiveSchedules(network.getSchedules(), System.currentTimeMillis(), true);

        // keeping already scheduled map bundle URLs - not needed twice
        List<String> mapsBundlesToInstall = new ArrayList<String>();

        // failsafe: if there are no active or future schedules, install the first one
        if (installFromAssets && schedules.isEmpty() && network.getSchedules() != null && !network.getSchedules().isEmpty()) {
            // Only the first schedule in the network's list is used, whatever its dates are.
            schedules.add(network.getSchedules().get(0));
        }

        URL updateManifestUrl = null;
        try {
            // On a malformed configuration URL this stays null; new URL(null, spec) then accepts
            // only absolute bundle URLs.
            updateManifestUrl = new URL(Configuration.getUpdateManifestUrl());
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error constructing update manifest url", e);
        }

        for (Schedule schedule : schedules) {
            int bundleSize = schedule.getBytes();
            String bundleUrl = schedule.getUrl();
            // The same ID names the extracted directory and the database file, so uninstall can
            // rebuild both paths from the schedule alone.
            String bundleId = getScheduleUniqueId(schedule);
            // Example: ID "n1-s2-3" is stored as "n1-s2-3.zip".
            String bundleLocation = bundleId + BUNDLE_EXTENSION;

            if (installFromAssets) {
                // The asset is looked up under the bundle URL plus the assets extension, not the
                // ".zip" name used locally.
                instructions.add(new CopyFromAssetsInstruction(bundleUrl + BUNDLE_EXTENSION_IN_ASSETS, bundleLocation, bundleSize));
                String imagePath = network.getImage();
                if (!TextUtils.isEmpty(imagePath)) {
                    String networkImageId = getNetworkImageUniqueId(network);
                    // Queued inside the schedule loop, so it is added once per active schedule;
                    // the bundle size is passed as its size.
                    instructions.add(new CopyFromAssetsInstruction(imagePath, networkImageId, bundleSize));
                }
            } else {
                try {
                    // Relative bundle URLs are resolved against the update manifest URL. On
                    // failure only the download is skipped; the steps below are still queued.
                    String finalBundleUrl = new URL(updateManifestUrl, bundleUrl).toExternalForm();
                    instructions.add(new DownloadInstruction(finalBundleUrl, bundleLocation, bundleSize));
                } catch (MalformedURLException e) {
                    Log.e(LOG_TAG, "Error constructing bundle url", e);
                }
            }

            // The order matters: fetch the zip, extract it into a directory named by the ID, move
            // its database out, then delete the zip.
            instructions.add(new ExtractInstruction(bundleLocation, bundleId));
            String databaseLocation = bundleId + DATABASE_LOCATION_IN_BUNDLE;
            // Example: "n1-s2-3/Contents/Resources/HafasSQLite.db" is moved to
            // "databases/n1-s2-3".
            instructions.add(new MoveInstruction(databaseLocation, DATABASES_DIRECTORY + bundleId));
            instructions.add(new DeleteInstruction(bundleLocation, true));

            // download and unzip maps bundle
            String mapsBundleUrl = schedule.getMapsBundleUrl();
            // Maps bundles are shared: a URL already queued by an earlier schedule in this call is
            // not fetched again.
            if (mapsBundleUrl != null && !"".equals(mapsBundleUrl.trim()) && !mapsBundlesToInstall.contains(mapsBundleUrl)) {
                int mapsBundleSize = schedule.getMapsBundleBytes();
                // The ID comes from the first schedule that uses this URL, so later schedules with
                // the same URL add no directory of their own.
                String mapsBundleId = getMapsUniqueId(schedule);
                String mapsLocation = mapsBundleId + BUNDLE_EXTENSION;

                if (installFromAssets) {
                    instructions.add(new CopyFromAssetsInstruction(mapsBundleUrl + BUNDLE_EXTENSION_IN_ASSETS, mapsLocation, mapsBundleSize));
                } else {
                    try {
                        String finalMapsBundleUrl = new URL(updateManifestUrl, mapsBundleUrl).toExternalForm();
                        instructions.add(new DownloadInstruction(finalMapsBundleUrl, mapsLocation, mapsBundleSize));
                    } catch (MalformedURLException e) {
                        Log.e(LOG_TAG, "Error constructing maps bundle url", e);
                    }
                }

                instructions.add(new ExtractInstruction(mapsLocation, mapsBundleId));
                instructions.add(new DeleteInstruction(mapsLocation, true));
                // Recorded only after its steps are queued, so each distinct URL yields exactly
                // one fetch and extract sequence.
                mapsBundlesToInstall.add(mapsBundleUrl);
            }
        }

        // post-processing instructions
        // set schedules in the network model to those that have been downloaded
        network.setSchedules(schedules);
        // Stays null if serialization fails; the final instruction is queued either way.
        String networkJson = null;
        try {
            networkJson = network.serializeToJson().toString();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error serializing network", e);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error serializing network", e);
        }
        final NetworkInstallInstruction instruction;
        // Runs last, after every bundle and database is in place.
        instruction = new NetworkInstallInstruction(networkJson, !installFromAssets);
        instructions.add(instruction);

        // adding instructions to Intent
        Intent intent = new Intent(context, InstructionsExecutor.class);
        intent.setPackage(InstructionsExecutor.PACKAGE);
        // Every queued instruction must be serializable to travel inside the Intent extra.
        intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE, (java.io.Serializable) instructions);
        intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID, networkId);
        intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_NAME, network.getName());
        context.startService(intent);

        FlurryAgent.logEvent("Network download started");
    }

    /**
     * @param schedule a schedule
     * @return bundle unique identifier based on schedule parameters and its parent network ID
     */
    public static String getScheduleUniqueId(Schedule schedule) {
        String scheduleId = schedule.getId();
        int scheduleVersion = schedule.getVersion();
        String networkId = schedule.getNetwork().getId();
        // Example: network "n1", schedule "s2", version 3 gives "n1-s2-3". The schedule must be
        // linked to its network, as the Network constructor does.
        String scheduleUniqueId = networkId + SEPARATOR + scheduleId + SEPARATOR + scheduleVersion;
        return scheduleUniqueId;
    }

    /**
     * @param schedule a schedule
     * @return bundle unique identifier based on maps bundle URL filename and network ID and schedule ID and version
     */
    public static String getMapsUniqueId(Schedule schedule) {
        String mapsBundleUrl = schedule.getMapsBundleUrl();
        // Same prefix as getScheduleUniqueId, so a new schedule version gets a new maps directory.
        String scheduleId = schedule.getNetwork().getId() + SEPARATOR + schedule.getId() + SEPARATOR
                + schedule.getVersion();
        String mapsBundleUrlFilename = null;
        try {
            mapsBundleUrlFilename = Uri.parse(mapsBundleUrl).getLastPathSegment();
        } catch (RuntimeException e) {
            // ignore, a default name is used below
        }
        // A URL with no path segment falls back to the fixed name, e.g. "n1-s2-3-maps".
        if (mapsBundleUrlFilename == null) {
            mapsBundleUrlFilename = FAILSAFE_MAPS_BUNDLE_NAME;
        } else {
            int pos = mapsBundleUrlFilename.lastIndexOf('.');
            // Strips only the last extension, and only when the dot is not the first character:
            // "city.map.zip" becomes "city.map", ".zip" stays ".zip".
            if (pos > 0) {
                mapsBundleUrlFilename = mapsBundleUrlFilename.substring(0, pos);
            }
        }
        // Example: ".../bundles/city.zip" for schedule "n1-s2-3" gives "n1-s2-3-city".
        String mapsBundleId = scheduleId + SEPARATOR + mapsBundleUrlFilename;
        return mapsBundleId;
    }

    /**
     * @param network a network to get image from
     * @return unique name for app's private internal directory file that it will be saved as
     */
    public static String getNetworkImageUniqueId(Network network) {
        String networkImage = network.getImage();
        if (networkImage != null) {
            // The image path becomes a flat file name so it can be stored in one directory; a null
            // image stays null.
            networkImage = InternalStorage.makeFilenameWithoutPathSeparator(networkImage);
        }
        return networkImage;
    }

    /**
     * Creates uninstaller instructions and submits them to the Android queuing system.
     *
     * @param context the context to start the uninstaller service with
     * @param network the network to uninstall
     */
    public static void uninstall(Context context, Network network) {
        List<AbstractInstruction> instructions = new ArrayList<AbstractInstruction>();

        List<Schedule> schedules = network.getSchedules();
        // Walks the network's stored schedules, which install narrowed to the ones it queued.
        for (Schedule schedule : schedules) {
            // closing database to enable its deletion
            String bundleId = getScheduleUniqueId(schedule);
            try {
                // Runs right away, before the queued deletes, so the open database does not block
                // removing its file. A failure is only logged and the deletes are still queued.
                App.getInstance().getDatabaseManager().closeDatabase(bundleId);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Error closing database '" + bundleId + "'", e);
            }
            // delete extracted bundle and its database
            instructions.add(new DeleteInstruction(bundleId, false));
            String databaseFilename = DATABASES_DIRECTORY + bundleId;
            instructions.add(new DeleteInstruction(databaseFilename, false));

            // add maps uninstall
            String mapsBundleUrl = schedule.getMapsBundleUrl();
            if (mapsBundleUrl != null && !"".equals(mapsBundleUrl.trim())) {
                // Install rewrote the URL to the local maps folder "<mapsId>/", so that is deleted.
                instructions.add(new DeleteInstruction(mapsBundleUrl, false));
            }
        }

        // remove the network from installed networks manifest structure for consistency of data
        NetworksManifest installedNetworksManifest = App.getInstance().getNetworksManager().getInstalledNetworksManifest();
        List<Network> installedNetworks = installedNetworksManifest != null ? installedNetworksManifest.getNetworks() : null;
        if (installedNetworks != null) {
            Iterator<Network> iterator = installedNetworks.iterator();
            while (iterator.hasNext()) {
                Network installedNetwork = iterator.next();
                String installedNetworkId = installedNetwork.getId();
                // Every entry with the same ID is removed, not only the first match.
                if (installedNetworkId != null && installedNetworkId.equals(network.getId())) {
                    iterator.remove();
                }
            }
        }
        // The manifest is saved synchronously, before any queued file deletion has run.
        App.getInstance().getNetworksManager().storeInstalledNetworksManifest(installedNetworksManifest);

        // submit instructions to Android queue
        Intent intent = new Intent(context, InstructionsExecutor.class);
        intent.setPackage(InstructionsExecutor.PACKAGE);
        intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE, (java.io.Serializable) instructions);
        intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID, network.getId());
        intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_NAME, network.getName());
        context.startService(intent);
    }

    /**
     * Only static methods; not meant to be instantiated.
     */
    private NetworkInstaller() {
    }

    public static final String LINE_ICON_LOCATION_IN_BUNDLE = "/Contents/Resources/LineIcons@2x/";
    private static final String BUNDLE_EXTENSION = ".zip";
    private static final String BUNDLE_EXTENSION_IN_ASSETS = ".mp3";
    private static final String DATABASE_LOCATION_IN_BUNDLE = "/Contents/Resources/HafasSQLite.db";
    private static final String DATABASES_DIRECTORY = "databases/";
    private static final String FAILSAFE_MAPS_BUNDLE_NAME = "maps";
    private static final String SEPARATOR = "-";
}
