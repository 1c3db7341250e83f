package com.albedor.android.girders.core.io.file.object;

import java.util.Map;

/**
 * Persists objects under string keys.
 */
public interface ObjectStorage {

    Object read(String key) throws ObjectStorageException;

    void store(String key, Object object) throws ObjectStorageException;

    void delete(String key) throws ObjectStorageException;

    Map<String, Object> readAll() throws ObjectStorageException;

    void storeAll(Map<String, Object> objects) throws ObjectStorageException;

    /**
     * Applied to the serialized data before it is written.
     */
    byte[] processDataBeforeStore(byte[] data);

    /**
     * Applied to the data read, before it is deserialized; the inverse of processDataBeforeStore.
     */
    byte[] processDataAfterRead(byte[] data);
}
