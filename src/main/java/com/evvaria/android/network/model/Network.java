/*
 * Models one network: its schedules, position, localized descriptions, support, real-time and ads
 * settings, and an optional TicketApp. fromJson reads a manifest object, fills in defaults for
 * missing values and passes everything to the constructor, which links each schedule back to this
 * network. serializeToJson writes the same keys that fromJson reads. updateNetworkInfo merges
 * display fields from a freshly parsed copy and reports whether anything changed.
 * calculateSchedulesSize and compareTo work on the stored schedules and name.
 */
package com.evvaria.android.network.model;

import com.google.common.base.Preconditions;
import com.evvaria.android.core.JsonUtils;
import com.evvaria.android.core.TextUtils;
import com.evvaria.android.model.JsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network JSON model. Networks are compared by name.
 */
public class Network implements JsonSerializable, Serializable, Comparable<Network> {

    public Network(String id, String name, long updated, java.util.Map<String, String> shortDescription,
            java.util.Map<String, String> generalDescription, String image, List<Schedule> schedules, double longitude,
            double latitude, int radius,
            String realTimeServerUrl, String realTimeServerUrl2, String realTimeNetwork, String adsServerUrl,
            String supportEmail, String supportUrl, TicketApp ticketApp) {
        // Guava throws NullPointerException for a null ID or schedule list and
        // IllegalArgumentException for an empty list. A manifest entry with no parsable schedule
        // therefore makes fromJson fail with an unchecked exception rather than a JSONException.
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(schedules);
        Preconditions.checkArgument(schedules.size() > 0);

        this.id = id;
        this.name = name;
        this.updated = updated;
        this.shortDescription = shortDescription;
        this.generalDescription = generalDescription;
        this.image = image;
        this.schedules = schedules;
        this.longitude = longitude;
        this.latitude = latitude;
        this.radius = radius;
        this.realTimeServerUrl = realTimeServerUrl;
        this.realTimeServerUrl2 = realTimeServerUrl2;
        this.realTimeNetwork = realTimeNetwork;
        this.adsServerUrl = adsServerUrl;
        this.supportEmail = supportEmail;
        this.supportUrl = supportUrl;
        this.ticketApp = ticketApp;

        // Each schedule gets a back-reference here because schedule-based IDs, such as
        // NetworkInstaller.getScheduleUniqueId, read the network ID through schedule.getNetwork().
        // setSchedules does not repeat this linking.
        for (Schedule schedule : schedules) {
            schedule.setNetwork(this);
        }
    }

    public static Network fromJson(JSONObject obj) throws JSONException {
        // "id" is the only required key; getString throws JSONException when it is missing. The
        // name falls back to the ID, so a parsed network never has a null name.
        String id = obj.getString("id");
        String name = obj.optString("name", null);
        if (name == null) {
            name = id;
        }

        // Missing numbers default to 0, also for longitude and latitude, as the manifest parser
        // does; org.json would give NaN, which serializeToJson could not write.
        long updated = obj.optLong("updated");
        java.util.Map<String, String> shortDescription = JsonUtils.getMap(obj, "description");
        java.util.Map<String, String> generalDescription = JsonUtils.getMap(obj, "generalDescription");
        // optString without a fallback returns "" for a missing key. The ads URL, image, real-time
        // and support fields are therefore empty strings, not null, when absent. For example,
        // NetworkInstaller skips copying the image because TextUtils.isEmpty("") is true.
        String adsServerUrl = obj.optString("ads-server-url");
        double longitude = obj.optDouble("longitude", 0D);
        double latitude = obj.optDouble("latitude", 0D);
        // A missing radius becomes 0.
        int radius = obj.optInt("radius");
        String image = obj.optString("image");
        // construct schedules
        List<Schedule> schedules = new ArrayList<Schedule>();
        JSONArray scheduleArray = obj.optJSONArray("schedules");
        if (scheduleArray != null) {
            int schedulesLength = scheduleArray.length();
            // An entry whose parsing throws JSONException is skipped, and the loop goes on. For
            // example, three entries with a broken middle one yield two schedules, in their
            // original order.
            for (int i = 0; i < schedulesLength; i++) {
                try {
                    JSONObject scheduleObj = (JSONObject) scheduleArray.get(i);
                    Schedule schedule = Schedule.fromJson(scheduleObj);
                    schedules.add(schedule);
                } catch (JSONException e) {
                    // no schedule for this index
                }
            }
        }
        // realtime params
        String realTimeServerUrl = obj.optString("realTimeServerUrl");
        String realTimeServerUrl2 = obj.optString("realTimeServerUrl2");
        String realTimeNetwork = obj.optString("realTimeNetwork");
        String supportEmail = obj.optString("supportEmail");
        String supportUrl = obj.optString("supportUrl");
        TicketApp ticketApp = null;
        try {
            // optJSONObject returns null when the value is absent or is not an object. In both
            // cases ticketApp stays null.
            JSONObject ticketAppJson = obj.optJSONObject("ticketApp");
            if (ticketAppJson != null) {
                ticketApp = new TicketApp(ticketAppJson);
            }
        } catch (ClassCastException e) {
            // not object
        }
        return new Network(id, name, updated, shortDescription, generalDescription, image, schedules,
                longitude, latitude, radius, realTimeServerUrl, realTimeServerUrl2, realTimeNetwork, adsServerUrl,
                supportEmail, supportUrl, ticketApp);
    }

