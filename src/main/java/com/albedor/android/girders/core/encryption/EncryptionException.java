package com.albedor.android.girders.core.encryption;

/**
 * Thrown if an error occurs while encrypting or decrypting a message.
 */
public class EncryptionException extends Exception {

  /**
   * Checked, so callers must handle or declare it.
   */
  public EncryptionException(final String detailMessage) {
    super(detailMessage);

  }

  /**
   * Keeps the underlying cause for the stack trace.
   */
  public EncryptionException(final String detailMessage, final Throwable throwable) {
    super(detailMessage, throwable);

  }
}
