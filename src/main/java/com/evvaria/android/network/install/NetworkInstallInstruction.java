package com.evvaria.android.network.install;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.App;
import com.evvaria.android.ads.AdsManager;
import com.evvaria.android.downloader.AbstractInstruction;
import com.evvaria.android.network.MapsParser;
import com.evvaria.android.network.NetworksUpdateChecker;
import com.evvaria.android.network.model.Map;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.network.model.TicketApp;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Installs network to app
 */
public class NetworkInstallInstruction extends AbstractInstruction {

	private static final long serialVersionUID = 9083247830824612244L;

	// debug
	private static final String LOG_TAG = "NetworkInstallIns";

	private boolean downloadNetworkImage = false;

	public NetworkInstallInstruction(String source, boolean downloadNetworkImage) {
		super(source, null);
		this.downloadNetworkImage = downloadNetworkImage;
	}

	@Override
	public boolean execute(Context context) throws Exception {
		// The source is one network's JSON. It must contain a schedule list, because size() is
		// called on it without a null check.
		Network network = Network.fromJson(new JSONObject(source));
		String networkId = network.getId();
		List<Schedule> newSchedules = network.getSchedules();
		int newSchedulesSize = newSchedules.size();
		// set url + bytes by default
		for (int i = 0; i < newSchedulesSize; i++) {
			Schedule newSchedule = newSchedules.get(i);
			newSchedule.setNetwork(network);
			String url = NetworkInstaller.getScheduleUniqueId(newSchedule);
			newSchedule.setUrl(url);
			newSchedule.setBytes(0);

			// check for maps
			String mapsBundleUrl = newSchedule.getMapsBundleUrl();
			// A blank bundle URL is treated the same as having no maps.
			if (mapsBundleUrl != null && !"".equals(mapsBundleUrl.trim())) {
				// read maps.xml from maps bundle directory
				String id = NetworkInstaller.getMapsUniqueId(newSchedule);
				String file = id + "/maps.xml";
				// The maps bundle is read from the app's data directory, the parent of the files
				// directory, at <mapsId>/maps.xml.
				File appDir = context.getFilesDir().getParentFile();
				File mapsXmlFile = new File(appDir, file);
				List<Map> maps = null;
				// Only runtime errors from parsing are absorbed, leaving maps null. A missing file
				// throws FileNotFoundException out of execute.
				try {
					maps = MapsParser.parse(new FileInputStream(mapsXmlFile), networkId);
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "Error parsing maps.xml", e);
				}
				newSchedule.setMaps(maps);
				// The bundle URL is rewritten to the local relative directory "<mapsId>/" even
				// when parsing failed.
				mapsBundleUrl = id + "/";
				newSchedule.setMapsBundleUrl(mapsBundleUrl);

				// now lets fix map urls
				if (maps != null) {
					for (Map map : maps) {
						url = map.getUrl();
						try {
							Uri uri = Uri.parse(url);
							// Map URLs are reduced to their file name so they resolve inside the
							// bundle directory. For example, "a/b/map1.png" becomes "map1.png".
							url = uri.getLastPathSegment();
						} catch (RuntimeException e) {

						}
						map.setUrl(url);
					}
				}
			}
		}

