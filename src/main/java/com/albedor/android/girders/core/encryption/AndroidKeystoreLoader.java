package com.albedor.android.girders.core.encryption;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.encryption.keystore.KeyStoreManager;
import com.albedor.android.girders.core.encryption.keystore.KeystoreLoader;
import com.albedor.android.girders.core.io.file.AndroidAssetStorage;
import com.albedor.android.girders.core.io.file.ReadFileStorage;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link KeystoreLoader} implementation for Android, which uses the storage (assets by default) to read the keystore and certificate files.
 */
public class AndroidKeystoreLoader implements KeystoreLoader {
  /**
   * All keystore and certificate file names are resolved against this storage.
   */
  private final ReadFileStorage storage;

  /**
   * Builds a new instance using the Android Assets storage to read the files.
   */
  public AndroidKeystoreLoader() {
    this(new AndroidAssetStorage());
  }

  /**
   * Builds a new instance using the given storage to read the files.
   * @param storage the file storage
   */
  public AndroidKeystoreLoader(final ReadFileStorage storage) {
    this.storage = storage;
  }

  @Override
  public KeyStore loadKeystore(final String storeType, final String keystoreFileName, final String storePass) {
    KeyStore keyStore = null;
    // A null or empty file name returns null instead of a keystore.
    if (!StringUtils.isEmpty(keystoreFileName)) {
      try {
        GirdersApp.getInstance().getAssets();
        InputStream is = storage.openFileInput(keystoreFileName);
        // Read failures, including a wrong password, surface as an unchecked RuntimeException.
        keyStore = new KeyStoreManager(storeType).readKeystore(is, storePass);
      } catch (KeyStoreException | IOException e) {
        throw new RuntimeException("Error loading keystore", e);
      }
    }
    return keyStore;
  }


  @Override
  public KeyStore loadTrustStore(final String[] certificateFiles) {
    // read certificates
    List<Certificate> certificates = new ArrayList<>(certificateFiles.length);
    for (String certFileName : certificateFiles) {
      try {
        InputStream is = storage.openFileInput(certFileName);
        Certificate certificate = KeyStoreManager.loadX509Certificate(is);
        certificates.add(certificate);
      } catch (KeyStoreException | IOException | CertificateException e) {
        // The first unreadable certificate aborts the whole truststore.
        throw new RuntimeException(e);
      }
    }

    Certificate[] certificatesArray = certificates.toArray(new Certificate[certificates.size()]);
    try {
      // Uses the platform default keystore type. Entries get the aliases "0", "1", … in array
      // order.
      return new KeyStoreManager(KeyStore.getDefaultType()).generateKeystore(certificatesArray);
    } catch (KeyStoreException e) {
      throw new RuntimeException(e);
    }
  }
}
