/*
 * Part of a small replacement for the timetable servers the app talks to, which cannot be had here
 * (stubs/server): builds, from the data set, the networks manifest XML, the schedule bundle (a zip
 * holding Contents/Resources/HafasSQLite.db), the maps bundle (maps.xml and placeholder PDFs) and the
 * network image (a plain placeholder), and writes the app's bundled copy of them into src/main/assets.
 */
package ch.blt.mobile.android.stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The files the update manifest names, computed from the data set.
 */
final class Bundles {

    /** Fixed entry time, so that a bundle built twice is the same file. */
    private static final long ENTRY_TIME = 1704067200000L;

    private static final String NOTE = "<!-- Written by the replacement timetable server (stubs/server) from its data set. -->\n";

    private final NetworkData data;
    private byte[] scheduleZip;
    private byte[] mapsZip;

    Bundles(NetworkData data) {
        this.data = data;
    }

    String id() {
        return data.network.get("id");
    }

    /** Manifest path of the schedule bundle of a version, relative to the manifest. */
    String scheduleBundle(int version) {
        return "bundles/" + id() + "-" + data.network.get("schedule.id") + "-" + version + ".zip";
    }

    String mapsBundle() {
        return "bundles/" + id() + "-maps.zip";
    }

    /** Image path as the manifest names it; the app fetches it with "@3x" before the extension. */
    String image() {
        return "images/" + id() + ".png";
    }

    String image3x() {
        return "images/" + id() + "@3x.png";
    }

    synchronized byte[] scheduleZip() throws IOException {
        if (scheduleZip == null) {
            scheduleZip = zip(new String[] { "Contents/Resources/HafasSQLite.db" }, new byte[][] { database() });
        }
        return scheduleZip;
    }

