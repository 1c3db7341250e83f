/*
 * Reads the HTTP client settings once, when from() is called, into final fields, so an instance
 * never changes afterwards. Each scalar goes through getBoolean, getInt or getString, which return
 * the built-in default when the config is null or lacks the key. The authCredentials entries are
 * turned into AuthCredentials objects and exposed as a read-only list.
 */
package com.albedor.android.girders.core.network.http;

import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings of the HTTP client, read from a config whose keys are the names of the getters without
 * "get" (e.g. socketTimeout = 30000). A missing key, or a null config, gives the default.
 * <p>
 * authCredentials is a list of objects with url, port, username and password; "ANY" as url or
 * port matches any host or port.
 */
public class HttpConfiguration {

    private final boolean supportEncodedStreams;
    private final boolean enableHttpAuthentication;
    private final boolean handleRedirections;
    private final boolean enableClientCertificate;
    private final boolean enableServerTrust;
    private final List<AuthCredentials> authCredentials = new ArrayList<AuthCredentials>();
    private final int maxConnectionsPerRoute;
    private final int maxConnectionsTotal;
    private final int connectionTimeout;
    private final int socketTimeout;
    private final String charset;
    private final String keystorePassword;
    private final String keystoreType;
    private final String keystoreFilename;
    private final String serverCertificates;

    /**
     * A key that is present but has the wrong type, such as socketTimeout = "abc", makes Typesafe
     * Config throw instead of falling back to the default.
     */
    private HttpConfiguration(Config config) {
        supportEncodedStreams = getBoolean(config, "supportEncodedStreams", true);
        enableHttpAuthentication = getBoolean(config, "enableHttpAuthentication", false);
        handleRedirections = getBoolean(config, "handleRedirections", true);
        enableClientCertificate = getBoolean(config, "enableClientCertificate", false);
        enableServerTrust = getBoolean(config, "enableServerTrust", false);
        // With no config at all the pool allows 5 connections per route and 20 in total.
        maxConnectionsPerRoute = getInt(config, "maxConnectionsPerRoute", 5);
        maxConnectionsTotal = getInt(config, "maxConnectionsTotal", 20);
        // Example: socketTimeout = 10000 in the config and no connectionTimeout gives a connection
        // timeout of 30000 and a socket timeout of 10000.
        connectionTimeout = getInt(config, "connectionTimeout", 30000);
        socketTimeout = getInt(config, "socketTimeout", 30000);
        charset = getString(config, "charset", "UTF-8");
        // No default, so without the key the keystore password and file name are null.
        keystorePassword = getString(config, "keystorePassword", null);
        keystoreType = getString(config, "keystoreType", "PKCS12");
        keystoreFilename = getString(config, "keystoreFilename", null);
        serverCertificates = getString(config, "serverCertificates", null);
        // Each entry must hold all four keys, because getString throws on a missing path. The port
        // is read as a string, so it can also hold "ANY".
        if (config != null && config.hasPath("authCredentials")) {
            for (Config credentials : config.getConfigList("authCredentials")) {
                authCredentials.add(new AuthCredentials(credentials.getString("url"), credentials.getString("port"),
                        credentials.getString("username"), credentials.getString("password")));
            }
        }
    }

    /**
     * @param config the HTTP settings, or null for the defaults
     */
    public static HttpConfiguration from(Config config) {
        return new HttpConfiguration(config);
    }

    /**
     * The null check runs before hasPath, so a null config never gets dereferenced and simply
     * yields the default.
     */
    private static boolean getBoolean(Config config, String path, boolean defaultValue) {
        return config != null && config.hasPath(path) ? config.getBoolean(path) : defaultValue;
    }

    private static int getInt(Config config, String path, int defaultValue) {
        return config != null && config.hasPath(path) ? config.getInt(path) : defaultValue;
    }

    private static String getString(Config config, String path, String defaultValue) {
        return config != null && config.hasPath(path) ? config.getString(path) : defaultValue;
    }

    public boolean getSupportEncodedStreams() {
        return supportEncodedStreams;
    }

    public boolean getEnableHttpAuthentication() {
        return enableHttpAuthentication;
    }

    public boolean getHandleRedirections() {
        return handleRedirections;
    }

    public boolean getEnableClientCertificate() {
        return enableClientCertificate;
    }

    public boolean getEnableServerTrust() {
        return enableServerTrust;
    }

    public Iterable<AuthCredentials> getAuthCredentials() {
        // A read-only view, so callers cannot change the credentials.
        return Collections.unmodifiableList(authCredentials);
    }

    public int getMaxConnectionsPerRoute() {
        return maxConnectionsPerRoute;
    }

    public int getMaxConnectionsTotal() {
        return maxConnectionsTotal;
    }

    /**
     * @return milliseconds; 0 waits indefinitely
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * @return milliseconds; 0 waits indefinitely
     */
    public int getSocketTimeout() {
        return socketTimeout;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * @return the keystore password in plain text, as configured
     */
    public String getDecryptedKeystorePassword() {
        return keystorePassword;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public String getKeystoreFilename() {
        return keystoreFilename;
    }

    /**
     * @return the certificate file names, separated by ";"
     */
    public String getServerCertificates() {
        return serverCertificates;
    }

    /**
     * Basic authentication credentials for a host and port.
     */
    public static class AuthCredentials {
        private final String url;
        private final String port;
        private final String username;
        private final String password;

        AuthCredentials(String url, String port, String username, String password) {
            this.url = url;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        public String getUrl() {
            return url;
        }

        public String getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
