/*
 * Builds the XML of an update manifest with one network and one schedule, putting the caller's
 * server base URL into both real-time URLs and the caller's platform list into the supported
 * platforms. The parse method turns such XML into a NetworksManifest through the app's own parser.
 * The install method parses a manifest that lists android, stores it as the installed manifest
 * through the app's NetworksManager, and returns it as read back. Tests call install with their
 * local server's base URL so that the app's clients send their requests to that server.
 */
package com.evvaria.android;

import com.evvaria.android.network.NetworksManifestParser;
import com.evvaria.android.network.model.NetworksManifest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test data: an update manifest with one network, and its installation.
 */
public final class TestManifest {

    /**
     * This is the schedule's url2 value, exposed so that tests can recognise requests for the
     * schedule file.
     */
    public static final String SCHEDULE_URL = "net1-2024-3";

    private TestManifest() {
    }

    /**
     * serverUrl is concatenated as it stands, so it needs a trailing '/': the first real-time URL
     * is the base followed by "rt/", and the second is the bare base. The platforms string is
     * inserted verbatim between the tags.
     */
    public static String manifestXml(String serverUrl, String platforms) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<networks version=\"2.0\">\n"
                + "  <tickets-apps>\n    <ticket-app><id>net1-tickets</id><name lang=\"de\">Billette</name>"
                + "<package>org.example.tickets</package></ticket-app>\n  </tickets-apps>\n"
                + "  <network id=\"net1\">\n    <name>Net One</name>\n"
                + "    <supported-platforms>" + platforms + "</supported-platforms>\n"
                + "    <short-description lang=\"de\"><![CDATA[Kurz]]></short-description>\n"
                + "    <general-description lang=\"de\"><![CDATA[Zeile 1\\nZeile 2]]></general-description>\n"
                + "    <image>images/net1.png</image>\n"
                + "    <realtime-server-url>" + serverUrl + "rt/</realtime-server-url>\n"
                + "    <realtime-server-url2>" + serverUrl + "</realtime-server-url2>\n"
                + "    <realtime-network>net1</realtime-network>\n"
                + "    <tickets-app-id>NET1-TICKETS</tickets-app-id>\n"
                + "    <geo>\n      <center lat=\"47.48\" lon=\"7.73\"/>\n      <radius unit=\"km\">20</radius>\n    </geo>\n"
                + "    <schedule id=\"2024\" format=\"2.0\" version=\"3\">\n"
                + "      <from-date>20240101T000000</from-date>\n      <to-date>20351231T235959</to-date>\n"
                + "      <url2>" + SCHEDULE_URL + "</url2>\n      <bytes2>1234</bytes2>\n      <has-groups>0</has-groups>\n"
                + "      <update-title lang=\"de\">Neu</update-title>\n"
                + "      <maps bytes=\"99\" bundle=\"bundles/net1-maps.zip\"/>\n"
                + "    </schedule>\n  </network>\n</networks>\n";
    }

    /**
     * The XML is encoded as UTF-8, matching its own declaration.
     */
    public static NetworksManifest parse(String xml) {
        return NetworksManifestParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Installs the network as the installer leaves it: the manifest stored as the installed one.
     */
    public static NetworksManifest install(String serverUrl) {
        // The platform list includes android, so the network qualifies for this platform.
        NetworksManifest manifest = parse(manifestXml(serverUrl, "ios,android"));
        // The manifest is stored and then read back, so callers get the object the manager holds
        // rather than the freshly parsed one.
        App.getInstance().getNetworksManager().storeInstalledNetworksManifest(manifest);
        return App.getInstance().getNetworksManager().getInstalledNetworksManifest();
    }
}
