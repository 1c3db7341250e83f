package com.evvaria.android.ads;

import android.net.Uri;

import com.evvaria.android.App;
import com.evvaria.android.network.NetworksManager;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.storage.UnsecureStorage;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for manage ads.
 */
public final class AdsManager {

	/**
	 * The length of the ad slide animation in milliseconds
	 */
	public static final int AD_ANIMATION_LENGTH = 300;

	/**
	 * Argument for station
	 */
	public static final String ARG_STATION = "station";

	/**
	 * Argument for line
	 */
	public static final String ARG_LINE = "line";

	/**
	 * Argument for timetable
	 */
	public static final String ARG_TIMETABLE = "timetable";

	/**
	 * Argument for scale
	 */
	public static final String ARG_SCALE = "scale";

	/**
	 * Ampersand mark
	 */
	private static final String AMPERSAND_MARK = "&";

	/**
	 * Equals mark
	 */
	private static final String EQUALS_MARK = "=";

	/**
	 * Scale value for the height
	 */
	private static final String SCALE_VALUE = "2";

	/**
	 * Number of ads shown for current session
	 */
	private static int adsShownThisSession = 0;

	/**
	 * Restrict the maximum ads to show per session
	 */
	private static int maxAdsPerSession = -1;

	/**
	 * Store last network id requested
	 */
	private static String lastViewedNetworkId = null;

	/**
	 * No instance needed
	 */
	private AdsManager() {
	}

	/**
	 * Builds the Url to call for the ad server. Using the passed parameters and the lastViewedNetworkId
	 *
	 * @param params ad server params
	 * @return the ad url
	 */
	public static String buildAdUrl(AdParameters params) {

		// retrieve ads server url
		String serverUrl = null;
		// use the passed params, if null, use lastViewedNetworkId to get it from networks manifest
		if (params != null) {
			// When params is given, the server URL comes only from it; the manifest lookup runs
			// only when params is null.
			serverUrl = params.getServerUrl();
		} else {
			// retrieve installed network
			NetworksManifest networkManifest = App.getInstance().getNetworksManager().getInstalledNetworksManifest();
			if (networkManifest != null) {
				List<Network> networkList = networkManifest.getNetworks();
				if (networkList != null) {
					int networkListSize = networkList.size();
					for (int i = 0; i < networkListSize; i++) {
						Network network = networkList.get(i);
						// If no network has the last viewed id, serverUrl stays null and null is
						// returned.
						if (network.getId().equals(getLastViewedNetworkId())) {
							serverUrl = network.getAdsServerUrl();
							break;
						}
					}
				}
			}
		}

		// A missing or blank server URL gives null rather than a URL that has only a query.
		if (StringUtils.isBlank(serverUrl)) {
			return null;
		}

		StringBuilder tempUrl = new StringBuilder(serverUrl);
		tempUrl.append("?");
		// scale is always the first query parameter, so every later one starts with "&"; e.g.
		// server "S" with station "X" gives "S?scale=2&station=X". Values are URL-encoded.
		tempUrl.append(ARG_SCALE + EQUALS_MARK + SCALE_VALUE);
		if (params == null) {
			// return url with only scale
			return tempUrl.toString();
		}

		// get parameters values
		String timetable = params.getTimetable();
		String station = params.getStation();
		String line = params.getLine();

		// add timetable param
		if (timetable != null) {
			tempUrl.append(AMPERSAND_MARK);
			tempUrl.append(ARG_TIMETABLE + EQUALS_MARK + Uri.encode(timetable));
		}

		// add station param
		if (station != null) {
			tempUrl.append(AMPERSAND_MARK);
			tempUrl.append(ARG_STATION + EQUALS_MARK + Uri.encode(station));
		}

		// add line param
		if (line != null) {
			tempUrl.append(AMPERSAND_MARK);
			tempUrl.append(ARG_LINE + EQUALS_MARK + Uri.encode(line));
		}

		return tempUrl.toString();
	}

	/**
	 * Increments the number of ads shown during this session
	 */
	public static void incrementShownAdsNumber() {
		adsShownThisSession++;
	}

	/**
	 * Check if (and how many times) the ads can be shown for current session
	 *
	 * @return If can be shown or not
	 */
	public static boolean canShowAd() {
		// -1 means not loaded yet. While no manifest is installed it stays -1, so the check below
		// is false (0 < -1), no ad is shown and loading is retried on the next call.
		if (maxAdsPerSession == -1) {
			// load the maxAdsPerSession from the manifest only the first time
			NetworksManager networksManager = App.getInstance().getNetworksManager();
			NetworksManifest networksManifest = networksManager.getInstalledNetworksManifest();
			if (networksManifest != null) {
				maxAdsPerSession = networksManifest.getAdsDisplayCount();
			}
		}
		// Example: with a display count of 3, ads are allowed while 0, 1 or 2 have been shown.
		return adsShownThisSession < maxAdsPerSession;
	}

	/**
	 * Resets the session counter
	 */
	public static void resetSession() {
		// Only the count is reset; the limit keeps its loaded value.
		adsShownThisSession = 0;
	}

	/**
	 * Returns the last viewed network id
	 *
	 * @return the network id
	 */
	public static String getLastViewedNetworkId() {
		// Cached after the first read. While nothing is stored, this reads storage again on every
		// call.
		if (lastViewedNetworkId != null) {
			return lastViewedNetworkId;
		}

		// retrieve it from permanent storage and store it in memory for later requests
		lastViewedNetworkId = UnsecureStorage.readString("evvaria.lastViewedNetworkId", null);

		return lastViewedNetworkId;
	}

	/**
	 * Store the new lastViewedNetworkId to unsecure storage if different, and also in memory
	 *
	 * @param networkId the new network id
	 */
	public static void setLastViewedNetworkId(String networkId) {
		// Storage is written only when the id changes. Passing null while the id is already null
		// does nothing.
		if (lastViewedNetworkId == null || !lastViewedNetworkId.equals(networkId)) {
			// store it in memory
			lastViewedNetworkId = networkId;
			// store it in unsecure storage
			UnsecureStorage.storeString("evvaria.lastViewedNetworkId", lastViewedNetworkId);
		}
	}

	/**
	 * @return the maximum ads that can be shown during one session.
	 */
	public static int getMaxAdsPerSession() {
		return maxAdsPerSession;
	}

	/**
	 * Set the maximum ads that can be shown during one session.
	 *
	 * @param maxAdsPerSession the maximum ads
	 */
	public static void setMaxAdsPerSession(int maxAdsPerSession) {
		// Setting -1 makes canShowAd load the limit from the manifest again.
		AdsManager.maxAdsPerSession = maxAdsPerSession;
	}
}
