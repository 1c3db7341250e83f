/*
 * Part of a small replacement for the timetable servers the app talks to, which cannot be had here
 * (stubs/server): the network data set, read from the CSV files under src/main/resources/network/,
 * and the trips it gives. The server's answers and the app's bundled network are computed from it.
 */
package ch.blt.mobile.android.stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data set of one small network: stations, lines with their stops, trips (services), delays,
 * service messages and maps.
 */
final class NetworkData {

    static final class Station {
        int id;
        String ref, name, city;
        double easting, northing;
        int radius;
    }

    static final class Line {
        String id, name, type, agency;
        int[] bg, fg;
        boolean lowFloor;
        final List<Station> stops = new ArrayList<>();
        final List<Integer> minutes = new ArrayList<>();

        /** Stops of direction 1 (as listed) or 2 (backwards). */
        List<Station> stops(int direction) {
            List<Station> list = new ArrayList<>(stops);
            if (direction == 2) {
                Collections.reverse(list);
            }
            return list;
        }

        /** Minutes from the first stop to the stop at index i of the direction. */
        int minute(int direction, int i) {
            int last = minutes.size() - 1;
            return direction == 1 ? minutes.get(i) : minutes.get(last) - minutes.get(last - i);
        }
    }

    static final class Service {
        Line line;
        Set<DayOfWeek> days;
        int first, last, every;

        List<Integer> starts() {
            List<Integer> list = new ArrayList<>();
            for (int m = first; m <= last; m += every) {
                list.add(m);
            }
            return list;
        }
    }

    /** One run of a line in one direction on one service day, leaving its first stop at start (minutes). */
    static final class Trip {
        final Line line;
        final int direction, start;
        final LocalDate day;
        final int delaySeconds;

        Trip(Line line, int direction, LocalDate day, int start, int delaySeconds) {
            this.line = line;
            this.direction = direction;
            this.day = day;
            this.start = start;
            this.delaySeconds = delaySeconds;
        }

        List<Station> stops() {
            return line.stops(direction);
        }

        /** Index of the station among the trip's stops where it departs (not at the terminus), or -1. */
        int departs(Station station) {
            int i = stops().indexOf(station);
            return i < line.stops.size() - 1 ? i : -1;
        }

        /** Planned time at the stop at index i of the trip's direction. */
        LocalDateTime time(int i) {
            return day.atStartOfDay().plusMinutes(start + line.minute(direction, i));
        }

        String href() {
            return "trips/" + line.id + "/" + direction + "/" + day.toString().replace("-", "") + "/" + start;
        }
    }

    final Map<String, String> network = new LinkedHashMap<>();
    final List<Station> stations = new ArrayList<>();
    final List<Line> lines = new ArrayList<>();
    final List<Service> services = new ArrayList<>();
    final List<String[]> delays = new ArrayList<>();
    final List<String[]> messages = new ArrayList<>();
    final List<String[]> maps = new ArrayList<>();

    static NetworkData load() throws IOException {
        NetworkData d = new NetworkData();
        for (String[] r : read("network.csv")) {
            d.network.put(r[0], r[1]);
        }
        for (String[] r : read("stations.csv")) {
            Station s = new Station();
            s.id = Integer.parseInt(r[0]);
            s.ref = r[1];
            s.name = r[2];
            s.city = r[3];
            s.easting = Double.parseDouble(r[4]);
            s.northing = Double.parseDouble(r[5]);
            s.radius = Integer.parseInt(r[6]);
            d.stations.add(s);
        }
        for (String[] r : read("lines.csv")) {
            Line l = new Line();
            l.id = r[0];
            l.name = r[1];
            l.type = r[2];
            l.agency = r[3];
            l.bg = rgb(r[4]);
            l.fg = rgb(r[5]);
            l.lowFloor = "1".equals(r[6]);
            d.lines.add(l);
        }
        for (String[] r : read("routes.csv")) {
            Line l = d.line(r[0]);
            l.stops.add(d.station(Integer.parseInt(r[1])));
            l.minutes.add(Integer.parseInt(r[2]));
        }
        for (String[] r : read("services.csv")) {
            Service s = new Service();
            s.line = d.line(r[0]);
            s.days = days(r[1]);
            s.first = minutes(r[2]);
            s.last = minutes(r[3]);
            s.every = Integer.parseInt(r[4]);
            d.services.add(s);
        }
        d.delays.addAll(read("delays.csv"));
        d.messages.addAll(read("messages.csv"));
        d.maps.addAll(read("maps.csv"));
        return d;
    }

