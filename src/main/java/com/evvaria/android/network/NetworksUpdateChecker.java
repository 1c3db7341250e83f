/*
 * Downloads the networks manifest from the configured update URL, stores it through the networks
 * manager, and then reads back the parsed available and installed manifests. It uses them to
 * refresh installed network info, recompute update flags and fetch missing network images. Update
 * flags come from comparing schedule ids and versions between installed and available networks,
 * and accepted ranges for manifest version and schedule format decide whether an app update is
 * needed. All methods are static and keep no state of their own; manifests live in the networks
 * manager and images in internal storage.
 */
package com.evvaria.android.network;

import android.util.Log;

import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.core.IOUtils;
import com.evvaria.android.network.install.NetworkInstaller;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.storage.InternalStorage;
import com.evvaria.android.storage.UnsecureStorage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Checks for any available network updates
 */
public final class NetworksUpdateChecker {

    // debug
    private static final String LOG_TAG = "NetworksUpdateChecker";

    // network manifest version
    private static final float MANIFEST_VERSION_MIN = 1f;
    /**
     * The upper bound is exclusive, so versions from 1.0 up to but not including 3.0 are accepted;
     * a manifest at 3.0 makes checkForUpdates report that an app update is required.
     */
    private static final float MANIFEST_VERSION_MAX = 3f;

    // schedule format
    private static final float SCHEDULE_FORMAT_MIN = 2f;
    /**
     * Accepted formats run from 2.0 up to but not including 3.0, so 2.5 passes while 1.9 and 3.0
     * fail.
     */
    private static final float SCHEDULE_FORMAT_MAX = 3f;


    /**
     * All members are static, so no instance is ever created.
     */
    private NetworksUpdateChecker() {
    }

    /**
     * Checks for any available network updates
     *
     * @return true if an app update is required to handle the networks manifest
     * @throws IOException if downloading failed
     */
    public static boolean checkForUpdates() throws IOException {
        // check network manifest
        URL url = new URL(Configuration.getUpdateManifestUrl());
        Log.d(LOG_TAG, "Starting update check '" + url.toExternalForm() + "'");
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("Accept", "*/*");
        // The connection gets 5 seconds to connect and 25 seconds per read; a timeout surfaces as
        // an IOException to the caller.
        connection.setConnectTimeout(5 * 1000);
        connection.setReadTimeout(25 * 1000);
        // Failure to connect throws here, before the try block, so nothing is stored and the
        // last-check timestamp is left unchanged.
        InputStream is = connection.getInputStream();
        byte[] data;
        try {
            data = IOUtils.readByteArray(is);
        } finally {
            IOUtils.close(is);
        }
        // A null read counts as a download failure, and nothing is stored.
        if (data == null) {
            throw new IOException("Error reading network manifest from server");
        }

        // store manifest
        NetworksManager manager = App.getInstance().getNetworksManager();
        // The raw bytes must be stored first, because the available manifest read on the next
        // lines is obtained from the manager.
        manager.storeAvailableNetworksManifest(data);

        // check we support this version network manifest
        NetworksManifest manifest = manager.getAvailableNetworksManifest();
        // An unparsed or missing manifest yields version 0, which skips the version check; the
        // null network lists that follow make each helper return early.
        float availableVersion = manifest != null ? manifest.getVersion() : 0f;
        // Returning here skips the info refresh, the status flags, the image downloads and the
        // lastUpdateCheck timestamp.
        if (availableVersion > 0f && !canHandleManifestVersion(availableVersion)) {
            // need to update app
            return true;
        }
        // available networks
        List<Network> availableNetworks = manifest != null ? manifest.getNetworks() : null;

        // get installed networks
        manifest = manager.getInstalledNetworksManifest();
        // The manifest variable now holds the installed manifest, which updateNetworkInfo may
        // write back if any network changed.
        List<Network> installedNetworks = manifest != null ? manifest.getNetworks() : null;

        // update network info
        try {
            // Each step has its own catch, so a RuntimeException in one does not stop the later
            // steps or the timestamp write.
            updateNetworkInfo(manifest, availableNetworks);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error updating network status");
        }

        // update status
        try {
            updateNetworkStatus(installedNetworks, availableNetworks);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error updating network status");
        }

        // download network images
        try {
            // Passing false downloads only images whose storage id does not exist yet.
            downloadNetworkImages(availableNetworks, false);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error downloading network images");
        }


        // store last update check time
        UnsecureStorage.storeLong("lastUpdateCheck", System.currentTimeMillis());

        Log.d(LOG_TAG, "Update check finished");

        // False means the manifest version is supported and the check ran to completion.
        return false;
    }

