package com.albedor.android.girders.core.encryption;

/**
 * Encrypted data and the salt needed to decrypt it.
 */
public class EncryptionResult {

  private final EncryptionSalt salt;
  private final byte[] encryptedData;

  public EncryptionResult(EncryptionSalt salt, byte[] encryptedData) {
    this.salt = salt;
    this.encryptedData = encryptedData;
  }

  public EncryptionSalt getSalt() {
    return salt;
  }

  public byte[] getEncryptedData() {
    return encryptedData;
  }
}
