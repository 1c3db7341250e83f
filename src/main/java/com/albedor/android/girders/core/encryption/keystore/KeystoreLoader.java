package com.albedor.android.girders.core.encryption.keystore;

import java.security.KeyStore;

/**
 * Loads the client keystore and the truststore for HTTPS.
 */
public interface KeystoreLoader {

  KeyStore loadKeystore(String storeType, String keystoreFileName, String storePass);

  KeyStore loadTrustStore(String[] certificateFiles);
}
