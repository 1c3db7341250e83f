package com.albedor.android.girders.core.encryption.keystore;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to serialize/deserialize keystores and certificates.
 */
public class KeyStoreManager {

  private final String keyStoreType;

  public KeyStoreManager(final String keyStoreType) {
    // A null or empty type fails here with IllegalArgumentException. An unknown type only fails
    // later, when KeyStore.getInstance runs.
    Preconditions.checkArgument(!StringUtils.isEmpty(keyStoreType), "No keystore type specified");
    this.keyStoreType = keyStoreType;
  }

  /**
   * Generates a keystore with the given certificate and key.
   *
   * @param passphrase   The keystore passphrase
   * @param alias        The key alias (needed by Java to locate the certificate and the key)
   * @param key          Private key
   * @param certificates The certificate and the chain of optional intermediate/root authorities
   * @return The keystore
   * @throws KeyStoreException In case of error generating the keystore
   */
  public KeyStore generateKeystore(String passphrase, String alias, PrivateKey key, Certificate[] certificates) throws KeyStoreException {
    try {
      KeyStore store = KeyStore.getInstance(keyStoreType);
      char[] passwordChars = passphrase.toCharArray();
      // Loading with a null stream creates an empty store. Without this, setEntry throws because
      // the store is uninitialized.
      store.load(null, passwordChars);

      // The chain must be non-empty and its first certificate must match the key. Violations
      // surface as the KeyStoreException below.
      KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(key, certificates);
      // The entry uses the same password as the store.
      KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection(passwordChars);
      store.setEntry(alias, entry, pp);
      return store;
    } catch (Exception e) {
      // Every failure, including a NullPointerException from a null passphrase, is rethrown as
      // KeyStoreException.
      throw new KeyStoreException("Error generating keystore", e);
    }
  }

  /**
   * Generates a keystore with the set of certificates provided.
   *
   * @param certificates The certificates to load
   * @return The keystore with all certificates loaded
   * @throws KeyStoreException In case of error generating the keystore
   */
  public KeyStore generateKeystore(Certificate[] certificates) throws KeyStoreException {
    try {
      KeyStore store = KeyStore.getInstance(keyStoreType);
      // Empty store with no password; trusted certificate entries need no protection parameter.
      store.load(null, null);

      int seq = 0;
      for (Certificate certificate : certificates) {
        KeyStore.Entry entry = new KeyStore.TrustedCertificateEntry(certificate);
        // Aliases are positions in the array. A certificate given twice gets two aliases.
        store.setEntry(String.valueOf(seq++), entry, null);
      }
      return store;
    } catch (Exception e) {
      throw new KeyStoreException("Error generating keystore", e);
    }
  }

  /**
   * Loads a key store from the given byte array.
   *
   * @param keyStore      The keystore content (e.g. PKCS12 keystore)
   * @param storePassword Keystore password
   * @return The keystore
   * @throws KeyStoreException In case of error generating the keystore
   */
  public KeyStore readKeystore(byte[] keyStore, String storePassword) throws KeyStoreException {
    // A null array throws NullPointerException here rather than KeyStoreException.
    return readKeystore(new ByteArrayInputStream(keyStore), storePassword);
  }

  /**
   * Loads a key store from the given input stream.
   *
   * @param inputStream   The keystore content (e.g. PKCS12 keystore)
   * @param storePassword Keystore password
   * @return The keystore
   * @throws KeyStoreException In case of error generating the keystore
   */
  public KeyStore readKeystore(InputStream inputStream, String storePassword) throws KeyStoreException {
    try {
      KeyStore store = KeyStore.getInstance(keyStoreType);
      // A wrong password, corrupt content or null password all surface as KeyStoreException. The
      // stream is left open for the caller.
      store.load(inputStream, storePassword.toCharArray());
      return store;
    } catch (Exception e) {
      throw new KeyStoreException("Error generating keystore", e);
    }
  }

  /**
   * Writes a keystore to a byte array.
   *
   * @param keyStore      The keystore to write
   * @param storePassword Keystore password
   * @return The keystore content
   * @throws KeyStoreException In case of error writing the keystore
   */
  public byte[] writeKeystore(KeyStore keyStore, String storePassword) throws KeyStoreException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    writeKeystore(bos, keyStore, storePassword);
    // The whole keystore is written before the bytes are copied out.
    return bos.toByteArray();
  }

  /**
   * Writes a keystore to the given output stream.
   *
   * @param outputStream  The output stream where to write
   * @param keyStore      The keystore to write
   * @param storePassword Keystore password
   * @throws KeyStoreException In case of error writing the keystore
   */
  public void writeKeystore(OutputStream outputStream, KeyStore keyStore, String storePassword) throws KeyStoreException {
    try {
      // A null password is rethrown as KeyStoreException.
      keyStore.store(outputStream, storePassword.toCharArray());
    } catch (Exception e) {
      throw new KeyStoreException("Error serializing keystore", e);
    }
  }

  /**
   * Loads an X.509 certificate.
   *
   * @param inputStream the input stream with the content
   * @return the certificate, not null
   * @throws CertificateException if the certificate cannot be read
   */
  public static Certificate loadX509Certificate(final InputStream inputStream) throws IOException, CertificateException, KeyStoreException {
    try {
      final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      // Any failure, including an unsupported format, is rethrown as CertificateException.
      return certificateFactory.generateCertificate(inputStream);
    } catch (Exception e) {
      throw new CertificateException("Error reading certificate", e);
    }
  }
}
