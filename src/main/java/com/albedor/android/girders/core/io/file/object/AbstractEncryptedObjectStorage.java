package com.albedor.android.girders.core.io.file.object;

import com.albedor.android.girders.core.encryption.Encryption;
import com.albedor.android.girders.core.encryption.EncryptionException;
import com.albedor.android.girders.core.encryption.EncryptionResult;
import com.albedor.android.girders.core.encryption.EncryptionSalt;
import com.albedor.android.girders.core.io.file.FileStorage;
import com.albedor.android.girders.core.serialization.object.Serializer;

/**
 * Basic implementation of the <code>ObjectStorage</code> that handles encryption of the stored data. To use this class,
 * just extend it and implement reading/storing the encryption salt to/from the storage.
 * 
 */
public abstract class AbstractEncryptedObjectStorage extends AbstractObjectStorage {

    private final Encryption encryption;
    /**
     * The caller's array is kept by reference. Later changes to it change the key used for both
     * encryption and decryption.
     */
    private byte[] password;

    /**
     * This constructor creates the AbstractEncryptedObjectStorage using JavaSerializer.
     * 
     * @param filename
     *            The name of the file.
     * 
     * @param fileStorage
     *            The file storage.
     * @param encryption
     *            The encryption algorithm.
     * @param password
     *            The password.
     */
    public AbstractEncryptedObjectStorage(String filename, FileStorage fileStorage, Encryption encryption,
            byte[] password) {
        super(filename, fileStorage);
        this.encryption = encryption;
        this.password = password;
    }

    /**
     * This constructor creates the AbstractEncryptedObjectStorage using the given Serializer.
     * 
     * @param filename
     *            The name of the file.
     * 
     * @param fileStorage
     *            The file storage.
     * @param serializer
     *            The serializer.
     * @param encryption
     *            The encryption algorithm.
     * @param password
     *            The password.
     */
    public AbstractEncryptedObjectStorage(String filename, FileStorage fileStorage, Serializer serializer,
            Encryption encryption, byte[] password) {
        super(filename, fileStorage, serializer);
        this.encryption = encryption;
        this.password = password;
    }

    @Override
    public byte[] processDataBeforeStore(byte[] data) {
        try {
            // A salt comes back with every encryption. It is persisted before the encrypted bytes
            // are handed on for writing, so readSalt() must return the salt from the most recent
            // store.
            EncryptionResult encryptionResult = encryption.encryptSalted(data, password);
            storeSalt(encryptionResult.getSalt());

            return encryptionResult.getEncryptedData();
        } catch (EncryptionException e) {
            // The overridden signature declares no checked exceptions. AbstractObjectStorage
            // catches the RuntimeException and rethrows it as ObjectStorageException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] processDataAfterRead(byte[] data) {
        try {
            // Decryption only succeeds when readSalt() returns the salt written together with
            // these bytes, and the password is unchanged.
            return encryption.decryptSalted(data, readSalt(), password);
        } catch (EncryptionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read the encryption salt used for the encryption of data.
     * 
     * @return The read encryption salt.
     * 
     * @throws EncryptionException
     */
    protected abstract EncryptionSalt readSalt() throws EncryptionException;

    /**
     * Stores the encryption's salt.
     * 
     * @param encryptionSalt
     *            salt
     * @throws EncryptionException
     */
    protected abstract void storeSalt(EncryptionSalt encryptionSalt) throws EncryptionException;
}
