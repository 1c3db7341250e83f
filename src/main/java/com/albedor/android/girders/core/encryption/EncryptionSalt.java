package com.albedor.android.girders.core.encryption;

import java.io.Serializable;

/**
 * The salt of one encryption, which the storage keeps without looking into it.
 */
public class EncryptionSalt implements Serializable {

  private static final long serialVersionUID = 1L;
}
