package com.albedor.android.girders.core.io.file.object;

/**
 * Failure of an {@link ObjectStorage}.
 */
public class ObjectStorageException extends Exception {

    public ObjectStorageException(Throwable cause) {
        super(cause);
    }
}
