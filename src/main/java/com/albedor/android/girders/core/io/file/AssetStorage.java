package com.albedor.android.girders.core.io.file;

/**
 * A read-only storage backed by the application's assets.
 */
public interface AssetStorage extends ReadFileStorage {
}