		List<Network> networks = new ArrayList<Network>();
		List<TicketApp> ticketApps = new ArrayList<TicketApp>();
		// check if we have networks manifest
		boolean installed = false;
		NetworksManifest installedManifest = App.getInstance().getNetworksManager().getInstalledNetworksManifest();
		if (installedManifest != null) {
			// yup, lets check if there is network with same id
			// if so then add to schedules
			List<Schedule> mergedSchedules = new ArrayList<Schedule>();
			List<TicketApp> installedTicketApps = installedManifest.getTicketApps();
			if (installedTicketApps != null) {
				ticketApps.addAll(installedTicketApps);
			}
			List<Network> installedNetworks = installedManifest.getNetworks();
			if (installedNetworks != null) {
				networks.addAll(installedNetworks);
				int networksSize = networks.size();
				for (int i = 0; i < networksSize; i++) {
					Network installedNetwork = networks.get(i);
					if (installedNetwork.getId().equals(networkId)) {
						// is same network, lets now check schedules
						boolean added[] = new boolean[newSchedulesSize];
						List<Schedule> installedSchedules = installedNetwork.getSchedules();
						if (installedSchedules != null) {
							mergedSchedules.addAll(installedSchedules);
							// Size is taken before appending, so only previously installed
							// schedules can be replaced.
							int installedSchedulesSize = mergedSchedules.size();
							for (int k = 0; k < newSchedulesSize; k++) {
								Schedule newSchedule = newSchedules.get(k);
								String scheduleId = newSchedule.getId();
								for (int j = 0; j < installedSchedulesSize; j++) {
									Schedule installedSchedule = mergedSchedules.get(j);
									if (scheduleId.equals(installedSchedule.getId())) {
										// same id, check version
										if (installedSchedule.getVersion() <= newSchedule.getVersion()) {
											// same or older schedule, replace it
											mergedSchedules.set(j, newSchedule);
										}
										// a newer installed one is kept instead
										added[k] = true;
										break;
									}
								}
								// check if was added
								if (!added[k]) {
									// was not added to list that's because we
									// don't have that id in availble schedules
									// add it
									mergedSchedules.add(newSchedule);
								}
							}
						}
						// we have schedule list, now lets add it to our
						// network
						network.setSchedules(mergedSchedules);
						networks.set(i, network);
						installed = true;
						break;
					}
				}
			}
		}
		if (!installed) {
			// not available in our manifest, lets add
			networks.add(network);
		}

		// The manifest version comes from the installed manifest, or 0 when nothing is installed
		// yet. The ad settings below come from the available manifest and default to 0.
		float version = installedManifest != null ? installedManifest.getVersion() : 0f;
		int adsDisplayCount = 0;
		if (App.getInstance().getNetworksManager().getAvailableNetworksManifest() != null) {
			adsDisplayCount = App.getInstance().getNetworksManager().getAvailableNetworksManifest().getAdsDisplayCount();
		}
		int adsTimeImpression = 0;
		if (App.getInstance().getNetworksManager().getAvailableNetworksManifest() != null) {
			adsTimeImpression = App.getInstance().getNetworksManager().getAvailableNetworksManifest().getAdsTimeImpression();
		}
		// now store new manifest
		NetworksManifest manifest = new NetworksManifest(version,adsDisplayCount, adsTimeImpression, networks, ticketApps);
		App.getInstance().getNetworksManager().storeInstalledNetworksManifest(manifest);

		// set last viewed network id to the newly installed network
		AdsManager.setLastViewedNetworkId(networkId);

		// download network image for this networks
		try {
			List<Network> imageNetworks = new ArrayList<Network>();
			imageNetworks.add(network);
			
			if (downloadNetworkImage) {
				// Passing true forces the image to download again even if it is already stored.
				NetworksUpdateChecker.downloadNetworkImages(imageNetworks, true);
			}
		} catch (RuntimeException e1) {
			Log.e(LOG_TAG, "Error downloading network image", e1);
		}

		// open database of the currently active schedule
		try {
			long now = System.currentTimeMillis();
			// The active schedule's database is opened right away. A failure here is only logged,
			// and the install still succeeds.
			Schedule schedule = App.getInstance().getScheduleManager().getActiveSchedule(networkId, now);
			if (schedule != null) {
				App.getInstance().getDatabaseManager().getDatabase(schedule);
			}
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error opening schedule database", e);
		}

		FlurryAgent.logEvent("Network download successful");
		String name = network.getName();

		FlurryAgent.logEvent(name + " schedule downloaded successfully");
		// also log each schedule version
		List<Schedule> schedules = network.getSchedules();
		for (Schedule schedule : schedules) {
			FlurryAgent.logEvent(name + " schedule version " + schedule.getId() + "-" + schedule.getVersion()
					+ " downloaded successfully");
		}
		return true;
	}
}
