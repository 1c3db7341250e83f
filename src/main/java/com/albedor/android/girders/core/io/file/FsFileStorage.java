/*
 * Treats each name as a plain filesystem path, relative to the working directory unless it is
 * absolute, with getFile building the File. read drains openFileInput into a byte array. store
 * writes the whole array through openFileOutput, and because FileOutputStream opens without
 * append, any previous content is replaced. Both close their stream in finally, and IOExceptions
 * are wrapped in FileStorageException.
 */
package com.albedor.android.girders.core.io.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Simple {@link FileStorage} implementation using just the filesystem.
 */
public class FsFileStorage implements FileStorage {

    @Override
    public InputStream openFileInput(String filename) throws FileStorageException {
        try {
            // This opens the string directly rather than through getFile; the result is the same,
            // since getFile only wraps new File(filename).
            return new FileInputStream(filename);
        } catch (IOException e) {
            throw new FileStorageException(e);
        }
    }

    @Override
    public byte[] read(String filename) throws FileStorageException {
        InputStream is = null;
        try {
            is = openFileInput(filename);
            byte[] bytes = IOUtils.toByteArray(is);
            return bytes;
        } catch (IOException e) {
            throw new FileStorageException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    @Override
    public boolean exists(String filename) throws FileStorageException {
        return getFile(filename).exists();
    }

    @Override
    public OutputStream openFileOutput(String filename) throws FileStorageException {
        try {
            return new FileOutputStream(getFile(filename));
        } catch (IOException e) {
            throw new FileStorageException(e);
        }
    }

    @Override
    public void store(String filename, byte[] data) throws FileStorageException {
        OutputStream os = null;
        try {
            // os starts as null so closeQuietly in the finally block also handles a failed open.
            os = openFileOutput(filename);
            IOUtils.write(data, os);
        } catch (IOException e) {
            throw new FileStorageException(e);
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    @Override
    public boolean delete(String filename) throws FileStorageException {
        boolean deleted = false;
        try {
            File file = getFile(filename);
            // delete returns false for a missing file or a non-empty directory; only a
            // SecurityException is turned into FileStorageException.
            deleted = file.delete();

        } catch (SecurityException e) {
            throw new FileStorageException(e);
        }
        return deleted;
    }

    @Override
    public boolean deleteRecursive(String filename) throws FileStorageException {
        throw new RuntimeException("Not implemented");

    }

    @Override
    public boolean deleteRecursive(File fileOrDirectory) throws FileStorageException {
        throw new RuntimeException("Not supported yet");
    }

    @Override
    public void createDirectories(String filename) throws FileStorageException {
        // getParentFile is null for a bare name such as "data.bin", so nothing is created; for
        // "out/data.bin" the "out" directory is made.
        File parentDir = getFile(filename).getParentFile();
        // The directories above the given file are created, as AndroidFileStorage does. The
        // boolean result of mkdirs() is ignored.
        if (parentDir != null) {
            parentDir.mkdirs();
        }
    }

    /**
     * Returns the file for the given path.
     * 
     * @param filename
     *            The name of the file.
     * @return The file.
     */
    public File getFile(String filename) {
        File file = new File(filename);

        return file;
    }

}