    Line line(String id) {
        for (Line l : lines) {
            if (l.id.equals(id)) {
                return l;
            }
        }
        return null;
    }

    Station station(int id) {
        for (Station s : stations) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    Station station(String ref) {
        for (Station s : stations) {
            if (s.ref.equals(ref)) {
                return s;
            }
        }
        return null;
    }

    LocalDate from() {
        return LocalDate.parse(network.get("schedule.from"));
    }

    LocalDate to() {
        return LocalDate.parse(network.get("schedule.to"));
    }

    boolean runs(Service s, LocalDate day) {
        return s.days.contains(day.getDayOfWeek()) && !day.isBefore(from()) && !day.isAfter(to());
    }

    /** Delay in seconds of the trip of a line and direction that leaves its first stop at start (minutes). */
    int delay(Line line, int direction, int start) {
        for (String[] r : delays) {
            if (r[0].equals(line.id) && Integer.parseInt(r[1]) == direction
                    && start >= minutes(r[2]) && start <= minutes(r[3])) {
                return Integer.parseInt(r[4]);
            }
        }
        return 0;
    }

    /** All trips of the given service day. */
    List<Trip> trips(LocalDate day) {
        List<Trip> trips = new ArrayList<>();
        for (Service s : services) {
            if (runs(s, day)) {
                for (int direction = 1; direction <= 2; direction++) {
                    for (int start : s.starts()) {
                        trips.add(new Trip(s.line, direction, day, start, delay(s.line, direction, start)));
                    }
                }
            }
        }
        return trips;
    }

    /** The trip a href of Trip.href() names, or null. */
    Trip trip(String lineId, int direction, LocalDate day, int start) {
        for (Trip t : trips(day)) {
            if (t.line.id.equals(lineId) && t.direction == direction && t.start == start) {
                return t;
            }
        }
        return null;
    }

    /** "1-5" or "1,3,6": ISO weekdays, 1 = Monday. */
    static Set<DayOfWeek> days(String text) {
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        for (String part : text.split(",")) {
            String[] range = part.split("-");
            int a = Integer.parseInt(range[0].trim());
            int b = Integer.parseInt(range[range.length - 1].trim());
            for (int i = a; i <= b; i++) {
                days.add(DayOfWeek.of(i));
            }
        }
        return days;
    }

    static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static int[] rgb(String hex) {
        int c = Integer.parseInt(hex.substring(1), 16);
        return new int[] { (c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff };
    }

    /** CH1903 (LV03) to WGS84 {latitude, longitude}, the approximate formulas of swisstopo. */
    static double[] wgs84(double northing, double easting) {
        double x = (northing - 200000) / 1000000;
        double y = (easting - 600000) / 1000000;
        double lat = 16.9023892 + 3.238272 * x - 0.270978 * y * y - 0.002528 * x * x
                - 0.0447 * y * y * x - 0.0140 * x * x * x;
        double lon = 2.6779094 + 4.728982 * y + 0.791484 * y * x + 0.1306 * y * x * x - 0.0436 * y * y * y;
        return new double[] { lat * 100 / 36, lon * 100 / 36 };
    }

    /** Rows of a CSV file of the data set: ';' separated, '#' lines and the header line skipped. */
    private static List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (InputStream in = NetworkData.class.getResourceAsStream("/network/" + name)) {
            if (in == null) {
                throw new IOException("Missing data file " + name);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            boolean header = true;
            for (String line; (line = reader.readLine()) != null;) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                if (header) {
                    header = false;
                    continue;
                }
                rows.add(line.split(";", -1));
            }
        }
        return rows;
    }
}
