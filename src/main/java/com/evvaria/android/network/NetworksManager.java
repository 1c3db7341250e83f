/*
 * Keeps three network manifests: installed, stored as JSON in internal storage; available, stored
 * as XML in internal storage; and bundled, read from the XML asset. Each getter loads its manifest
 * on first use and caches it in a field, and the store methods write the file and refresh the
 * cache. XML is decoded through NetworksManifestParser and JSON through the NetworksManifest
 * constructor. The installed and available manifests pass through sortNetworks, the bundled one
 * never does.
 */
package com.evvaria.android.network;

import android.content.res.AssetManager;
import android.util.Log;

import com.evvaria.android.App;
import com.evvaria.android.core.IOUtils;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.storage.InternalStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworksManager {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "NetworksManager";

	private static final String BUNDLED_NETWORKS_MANIFEST_FILENAME = "manifest.xml";

	private NetworksManifest installedNetworksManifest;
	private NetworksManifest availableNetworksManifest;
	private NetworksManifest bundledNetworksManifest;

	/**
	 * When the file is missing or unreadable the field stays null, so this getter returns null and
	 * retries loading on every later call.
	 */
	public NetworksManifest getInstalledNetworksManifest() {
		if (installedNetworksManifest == null) {
			this.loadInstalledNetworksManifest();
		}
		return installedNetworksManifest;
	}
	
	public NetworksManifest getAvailableNetworksManifest() {
		if (availableNetworksManifest == null) {
			this.loadAvailableNetworksManifest();
		}
		return availableNetworksManifest;
	}
	
	public NetworksManifest getBundledNetworksManifest() {
		if (bundledNetworksManifest == null) {
			this.loadBundledNetworksManifest();
		}
		return bundledNetworksManifest;
	}

	/**
	 * Sorts the caller's manifest in place before serialising it. If serialisation fails,
	 * manifest.json is deleted instead, and a successful delete still caches this manifest and
	 * returns true.
	 */
	public boolean storeInstalledNetworksManifest(NetworksManifest networksManifest) {
		NetworksManager.sortNetworks(networksManifest);
		
		String manifestJsonString = null;
		try {
			JSONObject manifestJson = networksManifest.serializeToJson();
			manifestJsonString = manifestJson.toString();
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error serializing networks manifest to JSON", e);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error serializing networks manifest to JSON", e);
		}
		
		boolean success;
		if (manifestJsonString != null) {
			success = InternalStorage.writeString("manifest.json", manifestJsonString);
		} else {
			success = InternalStorage.delete("manifest.json");
		}
		if (success) {
			installedNetworksManifest = networksManifest;
		}
		
		return success;
	}
	
	/**
	 * The raw bytes are written before parsing and the write result is ignored; the cache takes
	 * the parse result even when it is null, so the getter then reloads from the written file.
	 */
	public void storeAvailableNetworksManifest(byte[] networksManifestData) {		
		InternalStorage.write("manifest.xml", networksManifestData);
		availableNetworksManifest = readFromXml(networksManifestData);
		NetworksManager.sortNetworks(availableNetworksManifest);
	}
	
	/**
	 * Leaves the field null when readString finds no data.
	 */
	private void loadInstalledNetworksManifest() {
		String managerFileData = InternalStorage.readString("manifest.json");
		if (managerFileData != null) {
			installedNetworksManifest = readFromJson(managerFileData);
		}
	}
	
	private void loadAvailableNetworksManifest() {
		byte[] managerFileData = InternalStorage.read("manifest.xml");
		
		if (managerFileData != null) {
			availableNetworksManifest = readFromXml(managerFileData);
			NetworksManager.sortNetworks(availableNetworksManifest);
		}
	}
	
	/**
	 * The bundled manifest is cached without sorting, unlike the other two; an asset read error
	 * leaves the field null, so the next getter call tries again.
	 */
	private void loadBundledNetworksManifest() {
		byte[] bundledManifestFileData = null;
		AssetManager assetManager = App.getInstance().getResources().getAssets();
		InputStream manifestFileStream;
		try {
			manifestFileStream = assetManager.open(BUNDLED_NETWORKS_MANIFEST_FILENAME, AssetManager.ACCESS_BUFFER);
			bundledManifestFileData = IOUtils.readByteArray(manifestFileStream);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error reading the bundled networks manifest from assets", e);
		}
		
		if (bundledManifestFileData != null) {
			bundledNetworksManifest = readFromXml(bundledManifestFileData);
		}
	}
	
	/**
	 * Gives null for null data or when the parser throws a RuntimeException.
	 */
	private NetworksManifest readFromXml(byte[] xmlData) {
		NetworksManifest networksManifest = null;
		if (xmlData != null) {
			try {
				ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlData);
				networksManifest = NetworksManifestParser.parse(xmlStream);
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "Error reading networks manifest from xml", e);
			}
		}
		return networksManifest;
	}
	
	/**
	 * Both JSON errors and runtime errors from the constructor are logged and give null.
	 */
	private NetworksManifest readFromJson(String jsonData) {
		NetworksManifest networksManifest = null;
		if (jsonData != null) {
			try {
				networksManifest = new NetworksManifest(jsonData);
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "Error reading installed networks manifest from json", e);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Error reading installed networks manifest from json", e);
			}
		}
		return networksManifest;
	}
	
	/**
	 * Sorts the list from getNetworks in place using Network's natural ordering, skipping lists of
	 * zero or one entry; a RuntimeException from the sort, such as a comparison failure, is logged
	 * rather than passed on.
	 */
	private static void sortNetworks(NetworksManifest networksManifest) {
		if (networksManifest != null) {
			List<Network> networks = networksManifest.getNetworks();
			if (networks != null && networks.size() > 1) {
				try {
					Collections.sort(networks);
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "Error sorting networks", e);
				}
			}
		}
	}
}
