package com.albedor.android.girders.core.encryption;

import java.io.Serializable;

/**
 * The salt of one encryption.
 */
public class EncryptionSalt implements Serializable {

  private static final long serialVersionUID = 1L;

  private final byte[] salt;

  public EncryptionSalt(byte[] salt) {
    this.salt = salt;
  }

  public byte[] getSalt() {
    return salt;
  }
}
