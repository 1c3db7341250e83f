package com.albedor.android.girders.core.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.albedor.android.girders.core.encryption.keystore.KeyStoreManager;
import com.albedor.android.girders.core.io.file.ClasspathResourcesStorage;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeystoreTest {

    private final AndroidKeystoreLoader loader = new AndroidKeystoreLoader(new ClasspathResourcesStorage());

    @Test
    public void loadsKeystoreAndTruststoreAndWritesThemBack() throws Exception {
        KeyStore keystore = loader.loadKeystore("PKCS12", "girders/server.p12", "secret");
        Certificate certificate = keystore.getCertificate("server");
        KeyStore truststore = loader.loadTrustStore(new String[] {"girders/server.pem"});
        assertEquals(certificate, truststore.getCertificate("0"));

        KeyStoreManager manager = new KeyStoreManager("PKCS12");
        PrivateKey key = (PrivateKey) keystore.getKey("server", "secret".toCharArray());
        KeyStore generated = manager.generateKeystore("pw", "client", key, new Certificate[] {certificate});
        KeyStore reread = manager.readKeystore(manager.writeKeystore(generated, "pw"), "pw");
        assertEquals(key, reread.getKey("client", "pw".toCharArray()));
    }

    @Test
    public void errorPaths() throws Exception {
        assertNull(loader.loadKeystore("PKCS12", "", "secret"));
        try {
            loader.loadKeystore("PKCS12", "girders/server.p12", "wrong");
            fail();
        } catch (RuntimeException e) {
            assertEquals(KeyStoreException.class, e.getCause().getClass());
        }
        try {
            new AndroidKeystoreLoader().loadTrustStore(new String[] {"missing.pem"});
            fail();
        } catch (RuntimeException e) {
            assertNotNull(e.getCause());
        }
    }
}
