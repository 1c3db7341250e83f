/*
 * Reads, writes, tests and deletes files under the app's private files directory. Each relative
 * name is either resolved against GirdersApp.getInstance().getFilesDir() or passed to the
 * application's openFileInput/openFileOutput. read() drains openFileInput into memory. store()
 * first ensures the parent directories of a new file exist, then opens a private output stream and
 * writes the whole array. Checked exceptions, and runtime exceptions in store() and exists(), are
 * wrapped in FileStorageException so callers handle one failure type.
 */
package com.albedor.android.girders.core.io.file;

import android.content.Context;

import com.albedor.android.girders.core.GirdersApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * {@link FileStorage} implementation for the Android File Storage using
 * {@link android.content.Context}.
 */
public class AndroidFileStorage implements FileStorage {

    /**
     * @inheritDoc
     * 
     */
    @Override
    public FileInputStream openFileInput(String filename) throws FileStorageException {
        try {
            return GirdersApp.getInstance().openFileInput(filename);
        } catch (IOException e) {
            throw new FileStorageException(e);
        }
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public byte[] read(String filename) throws FileStorageException {
        // fis starts as null so the finally block can run even when openFileInput throws;
        // closeQuietly accepts null and ignores errors from close.
        FileInputStream fis = null;
        try {
            fis = openFileInput(filename);
            return IOUtils.toByteArray(fis);
        } catch (IOException e) {
            throw new FileStorageException(e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public FileOutputStream openFileOutput(String filename) throws FileStorageException {
        try {
            // Context.MODE_PRIVATE replaces an existing file instead of appending, so every
            // store() overwrites the whole previous content.
            return GirdersApp.getInstance().openFileOutput(filename, Context.MODE_PRIVATE);
        } catch (IOException e) {
            throw new FileStorageException(e);
        }
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void store(String filename, byte[] data) throws FileStorageException {
        FileOutputStream fos = null;
        try {
            // Directories are only prepared for a file that does not exist yet; for a nested name
            // such as "cache/a.bin", createDirectories makes the missing "cache" folder before the
            // stream is opened.
            if (!this.exists(filename)) {
                createDirectories(filename);
            }
            fos = openFileOutput(filename);
            fos.write(data);
        } catch (RuntimeException | IOException e) {
            // Runtime exceptions are caught here as well, so any failure while preparing or
            // writing reaches the caller as FileStorageException.
            throw new FileStorageException(e);
        } finally {
            IOUtils.closeQuietly(fos);
        }

    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public boolean exists(String filename) throws FileStorageException {
        try {
            File file = new File(GirdersApp.getInstance().getFilesDir(), filename);
            return file.exists();
        } catch (RuntimeException e) {
            throw new FileStorageException(e);
        }
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public boolean delete(String filename) throws FileStorageException {
        File file = new File(GirdersApp.getInstance().getFilesDir(), filename);
        // Failures are not wrapped here; File.delete simply returns false for a missing file or a
        // non-empty directory.
        return file.delete();
    }

    @Override
    public boolean deleteRecursive(String filename) throws FileStorageException {
        try {
            File file = new File(GirdersApp.getInstance().getFilesDir(), filename);
            return deleteRecursive(file);
        } catch (IOException e) {
            throw new FileStorageException(e);
        }

    }

    @Override
    public boolean deleteRecursive(File fileOrDirectory) throws FileStorageException {
        boolean result = true;
        try {

            // Children are removed first because File.delete refuses a directory that still has
            // entries.
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    // deleteRecursive(child) is evaluated before "&& result", so one failed child
                    // does not short-circuit the loop and the remaining children are still
                    // deleted.
                    result = deleteRecursive(child) && result;
                }
            }

            boolean fileDeleted = fileOrDirectory.delete();

            // This is true only if every descendant and the entry itself were removed.
            return result && fileDeleted;
        } catch (IOException e) {
            throw new FileStorageException(e);
        }

    }

    @Override
    public void createDirectories(String filename) throws FileStorageException {
        try {
            File file = new File(GirdersApp.getInstance().getFilesDir(), filename);
            File parentDir = null;
            // An existing file needs no directories, so parentDir stays null and the method does
            // nothing; for "a/b/c.txt" parentDir is filesDir/a/b.
            if (!file.exists()) {
                parentDir = file.getParentFile();
            }

            if (parentDir != null && !parentDir.exists()) {
                // The exception is raised if mkdirs reports failure or if the path is not a
                // directory afterwards.
                if (!parentDir.mkdirs() || !parentDir.isDirectory()) {
                    throw new FileStorageException("Directory was not created.");
                }

            }
        } catch (IOException e) {
            throw new FileStorageException(e);
        }
    }

}
