package com.albedor.android.girders.core.serialization.object;

/**
 * Failure to serialize or deserialize an object.
 */
public class ObjectSerializationException extends Exception {

  /**
   * The object that could not be stored; null when reading failed.
   */
  private final transient Object object;

  public ObjectSerializationException(Throwable cause, Object object) {
    super(cause);
    this.object = object;
  }
}
