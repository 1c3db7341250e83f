/*
 * Builds the parent HTTP client with a scheme registry that sends plain http to port 80 and https
 * to port 443 through an SSL socket factory. The constructors chain down to the parent
 * constructor. On the way they load an optional client keystore and an optional truststore from
 * the configuration through a KeystoreLoader. The parent constructor calls createSchemeRegistry,
 * which builds the SSL factory from those stores and the hostname verifier. Subclasses can
 * override the factory and verifier hooks.
 */
package com.albedor.android.girders.core.network.http;

import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.conn.ssl.TrustStrategy;
import ch.boye.httpclientandroidlib.conn.ssl.X509HostnameVerifier;

import com.albedor.android.girders.core.encryption.keystore.KeystoreLoader;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.commons.lang3.StringUtils;

public class ApacheClientHTTPS extends ApacheClientHTTP {
    
    /**
     * Constructor that creates the client with the given configuration.
     *
     * @param configuration the <code>HttpConfiguration</code>
     */
    public ApacheClientHTTPS(HttpConfiguration configuration) {
        // Passes no loader, so with this constructor the configuration must not ask for a client
        // certificate or for server trust.
        this(configuration, null);
    }

    public ApacheClientHTTPS(HttpConfiguration configuration, KeystoreLoader keystoreLoader) {
        // The helper is static because arguments to this(...) are evaluated before the object
        // exists and cannot call instance methods.
        this(configuration, keystoreLoader, getKeystore(configuration, keystoreLoader));
    }

    private ApacheClientHTTPS(HttpConfiguration configuration, KeystoreLoader keystoreLoader, KeyStoreAndPassword keyStoreAndPassword) {
        // A null pair, meaning client certificates are off, becomes a null keystore and a null
        // password.
        this(configuration, keystoreLoader, keyStoreAndPassword != null ? keyStoreAndPassword.keystore : null, 
                keyStoreAndPassword != null ? keyStoreAndPassword.password : null);
    }

    public ApacheClientHTTPS(HttpConfiguration configuration, KeystoreLoader keystoreLoader,
            KeyStore keystore, String keystorePassword) {
        this(configuration, keystore, keystorePassword, getTruststore(configuration, keystoreLoader));
    }

    public ApacheClientHTTPS(HttpConfiguration configuration, KeyStore keystore, String keystorePassword,
            KeyStore truststore) {
        super(configuration, keystore, keystorePassword, truststore);
    }
    
    private static KeyStoreAndPassword getKeystore(HttpConfiguration configuration, KeystoreLoader keystoreLoader) {
        KeyStoreAndPassword keyStoreAndPassword = null;
        // The password is decrypted and the keystore loaded only when client certificates are
        // enabled; otherwise the method returns null.
        if (configuration.getEnableClientCertificate())
        {
            String keystorePassword = configuration.getDecryptedKeystorePassword();
            KeyStore keystore = keystoreLoader.loadKeystore(configuration.getKeystoreType(), configuration.getKeystoreFilename(), keystorePassword);
            keyStoreAndPassword = new KeyStoreAndPassword(keystore, keystorePassword);
        }
        return keyStoreAndPassword;
    }
    
    private static KeyStore getTruststore(HttpConfiguration configuration, KeystoreLoader keystoreLoader) {
        KeyStore truststore = null;
        // Stays null unless server trust is enabled and at least one certificate filename is set;
        // a null truststore is passed on to the SSL factory as is.
        if (configuration.getEnableServerTrust())
        {
            String serverCertificatesFilenames = configuration.getServerCertificates();
            if (!StringUtils.isEmpty(serverCertificatesFilenames))
            {
                truststore = keystoreLoader.loadTrustStore(splitFilenames(serverCertificatesFilenames));
            }
        }
        return truststore;
    }
    
    @Override
    protected SchemeRegistry createSchemeRegistry(HttpConfiguration configuration, KeyStore keystore,
            String keystorePassword, KeyStore truststore) {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        // Runs while the parent constructor is still executing, using the stores handed down the
        // constructor chain.
        registry.register(new Scheme("https", 443, createSslSocketFactory(configuration, keystore, 
                keystorePassword, truststore)));
        return registry;
    }

    protected SSLSocketFactory createSslSocketFactory(HttpConfiguration configuration, KeyStore keystore,
            String keystorePassword, KeyStore truststore) {
        // Supplies no extra trust strategy, so the decision rests on the truststore and the
        // library's own checks.
        return createSslSocketFactory(configuration, keystore, keystorePassword, truststore, null);
    }

    protected SSLSocketFactory createSslSocketFactory(HttpConfiguration configuration, KeyStore keystore,
            String keystorePassword, KeyStore truststore, TrustStrategy trustStrategy) {
        try {
            // Passes null for the protocol name and the random source; the keystore and its
            // password supply the client certificate, if any.
            SSLSocketFactory sslSocketFactory = new SSLSocketFactory(null, keystore, keystorePassword, 
                    truststore, null, trustStrategy, createHostnameVerifier(configuration));
            return sslSocketFactory;
        } catch (RuntimeException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | 
                KeyManagementException e) {
            // Checked key and algorithm errors are rethrown unchecked, so they surface from
            // whichever constructor built this client.
            throw new RuntimeException(e);
        }
    }
    
    protected X509HostnameVerifier createHostnameVerifier(HttpConfiguration configuration) {
        return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
    }

    
    /**
     * For example, "a.crt;b.crt" gives two names and "a.crt" gives one. Split drops trailing empty
     * parts, so "a.crt;" also gives one.
     */
    private static String[] splitFilenames(String filenames) {
        return filenames.contains(";") ? filenames.split(";") : new String [] { filenames };
    }
    
    /**
     * Holds the keystore and its password together, so one static call can feed both constructor
     * arguments at 438.
     */
    private static final class KeyStoreAndPassword {
        private final KeyStore keystore;
        private final String password;

        public KeyStoreAndPassword(KeyStore keystore, String password) {
            super();
            this.keystore = keystore;
            this.password = password;
        }
    }

}
