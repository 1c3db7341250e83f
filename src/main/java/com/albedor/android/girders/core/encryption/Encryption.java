package com.albedor.android.girders.core.encryption;

/**
 * Password-based encryption with a random salt per encryption.
 */
public interface Encryption {

  /**
   * @return the encrypted data together with the salt that was used
   */
  EncryptionResult encryptSalted(byte[] data, byte[] password) throws EncryptionException;

  byte[] decryptSalted(byte[] data, EncryptionSalt salt, byte[] password) throws EncryptionException;
}