    synchronized byte[] mapsZip() {
        if (mapsZip == null) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + NOTE + "<maps>\n");
            List<String> files = new ArrayList<>();
            List<byte[]> pdfs = new ArrayList<>();
            String open = null;
            for (String[] r : data.maps) {
                if (!r[0].equals(open)) {
                    if (open != null) {
                        xml.append("  </map>\n");
                    }
                    open = r[0];
                    xml.append("  <map id=\"").append(xml(r[0])).append("\">\n");
                    xml.append("    <url>maps/").append(xml(r[1])).append("</url>\n");
                    files.add(r[1]);
                    pdfs.add(pdf(r[3]));
                }
                xml.append("    <name lang=\"").append(r[2]).append("\">").append(xml(r[3])).append("</name>\n");
                xml.append("    <description lang=\"").append(r[2]).append("\">").append(xml(r[4]))
                        .append("</description>\n");
            }
            if (open != null) {
                xml.append("  </map>\n");
            }
            xml.append("</maps>\n");
            files.add(0, "maps.xml");
            pdfs.add(0, xml.toString().getBytes(StandardCharsets.UTF_8));
            mapsZip = zip(files.toArray(new String[0]), pdfs.toArray(new byte[0][]));
        }
        return mapsZip;
    }

    /** The network image: one solid square in the network's colour. */
    byte[] imagePng() throws IOException {
        BufferedImage image = new BufferedImage(150, 150, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int[] c = NetworkData.rgb(data.network.get("image_color"));
        g.setColor(new Color(c[0], c[1], c[2]));
        g.fillRect(15, 15, 120, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The networks manifest, naming the schedule of the given version; serverUrl (ending in "/") is
     * the base of the real-time server and the REST backend.
     */
    String manifest(String serverUrl, int version) throws IOException {
        Map<String, String> n = data.network;
        double e = 0, no = 0;
        for (NetworkData.Station s : data.stations) {
            e += s.easting / data.stations.size();
            no += s.northing / data.stations.size();
        }
        double radius = 0;
        for (NetworkData.Station s : data.stations) {
            radius = Math.max(radius, Math.hypot(s.easting - e, s.northing - no));
        }
        double[] center = NetworkData.wgs84(no, e);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + NOTE + "<networks version=\"2.0\">\n");
        el(x, "  ", "ads-display-count", "0");
        el(x, "  ", "ads-time-impression", "0");
        x.append("  <tickets-apps>\n    <ticket-app>\n");
        el(x, "      ", "id", n.get("ticket_app.id"));
        lang(x, "      ", "name", "ticket_app.name", false);
        el(x, "      ", "package", n.get("ticket_app.package"));
        el(x, "      ", "action", n.get("ticket_app.action"));
        el(x, "      ", "depStationParam", n.get("ticket_app.param"));
        x.append("    </ticket-app>\n  </tickets-apps>\n  <network id=\"").append(xml(id())).append("\">\n");
        el(x, "    ", "name", n.get("name"));
        el(x, "    ", "updated", n.get("updated").replace("-", "") + "T000000");
        el(x, "    ", "supported-platforms", n.get("platforms"));
        lang(x, "    ", "short-description", "short_description", true);
        lang(x, "    ", "general-description", "general_description", true);
        el(x, "    ", "image", image());
        el(x, "    ", "support-email", n.get("support_email"));
        el(x, "    ", "support-url", n.get("support_url"));
        el(x, "    ", "realtime-server-url", serverUrl);
        el(x, "    ", "realtime-server-url2", serverUrl);
        el(x, "    ", "realtime-network", id());
        el(x, "    ", "tickets-app-id", n.get("ticket_app.id"));
        x.append(String.format(Locale.ROOT, "    <geo>\n      <center lat=\"%.5f\" lon=\"%.5f\"/>\n", center[0], center[1]));
        el(x, "      ", "radius unit=\"km\"", String.valueOf((int) Math.ceil(radius / 1000) + 1));
        x.append("    </geo>\n    <schedule id=\"").append(xml(n.get("schedule.id")))
                .append("\" format=\"2.0\" version=\"").append(version).append("\">\n");
        // From-date at noon UTC: the app keeps its local date for any time zone from UTC-11 to UTC+11.
        el(x, "      ", "from-date", data.from().toString().replace("-", "") + "T120000");
        el(x, "      ", "to-date", data.to().toString().replace("-", "") + "T235959");
        el(x, "      ", "url2", scheduleBundle(version));
        el(x, "      ", "bytes2", String.valueOf(scheduleZip().length));
        el(x, "      ", "has-groups", n.get("schedule.has_groups"));
        el(x, "      ", "release-date", n.get("schedule.release_date"));
        lang(x, "      ", "update-title", "schedule.update_title", false);
        lang(x, "      ", "update-description", "schedule.update_description", true);
        x.append("      <maps bytes=\"").append(mapsZip().length).append("\" bundle=\"").append(mapsBundle())
                .append("\"/>\n    </schedule>\n  </network>\n</networks>\n");
        return x.toString();
    }

    private static void el(StringBuilder x, String indent, String element, String value) {
        // Text is escaped; a CDATA section is written as it is.
        x.append(indent).append('<').append(element).append('>')
                .append(value.startsWith("<![CDATA[") ? value : xml(value)).append("</")
                .append(element.split(" ")[0]).append(">\n");
    }

    /** Writes the app's bundled network (the schedule of the bundled version) into an assets directory. */
    void writeAssets(Path assets, String serverUrl) throws IOException {
        int version = Integer.parseInt(data.network.get("schedule.bundled_version"));
        write(assets.resolve("manifest.xml"), manifest(serverUrl, version).getBytes(StandardCharsets.UTF_8));
        // The installer copies "<url2>.mp3" and "<maps bundle>.mp3" from the assets.
        write(assets.resolve(scheduleBundle(version) + ".mp3"), scheduleZip());
        write(assets.resolve(mapsBundle() + ".mp3"), mapsZip());
        write(assets.resolve(image3x()), imagePng());
    }

    private static void write(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    /** Language variants "<key>.<lang>" of the network data as elements with a lang attribute. */
    private void lang(StringBuilder x, String indent, String element, String key, boolean cdata) {
        for (Map.Entry<String, String> entry : data.network.entrySet()) {
            if (entry.getKey().startsWith(key + ".") && entry.getKey().length() == key.length() + 3) {
                el(x, indent, element + " lang=\"" + entry.getKey().substring(key.length() + 1) + "\"",
                        cdata ? "<![CDATA[" + entry.getValue() + "]]>" : entry.getValue());
            }
        }
    }

    /** The schedule database with the tables and columns the app's queries read. */
    private byte[] database() throws IOException {
        File file = File.createTempFile("schedule", ".db");
        file.delete();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath())) {
            db.setAutoCommit(false);
            try (Statement st = db.createStatement()) {
                st.executeUpdate("CREATE TABLE station (id INTEGER PRIMARY KEY, name TEXT, city TEXT, "
                        + "station_icon_desc TEXT, nearby_station_radius INTEGER, has_complete_schedule INTEGER, "
                        + "ref_id TEXT, is_active INTEGER, northing REAL, easting REAL)");
                st.executeUpdate("CREATE TABLE station_group (id INTEGER PRIMARY KEY, name TEXT)");
                st.executeUpdate("CREATE TABLE station_to_station_group_xref (station_id INTEGER, station_group_id INTEGER)");
                st.executeUpdate("CREATE TABLE line (id TEXT PRIMARY KEY, name TEXT, bg_color_r REAL, bg_color_g REAL, "
                        + "bg_color_b REAL, fg_color_r REAL, fg_color_g REAL, fg_color_b REAL, agency TEXT)");
                st.executeUpdate("CREATE TABLE traversal (id INTEGER PRIMARY KEY, line_id TEXT, start_times TEXT, "
                        + "availability BLOB, vehicle_type TEXT, stop_station_id INTEGER, low_platform INTEGER)");
                st.executeUpdate("CREATE TABLE schedule (traversal_id INTEGER, station_id INTEGER, traversal_order INTEGER, "
                        + "arrival_time INTEGER, time INTEGER, is_end_station INTEGER)");
                st.executeUpdate("CREATE INDEX schedule_station ON schedule (station_id)");
                st.executeUpdate("CREATE INDEX schedule_traversal ON schedule (traversal_id)");
            }
            List<String> groups = new ArrayList<>();
            try (PreparedStatement station = db.prepareStatement("INSERT INTO station VALUES (?,?,?,?,?,1,?,1,?,?)");
                    PreparedStatement xref = db.prepareStatement("INSERT INTO station_to_station_group_xref VALUES (?,?)")) {
                for (NetworkData.Station s : data.stations) {
                    // The line icon names the lines that serve the station, by line id.
                    StringJoiner icon = new StringJoiner(":");
                    for (NetworkData.Line l : data.lines) {
                        if (l.stops.contains(s)) {
                            icon.add(l.id);
                        }
                    }
                    insert(station, s.id, s.name, s.city, icon.toString(), s.radius, s.ref, s.northing, s.easting);
                    if (!groups.contains(s.city)) {
                        groups.add(s.city);
                    }
                    insert(xref, s.id, groups.indexOf(s.city) + 1);
                }
            }
            try (PreparedStatement group = db.prepareStatement("INSERT INTO station_group VALUES (?,?)")) {
                for (int i = 0; i < groups.size(); i++) {
                    insert(group, i + 1, groups.get(i));
                }
            }
            try (PreparedStatement line = db.prepareStatement("INSERT INTO line VALUES (?,?,?,?,?,?,?,?,?)")) {
                for (NetworkData.Line l : data.lines) {
                    insert(line, l.id, l.name, l.bg[0] / 255.0, l.bg[1] / 255.0, l.bg[2] / 255.0,
                            l.fg[0] / 255.0, l.fg[1] / 255.0, l.fg[2] / 255.0, l.agency);
                }
            }
            try (PreparedStatement traversal = db.prepareStatement("INSERT INTO traversal VALUES (?,?,?,?,?,?,?)");
                    PreparedStatement schedule = db.prepareStatement("INSERT INTO schedule VALUES (?,?,?,?,?,?)")) {
                int id = 0;
                for (NetworkData.Service s : data.services) {
                    for (int direction = 1; direction <= 2; direction++) {
                        List<NetworkData.Station> stops = s.line.stops(direction);
                        StringJoiner starts = new StringJoiner(",");
                        for (int start : s.starts()) {
                            starts.add(String.valueOf(start));
                        }
                        insert(traversal, ++id, s.line.id, starts.toString(), availability(s.days), s.line.type,
                                stops.get(stops.size() - 1).id, s.line.lowFloor ? 1 : 0);
                        for (int i = 0; i < stops.size(); i++) {
                            // The terminus has an arrival only.
                            boolean end = i == stops.size() - 1;
                            int minute = s.line.minute(direction, i);
                            insert(schedule, id, stops.get(i).id, i, minute, end ? -1 : minute, end ? 1 : 0);
                        }
                    }
                }
            }
            db.commit();
        } catch (SQLException e) {
            throw new IOException("Error building the schedule database", e);
        }
        try {
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    private static void insert(PreparedStatement insert, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            insert.setObject(i + 1, values[i]);
        }
        insert.executeUpdate();
    }

    /**
     * Days a traversal runs: one 0 byte for every day; else bit n (byte n / 8, most significant bit
     * first) for the day n - 2 days after the schedule's first day, up to three days past its last.
     */
    private byte[] availability(Set<DayOfWeek> days) {
        if (days.size() == 7) {
            return new byte[1];
        }
        LocalDate from = data.from();
        int bits = (int) ChronoUnit.DAYS.between(from, data.to()) + 6;
        byte[] bytes = new byte[bits / 8 + 1];
        for (int n = 2; n < bits; n++) {
            if (days.contains(from.plusDays(n - 2).getDayOfWeek())) {
                bytes[n / 8] |= (byte) (0x80 >> (n % 8));
            }
        }
        return bytes;
    }

    /** A one-page placeholder PDF showing the map's name. */
    private static byte[] pdf(String title) {
        String text = "BT /F1 24 Tf 60 780 Td (" + title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R "
                    + "/Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] zip(String[] names, byte[][] contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < names.length; i++) {
                ZipEntry entry = new ZipEntry(names[i]);
                entry.setTime(ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write(contents[i]);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
