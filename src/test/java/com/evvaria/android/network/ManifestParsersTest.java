/*
 * Robolectric checks of the network manifest and maps parsers. TestManifest builds a manifest XML
 * for the given server and platform list, which is parsed into networks with their schedules and
 * ticket app. Any manifest without a usable network parses to null. Further tests install the
 * manifest and read it back through NetworksManager, round-trip a network through JSON, and filter
 * duplicate schedules through the schedule manager. Maps XML gives only the maps that have a URL.
 */
package com.evvaria.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvaria.android.App;
import com.evvaria.android.TestManifest;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.network.model.Map;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.storage.InternalStorage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestParsersTest {

    /**
     * Base server URL written into the manifest; the real-time URLs expected below are built from
     * it.
     */
    private static final String SERVER = "http://127.0.0.1:8089/";

    @Test
    public void manifestXmlGivesNetworksSchedulesAndTicketApps() {
        // The network is offered for "ios,android", so it is kept on Android.
        NetworksManifest manifest = TestManifest.parse(TestManifest.manifestXml(SERVER, "ios,android"));

        assertEquals(2.0f, manifest.getVersion(), 0f);
        Network network = manifest.getNetworks().get(0);
        assertEquals("net1", network.getId());
        assertEquals("Net One", network.getName());
        // The image path is kept as written, including its @3x suffix.
        assertEquals("images/net1@3x.png", network.getImage());
        assertEquals("Kurz", network.getShortDescription("de"));
        // The line break inside the general description survives parsing. There is no French short
        // description, and it comes back null rather than falling back to another language.
        assertEquals("Zeile 1\nZeile 2", network.getGeneralDescription("fr"));
        assertNull(network.getShortDescription("fr"));
        assertEquals(47.48, network.getLatitude(), 1e-9);
        assertEquals(20000, network.getRadius());
        // The real-time URL is the server base plus "rt/".
        assertEquals(SERVER + "rt/", network.getRealTimeServerUrl());
        assertEquals("org.example.tickets", network.getTicketApp().getPackageName());

        Schedule schedule = network.getSchedules().get(0);
        assertEquals("2024", schedule.getId());
        assertEquals(3, schedule.getVersion());
        assertEquals(TestManifest.SCHEDULE_URL, schedule.getUrl());
        assertFalse(schedule.hasGroups());
        assertEquals("bundles/net1-maps.zip", schedule.getMapsBundleUrl());
        assertEquals("Neu", schedule.getUpdateTitle("de"));
        // The start is cut to local midnight through onlyDate, while the end keeps its exact
        // second, 23:59:59 UTC.
        assertEquals(TimeUtils.onlyDate(Instant.parse("2024-01-01T00:00:00Z").toEpochMilli()), schedule.getFrom());
        assertEquals(Instant.parse("2035-12-31T23:59:59Z").toEpochMilli(), schedule.getTo());
        // Each parsed schedule points back to the network that holds it.
        assertEquals(network, schedule.getNetwork());
    }

    @Test
    public void manifestWithoutUsableNetworkParsesToNull() {
        String good = TestManifest.manifestXml(SERVER, "android");
        // Each of these makes the result null. The network may be offered only on ios, lack the
        // <url2> element holding the schedule URL, or have its only schedule end in 2023. The
        // document may have a DOCTYPE declaration or be truncated XML.
        assertNull(TestManifest.parse(TestManifest.manifestXml(SERVER, "ios")));
        assertNull(TestManifest.parse(good.replace("<url2>" + TestManifest.SCHEDULE_URL + "</url2>", "")));
        assertNull(TestManifest.parse(good.replace("20351231T235959", "20231231T235959")));
        assertNull(TestManifest.parse(good.replace("<networks", "<!DOCTYPE networks [<!ENTITY x \"y\">]>\n<networks")));
        assertNull(TestManifest.parse("<networks><network"));
    }

    @Test
    public void installedManifestIsStoredAndReadBack() {
        // Installing writes the INSTALLED_NETWORKS file, which NetworksManager reads back below.
        TestManifest.install(SERVER);
        assertTrue(InternalStorage.exists(InternalStorage.INSTALLED_NETWORKS));

        NetworksManifest read = new NetworksManager().getInstalledNetworksManifest();
        Network network = read.getNetworks().get(0);
        assertEquals("net1", network.getId());
        // The second real-time URL is the bare server base, and the real-time network name equals
        // the network id.
        assertEquals(SERVER, network.getRealTimeServerUrl2());
        assertEquals("net1", network.getRealTimeNetwork());
        Schedule schedule = network.getSchedules().get(0);
        assertEquals(TestManifest.SCHEDULE_URL, schedule.getUrl());
        assertFalse(schedule.hasGroups());
        assertEquals(network, schedule.getNetwork());
    }

    @Test
    public void networkJsonWithoutCoordinatesAndTicketAppIsSavedAndUnchangedByItself() throws Exception {
        // The network is serialized and coordinates and ticket app are removed, to check that
        // fromJson accepts a network without them.
        JSONObject json = TestManifest.parse(TestManifest.manifestXml(SERVER, "android")).getNetworks().get(0).serializeToJson();
        json.remove("longitude");
        json.remove("latitude");
        json.remove("ticketApp");
        Network network = Network.fromJson(json);
        // A missing latitude is serialized as 0.
        assertEquals(0, network.serializeToJson().getDouble("latitude"), 0);
        // Updating a network from identical data reports no change.
        assertFalse(network.updateNetworkInfo(Network.fromJson(json)));
    }

    @Test
    public void olderScheduleIsDroppedBesideANewerOneOfTheSameId() throws Exception {
        String xml = TestManifest.manifestXml(SERVER, "android");
        // Cuts out the text of the schedule element, from its indented start tag up to the closing
        // network tag. It is then appended again with version 2, so both entries share one id.
        String schedule = xml.substring(xml.indexOf("    <schedule"), xml.indexOf("  </network>"));
        NetworksManifest manifest = TestManifest.parse(xml.replace(schedule, schedule + schedule.replace("version=\"3\"", "version=\"2\"")));
        // Only the newer entry, version 3, remains active at the current time.
        List<Schedule> active = App.getInstance().getScheduleManager().getActiveSchedules(
                manifest.getNetworks().get(0).getSchedules(), System.currentTimeMillis(), false);
        assertEquals(1, active.size());
        assertEquals(3, active.get(0).getVersion());
    }

    @Test
    public void mapsXmlGivesMapsWithUrl() {
        // m1 sits inside a group and has a URL; m2 sits directly under maps without one. Only m1
        // is returned, so grouped maps are read and maps without a URL are dropped.
        String xml = "<maps><group><map id=\"m1\"><name lang=\"de\">Netzplan</name>"
                + "<description lang=\"de\">Alle Linien</description><url>pdf/netz.pdf</url></map></group>"
                + "<map id=\"m2\"><name lang=\"de\">Ohne Datei</name></map></maps>";
        List<Map> maps = MapsParser.parse(stream(xml), "Net One");
        assertEquals(1, maps.size());
        assertEquals("m1", maps.get(0).getId());
        assertEquals("Netzplan", maps.get(0).getName("de"));
        assertEquals("Alle Linien", maps.get(0).getDescription("de"));
        assertEquals("pdf/netz.pdf", maps.get(0).getUrl());

        // Truncated maps XML gives null rather than an empty list.
        assertNull(MapsParser.parse(stream("<maps><map>"), "Net One"));
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
