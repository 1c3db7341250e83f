package com.albedor.android.girders.core.io.file;

import android.content.res.AssetManager;

import com.albedor.android.girders.core.GirdersApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

/**
 * {@link AssetStorage} implementation for the Android Assets Storage.
 */
public class AndroidAssetStorage implements AssetStorage {

    /**
     * @param filename
     * @return InputStream of found file String matching filename
     * @throws FileStorageException if error occured while manipulating a file
     */
    @Override
    public InputStream openFileInput(String filename) throws FileStorageException {
        try {
            // The name is resolved relative to the assets root. A missing asset surfaces as an
            // IOException and is rethrown as FileStorageException.
            InputStream is = GirdersApp.getInstance().getAssets().open(filename);
            return is;
        } catch (IOException e) {
            throw new FileStorageException(e);
        }
    }

    /**
     * @param filename
     * @return byte[]
     * @throws FileStorageException if error occured while manipulating a file
     */
    @Override
    public byte[] read(String filename) throws FileStorageException {
        InputStream is = null;
        try {
            is = openFileInput(filename);
            // The whole asset is read into memory, so its size is bounded by the heap.
            byte[] bytes = IOUtils.toByteArray(is);
            return bytes;
        } catch (IOException e) {
            throw new FileStorageException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Returns true if file is found in the assets
     * 
     * @param filename
     * @return boolean
     * @throws FileStorageException if error occured while manipulating a file
     */
    @Override
    public boolean exists(String filename) throws FileStorageException {
        AssetManager assets = GirdersApp.getInstance().getAssets();
        try {
            // Only entries listed directly at the asset root can match. A name with a directory
            // part, such as "fonts/a.ttf", is compared with root entries and yields false.
            return Arrays.asList(assets.list("")).contains(filename);
        } catch (IOException e) {
            throw new FileStorageException(e);
        }
    }

}