    @Override
    public JSONObject serializeToJson() throws JSONException {
        // Null description maps are left out, because org.json drops keys put with null.
        // "ticketApp" is written only when present. "schedules" is always written, as an empty
        // array when the list is null.
        JSONObject serializedObj = new JSONObject();
        serializedObj.put("id", id);
        serializedObj.put("name", name);
        serializedObj.put("updated", updated);
        serializedObj.put("ads-server-url", adsServerUrl);
        // org.json rejects NaN and infinite doubles here with a JSONException; fromJson stores 0
        // when the coordinates are missing.
        serializedObj.put("longitude", longitude);
        serializedObj.put("latitude", latitude);
        serializedObj.put("radius", radius);
        serializedObj.put("description", shortDescription != null ? new JSONObject(shortDescription) : null);
        serializedObj.put("generalDescription", generalDescription != null ? new JSONObject(generalDescription) : null);
        serializedObj.put("image", image);
        if (ticketApp != null) {
            serializedObj.put("ticketApp", this.ticketApp.serializeToJson());
        }

        JSONArray schedulesArray = new JSONArray();
        if (schedules != null) {
            for (Schedule schedule : schedules) {
                schedulesArray.put(schedule.serializeToJson());
            }
        }
        serializedObj.put("schedules", schedulesArray);

        serializedObj.put("supportEmail", supportEmail);
        serializedObj.put("supportUrl", supportUrl);

        // real-time params
        serializedObj.put("realTimeServerUrl", realTimeServerUrl);
        serializedObj.put("realTimeServerUrl2", realTimeServerUrl2);
        serializedObj.put("realTimeNetwork", realTimeNetwork);
        return serializedObj;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getUpdated() {
        return updated;
    }

    public java.util.Map<String, String> getShortDescription() {
        return shortDescription;
    }

    /**
     * @return short description or its translation
     */
    public String getShortDescription(String locale) {
        return TextUtils.getTranslated(shortDescription, locale, false);
    }

    public java.util.Map<String, String> getGeneralDescription() {
        return generalDescription;
    }

    /**
     * @return general description or its translation
     */
    public String getGeneralDescription(String locale) {
        return TextUtils.getTranslated(generalDescription, locale, true);
    }

    public String getImage() {
        return image;
    }

    public List<Schedule> getSchedules() {
        // Returns the stored list itself, so changes made by callers affect this network.
        return schedules;
    }

    /**
     * Replaces the list without the constructor's non-empty check or back-linking.
     * NetworkInstaller.install uses it to keep only the schedules being installed before it
     * serializes the network.
     */
    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }

    /**
     * This flag and appUpdateRequired are neither read by fromJson nor written by serializeToJson,
     * and updateNetworkInfo does not copy them. They exist only in memory, where callers set them.
     */
    public boolean isUpdatePossible() {
        return updatePossible;
    }

    public void setUpdatePossible(boolean updatePossible) {
        this.updatePossible = updatePossible;
    }

    public boolean isAppUpdateRequired() {
        return appUpdateRequired;
    }

