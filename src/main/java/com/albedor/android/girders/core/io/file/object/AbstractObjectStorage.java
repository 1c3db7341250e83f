/*
 * Keeps all objects in one Map<String, Object> that is serialized into a single file of the given
 * FileStorage. Every per-key operation is a full read-modify-write: readAll loads and deserializes
 * the whole map, the change is applied, and storeAll serializes it and rewrites the file.
 * processDataAfterRead and processDataBeforeStore sit between the raw bytes and the serializer, so
 * subclasses can transform the bytes. File, serialization and runtime failures all surface as
 * ObjectStorageException.
 */
package com.albedor.android.girders.core.io.file.object;

import com.albedor.android.girders.core.io.file.FileStorage;
import com.albedor.android.girders.core.io.file.FileStorageException;
import com.albedor.android.girders.core.serialization.object.JavaSerializer;
import com.albedor.android.girders.core.serialization.object.ObjectSerializationException;
import com.albedor.android.girders.core.serialization.object.Serializer;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>ObjectStorage</code> that handles stored objects in a Map<String, Object> and stores it in a single file.
 */
public class AbstractObjectStorage implements ObjectStorage {

    private final String filename;
    private final FileStorage fileStorage;
    private final Serializer serializer;

    /**
     * This constructor creates the AbstractObjectStorage using the JavaSerializer.
     * 
     * @param filename
     *            The name of the file.
     * @param fileStorage
     *            The file storage.
     */
    public AbstractObjectStorage(String filename, FileStorage fileStorage) {
        // Without an explicit serializer, the map is written with JavaSerializer.
        this(filename, fileStorage, new JavaSerializer());
    }

    /**
     * This constructor creates the AbstractObjectStorage using the given Serializer.
     * 
     * @param filename
     *            The name of the file.
     * @param fileStorage
     *            The file storage.
     * @param serializer
     *            The serializer.
     */
    public AbstractObjectStorage(String filename, FileStorage fileStorage, Serializer serializer) {
        this.filename = filename;
        this.fileStorage = fileStorage;
        this.serializer = serializer;
    }

    @Override
    public Object read(String key) throws ObjectStorageException {
        Map<String, Object> objects = readAll();
        // readAll yields an empty map when the file is absent, so a missing file and a missing key
        // both return null.
        return objects != null ? objects.get(key) : null;
    }

    @Override
    public void store(String key, Object object) throws ObjectStorageException {
        Map<String, Object> objects = readAll();
        // An existing key is overwritten; the whole map is then written back, not just this entry.
        objects.put(key, object);
        storeAll(objects);
    }

    @Override
    public void delete(String key) throws ObjectStorageException {
        Map<String, Object> objects = readAll();
        // Removing an absent key leaves the map unchanged, but the file is still rewritten (or
        // created if it did not exist).
        objects.remove(key);
        storeAll(objects);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> readAll() throws ObjectStorageException {
        try {
            Map<String, Object> map;
            // A missing file counts as an empty store rather than an error, so the first store()
            // creates the file.
            if (!fileStorage.exists(filename)) {
                map = new HashMap<String, Object>();
            } else {
                byte[] serializedData = fileStorage.read(filename);
                // On read the hook runs before deserializing, which mirrors storeAll: there the
                // map is serialized and then processed.
                byte[] serializedDataAfterProcessing = processDataAfterRead(serializedData);
                // The cast is unchecked; content that is not a map raises a ClassCastException, a
                // RuntimeException that is wrapped below.
                map = (Map<String, Object>) serializer.read(serializedDataAfterProcessing);
            }
            return map;
        } catch (RuntimeException | ObjectSerializationException | FileStorageException e) {
            throw new ObjectStorageException(e);
        }
    }

    @Override
    public void storeAll(Map<String, Object> objects) throws ObjectStorageException {
        try {
            byte[] serializedData = serializer.store(objects);
            byte[] serializedDataAfterProcessing = processDataBeforeStore(serializedData);
            fileStorage.store(filename, serializedDataAfterProcessing);
        } catch (RuntimeException | ObjectSerializationException | FileStorageException e) {
            throw new ObjectStorageException(e);
        }
    }

    @Override
    public byte[] processDataBeforeStore(byte[] data) {
        // By default the bytes pass through unchanged in both directions.
        return data;
    }

    @Override
    public byte[] processDataAfterRead(byte[] data) {
        return data;
    }
}
