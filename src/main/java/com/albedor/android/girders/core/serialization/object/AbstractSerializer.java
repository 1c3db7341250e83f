/*
 * Subclasses write only the stream forms of read and store. The byte array forms wrap the data in
 * in-memory streams and delegate to them.
 */
package com.albedor.android.girders.core.serialization.object;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Implements the byte array methods through the stream methods.
 */
public abstract class AbstractSerializer implements Serializer {

  @Override
  public Object read(byte[] data) throws ObjectSerializationException {
    return read(new ByteArrayInputStream(data));
  }

  @Override
  public byte[] store(Object object) throws ObjectSerializationException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // The whole object is written to the buffer first; if serialization fails, the exception
    // propagates and no bytes are returned.
    store(os, object);
    return os.toByteArray();
  }
}