    public void setAppUpdateRequired(boolean appUpdateRequired) {
        this.appUpdateRequired = appUpdateRequired;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public String getRealTimeServerUrl() {
        return realTimeServerUrl;
    }

    public String getRealTimeServerUrl2() {
        return realTimeServerUrl2;
    }

    public String getRealTimeNetwork() {
        return realTimeNetwork;
    }

    public String getAdsServerUrl() {
        return adsServerUrl;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getRadius() {
        return radius;
    }

    public TicketApp getTicketApp() {
        return ticketApp;
    }

    @Override
    public int compareTo(Network another) {
        // Orders networks by name with case-sensitive String ordering. A null name, which only the
        // public constructor can produce, makes this throw NullPointerException.
        return name.compareTo(another.name);
    }

    /**
     * Sums the sizes of the network's schedules.
     *
     * @param onlyActiveAndFuture true to count only schedules that have not ended yet
     * @return schedules bytes sum
     */
    public long calculateSchedulesSize(boolean onlyActiveAndFuture) {
        // The int sizes add up in a long. The comparison is strict, so a schedule ending exactly
        // at the current time counts as ended. For example, at now=1000, with a schedule ending at
        // 500 of 10 bytes and one ending at 2000 of 20 bytes, the result is 20 with the flag and
        // 30 without it.
        long sizeBytes = 0;

        if (schedules != null) {
            long now = System.currentTimeMillis();

            for (Schedule schedule : schedules) {
                long scheduleTo = schedule.getTo();
                if (!onlyActiveAndFuture || scheduleTo > now) {
                    sizeBytes += schedule.getBytes();
                }
            }
        }
        return sizeBytes;
    }

    /**
     * Copies all parameters except ID from the other network to this one that are different and returns if changed.
     *
     * @param another the network to copy parameters from
     * @return true if this network changed due to update, false otherwise
     */
    public boolean updateNetworkInfo(Network another) {
        // The fields compared are the name, updated time, both descriptions, image, support email
        // and URL, both real-time URLs, the real-time network, the ads URL and ticketApp.
        // Schedules, coordinates, radius and the two flags are left as they are. Each changed
        // field takes the other network's object, not a copy.
        boolean changed = false;

        String anotherName = another.getName();
        if (!equals(name, anotherName)) {
            name = anotherName;
            changed = true;
        }

        long anotherUpdated = another.getUpdated();
        if (updated != anotherUpdated) {
            updated = anotherUpdated;
            changed = true;
        }

        java.util.Map<String, String> anotherShortDescription = another.getShortDescription();
        // mapEquals compares only the sets of values. Keys and duplicate values are ignored, so
        // {en:"A", de:"B"} and {en:"B", de:"A"} count as equal and are not copied.
        if (!mapEquals(shortDescription, anotherShortDescription)) {
            shortDescription = anotherShortDescription;
            changed = true;
        }

        java.util.Map<String, String> anotherGeneralDescription = another.getGeneralDescription();
        if (!mapEquals(generalDescription, anotherGeneralDescription)) {
            generalDescription = anotherGeneralDescription;
            changed = true;
        }

        String anotherImage = another.getImage();
        if (!equals(image, anotherImage)) {
            image = anotherImage;
            changed = true;
        }

        String anotherSupportEmail = another.getSupportEmail();
        if (!equals(supportEmail, anotherSupportEmail)) {
            supportEmail = anotherSupportEmail;
            changed = true;
        }

        String anotherSupportUrl = another.getSupportUrl();
        if (!equals(supportUrl, anotherSupportUrl)) {
            supportUrl = anotherSupportUrl;
            changed = true;
        }

        // realtime params
        String anotherRealTimeServerUrl = another.getRealTimeServerUrl();
        if (!equals(realTimeServerUrl, anotherRealTimeServerUrl)) {
            realTimeServerUrl = anotherRealTimeServerUrl;
            changed = true;
        }

        String anotherRealTimeServerUrl2 = another.getRealTimeServerUrl2();
        if (!equals(realTimeServerUrl2, anotherRealTimeServerUrl2)) {
            realTimeServerUrl2 = anotherRealTimeServerUrl2;
            changed = true;
        }

        String anotherRealTimeNetwork = another.getRealTimeNetwork();
        if (!equals(realTimeNetwork, anotherRealTimeNetwork)) {
            realTimeNetwork = anotherRealTimeNetwork;
            changed = true;
        }

        String anotherAdsServerUrl = another.getAdsServerUrl();
        if (!equals(adsServerUrl, anotherAdsServerUrl)) {
            adsServerUrl = anotherAdsServerUrl;
            changed = true;
        }

        TicketApp anotherTicketApp = another.getTicketApp();
        // A null ticketApp equals only a null one. Otherwise TicketApp.equals decides.
        if (ticketApp == null ? anotherTicketApp != null : !ticketApp.equals(anotherTicketApp)) {
            ticketApp = anotherTicketApp;
            changed = true;
        }

        return changed;
    }

    /**
     * Null-safe string equality: two nulls are equal, and null never equals a non-null string.
     */
    private static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    private boolean mapEquals(java.util.Map<String, String> map1, java.util.Map<String, String> map2) {
        boolean map1null = (map1 == null), map2null = (map2 == null);
        if (map1null && map2null) {
            return true;
        } else if (map1null || map2null) {
            return false;
        }
        Set<String> values1 = new HashSet<String>(map1.values()), values2 = new HashSet<String>(map2.values());
        return values1.equals(values2);
    }

    /**
     * The ID is final and is the only field updateNetworkInfo never touches, so it identifies the
     * network across updates.
     */
    private final String id;
    private String name;
    private long updated;
    private java.util.Map<String, String> shortDescription;
    private java.util.Map<String, String> generalDescription;
    private String image;
    private List<Schedule> schedules;
    // if there is update to a newer version of schedules on the server
    private boolean updatePossible;
    // if an app update is required to use the network
    private boolean appUpdateRequired;
    private String supportEmail;
    private String supportUrl;

    // real-time server
    private String realTimeServerUrl;
    // secondary real-time server
    private String realTimeServerUrl2;
    private String realTimeNetwork;
    private String adsServerUrl;

    /**
     * These become 0 when missing from the JSON, which keeps serializeToJson from meeting NaN.
     */
    private double longitude;
    private double latitude;
    private int radius;

    private TicketApp ticketApp;
}
