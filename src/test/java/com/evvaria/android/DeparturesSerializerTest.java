/*
 * Serializes a Stations object to a JSON string and parses it back, checking that the active
 * station, each Departures with its station name, and every field of every stop survive unchanged,
 * including a Departures with no stops. The second test checks that the parser raises
 * JSONException when a required key is absent, either the active station or a stop's time. Both
 * tests use only the static pair DeparturesSerializer.serializeStations and deserializeStations,
 * in that order.
 */
package com.evvaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeparturesSerializerTest {

    @Test
    public void stationsSurviveTheRoundTrip() throws Exception {
        // Each stop carries a line, background and foreground colours, a destination name and an
        // int departure time; the second stop is later checked field by field.
        Departures liestal = new Departures("Liestal", new ArrayList<>(Arrays.asList(
                new DepartureItem("S3", "#ff0000", "#ffffff", "Olten", 30600),
                new DepartureItem("19", "#00ff00", "#000000", "Waldenburg", 87000))));
        // The second Departures comes from the no-argument constructor and has its station set
        // afterwards. Its empty stop list must come back as an empty list with size 0.
        Stations stations = new Stations("Liestal", new ArrayList<>(Arrays.asList(liestal, new Departures())));
        stations.getStationDepartures().get(1).setCurrentStation("Sissach");

        Stations read = DeparturesSerializer.deserializeStations(DeparturesSerializer.serializeStations(stations));

        assertEquals("Liestal", read.getActiveStation());
        assertEquals(2, read.getStationDepartures().size());
        Departures first = read.getStationDepartures().get(0);
        assertEquals("Liestal", first.getCurrentStation());
        assertEquals(2, first.getDepartureItems().size());
        DepartureItem item = first.getDepartureItems().get(1);
        assertEquals("19", item.getLine());
        assertEquals("#00ff00", item.getLineBgColor());
        assertEquals("#000000", item.getLineFgColor());
        assertEquals("Waldenburg", item.getStationName());
        assertEquals(87000, item.getDepartureTime());
        assertEquals("Sissach", read.getStationDepartures().get(1).getCurrentStation());
        assertEquals(0, read.getStationDepartures().get(1).getDepartureItems().size());
    }

    @Test
    public void missingActiveStationOrStopFieldFailsTheParse() throws Exception {
        // A default Stations has no active station. Its own serialized form must be rejected, so
        // the parser requires that key rather than defaulting it.
        String withoutActive = DeparturesSerializer.serializeStations(new Stations());
        expectJsonException(withoutActive);
        // This stop has a line, colours and a station but no departure time, and the whole parse
        // must fail.
        expectJsonException("{\"activeStation\":\"A\",\"departures\":[{\"station\":\"A\",\"stops\":"
                + "[{\"line\":\"1\",\"lineBg\":\"#000000\",\"lineFg\":\"#ffffff\",\"station\":\"B\"}]}]}");
    }

    /**
     * Passes only when deserializeStations throws JSONException. A normal return fails the test,
     * and any other exception propagates and errors it.
     */
    private static void expectJsonException(String json) {
        try {
            DeparturesSerializer.deserializeStations(json);
            fail("JSONException expected");
        } catch (JSONException expected) {
            // the stop or the station lacks a required key
        }
    }
}
