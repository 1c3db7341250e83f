/*
 * Runs each test against an HttpServer that starts on a free local port before the test and stops
 * after it. The server answers every request with the body whose key prefixes the request URI, or
 * with 404 when no key matches. setUp installs TestManifest with that server's base URL, so the
 * app's station, line, timetable and real-time clients all send their requests there. Each test
 * fills the bodies map, calls one client through App.getInstance, and checks the parsed models.
 * Some tests also check lastRequest, the URI the server recorded. Malformed, missing or 404
 * answers are checked to come back as null data, not exceptions.
 */
package com.evvaria.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.evvaria.android.App;
import com.evvaria.android.TestManifest;
import com.evvaria.android.line.model.Line;
import com.evvaria.android.model.DepartureListItem;
import com.evvaria.android.model.PearlChainListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.network.schedule.DeparturesFromServer;
import com.evvaria.android.realtime.RealTimeParser;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.timetable.model.Timetable;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's backend clients against a local HTTP server answering with the bodies of each test.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendServicesTest {

    private HttpServer server;
    /**
     * Maps a request path prefix to the response body. Tests fill it before calling a client, and
     * the server handler reads it on its own thread.
     */
    private final Map<String, String> bodies = new HashMap<>();
    /**
     * Holds the path and query of the most recent request, so a test can check the URL a client
     * built.
     */
    private String lastRequest;
    /**
     * The first schedule of the installed network, passed to the real-time departures call.
     */
    private Schedule schedule;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog of 0 takes the system default,
        // so parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastRequest = exchange.getRequestURI().toString();
            String body = null;
            // Every entry is tested, so if two keys prefixed the same URI, whichever the HashMap
            // iterates last would win. The tests use prefixes that do not overlap.
            for (Map.Entry<String, String> entry : bodies.entrySet()) {
                if (lastRequest.startsWith(entry.getKey())) {
                    body = entry.getValue();
                }
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server there is no body. A missing key gives 404 with no
            // body, and a body such as " " gives 200 with 1 byte.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        // The trailing slash matters, because the manifest appends "rt/" to this base to form the
        // real-time path "/rt/".
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The network is installed anew in each setUp, so every test's App points at this test's
        // port.
        schedule = TestManifest.install(url).getNetworks().get(0).getSchedules().get(0);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, freeing the port for the next test.
        server.stop(0);
    }

    @Test
    public void stationsComeFromTheRestBackend() throws Exception {
        // The first station has a numeric id, a place and coordinates. The second has a string id
        // and lacks both place and coordinates.
        bodies.put("/v2/timetables/net1/stations", "{\"stations\":[{\"id\":8500010,\"name\":\"Zentrum\",\"place\":\"Liestal\","
                + "\"coordinates\":{\"type\":\"WGS84\",\"x\":47.48,\"y\":7.73}},{\"id\":\"2\",\"name\":\"Ohne Ort\"}]}");
        List<Station> stations = App.getInstance().getStationServiceWithNetworking().getStations().getData();

        assertEquals("/v2/timetables/net1/stations", lastRequest);
        assertEquals(2, stations.size());
        // The numeric JSON id 8500010 comes back as the string reference id "8500010".
        assertEquals("8500010", stations.get(0).getReferenceId());
        assertEquals("Liestal", stations.get(0).getPlace());
        // The coordinate x is read as latitude (47.48) and y as longitude (7.73).
        assertEquals(47.48, stations.get(0).getLocation().getLatitude(), 1e-9);
        assertEquals(7.73, stations.get(0).getLocation().getLongitude(), 1e-9);
        // The entry without place and coordinates becomes a null element, while the list keeps its
        // size of 2.
        assertNull(stations.get(1));

        bodies.put("/v2/timetables/net1/lines/10/all-stations", " ");
        // A whitespace-only body yields null data rather than an exception.
        assertNull(App.getInstance().getStationServiceWithNetworking().getStationsByLine("10").getData());
    }

    @Test
    public void linesComeFromTheRestBackend() {
        bodies.put("/v2/timetables/net1/stations/8500010/lines", "{\"lines\":[{\"id\":\"10\",\"name\":\"10\",\"agency\":\"BLT\","
                + "\"type\":\"tram\",\"colors\":{\"fg\":[255,255,255],\"bg\":[255,0,0]}},"
                + "{\"id\":\"11\",\"colors\":{\"fg\":[],\"bg\":[0,0,255]}},{\"id\":\"12\",\"name\":\"12\"}]}");
        List<Line> lines = App.getInstance().getLineServiceWithNetworking().getLinesByStation("8500010").getData();

        assertEquals(3, lines.size());
        assertEquals("10", lines.get(0).getId());
        assertEquals("BLT", lines.get(0).getAgency());
        assertEquals("tram", lines.get(0).getType());
        // Each RGB array becomes an Android colour int, so [255,0,0] gives Color.RED and
        // [255,255,255] gives Color.WHITE.
        assertEquals(Color.RED, lines.get(0).getBgColor());
        assertEquals(Color.WHITE, lines.get(0).getFgColor());
        // An empty fg array yields white, while bg [0,0,255] still gives Color.BLUE.
        assertEquals(Color.WHITE, lines.get(1).getFgColor());
        assertEquals(Color.BLUE, lines.get(1).getBgColor());
        // A line with no colors object becomes a null element.
        assertNull(lines.get(2));

        bodies.put("/v2/timetables/net1/stations/1/lines", "no json");
        // A body that is not JSON yields null data.
        assertNull(App.getInstance().getLineServiceWithNetworking().getLinesByStation("1").getData());
        // No body is registered for station 2, so the server answers 404. Both this call and the
        // repeated call return null.
        assertNull(App.getInstance().getLineServiceWithNetworking().getLinesByStation("2").getData());
        assertNull(App.getInstance().getLineServiceWithNetworking().getLinesByStation("2").getData());
    }

    @Test
    public void timetableComesFromTheRestBackend() throws Exception {
        bodies.put("/v2/timetables/net1/lines/10/departures/", "{\"timetables\":[{\"date\":\"2024-05-01\",\"totalDepartures\":2,"
                + "\"direction\":\"Basel\",\"departures\":[{\"tripId\":\"t1\",\"planDeparture\":\"2024-05-01T08:15:00+0200\","
                + "\"realTimeDeparture\":\"2024-05-01T08:17:00+0200\",\"tripHref\":\"trips/t1\"},{\"planDeparture\":null}]},"
                + "{\"date\":\"2024-05-01\",\"direction\":\"Basel\",\"departures\":[]}]}");
        // The date is parsed in the default time zone and must come back in the request as
        // date=2024-05-01.
        Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2024-05-01");
        List<Timetable> timetables = App.getInstance().getTimetableByStopsService().getTimetable("10", "A 1", "B", date).getData();

        // The space in "A 1" is form-encoded as '+', and the query parameters appear in this
        // order.
        assertEquals("/v2/timetables/net1/lines/10/departures/?date=2024-05-01"
                + "&departureStationReferenceId=A+1&destinationStationReferenceId=B", lastRequest);
        assertEquals(2, timetables.size());
        assertEquals("Basel", timetables.get(0).getDirectionStationName());
        assertEquals(2, timetables.get(0).getDepartures().length);
        assertEquals("t1", timetables.get(0).getDepartures()[0].getTripId());
        // Both times carry the +0200 offset, and 08:17 minus 08:15 is 2 minutes, or 120000 ms.
        assertEquals(120000, timetables.get(0).getDepartures()[0].getRealTimeDeparture().getTime()
                - timetables.get(0).getDepartures()[0].getPlanDeparture().getTime());
        assertEquals("trips/t1", timetables.get(0).getDepartures()[0].getTripHref());
        // A departure whose planDeparture is null becomes a null element.
        assertNull(timetables.get(0).getDepartures()[1]);
        // The second timetable, which has no totalDepartures and an empty departures list, becomes
        // a null element.
        assertNull(timetables.get(1));
    }

    @Test
    public void realTimeDeparturesComeWithDelaysAndMessages() throws Exception {
        // Dates come from the current clock, because the service builds its request window from
        // now and counts times from today's midnight.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String today = day.format(new Date());
        String tomorrow = day.format(new Date(System.currentTimeMillis() + 86400000L));
        // Three departures are sent: today 10:00 with a real time of 10:01:30, tomorrow 00:10, and
        // today 10:00 with no real-time field. Only two come back, so the third is dropped. The
        // second message has an empty header.
        bodies.put("/rt/stations/8500010/", "{\"departures\":["
                + departure(today + "T100000", "\"iso8601_real_time_sec\":\"" + today + "T100130\",\"platform\":\"low\","
                        + "\"line\":{\"line_name\":\"10\",\"colors\":{\"fg\":[0,0,0],\"bg\":[0,255,0]}}")
                + "," + departure(tomorrow + "T001000", "\"iso8601_real_time_sec\":\"" + tomorrow + "T001000\",\"line\":{\"line_name\":\"11\"}")
                + "," + departure(today + "T100000", "\"line\":{\"line_name\":\"12\"}") + "],"
                + "\"messages\":[{\"header\":[{\"locale\":\"xx\",\"text\":\"Umleitung\"}],"
                + "\"description\":[{\"locale\":\"xx\",\"text\":\"Linie 10\"}]},{\"header\":[]}]}");
        DeparturesFromServer result = App.getInstance().getDeparturesService()
                .getRealTimeDepartures(schedule, "8500010", 0, -1, 60);

        // The path ends with two yyyyMMddTHHmm stamps, which form the requested time window.
        assertTrue(lastRequest.matches("/rt/stations/8500010/\\d{8}T\\d{4}/\\d{8}T\\d{4}"));
        DepartureListItem[] departures = result.getDepartures();
        assertEquals(2, departures.length);
        assertEquals("10", departures[0].getLineName());
        // The 10:00:00 time is returned in seconds since today's midnight: 10 × 3600 = 36000.
        assertEquals(36000, departures[0].getDepartureTime());
        // The real time minus the planned time, 10:01:30 − 10:00:00, gives 90 seconds.
        assertEquals(90, departures[0].getRealTimeDifferenceInSeconds());
        assertTrue(departures[0].isRealTime());
        // The platform value "low" sets the handicap flag. The second departure has no platform,
        // so its flag is false.
        assertTrue(departures[0].isHandicap());
        assertEquals("Basel", departures[0].getTitle());
        assertEquals(Color.GREEN, departures[0].getLineNumberBackground());
        assertEquals("trips/1", departures[0].getRealTimeTripHref());
        // Tomorrow's 00:10 is still counted from today's midnight: 86400 + 600 seconds.
        assertEquals(86400 + 600, departures[1].getDepartureTime());
        assertFalse(departures[1].isHandicap());
        // The message with an empty header is left out, leaving a single alert.
        assertEquals(1, result.getServiceAlerts().size());
        assertEquals("Umleitung", result.getServiceAlerts().get(0).getHeaderText());
        assertEquals("Linie 10", result.getServiceAlerts().get(0).getDescriptionText());

        // With no bodies registered, the server answers 404, and the whole result is null rather
        // than empty.
        bodies.clear();
        assertNull(App.getInstance().getDeparturesService().getRealTimeDepartures(schedule, "8500010", 0, -1, 60));
    }

    @Test
    public void tripStopWithoutItsRealTimeKeepsThePlannedTime() {
        // The only stop is marked real_time but has no real-time arrival. It still yields one
        // item, and the second slot of the result is false.
        Object[] trip = RealTimeParser.getTrip("{\"trip\":{\"stops\":[{\"arrivalTimeWithSeconds\":\"20240501T081500\","
                + "\"real_time\":\"true\",\"station\":{\"referenceId\":\"A1\",\"name\":\"Zentrum\"}}]}}", "B1", -1);
        assertEquals(1, ((PearlChainListItem[]) trip[0]).length);
        assertEquals(false, trip[1]);
    }

    /**
     * Builds one departure with a fixed real_time flag, end station Basel and trip href "trips/1".
     * The more argument is appended after a comma verbatim, so it must be non-empty and made of
     * well-formed JSON members.
     */
    private static String departure(String planned, String more) {
        return "{\"real_time\":true,\"end_station\":{\"name\":\"Basel\",\"place\":\"Basel\"},\"trip_href\":\"trips/1\","
                + "\"iso8601_time_sec\":\"" + planned + "\"," + more + "}";
    }
}
