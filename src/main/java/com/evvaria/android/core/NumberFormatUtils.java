package com.evvaria.android.core;

import java.util.Locale;

/**
 * Number formatting helpers.
 */
public final class NumberFormatUtils {

	private NumberFormatUtils() {
	}

	/**
	 * Formats a size in bytes as megabytes with one decimal, e.g. 1572864 gives "1.5 MB".
	 */
	public static String readableFileSizeInMb(long bytes) {
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
	}
}
