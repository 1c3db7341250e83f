/*
 * Each conversion comes in two forms, a byte array and a stream. Whatever a store form writes, the
 * matching read form takes back.
 */
package com.albedor.android.girders.core.serialization.object;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts objects to bytes and back.
 */
public interface Serializer {

  Object read(byte[] data) throws ObjectSerializationException;

  byte[] store(Object object) throws ObjectSerializationException;

  Object read(InputStream is) throws ObjectSerializationException;

  void store(OutputStream os, Object object) throws ObjectSerializationException;
}
