/*
 * Converts objects to and from byte streams with Java's built-in object serialization, wrapping
 * I/O, class-lookup and runtime failures in ObjectSerializationException. read always closes the
 * given input stream, while store closes its object stream, which also closes the given output
 * stream.
 */
package com.albedor.android.girders.core.serialization.object;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class JavaSerializer extends AbstractSerializer{
  
  @Override
  public Object read(InputStream is) throws ObjectSerializationException {
    ObjectInputStream objectInputStream = null;
    try {
      // Building the ObjectInputStream already reads the stream header, so empty or non-serialized
      // input fails here.
      objectInputStream = new ObjectInputStream(is);
      
      return objectInputStream.readObject();
    }
    catch (RuntimeException | ClassNotFoundException | IOException e) {
      throw new ObjectSerializationException(e, null);
    }
    finally {
      // Closes the raw stream too, since the wrapper stays null when header reading fails.
      IOUtils.closeQuietly(is);
      IOUtils.closeQuietly(objectInputStream);
    }
  }

  @Override
  public void store(OutputStream os, Object object)
      throws ObjectSerializationException {
    ObjectOutputStream objectOutputStream = null;
    try {
      objectOutputStream = new ObjectOutputStream(os);
      objectOutputStream.writeObject(object);
    }
    catch (RuntimeException | IOException e) {
      throw new ObjectSerializationException(e, object);
    }
    finally {
      IOUtils.closeQuietly(objectOutputStream);
    }
  }
}
