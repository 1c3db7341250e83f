package com.evvaria.android.storage;

import android.content.Context;
import android.util.Log;

import com.evvaria.android.App;
import com.evvaria.android.core.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Provides a convenient API for storing files on internal storage
 * @see java.io.File
 */
public final class InternalStorage {

	// file names
	public static final String RECENT_STATIONS = "recent.csv";
	public static final String FAVORITE_STATIONS = "favorites.csv";
	public static final String LAST_DOWNLOADED_NETWORK_MANIFEST = "manifest.xml";
	public static final String INSTALLED_NETWORKS = "manifest.json";
	
	private static final String LOG_TAG = "InternalStorage";

	// not intended to be instantiated, static utility API class
	private InternalStorage() {}

	/**
	 * Makes sure filename is without path separator
	 */
	public static String makeFilenameWithoutPathSeparator(String filename){
		// Internal storage file names may not contain a path separator. For example, "a/b.csv"
		// becomes "a-b.csv".
		return filename.replaceAll("/", "-");
	}

	/**
	 * Returns true or false if a given filename exists on internal storage
	 */
	public static boolean exists(String filename) {
		// Resolves the name in the app's private files directory, where openFileOutput writes.
		File file = App.getInstance().getFileStreamPath(filename);
		return file.exists();
	}

	/**
	 * This writes or overwrites a byte[] to the filename on disk
	 * @return true if the data was written
	 */
	public static boolean write(String filename, byte[] data) {
		boolean ok = false;
		OutputStream os = null;
		try {
			// MODE_PRIVATE replaces any existing content rather than appending.
			os = App.getInstance().openFileOutput(filename, Context.MODE_PRIVATE);
			os.write(data);
			ok = true;
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error saving file '" + filename + "' on internal storage");
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error saving file '" + filename + "' on internal storage");
		} finally {
			// The stream is closed on every path, success or failure.
			IOUtils.close(os);
		}
		return ok;
	}
	
	/**
	 * Read a file from disk and return it as a byte[]
	 */
	public static byte[] read(String filename) {
		
		byte[] data = null;
		InputStream is = null;
		
		try {
			is = App.getInstance().openFileInput(filename);
			data = IOUtils.readByteArray(is);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error reading file '" + filename + "' from internal storage");
		} catch (FileNotFoundException e) { 
			// nothing to do then
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error reading file '" + filename + "' from internal storage");
		} finally {
			IOUtils.close(is);
		}
		return data;
	}

	public static String readString(String filename) {
		String data = null;
		try {
			byte[] byteData = read(filename);
			if(byteData != null){
				// Bytes are decoded as UTF-8.
				data = new String(byteData, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Unsuported encoding", e);
		}
		return data;
	}

	public static boolean writeString(String filename, String data) {
		// getBytes() uses the default charset, which on Android is UTF-8, matching readString. A
		// null data string throws before anything is written.
		return write(filename, data.getBytes());
	}

	/**
	 * Delete a file from disk
	 * @return boolean The result of the delete operation
	 */
	public static boolean delete(String filename) {
		boolean success = false;
		try {
			// deleteFile returns false when the file does not exist.
			success = App.getInstance().deleteFile(filename);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error deleting file '" + filename + "' from internal storage");
		}
		return success;
	}
}
