/*
 * Converts a Stations object to a JSON string and back. The root holds activeStation and a
 * departures array, and each entry in that array holds a station name and a stops array of
 * departure items. deserializeStations rebuilds each entry by turning it back into text and
 * passing it to deserializeDepartures, so both methods share one per-station format.
 */
package com.evvaria.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeparturesSerializer {

    /**
     * The key names written here must match those read in deserializeDepartures; changing one side
     * alone breaks round-tripping.
     */
    public static String serializeStations(Stations stations) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("activeStation", stations.getActiveStation());

        JSONArray arrStations = new JSONArray();

        for (Departures item : stations.getStationDepartures()) {
            JSONObject jDepartures = new JSONObject();
            jDepartures.put("station", item.getCurrentStation());
            JSONArray arrDepartures = new JSONArray();
            for (DepartureItem dItem : item.getDepartureItems()) {
                JSONObject jDepartureItem = new JSONObject();
                jDepartureItem.put("line", dItem.getLine());
                jDepartureItem.put("lineBg", dItem.getLineBgColor());
                jDepartureItem.put("lineFg", dItem.getLineFgColor());
                // departureTime is written as a number and read back with getLong.
                jDepartureItem.put("departureTime", dItem.getDepartureTime());
                jDepartureItem.put("station", dItem.getStationName());

                arrDepartures.put(jDepartureItem);
            }

            jDepartures.put("stops", arrDepartures);

            arrStations.put(jDepartures);
        }

        jsonObject.put("departures", arrStations);

        return jsonObject.toString();
    }

    public static Stations deserializeStations(String stationsJsonString) throws JSONException {
        Stations stations = new Stations();
        // A missing key or wrong type makes getString, getJSONArray or getLong throw
        // JSONException, so no partly filled object is returned.
        JSONObject jStation = new JSONObject(stationsJsonString);
        stations.setActiveStation(jStation.getString("activeStation"));

        JSONArray arr = jStation.getJSONArray("departures");

        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.getJSONObject(i);
            // Each result is appended to the list returned by getStationDepartures, keeping the
            // order of the array.
            Departures departure = deserializeDepartures(item.toString());
            stations.getStationDepartures().add(departure);
        }

        return stations;
    }

    public static Departures deserializeDepartures(String departuresJsonString)
            throws JSONException {
        Departures departures = new Departures();
        JSONObject jDepartures = new JSONObject(departuresJsonString);

        departures.setCurrentStation(jDepartures.getString("station"));

        JSONArray arr = jDepartures.getJSONArray("stops");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.getJSONObject(i);
            DepartureItem departureItem = new DepartureItem();
            departureItem.setLine(item.getString("line"));
            departureItem.setLineBgColor(item.getString("lineBg"));
            departureItem.setLineFgColor(item.getString("lineFg"));
            departureItem.setDepartureTime(item.getLong("departureTime"));
            departureItem.setStationName(item.getString("station"));

            departures.getDepartureItems().add(departureItem);
        }

        return departures;
    }
}
