package com.evvaria.android.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's I/O helpers: reading is girders' IOUtils, closing is null-safe and quiet.
 */
public final class IOUtils {

	private IOUtils() {
	}

	public static String readString(InputStream in, String enc) throws IOException {
		return com.albedor.android.girders.core.io.IOUtils.readString(in, enc);
	}

	public static byte[] readByteArray(InputStream in) throws IOException {
		return com.albedor.android.girders.core.io.IOUtils.readByteArray(in);
	}

	/**
	 * Closes the stream if there is one; a failure to close is ignored.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
