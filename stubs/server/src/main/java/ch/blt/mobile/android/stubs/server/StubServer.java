/*
 * A small replacement for the timetable servers the app talks to, which cannot be had here (stubs/server):
 * the update manifest with its bundles, the real-time server (departures, trips) and the REST v2 backend
 * (stations, lines, timetables), all computed from one small data set. Plain HTTP on 127.0.0.1, no gzip.
 *
 * Start: java -cp <classes>:<sqlite-jdbc.jar> ch.blt.mobile.android.stubs.server.StubServer [port]
 *        (port also from -Dstubs.server.port, default 8089)
 * Bundled network: ... StubServer assets <app>/src/main/assets [serverUrl]
 */
package ch.blt.mobile.android.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The replacement server; {@link #start(int)} runs it in-process, {@link #main(String[])} as a process.
 */
public final class StubServer {

    public static final int DEFAULT_PORT = 8089;

    private static final DateTimeFormatter RT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmm");
    private static final DateTimeFormatter RT_SECONDS = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    private final HttpServer http;
    private final NetworkData data;
    private final Bundles bundles;

    private StubServer(int port) throws IOException {
        data = NetworkData.load();
        bundles = new Bundles(data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 and the given port (0: any free port). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0 && "assets".equals(args[0])) {
            String url = args.length > 2 ? args[2] : "http://127.0.0.1:" + DEFAULT_PORT + "/";
            new Bundles(NetworkData.load()).writeAssets(Paths.get(args[1]), url);
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.server.port", DEFAULT_PORT);
        StubServer server = start(port);
        System.out.println("Replacement timetable server on http://127.0.0.1:" + server.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] p = path.substring(1).split("/");
            String prefix = "v2/timetables/" + bundles.id() + "/";
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            if (path.equals("/manifest.xml")) {
                int version = Integer.parseInt(data.network.get("schedule.version"));
                send(exchange, "text/xml; charset=utf-8", bundles.manifest(base, version).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/" + bundles.image3x())) {
                send(exchange, "image/png", bundles.imagePng());
            } else if (path.equals("/" + bundles.mapsBundle())) {
                send(exchange, "application/zip", bundles.mapsZip());
            } else if (path.matches("/" + bundles.scheduleBundle(0).replace("-0.zip", "-\\d+\\.zip"))) {
                send(exchange, "application/zip", bundles.scheduleZip());
            } else if (p.length == 4 && p[0].equals("stations") && data.station(p[1]) != null) {
                json(exchange, departures(data.station(p[1]), LocalDateTime.parse(p[2], RT), LocalDateTime.parse(p[3], RT)));
            } else if (p.length == 5 && p[0].equals("trips")) {
                NetworkData.Trip trip = data.trip(p[1], Integer.parseInt(p[2]), LocalDate.parse(p[3], DateTimeFormatter.BASIC_ISO_DATE),
                        Integer.parseInt(p[4]));
                json(exchange, trip == null ? null : trip(trip));
            } else if (path.startsWith("/" + prefix)) {
                json(exchange, rest(path.substring(prefix.length() + 1).split("/"), query(exchange)));
            } else {
                json(exchange, null);
            }
        } catch (RuntimeException e) {
            byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }
    }

    /** REST v2 below v2/timetables/{network}/. */
    private String rest(String[] p, Map<String, String> query) {
        if (p.length == 1 && p[0].equals("stations")) {
            return stations(data.stations);
        }
        if (p.length == 3 && p[0].equals("lines") && p[2].equals("all-stations") && data.line(p[1]) != null) {
            return stations(data.line(p[1]).stops);
        }
        if (p.length == 3 && p[0].equals("stations") && p[2].equals("lines") && data.station(p[1]) != null) {
            StringBuilder s = new StringBuilder("{\"lines\":[");
            for (NetworkData.Line l : data.lines) {
                if (l.stops.contains(data.station(p[1]))) {
                    s.append(s.charAt(s.length() - 1) == '[' ? "" : ",");
                    s.append("{\"id\":").append(q(l.id)).append(",\"name\":").append(q(l.name))
                            .append(",\"agency\":").append(q(l.agency)).append(",\"type\":").append(q(l.type))
                            .append(",\"colors\":").append(colors(l)).append('}');
                }
            }
            return s.append("]}").toString();
        }
        if (p.length == 3 && p[0].equals("lines") && p[2].equals("departures") && data.line(p[1]) != null) {
            return timetable(data.line(p[1]), LocalDate.parse(query.get("date")),
                    data.station(query.get("departureStationReferenceId")),
                    data.station(query.get("destinationStationReferenceId")));
        }
        return null;
    }

    private String stations(List<NetworkData.Station> stations) {
        StringBuilder s = new StringBuilder("{\"stations\":[");
        for (NetworkData.Station st : stations) {
            double[] wgs = NetworkData.wgs84(st.northing, st.easting);
            s.append(s.charAt(s.length() - 1) == '[' ? "" : ",");
            s.append("{\"id\":").append(q(st.ref)).append(",\"type\":\"stop\",\"name\":").append(q(st.name))
                    .append(",\"place\":").append(q(st.city)).append(",\"coordinates\":{\"type\":\"WGS84\",\"x\":")
                    .append(wgs[0]).append(",\"y\":").append(wgs[1]).append("}}");
        }
        return s.append("]}").toString();
    }

    /**
     * Departures of a line on a date from one station towards another: the trips of that day of the
     * direction that passes the first before the second. Real times only for today's trips.
     */
    private String timetable(NetworkData.Line line, LocalDate date, NetworkData.Station from, NetworkData.Station to) {
        List<NetworkData.Trip> trips = new ArrayList<>(data.trips(date));
        trips.removeIf(t -> t.line != line || t.departs(from) < 0 || t.stops().indexOf(to) <= t.departs(from));
        trips.sort(Comparator.comparing(t -> t.time(t.departs(from))));
        boolean realTime = date.equals(LocalDate.now());
        StringBuilder s = new StringBuilder();
        for (NetworkData.Trip t : trips) {
            int i = t.departs(from);
            String plan = q(iso(t.time(i)));
            String real = realTime ? q(iso(t.time(i).plusSeconds(t.delaySeconds))) : "null";
            s.append(s.length() == 0 ? "" : ",");
            s.append("{\"tripId\":").append(q(t.href().substring(6).replace('/', '-')))
                    .append(",\"planArrival\":").append(i == 0 ? "null" : plan)
                    .append(",\"planDeparture\":").append(plan)
                    .append(",\"realTimeArrival\":").append(i == 0 ? "null" : real)
                    .append(",\"realTimeDeparture\":").append(real)
                    .append(",\"tripHref\":").append(q(t.href())).append('}');
        }
        List<NetworkData.Station> stops = line.stops(line.stops.indexOf(from) < line.stops.indexOf(to) ? 1 : 2);
        NetworkData.Station end = stops.get(stops.size() - 1);
        return "{\"timetables\":[{\"date\":" + q(date.toString()) + ",\"totalDepartures\":" + trips.size()
                + ",\"direction\":" + q(end.name + ", " + end.city) + ",\"departures\":[" + s + "]}]}";
    }

    /** Real-time departures of a station between two local times, with the service messages of its lines. */
    private String departures(NetworkData.Station station, LocalDateTime from, LocalDateTime to) {
        List<NetworkData.Trip> found = new ArrayList<>();
        for (LocalDate day = from.toLocalDate().minusDays(1); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
            for (NetworkData.Trip t : data.trips(day)) {
                int i = t.departs(station);
                if (i >= 0 && !t.time(i).isBefore(from) && !t.time(i).isAfter(to)) {
                    found.add(t);
                }
            }
        }
        found.sort(Comparator.comparing(t -> t.time(t.departs(station))));
        StringBuilder s = new StringBuilder("{\"departures\":[");
        for (NetworkData.Trip t : found) {
            NetworkData.Station end = t.stops().get(t.stops().size() - 1);
            LocalDateTime plan = t.time(t.departs(station));
            s.append(s.charAt(s.length() - 1) == '[' ? "" : ",");
            s.append("{\"real_time\":true,").append(t.line.lowFloor ? "\"platform\":\"low\"," : "")
                    .append("\"end_station\":{\"name\":").append(q(end.name)).append(",\"place\":").append(q(end.city))
                    .append("},\"line\":{\"line_name\":").append(q(t.line.name)).append(",\"transportMapping\":")
                    .append(q(t.line.type)).append(",\"colors\":").append(colors(t.line))
                    .append("},\"iso8601_time_sec\":").append(q(plan.format(RT_SECONDS)))
                    .append(",\"iso8601_real_time_sec\":").append(q(plan.plusSeconds(t.delaySeconds).format(RT_SECONDS)))
                    .append(",\"trip_href\":").append(q(t.href())).append('}');
        }
        s.append("],\"messages\":[");
        // One message per line that serves the station, its rows giving the languages.
        Map<String, List<String[]>> messages = new LinkedHashMap<>();
        for (String[] m : data.messages) {
            if (data.line(m[0]).stops.contains(station)) {
                messages.computeIfAbsent(m[0], k -> new ArrayList<>()).add(m);
            }
        }
        for (List<String[]> rows : messages.values()) {
            s.append(s.charAt(s.length() - 1) == '[' ? "" : ",");
            s.append("{\"header\":").append(texts(rows, 2)).append(",\"description\":").append(texts(rows, 3)).append('}');
        }
        return s.append("]}").toString();
    }

    /** The stops of a trip with planned and real times. */
    private String trip(NetworkData.Trip t) {
        List<NetworkData.Station> stops = t.stops();
        StringBuilder s = new StringBuilder("{\"trip\":{\"stops\":[");
        for (int i = 0; i < stops.size(); i++) {
            NetworkData.Station st = stops.get(i);
            String plan = q(t.time(i).format(RT_SECONDS));
            String real = q(t.time(i).plusSeconds(t.delaySeconds).format(RT_SECONDS));
            boolean first = i == 0;
            boolean last = i == stops.size() - 1;
            s.append(first ? "" : ",");
            s.append("{\"arrivalTimeWithSeconds\":").append(first ? "null" : plan)
                    .append(",\"departureTimeWithSeconds\":").append(last ? "null" : plan)
                    .append(",\"real_time\":\"true\",\"realArrivalTimeWithSeconds\":").append(first ? "null" : real)
                    .append(",\"realDepartureTimeWithSeconds\":").append(last ? "null" : real)
                    .append(",\"station\":{\"referenceId\":").append(q(st.ref)).append(",\"name\":").append(q(st.name))
                    .append(",\"place\":").append(q(st.city)).append("}}");
        }
        return s.append("]}}").toString();
    }

    private static String texts(List<String[]> rows, int column) {
        StringBuilder s = new StringBuilder("[");
        for (String[] m : rows) {
            s.append(s.length() == 1 ? "" : ",").append("{\"locale\":").append(q(m[1])).append(",\"text\":")
                    .append(q(m[column])).append('}');
        }
        return s.append(']').toString();
    }

    private static String colors(NetworkData.Line l) {
        return "{\"fg\":[" + l.fg[0] + "," + l.fg[1] + "," + l.fg[2] + "],\"bg\":[" + l.bg[0] + "," + l.bg[1] + ","
                + l.bg[2] + "]}";
    }

    private static String iso(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).format(ISO);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /** A JSON string literal, or null. */
    static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        if (body == null) {
            byte[] bytes = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            return;
        }
        send(exchange, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
