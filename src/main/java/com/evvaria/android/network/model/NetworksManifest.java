/*
 * Holds a list of networks, a list of ticket apps, two ads settings and a version, built either
 * from values or from a JSON string. The JSON constructor accepts missing version and ads keys,
 * needs a "networks" array, and treats "tickets-apps" as optional, leaving ticketApps null when it
 * is absent. serializeToJson writes the same keys back. It writes a null ticket app list as an
 * empty array, so parsing, serializing and parsing again turns a null list into an empty one.
 */
package com.evvaria.android.network.model;

import com.evvaria.android.model.JsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworksManifest implements JsonSerializable, Serializable {

    private float version = 0;

    private List<Network> networks;

    private int adsDisplayCount = 0;
    private int adsTimeImpression = 0;

    private List<TicketApp> ticketApps;

    public NetworksManifest(float version, int adsDisplayCount, int adsTimeImpression, List<Network> networks, List<TicketApp> ticketApps) {
        this.version = version;
        this.adsDisplayCount = adsDisplayCount;
        // The lists are stored by reference, so later changes the caller makes to them show
        // through the getters.
        this.networks = networks;
        this.adsTimeImpression = adsTimeImpression;
        this.ticketApps = ticketApps;
    }

    public NetworksManifest(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        try {
            // A missing or non-numeric "version" keeps the default 0. serializeToJson then
            // leaves it out, because 0 > 0 is false.
            version = (float) obj.optDouble("version", 0);
        } catch (RuntimeException ex) {
            // keep default value
        }
        try {
            // optInt gives 0 for a missing or non-numeric value, so the field ends up 0 in that
            // case.
            adsDisplayCount = obj.optInt("ads-display-count");
        } catch (RuntimeException ex) {
            // keep default value
        }
        try {
            adsTimeImpression = obj.optInt("ads-time-impression");
        } catch (RuntimeException ex) {
            // keep default value
        }
        // "networks" is required: getJSONArray throws JSONException if the key is missing or is
        // not an array, and the whole parse fails.
        JSONArray networksArray = obj.getJSONArray("networks");
        int length = networksArray.length();
        networks = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // Each entry must be a JSON object, or the cast throws. Entries for which
            // Network.fromJson returns null are dropped, so the list can be shorter than the
            // array.
            JSONObject networkJsonObject = (JSONObject) networksArray.get(i);
            Network network = Network.fromJson(networkJsonObject);
            if (network != null) {
                networks.add(network);
            }
        }
        // When the key is absent, ticketApps stays null and getTicketApps returns null.
        JSONArray ticketAppArray = obj.optJSONArray("tickets-apps");
        if (ticketAppArray != null) {
            length = ticketAppArray.length();
            ticketApps = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                JSONObject ticketAppJsonObject = (JSONObject) ticketAppArray.get(i);
                // The TicketApp constructor throws JSONException for an entry without "id" or
                // "package", and that aborts the whole manifest, not just that entry.
                TicketApp ticketApp = new TicketApp(ticketAppJsonObject);
                if (ticketApp != null) {
                    ticketApps.add(ticketApp);
                }
            }
        }
    }

    public float getVersion() {
        return this.version;
    }

    public List<Network> getNetworks() {
        return networks;
    }

    public int getAdsDisplayCount() {
        return adsDisplayCount;
    }

    public void setAdsDisplayCount(int adsDisplayCount) {
        this.adsDisplayCount = adsDisplayCount;
    }

    public int getAdsTimeImpression() {
        return adsTimeImpression;
    }

    public void setAdsTimeImpression(int adsTimeImpression) {
        this.adsTimeImpression = adsTimeImpression;
    }

    public List<TicketApp> getTicketApps() {
        return ticketApps;
    }

    public void setTicketApps(List<TicketApp> ticketApps) {
        this.ticketApps = ticketApps;
    }

    @Override
    public JSONObject serializeToJson() throws JSONException {
        JSONObject obj = new JSONObject();
        JSONArray networksArray = new JSONArray();
        // networks must not be null here, or the loop throws NullPointerException.
        for (Network network : networks) {
            networksArray.put(network.serializeToJson());
        }
        JSONArray ticketAppsArray = new JSONArray();
        // A null ticketApps still produces an empty "tickets-apps" array, not a missing key.
        if (ticketApps != null) {
            for (TicketApp ticketApp : ticketApps) {
                ticketAppsArray.put(ticketApp.serializeToJson());
            }
        }
        // Only a positive version is written. 0 is omitted, and re-reading such output gives 0
        // again.
        if (version > 0) {
            obj.put("version", version);
        }
        obj.put("ads-display-count", adsDisplayCount);
        obj.put("ads-time-impression", adsTimeImpression);
        obj.put("networks", networksArray);
        obj.put("tickets-apps", ticketAppsArray);
        return obj;
    }
}
