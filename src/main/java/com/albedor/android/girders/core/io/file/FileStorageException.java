package com.albedor.android.girders.core.io.file;

import java.io.IOException;

/**
 * An I/O error of a file storage.
 */
public class FileStorageException extends IOException {

    public FileStorageException(String message) {
        super(message);
    }

    public FileStorageException(Throwable cause) {
        super(cause);
    }
}
