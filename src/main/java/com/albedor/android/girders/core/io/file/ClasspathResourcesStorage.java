/*
 * Read-only storage that looks up each name as a resource of this class's class loader and then
 * treats the resource URL's path as a plain file. getFile does the lookup, and openFileInput, read
 * and exists open or test the File it returns. read closes the stream it opened in finally.
 */
package com.albedor.android.girders.core.io.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * File Storage reading resources from the classpath.
 * 
 */
public class ClasspathResourcesStorage implements ReadFileStorage {

    @Override
    public InputStream openFileInput(String filename) throws FileStorageException {
        File file = getFile(filename);

        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
            return fis;
        } catch (IOException e) {
            // The IOException is not chained; the message carries the requested name and the
            // absolute path it was resolved to.
            throw new FileStorageException("Error reading classpath resource: " + filename + " ("
                    + file.getAbsoluteFile().toString() + ")");
        }

    }

    @Override
    public byte[] read(String filename) throws FileStorageException {

        InputStream is = null;
        try {
            byte[] bytes;
            is = openFileInput(filename);
            bytes = IOUtils.toByteArray(is);
            return bytes;
        } catch (IOException e) {
            throw new FileStorageException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }

    }

    @Override
    public boolean exists(String filename) throws FileStorageException {
        File file = getFile(filename);

        return file.exists();
    }

    /**
     * Returns the file of the given classpath resource.
     * 
     * @param filename
     *            The name of the file.
     * @return The file.
     */
    public File getFile(String filename) {
        URL resourceUrl = getClass().getClassLoader().getResource(filename);
        // URL.getFile returns the path part of the URL, which is then used as a filesystem path.
        String fullFilename = resourceUrl.getFile();
        File file = new File(fullFilename);

        return file;
    }

}