    /**
     * Updates network status by comparing versions
     * from {@link NetworksManifest} to installed networks
     */
    public static void updateNetworkStatus() {

        // This overload works only from stored manifests and does no network I/O, so it can
        // refresh flags offline; it does nothing when no network is installed.
        NetworksManager manager = App.getInstance().getNetworksManager();

        NetworksManifest manifest = manager.getInstalledNetworksManifest();
        List<Network> networks = manifest != null ? manifest.getNetworks() : null;
        // update status
        if (networks != null) {
            manifest = manager.getAvailableNetworksManifest();
            List<Network> availableNetworks = manifest != null ? manifest.getNetworks() : null;
            updateNetworkStatus(networks, availableNetworks);
        }
    }

    /**
     * Updates network status by comparing versions
     * from availableNetworks to installedNetworks
     *
     * @param installedNetworks installed networks
     * @param availableNetworks available networks
     */
    public static void updateNetworkStatus(
            List<Network> installedNetworks, List<Network> availableNetworks) {

        // With no installed networks, no flags change and the available networks are also left
        // untouched.
        if (installedNetworks == null) {
            return;
        }

        // reset
        for (Network installedNetwork : installedNetworks) {
            // Flags are cleared before the null check on availableNetworks, so stale flags
            // disappear even when no available manifest exists.
            installedNetwork.setUpdatePossible(false);
            installedNetwork.setAppUpdateRequired(false);
        }

        if (availableNetworks == null) {
            return;
        }


        // check if we have network update
        for (Network installedNetwork : installedNetworks) {
            String installedId = installedNetwork.getId();
            if (installedId == null) {
                continue;
            }

            List<Schedule> installedSchedules = installedNetwork.getSchedules();
            if (installedSchedules == null) {
                continue;
            }

            long now = System.currentTimeMillis();
            for (Network network : availableNetworks) {
                // Installed networks with no matching available id keep both flags false from the
                // reset above.
                if (installedId.equals(network.getId())) {
                    List<Schedule> schedules = network.getSchedules();
                    if (schedules != null) {
                        for (Schedule schedule : schedules) {
                            String sid = schedule.getId();
                            if (sid != null) {
                                int sversion = schedule.getVersion();
                                float sformat = schedule.getFormat();
                                boolean installed = false;
                                for (Schedule installedSchedule : installedSchedules) {
                                    if (sid.equals(installedSchedule.getId())) {
                                        installed = true;
                                        int version = installedSchedule.getVersion();
                                        // check versions
                                        if (sversion > version) {
                                            installedNetwork.setUpdatePossible(true);

                                            // check available app version is
                                            // compatible
                                            if (!canHandleScheduleFormat(sformat)) {
                                                installedNetwork.setAppUpdateRequired(true);
                                            }
                                        }
                                    }
                                }

                                // A schedule that is not installed counts only if both bounds are
                                // positive and it is either current or starts in the future; with
                                // from 100 and to 200, a now of 150 qualifies, while a now of 250
                                // means it has expired and is ignored.
                                if (!installed) {
                                    // check if schedule valid to download
                                    long from = schedule.getFrom();
                                    long to = schedule.getTo();
                                    boolean valid = from > 0 &&
                                            to > 0 &&
                                            ((from <= now && to >= now) || from >= now);
                                    if (valid) {
                                        installedNetwork.setUpdatePossible(true);
                                        if (!canHandleScheduleFormat(sformat)) {
                                            installedNetwork.setAppUpdateRequired(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Available networks are flagged on their own, whether or not they are installed: any
        // schedule with an unsupported format sets appUpdateRequired, including schedules with a
        // null id.
        for (Network network : availableNetworks) {
            network.setAppUpdateRequired(false);
            List<Schedule> schedules = network.getSchedules();
            if (schedules != null) {
                // check compatibility
                for (Schedule schedule : schedules) {
                    float sformat = schedule.getFormat();

                    if (!canHandleScheduleFormat(sformat)) {
                        // need app update to handle this version schedule
                        network.setAppUpdateRequired(true);
                    }
                }
            }
        }
    }

    /**
     * Downloads images for specified list of networks
     *
     * @param networks          networks to downlod
     * @param overrideIfCaching download even if the image already exists in storage
     */
    public static void downloadNetworkImages(List<Network> networks, boolean overrideIfCaching) {
        // A null list is a no-op, which checkForUpdates relies on when no manifest was parsed.
        if (networks == null) {
            return;
        }

        InputStream is = null;
        for (Network network : networks) {
            // The unique id is the storage key; a null id skips the network, and without override
            // an existing file is kept.
            String id = NetworkInstaller.getNetworkImageUniqueId(network);
            if (id != null &&
                    (overrideIfCaching || !InternalStorage.exists(id))) {
                String image = network.getImage();
                try {
                    URL baseUrl = new URL(Configuration.getUpdateManifestUrl());
                    // The image path resolves against the manifest URL, so a relative path lands
                    // beside the manifest, while an absolute URL is used unchanged.
                    URL url = new URL(baseUrl, image);
                    Log.i(LOG_TAG, "Downloading network image from " + url);
                    is = url.openStream();
                    byte[] data = IOUtils.readByteArray(is);
                    // Null or empty downloads are not written, so any previously stored image
                    // survives.
                    if (data != null && data.length > 0) {
                        InternalStorage.write(id, data);
                    }
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "Error downloading or storing network image '" + image +
                            "' for network '" + network.getId() + "'");
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error downloading or storing network image '" + image +
                            "' for network '" + network.getId() + "'");
                } finally {
                    IOUtils.close(is);
                }
            }
        }
    }

    /**
     * Updates installed network information from available networks
     *
     * @param installedNetworksManifest installed networks manifest
     * @param availableNetworks         networks
     */
    private static void updateNetworkInfo(
            NetworksManifest installedNetworksManifest,
            List<Network> availableNetworks) {
        List<Network> installedNetworks = installedNetworksManifest != null ? installedNetworksManifest.getNetworks()
                : null;
        // Both lists are required; without either one, no write happens.
        if (installedNetworks != null && availableNetworks != null) {
            boolean dirty = false;
            int size = installedNetworks.size();
            for (int i = 0; i < size; i++) {
                Network installedNetwork = installedNetworks.get(i);

                // check same id
                String id = installedNetwork.getId();
                if (id != null) {
                    for (Network availableNetwork : availableNetworks) {
                        if (id.equals(availableNetwork.getId())) {
                            // Every available entry with the same id is applied in turn, and any
                            // reported change marks the manifest for saving.
                            boolean changed = installedNetwork.updateNetworkInfo(availableNetwork);
                            if (!dirty && changed) {
                                dirty = true;
                            }
                        }
                    }
                }
            }
            // The installed manifest is rewritten only when at least one network's info actually
            // changed.
            if (dirty) {
                // store manifest
                NetworksManager manager = App.getInstance().getNetworksManager();
                manager.storeInstalledNetworksManifest(installedNetworksManifest);
            }
        }
    }

    /**
     * Returns true if app can handle this version network manifest
     *
     * @param version manifest version
     * @return boolean
     */
    private static boolean canHandleManifestVersion(float version) {
        // If this returns false, checkForUpdates stops early and reports that an app update is
        // required.
        return version >= MANIFEST_VERSION_MIN && version < MANIFEST_VERSION_MAX;
    }

    /**
     * Returns true if app can handle this schedule format
     *
     * @param format schedule format
     * @return boolean
     */
    private static boolean canHandleScheduleFormat(float format) {
        // Used for both installed-network update flags and available-network compatibility flags.
        return format >= SCHEDULE_FORMAT_MIN && format < SCHEDULE_FORMAT_MAX;
    }
}
