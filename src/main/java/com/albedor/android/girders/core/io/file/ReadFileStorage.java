package com.albedor.android.girders.core.io.file;

import java.io.InputStream;

/**
 * Read side of a storage of named files.
 */
public interface ReadFileStorage {

    InputStream openFileInput(String filename) throws FileStorageException;

    byte[] read(String filename) throws FileStorageException;

    boolean exists(String filename) throws FileStorageException;
}
