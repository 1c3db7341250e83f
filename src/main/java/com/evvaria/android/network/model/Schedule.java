package com.evvaria.android.network.model;

import android.content.Context;

import com.evvaria.android.R;
import com.evvaria.android.core.TextUtils;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.model.BasicSchedule;
import com.evvaria.android.model.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloadable schedule with release info, maps and the network it belongs to. The JSON round trip
 * does not carry update texts, the maps bundle size or the network.
 */
public class Schedule extends BasicSchedule implements JsonSerializable {

    private final long releaseDate;

    private final java.util.Map<String, String> updateTitle;
    private final java.util.Map<String, String> updateDescription;

    private final int mapsBundleBytes;
    private String mapsBundleUrl;

    private List<Map> maps;

    private Network network;

    /**
     * Creates new schedule instance.
     *
     * @param id                 schedule identifier
     * @param format             format
     * @param version            version
     * @param from               start time
     * @param to                 end time
     * @param url                URL of schedule DB
     * @param bytes              size of schedule DB
     * @param hasGroups          whether schedule has groups
     * @param releaseDate        release date
     * @param updateTitle            update title
     * @param updateDescription      update description
     * @param mapsBundleBytes    image bundle size
     * @param mapsBundleUrl      URL of image bundle
     * @param maps               list of maps
     */
    public Schedule(String id, float format, int version, long from, long to,
                    String url, int bytes, boolean hasGroups, long releaseDate,
                    java.util.Map<String, String> updateTitle, java.util.Map<String, String> updateDescription,
                    int mapsBundleBytes, String mapsBundleUrl, List<Map> maps) {
        super(id, format, version, from, to, url, bytes, hasGroups);
        this.releaseDate = releaseDate;
        this.updateTitle = updateTitle;
        this.updateDescription = updateDescription;
        this.mapsBundleBytes = mapsBundleBytes;
        this.mapsBundleUrl = mapsBundleUrl;
        this.maps = maps;
    }

    /**
     * Factory to construct Schedule from JSON object
     *
     * @param obj JSON object
     * @return new Schedule instance
     * @throws JSONException when the JSON object has wrong format
     */
    public static Schedule fromJson(JSONObject obj) throws JSONException {
        String id = obj.getString("id");
        float format = (float) obj.optDouble("format");
        int version = obj.optInt("version");
        long from = obj.optLong("from");
        long to = obj.optLong("to");
        String url = obj.optString("url");
        int bytes = obj.optInt("bytes");
        // Absent "hasGroups" means true. This matches serializeToJson, which writes the key only
        // when it is false.
        boolean hasGroups = obj.optBoolean("hasGroups", true);
        long releaseDate = obj.optLong("releaseDate");
        String mapsBundleUrl = obj.optString("mapsBundleUrl");
        List<Map> maps = new ArrayList<Map>();
        JSONArray mapsArray = obj.optJSONArray("maps");
        if (mapsArray != null) {
            int mapsLength = mapsArray.length();
            for (int i = 0; i < mapsLength; i++) {
                // Only JSONException is caught, so a malformed map is skipped. A non-object entry
                // still throws ClassCastException out of fromJson.
                try {
                    JSONObject mapObj = (JSONObject) mapsArray.get(i);
                    Map map = new Map(mapObj);
                    maps.add(map);
                } catch (JSONException ex) {
                    // ignore wrong format
                }
            }
        }
        // JSON gives no update title or description and no bundle size. They are null and 0, so
        // getUpdateTitle(locale) and getUpdateDescription(locale) translate from null maps.
        return new Schedule(id, format, version, from, to, url, bytes, hasGroups, releaseDate, null, null,
                0, mapsBundleUrl, maps);

    }

    /**
     * Writes only the fields fromJson reads. updateTitle, updateDescription, mapsBundleBytes and
     * network are not stored.
     */
    @Override
    public JSONObject serializeToJson() throws JSONException {
        JSONObject serializedObj = new JSONObject();
        serializedObj.put("id", getId());
        serializedObj.put("format", getFormat());
        serializedObj.put("version", getVersion());
        serializedObj.put("from", getFrom());
        serializedObj.put("to", getTo());
        serializedObj.put("url", getUrl());
        serializedObj.put("bytes", getBytes());
        // Omitting the key for true relies on the default of true in fromJson.
        if (!hasGroups()) {
            serializedObj.put("hasGroups", false);
        }
        serializedObj.put("releaseDate", releaseDate);
        // With org.json, putting a null value removes the key, so a null mapsBundleUrl leaves
        // "mapsBundleUrl" out.
        serializedObj.put("mapsBundleUrl", mapsBundleUrl);
        JSONArray mapsArray = new JSONArray();
        if (maps != null) {
            for (Map map : maps) {
                mapsArray.put(map.serializeToJson());
            }
        }
        serializedObj.put("maps", mapsArray);
        return serializedObj;
    }

    /**
     * Get translation of update title
     *
     * @param locale            locale
     * @return                  translation
     */
    public String getUpdateTitle(String locale) {
        return TextUtils.getTranslated(updateTitle, locale, true);
    }

    /**
     * Get translation of update description
     *
     * @param locale            locale
     * @return                  translation
     */
    public String getUpdateDescription(String locale) {
        return TextUtils.getTranslated(updateDescription, locale, true);
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public java.util.Map<String, String> getUpdateTitle() {
        return updateTitle;
    }

    public java.util.Map<String, String> getUpdateDescription() {
        return updateDescription;
    }

    public int getMapsBundleBytes() {
        return mapsBundleBytes;
    }

    public String getMapsBundleUrl() {
        return mapsBundleUrl;
    }

    public void setMapsBundleUrl(String mapsBundleUrl) {
        this.mapsBundleUrl = mapsBundleUrl;
    }

    public List<Map> getMaps() {
        return maps;
    }

    public void setMaps(List<Map> maps) {
        this.maps = maps;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    /**
     * Get schedule info about date and version
     *
     * @param context           context
     * @param locale            locale
     * @return                  info
     */
    public String getInfo(Context context, String locale) {
        StringBuilder sb = new StringBuilder();
        // The date line appears only for a positive releaseDate. The version line is always there,
        // for example id "abc", version 7 gives "abc-7" after the label.
        if (releaseDate > 0) {
            sb.append(context.getString(R.string.date));
            sb.append(": ");
            String formattedReleaseDate = TimeUtils.formatDate(releaseDate);
            sb.append(formattedReleaseDate);
            sb.append("\n");
        }
        sb.append(context.getString(R.string.version));
        sb.append(": ");
        sb.append(getId());
        sb.append("-");
        sb.append(getVersion());
        return sb.toString();
    }

}
