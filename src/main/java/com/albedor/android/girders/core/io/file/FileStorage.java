/*
 * Adds writing, deleting and directory creation to the read methods of ReadFileStorage. Every
 * operation reports I/O failure as a FileStorageException.
 */
package com.albedor.android.girders.core.io.file;

import java.io.File;
import java.io.OutputStream;

/**
 * A storage of named files that can also be written and deleted.
 */
public interface FileStorage extends ReadFileStorage {

    OutputStream openFileOutput(String filename) throws FileStorageException;

    void store(String filename, byte[] data) throws FileStorageException;

    boolean delete(String filename) throws FileStorageException;

    /**
     * Recursive deletion can be given a name within the storage or a File.
     */
    boolean deleteRecursive(String filename) throws FileStorageException;

    boolean deleteRecursive(File fileOrDirectory) throws FileStorageException;

    void createDirectories(String filename) throws FileStorageException;
}
