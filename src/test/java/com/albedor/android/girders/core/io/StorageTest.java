/*
 * Exercises each storage class against the Robolectric filesystem: string and boolean values in
 * shared preferences, byte files under the app files directory, files at plain filesystem paths,
 * read-only classpath resources and assets, and an object storage that keeps a key-to-object map
 * in one serialized file. Read failures and denied deletes must come out as FileStorageException,
 * while serialization failures come out as ObjectStorageException wrapping an
 * ObjectSerializationException. A temporary folder gives the path-based storage a fresh directory
 * for each test.
 */
package com.albedor.android.girders.core.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.content.SharedPreferences;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.io.file.AndroidAssetStorage;
import com.albedor.android.girders.core.io.file.AndroidFileStorage;
import com.albedor.android.girders.core.io.file.ClasspathResourcesStorage;
import com.albedor.android.girders.core.io.file.FileStorageException;
import com.albedor.android.girders.core.io.file.FsFileStorage;
import com.albedor.android.girders.core.io.file.ReadFileStorage;
import com.albedor.android.girders.core.io.file.SharedPreferencesStorage;
import com.albedor.android.girders.core.io.file.object.AbstractObjectStorage;
import com.albedor.android.girders.core.io.file.object.ObjectStorageException;
import com.albedor.android.girders.core.serialization.object.ObjectSerializationException;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Any failed read, whether of a deleted file or a missing asset, must surface as
     * FileStorageException.
     */
    private static void assertFails(ReadFileStorage storage, String filename) {
        assertThrows(FileStorageException.class, () -> storage.read(filename));
    }

    @Test
    public void sharedPreferencesStorageKeepsValuesOfThePackageFile() {
        SharedPreferencesStorage storage = GirdersApp.getInstance().getSharedPreferencesStorage();
        // Keys that were never stored return the default passed in.
        assertEquals("def", storage.readString("name", "def"));
        assertTrue(storage.readBoolean("flag", true));
        storage.storeString("name", "Bern");
        storage.storeBoolean("flag", false);
        // Values must land in the SharedPreferences file named after the package, opened with mode
        // 0 (private).
        SharedPreferences file = GirdersApp.getInstance().getSharedPreferences(GirdersApp.getInstance().getPackageName(), 0);
        assertEquals("Bern", file.getString("name", null));
        assertFalse(storage.readBoolean("flag", true));
        // Storing null makes the key read as absent again, so the default comes back.
        storage.storeString("name", null);
        assertEquals("def", storage.readString("name", "def"));
    }

    @Test
    public void androidFileStorageWorksInTheFilesDir() throws Exception {
        AndroidFileStorage storage = new AndroidFileStorage();
        // Relative names resolve inside getFilesDir, as the existence check below confirms.
        storage.store("notes.json", "[1]".getBytes(UTF_8));
        assertTrue(new File(GirdersApp.getInstance().getFilesDir(), "notes.json").exists());
        assertEquals("[1]", new String(storage.read("notes.json"), UTF_8));
        assertTrue(storage.delete("notes.json"));
        assertFalse(storage.exists("notes.json"));
        assertFails(storage, "notes.json");

        // createDirectories takes a file path and creates only its parent folders; the file itself
        // is created on the next line.
        storage.createDirectories("cache/a/b.dat");
        new File(GirdersApp.getInstance().getFilesDir(), "cache/a/b.dat").createNewFile();
        assertTrue(storage.exists("cache/a/b.dat"));
        // deleteRecursive must remove a directory that still holds subfolders and files.
        assertTrue(storage.deleteRecursive("cache"));
        assertFalse(storage.exists("cache"));
    }

    @Test
    public void fsFileStorageWorksOnPaths() throws Exception {
        FsFileStorage storage = new FsFileStorage();
        // FsFileStorage takes full paths, here one inside the temporary folder.
        String path = new File(temp.getRoot(), "data.bin").getPath();
        storage.store(path, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, storage.read(path));
        assertTrue(storage.delete(path));
        // Deleting a file that is already gone returns false instead of throwing.
        assertFalse(storage.delete(path));
        assertFails(storage, path);
        String nested = new File(temp.getRoot(), "d/e.bin").getPath();
        storage.createDirectories(nested);
        storage.store(nested, new byte[] {4});
        assertArrayEquals(new byte[] {4}, storage.read(nested));

        // Overriding getFile swaps in a File whose delete throws, which works because delete
        // resolves its file through getFile.
        FsFileStorage denied = new FsFileStorage() {
            @Override
            public File getFile(String filename) {
                return new File(filename) {
                    @Override
                    public boolean delete() {
                        throw new SecurityException("denied");
                    }
                };
            }
        };
        // The SecurityException must arrive wrapped as the cause of a FileStorageException.
        assertTrue(assertThrows(FileStorageException.class, () -> denied.delete(path)).getCause() instanceof SecurityException);
    }

    @Test
    public void readOnlyStoragesReadClasspathResourcesAndAssets() throws Exception {
        ClasspathResourcesStorage classpath = new ClasspathResourcesStorage();
        // The resource is found on the test classpath, and its content starts with a PEM header.
        assertTrue(classpath.exists("girders/server.pem"));
        assertTrue(new String(classpath.read("girders/server.pem"), UTF_8).startsWith("-----BEGIN CERTIFICATE-----"));

        AndroidAssetStorage assets = new AndroidAssetStorage();
        assertTrue(assets.exists("manifest.xml"));
        assertFalse(assets.exists("missing.xml"));
        assertTrue(new String(assets.read("manifest.xml"), UTF_8).contains("<"));
        assertFails(assets, "missing.xml");
    }

    @Test
    public void objectStorageKeepsAMapInOneFile() throws Exception {
        AndroidFileStorage files = new AndroidFileStorage();
        // The object storage keeps its whole map in "objects.ser" through the given file storage.
        AbstractObjectStorage storage = new AbstractObjectStorage("objects.ser", files);
        // With no file yet, readAll returns an empty map rather than failing.
        assertTrue(storage.readAll().isEmpty());
        storage.store("a", 1);
        storage.store("b", "two");
        storage.delete("a");
        // A fresh instance over the same file sees only "b", so each store and delete was written
        // to the file.
        Map<String, Object> read = new AbstractObjectStorage("objects.ser", files).readAll();
        assertEquals(Map.of("b", "two"), read);
        assertNull(storage.read("a"));

        // A plain Object cannot be serialized, so store fails with the serialization error as
        // cause.
        assertTrue(assertThrows(ObjectStorageException.class, () -> storage.store("c", new Object())).getCause()
                instanceof ObjectSerializationException);
        // Overwriting the file with bytes that are not a serialized map makes the next readAll
        // fail the same way.
        files.store("objects.ser", "not serialized".getBytes(UTF_8));
        assertTrue(assertThrows(ObjectStorageException.class, storage::readAll).getCause() instanceof ObjectSerializationException);
    }
}
